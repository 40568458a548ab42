/*
 * Robolectric tests of ad behaviour, which depends on whether a package with the key id is
 * installed. Without it, taps on the accounts tile count up adCounter in "myPref", the add form
 * carries an AdView banner, and More lists nine rows including Remove ads. On the More screen, the
 * Rate and Remove ads rows open store pages. With the package installed through the shadow package
 * manager, the counter stays 0, there is no banner, and More shows one row fewer.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 20: ads without the key app, none with it, and the store pages from More. */
public class AdsTest extends AppTest {

	/** Taps the accounts tile and returns the screen it opened. */
	static String openAccounts(HomeActivity home) {
		click(home, R.id.accLay);
		return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
	}

	static int adCounter() {
		// Reads the same "myPref" file the app uses; mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("myPref", 0).getInt("adCounter", 0);
	}

	@Test
	public void withoutKeyAppCountsToInterstitialShowsBannerAndStorePages() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		for (int tap = 1; tap <= 11; tap++) { // the eleventh is the interstitial turn
			assertEquals(AccountActivity.class.getName(), openAccounts(home));
		}
		// Eleven taps leave the count at 10, not 11, because the eleventh tap is the interstitial
		// turn.
		assertEquals(10, adCounter());

		click(home, R.id.addExpBtn);
		AddTransaction add = next(home);
		assertTrue(add.findViewById(R.id.adView) instanceof AdView);
		// the banner, which never loads, leaves the form its room
		assertTrue(add.findViewById(R.id.saveBtn).getHeight() > 0);

		click(home, R.id.moreTV);
		MoreActivity more = next(home);
		LinearLayout rows = (LinearLayout) more.findViewById(R.id.cat_row);
		assertEquals(18, rows.getChildCount()); // nine rows, each with a divider
		assertTrue(text(more).contains("Remove ads"));
		String[] pages = { "details?id=com.zenberia.expmngr", "details?id=com.zenberia.expmngr.key" };
		for (int i = 0; i < 2; i++) {
			// Children alternate between row and divider, so row k sits at index 2k; 14 and 16 are
			// the eighth and ninth rows.
			click(rows.getChildAt(14 + 2 * i)); // Rate, Remove ads
			Intent store = shadowOf(more).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertTrue(store.getDataString(), store.getDataString().endsWith(pages[i]));
		}
	}

	@Test
	public void withKeyAppNoAdsAndNoRemoveAds() throws Exception {
		PackageInfo key = new PackageInfo();
		key.packageName = "com.zenberia.expmngr.key";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(key);

		HomeActivity home = start(HomeActivity.class);
		assertEquals(AccountActivity.class.getName(), openAccounts(home));
		assertEquals(0, adCounter());

		click(home, R.id.addIncBtn);
		AddTransaction add = next(home);
		assertNull(add.findViewById(R.id.adView));

		click(home, R.id.moreTV);
		MoreActivity more = next(home);
		// Sixteen children means eight rows with their dividers, since the Remove ads row is gone.
		assertEquals(16, ((LinearLayout) more.findViewById(R.id.cat_row)).getChildCount());
		assertFalse(text(more).contains("Remove ads"));
	}
}
