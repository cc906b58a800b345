/*
 * Answers whether the app counts as full version: true when an unlocker for the in-app product is
 * installed, otherwise whatever PrefsUtil has stored. setFullVersion compares the new value with
 * the last one it saw, so ads start or stop only on a change, then has ListWidgetProvider refresh
 * its lists.
 */
package com.melnetor.whatswidget.license;

import android.content.Context;

import com.melnetor.whatswidget.PrefsUtil;
import com.melnetor.whatswidget.admanager.AdsWindow;
import com.melnetor.whatswidget.billing_unlocker_app.Unlocker;
import com.melnetor.whatswidget.provider.ListWidgetProvider;
import com.melnetor.whatswidget.ui.UpgradeActivity;

public class License {
    /**
     * Starts false, so a first setFullVersion(true) stops ads and a first false starts nothing.
     */
    private static boolean tempFullVersion = false;

    public static final String IN_APP_UPGRADE_PRODUCT_ID = "donate_unlock_whatswidget";

    // ///////////////////////////////////////////

    public static boolean isFullVersion(Context ctxt) {
	if (Unlocker.hasUnlockerInstalled(ctxt, IN_APP_UPGRADE_PRODUCT_ID)) {
	    return true;
	} else {
		return PrefsUtil.isUnlocked(ctxt);	
	}
    }

    public static void showUpgradeDialog(final Context activity) {
	UpgradeActivity.show(activity);
    }

    public static void setFullVersion(Context ctx, boolean fullversion) {
	if (tempFullVersion == true && fullversion == false) {
	    AdsWindow.show(ctx);
	} else if (tempFullVersion == false && fullversion == true) {
	    AdsWindow.stop(ctx);
	}
	tempFullVersion = fullversion;
	    
	ListWidgetProvider.refreshAllLists();
    }

    
}
