/*
 * Shows activity_main and fills its ViewPager with pages from MainFragmentAdapter, built on the
 * support fragment manager and this activity.
 */
package com.melnetor.whatswidget.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.melnetor.whatswidget.R;

/**
 * The launcher screen: guide, help and about as pages.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewPager pager = (ViewPager) findViewById(R.id.main_pager);
		pager.setAdapter(new MainFragmentAdapter(getSupportFragmentManager(), this));
	}
}
