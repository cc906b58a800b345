/*
 * Shows a full-screen ad interstitial for fifteen seconds, with a countdown on its close button.
 * onCreate moves the shared banner and medium ad views from AdsWindow into this layout's holders.
 * It also makes ad clicks, the close button and the upgrade texts finish the activity. onStart
 * queues one message per second, which UpdateCountdownTimer renders into the button text, plus a
 * runnable that finishes the screen when the time runs out. onDestroy hands the ad views back to
 * AdsWindow.
 */
package com.melnetor.whatswidget.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.admanager.AdsWindow;
import com.melnetor.whatswidget.license.License;

public class ToggleNagAdsActivity extends Activity {
	protected static final String TAG = "ToggleNagAdsActivity";

	public static void show(Context ctx) {
		final Intent i = new Intent();
		i.setClass(ctx, ToggleNagAdsActivity.class);
		// NEW_TASK lets callers start this screen from a context that is not an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	private MoPubView mAdBanner;
	private MoPubView mAdMedium;
	private ViewGroup mAdContainer;
	private MoPubView.OnAdClickedListener mAdClickedListener;
	private LinearLayout.LayoutParams lp;
	private ViewGroup mAdContainerBanner;
	private ViewGroup mAdContainerMedium;

	final int MSG_COUNTDOWN = 8;
	private Button mBtnClose;
	private Handler mHandler;

	private static final int SHOW_NAG_AD_TIME_SECONDS = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_toggle_nag_ads);

		mAdContainer = (ViewGroup) findViewById(R.id.toast_nag_ad__ad_container);
		mAdClickedListener = new MoPubView.OnAdClickedListener() {
			@Override
			public void OnAdClicked(MoPubView m) {
				finish();
			}
		};
		
		mBtnClose = (Button) findViewById(R.id.toast_nag_ad__btn_close);
		// The handler is created on the main thread and routes countdown messages to
		// UpdateCountdownTimer, which rewrites the text of mBtnClose.
		mHandler = new Handler(new UpdateCountdownTimer(mBtnClose));
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// ad place-holder
		mAdContainerBanner = (ViewGroup) findViewById(R.id.activity_nag__ad_container_banner);
		mAdContainerMedium = (ViewGroup) findViewById(R.id.activity_nag__ad_container_medium);
		
		// ad banner
		mAdBanner = AdsWindow.getContextAdBanner();
		if (mAdBanner != null) {
			mAdBanner.setOnAdClickedListener(mAdClickedListener);

			// A view can have only one parent, so the ad is detached from wherever it was last
			// shown. A null parent throws here; that exception is caught and ignored, leaving the
			// view free to be added.
			try {
				((ViewGroup) mAdBanner.getParent()).removeView(mAdBanner);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mAdContainerBanner.addView(mAdBanner);
		}
		
		// ad medium
		mAdMedium = AdsWindow.getContextAdMedium();
		if (mAdMedium != null) {
			mAdMedium.setOnAdClickedListener(mAdClickedListener);

			try {
				((ViewGroup) mAdMedium.getParent()).removeView(mAdMedium);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mAdContainerMedium.addView(mAdMedium);
		}
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// The screen is finished before the upgrade dialog is requested, and this activity
				// is passed as the dialog's context.
				License.showUpgradeDialog(ToggleNagAdsActivity.this);
			}
		};
		
		TextView tv1 = (TextView)findViewById(R.id.toast_nag_ad__fullversion_text);	
		TextView tv2 = (TextView)findViewById(R.id.toast_nag_ad__fullversion_link);	

		tv1.setOnClickListener(clickListener);
		tv2.setOnClickListener(clickListener);

		
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();

		// A start after a stop begins the countdown anew, without the earlier one's messages.
		mHandler.removeCallbacksAndMessages(null);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, SHOW_NAG_AD_TIME_SECONDS * 1000);

		long delayMillis = 0;
		// The messages carry 15, 14, … 1 as arg1 at delays of 0, 1000, … 14000 ms. The button
		// therefore reads 1 during the last second before the finish at 15000 ms.
		for (int i = SHOW_NAG_AD_TIME_SECONDS; i > 0; i--) {
			Message msg = mHandler.obtainMessage(MSG_COUNTDOWN, i, 0);
			mHandler.sendMessageDelayed(msg, delayMillis);
			delayMillis += 1000;
		}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// the shared ad views would otherwise keep this closed screen
		AdsWindow.release(mAdBanner, mAdContainerBanner);
		AdsWindow.release(mAdMedium, mAdContainerMedium);
		super.onDestroy();
	}

	class UpdateCountdownTimer implements Handler.Callback {
		private Button mButton;

		UpdateCountdownTimer(Button b) {
			mButton = b;
		}

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_COUNTDOWN) {
				int cnt = msg.arg1;
				mButton.setText(mButton.getContext().getString(
						R.string.btn_countdown, cnt));
			}
			// Returning false lets the Handler's own handleMessage run as well after the text
			// update.
			return false;
		}
	}

}
