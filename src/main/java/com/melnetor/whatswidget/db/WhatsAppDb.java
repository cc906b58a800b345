/*
 * Reads WhatsApp's msgstore.db and wa.db in its data directory, after root chmods have opened them
 * to this app, and caches the newest messages of each widget as lists of ImMessage. The single
 * instance from getInstance owns two read-only connections, opened lazily and kept until close.
 * Its public methods synchronize on it, so calls from different threads do not interleave. refresh
 * runs the message query and resolves each chat and group member to an ImUser through wa.db. It
 * then stores the list for getMessageCount/getMessageAt and copies changed avatars into the app's
 * files as scaled PNGs.
 */
package com.melnetor.whatswidget.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melnetor.whatswidget.MyApp;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.provider.ListWidgetProvider;
import com.melnetor.whatswidget.vo.ImMessage;
import com.melnetor.whatswidget.vo.ImUser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads WhatsApp's own databases (root only) and keeps the newest messages of each widget.
 */
public class WhatsAppDb {

	public static final String WHATSAPP_DIR = "/data/data/" + MyApp.WHATSAPP_PACKAGE;
	public static final String MSGSTORE_DB = WHATSAPP_DIR + "/databases/msgstore.db";
	public static final String WA_DB = WHATSAPP_DIR + "/databases/wa.db";
	private static final String AVATAR_DIR = WHATSAPP_DIR + "/files/Avatars";
	private static final String OWN_AVATAR = WHATSAPP_DIR + "/files/me.jpg";

	/** Messages loaded per widget. */
	private static final int MAX_MESSAGES = 100;

	/**
	 * refresh reads the cursor by index, so this order matters: 7 is remote_resource and 11 is
	 * raw_data.
	 */
	private static final String[] MESSAGE_COLUMNS = { "_id", "key_remote_jid", "key_from_me",
			"status", "data", "timestamp", "media_wa_type", "remote_resource", "received_timestamp",
			"receipt_server_timestamp", "receipt_device_timestamp", "raw_data" };

	private static WhatsAppDb mInstance;
	/**
	 * Static and guarded by the class lock, as ensureDbFileAccess is; only a new process resets
	 * it.
	 */
	private static boolean mDbFileAccessEnsured = false;

	private SQLiteDatabase mMsgStore;
	private SQLiteDatabase mWaDb;
	private final Map<Integer, List<ImMessage>> mMessages = new HashMap<Integer, List<ImMessage>>();
	/** avatar source file -> its last modification when it was copied */
	private final Map<String, Long> mCopiedAvatars = new HashMap<String, Long>();

	public static synchronized WhatsAppDb getInstance() {
		if (mInstance == null) {
			mInstance = new WhatsAppDb();
		}
		return mInstance;
	}

	/**
	 * Makes WhatsApp's databases and photos readable and writable for this app, once per process
	 * or again when forced.
	 */
	public static synchronized void ensureDbFileAccess(boolean force) {
		if (mDbFileAccessEnsured && !force) {
			return;
		}
		// The directories get 777 so this app can enter them; the files get 666 so it can read
		// them, and in the case of msgstore.db also write to it from MyApp.sendMessage.
		MyApp.runAsRoot("chmod 777 " + WHATSAPP_DIR + " " + WHATSAPP_DIR + "/databases " + WHATSAPP_DIR
				+ "/files " + AVATAR_DIR, "chmod 666 " + WHATSAPP_DIR + "/databases/* " + OWN_AVATAR
				+ " " + AVATAR_DIR + "/*");
		// Set even when runAsRoot returned null, so a run without root does not try again until
		// force is passed.
		mDbFileAccessEnsured = true;
	}

	private synchronized SQLiteDatabase getMsgStore() {
		ensureDbFileAccess(false);
		if (mMsgStore == null) {
			// Opened once and kept until close(); if the open fails, the SQLiteException reaches
			// refresh's caller.
			mMsgStore = SQLiteDatabase.openDatabase(MSGSTORE_DB, null, SQLiteDatabase.OPEN_READONLY);
		}
		return mMsgStore;
	}

