/*
 * About page of the main pager: inflates its layout without attaching it, since the fragment
 * system adds the returned view, and fills the version line from ProductConfig.
 */
package com.melnetor.whatswidget.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetor.whatswidget.ProductConfig;
import com.melnetor.whatswidget.R;

public class MainAboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main__about, container,
				false);
		TextView tvVersion = (TextView) view.findViewById(R.id.text_about__version);
		// Shown as "version (build time)" through the about_version format.
		tvVersion.setText(getString(R.string.about_version, ProductConfig.VERSION_NAME + " ("
				+ ProductConfig.BUILD_TIMESTAMP + ")"));
		return view;
	}

}
