/*
 * Checks the three More lists kept by ManageNotes (payee, payer and notes) by adding and deleting
 * entries there and reading what AddTransaction's NotesFragment dialog offers. add() types into
 * the note field and taps the add button. offered() opens a fresh AddTransaction from a dashboard
 * button and returns the text of the dialog opened by the given list button.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

/** Job 17: payees, payers and notes kept in More's lists (ManageNotes) and offered when adding an entry. */
public class NotesTest extends ListRowTest {

	static void add(ManageNotes notes, String text) {
		((EditText) notes.findViewById(R.id.noteET)).setText(text);
		click(notes, R.id.addNoteBtn);
	}

	/** The list AddTransaction (opened by the dashboard button {@code button}) offers under {@code list}. */
	static String offered(HomeActivity home, int button, int list) throws Exception {
		click(home, button);
		AddTransaction add = next(home);
		click(add, list);
		return text(dialog(add, "NotesFragment"));
	}

	@Test
	public void payeeAddedIsOfferedAndDeletedIsGone() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ManageNotes payees = more(home, R.string.payee);
		assertTrue(text(payees).contains(payees.getString(R.string.payee)));
		// Input of only spaces stores nothing. A real entry is listed and leaves the field empty.
		add(payees, "  ");
		assertEquals(0, db().fetchAllNotes(0).getCount());
		add(payees, "Grocer");
		assertTrue(text(payees).contains("Grocer"));
		assertEquals("", ((EditText) payees.findViewById(R.id.noteET)).getText().toString());

		click(home, R.id.addExpBtn);
		AddTransaction add = next(home);
		click(add, R.id.morePayeeBtn);
		// Picking a row in the dialog copies its text into the payee field.
		click(row(dialog(add, "NotesFragment"), "Grocer"));
		assertEquals("Grocer", ((EditText) add.findViewById(R.id.payeeET)).getText().toString());

		// row() climbs to the row's clickable parent, and the delete button is found inside it.
		click(row(payees.findViewById(R.id.cat_row), "Grocer").findViewById(R.id.deleteBtn));
		assertEquals(0, db().fetchAllNotes(0).getCount());
		// After the delete the row is gone from both the stored list and the screen, and a new
		// expense screen no longer offers it.
		assertNull(row(payees.findViewById(R.id.cat_row), "Grocer"));
		assertFalse(offered(home, R.id.addExpBtn, R.id.morePayeeBtn).contains("Grocer"));
	}

	@Test
	public void payersAndNotesAreSeparateLists() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		ManageNotes payers = more(home, R.string.payer);
		add(payers, "Boss");
		ManageNotes notes = more(home, R.string.manage_notes);
		assertTrue(text(notes).contains(notes.getString(R.string.notes)));
		assertFalse(text(notes).contains("Boss"));
		add(notes, "Lunch");

		// The income screen's payee button shows payers, and the expense screen's notes button
		// shows notes. Neither list holds the other's entry.
		String offered = offered(home, R.id.addIncBtn, R.id.morePayeeBtn);
		assertTrue(offered.contains("Boss"));
		assertFalse(offered.contains("Lunch"));
		offered = offered(home, R.id.addExpBtn, R.id.moreNotesBtn);
		assertTrue(offered.contains("Lunch"));
		assertFalse(offered.contains("Boss"));

		// a tapped row closes the screen
		click(row(payers.findViewById(R.id.cat_row), "Boss"));
		assertTrue(payers.isFinishing());
	}
}
