/*
 * Tests the category screens opened from More, for both the expense list and the income list. Icon
 * picking is driven by replaying the started-for-result intent into IconGridActivity and handing
 * its result back to AddCategory. The colour is set through the picker's seek bars. Stored rows
 * are checked through the database cursors.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 16: expense and income categories, listed, added with a picked icon and colour, edited, deleted. */
public class CategoryTest extends ListRowTest {

	/**
	 * Collects seek bars depth-first in layout order, so indexes 0, 1 and 2 are the picker's first
	 * three bars. The stored #123456 shows them to be red, green and blue.
	 */
	static void bars(View view, List<SeekBar> out) {
		if (view instanceof SeekBar) {
			out.add((SeekBar) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				bars(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * The cursor is moved to the first row, so the name must exist for the reads that follow to
	 * work.
	 */
	static Cursor stored(ExpensoDB db, String name) {
		Cursor c = db.isCategoryExist(name);
		c.moveToFirst();
		return c;
	}

	@Test
	public void newCategoryKeepsPickedIconAndColour() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		CategoryList list = more(home, R.string.exp_categories);
		click(list, R.id.addBtn);
		AddCategory add = next(list);
		EditText name = add.findViewById(R.id.categoryTV);
		click(add, R.id.saveBtn);
		// An empty name stops the save with an error on the field.
		assertNotNull(name.getError());

		click(add, R.id.icon);
		// The picker is started by hand from the intent AddCategory sent, and its result is fed
		// back, so both ends of the result exchange are exercised.
		Intent pickIcon = shadowOf(add).getNextStartedActivityForResult().intent;
		IconGridActivity icons = start(IconGridActivity.class, pickIcon);
		GridView grid = icons.findViewById(R.id.iconGrid);
		// Position 7 is stored as icon 7, and the list later draws it from caticon7.
		grid.performItemClick(null, 7, 7);
		assertEquals(Activity.RESULT_OK, shadowOf(icons).getResultCode());
		shadowOf(add).receiveResult(pickIcon, Activity.RESULT_OK, shadowOf(icons).getResultIntent());

		click(add, R.id.fillColorView);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		List<SeekBar> rgb = new ArrayList<SeekBar>();
		bars(picker.getWindow().getDecorView(), rgb);
		// 0x12, 0x34 and 0x56 make up the stored colour #123456.
		rgb.get(0).setProgress(0x12);
		rgb.get(1).setProgress(0x34);
		rgb.get(2).setProgress(0x56);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));

		name.setText("Pets");
		click(add, R.id.saveBtn);
		assertTrue(add.isFinishing());
		Cursor pets = stored(db(), "Pets");
		assertEquals("#123456", pets.getString(pets.getColumnIndexOrThrow("category_color")));
		assertEquals(7, pets.getInt(pets.getColumnIndexOrThrow("category_icon")));
		// Added from the expense list, so the income flag is 0.
		assertEquals(0, pets.getInt(pets.getColumnIndexOrThrow("category_is_inc")));

		// Restarted with the same intent so the list reloads from the database.
		list = start(CategoryList.class, list.getIntent());
		ImageButton icon = row(list.findViewById(R.id.cat_row), "Pets").findViewById(R.id.colorView);
		assertEquals(R.drawable.caticon7, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void incomeCategoryAddEditDelete() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ExpensoDB db = db();
		int salary = catId(db, "Salary");
		entry(db, 100, salary, 1, day(0), 1, "");
		// A Salary entry and a month-cycle budget give the delete something to clean up.
		db.insertBudget(salary, 50, 1);
		CategoryList list = more(home, R.string.income_categories);
		assertTrue(text(list).contains("Salary"));
		// The income list leaves out expense categories such as Food.
		assertFalse(text(list).contains("Food"));

		click(list, R.id.addBtn);
		AddCategory add = next(list);
		((EditText) add.findViewById(R.id.categoryTV)).setText("Bonus");
		click(add, R.id.saveBtn);
		Cursor bonus = stored(db, "Bonus");
		// A category added from the income list is stored with the flag set to 1.
		assertEquals(1, bonus.getInt(bonus.getColumnIndexOrThrow("category_is_inc")));

		click(row(list.findViewById(R.id.cat_row), "Salary"));
		add = next(list);
		EditText name = add.findViewById(R.id.categoryTV);
		assertEquals("Salary", name.getText().toString());
		name.setText("Wages");
		click(add, R.id.editBtn);
		Cursor wages = stored(db, "Wages");
		// Renaming updates the same row, so the id stays that of Salary.
		assertEquals(salary, wages.getInt(wages.getColumnIndexOrThrow("category_id")));
		assertEquals("#2E7D32", wages.getString(wages.getColumnIndexOrThrow("category_color")));

		list = start(CategoryList.class, list.getIntent());
		click(row(list.findViewById(R.id.cat_row), "Wages"));
		add = next(list);
		click(add, R.id.deleteBtn);
		ok();
		// Deleting removes the category and its budget, but keeps its entry, whose category
		// becomes -1.
		assertEquals(0, db.getCatNameById("" + salary).getCount());
		assertEquals(0, db.fetchBudgetRecord(1).getCount());
		Cursor moved = db.fetchAllRecordsByAcc(1, day(0), day(0));
		moved.moveToFirst();
		assertEquals(-1, moved.getInt(moved.getColumnIndexOrThrow("exp_cat")));
	}
}
