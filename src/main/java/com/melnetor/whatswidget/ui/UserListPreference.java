/*
 * Fills a list preference, rebuilding it each time the preference is constructed. The first entry
 * stands for all users and is stored as an empty value. It is followed by each user from
 * WhatsAppDb that has a non-blank display name, stored as that user's getJabberId value.
 */
package com.melnetor.whatswidget.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.db.WhatsAppDb;
import com.melnetor.whatswidget.vo.ImUser;

import java.util.ArrayList;
import java.util.List;

public class UserListPreference extends ListPreference {

	public UserListPreference(Context context) {
		super(context);
		setData();
	}

	public UserListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setData();
	}

	private void setData() {
		List<String> entries = new ArrayList<String>();
		List<String> values = new ArrayList<String>();

		entries.add(getContext().getString(
				R.string.pref_listwidget__userfilter__entry_all));
		values.add("");

		WhatsAppDb wadb = WhatsAppDb.getInstance();
		try {
			List<ImUser> users = wadb.getAllUsers(getContext());
			for (ImUser imUser : users) {
				// Each name and its value are added together, so both lists stay index-aligned.
				// Users with null or whitespace-only names are skipped.
				if (imUser.getDisplayName()!=null && imUser.getDisplayName().trim().length() > 0) {
					entries.add(imUser.getDisplayName());
					values.add(imUser.getJabberId());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The database is closed even when reading fails. In that case only the entries added
			// before the failure remain.
			wadb.close();
		}

		// Without the users, the list still offers "all".
		String[] csentries = new String[entries.size()];
		entries.toArray(csentries);
		String[] csvalues = new String[values.size()];
		values.toArray(csvalues);
		setEntries(csentries);
		setEntryValues(csvalues);

	}
}
