/*
 * Dialog-style screen for one chat, opened through show with display name, remote user id and
 * group flag as intent extras, which the getters reread on every use. It sends a typed reply,
 * opens the conversation in WhatsApp or shares the app, closing itself after each. Free users see
 * banner and medium ad views taken from AdsWindow, moved into this layout at creation and handed
 * back in onDestroy; full-version users get no ads and a keyboard shown on open. onNewIntent swaps
 * in new extras and refreshes title, avatar, button text and service warning.
 */
package com.melnetor.whatswidget.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.melnetor.whatswidget.MyApp;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.WaUtil;
import com.melnetor.whatswidget.admanager.AdsWindow;
import com.melnetor.whatswidget.license.License;
import com.melnetor.whatswidget.vo.ImMessage;

import java.io.File;

public class ContextActivity extends Activity {

	private static final String STATE_TEXT = "STATE_TEXT";

	private static final String EXTRA_IS_GROUP = "EXTRA_IS_GROUP";

	private static final String EXTRA_REMOTE_USER_ID = "EXTRA_REMOTE_USER_ID";

	private static final String EXTRA_DISPLAY_NAME = "EXTRA_DISPLAY_NAME";

	protected static final String TAG = "ContextActivity";

	private EditText mEditText;
	private Button mBtnSend;

	private Button mBtnShowThread;
	private ImageButton mBtnShare;
	private TextView mTitle;
	private TextView mTvWarn;

	private ViewGroup mAdContainer;
	private ViewGroup mAdContainerMedium;
	private ViewGroup mAdContainerBanner;
	private MoPubView mAdBanner;
	private MoPubView mAdMedium;
	private MoPubView.OnAdClickedListener mAdClickedListener;

	private LinearLayout.LayoutParams lp;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity, such as a
	 * widget or service.
	 */
	public static void show(Context ctx, String displayName,
			String remoteUserId, boolean isgroup) {
		Intent i = new Intent();
		i.setClass(ctx, ContextActivity.class);
		i.putExtra(EXTRA_DISPLAY_NAME, displayName);
		i.putExtra(EXTRA_REMOTE_USER_ID, remoteUserId);
		i.putExtra(EXTRA_IS_GROUP, isgroup);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		if (License.isFullVersion(this)) {
		    getWindow().setSoftInputMode(
		            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		setContentView(R.layout.activity_context);
		
		
		mBtnShowThread = (Button) findViewById(R.id.activity_context__btn_showinwhatsapp);
		mBtnShowThread.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the same extras as the title, so after onNewIntent it opens the newer
				// conversation.
				Intent i = WaUtil.getShowConversationIntent(getRemoteUserId(),
						isGroup());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				ContextActivity.this.finish();
			}
		});
		mBtnShare = (ImageButton) findViewById(R.id.activity_context__btn_share);
		mBtnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContextActivity.this.finish();
				MyApp.shareIt();
			}
		});

		mAdContainer = (ViewGroup) findViewById(R.id.activity_context__ad_container);
		mAdContainerBanner = (ViewGroup) findViewById(R.id.activity_context__ad_container_banner);
		mAdContainerMedium = (ViewGroup) findViewById(R.id.activity_context__ad_container_medium);

		final TextView tv1 = (TextView) findViewById(R.id.activity_context__ad_container__fullversion_text);
		final TextView tv2 = (TextView) findViewById(R.id.activity_context__ad_container__fullversion_link);

		// Full version hides the whole ad area and both upgrade texts; otherwise the shared ad
		// views are moved in below.
		if (License.isFullVersion(this)) {
			mAdContainer.setVisibility(View.GONE);
			tv1.setVisibility(View.GONE);
			tv2.setVisibility(View.GONE);
		} else {
			// Tapping either ad closes this screen.
			mAdClickedListener = new MoPubView.OnAdClickedListener() {

				@Override
				public void OnAdClicked(MoPubView m) {
					ContextActivity.this.finish();
				}
			};
			mAdBanner = AdsWindow.getContextAdBanner();
			if (mAdBanner != null) {
				mAdBanner.setOnAdClickedListener(mAdClickedListener);
				// A View that still has a parent cannot be added to another, so it is detached
				// first; with no parent the cast call throws, which is caught and printed, and
				// adding goes ahead.
				try {
					((ViewGroup) mAdBanner.getParent()).removeView(mAdBanner);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mAdContainerBanner.addView(mAdBanner);
			}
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
		}

		// Repeats the visibility choice, so the container is explicitly visible for free users.
		if (License.isFullVersion(this)) {
			mAdContainer.setVisibility(View.GONE);
		} else {
			mAdContainer.setVisibility(View.VISIBLE);
		}
			// the full version texts open the upgrade screen
			View.OnClickListener clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	ContextActivity.this.finish();
					License.showUpgradeDialog(ContextActivity.this);
				}
			};
			// Attached in both license states; in full version the texts are gone and cannot be
			// tapped. A tap closes this screen and opens the upgrade screen.
			tv1.setOnClickListener(clickListener);
			tv2.setOnClickListener(clickListener);

		mEditText = (EditText) findViewById(R.id.activity_context__edittext);

		mBtnSend = (Button) findViewById(R.id.activity_context__btn_send);
		mBtnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = mEditText.getText().toString();
				// Empty or whitespace-only text, such as "  ", is not sent and the screen stays
				// open.
				if (text.trim().length() > 0) {
					MyApp.sendMessage(getRemoteUserId(), text);
					ContextActivity.this.finish();
				}
			}
		});
		mTvWarn = (TextView) findViewById(R.id.activity_context__warn);

		mTitle = (TextView) findViewById(R.id.activity_context__display_name);
		update();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Without setIntent, getIntent would keep returning the first intent and update would show
		// the old chat.
		setIntent(intent);
		update();
	}

	private String getDisplayName() {
		return getIntent().getStringExtra(EXTRA_DISPLAY_NAME);
	}

	private String getRemoteUserId() {
		return getIntent().getStringExtra(EXTRA_REMOTE_USER_ID);
	}

	private boolean isGroup() {
		return getIntent().getBooleanExtra(EXTRA_IS_GROUP, false);
	}

	private void update() {
		mTitle.setText(getDisplayName());
		int size = getResources().getDimensionPixelSize(
				R.dimen.dialog_avatar_size);
		// The avatar is requested at the dialog avatar pixel size; if the file cannot be decoded,
		// createFromPath returns null and the title shows no icon.
		File file = ImMessage.getAvatarFile(this, getRemoteUserId(), size);

		Drawable d = Drawable.createFromPath(file.getAbsolutePath());
		mTitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

		if (isGroup()) {
			mBtnShowThread
					.setText(R.string.message_context__btn_showinwhatsapp__group);
		} else {
			mBtnShowThread
					.setText(R.string.message_context__btn_showinwhatsapp);
		}

		// The warning shows for every status other than RUNNING, including unknown ones.
		if (WaUtil.getMessageServiceStatus(this) == WaUtil.MSG_SERVICE_STATUS.RUNNING) {
			mTvWarn.setVisibility(View.GONE);
		} else {
			mTvWarn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// the shared ad views would otherwise keep this closed dialog
		AdsWindow.release(mAdBanner, mAdContainerBanner);
		AdsWindow.release(mAdMedium, mAdContainerMedium);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the unsent draft across recreation; onRestoreInstanceState puts it back into the
		// edit box.
		outState.putString(STATE_TEXT, mEditText.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String text = savedInstanceState.getString(STATE_TEXT);
		mEditText.setText(text);
	}

}
