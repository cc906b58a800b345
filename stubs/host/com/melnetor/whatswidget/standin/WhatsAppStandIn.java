/*
 * Stand-in for WhatsApp (not WhatsApp): it "installs" the package com.whatsapp in Robolectric's
 * package manager and keeps WhatsApp's two databases at WhatsApp's own path,
 * /data/data/com.whatsapp/databases/msgstore.db (table messages) and wa.db (table wa_contacts),
 * with the columns the app reads and writes, so that a run can add contacts, groups and messages.
 */
package com.melnetor.whatswidget.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class WhatsAppStandIn {

	public static final String DIR = "/data/data/com.whatsapp";

	/** Installs the package and starts both databases empty. */
	public static void install(Context ctx) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.whatsapp";
		// Only a package name is registered, with no activities, services or version, so an intent
		// aimed at com.whatsapp finds nothing to start.
		shadowOf(ctx.getPackageManager()).installPackage(info);
		new File(DIR + "/files/Avatars").mkdirs();
		new File(DIR + "/databases").mkdirs();
		for (String db : new String[] { "msgstore.db", "wa.db" }) {
			SQLiteDatabase.deleteDatabase(new File(DIR + "/databases/" + db));
		}
		exec("msgstore.db", "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " key_remote_jid TEXT NOT NULL, key_from_me INTEGER, key_id TEXT NOT NULL,"
				+ " status INTEGER, needs_push INTEGER, data TEXT, timestamp INTEGER,"
				+ " media_wa_type TEXT, remote_resource TEXT, received_timestamp INTEGER,"
				+ " receipt_server_timestamp INTEGER, receipt_device_timestamp INTEGER, raw_data BLOB,"
				+ " UNIQUE (key_remote_jid, key_from_me, key_id))");
		exec("wa.db", "CREATE TABLE wa_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " jid TEXT NOT NULL, is_whatsapp_user BOOLEAN NOT NULL, status TEXT, display_name TEXT)");
	}

	/** A contact, or a group (jid ...@g.us) with its subject as name. */
	public static void addContact(String jid, String displayName) {
		ContentValues v = new ContentValues();
		v.put("jid", jid);
		v.put("is_whatsapp_user", 1);
		v.put("display_name", displayName);
		insert("wa.db", "wa_contacts", v);
	}

	/** A text message of a chat; member is the sender in a group, else null. */
	public static long addMessage(String jid, String member, boolean fromMe, int status, String text,
			long time) {
		return addMessage(jid, member, fromMe, status, text, time, 0, null);
	}

	/**
	 * Any message: status 4 has the server's receipt, status 5 also the device's, others none
	 * (-1); mediaType 1 image, 2 audio, 4 contact; thumb the JPEG thumbnail.
	 */
	public static long addMessage(String jid, String member, boolean fromMe, int status, String text,
			long time, int mediaType, byte[] thumb) {
		ContentValues v = new ContentValues();
		v.put("key_remote_jid", jid);
		v.put("key_from_me", fromMe ? 1 : 0);
		v.put("key_id", time + "-" + System.nanoTime());
		v.put("status", status);
		v.put("needs_push", 0);
		v.put("data", text);
		v.put("timestamp", time);
		v.put("media_wa_type", mediaType);
		v.put("remote_resource", member);
		v.put("received_timestamp", time);
		// Receipt times are set at fixed offsets of 1 and 2 seconds after time for statuses 4 and
		// 5; WhatsApp stores the times the receipts actually arrive.
		v.put("receipt_server_timestamp", status == 4 || status == 5 ? time + 1000 : -1);
		v.put("receipt_device_timestamp", status == 5 ? time + 2000 : -1);
		v.put("raw_data", thumb);
		return insert("msgstore.db", "messages", v);
	}

	/** Rows of msgstore.db for a query, as "column=value" lines. */
	public static String query(String sql, String... args) {
		SQLiteDatabase db = open("msgstore.db");
		StringBuilder sb = new StringBuilder();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				sb.append(i == 0 ? "" : " ").append(c.getColumnName(i)).append('=').append(c.getString(i));
			}
			sb.append('\n');
		}
		c.close();
		db.close();
		return sb.toString();
	}

	private static SQLiteDatabase open(String name) {
		return SQLiteDatabase.openOrCreateDatabase(DIR + "/databases/" + name, null);
	}

	private static void exec(String name, String sql) {
		SQLiteDatabase db = open(name);
		db.execSQL(sql);
		db.close();
	}

	private static long insert(String name, String table, ContentValues v) {
		SQLiteDatabase db = open(name);
		try {
			return db.insertOrThrow(table, null, v);
		} finally {
			db.close();
		}
	}
}
