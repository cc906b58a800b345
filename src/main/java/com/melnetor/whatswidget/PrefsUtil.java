/*
 * Reads and writes per-widget display settings, with each widget id mapped to its own private
 * preferences file named from the id. Two app-wide values are kept in separate files. Every
 * per-widget accessor goes through getPrefs, which caches one instance per id, so later reads,
 * writes and registered change listeners all share it. Most settings are looked up by keys taken
 * from string resources and fall back to fixed defaults. List-style choices are stored as strings
 * and parsed into numbers on read. Writes use commit, so they are saved synchronously before the
 * setter returns.
 */
package com.melnetor.whatswidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import java.util.HashMap;
import java.util.Map;

public class PrefsUtil {

	/**
	 * One preferences instance per widget id, created on first use and reused afterwards; entries
	 * are never removed here. Only getPrefs uses it, under the class lock, as list factories and
	 * the main thread read settings at the same time.
	 */
	private static Map<Integer, SharedPreferences> mPrefsMap = new HashMap<Integer, SharedPreferences>();

	/**
	 * Returns false until the outgoing-messages option has been stored for this widget.
	 */
	public static boolean isIncludeOutgoing(Context ctxt, int appWidgetId) {
		SharedPreferences p = getPrefs(ctxt, appWidgetId);
		return p.getBoolean(ctxt.getString(R.string.key_pref_listwidget__include_outgoing), false);
	}

	/**
	 * Synchronized so that two threads asking for a new id at once don't both open and store an
	 * instance; the file name comes from getWidgetSpecificPrefsName, so id 7 maps to
	 * "appwidget_7".
	 */
	private static synchronized SharedPreferences getPrefs(Context ctxt, int appWidgetId) {


		SharedPreferences res = mPrefsMap.get(appWidgetId);
		if (res == null) {
			res = ctxt.getSharedPreferences(getWidgetSpecificPrefsName(appWidgetId), Context.MODE_PRIVATE);
			mPrefsMap.put(appWidgetId, res);
		}

		return res;
	}

