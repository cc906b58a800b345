/*
 * Checks how the free build mixes ad rows into the list widget and how the full-version licence
 * removes them. Each test builds state with AppTest helpers: messages are added through
 * WhatsAppStandIn, widgets are placed with addListWidget, and rows are read back through a
 * RemoteViewsFactory. The tests then assert on the rendered views or on the activities that were
 * started. fourMessages and describe turn a widget into a short string such as "m0 m1 ad m2 m3 ad
 * ", so ad placement can be checked in one assertion. The shared ad views come from AdsWindow, and
 * AdsWindow.stop changes what ad rows show for the rest of a test.
 */
package com.melnetor.whatswidget.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.melnetor.whatswidget.AppTest;
import com.melnetor.whatswidget.ClickReceiver;
import com.melnetor.whatswidget.PrefsUtil;
import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.license.License;
import com.melnetor.whatswidget.provider.ToggleWidgetProvider;
import com.melnetor.whatswidget.standin.WhatsAppStandIn;
import com.melnetor.whatswidget.ui.ContextActivity;
import com.melnetor.whatswidget.ui.ToggleNagAdsActivity;
import com.melnetor.whatswidget.ui.UpgradeActivity;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FreeVersionTest extends AppTest {

	/**
	 * Adds four incoming messages from ANNA one second apart, the last one second before now, so
	 * m0 is the oldest and m3 the newest. It then places a list widget with the chosen stacking
	 * order and returns that widget's row factory.
	 */
	private RemoteViewsFactory fourMessages(boolean stackFromBottom) {
		for (int i = 0; i < 4; i++) {
			WhatsAppStandIn.addMessage(ANNA, null, false, 0, "m" + i, now - 4000 + i * 1000);
		}
		int id = addListWidget();
		PrefsUtil.setStackFromBottom(app, id, stackFromBottom);
		return rows(id);
	}

	/**
	 * Walks every row the factory reports and writes "ad" for rows inflated from row_ad, or the
	 * message text otherwise, each followed by a space. The trailing space therefore appears in
	 * every expected string.
	 */
	private String describe(RemoteViewsFactory rows) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			RemoteViews row = rows.getViewAt(i);
			sb.append(row.getLayoutId() == R.layout.row_ad ? "ad" : text(apply(row), R.id.row_message__txt_msg)).append(' ');
		}
		return sb.toString();
	}

	@Test
	public void freeListInterleavesAdsThatLeadToTheAd() throws Exception {
		RemoteViewsFactory rows = fourMessages(false);
		// With four messages in top-down order, an ad row follows every second message, which
		// gives six rows in all.
		assertEquals("m0 m1 ad m2 m3 ad ", describe(rows));
		RemoteViews adRow = rows.getViewAt(2);
		ImageView img = (ImageView) apply(adRow).findViewById(R.id.row_ad__img_ad);
		assertEquals(View.VISIBLE, img.getVisibility());
		assertNotNull(img.getDrawable());

		// A one-element array lets the lambda record the click, because a lambda may only capture
		// effectively final locals.
		final boolean[] clicked = { false };
		AdsWindow.getContextAdBanner().setOnAdClickedListener(m -> clicked[0] = true);
		// Tapping the ad image starts HiddenAdsActivity, which passes the click on to the shared
		// banner and then finishes at once.
		tapRow(1, adRow, R.id.row_ad__img_ad);
		Intent hidden = shadowOf(app).getNextStartedActivity();
		assertEquals(HiddenAdsActivity.class.getName(), hidden.getComponent().getClassName());
		HiddenAdsActivity activity = Robolectric.buildActivity(HiddenAdsActivity.class, hidden).setup().get();
		assertTrue(clicked[0]);
		assertTrue(activity.isFinishing());

		// After stop, the same row shows the no-ad placeholder, and tapping its container opens
		// UpgradeActivity instead.
		AdsWindow.stop(app);
		adRow = rows.getViewAt(2);
		assertEquals(View.VISIBLE, apply(adRow).findViewById(R.id.row_ad__no_ad_available).getVisibility());
		tapRow(1, adRow, R.id.row_ad__container);
		assertEquals(UpgradeActivity.class.getName(), started());
		clicked[0] = false;
		// Rebuilding HiddenAdsActivity from the old intent no longer reaches the banner listener,
		// so clicked stays false.
		Robolectric.buildActivity(HiddenAdsActivity.class, hidden).setup();
		assertFalse(clicked[0]);
	}

	@Test
	public void rulesAdPositionsAndLicence() {
		// With stackFromBottom the order is reversed and an ad row comes before each pair, giving
		// "ad m3 m2 ad m1 m0 ".
		assertEquals("ad m3 m2 ad m1 m0 ", describe(fourMessages(true)));
		// Installs a package under the unlock name with a signature made up by the test.
		// License.isFullVersion still reports false, so the package name alone does not unlock the
		// app.
		PackageInfo unlocker = new PackageInfo();
		unlocker.packageName = "com.melnetor.whatswidget.unlock";
		unlocker.signatures = new Signature[] { new Signature("0badc0de") };
		shadowOf(app.getPackageManager()).installPackage(unlocker);
		assertFalse(License.isFullVersion(app));
		// Setting the full version makes the shared banner null, and clearing it brings a banner
		// back.
		License.setFullVersion(app, true);
		assertNull(AdsWindow.getContextAdBanner());
		License.setFullVersion(app, false);
		assertNotNull(AdsWindow.getContextAdBanner());
	}

	@Test
	public void theFullVersionHasNoAds() throws Exception {
		// setUnlocked alone removes the ad rows and hides both ad containers in ContextActivity.
		PrefsUtil.setUnlocked(app, true);
		assertEquals("m0 m1 m2 m3 ", describe(fourMessages(false)));
		ContextActivity dialog = Robolectric.buildActivity(ContextActivity.class).setup().get();
		assertEquals(View.GONE, dialog.findViewById(R.id.activity_context__ad_container).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.activity_context__ad_container__fullversion_link)
				.getVisibility());
		app.sendBroadcast(new Intent(app, ToggleWidgetProvider.class)
				.setAction("com.melnetor.whatswidget.TOGGLE_MESSAGESERVICE_ACTION"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// incToggleWidgetUse returns the count after its own increment, so 1 shows that the toggle
		// broadcast added no use in the unlocked build.
		assertEquals(1, PrefsUtil.incToggleWidgetUse(app));
	}

	@Test
	public void dialogsShowTheSharedAdsAndCloseOnAClick() {
		// The same two MoPubView instances move between dialogs: whichever dialog was built last
		// becomes their parent.
		MoPubView banner = AdsWindow.getContextAdBanner();
		MoPubView medium = AdsWindow.getContextAdMedium();
		ContextActivity dialog = Robolectric.buildActivity(ContextActivity.class).setup().get();
		assertSame(dialog.findViewById(R.id.activity_context__ad_container_banner), banner.getParent());
		assertSame(dialog.findViewById(R.id.activity_context__ad_container_medium), medium.getParent());
		ToggleNagAdsActivity nag = Robolectric.buildActivity(ToggleNagAdsActivity.class).setup().get();
		assertSame(nag.findViewById(R.id.activity_nag__ad_container_banner), banner.getParent());
		assertSame(nag.findViewById(R.id.activity_nag__ad_container_medium), medium.getParent());
		// A click on either shared ad finishes the dialog that currently holds it.
		medium.performClick();
		assertTrue(nag.isFinishing());
		dialog = Robolectric.buildActivity(ContextActivity.class).setup().get();
		banner.performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void upgradeScreenOpensTheStore() {
		// The full-version click from a widget goes through ClickReceiver and ends on
		// UpgradeActivity.
		app.sendBroadcast(new Intent(app, ClickReceiver.class).setAction(ClickReceiver.CLICK_FULLVERSION_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(UpgradeActivity.class.getName(), started());
		// Both upgrade buttons open the store page of the unlock package and then finish the
		// screen.
		for (int button : new int[] { R.id.upgrade_upgrade1, R.id.upgrade_upgrade2 }) {
			UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
			upgrade.findViewById(button).performClick();
			assertEquals("market://details?id=com.melnetor.whatswidget.unlock",
					shadowOf(upgrade).getNextStartedActivity().getDataString());
			assertTrue(upgrade.isFinishing());
		}
		UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		upgrade.findViewById(R.id.upgrade_back).performClick();
		assertTrue(upgrade.isFinishing());

		// checkActivities(true) makes Robolectric throw when no activity resolves the market
		// intent. The upgrade screen then shows a toast and stays open.
		shadowOf(app).checkActivities(true);
		upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		upgrade.findViewById(R.id.upgrade_upgrade1).performClick();
		assertEquals("Play Store App not found. Please install it!", ShadowToast.getTextOfLatestToast());
		assertFalse(upgrade.isFinishing());
	}
}
