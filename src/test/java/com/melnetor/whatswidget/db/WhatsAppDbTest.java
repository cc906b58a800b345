/*
 * Tests WhatsAppDb, the shared instance that reads message and contact data into one list per
 * widget id. refresh(context, widget, filter, includeOutgoing) fills the list for one id, and
 * getMessageCount and getMessageAt read it back. Each test seeds rows through WhatsAppStandIn
 * first, then checks which rows survive, their order, and the fields each ImMessage and ImUser
 * carries.
 */
package com.melnetor.whatswidget.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnetor.whatswidget.AppTest;
import com.melnetor.whatswidget.standin.WhatsAppStandIn;
import com.melnetor.whatswidget.vo.ImMessage;
import com.melnetor.whatswidget.vo.ImUser;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WhatsAppDbTest extends AppTest {

	/**
	 * getInstance is shared by every test, so each test refreshes the widget ids it reads before
	 * reading them.
	 */
	private final WhatsAppDb db = WhatsAppDb.getInstance();

	/**
	 * Collects the texts of one widget's list in stored order.
	 */
	private List<String> texts(int widget) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < db.getMessageCount(widget); i++) {
			texts.add(db.getMessageAt(widget, i).getText());
		}
		return texts;
	}

	@Test
	public void refreshFiltersOrdersAndSkipsBookkeeping() throws Exception {
		WhatsAppStandIn.addMessage(BEN, null, false, 0, "b2", now - 1000);
		WhatsAppStandIn.addMessage(ANNA, null, true, 0, "a-own", now - 2000);
		WhatsAppStandIn.addMessage(ANNA, null, false, 0, "a1", now - 3000);
		// A row with remote jid "-1" and a row with status 6 are left out of every list.
		WhatsAppStandIn.addMessage("-1", null, false, 0, "bookkeeping", now);
		WhatsAppStandIn.addMessage(GROUP, null, false, 6, "notice", now);

		// An empty filter with outgoing included keeps all three chat messages, oldest first, even
		// though they were inserted newest first.
		db.refresh(app, 1, "", true);
		assertEquals(List.of("a1", "a-own", "b2"), texts(1));
		// Filtering on ANNA without outgoing leaves only her incoming message; with outgoing
		// included, her own reply is added after it.
		db.refresh(app, 2, ANNA, false);
		assertEquals(List.of("a1"), texts(2));
		db.refresh(app, 3, ANNA, true);
		assertEquals(List.of("a1", "a-own"), texts(3));
		assertEquals(3, db.getMessageCount(1));
		// An index past the end returns null, and a widget id that was never refreshed counts as
		// empty.
		assertNull(db.getMessageAt(2, 1));
		assertEquals(0, db.getMessageCount(9));
	}

	@Test
	public void messagesCarryChatSenderReceiptsAndAvatars() throws Exception {
		// This group message has a sender jid with no matching contact, so the sender name shown
		// is the part of the jid before the '@'.
		WhatsAppStandIn.addMessage(GROUP, "4911111111111@s.whatsapp.net", false, 0, "g", now - 2000);
		WhatsAppStandIn.addMessage(BEN, null, true, 4, "sent", now - 1000);
		WhatsAppStandIn.addMessage("4912222222222@s.whatsapp.net", null, false, 0, "stranger", now);
		// Deletes the own avatar file, so no scaled copy of it may appear afterwards.
		new File(WhatsAppStandIn.DIR + "/files/me.jpg").delete();
		// Writes a JPEG avatar for BEN. refresh stores a PNG copy in the app files dir named
		// jid_px.png, where px is the 48 dp avatar size in pixels.
		FileOutputStream photo = new FileOutputStream(WhatsAppStandIn.DIR + "/files/Avatars/" + BEN + ".j");
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		photo.close();
		db.refresh(app, 1, null, true);

		ImMessage group = db.getMessageAt(1, 0);
		assertEquals("Climbing", group.getRemoteUser().getDisplayName());
		assertTrue(group.getRemoteUser().isGroup());
		assertEquals("4911111111111", group.getRemoteDisplayName());
		// Incoming messages have no server receipt time. Outgoing ones carry now as the server
		// time and have no device receipt time.
		assertNull(group.getTimestamp_received_server());

		ImMessage sent = db.getMessageAt(1, 1);
		assertEquals(1, sent.getDirection());
		assertEquals(4, sent.getStatus());
		assertEquals(now, sent.getTimestamp_received_server().getTime());
		assertNull(sent.getTimestamp_received_device());
		assertEquals("Ben", sent.getRemoteDisplayName());

		assertEquals("4912222222222", db.getMessageAt(1, 2).getRemoteUser().getDisplayName());
		int px = app.getResources().getDimensionPixelSize(com.melnetor.whatswidget.R.dimen.avatar_size_48);
		assertTrue(new File(app.getFilesDir(), BEN + "_" + px + ".png").exists());
		assertTrue(!new File(app.getFilesDir(), "me_" + px + ".png").exists());
	}

	@Test
	public void contactsByJidAndByName() throws Exception {
		// An empty jid and an unknown jid both give null.
		assertNull(db.getUserByJabberId(app, ""));
		assertNull(db.getUserByJabberId(app, "4900@s.whatsapp.net"));
		assertEquals("Ben", db.getUserByJabberId(app, BEN).getDisplayName());
		List<String> names = new ArrayList<String>();
		for (ImUser u : db.getAllUsers(app)) {
			names.add(u.getDisplayName());
		}
		assertEquals(List.of("Anna", "Ben", "Climbing"), names);
		// After close, the next lookup still returns the contact.
		db.close();
		assertEquals("Anna", db.getUserByJabberId(app, ANNA).getDisplayName());
	}
}
