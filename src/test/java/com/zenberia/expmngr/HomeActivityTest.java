/*
 * Tests the dashboard directly from database state: seeding on first start, the totals for the
 * picked period, and rolling due recurring entries forward. It also checks the next-bill-date
 * arithmetic in GlobalConfig. Each test starts HomeActivity once so the database exists, writes
 * rows, then starts it again to read what it shows.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the dashboard seeds defaults, rolls recurring entries forward and shows the totals. */
public class HomeActivityTest extends AppTest {

	/**
	 * Closes the cursor after counting so it is not left open.
	 */
	static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	static String shown(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartSeedsCategoriesAndAccountOnce() {
		start(HomeActivity.class);
		// A second start must not seed the defaults again.
		start(HomeActivity.class);
		Resources res = RuntimeEnvironment.getApplication().getResources();
		ExpensoDB db = db();
		assertEquals(res.getStringArray(R.array.expenseCategoryNameArr).length, count(db.fetchAllCategories(0)));
		assertEquals(res.getStringArray(R.array.incomeCategoryNameArr).length, count(db.fetchAllCategories(1)));
		Cursor acc = db.fetchAccounts(-1);
		assertEquals(1, acc.getCount());
		acc.moveToFirst();
		assertEquals("Personal expense", acc.getString(acc.getColumnIndexOrThrow(ExpensoDB.ACCOUNT_NAME)));
		acc.close();
	}

	@Test
	public void showsTotalsOfThePickedPeriodBudgetAndOpenAccounts() {
		start(HomeActivity.class);
		ExpensoDB db = db();
		String today = GlobalConfig.getCurrentDate();
		db.insertExpense(1234.5f, 1, 1, "", today, 0, "", 0, 1, 0, 0);
		db.insertExpense(3000f, 13, 1, "", today, 1, "", 0, 1, 0, 0);
		db.insertExpense(500f, 1, 1, "", day(1), 0, "", 0, 1, 0, 0); // future: nowhere
		db.insertExpense(10f, 13, 1, "", day(0, -12), 1, "", 0, 1, 0, 0); // accounts only
		int closed = (int) db.insertAccount("Old", 0f, 1, "#000000", 0, 0f);
		db.setAccountClosedOrNot(closed, 1);
		db.insertExpense(40f, 1, closed, "", today, 0, "", 0, 1, 0, 0); // periods, not accounts
		db.insertBudget(1, 450f, 1);
		db.insertBudget(2, 70f, 0);

		HomeActivity home = start(HomeActivity.class);
		// Expenses are 1234.50 plus the closed account's 40, which is 1274.50, and 3000 - 1274.50
		// leaves a balance of 1725.50.
		assertTrue(text(home), text(home).contains("Income 3,000.00\n"));
		assertTrue(text(home).contains("Expenses 1,274.50\n"));
		assertTrue(text(home).contains("Balance: 1,725.50\n"));
		assertEquals("3,000.00", shown(home, R.id.incTotal));
		assertEquals("1,274.50", shown(home, R.id.expTotal));
		// Only the 450 month budget counts, not the 70 weekly one.
		assertEquals("450.00", shown(home, R.id.budgetTotal));
		// The open account holds 3000 - 1234.50 + 10 from a year ago, which is 1775.50. The future
		// 500 and the closed account are excluded.
		assertEquals("1,775.50", shown(home, R.id.accTotal));

		click(home, R.id.monthTV);
		item(0); // week
		// The picked period is stored as Dashboard 0 for week.
		assertEquals(0, home.getSharedPreferences("myPref", 0).getInt("Dashboard", 1));
		assertTrue(shown(home, R.id.monthTV).contains(" - "));
		// All of today's entries fall in this week, so the totals are unchanged.
		assertEquals("1,274.50", shown(home, R.id.expTotal));
		assertTrue(text(home).contains("Balance: 1,725.50\n"));

		db.insertExpense(100f, 13, 1, "", GlobalConfig.getCurrentYear() + "0101", 1, "", 0, 1, 0, 0);
		click(home, R.id.monthTV);
		item(2); // year
		assertEquals(GlobalConfig.getCurrentYear(), shown(home, R.id.monthTV));
		// The year adds this year's 1 January income of 100 to the 3000, but not last year's 10.
		assertEquals("3,100.00", shown(home, R.id.incTotal));
		assertTrue(text(home).contains("Balance: 1,825.50\n"));
	}

	@Test
	public void laterStartRollsDueRecurringEntryForward() {
		start(HomeActivity.class);
		ExpensoDB db = db();
		db.insertExpense(100f, 1, 1, "", day(-2), 0, "", 1, 1, 0, 0); // daily, due

		HomeActivity home = start(HomeActivity.class);
		// Nothing is left due. The one pending instance is tomorrow's, and the account carries
		// three 100 expenses.
		assertEquals(0, count(db.fetchRecurrringRecord()));
		Cursor pending = db.fetchNoOfRecurrRecord(0);
		pending.moveToFirst();
		assertEquals(1, pending.getInt(0)); // tomorrow's
		pending.close();
		assertEquals("-300.00", shown(home, R.id.accTotal)); // two days ago, yesterday, today
	}

	/** The dates the roll-forward steps by: cycle 0 day, 1 week, 2 month, 3 year; freq below 1 is 1. */
	@Test
	public void nextBillDateStepsByCycle() {
		// Worked steps: 29 Feb 2024 plus a day is 1 Mar, and 29 Dec plus a week crosses into 2026.
		// Two weeks from 31 Jan is 14 Feb, and a month from 31 Jan 2024 clamps to 29 Feb. A year
		// from 29 Feb 2024 clamps to 28 Feb 2025.
		assertEquals("20240301", GlobalConfig.getNextBillDate("20240229", 0, 1));
		assertEquals("20260105", GlobalConfig.getNextBillDate("20251229", 1, 1));
		assertEquals("20250214", GlobalConfig.getNextBillDate("20250131", 1, 2));
		assertEquals("20240229", GlobalConfig.getNextBillDate("20240131", 2, 1));
		assertEquals("20250228", GlobalConfig.getNextBillDate("20240229", 3, 1));
		// A frequency of 0 steps like 1, and three months from 1 Jan is 1 Apr.
		assertEquals("20250102", GlobalConfig.getNextBillDate("20250101", 0, 0));
		assertEquals("20250401", GlobalConfig.getNextBillDate("20250101", 2, 3));
	}
}