	private synchronized SQLiteDatabase getWaDb() {
		ensureDbFileAccess(false);
		if (mWaDb == null) {
			mWaDb = SQLiteDatabase.openDatabase(WA_DB, null, SQLiteDatabase.OPEN_READONLY);
		}
		return mWaDb;
	}

	/**
	 * AppTest.setUpApp calls this before dropping mInstance, so no connection outlives a test.
	 */
	public synchronized void close() {
		if (mMsgStore != null) {
			mMsgStore.close();
			mMsgStore = null;
		}
		if (mWaDb != null) {
			mWaDb.close();
			mWaDb = null;
		}
	}

	/**
	 * Loads the newest messages for the widget, oldest first: only the chat filterJid when it is
	 * not empty, own messages only with includeOutgoing. An SQLiteException is thrown on.
	 */
	public synchronized void refresh(Context ctx, int appWidgetId, String filterJid,
			boolean includeOutgoing) {
		// The base filter for every widget; the conditions below are appended with AND, and only
		// filterJid goes in as a bound argument.
		String where = "key_remote_jid != '-1' AND NOT (status = 6 AND key_remote_jid LIKE '%@g.us')";
		String[] args = null;
		// null and "" both mean all chats.
		if (filterJid != null && filterJid.length() > 0) {
			where += " AND key_remote_jid = ?";
			args = new String[] { filterJid };
		}
		if (!includeOutgoing) {
			where += " AND key_from_me = 0";
		}
		List<ImMessage> messages = new ArrayList<ImMessage>();
		Map<String, ImUser> users = new HashMap<String, ImUser>();
		Cursor c = getMsgStore().query("messages", MESSAGE_COLUMNS, where, args, null, null,
				"timestamp DESC, _id DESC", String.valueOf(MAX_MESSAGES));
		try {
			while (c.moveToNext()) {
				String jid = c.getString(1);
				// users caches one ImUser per jid for this refresh, so a chat with many messages
				// costs one wa.db lookup.
				ImUser user = getChatUser(ctx, users, jid);
				String member = c.getString(7);
				String remoteDisplayName = null;
				// Only group messages name their sender; remote_resource holds the member's jid,
				// which is looked up in the same way as a chat.
				if (user.isGroup() && member != null && member.length() > 0) {
					remoteDisplayName = getChatUser(ctx, users, member).getDisplayName();
				}
				byte[] thumb = c.getBlob(11);
				// decodeByteArray returns null for bytes that are not an image, so mediaThumb can
				// be null even when raw_data is set.
				Bitmap mediaThumb = thumb == null ? null : BitmapFactory.decodeByteArray(thumb, 0,
						thumb.length);
				messages.add(new ImMessage(c.getLong(0), c.getInt(2), c.getLong(5), user,
						remoteDisplayName, c.getString(4), c.getInt(3), timeOrNone(c, 8),
						timeOrNone(c, 9), timeOrNone(c, 10), c.getInt(6), mediaThumb));
			}
		} finally {
			c.close();
		}
		Collections.reverse(messages);
		// The widget's old list is replaced in one step; an exception above leaves it as it was.
		mMessages.put(appWidgetId, messages);

		// Every chat and group member met in this refresh; each avatar file is the jid plus ".j"
		// in WhatsApp's avatar directory.
		for (String jid : users.keySet()) {
			copyAvatar(ctx, new File(AVATAR_DIR, jid + ".j"), jid);
		}
		// The user's own photo is saved under ListWidgetProvider.OWN_USER_ID.
		copyAvatar(ctx, new File(OWN_AVATAR), ListWidgetProvider.OWN_USER_ID);
	}

	/**
	 * -1 marks a NULL in the three receipt and received timestamp columns.
	 */
	private static long timeOrNone(Cursor c, int column) {
		return c.isNull(column) ? -1 : c.getLong(column);
	}

