/*
 * Supplies the main pager's three pages, guide, help and about at positions 0 to 2, creating a new
 * fragment on each getItem call and reading tab titles from string resources through the Context
 * given to the constructor.
 */
package com.melnetor.whatswidget.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melnetor.whatswidget.R;

public class MainFragmentAdapter extends FragmentPagerAdapter {

	private Context mCtx;

	public MainFragmentAdapter(FragmentManager fm, Context ctx) {
		super(fm);
		mCtx = ctx;
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = new MainGuideFragment();
			break;
		case 1:
			fragment = new MainHelpFragment();
			break;
		case 2:
			fragment = new MainAboutFragment();
			break;

		default:
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		// Must agree with the cases in getItem and getPageTitle; any other position gives null in
		// both.
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title = null;
		switch (position) {
		case 0:
			title = mCtx.getString(R.string.main_tabtitle_guide);
			break;
		case 1:
			title = mCtx.getString(R.string.main_tabtitle_help);
			break;
		case 2:
			title = mCtx.getString(R.string.main_tabtitle_about);
			break;

		default:
			break;
		}
		return title;
	}

}
