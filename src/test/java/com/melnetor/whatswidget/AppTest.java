/*
 * Before each test it empties, by reflection, the static caches of PrefsUtil, ListWidgetProvider
 * and ToggleWidgetProvider. It also clears MyApp's root state and WhatsAppDb's instance, and
 * installs WhatsAppStandIn with three contacts. The helpers act as the launcher: placing and
 * configuring a widget, getting its rows from ListWidgetService, tapping a row through its fill-in
 * intent, and reading back texts, icons and started activities. The app works on threads named
 * root-check and send-message, so tests wait with joinAppThreads or waitFor; waitFor also runs the
 * main looper, where Launcher posts widget updates.
 */
package com.melnetor.whatswidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.melnetor.whatswidget.admanager.AdsWindow;
import com.melnetor.whatswidget.db.WhatsAppDb;
import com.melnetor.whatswidget.license.License;
import com.melnetor.whatswidget.provider.ListWidgetProvider;
import com.melnetor.whatswidget.provider.ListWidgetProvider_4x3;
import com.melnetor.whatswidget.provider.ToggleWidgetProvider;
import com.melnetor.whatswidget.standin.WhatsAppStandIn;
import com.melnetor.whatswidget.ui.ConfigureActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Shared set-up: a fresh app state, the stand-in WhatsApp and helpers that act as a launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Launcher.class)
public abstract class AppTest {
	/**
	 * A launcher as on a phone, which applies widget updates one at a time on its own main thread;
	 * Robolectric's applies them on the caller's thread, where the app's threads would change one
	 * widget's views at once.
	 */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		@Implementation
		@Override
		protected void updateAppWidget(int appWidgetId, RemoteViews views) {
			// On the main thread the update applies at once; from any other thread it is posted,
			// so all updates arrive in order on one thread.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				super.updateAppWidget(appWidgetId, views);
			} else {
				new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(appWidgetId, views));
			}
		}
	}

	protected static final String ANNA = "4915112345678@s.whatsapp.net";
	protected static final String BEN = "4917698765432@s.whatsapp.net";
	protected static final String GROUP = "4915112345678-1369000000@g.us";
	/**
	 * phoneCommands reads this log; setUpApp deletes it so each test starts with an empty one.
	 */
	protected static final File PHONE_LOG = new File("/tmp/phone-commands.log");

	protected Application app;
	protected AppWidgetManager awm;
	/**
	 * Taken when the test instance is created, which JUnit does once for each test method.
	 */
	protected long now = System.currentTimeMillis();

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		awm = AppWidgetManager.getInstance(app);
		// Joined before the statics are reset, so a leftover thread cannot write mHasRoot or the
		// failure counter after they are cleared.
		joinAppThreads(); // a root check or a reply still running from the test before
		((Map<?, ?>) field(PrefsUtil.class, "mPrefsMap").get(null)).clear();
		for (String f : new String[] { "sizeMap", "sizeListeners" }) {
			((android.util.SparseArray<?>) field(ListWidgetProvider.class, f).get(null)).clear();
		}
		((Map<?, ?>) field(ListWidgetProvider.class, "mOffsetMap").get(null)).clear();
		for (Class<?> c : new Class<?>[] { ListWidgetProvider.class, ToggleWidgetProvider.class }) {
			// Static fields of the providers survive from test to test in one JVM, so each is put
			// back to its initial value.
			field(c, "mIsRootAvailable").set(null, MyApp.ROOT_AVAILABILITY.CHECKING);
			field(c, "mContext").set(null, null);
			field(c, "mAppWidgetManager").set(null, null);
		}
		field(MyApp.class, "mHasRoot").set(null, false);
		MyApp.resetRootCheckCounter();
		MyApp.suCommand = "su";
		// The connections are closed before the instance is dropped, so the next getInstance opens
		// fresh ones on the newly installed databases.
		WhatsAppDb.getInstance().close();
		field(WhatsAppDb.class, "mInstance").set(null, null);
		// Installed after the WhatsAppDb reset; ANNA, BEN and GROUP resolve to these three names.
		WhatsAppStandIn.install(app);
		WhatsAppStandIn.addContact(ANNA, "Anna");
		WhatsAppStandIn.addContact(BEN, "Ben");
		WhatsAppStandIn.addContact(GROUP, "Climbing");
		PHONE_LOG.delete();
	}

	@After
	public void stopAds() throws Exception {
		AdsWindow.stop(app);
		// Reset so that a test that unlocked the full version does not carry it into the next one.
		field(License.class, "tempFullVersion").set(null, false);
	}

	/** Waits for the app's root checks and replies to end. */
	protected static void joinAppThreads() throws Exception {
		// getAllStackTraces lists live threads only; join on a thread that ends meanwhile simply
		// returns.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("root-check") || t.getName().equals("send-message")) {
				t.join();
			}
		}
	}

	protected static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Lets the main looper and the app's threads run until the condition holds (10 s at most). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds with a 20 ms sleep give the 10 s limit. The condition is checked after each
		// looper idle, so posted widget updates count.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached");
	}

	protected static String phoneCommands() throws Exception {
		// A missing log reads as no commands rather than as an error.
		return PHONE_LOG.exists() ? new String(Files.readAllBytes(PHONE_LOG.toPath())) : "";
	}

	protected void setService(boolean listed, boolean started) {
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		// With listed false the service list is empty, which getMessageServiceStatus reports as
		// NOTFOUND; listed with started false gives STOPPED.
		if (listed) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName("com.whatsapp", "com.whatsapp.messaging.MessageService");
			info.started = started;
			services.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(services);
	}

	/** Places a list widget and opens and closes its settings, as a launcher does. */
	protected int addListWidget() {
		int id = shadowOf(awm).createWidget(ListWidgetProvider_4x3.class, R.layout.listwidget_frame_base);
		// The settings screen is closed right after setup, as a user leaving it would close it.
		configure(id).onBackPressed();
		return id;
	}

	protected ConfigureActivity configure(int id) {
		Intent i = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(ConfigureActivity.class, i).setup().get();
	}

	protected View widget(int id) {
		return shadowOf(awm).getViewFor(id);
	}

	/** The widget's rows as the launcher gets them from ListWidgetService. */
	protected RemoteViewsFactory rows(int id) {
		RemoteViewsFactory f = Robolectric.setupService(ListWidgetService.class).onGetViewFactory(
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// onDataSetChanged is called once here so the factory has loaded its rows before the test
		// reads them.
		f.onDataSetChanged();
		return f;
	}

	protected View apply(RemoteViews rv) {
		ViewGroup parent = new FrameLayout(app);
		// Inflated into a throwaway FrameLayout so that layout params resolve as they would in a
		// real parent.
		return rv.apply(app, parent);
	}

	/** Taps a row's view as the launcher does: its fill-in intent merged into the list's template. */
	protected void tapRow(int widgetId, RemoteViews row, int viewId) throws Exception {
		Intent click = new Intent(app, ClickReceiver.class).setAction(ClickReceiver.CLICK_MESSAGE_ACTION)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Reads RemoteViews' private mActions and each SetOnClickResponse's fill-in intent by
		// reflection, so it depends on those internal names. Only the action whose mViewId matches
		// viewId is merged into the template.
		for (Object action : (List<?>) field(RemoteViews.class, "mActions").get(row)) {
			if (action.getClass().getSimpleName().equals("SetOnClickResponse")
					&& field(action.getClass().getSuperclass(), "mViewId").getInt(action) == viewId) {
				Object response = field(action.getClass(), "mResponse").get(action);
				click.fillIn((Intent) field(response.getClass(), "mFillIntent").get(response), 0);
			}
		}
		app.sendBroadcast(click);
		// Idling the main looper delivers the broadcast and runs whatever it posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawable resource that the ImageView shows. */
	protected static int icon(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The class of the activity the app started last. */
	protected String started() {
		// getNextStartedActivity removes the intent from the shadow's list, so a repeated call
		// does not return it again; with nothing started, getComponent throws
		// NullPointerException.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
