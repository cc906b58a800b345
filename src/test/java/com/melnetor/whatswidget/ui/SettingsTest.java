/*
 * Covers ConfigureActivity, the settings screen for a new list widget, and the PrefsUtil readers
 * behind it. place creates a 4x3 widget, and configure opens its settings. The tests check the
 * result returned for the widget, the chat filter choices, the repaint after closing, and the
 * defaults and parsing of stored values.
 */
package com.melnetor.whatswidget.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.melnetor.whatswidget.AppTest;
import com.melnetor.whatswidget.PrefsUtil;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.provider.ListWidgetProvider_4x3;
import com.melnetor.whatswidget.standin.WhatsAppStandIn;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class SettingsTest extends AppTest {

	private int place() {
		// No looper drain here; each test calls configure next.
		return shadowOf(awm).createWidget(ListWidgetProvider_4x3.class, R.layout.listwidget_frame_base);
	}

	@Test
	public void addingAWidgetOpensItsSettings() {
		int id = place();
		ConfigureActivity settings = configure(id);
		// After configure, a new widget defaults to top-down order and is marked configured. The
		// result is RESULT_OK and carries the widget id.
		assertFalse(PrefsUtil.isStackFromBottom(app, id));
		assertTrue(PrefsUtil.isConfigured(app, id));
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		ListPreference filter = (ListPreference) settings.findPreference("userfilter");
		// The filter lists "all" and then every contact; the "all" entry maps to an empty value.
		assertArrayEquals(new CharSequence[] { "all", "Anna", "Ben", "Climbing" }, filter.getEntries());
		assertArrayEquals(new CharSequence[] { "", ANNA, BEN, GROUP }, filter.getEntryValues());
	}

	@Test
	public void closingRepaintsTheWidgetWithTheNewSettings() throws Exception {
		WhatsAppStandIn.addMessage(ANNA, null, false, 0, "to keep", now - 2000);
		WhatsAppStandIn.addMessage(ANNA, null, true, 0, "own", now - 1000);
		WhatsAppStandIn.addMessage(BEN, null, false, 0, "other chat", now);
		PrefsUtil.setUnlocked(app, true);
		int id = place();
		ConfigureActivity settings = configure(id);
		// Each pair is a preference key and the string value stored for it.
		String[][] choices = { { "frametheme", "2" }, { "transparency", "0" }, { "rowtheme", "3" },
				{ "fontsize", "1.5" }, { "avatarsize", "72" }, { "fontcolor", "#FFFF0000" }, { "userfilter", ANNA } };
		for (String[] choice : choices) {
			((ListPreference) settings.findPreference(choice[0])).setValue(choice[1]);
		}
		((CheckBoxPreference) settings.findPreference("fontcolorcustom")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("include_outgoing")).setChecked(false);
		ListAdapter list = settings.getListView().getAdapter();
		// The last item in the preference list is Close, and clicking it finishes the screen.
		list.getView(list.getCount() - 1, null, settings.getListView()).performClick(); // Close
		assertTrue(settings.isFinishing());

		View widget = widget(id);
		// The header shows the filtered contact's name.
		assertEquals("Anna", text(widget, R.id.listwidget__header_text));
		assertEquals(app.getColor(R.color.header_text_color_dark),
				((TextView) widget.findViewById(R.id.listwidget__header_text)).getCurrentTextColor());
		assertEquals(R.drawable.header_bg_white, icon(widget, R.id.listwidget__header_image));
		ImageView background = (ImageView) widget.findViewById(R.id.listwidget__background);
		assertEquals(app.getColor(R.color.bgcolor_white_0), ((ColorDrawable) background.getDrawable()).getColor());

		RemoteViewsFactory rows = rows(id);
		// The ANNA filter with outgoing unchecked leaves only her incoming message.
		assertEquals(1, rows.getCount());
		View row = apply(rows.getViewAt(0));
		TextView msg = (TextView) row.findViewById(R.id.row_message__txt_msg);
		assertEquals("to keep", msg.getText().toString());
		assertEquals(0xFFFF0000, msg.getCurrentTextColor());
		// Font size 1.5 gives 27 px, which is 1.5 times a base of 18 px.
		assertEquals(27f, msg.getTextSize(), 0.01f);
		assertEquals(app.getColor(R.color.bgcolor_holodark_0),
				((ColorDrawable) row.findViewById(R.id.row_message__container).getBackground()).getColor());
		// Avatar size 72 makes the row's avatar visible.
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_message__img_avatar).getVisibility());
	}

	@Test
	public void reopeningCopiesTheFontColourToOutgoing() {
		int id = place();
		// Leaving with back does not write fontcolor_outgoing.
		configure(id).onBackPressed();
		SharedPreferences prefs = app.getSharedPreferences(PrefsUtil.getWidgetSpecificPrefsName(id), 0);
		assertFalse(prefs.contains("fontcolor_outgoing"));
		prefs.edit().putInt("fontcolor", 0xFF00A000).commit();
		// Opening settings again copies the stored fontcolor into fontcolor_outgoing.
		configure(id);
		assertEquals(0xFF00A000, prefs.getInt("fontcolor_outgoing", 0));
	}

	@Test
	public void prefsRules() {
		SharedPreferences one = app.getSharedPreferences("appwidget_1", 0);
		// With no stored values, transparency reads 3 and avatar size reads 0.
		assertEquals(3, PrefsUtil.getTransparency(app, 1));
		assertEquals(0, PrefsUtil.getAvatarSize(app, 1));
		one.edit().putString("avatarsize", "96").putString("transparency", "5").commit();
		// "96" maps to the avatar_size_96 dimension in pixels. Prefs are per widget id, so widget
		// 2 still reads the defaults.
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.avatar_size_96), PrefsUtil.getAvatarSize(app, 1));
		assertEquals(5, PrefsUtil.getTransparency(app, 1));
		assertEquals(0, PrefsUtil.getAvatarSize(app, 2));
		assertEquals(3, PrefsUtil.getTransparency(app, 2));
		one.edit().putString("avatarsize", "50").commit();
		// "50" has no matching size and reads as 0.
		assertEquals(0, PrefsUtil.getAvatarSize(app, 1));
	}
}
