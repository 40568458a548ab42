package com.zenberia.expmngr;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Helpers of the budget, report, statistics, category and notes tests: list rows, stored rows. */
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

	/** More > {@code name}. */
	static <T extends Activity> T more(HomeActivity home, int name) throws Exception {
		click(home, R.id.moreTV);
		MoreActivity more = next(home);
		click(row(more.findViewById(R.id.cat_row), more.getString(name)));
		return next(more);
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
}
