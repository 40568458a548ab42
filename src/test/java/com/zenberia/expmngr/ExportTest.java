/*
 * Tests the export screen reached from Home, then More, then the More list's third row. The setup
 * seeds a Savings account and four entries. Each test then drives the spinners and date pickers,
 * and checks the .xls written to Expense_Manager/Export, the intent that shares or mails it, and
 * the cells read back with jxl. Real spinner selection is switched on before each test and off
 * after it, so other test classes keep Robolectric's default spinners.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

/** Job 18: More > Export writes one account's entries for a period to an .xls and shares or mails it. */
public class ExportTest extends AppTest {

	static final String MONTH = GlobalConfig.getCurrentMonth();
	/**
	 * yyyyMM of the month before the current one.
	 */
	static final String LAST_MONTH = day(0, -1).substring(0, 6);
	File exportDir = new File(Environment.getExternalStorageDirectory(), "Expense_Manager/Export");
	ExportPopup export;

	/**
	 * More > Export sends no ACC_NAME, so ExportPopup calls setSelection(-1) on its account spinner:
	 * a device ignores that, Robolectric's default spinner hands -1 to the listener. Real spinners
	 * select as a device does.
	 */
	@Before
	public void openExport() throws Exception {
		// Set before any screen is built, so the export screen's spinners behave like a device's.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// FileProvider keeps the storage root it read first, and each test has a folder of its own.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// Mounted storage and write permission let the export write. The third test takes both
		// away.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		// A second account whose entry must stay out of exports of the default account.
		int savings = (int) db.insertAccount("Savings", 0, db.getLastRecordedAccountOrder_PLUS_ONE(), "#43A047", 0, 0);
		// 12.50 for Food on the 2nd and 100 with no category (-1, shown as Uncategorized) on the
		// 1st. Then 5 on last month's 15th, and 7 in Savings.
		db.insertExpense(12.5f, 1, 1, "Grocer", MONTH + "02", 0, "Weekly shop", 0, 0, 0, 0);
		db.insertExpense(100, -1, 1, "Boss", MONTH + "01", 1, "Pay", 0, 0, 0, 0);
		db.insertExpense(5, 1, 1, "Old", LAST_MONTH + "15", 0, "", 0, 0, 0, 0);
		db.insertExpense(7, 1, savings, "Other", MONTH + "01", 0, "", 0, 0, 0, 0);
		db.close();
		click(home, R.id.moreTV);
		MoreActivity more = next(home);
		click(((ViewGroup) more.findViewById(R.id.cat_row)).getChildAt(2));
		export = next(more);
	}

	@Test
	public void shareWritesTheAccountsMonthInTheChosenDateFormat() throws Exception {
		// Format 4 writes dates as yyyy-MM-dd, as the expected cells show.
		select(R.id.date_format_spinner, 4);
		click(export, R.id.export_share);

		// The file name comes from the account name with an underscore for its space, plus today's
		// month name and year.
		String name = "Personal_expense_" + new SimpleDateFormat("MMMM_yyyy").format(new Date()) + ".xls";
		assertArrayEquals(new String[] {name}, exportDir.list());
		Intent share = shadowOf(export).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("application/xls", share.getType());
		assertEquals(name, share.getStringExtra(Intent.EXTRA_SUBJECT));
		// Shared through the FileProvider authority and its export path, not as a file path.
		assertEquals("content://com.zenberia.expmngr/export/" + name,
				share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		String m = MONTH.substring(0, 4) + "-" + MONTH.substring(4);
		// Rows are sorted by date, and income goes in the fifth column. Last month's entry and the
		// Savings entry are left out.
		assertEquals("Date|Payee/Payer|Category|Expenses|Income|Notes\n"
				+ m + "-01|Boss|Uncategorized||100.00|Pay\n"
				+ m + "-02|Grocer|Food|12.50||Weekly shop\n", sheet(new File(exportDir, name)));
	}

	@Test
	public void sendMailsACustomRangeAndIgnoresAFromDateAfterTheEnd() throws Exception {
		// Date option 3 enables the custom from and to pickers.
		select(R.id.date_spinner, 3);
		pick(R.id.fromlay, LAST_MONTH, 10);
		pick(R.id.tolay, LAST_MONTH, 20);
		// A from date of the 25th is later than the 20th end, so it is ignored and the from date
		// stays the 10th.
		pick(R.id.fromlay, LAST_MONTH, 25);
		assertEquals(GlobalConfig.getSelectedDateFormat(export, LAST_MONTH + "10", 0),
				((TextView) export.findViewById(R.id.fromDate)).getText().toString());
		click(export, R.id.export_send);

		File file = new File(exportDir, "Personal_expense_Custom_date_range.xls");
		Intent chooser = shadowOf(export).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mailto selector limits the chooser to mail apps.
		assertEquals("mailto", mail.getSelector().getData().getScheme());
		assertEquals("content://com.zenberia.expmngr/export/" + file.getName(),
				mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		// Of the seeded entries, only last month's 15th falls between the 10th and the 20th.
		assertEquals("Date|Payee/Payer|Category|Expenses|Income|Notes\n"
				+ GlobalConfig.getSelectedDateFormat(export, LAST_MONTH + "15", 0) + "|Old|Food|5.00||\n", sheet(file));
	}

	@Test
	public void nothingToExportNoPermissionOrNoStorageWritesNoFile() throws Exception {
		select(R.id.acc_spinner, 1);
		select(R.id.date_spinner, 1);
		click(export, R.id.export_share);
		// This account and period produce the failure toast instead of a file.
		assertEquals(".xls file not created, something wrong.", ShadowToast.getTextOfLatestToast());

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(R.id.date_spinner, 0);
		click(export, R.id.export_share);
		// Without the permission the screen asks for it instead of writing.
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(export).getLastRequestedPermission().requestedPermissions);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(export, R.id.export_send);
		assertEquals(export.getString(R.string.sdcard_not_mounted), ShadowToast.getTextOfLatestToast());
		// None of the three attempts left a file in the folder.
		assertArrayEquals(new String[0], exportDir.list());
	}

	@After
	public void defaultSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private void select(int spinner, int position) {
		((Spinner) export.findViewById(spinner)).setSelection(position);
		// Idles the looper so the selection listener runs before the next step.
		ShadowLooper.idleMainLooper();
	}

	/** Picks a day of a yyyyMM month in the date picker the layout opens. */
	private void pick(int layout, String month, int day) {
		click(export, layout);
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) export.getSupportFragmentManager()
				.findFragmentByTag("Date Picker")).getDialog();
		// DatePicker months count from 0, so a yyyyMM of 202403 becomes year 2024 and month 2.
		picker.updateDate(Integer.parseInt(month.substring(0, 4)), Integer.parseInt(month.substring(4)) - 1, day);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Every cell of the first sheet, a row a line, cells split by "|". */
	private static String sheet(File file) throws Exception {
		Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
		StringBuilder out = new StringBuilder();
		for (int row = 0; row < sheet.getRows(); row++) {
			// Six columns are read, and the export writes six header cells.
			for (int col = 0; col < 6; col++) {
				out.append(sheet.getCell(col, row).getContents()).append(col < 5 ? "|" : "\n");
			}
		}
		return out.toString();
	}
}
