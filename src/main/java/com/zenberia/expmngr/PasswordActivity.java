/*
 * A four-digit passcode keypad that either unlocks the app, when the launching intent carries
 * FROM_HOME true, or picks a new passcode otherwise. Digit taps go through onClick into setValue,
 * which fills the four boxes in order using counter and builds passcode; the fourth digit triggers
 * the check against stored PASSCODE or the hand-off to ConfirmPasswordActivity. All stored values
 * come from GlobalConfig.settings, which onCreate assigns before any other method reads it. The
 * back key undoes one digit; the security-question dialog and seven uninterrupted None taps are
 * two other ways to reach HomeActivity in unlock mode.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class PasswordActivity extends AppCompatActivity implements View.OnClickListener{
	
	/**
	 * Each box shows one entered digit, filled left to right.
	 */
	EditText passET1,passET2,passET3,passET4;
	TextView tap7TimeTV;
	/**
	 * 1-based index of the next box to fill, kept in 1..5; 5 means all four digits are in.
	 */
	int counter=1;
	/**
	 * Counts consecutive None taps; any other key resets it to 0.
	 */
	private int noneCounter=0;
	/**
	 * Digits typed so far, never longer than four characters.
	 */
	String passcode="";
	String confirmPasscode="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password_setup);
		if(getSupportActionBar()!=null)
			getSupportActionBar().hide();

		// Assigned here first, because every later method reads stored values through this field.
		GlobalConfig.settings = getSharedPreferences("myPref", Context.MODE_PRIVATE);
		TextView titleTV = (TextView)findViewById(R.id.titleTV);
		if(getIntent().getBooleanExtra("FROM_HOME", false)){
			titleTV.setText(getString(R.string.enter_your_passcode));

			// The forgot-passcode link appears only when both a question and an answer are stored
			// as non-empty strings.
			if(!GlobalConfig.settings.getString("SEC_Q", "").equals("") && !GlobalConfig.settings.getString("SEC_A", "").equals("")){
				TextView forget_passcodeTV = (TextView)findViewById(R.id.forgetPassTV);
				forget_passcodeTV.setVisibility(View.VISIBLE);
				forget_passcodeTV.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						forgetPasscodeDialog();
					}
				});
			}
		}

		if(getIntent().getBooleanExtra("PASSCODE_MISMATCH", false)){
			TextView mismatchTV = (TextView)findViewById(R.id.mismatchTV);
			mismatchTV.setVisibility(View.VISIBLE);
		}

		passET1 = (EditText)findViewById(R.id.pass1);
		passET2 = (EditText)findViewById(R.id.pass2);
		passET3 = (EditText)findViewById(R.id.pass3);
		passET4 = (EditText)findViewById(R.id.pass4);

		Button btn1 = (Button)findViewById(R.id.btn1);
		Button btn2 = (Button)findViewById(R.id.btn2);
		Button btn3 = (Button)findViewById(R.id.btn3);
		Button btn4 = (Button)findViewById(R.id.btn4);
		Button btn5 = (Button)findViewById(R.id.btn5);
		Button btn6 = (Button)findViewById(R.id.btn6);
		Button btn7 = (Button)findViewById(R.id.btn7);
		Button btn8 = (Button)findViewById(R.id.btn8);
		Button btn9 = (Button)findViewById(R.id.btn9);
		Button btn0 = (Button)findViewById(R.id.btn0);
		Button btnNone = (Button)findViewById(R.id.btnNone);
		RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.btnBack);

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
		btnNone.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		// THEME 1 switches the keypad to light text on a dark background.
		if(GlobalConfig.settings.getInt("THEME", 0) == 1) {

			LinearLayout passLay=(LinearLayout)findViewById(R.id.passwordLay);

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
			btnNone.setBackgroundResource(R.drawable.passcode_button);

		}

		tap7TimeTV = (TextView)findViewById(R.id.tap_7_TimesTV);
		tap7TimeTV.setOnClickListener(this);

		// The hint shows only in unlock mode and only until tapping it stores Show_7_time_msg as
		// false.
		if(getIntent().getBooleanExtra("FROM_HOME", false) && 
				GlobalConfig.settings.getBoolean("Show_7_time_msg", true)){
			tap7TimeTV.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Writes the digit into box number counter, advances counter and appends to passcode. For
	 * example, after 1, 2, 3 the counter is 4 and passcode is "123"; typing 9 fills box 4, makes
	 * counter 5 and passcode "1239", and that triggers the check.
	 */
	private void setValue(int val) {		
		switch(counter){
		case 1:
			passET1.setText(""+val);
			break;
		case 2:
			passET2.setText(""+val);
			break;
		case 3:
			passET3.setText(""+val);
			break;
		case 4:
			passET4.setText(""+val);
			break;
		}
		
		// Stops a fifth digit from being appended once all four boxes are full.
		if(counter<5){
			counter++;
			passcode+=val;
			if(counter==5){
				if(getIntent().getBooleanExtra("FROM_HOME", false)){
					// If no passcode is stored, the default "" never equals a four-digit entry, so
					// unlock fails.
					if(passcode.equals(GlobalConfig.settings.getString("PASSCODE", ""))){
						Intent intent=new Intent(this,HomeActivity.class);
						intent.putExtra("SUCCESS", true);
						startActivity(intent);
						finish();
					}
					else{
						TextView mismatchTV = (TextView)findViewById(R.id.mismatchTV);
						mismatchTV.setText(getString(R.string.wrong_passcode));
						mismatchTV.setVisibility(View.VISIBLE);
						// Clears all four boxes and the digits so the user can retry, while the
						// wrong-passcode text stays visible.
						resetAll();
					}
				}else{
					// In setup mode the chosen digits go to ConfirmPasswordActivity to be entered
					// a second time.
					Intent intent=new Intent(this,ConfirmPasswordActivity.class);
					intent.putExtra("PASSCODE", passcode);
					startActivity(intent);
					finish();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn1:
			noneCounter=0;
			setValue(1);
			break;
		case R.id.btn2:
			noneCounter=0;
			setValue(2);
			break;
		case R.id.btn3:
			noneCounter=0;
			setValue(3);
			break;
		case R.id.btn4:
			noneCounter=0;
			setValue(4);
			break;
		case R.id.btn5:
			noneCounter=0;
			setValue(5);
			break;
		case R.id.btn6:
			noneCounter=0;
			setValue(6);
			break;
		case R.id.btn7:
			noneCounter=0;
			setValue(7);
			break;
		case R.id.btn8:
			noneCounter=0;
			setValue(8);
			break;
		case R.id.btn9:
			noneCounter=0;
			setValue(9);
			break;
		case R.id.btn0:
			noneCounter=0;
			setValue(0);
			break;
		case R.id.btnNone:
			noneCounter++;
			unlockScrrenByTapping_7Time();
			break;
		case R.id.btnBack:
			noneCounter=0;
			// Clears the box filled most recently, which is box counter-1. For example, at counter
			// 3 boxes 1 and 2 are filled, so box 2 is emptied, counter drops to 2, and the last
			// digit is cut from passcode.
			switch(counter){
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
			if(counter>1){
				counter--;
				if(passcode.length()>0)
					passcode=passcode.substring(0, (passcode.length()-1));
			}
			break;
		// Hides the hint for good by storing false, so onCreate will not show it again.
		case R.id.tap_7_TimesTV:
			tap7TimeTV.setVisibility(View.GONE);
			SharedPreferences.Editor edit = GlobalConfig.settings.edit();
			edit.putBoolean("Show_7_time_msg", false);
			edit.commit();
			break;
		}
	}

	/**
	 * Returns the keypad to the state of a freshly opened screen.
	 */
	private void resetAll() {
		passET1.setText("");
    	passET2.setText("");
    	passET3.setText("");
    	passET4.setText("");
    	passcode="";
    	counter=1;
	}

	/**
	 * Shows the stored question and compares the trimmed answer for an exact, case-sensitive match
	 * with SEC_A. A match opens HomeActivity with SUCCESS; a mismatch clears the input and stays
	 * on this screen.
	 */
	private void forgetPasscodeDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(GlobalConfig.settings.getString("SEC_Q", ""));

		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		alert.setView(input);

		alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String ansStr = input.getText().toString().trim();
				if(ansStr.equals(GlobalConfig.settings.getString("SEC_A", ""))){
					Intent intent = new Intent(PasswordActivity.this,HomeActivity.class);
					intent.putExtra("SUCCESS", true);
					startActivity(intent);
					finish();
				}else
					input.setText("");

			}
		});

		alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	/**
	 * Acts only after seven or more consecutive None taps and only in unlock mode. If a passcode
	 * exists it is removed and IS_PASSWORD_SETUP is set to false, then HomeActivity opens with
	 * SUCCESS.
	 */
	private void unlockScrrenByTapping_7Time() {
		if(noneCounter>=7 && getIntent().getBooleanExtra("FROM_HOME", false)){
			SharedPreferences.Editor edit = GlobalConfig.settings.edit();
			if(GlobalConfig.settings.contains("PASSCODE")){
				edit.remove("PASSCODE");
				edit.putBoolean("IS_PASSWORD_SETUP", false);
			}
			// commit writes the change synchronously, so it is stored before this screen finishes.
			edit.commit();
			Intent intent=new Intent(this,HomeActivity.class);
			intent.putExtra("SUCCESS", true);
			startActivity(intent);
			finish();
		}
	}
}
