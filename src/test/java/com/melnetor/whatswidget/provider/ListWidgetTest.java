/*
 * Drives the list widget from end to end. Messages are seeded through WhatsAppStandIn and a widget
 * is placed with addListWidget. The test then inspects the painted frame through widget() and the
 * rows through rows() and apply(). It covers row text and icons, the single update thread, the
 * error frames for missing root or a missing package, reloads caused by DbMonitorService, and the
 * per-widget scroll offset held in ListWidgetProvider's static mOffsetMap.
 */
package com.melnetor.whatswidget.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.melnetor.whatswidget.AppTest;
import com.melnetor.whatswidget.ClickReceiver;
import com.melnetor.whatswidget.MyApp;
import com.melnetor.whatswidget.PrefsUtil;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.db.DbMonitorService;
import com.melnetor.whatswidget.standin.WhatsAppStandIn;
import com.melnetor.whatswidget.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ListWidgetTest extends AppTest {

	/** A launcher that records which lists it was told to reload. */
	@Implements(AppWidgetManager.class)
	public static class ReloadingLauncher extends Launcher {
		/**
		 * Volatile so the test thread, polling in waitFor, sees increments made on the provider's
		 * thread. The test resets it to 0 before acting.
		 */
		static volatile int reloads;

		/**
		 * Replaces the AppWidgetManager method so each data-changed notice counts once, whatever
		 * ids and view it names.
		 */
		@Implementation
		protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
			reloads++;
		}
	}

	@Test
	public void listShowsTheNewestMessages() throws Exception {
		// An 8x8 JPEG used as a media thumbnail; the decoded row image later reports that same
		// width.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// This message is 30 hours old, so its row shows a date; the message four seconds old does
		// not. The special character in its text is shown as ":)".
		WhatsAppStandIn.addMessage(ANNA, null, false, 0, "Hi \uE056", now - 30 * 3600000L);
		WhatsAppStandIn.addMessage(ANNA, null, true, 5, "Hello", now - 4000);
		// The two extra arguments are the media type and the thumbnail bytes. Type 2 shows the
		// audio icon, type 1 shows the decoded bytes, and type 4 shows the contact icon.
		WhatsAppStandIn.addMessage(GROUP, BEN, false, 0, null, now - 3000, 2, null);
		WhatsAppStandIn.addMessage(BEN, null, false, 0, "Photo", now - 2000, 1, jpeg.toByteArray());
		WhatsAppStandIn.addMessage(BEN, null, true, 4, "Card", now - 1000, 4, null);
		// Unlocked, so no ad rows shift the row indices used below.
		PrefsUtil.setUnlocked(app, true);
		int id = addListWidget();
		// The frame is painted off the test thread, so the test waits until the header reads
		// "all".
		waitFor(() -> "all".equals(text(widget(id), R.id.listwidget__header_text)));

		RemoteViewsFactory rows = rows(id);
		assertEquals(5, rows.getCount());
		View r0 = apply(rows.getViewAt(0));
		// The sender prefix ends with a no-break space. Incoming text goes to txt_msg and outgoing
		// text goes to txt_msg_right.
		assertEquals("from Anna\u00A0", text(r0, R.id.row_message__txt_from));
		assertEquals("Hi :)", text(r0, R.id.row_message__txt_msg));
		assertEquals(View.VISIBLE, r0.findViewById(R.id.row_message__txt_date).getVisibility());
		View r1 = apply(rows.getViewAt(1));
		assertEquals("to Anna\u00A0", text(r1, R.id.row_message__txt_from));
		assertEquals("Hello", text(r1, R.id.row_message__txt_msg_right));
		assertEquals(View.GONE, r1.findViewById(R.id.row_message__txt_date).getVisibility());
		// Status 5 maps to the receipt-from-target icon, and status 4 (in the last row) maps to
		// the receipt-from-server icon.
		assertEquals(R.drawable.message_got_receipt_from_target, icon(r1, R.id.row_message__img_status));
		View r2 = apply(rows.getViewAt(2));
		assertEquals("from Ben\u00A0", text(r2, R.id.row_message__txt_from));
		assertEquals(R.drawable.audio_message, icon(r2, R.id.row_message__img_media));
		View r3 = apply(rows.getViewAt(3));
		assertEquals(8, ((ImageView) r3.findViewById(R.id.row_message__img_media)).getDrawable().getIntrinsicWidth());
		View r4 = apply(rows.getViewAt(4));
		assertEquals(R.drawable.attach_contact, icon(r4, R.id.row_message__img_media));
		assertEquals(R.drawable.message_got_receipt_from_server, icon(r4, R.id.row_message__img_status));
		// The contact-card message shows no text, even though it was stored with "Card".
		assertEquals("", text(r4, R.id.row_message__txt_msg_right));
		assertNotNull(((ImageView) r4.findViewById(R.id.row_message__img_avatar)).getDrawable());
	}

	@Test
	public void widgetsShareOneUpdateThread() throws Exception {
		// The first widget may start the looper thread, so threads are counted after it; two more
		// widgets must not add any.
		addListWidget();
		long threads = updateThreads();
		addListWidget();
		addListWidget();
		assertEquals(threads, updateThreads());
	}

	/**
	 * Counts live threads whose class is the provider's nested LooperThread.
	 */
	private static long updateThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().equals(ListWidgetProvider.class.getName() + "$LooperThread")).count();
	}

	@Test
	public void withoutRootTheErrorFrameLeadsToHelp() throws Exception {
		int id = addListWidget();
		// Makes the root check run "false", which exits with a non-zero status, so the refresh
		// ends in the no-root error frame.
		MyApp.suCommand = "false";
		app.sendBroadcast(new Intent(app, ClickReceiver.class).setAction(ClickReceiver.CLICK_REFRESH_ACTION)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		waitFor(() -> widget(id).findViewById(R.id.listwidget__txt_error) != null);
		assertEquals(app.getString(R.string.error_no_root), text(widget(id), R.id.listwidget__txt_error));
		// Tapping the error text opens MainActivity.
		widget(id).findViewById(R.id.listwidget__txt_error).performClick();
		assertEquals(MainActivity.class.getName(), started());
	}

	@Test
	public void withoutWhatsAppTheErrorFrameSaysSo() throws Exception {
		// With the package removed, the error frame is already showing when the widget is placed.
		shadowOf(app.getPackageManager()).removePackage("com.whatsapp");
		int id = addListWidget();
		assertEquals(app.getString(R.string.error_no_whatsapp), text(widget(id), R.id.listwidget__txt_error));
	}

	@Test
	@Config(shadows = ReloadingLauncher.class)
	public void aNewMessageReloadsTheLists() throws Exception {
		int id = addListWidget();
		// Starts the monitor service, which then reaches a cached root result before the message
		// is added.
		ServiceController<DbMonitorService> monitor = Robolectric.buildService(DbMonitorService.class).create()
				.startCommand(0, 1);
		waitFor(() -> MyApp.hasCachedRoot());
		// The pause and the reset discard any reloads caused by start-up, so only the new message
		// can make reloads positive.
		Thread.sleep(500);
		ReloadingLauncher.reloads = 0;
		WhatsAppStandIn.addMessage(BEN, null, false, 0, "New", now);
		waitFor(() -> ReloadingLauncher.reloads > 0);
		// After the reload, the new message is the first row.
		assertEquals("New", text(apply(rows(id).getViewAt(0)), R.id.row_message__txt_msg));
		// ends its observer, which would repaint the next test's widgets on this app
		monitor.destroy();
	}

	@Test
	public void scrollButtonsMoveTheOffset() throws Exception {
		int id = addListWidget();
		// Up, up, down leaves an offset of 1. Each broadcast is handled by draining the main
		// looper before the next one is sent.
		String[] actions = { ClickReceiver.CLICK_SCROLL_UP_ACTION, ClickReceiver.CLICK_SCROLL_UP_ACTION,
				ClickReceiver.CLICK_SCROLL_DOWN_ACTION };
		for (String action : actions) {
			app.sendBroadcast(new Intent(app, ClickReceiver.class).setAction(action).putExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, id));
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		// Reads the provider's private static offset map by reflection, keyed by widget id.
		Map<?, ?> offsets = (Map<?, ?>) field(ListWidgetProvider.class, "mOffsetMap").get(null);
		assertEquals(1, offsets.get(id));
		// Three more downs from 1 end at 0, so the offset does not go below zero.
		for (int i = 0; i < 3; i++) {
			ListWidgetProvider.staticOnScrollDown(app, id);
		}
		assertEquals(0, offsets.get(id));
		assertTrue(widget(id).findViewById(R.id.listwidget__list) != null);
	}
}
