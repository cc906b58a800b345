/*
 * Keeps the application context in a static field so that static entry points can reach the system
 * without a Context of their own: widget scrolling, dialogs, sharing and replies. onCreate must
 * therefore run before any of them. Root work goes through runAsRoot, which pipes commands into
 * one su process. testRootAvailable builds on it with a cached positive result and a failure
 * counter, both shared under the MyApp.class lock. sendMessage writes a row into WhatsApp's
 * msgstore.db after WhatsAppDb.ensureDbFileAccess, then restarts the message service through
 * runAsRoot.
 */
package com.melnetor.whatswidget;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.melnetor.whatswidget.admanager.AdsWindow;
import com.melnetor.whatswidget.db.WhatsAppDb;
import com.melnetor.whatswidget.license.License;
import com.melnetor.whatswidget.license.PurchaseCallback;
import com.melnetor.whatswidget.provider.ListWidgetProvider;
import com.melnetor.whatswidget.ui.ContextActivity;
import com.melnetor.whatswidget.ui.ToggleNagAdsActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Keeps the application context for the static entry points, runs commands as root and starts
 * the ads in the free version.
 */
@ReportsCrashes(formKey = "")
public class MyApp extends Application {

	/**
	 * AppTest puts the mIsRootAvailable fields of ListWidgetProvider and ToggleWidgetProvider back
	 * to CHECKING before each test, so CHECKING is their state before any answer.
	 */
	public enum ROOT_AVAILABILITY {
		CHECKING, YES, NO
	}

	private static final String TAG = "MyApp";

	public static final String WHATSAPP_PACKAGE = "com.whatsapp";

	/** Root checks that start by themselves give up after this many failures. */
	private static final int MAX_UNFORCED_ROOT_CHECKS = 3;

	/** The command that opens a root shell. */
	public static String suCommand = "su";

