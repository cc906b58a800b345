/*
 * Reads and changes the state of WhatsApp's message service, builds intents that open a chat in
 * WhatsApp, and swaps emoji characters for text smileys. getMessageServiceStatus reads the
 * system's running-service list. toggleMessageService and MyApp.sendMessage act on that answer
 * through root am commands.
 */
package com.melnetor.whatswidget;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * WhatsApp's message service and conversations, and its emoji in plain text.
 */
public class WaUtil {

	public enum MSG_SERVICE_STATUS {
		RUNNING, STOPPED, NOTFOUND, UNKNOWN
	}

	/** WhatsApp's message service as am's -n argument. */
	public static final String MESSAGE_SERVICE = "com.whatsapp/com.whatsapp.messaging.MessageService";

	public static MSG_SERVICE_STATUS getMessageServiceStatus(Context ctx) {
		try {
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			// unflattenFromString splits at "/", giving package com.whatsapp and class
			// com.whatsapp.messaging.MessageService.
			ComponentName service = ComponentName.unflattenFromString(MESSAGE_SERVICE);
			// Integer.MAX_VALUE asks for every running service, so no limit can cut the match off.
			for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
				if (service.equals(info.service)) {
					// A listed service with started false counts as STOPPED.
					return info.started ? MSG_SERVICE_STATUS.RUNNING : MSG_SERVICE_STATUS.STOPPED;
				}
			}
			return MSG_SERVICE_STATUS.NOTFOUND;
		} catch (Exception e) {
			return MSG_SERVICE_STATUS.UNKNOWN;
		}
	}

	/** Stops a running message service, else starts it; only root may do so. */
	public static void toggleMessageService(Context ctx) {
		// UNKNOWN, NOTFOUND and STOPPED all lead to startservice.
		String command = getMessageServiceStatus(ctx) == MSG_SERVICE_STATUS.RUNNING ? "stopservice"
				: "startservice";
		MyApp.runAsRoot("am " + command + " -n " + MESSAGE_SERVICE);
	}

	/** Opens the chat in WhatsApp: a person by number, a group by its jid. */
	public static Intent getShowConversationIntent(String jid, boolean isGroup) {
		Intent i;
		if (isGroup) {
			i = new Intent(Intent.ACTION_MAIN);
			i.setComponent(new ComponentName(MyApp.WHATSAPP_PACKAGE, "com.whatsapp.Conversation"));
			i.putExtra("jid", jid);
		} else {
			i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + jid.substring(0, jid.indexOf('@'))));
			i.setPackage(MyApp.WHATSAPP_PACKAGE);
		}
		return i;
	}

	/**
	 * WhatsApp keeps emoji as private-use characters that a home screen cannot draw; the common
	 * ones become text smileys (R.array.smileys: code point, a space, the text).
	 */
	public static String substituteSmileys(Context ctx, String text) {
		if (text == null) {
			return null;
		}
		for (String entry : ctx.getResources().getStringArray(R.array.smileys)) {
			// The first four characters are parsed as a hex code point and substring(5) skips the
			// space at index 4, so an entry "E056 :)" would replace U+E056 by ":)"; entries
			// shorter than five characters throw.
			String emoji = new String(Character.toChars(Integer.parseInt(entry.substring(0, 4), 16)));
			text = text.replace(emoji, entry.substring(5));
		}
		return text;
	}
}
