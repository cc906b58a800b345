package com.melnetor.whatswidget;

/**
 * <p>
 * Single point of truth for product related configuration aspects. 
 * </p>
 */
public class ProductConfig {

	// ############## product configuration aspect : identification ################ //

	public static final String PRODUCT_CONFIG_NAME = "google";

	/**
	 * The launcher name follows this, so both change together.
	 */
	public static final String APP_NAME = "WhatsWidget";

	public static final String LAUNCHER_NAME = APP_NAME;

	// ############## product configuration aspect : build details ################ //

	public static final String VERSION_NAME = "37";

	/**
	 * Matches VERSION_NAME as a number.
	 */
	public static final int VERSION_CODE = 37;

	public static final String BUILD_USERNAME = "builder";

	public static final String BUILD_TIMESTAMP = "2013-05-27 11:56";

	// ############## product configuration aspect : market section ################ //

	// TODO : Change depending on market
	public static final int MARKET_ICON = R.drawable.market_playstore;

	public static final String URL_MARKET_FULL_VERSION = "market://details?id=com.melnetor.whatswidget.unlock";
	public static final String URL_MARKET_OTHER_APPS = "market://search?q=pub:vendor.example";

	// ############## product configuration aspects : ads, in app purchase / upgrade ################ //

	public static final boolean IN_APP_UPGRADE_SLIDEME = false;

	public static final boolean IN_APP_UPGRADE_GOOGLE = true;

	/**
	 * Names the active store; it agrees with IN_APP_UPGRADE_GOOGLE being true.
	 */
	public static final String IN_APP_UPGRADE = "google";

	/**
	 * True if any store flag is set, here through the Google flag.
	 */
	public static final boolean HAS_IN_APP_UPGRADE = IN_APP_UPGRADE_SLIDEME || IN_APP_UPGRADE_GOOGLE;

	public static final boolean SHOW_ADS = true;

	// ############## product configuration aspect :developer details, social media ################ //

	public static final String URL_FACEBOOK = "http://www.vendor.example/antibiotic/TODOTODO";
	public static final String URL_TWITTER = "http://www.vendor.example/antibiotic/TODOTODO";

}
