/*
 * Supplies the rows of one widget's message list from WhatsAppDb, for the widget id taken from the
 * service intent. onDataSetChanged reloads messages using that widget's preferences. getCount
 * reports and caches the row total, and getViewAt builds each row from that cached total. Without
 * a full license, ad rows are mixed into the list, so positions and message indexes are converted
 * with a factor of 1.5.
 */
package com.melnetor.whatswidget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.melnetor.whatswidget.db.WhatsAppDb;
import com.melnetor.whatswidget.license.License;
import com.melnetor.whatswidget.provider.ListWidgetProvider;
import com.melnetor.whatswidget.vo.ImMessage;

import java.util.Calendar;
import java.util.Date;

import org.acra.ACRA;

@TargetApi(11)
public class ListViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private static final String TAG = "ListViewsFactory";
	private Context ctxt = null;
	private int appWidgetId;
	private Date mLastMidnight;
	/**
	 * Row total from the last getCount call; getViewAt relies on it when stacking from the bottom.
	 */
	private int mLastCnt;

	public ListViewsFactory(Context ctxt, Intent intent) {
		this.ctxt = ctxt;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		mLastMidnight = updateLastMidnight();
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate....");
	}

	@Override
	public void onDestroy() {
		// no-op
	}

	@Override
	public int getCount() {
		int res = 0;
		try {
			// Refreshed on every count, so rows rendered after midnight are compared against the
			// new day.
			mLastMidnight = updateLastMidnight();
			final WhatsAppDb whatsappDb = WhatsAppDb.getInstance();
			res = whatsappDb.getMessageCount(appWidgetId);
			if (!License.isFullVersion(ctxt)) {
				// Without a full license the total is scaled to leave room for ad rows: 4 messages
				// give (int)(4 * 1.5) = 6 rows.
				res = (int) (res * 1.5);
			}
			mLastCnt = res;
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
			// On any failure the list shows no rows, and mLastCnt keeps its previous value.
			res = 0;
		}

		return (res);
	}

	/**
	 * Returns today's date with hour, minute and second set to zero; applyMessageToRow uses it as
	 * the start of today.
	 */
	private Date updateLastMidnight() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTime();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		Log.d(TAG, "getViewAt " + appWidgetId + " pos=" + position);
		final boolean isStackFromBottom = PrefsUtil.isStackFromBottom(ctxt,
				appWidgetId);
		RemoteViews row;
		// Top-down, a position is an ad row when position + 1 divides evenly by 1.5 as a double:
		// positions 2, 5 and 8 give 3, 6 and 9. From the bottom, the same test is applied to
		// mLastCnt - position.
		if (!License.isFullVersion(ctxt)
				&& ((!isStackFromBottom && (position + 1) % 1.5 == 0) || (isStackFromBottom && (mLastCnt - position)
						% 1.5 == 0))) {
			row = ListWidgetProvider.getAdRowRemoteView(ctxt, appWidgetId,
					position);
		} else {
			if (!License.isFullVersion(ctxt)) {
				if (!isStackFromBottom) {
					// Converts a list position to a message index: positions 0, 1, 3 and 4 give
					// (int)(1/1.5)=0, then 1, 2 and 3.
					position = (int) ((position + 1) / 1.5);
				} else {
					position = (int) ((mLastCnt - position) / 1.5);
				}
			}
			Log.d(TAG, "real position=" + position);
			row = new RemoteViews(ctxt.getPackageName(), R.layout.row_message);

			try {
				final WhatsAppDb whatsappDb = WhatsAppDb.getInstance();
				final ImMessage msg = whatsappDb
						.getMessageAt(appWidgetId, position);

				// When no message exists at that index, the bare row layout is returned with no
				// content and no click extras.
				if (msg != null) {
					ListWidgetProvider.applyMessageToRow(ctxt, msg, row,
							appWidgetId, mLastMidnight);

					// Set click intent

					Bundle extras = new Bundle();
					// These extras use the keys that ClickReceiver reads for a message click.
					extras.putString(
							ctxt.getString(R.string.CLICK_MESSAGE_EXTRA_RECEIVER_JABBERID),
							msg.getRemoteUser().getJabberId());
					extras.putString(
							ctxt.getString(R.string.CLICK_MESSAGE_EXTRA_RECEIVER_DISPLAYNAME),
							msg.getRemoteUser().getDisplayName());
					extras.putBoolean(
							ctxt.getString(R.string.CLICK_MESSAGE_EXTRA_RECEIVER_ISGROUP),
							msg.getRemoteUser().isGroup());
					Intent fillInIntent = new Intent();
					fillInIntent.putExtras(extras);
					row.setOnClickFillInIntent(R.id.row_message__container,
							fillInIntent);
					// If compact one as well
					row.setOnClickFillInIntent(
							R.id.row_message__container_sub, fillInIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (row);
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the host show its default loading view.
		return (null);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types: ad rows and message rows.
		return (2);
	}

	@Override
	public long getItemId(int position) {
		return (position);
	}

	@Override
	public boolean hasStableIds() {
		// Ids are just positions, so the same id can name a different message after a refresh.
		return (false);
	}

	@Override
	public void onDataSetChanged() {
		Log.d(TAG, "onDataSetChanged " + appWidgetId);

		try {
			final WhatsAppDb whatsappDb = WhatsAppDb.getInstance();
			final String filterJid = PrefsUtil.getFilterJabberId(ctxt,
					appWidgetId);
			// Reloads this widget's messages using its contact filter and its outgoing setting;
			// the count logged next reads the reloaded data.
			whatsappDb.refresh(ctxt, appWidgetId, filterJid,
					PrefsUtil.isIncludeOutgoing(ctxt, appWidgetId));
			Log.d(TAG,
					"onDataSetChanged " + appWidgetId + " msgcount="
							+ whatsappDb.getMessageCount(appWidgetId));
		} catch (Exception e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(e);
		}
	}
}
