/*
 * Renders the message-list home-screen widgets. For every configured widget id it builds a framed
 * RemoteViews from that widget's preferences: theme, transparency, filter, fonts and colours. It
 * then fills the list in one of two ways: on Honeycomb and later through a collection adapter
 * service, and on earlier versions by inlining up to 20 message rows with up/down scroll buttons
 * whose position is kept in a per-widget offset map. Framework onUpdate calls are posted to one
 * shared looper thread through mHandler. The static entry points (root check result, scroll
 * clicks, refresh, setContext) reuse the statics mContext and mAppWidgetManager, so nothing
 * renders until onUpdate or setContext has stored them. A SQLiteException during a render pass
 * schedules a full retry of the same widget ids, up to 20 times, 5 seconds apart;
 * applyMessageToRow and getAdRowRemoteView format single message and ad rows.
 */
package com.melnetor.whatswidget.provider;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.melnetor.whatswidget.ClickReceiver;
import com.melnetor.whatswidget.ListWidgetService;
import com.melnetor.whatswidget.MyApp;
import com.melnetor.whatswidget.PrefsUtil;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.RootCallback;
import com.melnetor.whatswidget.WaUtil;
import com.melnetor.whatswidget.admanager.AdData;
import com.melnetor.whatswidget.admanager.AdsWindow;
import com.melnetor.whatswidget.admanager.HiddenAdsActivity;
import com.melnetor.whatswidget.db.DbMonitorService;
import com.melnetor.whatswidget.db.WhatsAppDb;
import com.melnetor.whatswidget.license.License;
import com.melnetor.whatswidget.ui.ConfigureActivity;
import com.melnetor.whatswidget.ui.MainActivity;
import com.melnetor.whatswidget.vo.ImMessage;
import com.melnetor.whatswidget.vo.ImUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

/**
 * Extends AppWidgetProvider and also acts as the Handler.Callback for the looper thread it starts.
 * Nearly all state is static, so every provider instance and every static entry point share one
 * context, one widget manager, one handler and one offset map.
 */
@SuppressWarnings("deprecation")
public class ListWidgetProvider extends AppWidgetProvider implements android.os.Handler.Callback {

	/**
	 * Base sizes are multiplied by the per-widget font size factor in applyMessageToRow; a factor
	 * of 1.5 gives 21 for the header texts and 27 (18 × 1.5) for the message text.
	 */
	private static final int BASE_FONT_SIZE_HEADER = 14;

	private static final int BASE_FONT_SIZE_MSG = 18;

	/**
	 * With repeatCount starting at 0 and the check being "<=", a locked database is retried at
	 * most 20 times, so at 5000 ms each the retries span roughly 100 seconds after the first
	 * failure.
	 */
	private static final long MAX_REPEAT_IF_DATABASE_IS_LOCKED = 20l;

	private static final long REPEAT_DELAY_IF_DATABASE_IS_LOCKED = 5000l;

	/**
	 * Put into the ad row container's fill-in intent by getAdRowRemoteView;
	 * handleClickRowActionForAdClick compares the clicked key against it to show the upgrade
	 * dialog instead of an ad.
	 */
	private static final String DUMMY_CLICK_KEY_UPGRADE = "DUMMY_CLICK_KEY_UPGRADE";

	/**
	 * Passed to ImMessage.getAvatarFile to pick the own avatar that outgoing messages show when
	 * that preference is on.
	 */
	public static final String OWN_USER_ID = "me";

	private static final String TAG = "ListWidgetProvider";

	/**
	 * Caps how many rows setupListPreHoneycomb inlines; the window ends at the scroll offset and
	 * reaches back at most this many messages.
	 */
	private static final int SHOW_MAX_MESSAGES = 20;

	/**
	 * Each background table has six entries and is indexed directly by PrefsUtil.getTransparency,
	 * so that preference must lie in 0 to 5. Any other value throws
	 * ArrayIndexOutOfBoundsException, which ends the render pass in staticOnUpdate's outer catch.
	 */
	private static final int[] BLACK_BG_COLORS = { R.color.bgcolor_black_0,
		R.color.bgcolor_black_20, R.color.bgcolor_black_40,
		R.color.bgcolor_black_60, R.color.bgcolor_black_80,
		R.color.bgcolor_black_100 };
	private static final int[] BLUE_BG_COLORS = { R.color.bgcolor_blue_0,
		R.color.bgcolor_blue_20, R.color.bgcolor_blue_40,
		R.color.bgcolor_blue_60, R.color.bgcolor_blue_80,
		R.color.bgcolor_blue_100 };
	private static final int[] WHITE_BG_COLORS = { R.color.bgcolor_white_0,
		R.color.bgcolor_white_20, R.color.bgcolor_white_40,
		R.color.bgcolor_white_60, R.color.bgcolor_white_80,
		R.color.bgcolor_white_100 };
	/**
	 * The two holo tables are also read by applyMessageToRow to colour the row backgrounds for row
	 * themes 3 and 4.
	 */
	private static final int[] HOLOLIGHT_BG_COLORS = {
		R.color.bgcolor_hololight_0, R.color.bgcolor_hololight_20,
		R.color.bgcolor_hololight_40, R.color.bgcolor_hololight_60,
		R.color.bgcolor_hololight_80, R.color.bgcolor_hololight_100 };
	private static final int[] HOLODARK_BG_COLORS = {
		R.color.bgcolor_holodark_0, R.color.bgcolor_holodark_20,
		R.color.bgcolor_holodark_40, R.color.bgcolor_holodark_60,
		R.color.bgcolor_holodark_80, R.color.bgcolor_holodark_100 };

	/**
	 * volatile so the constructor's spin loop sees the handler written by the looper thread.
	 */
	private static volatile Handler mHandler;
	/**
	 * Decoded once on first use by getAvatarPlaceholder, then only scaled on each later call.
	 */
	private static Bitmap mAvatarPlaceholderS;

	/**
	 * Both statics are stored by onUpdate, setContext and the scroll methods (context only). While
	 * either is null, the static update paths log and return without rendering.
	 */
	private static AppWidgetManager mAppWidgetManager;

	private static Context mContext;

	// mapping appwidgetid -> offset
	private static Map<Integer, Integer> mOffsetMap = new HashMap<Integer, Integer>();

	/**
	 * The what-code that onUpdate posts, with the widget id array as obj; handleMessage ignores
	 * every other code.
	 */
	private static final int MSG_UPDATE = 666;

	/**
	 * Only NO switches widgets to the error frame. While the check is still CHECKING, widgets
	 * render normally.
	 */
	private static MyApp.ROOT_AVAILABILITY mIsRootAvailable = MyApp.ROOT_AVAILABILITY.CHECKING;

	/**
	 * Stores the root check outcome and re-renders every widget so the error frame appears or
	 * disappears.
	 */
	public static RootCallback mRootCallback = new RootCallback() {
		@Override
		public void onResult(boolean hasRoot) {
			mIsRootAvailable = hasRoot ? MyApp.ROOT_AVAILABILITY.YES
					: MyApp.ROOT_AVAILABILITY.NO;
			// Runs on whatever thread delivers the result, not through mHandler.
			staticOnUpdate();
		}
	};

