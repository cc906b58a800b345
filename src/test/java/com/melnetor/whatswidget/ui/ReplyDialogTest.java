/*
 * Tests ContextActivity, the dialog opened by tapping a message row. tap seeds one message, places
 * an unlocked widget, sets that widget's cancelnotification pref, taps the last row and builds the
 * activity from the intent that was started. reply types text, presses send, waits for app threads
 * and returns the outgoing rows of the messages table as text. phoneCommands shows the shell
 * commands the dialog ran.
 */
package com.melnetor.whatswidget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.melnetor.whatswidget.AppTest;
import com.melnetor.whatswidget.PrefsUtil;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.standin.WhatsAppStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ReplyDialogTest extends AppTest {

	/** Taps the widget's row of that chat's message and returns the dialog it opens. */
	private ActivityController<ContextActivity> tap(String jid, boolean cancelNotification) throws Exception {
		// A group message needs a sender, so BEN is used when the jid is the GROUP constant; ==
		// compares against that same constant.
		WhatsAppStandIn.addMessage(jid, jid == GROUP ? BEN : null, false, 0, "Hi", now);
		PrefsUtil.setUnlocked(app, true);
		int id = addListWidget();
		// Writes the pref straight into the widget's preference file before the row is tapped.
		app.getSharedPreferences("appwidget_" + id, 0).edit().putBoolean("cancelnotification",
				cancelNotification).commit();
		RemoteViewsFactory rows = rows(id);
		// Rows are oldest first, so the newest message is the last row.
		tapRow(id, rows.getViewAt(rows.getCount() - 1), R.id.row_message__container);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ContextActivity.class.getName(), opened.getComponent().getClassName());
		return Robolectric.buildActivity(ContextActivity.class, opened).setup();
	}

	private String reply(ContextActivity dialog, String text) throws Exception {
		((EditText) dialog.findViewById(R.id.activity_context__edittext)).setText(text);
		dialog.findViewById(R.id.activity_context__btn_send).performClick();
		// Joining the app threads makes the stored reply visible to the query.
		joinAppThreads();
		// Reads only the own (key_from_me = 1) rows as text.
		return WhatsAppStandIn.query("SELECT key_remote_jid, key_from_me, status, data, key_id FROM messages"
				+ " WHERE key_from_me = 1");
	}

	@Test
	public void tappingARowOpensTheDialogForThatChat() throws Exception {
		ContextActivity dialog = tap(ANNA, false).get();
		TextView title = (TextView) dialog.findViewById(R.id.activity_context__display_name);
		assertEquals("Anna", title.getText().toString());
		assertNotNull(title.getCompoundDrawables()[0]);
		assertEquals("Show in WhatsApp", ((Button) dialog.findViewById(R.id.activity_context__btn_showinwhatsapp))
				.getText().toString());
		// Without cancelnotification no command runs. With it, the dialog runs a service call that
		// names the com.whatsapp package.
		assertEquals("", phoneCommands());
		dialog = tap(GROUP, true).get();
		assertEquals("Show group in WhatsApp", ((Button) dialog.findViewById(
				R.id.activity_context__btn_showinwhatsapp)).getText().toString());
		assertEquals("service call notification 1 s16 com.whatsapp\n", phoneCommands());
	}

	@Test
	public void sendStoresTheReplyAndRestartsARunningService() throws Exception {
		setService(true, true);
		ContextActivity dialog = tap(ANNA, false).get();
		String stored = reply(dialog, "On my way");
		assertTrue(dialog.isFinishing());
		// The reply is stored for the chat with status 0 and the typed text.
		assertTrue(stored.startsWith("key_remote_jid=" + ANNA + " key_from_me=1 status=0 data=On my way"));
		// With the service running, sending stops it and then starts it again.
		assertEquals("am stopservice -n com.whatsapp/com.whatsapp.messaging.MessageService\n"
				+ "am startservice -n com.whatsapp/com.whatsapp.messaging.MessageService\n", phoneCommands());
	}

	@Test
	public void sendRules() throws Exception {
		setService(true, false);
		ContextActivity dialog = tap(GROUP, false).get();
		// Text of only spaces stores nothing and leaves the dialog open.
		assertEquals("", reply(dialog, "  "));
		assertFalse(dialog.isFinishing());
		String first = reply(dialog, "A");
		// Sending "A" finished the dialog, so a new one is built from the same intent.
		dialog = Robolectric.buildActivity(ContextActivity.class, dialog.getIntent()).setup().get();
		String both = reply(dialog, "B");
		assertTrue(first.startsWith("key_remote_jid=" + GROUP));
		String[] rows = both.split("\n");
		// Each sent message gets its own key_id.
		assertNotEquals(rows[0].replaceAll(".*key_id=", ""), rows[1].replaceAll(".*key_id=", ""));
		// A stopped service is not restarted after sending.
		assertEquals("", phoneCommands());
	}

	@Test
	public void showInWhatsAppAndShare() throws Exception {
		ContextActivity dialog = tap(ANNA, false).get();
		dialog.findViewById(R.id.activity_context__btn_showinwhatsapp).performClick();
		Intent show = shadowOf(dialog).getNextStartedActivity();
		// For a single chat the dialog opens an smsto: link with the jid's number, in the
		// com.whatsapp package.
		assertEquals("smsto:4915112345678", show.getDataString());
		assertEquals("com.whatsapp", show.getPackage());
		assertTrue(dialog.isFinishing());

		dialog = tap(GROUP, false).get();
		dialog.findViewById(R.id.activity_context__btn_showinwhatsapp).performClick();
		show = shadowOf(dialog).getNextStartedActivity();
		// For a group it opens the Conversation activity with the group jid as an extra.
		assertEquals("com.whatsapp.Conversation", show.getComponent().getClassName());
		assertEquals(GROUP, show.getStringExtra("jid"));

		dialog = tap(ANNA, false).get();
		dialog.findViewById(R.id.activity_context__btn_share).performClick();
		Intent share = shadowOf(app).getNextStartedActivity();
		// Share goes through a chooser whose inner text mentions the app.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
				.contains("WhatsWidget"));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void typedTextSurvivesRecreation() throws Exception {
		ActivityController<ContextActivity> dialog = tap(ANNA, false);
		((EditText) dialog.get().findViewById(R.id.activity_context__edittext)).setText("half a reply");
		// The typed text is kept through recreation.
		dialog.recreate();
		assertEquals("half a reply", ((EditText) dialog.get().findViewById(R.id.activity_context__edittext))
				.getText().toString());
	}
}
