/*
 * Home-screen widget that shows the message service status reported by WaUtil and toggles the
 * service on tap. Every repaint goes through staticOnUpdate, which reads a Context and
 * AppWidgetManager cached in static fields by onUpdate and onReceive, plus a static
 * root-availability state filled in when MyApp's root test calls back. A Handler owned by the
 * instance drives repaints: one at once and then one every minute after onUpdate, and a short
 * burst after each toggle. Toggles in the free version are counted, and past a threshold a nag ad
 * dialog is shown.
 */
package com.melnetor.whatswidget.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.melnetor.whatswidget.MyApp;
import com.melnetor.whatswidget.PrefsUtil;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.RootCallback;
import com.melnetor.whatswidget.WaUtil;
import com.melnetor.whatswidget.license.License;

import org.acra.ACRA;

public class ToggleWidgetProvider extends AppWidgetProvider implements
        Handler.Callback, RootCallback {

    /**
     * Handler message codes: 66 repaints and reschedules itself, 77 repaints once; the values only
     * need to differ.
     */
    private static final int MSG_WHAT_UPDATE_SLOW_REPEAT = 66;
    private static final int MSG_WHAT_UPDATE_ONCE = 77;
    private static final long UPDATE_SLOW_REPEAT_MILLIS = 60000;
    // after a toggle, repaint a few times in quick succession
    private static final long UPDATE_FAST_REPEAT_MILLIS = 500;
    /**
     * With 500 ms spacing, the six repaints land at 0.5, 1.0, 1.5, 2.0, 2.5 and 3.0 seconds after
     * a toggle.
     */
    private static final long UPDATE_FAST_REPEAT_TIMES = 6;

    private static final String TAG = "ToggleWidgetProvider";

    private static final String CLICK_REFRESH_TOGGLE_WIDGET_ACTION =
            "com.melnetor.whatswidget.CLICK_REFRESH_TOGGLE_WIDGET_ACTION";
    private static final String CLICK_TOGGLE_MESSAGESERVICE_ACTION =
            "com.melnetor.whatswidget.TOGGLE_MESSAGESERVICE_ACTION";

    /**
     * Free-version toggles above this count, that is from the 61st on, bring up the nag ad dialog.
     */
    private static final int SHOW_NAG_ADS_AFTER_N_TOGGLES = 60;

    /**
     * Static so the root test result outlives the provider instance; while it is CHECKING the
     * widget shows service status as if root were present, and only NO switches to the error text.
     */
    private static MyApp.ROOT_AVAILABILITY mIsRootAvailable = MyApp.ROOT_AVAILABILITY.CHECKING;
    /**
     * Bound to the Looper of the thread that constructs the provider, with this instance as
     * callback, so every scheduled repaint arrives in handleMessage.
     */
    private Handler mHandler = new Handler(this);
    /**
     * Cached for staticOnUpdate, which takes no arguments because onResult and handleMessage also
     * call it; until both fields are set, repaints are skipped.
     */
    private static Context mContext;
    private static AppWidgetManager mAppWidgetManager;

    /**
     * Each new instance starts a root test with itself as RootCallback; an exception is printed
     * and reported silently through ACRA so construction still succeeds.
     */
    public ToggleWidgetProvider() {
        super();
        try {
            MyApp.testRootAvailable(this, false);
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleSilentException(e);
        }

    }

    /**
     * Stores the root result for all instances and repaints every toggle widget with it.
     */
    @Override
    public void onResult(boolean isRootAvailable) {
        mIsRootAvailable = isRootAvailable ? MyApp.ROOT_AVAILABILITY.YES
                : MyApp.ROOT_AVAILABILITY.NO;
        staticOnUpdate();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        Log.d(TAG,
                "onUpdate..." + dumpIntArray(appWidgetIds));
        mContext = context;
        mAppWidgetManager = appWidgetManager;
        // Repaints now, then starts the one-minute repeating chain handled in handleMessage.
        mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_ONCE);

        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MSG_WHAT_UPDATE_SLOW_REPEAT),
                UPDATE_SLOW_REPEAT_MILLIS);
    }

    /**
     * Queues repaints at cumulative delays, so the n-th one fires at n times 500 ms, up to 3000
     * ms.
     */
    private void createFastUpdates() {
        long delayMillis = 0;
        for (int i = 0; i < UPDATE_FAST_REPEAT_TIMES; i++) {
            delayMillis += UPDATE_FAST_REPEAT_MILLIS;
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(MSG_WHAT_UPDATE_ONCE), delayMillis);
        }
    }

    public static void staticOnUpdate() {
        Log.d(TAG, "staticOnUpdate...");
        // Only logs when nothing has been cached yet, for example if onResult fires before any
        // onUpdate or onReceive.
        if (mContext == null || mAppWidgetManager == null) {
            Log.d(TAG,
                    "staticOnUpdate but mContext or mAppWidgetManager was null!");
        } else {
            ComponentName thisWidget = new ComponentName(mContext,
                    ToggleWidgetProvider.class);

            // Repaints every instance of this provider, not only ids passed to onUpdate; WhatsApp
            // presence and service status are read once and shared by all of them.
            int[] allWidgetIds = mAppWidgetManager
                    .getAppWidgetIds(thisWidget);
            boolean isWhatsAppInstalled = MyApp.isWhatsappInstalled();
            WaUtil.MSG_SERVICE_STATUS status = WaUtil
                    .getMessageServiceStatus(mContext);
            for (int widgetId : allWidgetIds) {

                RemoteViews remoteViews = new RemoteViews(
                        mContext.getPackageName(), R.layout.togglewidget);

                int drawable = 0;
                int text = 0;
                int color = 0;

                // A root state still CHECKING counts as available, so the status view is shown
                // during the check.
                if (mIsRootAvailable != MyApp.ROOT_AVAILABILITY.NO && isWhatsAppInstalled) {
                    // RUNNING shows the on image in green; STOPPED and NOTFOUND both show off in
                    // red; any other status shows the unknown image in orange.
                    switch (status) {
                    case RUNNING:
                        drawable = R.drawable.service_on;
                        text = R.string.service_status_running;
                        color = R.color.green;
                        break;
                    case STOPPED:
                    case NOTFOUND:
                        drawable = R.drawable.service_off;
                        text = R.string.service_status_stopped;
                        color = R.color.red;
                        break;
                    default:
                        drawable = R.drawable.service_unknown;
                        text = R.string.service_status_unknown;
                        color = R.color.orange;
                        break;
                    }
                    // Passing the string resource id through setInt calls the int overload of
                    // TextView.setText, which looks up the text.
                    remoteViews.setInt(R.id.togglewidget_status,
                            "setText", text);
                    remoteViews
                            .setTextColor(
                                    R.id.togglewidget_status,
                                    mContext.getResources().getColor(
                                            color));
                    remoteViews.setImageViewResource(
                            R.id.togglewidget_btn, drawable);
                    // A tap on the button broadcasts the toggle action back to this provider with
                    // the widget id as extra.
                    Intent iToggleService = new Intent(mContext,
                            ToggleWidgetProvider.class);
                    iToggleService
                            .setAction(CLICK_TOGGLE_MESSAGESERVICE_ACTION);
                    iToggleService.putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    PendingIntent pendingToggleService = PendingIntent
                            .getBroadcast(mContext, 0, iToggleService, 0);
                    remoteViews.setOnClickPendingIntent(
                            R.id.togglewidget_btn, pendingToggleService);
                } else {
                    // no root || no whatsapp
                    String msg = "";
                    // One of the two failures holds in this branch, and missing root wins when
                    // both apply; the button gets neither an image nor a click action here.
                    if (mIsRootAvailable == MyApp.ROOT_AVAILABILITY.NO) {
                        msg = mContext.getString(R.string.error_no_root_short);
                    } else if (!isWhatsAppInstalled) {
                        msg = mContext
                                .getString(R.string.error_no_whatsapp_short);
                    }
                    remoteViews.setCharSequence(R.id.togglewidget_status,
                            "setText", msg);
                    remoteViews.setTextColor(R.id.togglewidget_status,
                            mContext.getResources().getColor(R.color.red));
                }

                // In both branches a tap on the status text broadcasts the refresh action, which
                // onReceive turns into a repaint.
                Intent iRepaint = new Intent(mContext,
                        ToggleWidgetProvider.class);
                iRepaint.setAction(CLICK_REFRESH_TOGGLE_WIDGET_ACTION);
                PendingIntent pendingRepaint = PendingIntent.getBroadcast(
                        mContext, 0, iRepaint, 0);
                remoteViews.setOnClickPendingIntent(R.id.togglewidget_status,
                        pendingRepaint);

                mAppWidgetManager.updateAppWidget(widgetId, remoteViews);

            }
        }
    }

    /**
     * Called whenever an instance of the widget is deleted.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG,
                "onDeleted " + dumpIntArray(appWidgetIds));
    }

    /**
     * Called when the last instance of this appwidget is deleted.
     */
    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled ");
    }

    /**
     * Called once for the first appwidget that is active.
     */
    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled ");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cached first because both custom actions repaint through the static fields; a failing
        // getInstance is ignored and leaves the previous manager in place.
        mContext = context;
        try {
            mAppWidgetManager = AppWidgetManager.getInstance(context);
        } catch (Exception e) {
        }
        if (CLICK_TOGGLE_MESSAGESERVICE_ACTION.equals(intent.getAction())) {
            // Only free-version toggles are counted; the dialog appears once the returned count
            // passes 60, and the toggle still happens afterwards.
            if (!License.isFullVersion(context)) {
                    int timesUsed = PrefsUtil.incToggleWidgetUse(context);
                    if (timesUsed > SHOW_NAG_ADS_AFTER_N_TOGGLES) {
                        MyApp.showToggleNagAdDialog();
                    }
            }
            WaUtil.toggleMessageService(context);
            // Repaints at once and six more times over three seconds, so status changes seen after
            // the toggle call returns reach the widget.
            staticOnUpdate();
            createFastUpdates();
        } else if (CLICK_REFRESH_TOGGLE_WIDGET_ACTION.equals(intent
                .getAction())) {
            System.out.println("refresh");
            staticOnUpdate();
        } else {
            // Other actions, such as the standard widget broadcasts, go to AppWidgetProvider,
            // which dispatches them to onUpdate, onDeleted, onEnabled or onDisabled.
            super.onReceive(context, intent);
        }
    }

    /**
     * Formats an id array for logs: null gives null, an empty array gives "[]", {5} gives "[5]"
     * and {3, 7} gives "[3, 7]".
     */
    private static String dumpIntArray(int[] ints) {
        String x = null;
        if (ints == null) {
            x = null;
        } else {
            if (ints.length == 0) {
                x = "[]";
            } else if (ints.length == 1) {
                x = "[" + ints[0] + "]";
            } else {
                x = "[";
                for (int i = 0; i < ints.length; i++) {
                    if (i > 0) {
                        x += ", ";
                    }
                    x += ints[i];
                }
                x += "]";
            }

        }
        return x;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean hasBeenHandled = false;
        if (msg.what == MSG_WHAT_UPDATE_SLOW_REPEAT) {
            // Dropping other pending repeat messages before re-posting leaves exactly one queued
            // on this handler, even if several were posted to it.
            mHandler.removeMessages(MSG_WHAT_UPDATE_SLOW_REPEAT);
            staticOnUpdate();
            Message newmsg = mHandler
                    .obtainMessage(MSG_WHAT_UPDATE_SLOW_REPEAT);
            mHandler.sendMessageDelayed(newmsg, UPDATE_SLOW_REPEAT_MILLIS);
            hasBeenHandled = true;
        } else if (msg.what == MSG_WHAT_UPDATE_ONCE) {
            staticOnUpdate();
            hasBeenHandled = true;
        }
        // False for any other message code, which lets Handler fall back to its own handleMessage.
        return hasBeenHandled;
    }

}
