package com.zenberia.expmngr;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

/** "Three slips" c: the date format chosen in Export is the one the other screens read. */
public class DateFormatTest extends AppTest {

	@Test
	public void formatChosenInExportShowsOnTheDashboardWeek() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		// More > Export sends no ACC_NAME, and ExportPopup then calls setSelection(-1) on its
		// account spinner: a device ignores that, Robolectric's spinner reports position -1 to the
		// listener, which throws. So Export is opened here with an account name.
		ExportPopup export = start(ExportPopup.class,
				new Intent(home, ExportPopup.class).putExtra("ACC_NAME", "Personal expense"));
		((Spinner) export.findViewById(R.id.date_format_spinner)).setSelection(4);

		home = start(HomeActivity.class);
		click(home, R.id.monthTV);
		item(0);
		String week = ((TextView) home.findViewById(R.id.monthTV)).getText().toString();
		assertTrue(week, week.matches("\\d{4}-\\d\\d-\\d\\d - \\d{4}-\\d\\d-\\d\\d"));
	}
}
