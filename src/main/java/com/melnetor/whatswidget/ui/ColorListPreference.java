/*
 * Stores a chosen entry such as "#FF00FF00" as an int through Color.parseColor, and hands it back
 * to ListPreference as an eight-digit upper-case hex string. Entry values must use that same form
 * to show as selected.
 */
package com.melnetor.whatswidget.ui;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of colours (#AARRGGBB values) whose choice is stored as an int colour.
 */
public class ColorListPreference extends ListPreference {

	public ColorListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(Color.parseColor(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Without a stored value the default is returned as it is, so getPersistedInt's 0 never
		// shows up as "#00000000".
		if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		// %08X prints the int's bits: -16711936, that is 0xFF00FF00, formats as "#FF00FF00".
		return String.format("#%08X", getPersistedInt(0));
	}
}
