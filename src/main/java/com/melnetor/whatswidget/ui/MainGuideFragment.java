/*
 * Shows a guide screen whose no-root notice starts visible and is hidden only once a root check
 * reports root. On resources where atLeastHoneycomb is false, two steps get alternative text and
 * the drop step and its image are removed. The fragment passes itself to MyApp.testRootAvailable
 * and receives the answer through onResult.
 */
package com.melnetor.whatswidget.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnetor.whatswidget.MyApp;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.RootCallback;

import org.acra.ACRA;

public class MainGuideFragment extends Fragment implements RootCallback {
	private LinearLayout mllNoRoot;
	final Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.activity_main__guide, container, false);
		
		mllNoRoot = (LinearLayout) view.findViewById(R.id.guide_no_root);
		// The notice stays on screen until the root check answers, so a missing or late answer
		// leaves it showing.
		mllNoRoot.setVisibility(View.VISIBLE);

		MyApp.testRootAvailable(this, true);

		if (!getResources().getBoolean(R.bool.atLeastHoneycomb)) {
			TextView t = (TextView) view.findViewById(R.id.guide_open_menu);
			t.setText(R.string.guide_open_menu_pre_honeycomb);
			t = (TextView) view.findViewById(R.id.guide_drag);
			t.setText(R.string.guide_drag_pre_honeycomb);
			TextView tfguide_drop = (TextView) view.findViewById(R.id.guide_drop);
			tfguide_drop.setVisibility(View.GONE);
			ImageView ivImg4 = (ImageView) view.findViewById(R.id.guide_img_4);
			ivImg4.setVisibility(View.GONE);
		}
		
		
		return view;
	}

	@Override
	public void onResult(final boolean hasRoot) {
		// Posting through mHandler, which is bound to the thread that created the fragment,
		// applies the change on that thread no matter which thread calls onResult. Any exception
		// is reported silently through ACRA instead of propagating.
		mHandler.post(new Runnable() {
			public void run() {
				try {
					if (!hasRoot) {
						mllNoRoot.setVisibility(View.VISIBLE);
					} else {
						mllNoRoot.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
				}
			}
		});
	}
}
