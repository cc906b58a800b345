/*
 * Routes widget click broadcasts by action. A message-row click goes to ad handling first, or else
 * opens a message dialog. The scroll buttons move the widget's list, the upgrade button shows a
 * dialog, and refresh rechecks root before redrawing. Each action reads the widget id from the
 * standard extra and falls back to INVALID_APPWIDGET_ID when it is missing.
 */
package com.melnetor.whatswidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnetor.whatswidget.db.DbMonitorService;
import com.melnetor.whatswidget.provider.ListWidgetProvider;

public class ClickReceiver extends BroadcastReceiver {
	private static final String TAG = "ClickReceiver";

	/**
	 * onReceive ignores any action other than these five.
	 */
	public static final String CLICK_MESSAGE_ACTION = "com.melnetor.whatswidget.CLICK_MESSAGE_ACTION";
	public static final String CLICK_SCROLL_UP_ACTION = "com.melnetor.whatswidget.CLICK_SCROLL_UP_ACTION";
	public static final String CLICK_SCROLL_DOWN_ACTION = "com.melnetor.whatswidget.CLICK_SCROLL_DOWN_ACTION";
	public static final String CLICK_FULLVERSION_ACTION = "com.melnetor.whatswidget.CLICK_FULLVERSION_ACTION";
	public static final String CLICK_REFRESH_ACTION = "com.melnetor.whatswidget.CLICK_REFRESH_ACTION";

	public static final String EXTRA_CLICK_AD_KEY = "com.melnetor.whatswidget.EXTRA_CLICK_AD_KEY";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The monitor service is started on every broadcast, before the action is matched.
		DbMonitorService.startIt(context);
		if (CLICK_MESSAGE_ACTION.equals(intent.getAction())) {
			// Only when the ad handler returns false is the row click treated as a message click.
			if (!ListWidgetProvider.handleClickRowActionForAdClick(context,
					intent)) {
				// These extra keys come from string resources and match those ListViewsFactory
				// puts in each row's fill-in intent.
				String remoteUserId = intent
						.getStringExtra(context
								.getString(R.string.CLICK_MESSAGE_EXTRA_RECEIVER_JABBERID));
				String displayName = intent
						.getStringExtra(context
								.getString(R.string.CLICK_MESSAGE_EXTRA_RECEIVER_DISPLAYNAME));
				boolean isgroup = intent
						.getBooleanExtra(
								context.getString(R.string.CLICK_MESSAGE_EXTRA_RECEIVER_ISGROUP),
								false);

				int appWidgetId = intent.getIntExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);

				MyApp.showMessageContextDialog(appWidgetId, displayName,
						remoteUserId, isgroup);
			}
		} else if (CLICK_SCROLL_UP_ACTION.equals(intent
				.getAction())) {
			int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			MyApp.ListWidgetProvider_staticOnScrollUp(appWidgetId);
		} else if (CLICK_SCROLL_DOWN_ACTION.equals(intent
				.getAction())) {
			int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			MyApp.ListWidgetProvider_staticOnScrollDown(appWidgetId);
		} else if (CLICK_FULLVERSION_ACTION.equals(intent
				.getAction())) {
			MyApp.showUpgradeDialog();
		} else if (CLICK_REFRESH_ACTION.equals(intent
				.getAction())) {
			// The counter is reset, and root is tested only when no cached result exists, before
			// the widget is redrawn.
			MyApp.resetRootCheckCounter();
			if (!MyApp.hasCachedRoot()) {
				MyApp.testRootAvailable(ListWidgetProvider.mRootCallback, true);
			}

			int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			ListWidgetProvider.staticOnUpdate(appWidgetId);
		}
	}
}