	/**
	 * Registers on the cached instance, so the listener hears edits made through this class's
	 * setters for the same id; Android holds such listeners only weakly, so the caller must keep
	 * its own reference.
	 */
	public static void registerOnSharedPreferenceChangeListener(Context ctxt, int appWidgetId, OnSharedPreferenceChangeListener listener) {
		getPrefs(ctxt, appWidgetId).registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Public so other code can reach the same file by name; it must stay in step with the name
	 * getPrefs opens.
	 */
	public static String getWidgetSpecificPrefsName(int widgetId) {
		return "appwidget_" + widgetId;
	}

	/**
	 * Marks the widget as set up; because commit writes synchronously, isConfigured returns true
	 * as soon as this returns.
	 */
	public static void setConfigured(Context ctxt, int appWidgetId) {
		Editor e = getPrefs(ctxt, appWidgetId).edit();
		e.putBoolean(KEY_CONFIGURED, true);
		e.commit();
	}

	public static boolean isConfigured(Context ctxt, int appWidgetId) {
		return getPrefs(ctxt, appWidgetId).getBoolean(KEY_CONFIGURED, false);
	}

	/**
	 * A literal key, unlike the resource-string keys used for the user settings.
	 */
	private static final String KEY_CONFIGURED = "INTERNAL_CONFIGURED";

	public static int getAvatarSize(Context ctxt, int appWidgetId) {

		// The size is stored as a string; the default "0" and any value not listed below lead to
		// 0.
		String value = getPrefs(ctxt, appWidgetId).getString(ctxt.getString(R.string.key_pref_listwidget__avatarsize), "0");

		// For example, "72" yields the pixel size of avatar_size_72 for the current screen
		// density.
		if ("48".equals(value)) {
			return ctxt.getResources().getDimensionPixelSize(R.dimen.avatar_size_48);
		} else if ("72".equals(value)) {
			return ctxt.getResources().getDimensionPixelSize(R.dimen.avatar_size_72);
		} else if ("96".equals(value)) {
			return ctxt.getResources().getDimensionPixelSize(R.dimen.avatar_size_96);
		} else {
			return 0;
		}

	}

	public static boolean isShowRowheader(Context ctxt, int appWidgetId) {
		SharedPreferences p = getPrefs(ctxt, appWidgetId);
		return p.getBoolean(ctxt.getString(R.string.key_pref_listwidget__show_rowheader), false);
	}

	public static int getFrameTheme(Context ctxt, int appWidgetId) {
		SharedPreferences p = getPrefs(ctxt, appWidgetId);
		// Stored as a string; the default gives 0, and a non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(p.getString(ctxt.getString(R.string.key_pref_listwidget__frametheme), "0"));
	}

	public static int getRowTheme(Context ctxt, int appWidgetId) {
		SharedPreferences p = getPrefs(ctxt, appWidgetId);
		return Integer.parseInt(p.getString(ctxt.getString(R.string.key_pref_listwidget__rowtheme), "0"));
	}

	public static float getFontSizeFactor(Context ctxt, int appWidgetId) {
		SharedPreferences p = getPrefs(ctxt, appWidgetId);
		// An absent setting gives a factor of 0.0f.
		return Float.parseFloat(p.getString(ctxt.getString(R.string.key_pref_listwidget__fontsize), "0"));
	}

	public static int getCustomFontColor(Context ctxt, int appWidgetId) {
		SharedPreferences p = getPrefs(ctxt, appWidgetId);
		return p.getInt(ctxt.getString(R.string.key_pref_listwidget__fontcolor), 0);
	}

	/**
	 * If outgoing messages have a text color different from incoming messages
	 * this method returns this custom value.
	 * In case no custom value has been configured, fallback to custom font color for 
	 * incoming messages.
	 * @return Color value for outgoing message text.  
	 */
	public static int getCustomFontColorOutgoing(Context ctxt, int appWidgetId) {
		SharedPreferences p = getPrefs(ctxt, appWidgetId);
		// The incoming color is the default, so if only the incoming color was ever stored, both
		// calls return it.
		return p.getInt(ctxt.getString(R.string.key_pref_listwidget__fontcolor_outgoing), getCustomFontColor(ctxt, appWidgetId));
	}

	public static void copyFontColorToOutgoing(Context ctxt, int appWidgetId) {
		// Here -1 means unset: when the read value is -1 (missing, or stored as -1), the incoming
		// color is written as the outgoing color; any other stored value is kept.
		if (getPrefs(ctxt, appWidgetId).getInt(ctxt.getString(R.string.key_pref_listwidget__fontcolor_outgoing), -1) == -1) {
			getPrefs(ctxt, appWidgetId).edit().putInt(ctxt.getString(R.string.key_pref_listwidget__fontcolor_outgoing), getCustomFontColor(ctxt, appWidgetId)).commit();
		}
	}

	public static boolean isUseCustomFontColor(Context ctxt, int appWidgetId) {
		return getPrefs(ctxt, appWidgetId).getBoolean(ctxt.getString(R.string.key_pref_listwidget__fontcolorcustom), false);
	}

	public static int getTransparency(Context ctxt, int appWidgetId) {
		SharedPreferences p = getPrefs(ctxt, appWidgetId);
		// The default is "3", unlike the "0" used by the other parsed settings.
		return Integer.parseInt(p.getString(ctxt.getString(R.string.key_pref_listwidget__transparency), "3"));
	}

	public static String getFilterJabberId(Context ctxt, int appWidgetId) {
		SharedPreferences p = getPrefs(ctxt, appWidgetId);
		// Returns an empty string when no filter is stored.
		return p.getString(ctxt.getString(R.string.key_pref_listwidget__userfilter), "");
	}

	/**
	 * The counter lives in the shared "common" file, not per widget: it is read, incremented,
	 * committed and the new count returned, so the first call returns 1.
	 */
	public static int incToggleWidgetUse(Context ctxt) {
		SharedPreferences p = ctxt.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		int n = p.getInt(COMMON_PREFS_KEY_TOGGLEWIDGETUSE, 0);
		n++;
		Editor edit = p.edit();
		edit.putInt(COMMON_PREFS_KEY_TOGGLEWIDGETUSE, n);
		edit.commit();
		return n;
	}

	private static final String COMMON_PREFS = "common";
	private static final String COMMON_PREFS_KEY_TOGGLEWIDGETUSE = "togglewidgetuse";

	public static void setUnlocked(Context ctxt, boolean licensed) {
		// Kept in its own file, apart from the widget files; isUnlocked reads the same file and
		// key and returns false until this has stored true.
		Editor e = ctxt.getSharedPreferences("foo", Context.MODE_PRIVATE).edit();
		e.putBoolean(KEY_LICENSED, licensed);
		e.commit();
	}

	public static boolean isUnlocked(Context ctxt) {
		return ctxt.getSharedPreferences("foo", Context.MODE_PRIVATE).getBoolean(KEY_LICENSED, false);
	}

	private static final String KEY_LICENSED = "lcn";

	public static boolean isStackFromBottom(Context ctxt, int appWidgetId) {
		// Defaults to true, as does the right-align setting below.
		return getPrefs(ctxt, appWidgetId).getBoolean(ctxt.getString(R.string.key_pref_listwidget__stackfrombottom), true);
	}

	public static boolean isRightAlignOutgoingMessages(Context ctxt, int appWidgetId) {
		return getPrefs(ctxt, appWidgetId).getBoolean(ctxt.getString(R.string.key_pref_listwidget__rightalignoutgoing), true);
	}

	/**
	 * Writes the same key that isStackFromBottom reads.
	 */
	public static void setStackFromBottom(Context ctxt, int appWidgetId, boolean stackFromBottom) {
		getPrefs(ctxt, appWidgetId).edit().putBoolean(ctxt.getString(R.string.key_pref_listwidget__stackfrombottom), stackFromBottom).commit();
	}

	public static boolean isCancelNotification(Context ctxt, int appWidgetId) {
		return getPrefs(ctxt, appWidgetId).getBoolean(ctxt.getString(R.string.key_pref_listwidget__cancelnotification), false);
	}

	public static boolean isShowOwnAvatarInOutgoingMessages(Context ctxt, int appWidgetId) {
		return getPrefs(ctxt, appWidgetId).getBoolean(ctxt.getString(R.string.key_pref_listwidget__ownavatarinoutgoingmsgs), false);
	}

}
