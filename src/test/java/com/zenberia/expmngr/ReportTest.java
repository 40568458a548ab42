/*
 * Opens reports from the dashboard's Reports screen and reads what they show. Pie labels and
 * values come straight from the GraphicalView's fields by reflection, totals from totalLay's text,
 * and bars from line_chart's text. pick() opens a choice list by its button and takes an item by
 * index, which is how the tests change the period (day, week, year, custom) and the account. Each
 * test stores its entries before the report opens, and the asserted figures show which entries
 * each report leaves out.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: the seven reports, as pie or bars, by period and account. */
public class ReportTest extends ListRowTest {

	/** Opens report {@code name} from the dashboard's Reports screen. */
	static ChartActivity report(HomeActivity home, int name) throws Exception {
		click(home, R.id.reportsTV);
		ReportActivity reports = next(home);
		click(row(reports.findViewById(R.id.rowLay), reports.getString(name)));
		return next(reports);
	}

	/**
	 * Returns the first GraphicalView child of the pie container, and fails the test when there is
	 * none.
	 */
	static GraphicalView pieView(ChartActivity chart) {
		ViewGroup pies = chart.findViewById(R.id.pie_chart);
		for (int i = 0; i < pies.getChildCount(); i++) {
			if (pies.getChildAt(i) instanceof GraphicalView) {
				return (GraphicalView) pies.getChildAt(i);
			}
		}
		throw new AssertionError("no pie");
	}

	/** The labels of the pie the chart shows (the chart stand-in keeps them in a field). */
	static String[] pie(ChartActivity chart) {
		return ReflectionHelpers.getField(pieView(chart), "labels");
	}

	static String total(ChartActivity chart) {
		return text(chart.findViewById(R.id.totalLay));
	}

	static void pick(ChartActivity chart, int button, int which) {
		click(chart, button);
		item(which);
	}

	@Test
	public void expenseCategoryPieShowsBothShares() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		entry(db, 30, catId(db, "Food"), 1, day(0), 0, "");
		entry(db, 10, catId(db, "Transport"), 1, day(0), 0, "");
		entry(db, 1000, catId(db, "Food"), 1, day(1), 0, "");
		entry(db, 500, catId(db, "Food"), 1, day(0), 1, "");
		ChartActivity chart = report(home, R.string.exp_categories);
		// Only today's expenses count: the future 1000 and the 500 income stay out, so 30 of 40
		// gives 75% and 10 gives 25%.
		assertArrayEquals(new String[] {"Food 30.00 (75%)", "Transport 10.00 (25%)"}, pie(chart));
		assertArrayEquals(new float[] {30, 10}, ReflectionHelpers.getField(pieView(chart), "values"), 0);
		assertTrue(total(chart).startsWith(chart.getString(R.string.total) + ": 40.00\n"));

