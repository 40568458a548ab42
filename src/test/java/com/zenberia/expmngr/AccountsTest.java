/*
 * Robolectric tests that seed accounts, entries and transfers straight into the database, then
 * drive the accounts list and its option menus by clicks. They check both the text on screen and
 * the stored rows read back through sql. Each test starts from the dashboard opened by the base
 * class, where the default account already exists, so counts and orders include it. They cover
 * balances and credit figures, closing and hiding accounts, the add-income and swap-position
 * options, validation on add, editing a credit account, and deletion from a ledger.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts list (AccountActivity) and adding, editing, deleting an account (AddAccountPopup). */
public class AccountsTest extends AccountScreens {

	/**
	 * Reads a TextView by id under a row or window, for comparing against the formatted amounts.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void balancesTotalsAndCreditBar() throws Exception {
		long card = db.insertAccount("Card", -400, 1, "#FF0000", 1, 1000);
		long cash = account("Cash", 50);
		entry(card, 50, 1, TODAY, "");
		entry(card, 30, 0, TODAY, "");
		entry(card, 999, 0, day(1), "");
		db.insertTransfer(20, (int) cash, (int) card, TODAY, "", 0);
		db.insertTransfer(10, (int) card, (int) cash, TODAY, "", 0);

		AccountActivity accounts = accounts();
		View list = accounts.getWindow().getDecorView();
		// initial + income - expense (none after today) + transfers in - out
		View cardRow = row(list, "Card");
		// Card: -400 + 50 income - 30 expense + 20 in from Cash - 10 out to Cash = -370; the 999
		// dated tomorrow is left out.
		assertEquals("-370.00", text(cardRow, R.id.amount));
		// Credit figures: the 1,000 limit plus the -370 balance gives 630, and 370 of 1000 puts
		// the bar at 37.
		assertEquals("630.00", text(cardRow, R.id.spentTV));
		assertEquals("1,000.00", text(cardRow, R.id.limitTV));
		assertEquals(37, ((SeekBar) cardRow.findViewById(R.id.seek)).getProgress());
		// Cash: 50 - 20 sent to Card + 10 back = 40. It has no credit flag, so its limit section
		// is gone.
		assertEquals("40.00", text(row(list, "Cash"), R.id.amount));
		assertEquals(View.GONE, row(list, "Cash").findViewById(R.id.creditLimitLay).getVisibility());
		// -370 for Card + 40 for Cash + 0 for the untouched default account = -330.
		assertEquals("-330.00", text(list, R.id.allaccTotal));

		// the dashboard's total of open accounts agrees
		assertEquals("-330.00", text(start(HomeActivity.class).getWindow().getDecorView(), R.id.accTotal));
	}

	@Test
	public void closeReopenAndHideClosed() throws Exception {
		long cash = account("Cash", 50);
		entry(cash, 5, 0, TODAY, "");
		View list = accounts().getWindow().getDecorView();
		// 50 initial minus the 5 expense.
		assertEquals("45.00", text(list, R.id.allaccTotal));

		// Ticked means open, so this tap closes the account and stores acc_is_closed as 1.
		click(row(list, "Cash").findViewById(R.id.checkBtn));
		assertEquals("1", sql("SELECT acc_is_closed FROM tbl_account WHERE acc_id=" + cash));
		View closed = row(list, "Cash");
		assertTrue((((TextView) closed.findViewById(R.id.accName)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// A closed row loses its click listener and drops out of both totals, leaving only the
		// default account's 0.00.
		assertFalse(closed.hasOnClickListeners());
		assertEquals("0.00", text(list, R.id.allaccTotal));
		assertEquals("0.00", text(start(HomeActivity.class).getWindow().getDecorView(), R.id.accTotal));

		// A second tap reopens the account, ticks the box again and restores the 45.00 total.
		click(closed.findViewById(R.id.checkBtn));
		assertEquals("0", sql("SELECT acc_is_closed FROM tbl_account WHERE acc_id=" + cash));
		assertTrue(((CheckBox) row(list, "Cash").findViewById(R.id.checkBtn)).isChecked());
		assertEquals("45.00", text(list, R.id.allaccTotal));

		// The account is closed again before the preference is set, so the accounts screen opened
		// next must leave its row out; commit() writes the preference before that screen reads it.
		click(row(list, "Cash").findViewById(R.id.checkBtn));
		GlobalConfig.settings.edit().putBoolean("HIDE_CLOSED_ACCOUNT", true).commit();
		assertNull(row(accounts().getWindow().getDecorView(), "Cash"));
	}

	@Test
	public void optionsAddIncomeAndSwapPosition() throws Exception {
		long cash = account("Cash", 50);
		long card = account("Card", 0);
		AccountActivity accounts = accounts();
		View list = accounts.getWindow().getDecorView();

		click(row(list, "Cash").findViewById(R.id.accountOptionBtn));
		// Option item 1 opens AddTransaction for this account. Entering 25 and saving stores an
		// income, exp_is_debit 1, with no category, which is stored as -1.
		item(1);
		AddTransaction add = next(accounts);
		calc(add, R.id.btnTwo, R.id.btnFive);
		click(add, R.id.saveBtn);
		assertEquals("25,1,-1", sql("SELECT exp_amount, exp_is_debit, exp_cat FROM tbl_trans WHERE exp_acc_id=" + cash));
		// 50 + 25 income = 75, read from a freshly opened list.
		assertEquals("75.00", text(row(accounts().getWindow().getDecorView(), "Cash"), R.id.amount));

		// a closed account is no choice to swap with
		click(row(list, "Card").findViewById(R.id.checkBtn));
		click(row(list, "Cash").findViewById(R.id.accountOptionBtn));
		item(5);
		// Only the default account is offered: Card is closed and Cash is the account being moved.
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		ok(); // with no account picked the order stays
		// Order before any swap: default, Cash, Card, as seeded through
		// getLastRecordedAccountOrder_PLUS_ONE.
		assertEquals(DEFAULT_ACC + "," + cash + "," + card, sql("SELECT group_concat(acc_id) FROM (SELECT acc_id FROM tbl_account ORDER BY acc_order)"));
		click(row(list, "Cash").findViewById(R.id.accountOptionBtn));
		item(5);
		// Picks the only choice, the default account, and confirms. Cash and the default account
		// trade places while Card keeps its place.
		item(0);
		ok();
		assertEquals("Cash,Personal expense,Card", sql("SELECT group_concat(acc_name) FROM (SELECT acc_name FROM tbl_account ORDER BY acc_order)"));
		assertEquals(cash + "," + DEFAULT_ACC + "," + card, sql("SELECT group_concat(acc_id) FROM (SELECT acc_id FROM tbl_account ORDER BY acc_order)"));

		// With the default account closed as well, Cash is the only active account, so the swap
		// option is refused with a toast.
		click(row(list, "Personal expense").findViewById(R.id.checkBtn));
		click(row(list, "Cash").findViewById(R.id.accountOptionBtn));
		item(5);
		assertEquals(accounts.getString(R.string.atleast_2_active_acc), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addAccountFromListRefusesEmptyName() throws Exception {
		AccountActivity accounts = accounts();
		click(accounts, R.id.add);
		AddAccountPopup add = next(accounts);
		// Saving with an empty name flags the field and keeps the popup open, so the table still
		// holds only the default account.
		click(add, R.id.saveBtn);
		EditText name = (EditText) add.findViewById(R.id.accNameET);
		assertEquals(add.getString(R.string.missing_input), name.getError().toString());
		assertFalse(add.isFinishing());
		assertEquals("1", sql("SELECT count(*) FROM tbl_account"));

		name.setText("Wallet");
		click(add, R.id.amountLay);
		// Keys 2, 5 and 0, then the sign key, enter -250 as the initial balance.
		calc(add, R.id.btnTwo, R.id.btnFive, R.id.btnZero, R.id.negBalBtn);
		click(add, R.id.saveBtn);
		assertTrue(add.isFinishing());
		// The new account is stored with acc_order 1, after the default account, and starts open.
		assertEquals("-250,1,0", sql("SELECT acc_initial, acc_order, acc_is_closed FROM tbl_account WHERE acc_name='Wallet'"));
		assertEquals("-250.00", text(row(accounts().getWindow().getDecorView(), "Wallet"), R.id.amount));
	}

	@Test
	public void editChangesNameAndLimit() throws Exception {
		// A credit account, flag 1, with a 500 limit, so the edit form shows the limit field.
		long card = db.insertAccount("Card", 100, 1, "#FF0000", 1, 500);
		AccountActivity accounts = accounts();
		click(row(accounts.getWindow().getDecorView(), "Card").findViewById(R.id.accountOptionBtn));
		// Option item 2 opens the popup in edit mode, filled from the stored row.
		item(2);
		AddAccountPopup edit = next(accounts);
		EditText name = (EditText) edit.findViewById(R.id.accNameET);
		EditText limit = (EditText) edit.findViewById(R.id.minLimitET);
		assertEquals("Card", name.getText().toString());
		assertEquals("100", text(edit.getWindow().getDecorView(), R.id.amountTV));
		assertEquals("500", limit.getText().toString());
		assertEquals(View.VISIBLE, limit.getVisibility());

		name.setText("Visa");
		limit.setText("800");
		click(edit, R.id.saveBtn);
		// Only the name and the limit change; the initial balance, credit flag and colour are
		// kept.
		assertEquals("Visa,100,1,800,#FF0000", sql("SELECT acc_name, acc_initial, acc_is_credit, acc_min_limit, acc_color FROM tbl_account WHERE acc_id=" + card));
		assertEquals("800.00", text(row(accounts().getWindow().getDecorView(), "Visa"), R.id.limitTV));
	}

	@Test
	public void deleteFromLedgerRemovesAccountAndEntriesAndClosesLedger() throws Exception {
		long cash = account("Cash", 50);
		entry(cash, 5, 0, TODAY, "Shop");
		// An entry on the default account, which must survive the delete.
		entry(DEFAULT_ACC, 7, 0, TODAY, "");
		AccountActivity accounts = accounts();
		// Tapping the row starts the ledger. Robolectric only records the intent, so a live
		// ListActivity is built from it by hand.
		click(row(accounts.getWindow().getDecorView(), "Cash"));
		Intent ledgerIntent = shadowOf(accounts).getNextStartedActivity();
		ActivityController<ListActivity> ledgerScreen = Robolectric.buildActivity(ListActivity.class, ledgerIntent).setup();
		ListActivity ledger = ledgerScreen.get();

		// In the ledger this button opens the account's edit popup, which holds the delete button.
		click(ledger, R.id.addBtn);
		AddAccountPopup edit = next(ledger);
		click(edit, R.id.deleteBtn);
		ok();
		assertTrue(edit.isFinishing());
		assertEquals("0", sql("SELECT count(*) FROM tbl_account WHERE acc_id=" + cash));
		// Only the default account's entry is left, so Cash's entry was removed along with the
		// account.
		assertEquals("" + DEFAULT_ACC, sql("SELECT exp_acc_id FROM tbl_trans"));

		// On resume the ledger notices the deletion and finishes, and isAccDelete is false
		// afterwards.
		ledgerScreen.pause().resume();
		assertTrue(ledger.isFinishing());
		assertFalse(AddAccountPopup.isAccDelete);
	}
}
