/*
 * Covers the toggle widget that shows and switches WhatsApp's MessageService. setService sets
 * whether the service exists and runs. place creates the widget, send broadcasts an action to
 * ToggleWidgetProvider and drains the main looper, and phoneCommands returns the shell commands
 * issued so far. Further tests check the free version's nag screen after many toggles and the
 * reply dialog's warning.
 */
package com.melnetor.whatswidget.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melnetor.whatswidget.AppTest;
import com.melnetor.whatswidget.MyApp;
import com.melnetor.whatswidget.PrefsUtil;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.WaUtil;
import com.melnetor.whatswidget.WaUtil.MSG_SERVICE_STATUS;
import com.melnetor.whatswidget.ui.ContextActivity;
import com.melnetor.whatswidget.ui.ToggleNagAdsActivity;
import com.melnetor.whatswidget.ui.UpgradeActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ToggleWidgetTest extends AppTest {

	/**
	 * Drains the main looper after creating the widget, so its first update has run before the
	 * test reads it.
	 */
	private int place() {
		int id = shadowOf(awm).createWidget(ToggleWidgetProvider.class, R.layout.togglewidget);
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	private TextView status(int id) {
		return (TextView) widget(id).findViewById(R.id.togglewidget_status);
	}

	/**
	 * Idling right after the broadcast lets the provider finish handling it before the assertions
	 * run.
	 */
	private void send(String action) {
		app.sendBroadcast(new Intent(app, ToggleWidgetProvider.class).setAction(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void toggle() {
		send("com.melnetor.whatswidget.TOGGLE_MESSAGESERVICE_ACTION");
	}

	@Test
	public void placedWidgetShowsTheServiceStatus() throws Exception {
		setService(true, true);
		int id = place();
		// The first paint may finish later, so the test waits for the "running" text.
		waitFor(() -> "running".equals(status(id).getText().toString()));
		assertEquals(app.getColor(R.color.green), status(id).getCurrentTextColor());
		assertEquals(R.drawable.service_on, icon(widget(id), R.id.togglewidget_btn));
		setService(false, false);
		// A refresh action repaints the widget with the changed service state.
		send("com.melnetor.whatswidget.CLICK_REFRESH_TOGGLE_WIDGET_ACTION");
		assertEquals("stopped", status(id).getText().toString());
		assertEquals(app.getColor(R.color.red), status(id).getCurrentTextColor());
	}

	@Test
	public void statusRules() {
		// Found and running gives RUNNING, found but not running gives STOPPED, and not found
		// gives NOTFOUND.
		setService(true, true);
		assertEquals(MSG_SERVICE_STATUS.RUNNING, WaUtil.getMessageServiceStatus(app));
		setService(true, false);
		assertEquals(MSG_SERVICE_STATUS.STOPPED, WaUtil.getMessageServiceStatus(app));
		setService(false, false);
		assertEquals(MSG_SERVICE_STATUS.NOTFOUND, WaUtil.getMessageServiceStatus(app));
		// A context whose getSystemService always returns null gives UNKNOWN.
		assertEquals(MSG_SERVICE_STATUS.UNKNOWN, WaUtil.getMessageServiceStatus(new ContextWrapper(app) {
			@Override
			public Object getSystemService(String name) {
				return null;
			}
		}));
	}

	@Test
	public void withoutRootOrWhatsAppTheShortErrorShows() throws Exception {
		MyApp.suCommand = "false";
		int id = place();
		waitFor(() -> "no root".equals(status(id).getText().toString()));
		assertEquals(app.getColor(R.color.red), status(id).getCurrentTextColor());
		// Waits for the threads from the failed root check before changing suCommand.
		joinAppThreads();
		MyApp.suCommand = "su";
		// Sets the cached root flag directly, so the next refresh gets past root and reaches the
		// package check.
		field(ToggleWidgetProvider.class, "mIsRootAvailable").set(null, MyApp.ROOT_AVAILABILITY.YES);
		shadowOf(app.getPackageManager()).removePackage("com.whatsapp");
		send("com.melnetor.whatswidget.CLICK_REFRESH_TOGGLE_WIDGET_ACTION");
		assertEquals("no WhatsApp", status(id).getText().toString());
	}

	@Test
	public void tappingStopsARunningServiceAndStartsAStoppedOne() throws Exception {
		PrefsUtil.setUnlocked(app, true);
		setService(true, true);
		int id = place();
		toggle();
		// A running service is stopped with am stopservice, and each command ends with a newline.
		assertEquals("am stopservice -n com.whatsapp/com.whatsapp.messaging.MessageService\n", phoneCommands());
		setService(true, false);
		// Advancing the looper by 500 ms runs the delayed status repaint.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("stopped", status(id).getText().toString());
		toggle();
		// endsWith is used because the earlier stop command is still in the log.
		assertTrue(phoneCommands().endsWith("am startservice -n com.whatsapp/com.whatsapp.messaging.MessageService\n"));
	}

	@Test
	public void theFreeVersionNagsFromThe61stToggle() throws Exception {
		place();
		// 59 increments plus the first toggle make 60 uses and no nag. The next toggle, the 61st
		// use, starts ToggleNagAdsActivity.
		for (int i = 0; i < 59; i++) {
			PrefsUtil.incToggleWidgetUse(app);
		}
		toggle();
		assertNull(shadowOf(app).getNextStartedActivity());
		toggle();
		assertEquals(ToggleNagAdsActivity.class.getName(), started());
	}

	@Test
	public void theNagScreenCountsDownAndCloses() throws Exception {
		ToggleNagAdsActivity nag = Robolectric.buildActivity(ToggleNagAdsActivity.class).setup().get();
		TextView close = (TextView) nag.findViewById(R.id.toast_nag_ad__btn_close);
		// The close button counts down from 15 once per second: after 14 s it reads 1, and at 15 s
		// the screen finishes itself.
		assertEquals("Close (15)", close.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertEquals("Close (1)", close.getText().toString());
		assertTrue(!nag.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(nag.isFinishing());

		nag = Robolectric.buildActivity(ToggleNagAdsActivity.class).setup().get();
		close = (TextView) nag.findViewById(R.id.toast_nag_ad__btn_close);
		close.performClick();
		assertTrue(nag.isFinishing());

		nag = Robolectric.buildActivity(ToggleNagAdsActivity.class).setup().get();
		// The full-version link finishes the nag and opens UpgradeActivity.
		nag.findViewById(R.id.toast_nag_ad__fullversion_link).performClick();
		assertTrue(nag.isFinishing());
		assertEquals(UpgradeActivity.class.getName(), shadowOf(nag).getNextStartedActivity().getComponent()
				.getClassName());
	}

	@Test
	public void theReplyDialogWarnsUnlessTheServiceRuns() {
		Intent i = new Intent(app, ContextActivity.class).putExtra("EXTRA_REMOTE_USER_ID", ANNA);
		// The warning is visible while the service is stopped and gone once it runs.
		setService(true, false);
		ContextActivity dialog = Robolectric.buildActivity(ContextActivity.class, i).setup().get();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.activity_context__warn).getVisibility());
		setService(true, true);
		dialog = Robolectric.buildActivity(ContextActivity.class, i).setup().get();
		assertEquals(View.GONE, dialog.findViewById(R.id.activity_context__warn).getVisibility());
	}
}