		// Switching to bars hides the pie, shows the same labels and stores isPieChart as false.
		click(chart, R.id.bar);
		assertEquals("Food 30.00 (75%)\nTransport 10.00 (25%)\n", text(chart.findViewById(R.id.line_chart)));
		assertEquals(View.GONE, chart.findViewById(R.id.pie_chart).getVisibility());
		assertFalse(GlobalConfig.settings.getBoolean("isPieChart", true));
	}

	@Test
	public void periodsAndAccount() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		int food = catId(db, "Food");
		int card = (int) db.insertAccount("Card", 0, 2, "#2E7D32", 0, 0);
		entry(db, 30, food, 1, day(0), 0, "");
		entry(db, 10, food, card, day(0), 0, "");
		entry(db, 4, food, 1, day(-7), 0, "");
		entry(db, 5, food, 1, day(0, -24), 0, "");
		entry(db, 1000, food, 1, day(1), 0, "");
		ChartActivity chart = report(home, R.string.exp_categories);
		String total = chart.getString(R.string.total) + ": ";

		pick(chart, R.id.cycleBtn, 0); // day
		assertTrue(total(chart), total(chart).startsWith(total + "40.00\n"));
		pick(chart, R.id.cycleBtn, 1); // week
		// The week holds today's 30 and 10, and the average is 40 over seven days, 5.71. The 4
		// from seven days back falls in the previous week.
		assertTrue(total(chart), total(chart).contains(total + "40.00\n" + chart.getString(R.string.avg) + ": 5.71\n"));
		click(chart, R.id.prevBtn);
		assertTrue(total(chart), total(chart).startsWith(total + "4.00\n"));
		pick(chart, R.id.cycleBtn, 3); // year
		// Two steps back from this year reach the 5 stored 24 months ago.
		click(chart, R.id.prevBtn);
		click(chart, R.id.prevBtn);
		assertTrue(total(chart), total(chart).startsWith(total + "5.00\n"));

		pick(chart, R.id.cycleBtn, 4); // custom: the last seven days
		// The custom range opens on the last seven days, which leave out the entry from seven days
		// back.
		assertTrue(total(chart), total(chart).startsWith(total + "40.00\n"));
		click(chart, R.id.startDateLay);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		String tomorrow = day(1);
		// DatePickerDialog months are zero-based, hence the minus one on the month taken from the
		// yyyyMMdd string.
		date.updateDate(Integer.parseInt(tomorrow.substring(0, 4)), Integer.parseInt(tomorrow.substring(4, 6)) - 1, Integer.parseInt(tomorrow.substring(6)));
		click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		// A start date after today is refused with a toast.
		assertEquals(chart.getString(R.string.invalid_start_date), ShadowToast.getTextOfLatestToast());
		click(chart, R.id.startDateLay);
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		String weekAgo = day(-7);
		date.updateDate(Integer.parseInt(weekAgo.substring(0, 4)), Integer.parseInt(weekAgo.substring(4, 6)) - 1, Integer.parseInt(weekAgo.substring(6)));
		click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		click(chart, R.id.doneTV);
		// Starting the range seven days back takes in the 4, giving 44.
		assertTrue(total(chart), total(chart).startsWith(total + "44.00\n"));

		pick(chart, R.id.accountBtn, 2); // Card
		// Item 2 of the account list is Card, whose one entry is 10.
		assertTrue(total(chart), total(chart).startsWith(total + "10.00\n"));
	}

	@Test
	public void incomePayeeVersusAndSixMonthReports() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		int salary = catId(db, "Salary");
		entry(db, 30, catId(db, "Food"), 1, day(0), 0, "Shop");
		entry(db, 10, catId(db, "Transport"), 1, day(0), 0, "");
		entry(db, 100, salary, 1, day(0), 1, "Boss");
		String fiveAgo = day(0, -5).substring(0, 6);
		entry(db, 20, salary, 1, fiveAgo + "01", 1, "Boss");
		entry(db, 1, salary, 1, day(0, -6).substring(0, 6) + "01", 1, "Boss");

		// Only the current month counts here, so the older Salary entries stay out.
		assertArrayEquals(new String[] {"Salary 100.00 (100%)"}, pie(report(home, R.string.income_categories)));
		ChartActivity chart = report(home, R.string.payee);
		// The blank payee is listed under the na string, and the shares are 30 and 10 of 40.
		assertArrayEquals(new String[] {"Shop 30.00 (75%)", chart.getString(R.string.na) + " 10.00 (25%)"}, pie(chart));
		chart = report(home, R.string.expenses_vs_income);
		// 40 and 100 of 140 give 28.57% and 71.43%.
		assertArrayEquals(new String[] {chart.getString(R.string.expenses) + "  40.00 (28.57%)",
				chart.getString(R.string.income) + "  100.00 (71.43%)"}, pie(chart));
		assertEquals(View.GONE, chart.findViewById(R.id.totalLay).getVisibility());
		chart = report(home, R.string.income);
		// The income report covers this month and the five before it. The 100 and the 20 from five
		// months ago split 120 as 83.33% and 16.67%, and the 1 from six months ago stays out.
		assertArrayEquals(new String[] {GlobalConfig.getFormattedMonth(chart, day(0).substring(0, 6), true) + "  100.00 (83.33%)",
				GlobalConfig.getFormattedMonth(chart, fiveAgo, true) + "  20.00 (16.67%)"}, pie(chart));
		assertEquals(View.GONE, chart.findViewById(R.id.cycleBtn).getVisibility());
	}
}
