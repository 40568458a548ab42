/*
 * Robolectric tests that fill the add-transaction form through its on-screen calculator and its
 * category, account, note and date pickers. The stored rows are read back through
 * fetchAllRecordsByAcc as one text line per entry. For recurring entries, a start date in the past
 * gives one plain row per due date up to today, plus a single later row flagged as repeating;
 * batchInsertion is also checked directly with day, month and year cycles. Other cases cover
 * refusals, calculator edge cases, a category dialog closed while loading, and editing or deleting
 * from the expense list.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Jobs 4 and 5: adding an expense or income, and editing or deleting one from a list. */
public class AddTransactionTest extends AppTest {

	@Test
	public void addExpenseThroughCalculatorPickersAndLists() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		click(home, R.id.addExpBtn);
		AddTransaction add = next(home);

		// The calculator opens by itself.
		calc(add, R.id.btnOne, R.id.btnTwo, R.id.btnDecimal, R.id.btnFive);
		assertEquals("12.5", text(add.findViewById(R.id.amountTV)).trim());
		click(add, R.id.catLay);
		// The first row of the seeded category list is Bills.
		click(rows(add, "CategoryFragment", R.id.cat_row).getChildAt(0));
		assertEquals("Bills", ((TextView) add.findViewById(R.id.categoryTV)).getText().toString());
		click(add, R.id.acclistBtn);
		click(rows(add, "AccountFragment", R.id.acc_row).getChildAt(0));
		assertEquals("Personal expense", ((TextView) add.findViewById(R.id.accountTV)).getText().toString());
		click(add, R.id.morePayeeBtn);
		pickNewNote(add, "Grocer");
		click(add, R.id.moreNotesBtn);
		pickNewNote(add, "Weekly shop");
		// The ticked cleared box becomes the final 1 in the stored line.
		click(add, R.id.cleardCheck);
		pickDate(add, 2024, Calendar.FEBRUARY, 29);
		// 29 February 2024 is a leap day that falls on a Thursday; the date tile shows it on three
		// lines.
		assertEquals("29\nThursday\nFebruary 2024\n", text(add.findViewById(R.id.dateLay)));

