/*
 * Drives the budget screens end to end from the dashboard and checks the rows against entries
 * written straight into the database. Each screen is reached by replaying the intent the previous
 * one sent, and rows are read back as newline-joined text, so a budget appears as the lines name,
 * amount, spent and remaining. Background loads run in line by default, so each tap has finished
 * loading before the next assertion. The second test holds loads back to check taps that overlap
 * them.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** Job 11: budgets per category and cycle, with spent and remaining. */
public class BudgetTest extends ListRowTest {

	/**
	 * Text of every visible view in the list's row container, one line each, so a single contains
	 * check can match a whole row.
	 */
	static String rows(BudgetActivity list) {
		return text(list.findViewById(R.id.acc_row));
	}

	@Test
	public void addEditDeleteBudget() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		// Today's 40 expense is the spent figure the new budget must show.
		entry(db, 40, catId(db, "Food"), 1, day(0), 0, "");
		click(home, R.id.budgetLay);
		BudgetActivity list = next(home);
		assertTrue(rows(list).contains(list.getString(R.string.tap_add_budget)));

		// the header row adds a budget; the calculator opens at once
		click(((ViewGroup) list.findViewById(R.id.acc_row)).getChildAt(0));
		AddBudget add = next(list);
		// No keys means only done is tapped, so the amount stays empty and the first save fails on
		// the amount before the category is checked.
		calc(add);
		click(add, R.id.saveBtn);
		assertNotNull(((TextView) add.findViewById(R.id.amountTV)).getError());
		click(add, R.id.amountLay);
		calc(add, R.id.btnOne, R.id.btnZero, R.id.btnZero);
		click(add, R.id.saveBtn);
		assertNotNull(((TextView) add.findViewById(R.id.categoryTV)).getError());
		click(add, R.id.catLay);
		click(row(dialog(add, "CategoryFragment"), "Food"));
		click(add, R.id.saveBtn);
		// A valid save finishes the screen.
		assertTrue(add.isFinishing());

		list = start(BudgetActivity.class);
		// 100 budget less 40 spent leaves 60, and 40 / 100 shows as 40%.
		assertTrue(rows(list), rows(list).contains("Food\n100.00\n40.00\n60.00\n40%\n"));
		assertTrue(text(list.findViewById(R.id.seek_per)).contains("40.00)  40% / 100.00"));
		// The dashboard total counts the new budget, which is on the default cycle.
		assertEquals("100.00\n", text(start(HomeActivity.class).findViewById(R.id.budgetTotal)));

		// edit: 30 a week, overspent
		click(row(list.findViewById(R.id.acc_row), "Food"));
		add = next(list);
		click(add, R.id.amountLay);
		// Clear first, so the old 100 does not get 30 appended to it.
		calc(add, R.id.btnClear, R.id.btnThree, R.id.btnZero);
		click(add, R.id.weekTV);
		click(add, R.id.editBtn);
		assertTrue(add.isFinishing());
		list = start(BudgetActivity.class);
		// The default month view drops Food, because the edit moved its budget to the week cycle.
		assertFalse(rows(list).contains("Food"));
		click(list, R.id.weekTV);
		// 30 - 40 gives -10, and the next line checks that this negative remaining is shown in
		// red.
		assertTrue(rows(list), rows(list).contains("Food\n30.00\n40.00\n-10.00\n"));
		assertEquals(Color.RED, ((TextView) row(list.findViewById(R.id.acc_row), "Food").findViewById(R.id.rem_budget)).getCurrentTextColor());
		// With the only budget now weekly, the dashboard's budget total falls to 0.
		assertEquals("0.00\n", text(start(HomeActivity.class).findViewById(R.id.budgetTotal)));

		click(row(list.findViewById(R.id.acc_row), "Food"));
		add = next(list);
		click(add, R.id.deleteBtn);
		ok();
		assertTrue(add.isFinishing());
		// No week-cycle budget is left, since the edit put Food on cycle 0.
		assertEquals(0, db.fetchBudgetRecord(0).getCount());
	}

	/** Spent counts the cycle's expenses of the category up to today; prev shows the period before. */
	@Test
	public void spentFollowsCycleAndPeriod() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		int food = catId(db, "Food"), transport = catId(db, "Transport"), shopping = catId(db, "Shopping");
		// Cycle codes as the views below show them: 0 week, 1 month, 2 year.
		db.insertBudget(food, 100, 0);
		db.insertBudget(transport, 100, 1);
		db.insertBudget(shopping, 100, 2);
		// For each category only the 40 counts. The 1000 is dated tomorrow, after today, and the
		// 500 carries flag 1, so neither may change spent.
		for (int cat : new int[] {food, transport, shopping}) {
			entry(db, 40, cat, 1, day(0), 0, "");
			entry(db, 1000, cat, 1, day(1), 0, "");
			entry(db, 500, cat, 1, day(0), 1, "");
		}
		// Seven days back always falls in the previous week, whichever day the week starts on.
		entry(db, 7, food, 1, day(-7), 0, "");
		entry(db, 3, transport, 1, day(0, -1).substring(0, 6) + "15", 0, "");
		entry(db, 1, shopping, 1, day(0, -12), 0, "");

		click(home, R.id.budgetLay);
		BudgetActivity list = next(home);
		assertTrue(rows(list), rows(list).contains("Transport\n100.00\n40.00\n60.00\n"));
		assertFalse(rows(list).contains("Food"));
		// prev steps the month view back a month, to the 3 on last month's 15th.
		click(list, R.id.prevBtn);
		assertTrue(rows(list), rows(list).contains("Transport\n100.00\n3.00\n97.00\n"));
		click(list, R.id.weekTV);
		// Switching cycle shows the current week again, not the one before.
		assertTrue(rows(list), rows(list).contains("Food\n100.00\n40.00\n60.00\n"));
		click(list, R.id.prevBtn);
		assertTrue(rows(list), rows(list).contains("Food\n100.00\n7.00\n93.00\n"));
		click(list, R.id.yearTV);
		assertTrue(rows(list), rows(list).contains("Shopping\n100.00\n40.00\n60.00\n"));
		click(list, R.id.prevBtn);
		assertTrue(rows(list), rows(list).contains("Shopping\n100.00\n1.00\n99.00\n"));

		// taps while a load still runs: the period last picked, counted once
		holdTasks();
		click(list, R.id.nextBtn);
		click(list, R.id.monthTV);
		runHeld();
		String shown = rows(list);
		assertTrue(shown, shown.contains("Transport\n100.00\n40.00\n60.00\n"));
		// Both queued loads have run, yet Transport appears once, so the second load replaced the
		// rows rather than adding to them.
		assertEquals(shown, shown.indexOf("Transport"), shown.lastIndexOf("Transport"));
	}
}