	private static Context mContext;
	/**
	 * Only ever set to true, and read without the lock in testRootAvailable's fast path, hence
	 * volatile; once true, no root check runs again in this process.
	 */
	private static volatile boolean mHasRoot = false;
	/**
	 * Guarded by the MyApp.class lock; counts every check that ended without uid=0, forced ones
	 * included.
	 */
	private static int mFailedRootChecks = 0;
	private static PurchaseCallback mPurchaseCallback;

	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA is set up first so that a crash in the rest of onCreate is reported.
		ACRA.init(this);
		// Every static method below dereferences this field, so any of them called before onCreate
		// throws NullPointerException.
		mContext = getApplicationContext();
		if (ProductConfig.SHOW_ADS && !License.isFullVersion(this)) {
			AdsWindow.show(this);
		}
	}

	public static Context getAppContext() {
		return mContext;
	}

	/**
	 * Writes the commands to one root shell and returns what it printed, or null when no root
	 * shell could be started.
	 */
	public static String runAsRoot(String... commands) {
		try {
			// redirectErrorStream merges su's error output into its stdout, so the single read
			// loop below sees both and never waits on a separate error pipe.
			Process p = new ProcessBuilder(suCommand).redirectErrorStream(true).start();
			OutputStream os = p.getOutputStream();
			for (String command : commands) {
				os.write((command + "\n").getBytes("UTF-8"));
			}
			// The trailing exit ends the shell, so the read loop reaches end of stream and waitFor
			// returns; closing os also gives the shell end of input.
			os.write("exit\n".getBytes("UTF-8"));
			os.close();
			InputStream is = p.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = is.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			p.waitFor();
			// The exit status is ignored: a shell that starts but whose commands fail still yields
			// its output, for example an empty string, not null.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.d(TAG, "no root shell: " + e);
			return null;
		}
	}

	public static boolean hasCachedRoot() {
		return mHasRoot;
	}

	public static synchronized void resetRootCheckCounter() {
		mFailedRootChecks = 0;
	}

	/**
	 * Reports through cb whether a root shell runs as uid 0. A confirmed root is answered at once;
	 * otherwise `id` runs on a background thread. Unforced checks stop after a few failures.
	 */
	public static void testRootAvailable(final RootCallback cb, boolean force) {
		// Fast path outside the lock; since mHasRoot only ever turns true, a stale false just
		// leads to one more check.
		if (mHasRoot) {
			cb.onResult(true);
			return;
		}
		synchronized (MyApp.class) {
			// After three recorded failures an unforced call answers false on the caller's thread
			// and starts nothing. force skips this limit, but a forced failure still raises the
			// counter.
			if (!force && mFailedRootChecks >= MAX_UNFORCED_ROOT_CHECKS) {
				cb.onResult(false);
				return;
			}
		}
		// Apart from the two early answers above, which run on the caller's thread, cb is called
		// on this background thread.
		new Thread("root-check") {
			@Override
			public void run() {
				String out = runAsRoot("id");
				// Output such as "uid=0(root) gid=0(root)" gives true; null (no shell) or
				// "uid=10045(u0_a45)" gives false.
				boolean root = out != null && out.contains("uid=0");
				synchronized (MyApp.class) {
					if (root) {
						mHasRoot = true;
					} else {
						mFailedRootChecks++;
					}
				}
				// Called after leaving the lock, so a callback that calls back into MyApp does not
				// run while holding it.
				cb.onResult(root);
			}
		}.start();
	}

	public static boolean isWhatsappInstalled() {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which is the only "no" answer here.
			mContext.getPackageManager().getPackageInfo(WHATSAPP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void showMessageContextDialog(int appWidgetId, String displayName,
			String remoteUserId, boolean isGroup) {
		// The notification command runs on the caller's thread before the dialog opens, and its
		// result is ignored; without root it just returns null.
		if (PrefsUtil.isCancelNotification(mContext, appWidgetId)) {
			// cancelAllNotifications for WhatsApp's package
			runAsRoot("service call notification 1 s16 " + WHATSAPP_PACKAGE);
		}
		ContextActivity.show(mContext, displayName, remoteUserId, isGroup);
	}

	public static void ListWidgetProvider_staticOnScrollUp(int appWidgetId) {
		ListWidgetProvider.staticOnScrollUp(mContext, appWidgetId);
	}

	public static void ListWidgetProvider_staticOnScrollDown(int appWidgetId) {
		ListWidgetProvider.staticOnScrollDown(mContext, appWidgetId);
	}

	public static void showUpgradeDialog() {
		License.showUpgradeDialog(mContext);
	}

	public static void showToggleNagAdDialog() {
		ToggleNagAdsActivity.show(mContext);
	}

	public static void shareIt() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, ProductConfig.APP_NAME);
		i.putExtra(Intent.EXTRA_TEXT, "Try " + ProductConfig.APP_NAME
				+ ": your newest WhatsApp messages on the home screen. "
				+ "https://play.google.com/store/apps/details?id=com.melnetor.whatswidget");
		Intent chooser = Intent.createChooser(i, ProductConfig.APP_NAME);
		// The application context is not an Activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(chooser);
	}

	/**
	 * Hands the reply to WhatsApp: it is stored as an own, unsent message of that chat, and a
	 * running message service is restarted so that WhatsApp sends it.
	 */
	public static void sendMessage(String remoteUserId, String text) {
		final SimpleMessage msg = new SimpleMessage(remoteUserId, text);
		new Thread("send-message") {
			@Override
			public void run() {
				try {
					// Makes msgstore.db writable for this app (once per process) before the
					// read-write open below; if the open fails, the exception goes to ACRA.
					WhatsAppDb.ensureDbFileAccess(false);
					SQLiteDatabase db = SQLiteDatabase.openDatabase(WhatsAppDb.MSGSTORE_DB, null,
							SQLiteDatabase.OPEN_READWRITE);
					try {
						long now = System.currentTimeMillis();
						ContentValues v = new ContentValues();
						v.put("key_remote_jid", msg.remoteJabberId);
						v.put("key_from_me", 1);
						// A random UUID without dashes, upper-cased, gives a 32-character hex key,
						// for example "3F2504E04F8911D39A0C0305E82C3301".
						v.put("key_id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
						v.put("status", 0);
						v.put("needs_push", 0);
						v.put("data", msg.text);
						v.put("timestamp", now);
						v.put("media_wa_type", 0);
						v.put("received_timestamp", now);
						v.put("receipt_server_timestamp", -1);
						v.put("receipt_device_timestamp", -1);
						// insertOrThrow turns a failed insert into an SQLException for the catch
						// below, instead of returning -1 unnoticed.
						db.insertOrThrow("messages", null, v);
					} finally {
						// Closed even when the insert throws.
						db.close();
					}
					// Only a RUNNING service is restarted; STOPPED, NOTFOUND and UNKNOWN leave
					// WhatsApp's service as it is.
					if (WaUtil.getMessageServiceStatus(mContext) == WaUtil.MSG_SERVICE_STATUS.RUNNING) {
						runAsRoot("am stopservice -n " + WaUtil.MESSAGE_SERVICE,
								"am startservice -n " + WaUtil.MESSAGE_SERVICE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Failures are reported silently and the caller gets no result, since this
					// runs on its own thread.
					ACRA.getErrorReporter().handleSilentException(e);
				}
			}
		}.start();
	}

	public static void showToast(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	/** Keeps the screen that waits for a purchase result. */
	public static void setPurchaseCallback(PurchaseCallback cb) {
		mPurchaseCallback = cb;
	}
}
