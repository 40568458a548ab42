/*
 * Second step of setting a four-digit passcode: the user types the digits again on an on-screen
 * keypad and they are compared with the PASSCODE extra passed in. onClick sends each digit button
 * to setValue, which shows the digit in the next of four boxes and appends it to confirmPasscode,
 * while the back button removes the last digit. counter marks the next box, 1 to 4, and reaching 5
 * runs the check. A match stores the code under PASSCODE in the shared preferences and closes the
 * screen; a mismatch opens PasswordActivity again with PASSCODE_MISMATCH set and closes this one.
 */
package com.zenberia.expmngr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ConfirmPasswordActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Position of the next digit, 1 to 4; 5 means all four digits are in and the check has run.
	 */
	int counter = 1;
	EditText passET1;
	EditText passET2;
	EditText passET3;
	EditText passET4;
	/**
	 * Digits entered so far; setValue and the back button keep its length at counter - 1.
	 */
	String confirmPasscode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_setup);

		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		// Gain Access to Preferences
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);

		TextView titleTV = (TextView) findViewById(R.id.titleTV);
		titleTV.setText(getString(R.string.confirm_passcode));
		passET1 = (EditText) findViewById(R.id.pass1);
		passET2 = (EditText) findViewById(R.id.pass2);
		passET3 = (EditText) findViewById(R.id.pass3);
		passET4 = (EditText) findViewById(R.id.pass4);

		Button btn1 = (Button) findViewById(R.id.btn1);
		Button btn2 = (Button) findViewById(R.id.btn2);
		Button btn3 = (Button) findViewById(R.id.btn3);
		Button btn4 = (Button) findViewById(R.id.btn4);
		Button btn5 = (Button) findViewById(R.id.btn5);
		Button btn6 = (Button) findViewById(R.id.btn6);
		Button btn7 = (Button) findViewById(R.id.btn7);
		Button btn8 = (Button) findViewById(R.id.btn8);
		Button btn9 = (Button) findViewById(R.id.btn9);
		Button btn0 = (Button) findViewById(R.id.btn0);
		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);

		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btn5.setOnClickListener(this);
		btn6.setOnClickListener(this);
		btn7.setOnClickListener(this);
		btn8.setOnClickListener(this);
		btn9.setOnClickListener(this);
		btn0.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		// apply theme
		if (GlobalConfig.settings.getInt("THEME", 0) == 1) {
			LinearLayout passLay = (LinearLayout) findViewById(R.id.passwordLay);
			passLay.setBackgroundColor(Color.parseColor("#222222"));
			titleTV.setTextColor(Color.WHITE);
			btn0.setTextColor(Color.WHITE);
			btn1.setTextColor(Color.WHITE);
			btn2.setTextColor(Color.WHITE);
			btn3.setTextColor(Color.WHITE);
			btn4.setTextColor(Color.WHITE);
			btn5.setTextColor(Color.WHITE);
			btn6.setTextColor(Color.WHITE);
			btn7.setTextColor(Color.WHITE);
			btn8.setTextColor(Color.WHITE);
			btn9.setTextColor(Color.WHITE);

			btn0.setBackgroundResource(R.drawable.passcode_button);
			btn1.setBackgroundResource(R.drawable.passcode_button);
			btn2.setBackgroundResource(R.drawable.passcode_button);
			btn3.setBackgroundResource(R.drawable.passcode_button);
			btn4.setBackgroundResource(R.drawable.passcode_button);
			btn5.setBackgroundResource(R.drawable.passcode_button);
			btn6.setBackgroundResource(R.drawable.passcode_button);
			btn7.setBackgroundResource(R.drawable.passcode_button);
			btn8.setBackgroundResource(R.drawable.passcode_button);
			btn9.setBackgroundResource(R.drawable.passcode_button);
			btnBack.setBackgroundResource(R.drawable.passcode_button);

			// btnNone is only restyled here; it gets no click listener.
			Button btnNone = (Button) findViewById(R.id.btnNone);
			btnNone.setBackgroundResource(R.drawable.passcode_button);
		}

	}

	private void setValue(int val) {
		// counter picks the box for the digit; at 5 no case matches and nothing is shown.
		switch (counter) {
			case 1:
				passET1.setText("" + val);
				break;
			case 2:
				passET2.setText("" + val);
				break;
			case 3:
				passET3.setText("" + val);
				break;
			case 4:
				passET4.setText("" + val);
				break;
		}

		// Digits pressed after the fourth are ignored.
		if (counter < 5) {
			counter++;
			confirmPasscode += val;

			// E.g. pressing 1, 2, 3, 4 leaves confirmPasscode "1234" and counter 5. If the
			// PASSCODE extra is missing, getStringExtra gives null, equals is false, and the
			// mismatch path runs.
			if (counter == 5) {
				if (confirmPasscode.equals(getIntent().getStringExtra("PASSCODE"))) {
					// set passcode in settings
					SharedPreferences.Editor editor = GlobalConfig.settings.edit();
					editor.putString("PASSCODE", confirmPasscode);
					// commit writes the preference before finish closes the screen.
					editor.commit();
					finish();
				} else {
					// launch password activity again and pass the boolean
					Intent i = new Intent(ConfirmPasswordActivity.this, PasswordActivity.class);
					i.putExtra("PASSCODE_MISMATCH", true);
					startActivity(i);
					finish();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn1:
				setValue(1);
				break;
			case R.id.btn2:
				setValue(2);
				break;
			case R.id.btn3:
				setValue(3);
				break;
			case R.id.btn4:
				setValue(4);
				break;
			case R.id.btn5:
				setValue(5);
				break;
			case R.id.btn6:
				setValue(6);
				break;
			case R.id.btn7:
				setValue(7);
				break;
			case R.id.btn8:
				setValue(8);
				break;
			case R.id.btn9:
				setValue(9);
				break;
			case R.id.btn0:
				setValue(0);
				break;
			case R.id.btnBack:
				// The box cleared is the last filled one, counter - 1: at counter 3 the second box
				// is cleared. At counter 1 there is nothing to remove.
				switch (counter) {
					case 2:
						passET1.setText("");
						break;
					case 3:
						passET2.setText("");
						break;
					case 4:
						passET3.setText("");
						break;
					case 5:
						passET4.setText("");
						break;
				}
				if (counter > 1) {
					counter--;
					// The length check keeps substring from being asked for a negative end.
					if (confirmPasscode.length() > 0)
						confirmPasscode = confirmPasscode.substring(0, confirmPasscode.length() - 1);
				}
				break;
		}
	}
}
