/*
 * Stand-in for the ad SDK's MoPubView (not the SDK): it fetches and shows no ads, only a plain
 * placeholder, a yellow box with the word "Ad". A click on it reports the ad as clicked.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Extends TextView, while the SDK's MoPubView is a FrameLayout; loadAd needs no ad unit id and
 * fetches nothing.
 */
public class MoPubView extends TextView {

	public interface OnAdClickedListener {
		void OnAdClicked(MoPubView m);
	}

	private OnAdClickedListener mListener;

	public MoPubView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.OnAdClicked(MoPubView.this);
				}
			}
		});
	}

	public void setOnAdClickedListener(OnAdClickedListener listener) {
		mListener = listener;
	}

	/** Shows the placeholder where the SDK would show a fetched ad. */
	public void loadAd() {
		setBackgroundColor(Color.YELLOW);
		setText("Ad");
	}

	public void destroy() {
		mListener = null;
		setText(null);
		setBackgroundColor(Color.TRANSPARENT);
	}
}
