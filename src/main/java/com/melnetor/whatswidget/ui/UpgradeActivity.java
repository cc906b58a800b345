/*
 * Offers the upgrade to the full version. Both upgrade buttons open the store page at
 * ProductConfig.URL_MARKET_FULL_VERSION and close the screen, and the back button only closes it.
 * While started, the activity is registered as MyApp's purchase callback and closes itself on any
 * purchase result.
 */
package com.melnetor.whatswidget.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melnetor.whatswidget.MyApp;
import com.melnetor.whatswidget.ProductConfig;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.license.PurchaseCallback;

public class UpgradeActivity extends Activity implements PurchaseCallback {
	protected static final String TAG = "UpgradeActivity";

	public static void show(Context ctx) {
		final Intent i = new Intent();
		i.setClass(ctx, UpgradeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);

		final View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
							.parse(ProductConfig.URL_MARKET_FULL_VERSION));
					
					startActivity(goToMarket);
					// finish runs only after startActivity returns. If no app can open the URL,
					// the exception skips it, and the screen stays open with a toast.
					finish();
				} catch (Exception e) {
					MyApp.showToast(UpgradeActivity.this,
							"Play Store App not found. Please install it!");
					e.printStackTrace();
				}
			}
		};

		Button btn = (Button) findViewById(R.id.upgrade_upgrade1);
		Button btn2 = (Button) findViewById(R.id.upgrade_upgrade2);
		btn.setOnClickListener(ocl);
		btn2.setOnClickListener(ocl);

		btn = (Button) findViewById(R.id.upgrade_back);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registering on each start makes this activity the one notified when a purchase result
		// arrives.
		MyApp.setPurchaseCallback(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPurchaseResult(boolean purchaseOk) {
		// Closes whether or not the purchase succeeded.
		finish();
		
	}
}
