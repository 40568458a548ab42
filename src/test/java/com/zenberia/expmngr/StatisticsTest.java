package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** Job 13: expenses of the last seven days and income / expense of the last six months, all accounts or one. */
public class StatisticsTest extends ListRowTest {

	/** The daily sums, today first. */
	static String days(Statistics stats) {
		ViewGroup days = (ViewGroup) ((ViewGroup) ((ViewGroup) stats.findViewById(R.id.cat_row)).getChildAt(1)).getChildAt(0);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < days.getChildCount(); i++) {
			out.append(((TextView) days.getChildAt(i).findViewById(R.id.dailySumTV)).getText()).append(' ');
		}
		return out.toString();
	}

	/** The text of month row {@code i}, this month first. */
	static String month(Statistics stats, int i) {
		return text(((ViewGroup) ((ViewGroup) stats.findViewById(R.id.cat_row)).getChildAt(3)).getChildAt(i));
	}

	@Test
	public void lastSevenDaysAndSixMonthsByAccount() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		int food = catId(db, "Food");
		int card = (int) db.insertAccount("Card", 0, 2, "#2E7D32", 0, 0);
		entry(db, 30, food, 1, day(0), 0, "");
		entry(db, 4, food, 1, day(-6), 0, "");
		entry(db, 9, food, 1, day(-7), 0, "");
		entry(db, 100, food, 1, day(0), 1, "");
		entry(db, 10, food, card, day(0), 0, "");
		entry(db, 50, food, card, day(0), 1, "");
		entry(db, 1000, food, card, day(1), 0, "");
		String fiveAgo = day(0, -5).substring(0, 6);
		entry(db, 2, food, card, fiveAgo + "01", 0, "");

		click(home, R.id.statisticsTV);
		Statistics stats = next(home);
		assertEquals("40.00 0.00 0.00 0.00 0.00 0.00 4.00 ", days(stats));

		click(stats, R.id.accountBtn);
		item(2); // Card
		assertEquals("10.00 0.00 0.00 0.00 0.00 0.00 0.00 ", days(stats));
		assertEquals(GlobalConfig.getFormattedMonth(stats, day(0).substring(0, 6), false) + "\n40.00\n10.00\n50.00\n", month(stats, 0));
		assertEquals(GlobalConfig.getFormattedMonth(stats, fiveAgo, false) + "\n-2.00\n2.00\n0.00\n", month(stats, 5));

		// a touch on the list while another account's charts load
		holdTasks();
		click(stats, R.id.accountBtn);
		item(0); // all accounts
		stats.findViewById(R.id.categoryList).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		runHeld();
		assertEquals("40.00 0.00 0.00 0.00 0.00 0.00 4.00 ", days(stats));
	}
}
