package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Job 6: the income / expense lists from the dashboard, and the ledger's month-start balance. */
public class ListActivityTest extends AppTest {

	@Test
	public void expenseListByDateByCategoryOtherMonthsFutureAndFolded() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		db.insertExpense(10, 1, 1, "Cafe", day(0), 0, "", 0, 1, 0, 0);
		db.insertExpense(4, 2, 1, "Bus", day(0), 0, "", 0, 1, 0, 0);
		Calendar last = Calendar.getInstance();
		last.set(Calendar.DAY_OF_MONTH, 15);
		last.add(Calendar.MONTH, -1);
		db.insertExpense(100, 5, 1, "Landlord", new SimpleDateFormat("yyyyMMdd").format(last.getTime()), 0, "", 0, 1, 0, 0);
		db.insertExpense(50, -1, 1, "Boss", day(0), 1, "", 0, 1, 0, 0);
		db.insertExpense(30, 1, 1, "Gym", day(1), 0, "", 0, 1, 0, 0);
		db.close();
		click(home, R.id.expLay);
		ListActivity list = next(home);
		String month = new SimpleDateFormat("MMMM yyyy").format(Calendar.getInstance().getTime());

		String shown = text(list);
		assertTrue(shown, shown.contains(month + "  :  14.00\n"));
		assertTrue(shown, shown.contains("14.00\nBus\nTransport\n4.00\nCafe\nFood\n10.00\n"));
		assertFalse(shown, shown.contains("Landlord") || shown.contains("Boss") || shown.contains("Gym"));

		click(list, R.id.byCatBtn);
		shown = text(list);
		assertTrue(shown, shown.contains("Transport\n4.00\nBus\n") && shown.contains("Food\n10.00\nCafe\n"));
		click(list, R.id.byDateBtn);

		click(list, R.id.prevBtn);
		shown = text(list);
		assertTrue(shown, shown.contains(new SimpleDateFormat("MMMM yyyy").format(last.getTime()) + "  :  100.00\n"));
		assertTrue(shown, shown.contains("Landlord\nRent\n100.00\n") && !shown.contains("Cafe"));
		click(list, R.id.nextBtn);
		assertTrue(text(list).contains(month + "  :  14.00\n"));
		// taps while a load still runs: the month last picked, each entry once
		holdTasks();
		click(list, R.id.nextBtn);
		click(list, R.id.prevBtn);
		runHeld();
		shown = text(list);
		assertTrue(shown, shown.contains(month + "  :  14.00\n"));
		assertEquals(shown, shown.indexOf("Cafe"), shown.lastIndexOf("Cafe"));

		click(list, R.id.futureLay);
		shown = text(list);
		assertTrue(shown, shown.contains("Gym\nFood\n30.00\n") && !shown.contains("Cafe"));
		assertEquals(View.GONE, list.findViewById(R.id.monthLay).getVisibility());

		click(list, R.id.expandBtn);
		shown = text(list);
		assertTrue(shown, shown.contains("30.00") && !shown.contains("Gym"));
		click(list, R.id.expandBtn);
		assertTrue(text(list).contains("Gym"));
	}

	/** "Three slips" a: tapping the active tab again must not act as the selection-mode buttons. */
	@Test
	public void bottomTabsTappedAgainKeepTheList() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		db.insertExpense(10, 1, 1, "Cafe", day(0), 0, "", 0, 1, 0, 0);
		db.close();
		click(home, R.id.expLay);
		ListActivity list = next(home);

		click(list, R.id.byDateBtn);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(text(list).contains("10.00\nCafe\nFood\n10.00\n"));

		click(list, R.id.byCatBtn);
		click(list, R.id.byCatBtn);
		assertEquals(View.VISIBLE, list.findViewById(R.id.bottom_lay).getVisibility());
		assertTrue(text(list).contains("Food\n10.00\nCafe\n"));
	}

	/**
	 * "Three slips" b: on the 29th to 31st the month before a shorter month rolled over to that
	 * month itself, so its transfers went into the month-start balance as well as into its rows.
	 */
	@Test
	public void ledgerMonthStartBalanceLeavesOutThatMonthsTransfers() throws Exception {
		// The app reads the date from Calendar.getInstance(), which Robolectric's clock does not
		// move, so the default zone is shifted (at most about 24 days) to a 29th, 30th or 31st.
		long now = System.currentTimeMillis();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(now);
		utc.set(Calendar.HOUR_OF_DAY, 12);
		utc.add(Calendar.DATE, -24);
		for (int i = 0; i < 48 && utc.get(Calendar.DAY_OF_MONTH) < 29; i++) {
			utc.add(Calendar.DATE, 1);
		}
		TimeZone.setDefault(new SimpleTimeZone((int) (utc.getTimeInMillis() - now), "Shifted"));
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// The latest past February shorter than today's day of month (in late February and early
		// March of a common year no such day is in reach, and the slip cannot show).
		Calendar feb = Calendar.getInstance();
		feb.set(Calendar.DAY_OF_MONTH, 1);
		int back = 0;
		do {
			feb.add(Calendar.MONTH, -1);
			back++;
		} while (feb.get(Calendar.MONTH) != Calendar.FEBRUARY
				|| (feb.getActualMaximum(Calendar.DAY_OF_MONTH) >= today && back < 12));

		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		db.insertAccount("Savings", 0, 1, "#2E7D32", 0, 0);
		db.insertTransfer(50, 2, 1, new SimpleDateFormat("yyyyMM").format(feb.getTime()) + "10", "", 1);
		db.close();
		click(home, R.id.accLay);
		AccountActivity accounts = next(home);
		click(((ViewGroup) accounts.findViewById(R.id.acc_row)).getChildAt(0));
		ListActivity ledger = next(accounts);
		for (int i = 0; i < back; i++) {
			click(ledger, R.id.prevBtn);
		}

		String shown = text(ledger);
		assertTrue(shown, shown.contains("Transfer from Savings\n50.00\n50.00\n"));
		assertTrue(shown, shown.contains("Month start balance\n0.00\n"));
	}
}
