/*
 * Holds two ad views, created once per process on the application context, plus an ad record for
 * each widget row, all behind the class lock. show creates and loads the views, screens borrow
 * them through the getters, and release hands them back. Widget rows cannot host live views, so
 * getAdData gives each row a PNG snapshot of the banner in the files directory, named after the
 * row's click key. HiddenAdsActivity later looks that key up with getAdDataByClickKey. stop
 * destroys the views, deletes the snapshots and forgets the rows.
 */
package com.melnetor.whatswidget.admanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The two shared ad views (banner and medium rectangle) and the ads shown in widget rows, each
 * kept under its widget row so that its click key stays the same.
 */
public class AdsWindow {

	private static MoPubView mBanner;
	private static MoPubView mMedium;
	/** "appWidgetId/position" -> the ad of that row */
	private static final Map<String, AdData> mRowAds = new HashMap<String, AdData>();
	private static File mFilesDir;

	public static synchronized void show(Context ctx) {
		// mBanner doubles as the started flag: a second show keeps the views already loaded.
		if (mBanner != null) {
			return;
		}
		// The application context outlives every activity, so the shared views hold on to no
		// screen.
		Context app = ctx.getApplicationContext();
		mFilesDir = app.getFilesDir();
		float density = app.getResources().getDisplayMetrics().density;
		mBanner = new MoPubView(app);
		// Sizes are given in dp and scaled to pixels: at density 2.0 the banner is 640×100 px and
		// the medium rectangle 600×500.
		mBanner.setLayoutParams(new ViewGroup.LayoutParams((int) (320 * density), (int) (50 * density)));
		mBanner.loadAd();
		mMedium = new MoPubView(app);
		mMedium.setLayoutParams(new ViewGroup.LayoutParams((int) (300 * density), (int) (250 * density)));
		mMedium.loadAd();
	}

	public static synchronized void stop(Context ctx) {
		// Both views are created and cleared together, so a non-null banner means a non-null
		// medium view.
		if (mBanner != null) {
			mBanner.destroy();
			mMedium.destroy();
		}
		mBanner = null;
		mMedium = null;
		// The snapshot files are deleted before the map is cleared; after that no click key is
		// known, and HiddenAdsActivity ignores unknown keys.
		for (AdData data : mRowAds.values()) {
			if (data.getImgFile() != null) {
				data.getImgFile().delete();
			}
		}
		mRowAds.clear();
	}

	public static synchronized MoPubView getContextAdBanner() {
		return mBanner;
	}

	public static synchronized MoPubView getContextAdMedium() {
		return mMedium;
	}

	/**
	 * Takes a shared ad view out of a closing screen's container, with that screen's click
	 * listener; a view that another screen has taken since stays as it is.
	 */
	public static synchronized void release(MoPubView ad, ViewGroup container) {
		// Compares the parent with the closing screen's container, so a view that another screen
		// has moved keeps its new parent and listener.
		if (ad != null && ad.getParent() == container) {
			container.removeView(ad);
			ad.setOnAdClickedListener(null);
		}
	}

	/**
	 * The ad of that widget row, with the banner's picture as PNG; null while ads are stopped.
	 */
	public static synchronized AdData getAdData(int appWidgetId, int position) {
		if (mBanner == null) {
			return null;
		}
		String row = appWidgetId + "/" + position;
		AdData data = mRowAds.get(row);
		// A row seen for the first time gets a new AdData; its click key then stays the same for
		// that appWidgetId/position until stop.
		if (data == null) {
			data = new AdData();
			mRowAds.put(row, data);
		}
		// The snapshot is taken once per row, and later calls return the same file. A failed write
		// leaves imgFile null, so the next call tries again.
		if (data.getImgFile() == null) {
			try {
				File f = new File(mFilesDir, "ad_" + data.getClickKey() + ".png");
				FileOutputStream out = new FileOutputStream(f);
				try {
					drawBanner().compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
				data.setImgFile(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	private static Bitmap drawBanner() {
		ViewGroup.LayoutParams lp = mBanner.getLayoutParams();
		// A view never attached to a window has width 0. Measuring and laying it out at its
		// layout-params size gives the bitmap a non-zero size, because createBitmap throws for 0.
		if (mBanner.getWidth() == 0) {
			mBanner.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY));
			mBanner.layout(0, 0, lp.width, lp.height);
		}
		Bitmap bm = Bitmap.createBitmap(mBanner.getWidth(), mBanner.getHeight(), Bitmap.Config.ARGB_8888);
		mBanner.draw(new Canvas(bm));
		return bm;
	}

	/** The ad with that click key, null when unknown. */
	public static synchronized AdData getAdDataByClickKey(String clickKey) {
		// Linear search over all rows; an unknown or null key falls through to null.
		for (AdData data : mRowAds.values()) {
			if (data.getClickKey().equals(clickKey)) {
				return data;
			}
		}
		return null;
	}
}
