/*
 * Exercises the passcode lock and its setup through the "myPref" preferences. There,
 * IS_PASSWORD_SETUP and PASSCODE turn the lock on, and SEC_Q and SEC_A hold the security question.
 * locked() writes those keys before the dashboard is built, so the dashboard finishes in onCreate
 * and starts PasswordActivity, which the tests drive with type() on its digit buttons. Setup runs
 * from More to PasscodeScreen, then PasswordActivity and ConfirmPasswordActivity, and a mismatch
 * at the confirm step sends back to the first entry screen.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2 and 3: the passcode lock and its setup. */
public class PasscodeTest extends AppTest {

	/**
	 * Indexed by digit, so KEYS[3] is btn3.
	 */
	static final int[] KEYS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
			R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9 };

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("myPref", 0);
	}

	static void type(Activity screen, String digits) {
		for (char d : digits.toCharArray()) {
			// d - '0' maps '0' to '9' onto 0 to 9. Any other character gives an index outside the
			// array and throws.
			click(screen, KEYS[d - '0']);
		}
	}

	static boolean shows(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Starts the locked dashboard: it finishes in onCreate, so Android runs no onStart or onResume. */
	static HomeActivity startLocked() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
		assertTrue(home.isFinishing());
		return home;
	}

	/** Starts the dashboard with the lock on and returns the passcode screen it sends to. */
	static PasswordActivity locked() throws Exception {
		// commit() writes at once, so the dashboard reads the lock as on when it is created.
		prefs().edit().putBoolean("IS_PASSWORD_SETUP", true).putString("PASSCODE", "1234").commit();
		return next(startLocked());
	}

	@Test
	public void lockOpensOnRightDigitsOnly() throws Exception {
		PasswordActivity lock = locked();
		assertTrue(text(lock).contains("Enter your passcode"));
		// Four digits make a full attempt. The wrong one shows the message, starts nothing and
		// empties the first field.
		type(lock, "1243");
		assertTrue(shows(lock, R.id.mismatchTV));
		assertEquals("Wrong passcode", ((TextView) lock.findViewById(R.id.mismatchTV)).getText().toString());
		assertNull(shadowOf(lock).getNextStartedActivity());
		assertEquals("", ((EditText) lock.findViewById(R.id.pass1)).getText().toString());

		type(lock, "1234");
		HomeActivity home = next(lock);
		assertFalse(home.isFinishing());
		assertTrue(text(home).contains("Balance: 0.00"));
	}

	@Test
	public void securityAnswerUnlocks() throws Exception {
		prefs().edit().putString("SEC_Q", "First pet?").putString("SEC_A", "Rex").commit();
		PasswordActivity lock = locked();
		// The wrong answer comes first and leaves the lock open; only the right one finishes it.
		for (String answer : new String[] { "Tom", "Rex" }) {
			click(lock, R.id.forgetPassTV);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("First pet?", shadowOf(dialog).getMessage().toString());
			((EditText) shadowOf(dialog).getView()).setText(answer);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the dialog's posted click handling before the next round or assertion.
			ShadowLooper.idleMainLooper();
		}
		assertTrue(lock.isFinishing());
		// next() takes this start off the queue, so the null check below means only one activity
		// was started over both answers.
		HomeActivity home = next(lock);
		assertFalse(home.isFinishing());
		assertNull(shadowOf(lock).getNextStartedActivity()); // the wrong answer opened nothing
	}

	@Test
	public void sevenBlankTapsClearThePasscode() throws Exception {
		PasswordActivity lock = locked();
		// Six blank taps, then a digit, then six more: the digit resets the count, so it is the
		// seventh blank tap in a row, not the thirteenth overall, that clears the passcode.
		for (int i = 0; i < 6; i++) {
			click(lock, R.id.btnNone);
		}
		click(lock, R.id.btn5);
		for (int i = 0; i < 6; i++) {
			click(lock, R.id.btnNone);
		}
		assertTrue(prefs().contains("PASSCODE")); // a digit restarts the count
		click(lock, R.id.btnNone);
		assertFalse(prefs().contains("PASSCODE"));
		// The setup flag is cleared too, so both the lock screen and a fresh dashboard open
		// unlocked.
		assertFalse(prefs().getBoolean("IS_PASSWORD_SETUP", true));
		assertFalse(((HomeActivity) next(lock)).isFinishing());
		assertFalse(start(HomeActivity.class).isFinishing());
	}

	@Test
	public void setupFromMoreStoresPasscodeAfterMatchingConfirm() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		click(home, R.id.moreTV);
		MoreActivity more = next(home);
		click(((LinearLayout) more.findViewById(R.id.cat_row)).getChildAt(0)); // Password setup
		PasscodeScreen setup = next(more);
		// Ticking the checkbox starts the first entry screen.
		click(setup, R.id.passcodeCheckBtn);
		PasswordActivity first = next(setup);
		type(first, "1234");
		ConfirmPasswordActivity confirm = next(first);
		assertTrue(text(confirm).contains("Confirm your passcode"));
		// A confirm that differs from 1234 stores nothing and returns to the first screen with the
		// mismatch shown.
		type(confirm, "1235");
		assertFalse(prefs().contains("PASSCODE"));
		first = next(confirm); // mismatch: start over
		assertTrue(shows(first, R.id.mismatchTV));
		type(first, "4321");
		confirm = next(first);
		type(confirm, "4321");
		assertTrue(confirm.isFinishing());
		assertEquals("4321", prefs().getString("PASSCODE", ""));

		// A new setup screen shows the box ticked and the flag set, and the dashboard now sends to
		// the lock.
		assertTrue(((CheckBox) start(PasscodeScreen.class).findViewById(R.id.passcodeCheckBtn)).isChecked());
		assertTrue(prefs().getBoolean("IS_PASSWORD_SETUP", false));
		assertTrue(next(startLocked()) instanceof PasswordActivity); // now locked
	}

	@Test
	public void securityQuestionSavedClearedAndPasscodeTurnedOff() {
		// Only a passcode is stored, and with it the question fields are enabled.
		prefs().edit().putString("PASSCODE", "1234").commit();
		PasscodeScreen setup = start(PasscodeScreen.class);
		EditText q = (EditText) setup.findViewById(R.id.security_Q_ET);
		EditText a = (EditText) setup.findViewById(R.id.security_A_ET);
		assertTrue(q.isEnabled());
		q.setText("First pet?");
		click(setup, R.id.saveBtn);
		// A question without an answer marks the answer field and saves neither value.
		assertEquals("Required", a.getError().toString());
		assertFalse(prefs().contains("SEC_Q"));
		a.setText(" Rex ");
		click(setup, R.id.saveBtn);
		assertTrue(setup.isFinishing());
		assertEquals("First pet?", prefs().getString("SEC_Q", ""));
		// The answer is stored trimmed, so " Rex " becomes "Rex".
		assertEquals("Rex", prefs().getString("SEC_A", ""));

		setup = start(PasscodeScreen.class);
		assertEquals("First pet?", ((EditText) setup.findViewById(R.id.security_Q_ET)).getText().toString());
		// Cancel removes both stored values and empties the shown question.
		click(setup, R.id.cancelBtn);
		assertFalse(prefs().contains("SEC_Q"));
		assertFalse(prefs().contains("SEC_A"));
		assertEquals("", ((EditText) setup.findViewById(R.id.security_Q_ET)).getText().toString());

		// Unticking removes the passcode, clears the flag and disables the question field.
		click(setup, R.id.passcodeCheckBtn); // off
		assertFalse(prefs().contains("PASSCODE"));
		assertFalse(prefs().getBoolean("IS_PASSWORD_SETUP", true));
		assertFalse(setup.findViewById(R.id.security_Q_ET).isEnabled());
	}
}
