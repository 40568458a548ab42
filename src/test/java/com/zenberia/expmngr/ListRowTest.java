package com.zenberia.expmngr;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Helpers of the budget, report, statistics, category and notes tests: list rows, dates, stored rows. */
abstract class ListRowTest extends AppTest {

	/** The tappable row under {@code root} that shows {@code label}, or null. */
	static View row(View root, String label) {
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(label)) {
			View v = root;
			while (!v.hasOnClickListeners()) {
				v = (View) v.getParent();
			}
			return v;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = row(((ViewGroup) root).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view of the dialog fragment {@code activity} shows under {@code tag}. */
	static View dialog(FragmentActivity activity, String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	static ExpensoDB db() {
		return new ExpensoDB(RuntimeEnvironment.getApplication()).open();
	}

	static int catId(ExpensoDB db, String name) {
		Cursor c = db.isCategoryExist(name);
		c.moveToFirst();
		return c.getInt(c.getColumnIndexOrThrow("category_id"));
	}

	/** Stores an expense (isIncome 0) or an income (1) of account {@code acc}. */
	static void entry(ExpensoDB db, float amount, int cat, int acc, String date, int isIncome, String payee) {
		db.insertExpense(amount, cat, acc, payee, date, isIncome, "", 0, 0, 0, 1);
	}

	/** Today moved by {@code days} days, then by {@code months} months, as yyyyMMdd. */
	static String day(int days, int months) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.add(Calendar.MONTH, months);
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
	}

	static String day(int days) {
		return day(days, 0);
	}
}
