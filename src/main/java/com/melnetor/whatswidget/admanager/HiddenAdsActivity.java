/*
 * A screen with no content, started from the application context when a widget's ad row is tapped.
 * It checks the click key against AdsWindow, clicks the shared banner view if the key is known,
 * then finishes at once.
 */
package com.melnetor.whatswidget.admanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melnetor.whatswidget.MyApp;
import com.mopub.mobileads.MoPubView;

/**
 * Passes the click on a widget's ad row on to the ad view, which opens the ad, and finishes.
 */
public class HiddenAdsActivity extends Activity {

	private static final String EXTRA_AD_KEY = "EXTRA_AD_KEY";

	public static void showForClickAd(String adKey) {
		Intent i = new Intent(MyApp.getAppContext(), HiddenAdsActivity.class);
		i.putExtra(EXTRA_AD_KEY, adKey);
		// Needed because the application context, not an activity, starts it.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MyApp.getAppContext().startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MoPubView banner = AdsWindow.getContextAdBanner();
		// an unknown key: ads stopped, or a key from before a restart
		if (banner != null && AdsWindow.getAdDataByClickKey(getIntent().getStringExtra(EXTRA_AD_KEY)) != null) {
			// The click goes to the shared banner view; the row's key only decides whether it
			// happens.
			banner.performClick();
		}
		// Finishes in every case, so nothing of this screen stays on top.
		finish();
	}
}
