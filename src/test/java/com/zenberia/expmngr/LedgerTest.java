/*
 * Drives the ledger of the Bank account, opened by tapping its row on the accounts screen, and
 * checks its running balances and the bulk actions on checked rows. Each test stores its rows
 * first, through the inherited entry and insertTransfer helpers, and then calls ledger(). The box
 * and check helpers find a row's checkbox by its payee line, which for a transfer reads as
 * "Transfer to Other".
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** One account's ledger (ListActivity opened from an account row). */
public class LedgerTest extends AccountScreens {

	/**
	 * Row ids of the two accounts made before each test: Bank opens with 100 and Other with 0.
	 */
	long bank, other;

	@Before
	public void twoAccounts() {
		bank = account("Bank", 100);
		other = account("Other", 0);
	}

	/**
	 * Returns the ledger activity that the accounts screen starts when the Bank row is tapped.
	 */
	ListActivity ledger() throws Exception {
		AccountActivity accounts = accounts();
		click(row(accounts.getWindow().getDecorView(), "Bank"));
		return next(accounts);
	}

	/** Ticks the checkbox of the ledger row with this payee line. */
	static CheckBox box(ListActivity ledger, String payee) {
		// Rows without a payee view give a null TextView and are skipped, and when no row matches
		// the method returns null.
		ViewGroup rows = (ViewGroup) ledger.findViewById(R.id.exp_row);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView tv = (TextView) rows.getChildAt(i).findViewById(R.id.payee);
			if (tv != null && tv.getText().toString().equals(payee)) {
				return (CheckBox) rows.getChildAt(i).findViewById(R.id.chkBox);
			}
		}
		return null;
	}

	static void check(ListActivity ledger, String payee) {
		click(box(ledger, payee));
	}

	@Test
	public void runningAndMonthStartBalance() throws Exception {
		// The yyyyMM of the previous month, which becomes a full date once a day is appended, as
		// in last + "10".
		String last = day(0, -1).substring(0, 6);
		db.insertTransfer(30, (int) other, (int) bank, last + "10", "", 0);
		entry(bank, 40, 1, last + "15", "Salary");
		entry(bank, 25, 0, MONTH + "01", "Shop");
		db.insertTransfer(10, (int) bank, (int) other, MONTH + "01", "", 0);
		entry(other, 99, 0, MONTH + "01", "Elsewhere");
		ListActivity ledger = ledger();

		// newest first: the day's closing balance, each row's balance after it, then the month start
		String list = text(ledger.findViewById(R.id.exp_row));
		// The balances trace from Bank's opening 100. Last month, the 30 transferred in and the 40
		// salary give 170. This month, Shop's 25 brings it to 145 and the 10 transferred out to
		// 135. Other's own entry stays out of the list.
		assertOrder(list, "135.00", "Transfer to Other", "10.00", "135.00", "Shop", "25.00", "145.00",
				"Month start balance", "170.00");
		assertFalse(list.contains("Elsewhere"));

		// last month closes at this month's start
		click(ledger, R.id.prevBtn);
		// Last month reads 100, then 130 after the transfer in and 170 after the salary, and it
		// closes at 170, the figure this month starts from.
		assertOrder(text(ledger.findViewById(R.id.exp_row)), "170.00", "Salary", "40.00", "170.00",
				"130.00", "Transfer from Other", "30.00", "130.00", "Month start balance", "100.00");
	}

	@Test
	public void bulkActionsOnCheckedRows() throws Exception {
		long shop = entry(bank, 25, 0, MONTH + "01", "Shop");
		long bus = entry(bank, 5, 0, MONTH + "01", "Bus");
		long trans = db.insertTransfer(10, (int) bank, (int) other, MONTH + "01", "", 0);
		ListActivity ledger = ledger();
		String cleared = "SELECT group_concat(exp_is_cleared) FROM tbl_trans WHERE exp_id IN (" + shop + "," + bus + ")";
		String transCleared = "SELECT trans_is_cleared FROM tbl_transfer WHERE trans_id=" + trans;

		// In selection mode the by-date tab acts as the action button, so with nothing checked it
		// only shows a toast.
		click(ledger, R.id.checkBtn);
		click(ledger, R.id.byDateBtn);
		assertEquals(ledger.getString(R.string.no_items_selected), ShadowToast.getTextOfLatestToast());

		check(ledger, "Shop");
		check(ledger, "Transfer to Other");
		// rows drawn again, here on leaving and re-entering selection, show what stays checked
		click(ledger, R.id.checkBtn);
		click(ledger, R.id.checkBtn);
		assertTrue(box(ledger, "Shop").isChecked() && !box(ledger, "Bus").isChecked());
		click(ledger, R.id.byDateBtn);
		// Action 0 clears the checked rows: Shop and the transfer become cleared, while the
		// unchecked Bus stays 0.
		item(0);
		ok();
		assertEquals("1,0", sql(cleared));
		assertEquals("1", sql(transCleared));
		assertEquals(View.GONE, ledger.findViewById(R.id.bottom_lay).getVisibility());

		click(ledger, R.id.checkBtn);
		check(ledger, "Shop");
		check(ledger, "Transfer to Other");
		click(ledger, R.id.byDateBtn);
		// Action 1 reverses it for the same rows.
		item(1);
		ok();
		assertEquals("0,0", sql(cleared));
		assertEquals("0", sql(transCleared));

		click(ledger, R.id.checkBtn);
		check(ledger, "Shop");
		check(ledger, "Transfer to Other");
		click(ledger, R.id.byDateBtn);
		item(3);
		// Move refuses while a transfer is checked. Tapping the transfer's box again unchecks it,
		// so only Shop moves.
		assertEquals(ledger.getString(R.string.trans_not_move), ShadowToast.getTextOfLatestToast());
		check(ledger, "Transfer to Other");
		click(ledger, R.id.byDateBtn);
		item(3);
		ledger.moveAccSpinner.setSelection(1);
		// Lets the spinner's selection run before confirming. Position 1 is Other, as the account
		// check below shows.
		ShadowLooper.idleMainLooper();
		ok();
		assertEquals(other + "", sql("SELECT exp_acc_id FROM tbl_trans WHERE exp_id=" + shop));

		click(ledger, R.id.checkBtn);
		check(ledger, "Bus");
		check(ledger, "Transfer to Other");
		click(ledger, R.id.byDateBtn);
		// Action 2 deletes Bus and the transfer. Shop, already moved to Other, is the one row left
		// in tbl_trans, so Bank's ledger shows no records.
		item(2);
		ok();
		assertEquals("" + shop, sql("SELECT exp_id FROM tbl_trans"));
		assertEquals("0", sql("SELECT count(*) FROM tbl_transfer"));
		assertOrder(text(ledger.findViewById(R.id.exp_row)), ledger.getString(R.string.no_records));
	}
}
