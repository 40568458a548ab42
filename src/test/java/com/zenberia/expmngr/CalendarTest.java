/*
 * Checks the one-account month calendar reached through the dashboard's calendar link and its
 * account dialog. The before hook creates a Cash account with 100 for every test. The grid is read
 * cell by cell through its adapter, and the selected day's details are read as newline-joined
 * text.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** One account's month (dashboard Calendar > account dialog > CalendarActivity). */
public class CalendarTest extends AccountScreens {

	long cash;

	@Before
	public void cashAccount() {
		cash = account("Cash", 100);
	}

	/**
	 * Goes dashboard, then account dialog, then Cash, then the calendar the dashboard started.
	 */
	CalendarActivity calendar() throws Exception {
		click(home, R.id.calTV);
		pick(home, "Cash");
		return next(home);
	}

	/** Grid position of day 1: the first filled cell. */
	static int dayOne(GridView grid) {
		// Cells before day 1 are blank. The loop needs at least one filled cell, or it runs past
		// the grid.
		int pos = 0;
		while (cell(grid, pos).isEmpty()) {
			pos++;
		}
		return pos;
	}

	static String cell(GridView grid, int pos) {
		// Builds the cell fresh from the adapter, so the result does not depend on which cells
		// have been laid out.
		return ((TextView) grid.getAdapter().getView(pos, null, grid)).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes, so that the grid's cells have their height
	public void dayShowsEntriesTransfersAndClosingBalance() throws Exception {
		// Last month's 20 with flag 1 is carried into the opening balance, not into this month's
		// cells.
		entry(cash, 20, 1, day(0, -1).substring(0, 6) + "15", "Old");
		entry(cash, 15, 0, MONTH + "01", "Lunch");
		entry(cash, 40, 1, MONTH + "01", "Pay");
		// Moves 10 out of Cash to the default account on day 1.
		db.insertTransfer(10, (int) cash, DEFAULT_ACC, MONTH + "01", "", 0);
		click(home, R.id.calTV);
		// the account dialog can also add an account
		click(dialog(home, "AccountFragment").findViewById(R.id.add));
		Intent add = shadowOf(home).getNextStartedActivity();
		assertEquals(AddAccountPopup.class.getName(), add.getComponent().getClassName());
		// The account dialog's add opens the account form in create mode.
		assertFalse(add.getBooleanExtra("ACC_UPDATE", true));
		pick(home, "Cash");
		CalendarActivity calendar = next(home);

		GridView grid = (GridView) calendar.findViewById(R.id.calGrid);
		int pos = dayOne(grid);
		// Day 1 shows its date, its 40 of income and its 15 of expense. The transfer is not part
		// of either figure.
		assertEquals("1\n40.00\n15.00", cell(grid, pos));
		// the whole month shows at once
		assertEquals(grid.getAdapter().getCount(), grid.getChildCount());
		grid.performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
		// 100 + 20 before this month, + 40 - 15 - 10 on the day
		assertTrue(text(calendar.findViewById(R.id.dayTV)), text(calendar.findViewById(R.id.dayTV)).contains("Balance: 135.00"));
		assertOrder(text(calendar.findViewById(R.id.day_rows)), "Lunch", "15.00", "Pay", "40.00",
				"Transfer to Personal expense", "10.00");
	}

	@Test
	public void longTapAddsEntryOnThatDay() throws Exception {
		CalendarActivity calendar = calendar();
		GridView grid = (GridView) calendar.findViewById(R.id.calGrid);
		int pos = dayOne(grid);
		// Long-press goes through the listener directly, then the first item of the dialog it
		// shows is picked.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, pos);
		item(0);
		AddTransaction add = next(calendar);
		calc(add, R.id.btnOne, R.id.btnTwo);
		click(add, R.id.saveBtn);
		// Stored as 12 with flag 0 on day 1, in the Cash account.
		assertEquals("12,0," + MONTH + "01", sql("SELECT exp_amount, exp_is_debit, exp_date FROM tbl_trans WHERE exp_acc_id=" + cash));
	}
}