	/**
	 * The first instance starts the looper thread and spins in 200 ms steps until that thread has
	 * stored mHandler, because onUpdate posts to mHandler at once. Interrupts are ignored. Later
	 * instances find mHandler set and share that thread.
	 */
	public ListWidgetProvider() {
		Log.d(TAG, "<create>...");
		// Class-level lock, so two providers created at the same time cannot both start a looper
		// thread.
		synchronized (ListWidgetProvider.class) {
			// we need a looper thread for the handler
			if (mHandler == null) {
				new LooperThread().start();
			}
			// now wait until the looperthread has finished
			// initializing the handler
			while (mHandler == null) {
				try {
					// Interrupted sleeps are swallowed, so the loop keeps waiting until mHandler
					// is set.
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		}
		Log.d(TAG, "...<create>");
	}

	/**
	 * A non-static inner thread: the handler it creates uses the provider instance that started it
	 * as callback. That first instance therefore handles every MSG_UPDATE posted by any later
	 * instance, and stays referenced by the handler.
	 */
	class LooperThread extends Thread {

		public void run() {
			// Looper.prepare must run before the Handler is created on this thread, otherwise the
			// Handler constructor throws.
			Looper.prepare();

			mHandler = new android.os.Handler(ListWidgetProvider.this);

			// Blocks for the life of the process, dispatching posted messages and the delayed
			// retries to handleMessage.
			Looper.loop();
		}

	}

	/**
	 * On Honeycomb and later this only asks the collection adapters to reload their data and keeps
	 * the frames as they are. On earlier versions there is no adapter, so every widget is rebuilt.
	 */
	public static void refreshAllLists() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			refreshAllListsHoneycomb();
		} else {
			staticOnUpdate();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void refreshAllListsHoneycomb() {

		try {
			// A no-op until onUpdate or setContext has stored both statics.
			if (mContext != null && mAppWidgetManager != null) {

				// Covers the widget ids of all eight provider sizes; the list adapter of each
				// widget is asked to reload its data.
				mAppWidgetManager.notifyAppWidgetViewDataChanged(
						getAllAppWidgetIds(mContext), R.id.listwidget__list);
			}
		} catch (Exception e) {
			// Failures are only printed, so a refresh can silently do nothing.
			e.printStackTrace();
		}
	}

	@Override
	public void onUpdate(Context aContext, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "onUpdate..." + dumpIntArray(appWidgetIds));

		// Every onUpdate overwrites the shared context and manager with the latest ones delivered
		// by the framework.
		mContext = aContext;
		mAppWidgetManager = appWidgetManager;

		// we do the actual update in the handler
		Message msg = mHandler.obtainMessage(MSG_UPDATE, appWidgetIds);
		// Rendering happens later on the looper thread, so onUpdate returns at once. mHandler is
		// non-null here because the constructor waited for it.
		mHandler.sendMessage(msg);

		Log.d(TAG, "...onUpdate");
	}

	/**
	 * Rebuilds every widget of every provider size, starting a fresh retry count.
	 */
	public static void staticOnUpdate() {
		Log.d(TAG, "staticOnUpdate...");

		if (mContext != null) {
			final int[] appWidgetIds = getAllAppWidgetIds(mContext);

			staticOnUpdate(appWidgetIds, 0);
		} else {
			Log.d(TAG, "staticOnUpdate but mContext was null!");
		}

		Log.d(TAG, "...staticOnUpdate");
	}

	/**
	 * Rebuilds just one widget; the scroll methods use it after changing that widget's offset.
	 */
	public static void staticOnUpdate(final int appWidgetId) {
		staticOnUpdate(new int[] { appWidgetId }, 0);
	}

	/**
	 * Renders each id in turn; repeatCount counts earlier retries of this same id array. Widgets
	 * rendered before an exception keep their new views, but a SQLiteException retry re-renders
	 * the whole array.
	 */
	private static void staticOnUpdate(final int[] appWidgetIds,
			final int repeatCount) {

		Log.d(TAG, "staticOnUpdate.(" + repeatCount + ").."
				+ dumpIntArray(appWidgetIds));

		try {

			try {

				if (mContext != null && mAppWidgetManager != null) {

					// DbMonitorService.startIt is called at the start of every pass that has a
					// context and manager.
					DbMonitorService.startIt(mContext);

					// Read once per pass and applied to all widgets in the array.
					boolean isWhatsAppInstalled = MyApp.isWhatsappInstalled();

					int n = appWidgetIds.length;
					for (int i = 0; i < n; i++) {

						// ignore 'ghost' appwidgets that were never configured
						if (!PrefsUtil.isConfigured(mContext, appWidgetIds[i])) {
							Log.v(TAG,
									"###############  IGNORING GHOST APPWIDGET WITH ID "
											+ appWidgetIds[i]);
							continue;
						}

						if (mIsRootAvailable == MyApp.ROOT_AVAILABILITY.NO
								|| !isWhatsAppInstalled) {

							RemoteViews widget = new RemoteViews(mContext
									.getPackageName(),
									R.layout.listwidget_frame_base);

							RemoteViews errorwidget = new RemoteViews(mContext
									.getPackageName(),
									R.layout.listwidget_frame_error);

							// The holder is cleared first so that only the error layout sits
							// inside it.
							widget.removeAllViews(R.id.listwidget__content_holder);
							widget.addView(R.id.listwidget__content_holder,
									errorwidget);

							String msg = "";
							// The root check comes first, so when root is missing and WhatsApp is
							// also absent, the no-root text is shown.
							if (mIsRootAvailable == MyApp.ROOT_AVAILABILITY.NO) {
								msg = mContext.getString(R.string.error_no_root);
							} else if (!isWhatsAppInstalled) {
								msg = mContext
										.getString(R.string.error_no_whatsapp);
							}
							widget.setCharSequence(
									R.id.listwidget__txt_error, "setText", msg);

							// a click on the error message launches the
							// MainActivity for help
							widget.setOnClickPendingIntent(
									R.id.listwidget__txt_error,
									getClickHelpIntent(mContext));

							// The error frame has no list, so no adapter or scroll buttons are set
							// up for this widget.
							mAppWidgetManager.updateAppWidget(appWidgetIds[i],
									widget);

						} else {

							RemoteViews widget = new RemoteViews(mContext
									.getPackageName(),
									R.layout.listwidget_frame_base);

							// Defaults for themes 0 to 2: the standard config button and a visible
							// footer. Themes 3 to 6 switch to the holo button, and 3 and 4 also
							// hide the footer.
							widget.setViewVisibility(
									R.id.listwidget__button_config, View.VISIBLE);
							widget.setViewVisibility(
									R.id.listwidget__button_config_holo,
									View.GONE);

							widget.setViewVisibility(R.id.listwidget__footer,
									View.VISIBLE);

							// Tracks whichever config button the theme makes visible, so the
							// configure click is attached to the visible one.
							int configButtonId = R.id.listwidget__button_config;

							// Theme values 0 to 6 are handled. Any other value hits default, which
							// sets no background, header or footer images and keeps the default
							// buttons.
							switch (PrefsUtil.getFrameTheme(mContext,
									appWidgetIds[i])) {
							case 0: {
								// 0 FRAME_THEME_BLACK
								widget.setImageViewResource(
										R.id.listwidget__header_shadow,
										R.drawable.header_shadow_dark);
								widget.setImageViewResource(
										R.id.listwidget__header_image,
										R.drawable.header_bg_default);
								widget.setImageViewResource(
										R.id.listwidget__footer_image,
										R.drawable.footer_bg_default);
								widget.setTextColor(R.id.listwidget__header_text,
										mContext.getResources().getColor(
												R.color.header_text_color_light));

								// The background resource is chosen by the per-widget transparency
								// index.
								widget.setImageViewResource(
										R.id.listwidget__background,
										BLACK_BG_COLORS[PrefsUtil
										.getTransparency(mContext,
												appWidgetIds[i])]);
								break;
							}
							case 1: {
								// 1 FRAME_THEME_BLUE
								widget.setImageViewResource(
										R.id.listwidget__header_shadow,
										R.drawable.header_shadow_dark);
								widget.setImageViewResource(
										R.id.listwidget__header_image,
										R.drawable.header_bg_blue);
								widget.setImageViewResource(
										R.id.listwidget__footer_image,
										R.drawable.footer_bg_blue);
								widget.setTextColor(R.id.listwidget__header_text,
										mContext.getResources().getColor(
												R.color.header_text_color_light));
								widget.setImageViewResource(
										R.id.listwidget__background,
										BLUE_BG_COLORS[PrefsUtil
										.getTransparency(mContext,
												appWidgetIds[i])]);
								break;
							}
							case 2: {
								// 2 FRAME_THEME_WHITE
								widget.setImageViewResource(
										R.id.listwidget__header_shadow,
										R.drawable.header_shadow_light);
								widget.setImageViewResource(
										R.id.listwidget__header_image,
										R.drawable.header_bg_white);
								widget.setImageViewResource(
										R.id.listwidget__footer_image,
										R.drawable.footer_bg_white);
								widget.setTextColor(R.id.listwidget__header_text,
										mContext.getResources().getColor(
												R.color.header_text_color_dark));
								widget.setImageViewResource(
										R.id.listwidget__background,
										WHITE_BG_COLORS[PrefsUtil
										.getTransparency(mContext,
												appWidgetIds[i])]);
								break;
							}
							// Themes 3 and 4 share the holo setup and then branch on a second read
							// of the same theme preference.
							case 3:
								// flow through
							case 4: {
								// 3
								// FRAME_THEME_HOLODARK
								// 4
								// FRAME_THEME_HOLOLIGHT
								widget.setViewVisibility(
										R.id.listwidget__button_config, View.GONE);
								widget.setViewVisibility(
										R.id.listwidget__button_config_holo,
										View.VISIBLE);
								configButtonId = R.id.listwidget__button_config_holo;

								// holo has no header shadow and no footer
								widget.setImageViewResource(
										R.id.listwidget__header_shadow,
										R.drawable.nothing);
								widget.setImageViewResource(
										R.id.listwidget__footer_image,
										R.drawable.nothing);
								widget.setViewVisibility(R.id.listwidget__footer,
										View.GONE);

								switch (PrefsUtil.getFrameTheme(mContext,
										appWidgetIds[i])) {
								case 3: //
									// FRAME_THEME_HOLODARK

									widget.setImageViewResource(
											R.id.listwidget__background,
											HOLODARK_BG_COLORS[PrefsUtil
											.getTransparency(mContext,
													appWidgetIds[i])]);
									widget.setImageViewResource(
											R.id.listwidget__header_image,
											R.drawable.nothing);
									widget.setImageViewResource(
											R.id.listwidget__button_config_holo,
											R.drawable.ic_dots_h);
									widget.setTextColor(
											R.id.listwidget__header_text, mContext
											.getResources().getColor(
													R.color.white));
									break;
								case 4://
									// FRAME_THEME_HOLOLIGHT
									widget.setImageViewResource(
											R.id.listwidget__background,
											HOLOLIGHT_BG_COLORS[PrefsUtil
											.getTransparency(mContext,
													appWidgetIds[i])]);
									// solid white drawable as header background
									widget.setImageViewResource(
											R.id.listwidget__header_image,
											R.drawable.solid_white);
									widget.setImageViewResource(
											R.id.listwidget__button_config_holo,
											R.drawable.ic_dots_h_inv);
									widget.setTextColor(
											R.id.listwidget__header_text,
											mContext.getResources().getColor(
													R.color.black));
									break;
								default:
									break;
								}
								break;
							}
							// Theme 5 combines the white background table with dark header text
							// and the inverted dots icon on the holo config button.
							case 5: {
								// 5 FRAME_THEME_ANDROID
								widget.setImageViewResource(
										R.id.listwidget__header_shadow,
										R.drawable.nothing);
								widget.setImageViewResource(
										R.id.listwidget__header_image,
										R.drawable.nothing);
								widget.setImageViewResource(
										R.id.listwidget__footer_image,
										R.drawable.nothing);
								widget.setTextColor(R.id.listwidget__header_text,
										mContext.getResources().getColor(
												R.color.header_text_color_dark));
								widget.setImageViewResource(
										R.id.listwidget__background,
										WHITE_BG_COLORS[PrefsUtil
										.getTransparency(mContext,
												appWidgetIds[i])]);
								widget.setViewVisibility(
										R.id.listwidget__button_config, View.GONE);
								widget.setViewVisibility(
										R.id.listwidget__button_config_holo,
										View.VISIBLE);
								configButtonId = R.id.listwidget__button_config_holo;
								widget.setImageViewResource(
										R.id.listwidget__button_config_holo,
										R.drawable.ic_dots_h_inv);
								break;
							}
							// Theme 6 uses the black background table, light header text and the
							// plain dots icon.
							case 6: {
								// 6
								// FRAME_THEME_ANDROID_DARK
								widget.setImageViewResource(
										R.id.listwidget__header_shadow,
										R.drawable.nothing);
								widget.setImageViewResource(
										R.id.listwidget__header_image,
										R.drawable.nothing);
								widget.setImageViewResource(
										R.id.listwidget__footer_image,
										R.drawable.nothing);
								widget.setTextColor(R.id.listwidget__header_text,
										mContext.getResources().getColor(
												R.color.header_text_color_light));
								widget.setImageViewResource(
										R.id.listwidget__background,
										BLACK_BG_COLORS[PrefsUtil
										.getTransparency(mContext,
												appWidgetIds[i])]);
								widget.setViewVisibility(
										R.id.listwidget__button_config, View.GONE);
								widget.setViewVisibility(
										R.id.listwidget__button_config_holo,
										View.VISIBLE);
								configButtonId = R.id.listwidget__button_config_holo;
								widget.setImageViewResource(
										R.id.listwidget__button_config_holo,
										R.drawable.ic_dots_h);
								break;
							}
							default:
								break;
							}

							// header filter
							final ImUser imuser = WhatsAppDb.getInstance()
									.getUserByJabberId(mContext,
											PrefsUtil.getFilterJabberId(
													mContext, appWidgetIds[i]));
							// The header shows the filtered contact's display name. When
							// getUserByJabberId returns null, for example with no filter set, it
							// shows the "all" string. A SQLiteException from this lookup triggers
							// the retry below.
							String filter;
							if (imuser == null) {
								filter = mContext
										.getString(R.string.listwidget__header__filter__all);
							} else {
								filter = imuser.getDisplayName();
							}

							widget.setTextViewText(R.id.listwidget__header_text,
									filter);

							// The request code is the widget id, so each widget gets its own
							// configure PendingIntent with its own EXTRA_APPWIDGET_ID; with equal
							// request codes the system would reuse one PendingIntent for all
							// widgets.
							widget.setOnClickPendingIntent(configButtonId,
									getClickConfigureIntent(mContext,
											appWidgetIds[i]));

							// Honeycomb is the first version with collection widgets.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								// Both setup methods attach the list to the frame and call
								// updateAppWidget themselves, so nothing more is pushed here.
								setupListHoneycomb(mContext, mAppWidgetManager,
										appWidgetIds[i], widget);
							} else {
								setupListPreHoneycomb(mContext, mAppWidgetManager,
										appWidgetIds[i], widget);
							}

						}
					}

				} else {
					Log.d(TAG,
							"staticOnUpdate but mContext or mAppWidgetManager was null!");
				}
			} catch (SQLiteException exL) {
				Log.d(TAG, "got SQLiteException...." + exL.getMessage());
				// Example: the first call has repeatCount 0, so its failure schedules retry 1. A
				// failure in the call with repeatCount 20 yields 21, which exceeds the limit, so
				// the trace is printed and retrying stops.
				final int localRepeatCount = repeatCount + 1;
				if (localRepeatCount <= MAX_REPEAT_IF_DATABASE_IS_LOCKED) {
					Log.d(TAG, "got SQLiteException... repeating update");
					if (mHandler != null) {
						// The retry is posted to the looper thread whichever thread made the
						// failing call; nothing is scheduled if mHandler is still null.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG,
										"got SQLiteException...calling static onupdate again");
								// WhatsAppDb.ensureDbFileAccess(true) is called before each retry
								// renders the same id array again.
								WhatsAppDb.ensureDbFileAccess(true);
								staticOnUpdate(appWidgetIds, localRepeatCount);
							}
						}, REPEAT_DELAY_IF_DATABASE_IS_LOCKED);
					}
				} else {
					exL.printStackTrace();
				}
			}

		} catch (Exception ex) {
			// Any other exception is reported silently through ACRA. It ends the pass, so widgets
			// later in the array stay unchanged.
			ACRA.getErrorReporter().handleSilentException(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Only themes 3 and 4 use the holo arrow buttons; all other themes, including 5 and 6, keep
	 * the standard arrows.
	 */
	private static void setupListPreHoneycomb(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			RemoteViews widget) {

		int buttonDownId = R.id.listwidget__button_down;
		int buttonUpId = R.id.listwidget__button_up;

		try {
			switch (PrefsUtil.getFrameTheme(context, appWidgetId)) {
			case 3: // 3 FRAME_THEME_HOLODARK
				// flow through
			case 4: { // 4 FRAME_THEME_HOLOLIGHT
				widget.setViewVisibility(R.id.listwidget__button_up, View.GONE);
				widget.setViewVisibility(R.id.listwidget__button_down, View.GONE);
				widget.setViewVisibility(R.id.listwidget__button_up_holo, View.VISIBLE);
				widget.setViewVisibility(R.id.listwidget__button_down_holo, View.VISIBLE);
				buttonDownId = R.id.listwidget__button_down_holo;
				buttonUpId = R.id.listwidget__button_up_holo;

				break;
			}
			default: {
				widget.setViewVisibility(R.id.listwidget__button_up, View.VISIBLE);
				widget.setViewVisibility(R.id.listwidget__button_down, View.VISIBLE);
				widget.setViewVisibility(R.id.listwidget__button_up_holo,
						View.GONE);
				widget.setViewVisibility(R.id.listwidget__button_down_holo,
						View.GONE);
			}
			}

			WhatsAppDb whatsappDb = WhatsAppDb.getInstance();
			// Loads this widget's messages using its filter and outgoing setting; getMessageCount
			// and getMessageAt below read what this call loaded for the widget id.
			whatsappDb.refresh(context, appWidgetId,
					PrefsUtil.getFilterJabberId(context, appWidgetId),
					PrefsUtil.isIncludeOutgoing(context, appWidgetId));

			// The content holder is cleared before the row container is added, so each render
			// replaces the previous rows.
			widget.removeAllViews(R.id.listwidget__content_holder);

			RemoteViews listwidget = new RemoteViews(context.getPackageName(),
					R.layout.listwidget_frame_linlayout);

			widget.addView(R.id.listwidget__content_holder, listwidget);

			// set up the up button
			Intent btnUpClickedIntent = new Intent(context, ClickReceiver.class);
			// Both scroll intents use the widget id as request code, so each widget's buttons
			// carry its own EXTRA_APPWIDGET_ID to ClickReceiver.
			btnUpClickedIntent
			.setAction(ClickReceiver.CLICK_SCROLL_UP_ACTION);
			btnUpClickedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			PendingIntent btnUpClickedPendingIntent = PendingIntent.getBroadcast(
					context, appWidgetId, btnUpClickedIntent, 0);
			widget.setOnClickPendingIntent(buttonUpId,
					btnUpClickedPendingIntent);

			// set up the down button
			Intent btnDownClickedIntent = new Intent(context,
					ClickReceiver.class);
			btnDownClickedIntent
			.setAction(ClickReceiver.CLICK_SCROLL_DOWN_ACTION);
			btnDownClickedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			PendingIntent btnDownClickedPendingIntent = PendingIntent
					.getBroadcast(context, appWidgetId, btnDownClickedIntent, 0);
			widget.setOnClickPendingIntent(buttonDownId,
					btnDownClickedPendingIntent);

			// last midnight is used to determine which dates to show for a
			// message
			Calendar calendar = Calendar.getInstance();
			// Zeroing hour, minute and second of the current time gives the start of today;
			// applyMessageToRow compares timestamps against it to decide whether to add the date.
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			Date lastMidnight = calendar.getTime();

			// The offset counts how many messages the view is scrolled back from the newest; 0
			// shows the latest ones.
			int offset = getOffset(appWidgetId);

			int cnt = whatsappDb.getMessageCount(appWidgetId);
			// Clamping also writes the value back, so further scroll-up clicks cannot push the
			// stored offset past the count.
			if (offset > cnt) { // clamp the offset to the message count
				offset = cnt;
				setOffset(appWidgetId, offset);
			}
			// Example: 50 messages with offset 5 give end 45 and start 25, so rows 25 to 44 are
			// shown. With 8 messages and offset 0, start is -12 and is raised to 0.
			int end = cnt - offset;
			int start = end - SHOW_MAX_MESSAGES;

			// need to make sure start is not < 0!
			start = Math.max(start, 0);

			for (int i = start; i < end; i++) {

				RemoteViews row = new RemoteViews(context.getPackageName(),
						R.layout.row_message);
				// The row is added before the message is checked, so a null message or one without
				// a remote user leaves an empty row.
				listwidget.addView(R.id.listwidget__list, row);

				ImMessage msg = whatsappDb.getMessageAt(appWidgetId, i);
				if (msg != null && msg.getRemoteUser() != null) {

					applyMessageToRow(context, msg, row, appWidgetId, lastMidnight);

					// clicks on a row are handled by the ClickReceiver
					Intent msgClickedIntent = new Intent(context,
							ClickReceiver.class);
					msgClickedIntent
					.setAction(ClickReceiver.CLICK_MESSAGE_ACTION);
					msgClickedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					msgClickedIntent
							.putExtra(
									context.getString(R.string.CLICK_MESSAGE_EXTRA_RECEIVER_JABBERID),
									msg.getRemoteUser().getJabberId());
					msgClickedIntent
							.putExtra(
									context.getString(R.string.CLICK_MESSAGE_EXTRA_RECEIVER_DISPLAYNAME),
									msg.getRemoteUser().getDisplayName());
					msgClickedIntent
							.putExtra(
									context.getString(R.string.CLICK_MESSAGE_EXTRA_RECEIVER_ISGROUP),
									msg.getRemoteUser().isGroup());
					// The request code comes from the chat's jabber id hash, so rows of different
					// chats get distinct PendingIntents and rows of the same chat share one.
					int dummyRequestCode = msg.getRemoteUser().getJabberId()
							.hashCode();
					PendingIntent msgClickedPendingIntent = PendingIntent
							.getBroadcast(context, dummyRequestCode,
									msgClickedIntent, 0);
					row.setOnClickPendingIntent(R.id.row_message__container,
							msgClickedPendingIntent);

					// Dividers go only between rows, never after the last one in the window.
					if (i < end - 1) {
						RemoteViews divider = new RemoteViews(
								context.getPackageName(), R.layout.row_divider);
						listwidget.addView(R.id.listwidget__list, divider);
					}
				}
			}

			// The whole frame, including all inlined rows, is pushed in one update.
			appWidgetManager.updateAppWidget(appWidgetId, widget);
		} catch (Exception e) {
			// Exceptions here, including SQLiteException, stop at this catch, so the retry logic
			// in staticOnUpdate does not cover this path.
			e.printStackTrace();
		}

	}

	private static int getOffset(int appWidgetId) {
		// Widgets never scrolled have no entry and read as offset 0.
		Integer offset = mOffsetMap.get(appWidgetId);
		return offset == null ? 0 : offset.intValue();
	}

	private static void setOffset(int appWidgetId, int offset) {
		// No bound is applied; the upper clamp happens when rows are built and the lower one in
		// staticOnScrollDown.
		mOffsetMap.put(appWidgetId, offset);
	}

	/*
	 * set up the list whose rows are provided by the ListWidgetService
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void setupListHoneycomb(Context aContext,
			AppWidgetManager appWidgetManager, int appWidgetId,
			RemoteViews widget) {

		// On the lockscreen no click template is set, so rows cannot be clicked there.
		boolean islockscreen = noInteractionOnLockscreen(appWidgetManager,
				appWidgetId);

		boolean isStackFromBottom = PrefsUtil.isStackFromBottom(aContext,
				appWidgetId);

		widget.removeAllViews(R.id.listwidget__content_holder);

		// The header text acts as a refresh button that sends CLICK_REFRESH_ACTION for this
		// widget.
		widget.setOnClickPendingIntent(R.id.listwidget__header_text,
				getRefreshIntent(mContext, appWidgetId));

		// The list layout is chosen by the stack-from-bottom preference.
		RemoteViews listwidget = new RemoteViews(mContext.getPackageName(),
				isStackFromBottom ? R.layout.listwidget_frame_list__stackfrombottom
						: R.layout.listwidget_frame_list__stackfromtop);

		widget.addView(R.id.listwidget__content_holder, listwidget);

		// configure the remoteviewsservice
		Intent svcIntent = new Intent(mContext, ListWidgetService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Putting the intent's own URI into its data makes each widget's service intent distinct,
		// because intent equality ignores extras; without it, all widgets would bind to one
		// adapter.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

		// no row clicks on the lockscreen; otherwise the rows fill in
		// this template
		if (!islockscreen) {
			Intent msgClickedIntent = new Intent(mContext, ClickReceiver.class);
			msgClickedIntent
			.setAction(ClickReceiver.CLICK_MESSAGE_ACTION);
			msgClickedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			PendingIntent msgClickedPendingIntent = PendingIntent
					.getBroadcast(mContext, 0, msgClickedIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			widget.setPendingIntentTemplate(R.id.listwidget__list,
					msgClickedPendingIntent);
		}

		// The adapter, built from svcIntent, supplies the rows for this widget id.
		widget.setRemoteAdapter(appWidgetId, R.id.listwidget__list, svcIntent);

		appWidgetManager.updateAppWidget(appWidgetId, widget);
		// Calling notify after updateAppWidget makes an adapter that is already bound reload its
		// data as well.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
				R.id.listwidget__list);

	}

	/**
	 * Opens ConfigureActivity for this widget; the per-widget request code keeps the extras of
	 * different widgets apart.
	 */
	private static PendingIntent getClickConfigureIntent(Context context,
			int appWidgetId) {
		Intent clickConfigureIntent = new Intent(context,
				ConfigureActivity.class);
		clickConfigureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent clickPI = PendingIntent.getActivity(context, appWidgetId,
				clickConfigureIntent, 0);
		return clickPI;
	}

	/**
	 * One shared PendingIntent for all widgets, since it carries no widget-specific extras.
	 */
	private static PendingIntent getClickHelpIntent(Context context) {
		Intent clickIntent = new Intent(context, MainActivity.class);
		PendingIntent clickPI = PendingIntent.getActivity(context, 0,
				clickIntent, 0);
		return clickPI;
	}

	private static PendingIntent getRefreshIntent(Context context,
			int appWidgetId) {
		Intent intent = new Intent(context, ClickReceiver.class);
		intent.setAction(ClickReceiver.CLICK_REFRESH_ACTION);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Per-widget request code, so each header refresh carries its own EXTRA_APPWIDGET_ID.
		PendingIntent clickPI = PendingIntent.getBroadcast(context,
				appWidgetId, intent, 0);
		return clickPI;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		DbMonitorService.startIt(context);
	}

	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled ");
	}

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled ");
	}

	/**
	 * Builds a readable id list for logging: null returns null, an empty array gives "[]", and ids
	 * 3 and 7 give "[3, 7]".
	 */
	public static String dumpIntArray(int[] array) {
		if (array == null) {
			return null;
		}
		if (array.length == 0) {
			return "[]";
		}
		if (array.length == 1) {
			return "[" + array[0] + "]";
		}
		String s = "[";
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				s += ", ";
			}
			s += array[i];
		}
		s += "]";
		return s;
	}

	/**
	 * Fills one message row. Direction 0 is treated as incoming and every other value as outgoing.
	 * lastMidnight decides whether the date is shown beside the time. Row theme and custom colour
	 * settings are applied last, so they override the bubble and colour choices made earlier.
	 */
	public static void applyMessageToRow(Context context, ImMessage msg,
			RemoteViews row, int appWidgetId, Date lastMidnight) {
		// DateFormat is not thread-safe, and rows are formatted on several threads.
		DateFormat timeFormat = SimpleDateFormat
				.getTimeInstance(SimpleDateFormat.SHORT);
		DateFormat dateFormat = SimpleDateFormat
				.getDateInstance(SimpleDateFormat.SHORT);
		try {

			Uri uri = null;
			if (msg != null && msg.getRemoteUser() != null) {

				// set the avatar, or hide it if we don't show avatars
				int size = getAvatarSizeCached(appWidgetId);
				// An avatar size of 0 removes the avatar entirely (GONE); a missing avatar file
				// keeps its space but hides it (INVISIBLE).
				if (size == 0) {
					row.setViewVisibility(R.id.row_message__img_avatar, View.GONE);
				} else {

					// The contact's avatar is used for incoming messages and for outgoing ones
					// unless the own-avatar option is on, in which case the own file for
					// OWN_USER_ID is used.
					if (msg.getDirection() == 0
							|| (msg.getDirection() == 1 && !PrefsUtil
							.isShowOwnAvatarInOutgoingMessages(context,
									appWidgetId))) {
						uri = msg.getAvatarFileUri(context, size);
					} else {
						uri = Uri.fromFile(ImMessage.getAvatarFile(context,
								OWN_USER_ID, size));
					}

					if (uri != null) {
						row.setImageViewUri(R.id.row_message__img_avatar, uri);
						row.setViewVisibility(R.id.row_message__img_avatar,
								View.VISIBLE);
					} else {
						row.setViewVisibility(R.id.row_message__img_avatar,
								View.INVISIBLE);
					}
				}

				// only show header row if we are configured to do so
				if (PrefsUtil.isShowRowheader(context, appWidgetId)) {
					row.setViewVisibility(R.id.row_message__header, View.VISIBLE);
				} else {
					row.setViewVisibility(R.id.row_message__header, View.GONE);
				}

				// media
				String text = msg.getText();

				// A thumbnail wins. Without one, mediaWaType 2 and 4 get fixed icons, and type 4
				// also clears the text; other types hide the media image.
				if (msg.getMediaThumb() != null) {
					row.setImageViewBitmap(R.id.row_message__img_media,
							msg.getMediaThumb());
				} else {
					if (msg.getMediaWaType() == 2) {
						row.setImageViewResource(R.id.row_message__img_media,
								R.drawable.audio_message);
					} else if (msg.getMediaWaType() == 4) {
						row.setImageViewResource(R.id.row_message__img_media,
								R.drawable.attach_contact);
						text = "";
					} else {
						row.setImageViewResource(R.id.row_message__img_media,
								R.drawable.nothing);
						row.setViewVisibility(R.id.row_message__img_media,
								View.INVISIBLE);
					}
				}

				int msgTextViewID = R.id.row_message__txt_msg;
				boolean isOutgoingMsg = false;
				boolean showOutgoingBubble = false;
				boolean showIncomingBubble = false;

				// Incoming rows always use the left-aligned text view and show no status icon.
				if (msg.getDirection() == 0) {
					// aka from

					row.setViewVisibility(R.id.row_message__txt_msg_right,
							View.GONE);
					row.setViewVisibility(R.id.row_message__txt_msg,
							View.VISIBLE);

					// only show date (in addition to time) if message received
					// is before today
					if (msg.getTimestamp_received().before(lastMidnight)) {

						// Example: a message received yesterday at 23:50 shows both time and date,
						// while one received today at 09:00 shows only the time.
						String time = timeFormat.format(msg
								.getTimestamp_received());
						String date = dateFormat.format(msg
								.getTimestamp_received());

						// A no-break space is appended after the time, date and sender texts.
						row.setTextViewText(R.id.row_message__txt_time, time
								+ '\u00A0');
						row.setTextViewText(R.id.row_message__txt_date, date
								+ '\u00A0');
						row.setViewVisibility(R.id.row_message__txt_date,
								View.VISIBLE);

					} else {

						String time = timeFormat.format(msg
								.getTimestamp_received());

						row.setTextViewText(R.id.row_message__txt_time, time
								+ '\u00A0');
						row.setViewVisibility(R.id.row_message__txt_date,
								View.GONE);

					}

					showIncomingBubble = true;

					// for incoming message, need to set the blank status image
					row.setImageViewResource(R.id.row_message__img_status,
							R.drawable.nothing);
					row.setViewVisibility(R.id.row_message__img_status,
							View.INVISIBLE);
					String remoteName = msg.getRemoteDisplayName();
					row.setTextViewText(
							R.id.row_message__txt_from,
							context.getString(R.string.message_row_from,
									remoteName) + "\u00A0");

				} else {
					// aka to
					isOutgoingMsg = true;

					// Right alignment swaps in the right-hand text view; msgTextViewID follows
					// that swap so the text, size and colour go to the visible view.
					if (PrefsUtil.isRightAlignOutgoingMessages(context,
							appWidgetId)) {
						msgTextViewID = R.id.row_message__txt_msg_right;
						row.setViewVisibility(R.id.row_message__txt_msg_right,
								View.VISIBLE);
						row.setViewVisibility(R.id.row_message__txt_msg,
								View.GONE);
					}

					// Status 4 and 5 pick the receipt icon and the timestamp that goes with it;
					// any other status keeps the unsent icon and the received timestamp.
					int statusImgId = R.drawable.message_unsent;
					Date timestamp = msg.getTimestamp_received();

					if (msg.getStatus() == 4) {
						statusImgId = R.drawable.message_got_receipt_from_server;
						timestamp = msg.getTimestamp_received_server();
					}
					if (msg.getStatus() == 5) {
						statusImgId = R.drawable.message_got_receipt_from_target;
						timestamp = msg.getTimestamp_received_device();
					}

					// only show date (in addition to time) if message received
					// is before today
					if (timestamp.before(lastMidnight)) {

						String time = timeFormat.format(timestamp);
						String date = dateFormat.format(timestamp);

						row.setTextViewText(R.id.row_message__txt_time, time
								+ '\u00A0');
						row.setTextViewText(R.id.row_message__txt_date, date
								+ '\u00A0');
						row.setViewVisibility(R.id.row_message__txt_date,
								View.VISIBLE);

					} else {

						String time = timeFormat.format(timestamp);

						row.setTextViewText(R.id.row_message__txt_time, time
								+ '\u00A0');
						row.setViewVisibility(R.id.row_message__txt_date,
								View.GONE);

					}
					row.setImageViewResource(R.id.row_message__img_status,
							statusImgId);
					row.setViewVisibility(R.id.row_message__img_status,
							View.VISIBLE);

					showOutgoingBubble = true;

					String textFrom = "";

					// If formatting the recipient name throws, the error is reported and the "to"
					// label stays empty.
					try {
						textFrom = context.getString(
								R.string.message_row_to, msg.getRemoteUser()
								.getDisplayName())
								+ "\u00A0";
					} catch (Exception e) {
						e.printStackTrace();
						ACRA.getErrorReporter().handleSilentException(e);
					}
					row.setTextViewText(R.id.row_message__txt_from, textFrom);

				}

				// Smileys
				try {
					// If smiley substitution throws, the row falls back to the substitution of an
					// empty string.
					row.setTextViewText(msgTextViewID, WaUtil
							.substituteSmileys(context, text));
				} catch (Exception e) {
					e.printStackTrace();

					ACRA.getErrorReporter().handleSilentException(e);

					row.setTextViewText(msgTextViewID,
							WaUtil.substituteSmileys(context, ""));
				}

				float fontSizeFactor = PrefsUtil.getFontSizeFactor(context,
						appWidgetId);
				// Header, date and time share the header size; only the message text uses the
				// larger base size.
				float fontSizeHeader = BASE_FONT_SIZE_HEADER * fontSizeFactor;
				float fontSizeMsg = BASE_FONT_SIZE_MSG * fontSizeFactor;

				row.setFloat(R.id.row_message__txt_from, "setTextSize",
						fontSizeHeader);

				row.setFloat(R.id.row_message__txt_date, "setTextSize",
						fontSizeHeader);
				row.setFloat(R.id.row_message__txt_time, "setTextSize",
						fontSizeHeader);
				row.setFloat(msgTextViewID, "setTextSize", fontSizeMsg);

				// If the row theme is outside 0 to 4, textColor stays 0 unless a custom colour is
				// set, and the bubbles stay as chosen by direction.
				int textColor = 0;
				int bgColor = context.getResources().getColor(
						R.color.transparent);

				// Row theme 0 keeps the speech bubbles. Themes 1 and 2 drop them and choose dark
				// or light text. Themes 3 and 4 also drop them and paint the row with the holo
				// background for the widget's transparency.
				switch (PrefsUtil.getRowTheme(context, appWidgetId)) {
				case 0: // 0
					textColor = context.getResources().getColor(
							R.color.msg_text_color_dark);
					break;
				case 1: // 1
					textColor = context.getResources().getColor(
							R.color.msg_text_color_dark);
					showOutgoingBubble = false;
					showIncomingBubble = false;
					break;
				case 2: // 2
					textColor = context.getResources().getColor(
							R.color.msg_text_color_light);
					showOutgoingBubble = false;
					showIncomingBubble = false;
					break;
				case 3: {// 3 holo dark
					textColor = context.getResources().getColor(
							R.color.msg_text_color_light);
					bgColor = context.getResources().getColor(
							ListWidgetProvider.HOLODARK_BG_COLORS[PrefsUtil
							.getTransparency(context, appWidgetId)]);
					System.out.println(Integer.toHexString(bgColor));
					if (isOutgoingMsg) {
						// Outgoing rows are lightened by 40 per channel, capped at 255, with alpha
						// unchanged; a red channel of 51 becomes 91 and one of 230 becomes 255.
						bgColor = Color.argb(
								Color.alpha(bgColor),
								Math.min(255, Color.red(bgColor) + 40),
								Math.min(255, Color.green(bgColor) + 40),
								Math.min(255, Color.blue(bgColor) + 40));
						System.out.println(">>>" + Integer.toHexString(bgColor));
					}
					showOutgoingBubble = false;
					showIncomingBubble = false;
					break;
				}
				case 4: {// 4 holo light
					textColor = context.getResources().getColor(
							R.color.msg_text_color_dark);
					bgColor = context.getResources().getColor(
							ListWidgetProvider.HOLOLIGHT_BG_COLORS[PrefsUtil
							.getTransparency(context, appWidgetId)]);

					System.out.println(Integer.toHexString(bgColor));

					if (isOutgoingMsg) {
						// Outgoing rows are darkened by 20 per channel, floored at 0, with alpha
						// unchanged; a channel of 255 becomes 235.
						bgColor = Color.argb(Color.alpha(bgColor),
								Math.max(0, Color.red(bgColor) - 20),
								Math.max(0, Color.green(bgColor) - 20),
								Math.max(0, Color.blue(bgColor) - 20));
						System.out.println(">>>" + Integer.toHexString(bgColor));
					}
					showOutgoingBubble = false;
					showIncomingBubble = false;
					break;
				}
				}

				// For row themes 0 to 2 this applies the transparent colour, which clears any
				// background on the container.
				row.setInt(R.id.row_message__container, "setBackgroundColor",
						bgColor);

				// At most one bubble flag is true, since each flag is set only by its direction
				// branch; 0 means no bubble, and the bubble view is hidden.
				int resId = 0;
				if (showOutgoingBubble) {
					resId = R.drawable.balloon_outgoing_normal;
				}
				if (showIncomingBubble) {
					resId = R.drawable.balloon_incoming_normal;
				}
				if (resId != 0) {

					row.setImageViewResource(R.id.row_message__ll_bubble, resId);
					row.setViewVisibility(R.id.row_message__ll_bubble,
							View.VISIBLE);
				} else {
					row.setViewVisibility(R.id.row_message__ll_bubble,
							View.INVISIBLE);
				}

				// A custom font colour replaces the theme's text colour in all four text views.
				if (PrefsUtil.isUseCustomFontColor(context, appWidgetId)) {
					textColor = PrefsUtil.getCustomFontColor(context,
							appWidgetId);
				}
				row.setTextColor(R.id.row_message__txt_from, textColor);
				row.setTextColor(msgTextViewID, textColor);
				row.setTextColor(R.id.row_message__txt_time, textColor);
				row.setTextColor(R.id.row_message__txt_date, textColor);

			}

		} catch (Exception e) {
			e.printStackTrace();

			ACRA.getErrorReporter().handleSilentException(e);
		}
	}

	/**
	 * Cache of avatar sizes per widget id, with the listener registered for each cached id kept
	 * alongside.
	 */
	static SparseArray<Integer> sizeMap = new SparseArray<Integer>();
	static SparseArray<SharedPreferences.OnSharedPreferenceChangeListener> sizeListeners = new SparseArray<OnSharedPreferenceChangeListener>();

	/**
	 * Returns 0, so the avatar is hidden, while mContext is null. The first call for an id reads
	 * the preference, caches it and registers a listener; later calls use the cache, so each id
	 * gets one listener.
	 */
	private static int getAvatarSizeCached(final int appWidgetId) {
		if (mContext == null) {
			return 0;
		}

		Integer result = sizeMap.get(appWidgetId);
		if (result == null) {
			result = PrefsUtil.getAvatarSize(mContext, appWidgetId);
			sizeMap.put(appWidgetId, result);

			// keep the cached size up to date when the preference changes
			OnSharedPreferenceChangeListener lis = new OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(
						SharedPreferences sharedPreferences, String key) {
					// The cache is refreshed only when the changed key is the avatar size key.
					if (mContext
							.getString(R.string.key_pref_listwidget__avatarsize)
							.equals(key)) {
						sizeMap.put(appWidgetId,
								PrefsUtil.getAvatarSize(mContext, appWidgetId));
					}

				}
			};

			// Keeps a reference to the listener in this class for as long as the process lives.
			sizeListeners.put(appWidgetId, lis);

			PrefsUtil.registerOnSharedPreferenceChangeListener(mContext,
					appWidgetId, lis);
		}

		return result;
	}

	/**
	 * Decodes the placeholder once and returns a new scaled copy at the widget's current avatar
	 * size. Bitmap.createScaledBitmap rejects sizes below 1, so callers need a positive size.
	 */
	public static Bitmap getAvatarPlaceholder(Context context, int appWidgetId) {
		if (mAvatarPlaceholderS == null) {
			mAvatarPlaceholderS = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.avatar);
		}

		int size = PrefsUtil.getAvatarSize(context, appWidgetId);
		Bitmap avatar = Bitmap
				.createScaledBitmap(mAvatarPlaceholderS, size, size, true);

		return avatar;
	}

	public static void staticOnScrollUp(Context ctx, int appWidgetId) {
		// Scrolling up only increments the offset here; setupListPreHoneycomb clamps it to the
		// message count when it renders.
		int off = getOffset(appWidgetId);
		off = off + 1;

		setOffset(appWidgetId, off);
		mContext = ctx;
		// Renders on the caller's thread, which is the thread that invoked staticOnScrollUp.
		staticOnUpdate(appWidgetId);
	}

	public static void staticOnScrollDown(Context ctx, int appWidgetId) {
		int off = getOffset(appWidgetId);
		// The offset never goes below 0, the newest position.
		off = Math.max(0, off - 1);

		setOffset(appWidgetId, off);
		mContext = ctx;
		staticOnUpdate(appWidgetId);

	}

	/**
	 * Get all App Widget IDs for all providers
	 */
	public static int[] getAllAppWidgetIds(Context ctx) {

		Log.d(TAG, "getAllAppWidgetIds...");

		// Ids are collected for these eight provider classes in this order. Any exception, for
		// example from the manager lookup, yields an empty array, so callers update nothing.
		Class<?>[] providers = { ListWidgetProvider.class,
				ListWidgetProvider_3x2.class, ListWidgetProvider_3x3.class,
				ListWidgetProvider_3x4.class, ListWidgetProvider_4x2.class,
				ListWidgetProvider_4x3.class, ListWidgetProvider_4x4.class,
				ListWidgetProvider_5x4.class };

		try {

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(ctx);

			List<Integer> allIds = new ArrayList<Integer>();

			for (int i = 0; i < providers.length; i++) {
				int[] appWidgetIds = appWidgetManager
						.getAppWidgetIds(new ComponentName(ctx, providers[i]));
				for (int wid : appWidgetIds) {
					allIds.add(wid);
				}
			}

			int[] result = new int[allIds.size()];
			int j = 0;
			for (Integer integer : allIds) {
				result[j] = integer;
				j++;
			}

			Log.d(TAG, "...getAllAppWidgetIds");
			return result;
		} catch (Exception e) {
			return new int[0];
		}
	}

	public static void setContext(Context c) {
		mContext = c;
		try {
			// If the manager lookup fails, the previous manager, possibly null, stays in place.
			mAppWidgetManager = AppWidgetManager.getInstance(c);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case MSG_UPDATE:
				// obj is the widget id array that onUpdate passed to obtainMessage.
				staticOnUpdate((int[]) msg.obj, 0);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// catch errors here, otherwise we might not recover
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns true only when the intent carries an ad key. The upgrade key opens the upgrade
	 * dialog and any other key shows that ad through HiddenAdsActivity.
	 */
	public static boolean handleClickRowActionForAdClick(Context context,
			Intent intent) {
		boolean handled = false;
		if (intent
				.getStringExtra(ClickReceiver.EXTRA_CLICK_AD_KEY) != null) {
			final String adKey = intent
					.getStringExtra(ClickReceiver.EXTRA_CLICK_AD_KEY);

			// either display the upgrade dialog or show the
			// HiddenAdsActivity for the clicked ad

			if (DUMMY_CLICK_KEY_UPGRADE.equals(adKey)) {
				License.showUpgradeDialog(context);
			} else {
				HiddenAdsActivity.showForClickAd(adKey);
			}

			handled = true;

		}
		return handled;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static RemoteViews getAdRowRemoteView(Context ctxt, int appWidgetId,
			int position) {
		// The container always carries the upgrade key. When an ad image exists, the image carries
		// the ad's own click key, so clicks on the image and clicks on the rest of the row deliver
		// different keys.
		RemoteViews row = new RemoteViews(ctxt.getPackageName(),
				R.layout.row_ad);

		{
			// use the upgrade 'ad'
			Intent fillInIntentUpgrade = new Intent();
			fillInIntentUpgrade.putExtra(ClickReceiver.EXTRA_CLICK_AD_KEY,
					DUMMY_CLICK_KEY_UPGRADE);
			row.setOnClickFillInIntent(R.id.row_ad__container,
					fillInIntentUpgrade);
		}

		// When no ad data or image URI exists, the placeholder view is shown and the row only
		// offers the upgrade click.
		AdData data = AdsWindow.getAdData(appWidgetId, position);
		if (data != null && data.getImgUri() != null) {
			row.setViewVisibility(R.id.row_ad__img_ad, View.VISIBLE);
			row.setImageViewUri(R.id.row_ad__img_ad, data.getImgUri());

			row.setViewVisibility(R.id.row_ad__no_ad_available, View.GONE);

			Intent fillInIntent = new Intent();
			fillInIntent.putExtra(ClickReceiver.EXTRA_CLICK_AD_KEY,
					data.getClickKey());
			row.setOnClickFillInIntent(R.id.row_ad__img_ad, fillInIntent);

		} else {
			row.setViewVisibility(R.id.row_ad__img_ad, View.GONE);

			row.setViewVisibility(R.id.row_ad__no_ad_available, View.VISIBLE);
		}

		return row;
	}

	public static boolean noInteractionOnLockscreen(
			AppWidgetManager appWidgetManager, int appWidgetId) {

		// Lockscreen widgets only exist from Jelly Bean MR1 on, so earlier versions always return
		// false.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? isLockscreenWidgetJB(
				appWidgetManager, appWidgetId) : false;

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static boolean isLockscreenWidgetJB(
			AppWidgetManager appWidgetManager, int appWidgetId) {

		// Options without a host category read as -1, which never matches the keyguard category.
		return appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(
				AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;

	}
}