	/** The chat's contact or group; an unknown jid or one with no name gets its number. */
	private ImUser getChatUser(Context ctx, Map<String, ImUser> users, String jid) {
		ImUser user = users.get(jid);
		if (user == null) {
			user = getUserByJabberId(ctx, jid);
			if (user == null || user.getDisplayName() == null) {
				int at = jid.indexOf('@');
				user = new ImUser(jid, at < 0 ? jid : jid.substring(0, at), null, jid.endsWith("@g.us"));
			}
			users.put(jid, user);
		}
		return user;
	}

	private void copyAvatar(Context ctx, File source, String name) {
		Long copied = mCopiedAvatars.get(source.getPath());
		// Skips a missing file, and one whose modification time equals that of its last copy; a
		// changed photo is copied again.
		if (!source.exists() || (copied != null && copied == source.lastModified())) {
			return;
		}
		Bitmap bm = BitmapFactory.decodeFile(source.getPath());
		// An image that cannot be decoded is not recorded, so the next refresh tries it again.
		if (bm != null) {
			scaleAndSaveBitmaps(ctx, bm, name);
			mCopiedAvatars.put(source.getPath(), source.lastModified());
		}
	}

	public synchronized int getMessageCount(int appWidgetId) {
		List<ImMessage> messages = mMessages.get(appWidgetId);
		return messages == null ? 0 : messages.size();
	}

	public synchronized ImMessage getMessageAt(int appWidgetId, int i) {
		List<ImMessage> messages = mMessages.get(appWidgetId);
		// Unknown widgets and out-of-range positions give null rather than throwing.
		return messages == null || i < 0 || i >= messages.size() ? null : messages.get(i);
	}

	/** The contact or group with that jid, null when unknown or empty. */
	public synchronized ImUser getUserByJabberId(Context ctx, String jid) {
		if (jid == null || jid.length() == 0) {
			return null;
		}
		List<ImUser> users = queryUsers("jid = ?", new String[] { jid });
		// When several rows share the jid, the first by display name wins.
		return users.isEmpty() ? null : users.get(0);
	}

	/** All WhatsApp contacts and groups, by name. */
	public synchronized List<ImUser> getAllUsers(Context ctx) {
		// Groups are included by their "@g.us" suffix, whatever is_whatsapp_user holds.
		return queryUsers("is_whatsapp_user = 1 OR jid LIKE '%@g.us'", null);
	}

	private List<ImUser> queryUsers(String where, String[] args) {
		List<ImUser> users = new ArrayList<ImUser>();
		Cursor c = getWaDb().query("wa_contacts", new String[] { "jid", "display_name", "status" },
				where, args, null, null, "display_name COLLATE NOCASE");
		try {
			while (c.moveToNext()) {
				String jid = c.getString(0);
				users.add(new ImUser(jid, c.getString(1), c.getString(2), jid.endsWith("@g.us")));
			}
		} finally {
			c.close();
		}
		return users;
	}

	/** Saves "name_px.png" in the app's files for every avatar size the app shows. */
	public static void scaleAndSaveBitmaps(Context ctx, Bitmap bm, String name) {
		// Two dimensions that resolve to the same pixel size write the same file twice.
		int[] dimens = { R.dimen.avatar_size_48, R.dimen.avatar_size_72, R.dimen.avatar_size_96,
				R.dimen.dialog_avatar_size };
		for (int dimen : dimens) {
			int px = ctx.getResources().getDimensionPixelSize(dimen);
			try {
				FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), name + "_" + px
						+ ".png"));
				try {
					// Scaled to a square, so a photo that is not square is stretched.
					Bitmap.createScaledBitmap(bm, px, px, true).compress(Bitmap.CompressFormat.PNG, 100,
							out);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				// A size that fails is logged and skipped; the other sizes are still written.
				e.printStackTrace();
			}
		}
	}
}