		click(add, R.id.saveBtn);
		assertTrue(add.isFinishing());
		// Fields in order: date 20240229, amount 12.5, Bills, payee Grocer, note Weekly shop, 0
		// for expense, 0 for no repeat, 1 for cleared.
		assertEquals("20240229 12.5 Bills Grocer Weekly shop 0 0 1\n", entries(1));
		// The new payee and note stay in their lists for next time.
		ExpensoDB db = db();
		// Payees are list 0 and notes are list -1, the same codes NOTE_PAYEE_PAYER uses.
		assertEquals(1, db.fetchAllNotes(0).getCount());
		assertEquals(1, db.fetchAllNotes(-1).getCount());
		db.close();
	}

	@Test
	public void recurringIncomeDatedInThePastGetsARowPerDueDateAndOnePending() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		click(home, R.id.addIncBtn);
		AddTransaction add = next(home);
		calc(add, R.id.btnFive);
		click(add, R.id.acclistBtn);
		click(rows(add, "AccountFragment", R.id.acc_row).getChildAt(0));
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -21);
		pickDate(add, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		click(add, R.id.repeatCheck);
		((Spinner) add.findViewById(R.id.repeatSpinner)).setSelection(1);
		// Lets the spinner's selection callback run on the main looper before saving.
		ShadowLooper.idleMainLooper();

		click(add, R.id.saveBtn);
		// Starting 21 days back in 7-day steps gives -21, -14, -7 and today as plain rows with
		// repeat 0; the next due date, today + 7, is the only row with repeat 1. Each row has
		// income 1.
		assertEquals(day(-21) + " 5 null   1 0 0\n" + day(-14) + " 5 null   1 0 0\n"
				+ day(-7) + " 5 null   1 0 0\n" + day(0) + " 5 null   1 0 0\n"
				+ day(7) + " 5 null   1 1 0\n", entries(1));
	}

	@Test
	public void batchInsertionStepsByCycleAndFrequency() {
		ExpensoDB db = db();
		// every 3 days, from 6 days ago
		db.batchInsertion(1, -1, 1, "", day(-6), 0, "", 1, 3, 0, 0);
		// From -6 in 3-day steps: -6, -3 and today are past rows, and +3, the first date after
		// today, is the pending row.
		assertEquals(day(-6) + " 1 null   0 0 0\n" + day(-3) + " 1 null   0 0 0\n"
				+ day(0) + " 1 null   0 0 0\n" + day(3) + " 1 null   0 1 0\n", entries(1));
		// every 2 months, from the 1st four months ago
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -4);
		// From the 1st of the month four months back in 2-month steps: -4, -2 and 0 months are
		// past rows, and +2 months is pending. Day 1 keeps Calendar from clipping the date at a
		// month's end.
		db.batchInsertion(2, -1, 2, "", date(c), 0, "", 1, 2, 2, 0);
		String rows = date(c) + " 2 null   0 0 0\n";
		c.add(Calendar.MONTH, 2);
		rows += date(c) + " 2 null   0 0 0\n";
		c.add(Calendar.MONTH, 2);
		rows += date(c) + " 2 null   0 0 0\n";
		c.add(Calendar.MONTH, 2);
		assertEquals(rows + date(c) + " 2 null   0 1 0\n", entries(2));
		// yearly, from 1 January last year
		String year = day(0).substring(0, 4);
		int y = Integer.parseInt(year);
		db.batchInsertion(3, -1, 3, "", (y - 1) + "0101", 0, "", 1, 1, 3, 0);
		// 1 January last year, then this year's 1 January, which can never be after today, then
		// next year's as the pending row.
		assertEquals((y - 1) + "0101 3 null   0 0 0\n" + y + "0101 3 null   0 0 0\n"
				+ (y + 1) + "0101 3 null   0 1 0\n", entries(3));
		// a start after today is only the pending row
		db.batchInsertion(4, -1, 4, "", day(1), 0, "", 1, 1, 1, 0);
		assertEquals(day(1) + " 4 null   0 1 0\n", entries(4));
		db.close();
	}

	@Test
	public void zeroAmountOrNoAccountIsRefused() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		click(home, R.id.addExpBtn);
		AddTransaction add = next(home);
		calc(add);

		// The amount is checked first: zero is marked Required and the form stays open.
		click(add, R.id.saveBtn);
		assertEquals("Required", ((TextView) add.findViewById(R.id.amountTV)).getError().toString());
		assertFalse(add.isFinishing());

		click(add, R.id.amountLay);
		calc(add, R.id.btnSeven);
		// Once 7 is entered, the next refusal is for the missing account.
		click(add, R.id.saveBtn);
		assertEquals("Required", ((TextView) add.findViewById(R.id.accountTV)).getError().toString());
		assertFalse(add.isFinishing());
		// Neither attempt wrote a row.
		assertEquals("", entries(1));
	}

	@Test
	public void calculatorGoesOnAfterDivisionByZeroAndABackspacedSign() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		click(home, R.id.addExpBtn);
		AddTransaction add = next(home);
		// 8 / 0 shows 0 when + is pressed, and the second + goes on from that 0
		calc(add, R.id.btnEight, R.id.btnDivide, R.id.btnZero, R.id.btnPlus, R.id.btnPlus, R.id.btnThree, R.id.btnEqual);
		assertEquals("3", ((TextView) add.findViewById(R.id.amountTV)).getText().toString());

		// backspace on "-5" leaves 0, so the next digit starts afresh
		click(add, R.id.amountLay);
		calc(add, R.id.btnClear, R.id.btnFive, R.id.negBalBtn, R.id.btnBS, R.id.btnSeven);
		assertEquals("7", ((TextView) add.findViewById(R.id.amountTV)).getText().toString());
	}

	@Test
	public void categoryDialogClosedBeforeItsListIsDrawn() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		click(home, R.id.addExpBtn);
		AddTransaction add = next(home);
		calc(add, R.id.btnFive);
		// From here the queued background tasks wait in held and run only when the test runs them,
		// which lets the dialog close partway through loading.
		holdTasks();
		click(add, R.id.catLay);
		held.remove(0).run(); // the categories are read, and drawing them waits
		((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("CategoryFragment")).dismiss();
		add.getSupportFragmentManager().executePendingTransactions();
		runHeld();

		// Opening the dialog again still loads it, and its first row can be picked.
		click(add, R.id.catLay);
		runHeld();
		click(rows(add, "CategoryFragment", R.id.cat_row).getChildAt(0));
		assertEquals("Bills", ((TextView) add.findViewById(R.id.categoryTV)).getText().toString());
	}

	@Test
	public void editAndDeleteEntriesFromTheExpenseList() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		// Two expenses on account 1 in category 1, which entries reads back as Food.
		db.insertExpense(8, 1, 1, "Cafe", day(0), 0, "", 0, 1, 0, 0);
		db.insertExpense(3, 1, 1, "Bus", day(0), 0, "", 0, 1, 0, 0);
		db.close();
		click(home, R.id.expLay);
		ListActivity list = next(home);

		click(row(list, "Cafe"));
		AddTransaction edit = next(list);
		assertEquals("8", text(edit.findViewById(R.id.amountTV)).trim());
		click(edit, R.id.amountLay);
		calc(edit, R.id.btnClear, R.id.btnNine);
		// editBtn saves over the same row: Cafe keeps its place and only its amount becomes 9.
		click(edit, R.id.editBtn);
		assertTrue(edit.isFinishing());
		assertEquals(day(0) + " 9 Food Cafe  0 0 0\n" + day(0) + " 3 Food Bus  0 0 0\n", entries(1));

		click(home, R.id.expLay);
		list = next(home);
		click(row(list, "Bus"));
		AddTransaction delete = next(list);
		click(delete, R.id.deleteBtn);
		// ok() accepts the confirmation, and only Cafe is left.
		ok();
		assertTrue(delete.isFinishing());
		assertEquals(day(0) + " 9 Food Cafe  0 0 0\n", entries(1));
	}

	@Test
	public void editRecurringEntryFromFutureTabMovedIntoThePast() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		db.insertExpense(6, 1, 1, "Gym", day(7), 0, "", 1, 1, 1, 0);
		db.close();
		click(home, R.id.expLay);
		ListActivity list = next(home);
		// The future tab lists entries dated after today, which is where Gym's single pending row
		// appears.
		click(list, R.id.futureLay);

		click(row(list, "Gym"));
		AddTransaction edit = next(list);
		assertTrue(((CheckBox) edit.findViewById(R.id.repeatCheck)).isChecked());
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -14);
		// Moving the start two weeks back expands the series again: -14, -7 and today become plain
		// rows, and +7 stays the pending one.
		pickDate(edit, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		click(edit, R.id.editBtn);
		assertEquals(day(-14) + " 6 Food Gym  0 0 0\n" + day(-7) + " 6 Food Gym  0 0 0\n"
				+ day(0) + " 6 Food Gym  0 0 0\n" + day(7) + " 6 Food Gym  0 1 0\n", entries(1));
	}

	/**
	 * The view with this id inside the dialog of the fragment with this tag.
	 */
	private static ViewGroup rows(AppCompatActivity a, String tag, int id) {
		return (ViewGroup) dialog(a, tag).findViewById(id);
	}

	/** Adds a line to the open NotesFragment list and picks it. */
	private static void pickNewNote(AppCompatActivity a, String note) {
		// The list starts empty, so the line just added is row 0, and tapping it picks it for the
		// form.
		ViewGroup notes = rows(a, "NotesFragment", R.id.catListLay);
		((EditText) notes.findViewById(R.id.noteET)).setText(note);
		click(notes.findViewById(R.id.addNoteBtn));
		click(((ViewGroup) notes.findViewById(R.id.cat_row)).getChildAt(0));
	}

	/**
	 * month is zero-based as in Calendar, so Calendar.FEBRUARY is 1.
	 */
	private static void pickDate(AppCompatActivity a, int year, int month, int dayOfMonth) {
		click(a, R.id.dateLay);
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager()
				.findFragmentByTag("Date Picker")).getDialog();
		// updateDate followed by the OK button hands the chosen day to the form the same way a
		// user tap would.
		picker.updateDate(year, month, dayOfMonth);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static View row(ListActivity list, String payee) {
		ViewGroup rows = list.findViewById(R.id.exp_row);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Matches rows whose text begins with the payee, and the first match wins.
			if (text(rows.getChildAt(i)).startsWith(payee)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError(payee + " not in " + text(rows));
	}

	private static String date(Calendar c) {
		// The same yyyyMMdd form as the stored exp_date, for example 20240229.
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
	}

	/** The account's entries, oldest first: date amount category payee note income repeat cleared. */
	private static String entries(int accId) {
		ExpensoDB db = db();
		Cursor c = db.fetchAllRecordsByAcc(accId, null, null);
		StringBuilder out = new StringBuilder();
		String[] columns = {"exp_date", "exp_amount", "category_name", "exp_payee_name", "exp_note",
				"exp_is_debit", "exp_is_repeat", "exp_is_cleared"};
		while (c.moveToNext()) {
			for (String column : columns) {
				// A NULL column comes back as null and is appended as "null", as in the recurring
				// rows with no category. An empty note adds nothing, which leaves two spaces in
				// the line.
				out.append(c.getString(c.getColumnIndexOrThrow(column))).append(column.equals("exp_is_cleared") ? "\n" : " ");
			}
		}
		c.close();
		db.close();
		return out.toString();
	}
}
