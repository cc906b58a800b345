/*
 * Settings screen for one list widget, identified by the widget id in the launching intent. The
 * first visit stores defaults and marks that widget configured; later visits copy the font colour
 * setting to outgoing first. Leaving through the added close button or through back repaints that
 * widget with its new settings.
 */
package com.melnetor.whatswidget.ui;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.melnetor.whatswidget.MyApp;
import com.melnetor.whatswidget.PrefsUtil;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.provider.ListWidgetProvider;

	public class ConfigureActivity extends PreferenceActivity {
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		
			if (!PrefsUtil.isConfigured(this, getAppWidgetId())) {
				PrefsUtil.setStackFromBottom(this, getAppWidgetId(), false);
				PrefsUtil.setConfigured(this, getAppWidgetId());
			} else {
				PrefsUtil.copyFontColorToOutgoing(this, getAppWidgetId());
			}
		
			// Must come before addPreferencesFromResource so the preferences read and write this
			// widget's own file rather than the default one.
			getPreferenceManager().setSharedPreferencesName(
					PrefsUtil.getWidgetSpecificPrefsName(getAppWidgetId()));
			
			addPreferencesFromResource(R.xml.list_widget_preferences);
	
			// add close button
			ListView v = getListView();
			Button btnClose = new Button(this);
			btnClose.setText(R.string.pref_listwidget__btn_close);
			v.addFooterView(btnClose);
			btnClose.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					updateFirstTime();
					finish();
				};
			});
			
			// Set during creation rather than on exit, so the caller receives RESULT_OK with the
			// widget id however the screen is closed.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					getAppWidgetId());
			setResult(RESULT_OK, resultValue);
		}
	
		@Override
		public void onBackPressed() {
			updateFirstTime();
			super.onBackPressed();
		}
	
		private void updateFirstTime() {
			ListWidgetProvider.setContext(this);
			MyApp.resetRootCheckCounter();
			ListWidgetProvider.staticOnUpdate(getAppWidgetId());
		}
	
		private int getAppWidgetId() {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			// Yields 0 when the intent carries no extras, and INVALID_APPWIDGET_ID when extras
			// exist but lack the id.
			int appWidgetId = 0;
			if (extras != null) {
				appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			return appWidgetId;
		}
	}
