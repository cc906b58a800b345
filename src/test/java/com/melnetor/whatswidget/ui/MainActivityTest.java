/*
 * Launches MainActivity and checks its three pager titles, the guide's root notice, the help
 * text's support contact, and the about page's version line.
 */
package com.melnetor.whatswidget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.melnetor.whatswidget.AppTest;
import com.melnetor.whatswidget.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	@Test
	public void launcherShowsGuideHelpAndAbout() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		assertEquals("Guide", pager.getAdapter().getPageTitle(0));
		assertEquals("Help", pager.getAdapter().getPageTitle(1));
		assertEquals("About", pager.getAdapter().getPageTitle(2));

		// the root check (this machine's su) succeeds and hides the guide's no-root notice
		waitFor(() -> main.findViewById(R.id.guide_no_root).getVisibility() == View.GONE);
		// The help page text must contain the support contact.
		assertTrue(text(main.getWindow().getDecorView(), R.id.help__text).contains("support@vendor.example"));
		pager.setCurrentItem(2);
		// The about view is looked up only after its pager item is selected, so the test waits
		// until it exists.
		waitFor(() -> main.findViewById(R.id.text_about__version) != null);
		assertEquals("Version 37 (2013-05-27 11:56)", text(main.getWindow().getDecorView(), R.id.text_about__version));
	}
}
