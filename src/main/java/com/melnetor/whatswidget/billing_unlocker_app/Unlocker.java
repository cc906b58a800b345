/*
 * Reports whether a package signed with this app's key exposes an integer resource named by the
 * product id with value 1; any exception yields false.
 */
package com.melnetor.whatswidget.billing_unlocker_app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class Unlocker {

	public static boolean hasUnlockerInstalled(Context ctx, String inAppUpgradeProductId) {
		boolean installed = false;
		try
        {
         PackageManager pm = ctx.getPackageManager();
         // A signature mismatch returns false before that package's resources are touched.
         if (pm.checkSignatures(ctx.getPackageName(), "com.melnetor.whatswidget.unlock") != PackageManager.SIGNATURE_MATCH) {
        	 return false;
         }
         Resources resources = pm.getResourcesForApplication("com.melnetor.whatswidget.unlock");
         int resId = resources.getIdentifier(inAppUpgradeProductId, "integer", "com.melnetor.whatswidget.unlock");
         // getIdentifier returns 0 when no such resource exists, leaving the result false.
         if (resId != 0) {
        	 installed = (resources.getInteger(resId)==1);
         }
        }
        catch(Exception e)
        {
        	// exception should only happen if unlocked app is not installed
        }
		return installed;			
	}
}
