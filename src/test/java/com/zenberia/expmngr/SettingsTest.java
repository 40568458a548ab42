/*
 * Drives the preferences of SettingsActivity and checks what it stores in "myPref" and shows
 * again, how the dashboard and a new entry follow it, and backup to and restore from the Backups
 * folder. settings() must be called on each new settings activity first, because it stores the
 * SettingsFragment that pref() and click(int) search. Before each test, storage is mounted and
 * both storage permissions are granted. The last test denies them to check how backup and restore
 * ask for access.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/** Job 15: the settings screen, its defaults as new entries read them, and backup / restore. */
public class SettingsTest extends AppTest {

	static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
	SettingsFragment fragment;
	/**
	 * The folder the backup writes to and restore lists from.
	 */
	File backups = new File(Environment.getExternalStorageDirectory(), "Expense_Manager/Backups");

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, READ);
	}

	@Test
	public void defaultAccountClearedAndCurrencyApplyToTheNextNewEntry() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		long savings = db.insertAccount("Savings", 0, db.getLastRecordedAccountOrder_PLUS_ONE(), "#43A047", 0, 0);
		click(home, R.id.settingsBtn);
		SettingsActivity settings = settings(next(home));

		// The default-account item opens AccountActivity, and tapping the Savings row finishes it.
		click(R.string.default_acc);
		AccountActivity accounts = next(settings);
		ViewGroup rows = accounts.findViewById(R.id.acc_row);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (text(rows.getChildAt(i)).startsWith("Savings")) {
				click(rows.getChildAt(i));
			}
		}
		assertTrue(accounts.isFinishing());
		// The finished screen's result is handed to settings by hand, and with it the summary
		// comes to read Savings.
		shadowOf(settings).receiveResult(accounts.getIntent(), shadowOf(accounts).getResultCode(),
				shadowOf(accounts).getResultIntent());
		assertEquals("Savings", pref(R.string.default_acc).getSummary());
		click(R.string.cleared);
		// The manual currency item stays disabled until the phone currency is unticked.
		assertFalse(pref(R.string.set_currency_manually).isEnabled());
		click(R.string.use_phone_currency);
		click(R.string.set_currency_manually);
		AlertDialog currencies = ShadowAlertDialog.getLatestAlertDialog();
		// Ticks the third currency in the list, which the new expense then shows as £.
		currencies.getListView().setItemChecked(2, true);
		click(currencies.getButton(DialogInterface.BUTTON_POSITIVE));

		click(home, R.id.addExpBtn);
		AddTransaction add = next(home);
		assertEquals("£", text(add.findViewById(R.id.currSymbolTV)).trim());
		assertEquals("Savings", ((TextView) add.findViewById(R.id.accountTV)).getText().toString());
		// The new expense takes the default account, the cleared default and the currency. Saving
		// the 7 typed on its keypad stores one cleared row for Savings.
		assertTrue(((CheckBox) add.findViewById(R.id.cleardCheck)).isChecked());
		calc(add, R.id.btnSeven);
		click(add, R.id.saveBtn);
		Cursor c = db.fetchAllRecordsByAcc((int) savings, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(7, c.getFloat(c.getColumnIndexOrThrow("exp_amount")), 0);
		assertEquals(1, c.getInt(c.getColumnIndexOrThrow("exp_is_cleared")));
		c.close();
		db.close();

		// Unticking both goes back to no default account and the phone's currency.
		click(R.string.default_acc);
		click(R.string.use_phone_currency);
		// -1 is what is stored both for no default account and for no manual currency.
		assertEquals(-1, prefs().getInt("DEFAULT_ACC_ID", 0));
		assertEquals(fragment.getString(R.string.select_acc), pref(R.string.default_acc).getSummary());
		assertEquals(-1, prefs().getInt("CurrencyIndex", 0));
		assertFalse(pref(R.string.set_currency_manually).isEnabled());
	}

	@Test
	public void generalOptionsAreStoredAndShownAgainAndTheDashboardFollowsThem() throws Exception {
		start(HomeActivity.class);
		ExpensoDB db = db();
		db.insertBudget(1, 30, 0);
		db.insertBudget(2, 100, 1);
		db.close();
		settings(start(SettingsActivity.class));
		// Takes item 1 for square icons and for Monday as the first day, and item 0 of budget for
		// weekly.
		click(R.string.select_icon_shape);
		item(1);
		click(R.string.first_day_of_week);
		item(1);
		click(R.string.hide_closed_accounts);
		click(R.string.budget);
		item(0);

		SharedPreferences prefs = prefs();
		assertFalse(prefs.getBoolean("ICON_SHAPE_CIRCLE", true));
		assertEquals(1, prefs.getInt("firstDayOfWeek", 0));
		assertTrue(prefs.getBoolean("HIDE_CLOSED_ACCOUNT", false));
		assertEquals(0, prefs.getInt("BUDGET_VAL", 1));
		settings(start(SettingsActivity.class));
		assertEquals("Square", pref(R.string.select_icon_shape).getSummary());
		assertEquals("Monday", pref(R.string.first_day_of_week).getSummary());
		assertTrue(((android.preference.CheckBoxPreference) pref(R.string.hide_closed_accounts)).isChecked());
		assertTrue(pref(R.string.budget).getSummary().toString().contains("Weekly"));

		HomeActivity home = start(HomeActivity.class);
		// With the weekly budget, the dashboard total reads 30.00, the amount of the first budget
		// stored above.
		assertEquals("30.00", text(home.findViewById(R.id.budgetTotal)).trim());
		click(home, R.id.monthTV);
		// Item 0 of the period menu switches to a week. The first half of the label, in MMM
		// dd-yyyy form, must fall on a Monday.
		item(0);
		String week = ((TextView) home.findViewById(R.id.monthTV)).getText().toString();
		Calendar first = Calendar.getInstance();
		first.setTime(new SimpleDateFormat("MMM dd-yyyy").parse(week.split(" - ")[0]));
		assertEquals(Calendar.MONDAY, first.get(Calendar.DAY_OF_WEEK));
	}

	@Test
	public void backupKeepsTheChosenCountAndRestoreBringsBackADeletedEntry() throws Exception {
		ExpensoDB db = db();
		long id = db.insertExpense(9, -1, 1, "Baker", GlobalConfig.getCurrentDate(), 0, "", 0, 0, 0, 0);
		db.close();
		backups.mkdirs();
		for (int i = 0; i < 2; i++) {
			File old = new File(backups, "old" + i + "_ExpensoDB");
			old.createNewFile();
			// Modified times of 1,000,000 and 2,000,000 ms make old1 the newer of the two files.
			old.setLastModified(1000000L * (i + 1));
		}
		settings(start(SettingsActivity.class));
		click(R.string.keep_no_of_backup);
		// Item 2 keeps two backups, and the summary ends with that count.
		item(2);
		assertTrue(pref(R.string.keep_no_of_backup).getSummary().toString().endsWith(": 2"));

		click(R.string.backup_db);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backup Database Completed"));
		String[] names = backups.list();
		Arrays.sort(names);
		// After the new backup only two files remain, old1_ExpensoDB among them.
		assertEquals(2, names.length);
		assertEquals("old1_ExpensoDB", names[1]);

		db = db();
		db.deleteExpense("" + id);
		db.close();
		click(R.string.restore_db);
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// names[0] is the other remaining file. Restoring it after the expense is deleted brings
		// the row back.
		int pick = Arrays.asList(list.getItems()).indexOf(names[0]);
		list.clickOnItem(pick);
		ok();
		assertEquals("Restore Database Completed.", ShadowToast.getTextOfLatestToast());
		db = db();
		Cursor c = db.fetchAllRecordsByAcc(1, null, null);
		assertEquals(1, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void backupAndRestoreAskForStorageAndNeedItMounted() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE, READ);
		SettingsActivity settings = settings(start(SettingsActivity.class));
		click(R.string.backup_db);
		// With write access denied, backup only asks for it and creates no folder.
		assertArrayEquals(new String[] {WRITE}, shadowOf(settings).getLastRequestedPermission().requestedPermissions);
		assertFalse(backups.exists());

		// Once refused, restore explains why before it asks.
		shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
		click(R.string.restore_db);
		// ok() closes the explanation, after which read access is requested.
		ok();
		assertArrayEquals(new String[] {READ}, shadowOf(settings).getLastRequestedPermission().requestedPermissions);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
		click(R.string.restore_db);
		// With read access granted but no Backups folder, restore shows a message instead of a
		// list.
		assertEquals(fragment.getString(R.string.no_backup_files),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(R.string.backup_db);
		// Write access is still denied here, yet unmounted storage answers with its own toast.
		assertEquals(fragment.getString(R.string.sdcard_not_mounted), ShadowToast.getTextOfLatestToast());
	}

	private SettingsActivity settings(Activity settings) {
		// The fragment fills android.R.id.content.
		fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		return (SettingsActivity) settings;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("myPref", 0);
	}

	/** The preference the screen shows with this title. */
	private Preference pref(int title) {
		return find(fragment.getPreferenceScreen(), fragment.getString(title));
	}

	/**
	 * Searches depth first. A group that holds a matching child returns that child before its own
	 * title is tested, and null comes back when nothing matches.
	 */
	private static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			Preference found = p instanceof PreferenceGroup ? find((PreferenceGroup) p, title) : null;
			if (found != null || title.equals(p.getTitle())) {
				return found != null ? found : p;
			}
		}
		return null;
	}

	private void click(int title) {
		// Idling the main looper runs what the click posted before the test goes on.
		pref(title).performClick(fragment.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}
}
