package com.zenberia.expmngr;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the account, ledger, transfer and calendar tests. */
public abstract class AccountScreens extends AppTest {

	/** The default account the first start seeds. */
	static final int DEFAULT_ACC = 1;
	static final String TODAY = GlobalConfig.getCurrentDate();
	static final String MONTH = TODAY.substring(0, 6);
	HomeActivity home;
	ExpensoDB db;

	@Before
	public void startHome() {
		home = start(HomeActivity.class);
		db = db();
	}

	long account(String name, float initial) {
		return db.insertAccount(name, initial, db.getLastRecordedAccountOrder_PLUS_ONE(), "#72C0EC", 0, 0);
	}

	long entry(long acc, float amount, int isIncome, String date, String payee) {
		return db.insertExpense(amount, -1, (int) acc, payee, date, isIncome, "", 0, 0, 0, 0);
	}

	AccountActivity accounts() throws Exception {
		click(home, R.id.accLay);
		return next(home);
	}

	/** The row of the accounts list (activity or dialog) that names this account. */
	static View row(View list, String name) {
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.acc_row);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView tv = (TextView) rows.getChildAt(i).findViewById(R.id.accName);
			if (tv != null && tv.getText().toString().equals(name)) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps the account in the shown account dialog. */
	static void pick(FragmentActivity activity, String name) {
		click(row(dialog(activity, "AccountFragment"), name));
	}

	/** The query's rows, columns joined by "," and rows by ";". */
	static String sql(String query) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath(ExpensoDB.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = d.rawQuery(query, null);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				out.append(i == 0 ? (c.isFirst() ? "" : ";") : ",").append(c.getString(i));
			}
		}
		c.close();
		d.close();
		return out.toString();
	}

	/** Fails unless text holds the parts in this order. */
	static void assertOrder(String text, String... parts) {
		int at = 0;
		for (String part : parts) {
			at = text.indexOf(part, at);
			if (at < 0) {
				throw new AssertionError("no \"" + part + "\" in order in:\n" + text);
			}
			at += part.length();
		}
	}
}
