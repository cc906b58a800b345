/*
 * Starts the app under Robolectric with the stand-ins, as a launcher would: it installs the
 * stand-in WhatsApp with a few contacts and messages, launches MainActivity, adds a list widget
 * (its settings opened and closed) and a toggle widget, and prints what they show.
 * Run: mvn -B -q test -Dtest=StartApp
 */
package com.melnetor.whatswidget.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.melnetor.whatswidget.ListWidgetService;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.provider.ListWidgetProvider_4x3;
import com.melnetor.whatswidget.provider.ToggleWidgetProvider;
import com.melnetor.whatswidget.ui.ConfigureActivity;
import com.melnetor.whatswidget.ui.MainActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WhatsAppStandIn.install(app);
		long now = System.currentTimeMillis();
		WhatsAppStandIn.addContact("4915112345678@s.whatsapp.net", "Anna");
		WhatsAppStandIn.addContact("4917698765432@s.whatsapp.net", "Ben");
		WhatsAppStandIn.addContact("4915112345678-1369000000@g.us", "Climbing group");
		WhatsAppStandIn.addMessage("4915112345678@s.whatsapp.net", null, false, 0, "Hi! \uE056", now - 26 * 3600000L);
		WhatsAppStandIn.addMessage("4915112345678@s.whatsapp.net", null, true, 5, "Hello Anna", now - 3600000L);
		WhatsAppStandIn.addMessage("4915112345678-1369000000@g.us", "4917698765432@s.whatsapp.net", false, 0,
				"Saturday at 10?", now - 600000L);
		WhatsAppStandIn.addMessage("4917698765432@s.whatsapp.net", null, false, 0, "See you", now - 60000L);
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("com.whatsapp", "com.whatsapp.messaging.MessageService");
		service.started = true;
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(
				Collections.singletonList(service));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println("Tab " + i + ": " + pager.getAdapter().getPageTitle(i));
		}

		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		int listId = shadowOf(awm).createWidget(ListWidgetProvider_4x3.class, R.layout.listwidget_frame_base);
		Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, listId);
		// A launcher would send ACTION_APPWIDGET_CONFIGURE to the configure activity; this intent
		// carries only the widget id, with no action.
		Robolectric.buildActivity(ConfigureActivity.class, configure).setup().get().onBackPressed();
		View list = shadowOf(awm).getViewFor(listId);
		System.out.println("List widget header: " + text(list, R.id.listwidget__header_text));
		// A launcher's host would bind ListWidgetService through the widget's adapter intent; here
		// the factory is made and refreshed directly, and each row is applied into the frame
		// rather than into a list view.
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ListWidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, listId));
		rows.onDataSetChanged();
		for (int i = 0; i < rows.getCount(); i++) {
			RemoteViews row = rows.getViewAt(i);
			View v = row.apply(app, (ViewGroup) list);
			if (row.getLayoutId() == R.layout.row_ad) {
				System.out.println("Row " + i + ": [ad]");
			} else {
				System.out.println("Row " + i + ": " + text(v, R.id.row_message__txt_from) + "| "
						+ text(v, R.id.row_message__txt_date) + text(v, R.id.row_message__txt_time) + "| "
						+ text(v, R.id.row_message__txt_msg) + text(v, R.id.row_message__txt_msg_right));
			}
		}

		int toggleId = shadowOf(awm).createWidget(ToggleWidgetProvider.class, R.layout.togglewidget);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Toggle widget: " + text(shadowOf(awm).getViewFor(toggleId), R.id.togglewidget_status));
	}

	private static String text(View v, int id) {
		TextView tv = (TextView) v.findViewById(id);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}
}
