package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Jobs 1, 11 and 12: the week shown starts on the chosen first day on or before today. */
public class FirstDayOfWeekTest extends ListRowTest {

	@Test
	public void weekStartingTomorrowsWeekdayEndsToday() throws Exception {
		// On a Saturday no first day comes later in the week, so the zone is moved a day back.
		if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) - 86400000, "Shifted"));
		}
		HomeActivity home = start(HomeActivity.class);
		// firstDayOfWeek counts Sunday as 0, DAY_OF_WEEK as 1: this is tomorrow's weekday
		home.getSharedPreferences("myPref", 0).edit()
				.putInt("firstDayOfWeek", Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7).commit();
		ExpensoDB db = db();
		int food = catId(db, "Food");
		entry(db, 12, food, 1, day(0), 0, "");
		entry(db, 3, food, 1, day(-6), 0, "");
		db.insertBudget(food, 100, 0);

		home = start(HomeActivity.class);
		click(home, R.id.monthTV);
		item(0); // week
		assertEquals("15.00", ((TextView) home.findViewById(R.id.expTotal)).getText().toString());

		click(home, R.id.budgetLay);
		BudgetActivity budgets = next(home);
		click(budgets, R.id.weekTV);
		assertTrue(BudgetTest.rows(budgets), BudgetTest.rows(budgets).contains("Food\n100.00\n15.00\n85.00\n"));

		ChartActivity chart = ReportTest.report(home, R.string.exp_categories);
		ReportTest.pick(chart, R.id.cycleBtn, 1); // week
		assertTrue(ReportTest.total(chart), ReportTest.total(chart).startsWith(chart.getString(R.string.total) + ": 15.00\n"));
	}
}
