/*
 * Drives the AccountTransfer screen through the three ways this test opens it (the dashboard
 * button, an account row's options menu and a ledger row) and checks what lands in tbl_transfer.
 * Each test makes a "Cash" account, enters an amount on the calculator buttons, picks accounts by
 * name and compares the stored columns, joined by commas, with the expected values.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Transfers between accounts (AccountTransfer): add, edit, delete. */
public class TransferTest extends AccountScreens {

	/**
	 * Reads the text a field on the screen shows, to check what it was filled with.
	 */
	static String text(AccountTransfer screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void addFromDashboardRefusesSameAccount() throws Exception {
		long cash = account("Cash", 0);
		click(home, R.id.addTransferBtn);
		AccountTransfer transfer = next(home);
		// Five then zero gives 50, the trans_amount expected after the save.
		calc(transfer, R.id.btnFive, R.id.btnZero);

		// No from-account is set yet, so the save puts missing_input on fromAccTV.
		click(transfer, R.id.saveBtn);
		assertEquals(transfer.getString(R.string.missing_input), ((TextView) transfer.findViewById(R.id.fromAccTV)).getError().toString());
		click(transfer, R.id.fromAcclistBtn);
		pick(transfer, "Personal expense");
		click(transfer, R.id.toAcclistBtn);
		pick(transfer, "Personal expense");
		// The same account on both sides shows a toast, writes nothing and keeps the screen open.
		click(transfer, R.id.saveBtn);
		assertEquals(transfer.getString(R.string.both_acc_not_same), ShadowToast.getTextOfLatestToast());
		assertEquals("0", sql("SELECT count(*) FROM tbl_transfer"));
		assertFalse(transfer.isFinishing());

		click(transfer, R.id.toAcclistBtn);
		pick(transfer, "Cash");
		click(transfer, R.id.saveBtn);
		assertTrue(transfer.isFinishing());
		// The "Personal expense" account is stored as DEFAULT_ACC, and with no date picked the
		// date is TODAY.
		assertEquals("50," + DEFAULT_ACC + "," + cash + "," + TODAY,
				sql("SELECT trans_amount, trans_from_id, trans_to_id, trans_date FROM tbl_transfer"));
	}

	@Test
	public void fromAccountOptions() throws Exception {
		long cash = account("Cash", 0);
		AccountActivity accounts = accounts();
		View cashOptions = row(accounts.getWindow().getDecorView(), "Cash").findViewById(R.id.accountOptionBtn);
		click(cashOptions);
		// Item 3 of the options menu prefills Cash as the source, and item 4 further down prefills
		// it as the target.
		item(3);
		AccountTransfer transfer = next(accounts);
		assertEquals("Cash", text(transfer, R.id.fromAccTV));
		calc(transfer, R.id.btnSeven);
		click(transfer, R.id.toAcclistBtn);
		pick(transfer, "Personal expense");
		click(transfer, R.id.saveBtn);
		assertEquals("7," + cash + "," + DEFAULT_ACC, sql("SELECT trans_amount, trans_from_id, trans_to_id FROM tbl_transfer"));

		click(cashOptions);
		item(4);
		transfer = next(accounts);
		assertEquals("Cash", text(transfer, R.id.toAccTV));
	}

	@Test
	public void editAndDeleteFromLedgerRow() throws Exception {
		long cash = account("Cash", 0);
		// A 30 transfer from Cash, dated the first of MONTH, noted "rent", with 1 later read back
		// as trans_is_cleared.
		long id = db.insertTransfer(30, (int) cash, DEFAULT_ACC, MONTH + "01", "rent", 1);
		AccountActivity accounts = accounts();
		click(row(accounts.getWindow().getDecorView(), "Cash"));
		ListActivity ledger = next(accounts);
		ViewGroup rows = (ViewGroup) ledger.findViewById(R.id.exp_row);
		click(rows.getChildAt(2));
		AccountTransfer transfer = next(ledger);
		assertEquals("30", text(transfer, R.id.amountTV));
		assertEquals("Cash", text(transfer, R.id.fromAccTV));
		assertEquals("Personal expense", text(transfer, R.id.toAccTV));
		assertEquals("rent", text(transfer, R.id.noteTV));

		click(transfer, R.id.amountLay);
		// Clear empties the 30, so four then five gives 45.
		calc(transfer, R.id.btnClear, R.id.btnFour, R.id.btnFive);
		click(transfer, R.id.editBtn);
		assertTrue(transfer.isFinishing());
		// Only the amount changes; the accounts, date, note and cleared flag keep their stored
		// values.
		assertEquals("45," + cash + "," + DEFAULT_ACC + "," + MONTH + "01,rent,1",
				sql("SELECT trans_amount, trans_from_id, trans_to_id, trans_date, trans_note, trans_is_cleared FROM tbl_transfer WHERE trans_id=" + id));

		// The edit finished the screen, so the same intent reopens the same transfer.
		transfer = start(AccountTransfer.class, transfer.getIntent());
		click(transfer, R.id.deleteBtn);
		ok();
		assertTrue(transfer.isFinishing());
		assertEquals("0", sql("SELECT count(*) FROM tbl_transfer"));
	}
}
