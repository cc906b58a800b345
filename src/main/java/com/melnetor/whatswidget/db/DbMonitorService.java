/*
 * Runs a sticky service that, once root is confirmed, watches the WhatsAppDb.MSGSTORE_DB file and
 * refreshes every list widget when it is modified. Start requests and the root-check callback both
 * lead into the synchronized manageMonitor. It creates the observer while widgets exist and drops
 * it when none remain. Destroying the service stops any active observer.
 */
package com.melnetor.whatswidget.db;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import com.melnetor.whatswidget.MyApp;
import com.melnetor.whatswidget.RootCallback;
import com.melnetor.whatswidget.provider.ListWidgetProvider;

public class DbMonitorService extends Service implements RootCallback {

	private static final String EXTRA_MY_FLAG = "EXTRA_MY_FLAG";
	private static final String TAG = "DbMonitorService";
	/**
	 * Non-null only while widgets exist and root was confirmed; shared by start requests and the
	 * root callback.
	 */
	private FileObserver mDatabaseFileObserver;

	public static void startIt(Context ctx) {
		Intent i = new Intent(ctx, DbMonitorService.class);
		i.putExtra(EXTRA_MY_FLAG, true); //DEBUG info - has the service been started by me, or did android start it?
		ctx.startService(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
	};
			
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service; the flag only affects
        // logging.
        boolean startedFromSystem = (intent == null) || !intent.getBooleanExtra(EXTRA_MY_FLAG, false);
        Log.d(TAG, "onStartCommand, startedFromSystem="+ startedFromSystem);
		// Without cached root, monitoring is left to onResult, this service being passed as the
		// RootCallback.
		if (!MyApp.hasCachedRoot()) {
			MyApp.testRootAvailable(this, false); //make sure we've checked if we have root
		} else { //we already have root
			manageMonitor();
		}
		return START_STICKY; //ensure service continues
	}

	synchronized private void manageMonitor() {
		if (!MyApp.hasCachedRoot()) {
			Log.d(TAG, "aaargh, manageMonitor but nor root!");
			return;
		}
		try {
			Log.d(TAG, "onStartCommand");
			int[] appWidgetsIds = ListWidgetProvider.getAllAppWidgetIds(this);
			Log.d(TAG, "appWidgetsIds="+ ListWidgetProvider.dumpIntArray(appWidgetsIds));
			// With no widgets left, the observer is stopped and cleared so a later call can
			// recreate it.
			if ((appWidgetsIds.length == 0) && (mDatabaseFileObserver!=null)) {
				Log.d(TAG, "..stop watching!");
	            mDatabaseFileObserver.stopWatching();
	            mDatabaseFileObserver=null;
			}
			// Created once; repeated calls keep the existing observer and just call startWatching
			// again.
			if ((appWidgetsIds.length > 0) && (mDatabaseFileObserver == null)) {
				Log.d(TAG, "create FileObserver");
	            mDatabaseFileObserver= new FileObserver(WhatsAppDb.MSGSTORE_DB) {
		            @Override
		            public void onEvent(int event, String file) {
		                // Only MODIFY events trigger a refresh; other events on the file are
		                // ignored.
		                if (event == FileObserver.MODIFY) {
		                	// msgstore.db was modified, so refresh all widgets
		                	ListWidgetProvider.setContext(getApplicationContext());
		                	ListWidgetProvider.refreshAllLists();
		                }
		            }
		        };			
			}
			if (mDatabaseFileObserver!=null) {
				Log.d(TAG, "..start watching!");
				mDatabaseFileObserver.startWatching();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResult(boolean hasRoot) {
		// callback once the root check is done; only monitor when we have root
		if (hasRoot==true) manageMonitor();
		
	}

	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (mDatabaseFileObserver != null) {
			mDatabaseFileObserver.stopWatching();
		}
		super.onDestroy();
	}

}
