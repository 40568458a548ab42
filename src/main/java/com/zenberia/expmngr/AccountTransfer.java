/*
 * Runs the screen that records a transfer of an amount from one account to another, and edits or
 * deletes an existing transfer, through ExpensoDB. onCreate builds the form from the launching
 * intent: the boolean extra IS_UPDATE switches between add mode and edit mode. Buttons open
 * fragments for picking accounts, entering the amount, choosing notes and picking a date. The
 * fragments report back through the OnDataPass callbacks, which update fromAccId, toAccId, the
 * amount text, the note and selectedDate. Save and update both check these values before writing.
 * The amount is handed to the calculator fragment through the shared GlobalConfig.costVal.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class AccountTransfer extends AppCompatActivity implements CalcDialogFragment.OnDataPassCalc,
        NotesFragment.OnDataPassNotes, AccountFragment.OnDataPassAcc {

	/**
	 * Opened in onCreate and closed and set to null in onDestroy. The save, update and delete
	 * handlers all write through it.
	 */
	ExpensoDB mDbHelper;
	private static final int DATE_DIALOG_ID = 0;
	/**
	 * The request codes are passed to the picker fragments and come back to tell onDataPassForAcc
	 * and onActivityResult which slot the result fills: from-account, to-account or note.
	 */
	private static final int GET_TO_ACC_REQUEST = 2;
	private static final int GET_FROM_ACC_REQUEST = 1;
	private static final int GET_NOTE_REQUEST = 3;
	int mYear;
	int mMonth;
	int mDay;
	/**
	 * Holds the date as eight digits (four for the year, then two each for month and day), because
	 * setDate slices it at fixed offsets 4 and 6.
	 */
	String selectedDate;
	String[] weekFullStr;
	EditText noteEditText;
	RelativeLayout editTitleBar;
	LinearLayout addTitleBar;
	TextView fromAccTV;
	TextView toAccTV;
	TextView weekTV;
	TextView monthTV;
	TextView dateTV;
	TextView currSymbolTV;
	TextView amountTV;
	/**
	 * -1 means no account has been chosen yet, and both the save and update handlers refuse to
	 * write while either id is -1.
	 */
	int fromAccId = -1;
	int toAccId = -1;
	String selectedFromAccName;
	String selectedToAccName;
	int dateFormatValue;
	CheckBox clearedCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_transfer);

		if(getSupportActionBar() != null)
			getSupportActionBar().hide();

		mDbHelper = new ExpensoDB(this);
		mDbHelper.open();

		// Resets the shared amount so that a value left over from another screen is not shown by
		// the final setText in add mode.
		GlobalConfig.costVal = "0";
		// Kept in GlobalConfig and read again later in this method for the theme and
		// default-cleared flags, and in the save handler for adCounter.
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		dateFormatValue = GlobalConfig.settings.getInt("DateFormat", 0);
		weekFullStr = getResources().getStringArray(R.array.weekFullStr);

		addTitleBar = (LinearLayout) findViewById(R.id.addTitleBar);
		editTitleBar = (RelativeLayout) findViewById(R.id.editTitleBar);

		//for cancel
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout fromAcclistBtn = (LinearLayout) findViewById(R.id.fromAcclistBtn);
		fromAccTV = (TextView) findViewById(R.id.fromAccTV);
		// Read in both modes, so a caller in add mode can preselect the source account.
		fromAccId = getIntent().getIntExtra("TRANS_FROM_ACC_ID", -1);
		selectedFromAccName = getIntent().getStringExtra("TRANS_FROM_ACC_NAME");

		fromAcclistBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment dialog = AccountFragment.newInstance(false, GET_FROM_ACC_REQUEST);
				dialog.show(getSupportFragmentManager(), "AccountFragment");
			}
		});

		LinearLayout toAcclistBtn = (LinearLayout) findViewById(R.id.toAcclistBtn);
		toAccTV = (TextView) findViewById(R.id.toAccTV);
		toAccId = getIntent().getIntExtra("TRANS_TO_ACC_ID", -1);
		selectedToAccName = getIntent().getStringExtra("TRANS_TO_ACC_NAME");

		toAcclistBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment dialog = AccountFragment.newInstance(false, GET_TO_ACC_REQUEST);
				dialog.show(getSupportFragmentManager(), "AccountFragment");
			}
		});

		// mYear, mMonth and mDay start at today and are replaced only when the user picks a date
		// in onDateSet.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		dateTV = (TextView) findViewById(R.id.dateTV);
		weekTV = (TextView) findViewById(R.id.weekTV);
		monthTV = (TextView) findViewById(R.id.monthTV);

		selectedDate = GlobalConfig.getCurrentDate();
		setDate(selectedDate);

		clearedCheck = (CheckBox) findViewById(R.id.cleardCheck);
		// The intent marks a cleared transfer with the integer 1, and any other value leaves the
		// box unchecked here.
		if(getIntent().getIntExtra("TRANS_IS_CLEARED", 0) == 1){
			clearedCheck.setChecked(true);
		}

		RelativeLayout dateLay = (RelativeLayout) findViewById(R.id.dateLay);
		dateLay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePicker();
			}
		});

		currSymbolTV = (TextView) findViewById(R.id.currSymbolTV);
		amountTV = (TextView) findViewById(R.id.amountTV);
		RelativeLayout amountLay = (RelativeLayout) findViewById(R.id.amountLay);
		amountLay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Seeds the calculator with the amount already shown, so it opens on that value.
				// An empty field becomes "0".
				String val = amountTV.getText().toString().trim();
				if(val!=null && !val.equals(""))
					GlobalConfig.costVal = val;
				else
					GlobalConfig.costVal = "0";

				DialogFragment dialog = CalcDialogFragment.newInstance(false);
				dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
			}
		});

		noteEditText = (EditText) findViewById(R.id.noteTV);

		ImageButton notelistBtn = (ImageButton) findViewById(R.id.moreNotesBtn);

		notelistBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment dialog = NotesFragment.newInstance(-1, GET_NOTE_REQUEST);
				dialog.show(getSupportFragmentManager(), "NotesFragment");
			}
		});

		//for delete
		Button deleteBtn = (Button) findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogForDelete();
			}
		});

		//for save
		Button saveBtn = (Button) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float amount = 0.00f;
				int isCleared = 0;
				String costStr = amountTV.getText().toString().trim();
				String noteStr = noteEditText.getText().toString().trim();

				// An empty amount leaves amount at 0, which the check below then rejects.
				if(costStr!=null && !costStr.equals(""))
					amount = GlobalConfig.stringToFloat(costStr);
				if(clearedCheck!=null && clearedCheck.isChecked())
					isCleared = 1;

				// The checks run in order: amount, then source, then destination, then distinct
				// accounts, and only the first failure is reported. For example, an amount of 0
				// flags the amount field even when no accounts are chosen.
				if(amount > 0) {
					if (fromAccId == -1) {
						fromAccTV.setError(getString(R.string.missing_input));
					}else if(toAccId == -1){
						toAccTV.setError(getString(R.string.missing_input));
					}else if(fromAccId == toAccId){
						Toast.makeText(AccountTransfer.this, getString(R.string.both_acc_not_same), Toast.LENGTH_SHORT).show();
					}else {
						mDbHelper.insertTransfer(GlobalConfig.stringToFloat(costStr), fromAccId, toAccId,
								selectedDate, noteStr, isCleared);

						// Each successful insert adds one to the adCounter preference. commit
						// writes it synchronously before finish closes the screen. The update path
						// does not touch this counter.
						SharedPreferences.Editor edit = GlobalConfig.settings.edit();
						edit.putInt("adCounter", GlobalConfig.settings.getInt("adCounter", 0) + 1);
						edit.commit();
						finish();
					}
				} else {
					amountTV.setError(getString(R.string.missing_input));
				}
			}
		});

		//for update
		Button editBtn = (Button) findViewById(R.id.editBtn);
		editBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float amount = 0.00f;
				int isCleared = 0;
				String costStr = amountTV.getText().toString().trim();
				String noteStr = noteEditText.getText().toString().trim();

				if(costStr!=null && !costStr.equals(""))
					amount = GlobalConfig.stringToFloat(costStr);


				if(clearedCheck!=null && clearedCheck.isChecked())
					isCleared = 1;

				if(amount > 0) {
					if (fromAccId == -1) {
						fromAccTV.setError(getString(R.string.missing_input));
					}else if(toAccId == -1){
						toAccTV.setError(getString(R.string.missing_input));
					}else if(fromAccId == toAccId){
						Toast.makeText(AccountTransfer.this, getString(R.string.both_acc_not_same), Toast.LENGTH_SHORT).show();
					}else {
						// The row to change is identified by the TRANS_ID string extra. Validation
						// is the same as for insert.
						mDbHelper.updateTransfer(getIntent().getStringExtra("TRANS_ID")
								, GlobalConfig.stringToFloat(costStr), fromAccId, toAccId,
								selectedDate, noteStr, isCleared);
						finish();
					}
				} else {
					amountTV.setError(getString(R.string.missing_input));
				}
			}
		});

		// A THEME value of 1 applies dark colours. Any other value keeps the layout's own colours.
		if(GlobalConfig.settings.getInt("THEME", 0) == 1) {
			LinearLayout listLay = (LinearLayout) findViewById(R.id.accTransferLay);
			listLay.setBackgroundColor(Color.parseColor("#222222"));

			cancelBtn.setBackgroundColor(Color.BLACK);
			cancelBtn.setTextColor(Color.WHITE);

			saveBtn.setBackgroundColor(Color.BLACK);
			saveBtn.setTextColor(Color.WHITE);

			editTitleBar.setBackgroundColor(Color.BLACK);

			currSymbolTV.setTextColor(Color.WHITE);
			amountTV.setTextColor(Color.WHITE);

			fromAcclistBtn.setBackgroundResource(R.drawable.button_selector_dark);
			fromAccTV.setTextColor(Color.WHITE);

			toAcclistBtn.setBackgroundResource(R.drawable.button_selector_dark);
			toAccTV.setTextColor(Color.WHITE);

			dateLay.setBackgroundResource(R.drawable.button_selector_dark);
			weekTV.setTextColor(Color.WHITE);
			dateTV.setTextColor(Color.WHITE);
			monthTV.setTextColor(Color.WHITE);

			TextView edit = (TextView) findViewById(R.id.edit);
			edit.setTextColor(Color.WHITE);

			clearedCheck.setTextColor(Color.WHITE);

			View v = findViewById(R.id.v);
			v.setBackgroundColor(Color.parseColor("#63baea"));
		}

		// In edit mode every field is filled from intent extras. FROM_ACC_COLOR and TO_ACC_COLOR
		// must be colour strings that Color.parseColor accepts, or it throws.
		if (getIntent().getBooleanExtra("IS_UPDATE", false) == true) {
			editTitleBar.setVisibility(View.VISIBLE);
			addTitleBar.setVisibility(View.GONE);

			// Stores the amount formatted as text so the setText at the end of onCreate shows the
			// saved amount.
			GlobalConfig.costVal = GlobalConfig.floatToString(getIntent()
					.getFloatExtra("TRANS_AMOUNT", 0.00f));

			selectedDate = getIntent().getStringExtra("TRANS_DATE");
			setDate(selectedDate);

			noteEditText.setText(getIntent().getStringExtra("TRANS_NOTE"));

			fromAccId = getIntent().getIntExtra("TRANS_FROM_ACC_ID", -1);
			toAccId = getIntent().getIntExtra("TRANS_TO_ACC_ID", -1);

			fromAccTV.setText(getIntent().getStringExtra("TRANS_FROM_ACC_NAME"));
			toAccTV.setText(getIntent().getStringExtra("TRANS_TO_ACC_NAME"));
			fromAccTV.setTextColor(Color.WHITE);
			toAccTV.setTextColor(Color.WHITE);
			fromAcclistBtn.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("FROM_ACC_COLOR")));
			toAcclistBtn.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("TO_ACC_COLOR")));
		} else {
			// In add mode, a preselected account is shown only when its name extra is non-empty.
			// Both slots take their colour from the single ACC_COLOR extra.
			if(selectedFromAccName!=null && !selectedFromAccName.equals("")) {
				fromAccTV.setText(selectedFromAccName);
				fromAccTV.setTextColor(Color.WHITE);
				fromAcclistBtn.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("ACC_COLOR")));
			}

			if(selectedToAccName!=null && !selectedToAccName.equals("")) {
				toAccTV.setText(selectedToAccName);
				toAccTV.setTextColor(Color.WHITE);
				toAcclistBtn.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("ACC_COLOR")));
			}

			editTitleBar.setVisibility(View.GONE);
			addTitleBar.setVisibility(View.VISIBLE);

			if (GlobalConfig.settings.getBoolean("DEFAULT_IS_CLEARED", false) == true)
				clearedCheck.setChecked(true);

			//autoPopupKeyboard
			DialogFragment dialog = CalcDialogFragment.newInstance(false);
			dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
		}

		currSymbolTV.setText(GlobalConfig.getCurrencySymbol());

		// Shows "0" in add mode or the stored amount in edit mode. The calculator later replaces
		// it through onDataPassForCalc.
		amountTV.setText(GlobalConfig.costVal);
	}

	/**
	 * setDate needs date as eight digits and updates the day, weekday and month labels. The month
	 * is reduced by 1 because Calendar months start at 0. DAY_OF_WEEK runs from 1 for Sunday to 7,
	 * so subtracting 1 gives indexes 0 to 6, which means weekFullStr must begin with Sunday.
	 */
	private void setDate(String date) {
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(date.substring(0, 4)), Integer
						.parseInt(date.substring(4, 6)) - 1,
				Integer.parseInt(date.substring(6)));

		dateTV.setText(date.substring(6));
		weekTV.setText(weekFullStr[c.get(Calendar.DAY_OF_WEEK) - 1]);
		monthTV.setText(GlobalConfig.getFormattedMonth(this, date.substring(0,6),true));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LinearLayout fromAcclistBtn;
		LinearLayout toAcclistBtn;
		switch(requestCode) {
			case (GET_FROM_ACC_REQUEST):
				if (resultCode == RESULT_OK) {
					fromAccId = data.getIntExtra("ACC_ID", -1);
					fromAccTV.setText(data.getStringExtra("ACC_NAME"));
					fromAccTV.setTextColor(Color.WHITE);
					fromAcclistBtn = (LinearLayout) findViewById(R.id.fromAcclistBtn);
					fromAcclistBtn.setBackgroundColor(Color.parseColor(data.getStringExtra("ACC_COLOR")));
				}
				break;
			case (GET_TO_ACC_REQUEST):
				if (resultCode == RESULT_OK) {
					toAccId = data.getIntExtra("ACC_ID", -1);
					toAccTV.setText(data.getStringExtra("ACC_NAME"));
					toAccTV.setTextColor(Color.WHITE);
					toAcclistBtn = (LinearLayout) findViewById(R.id.toAcclistBtn);
					toAcclistBtn.setBackgroundColor(Color.parseColor(data.getStringExtra("ACC_COLOR")));
				}
				break;
			case (GET_NOTE_REQUEST):
				if (resultCode == RESULT_OK) {
					// Replaces any typed note with the chosen one.
					noteEditText.setText(data.getStringExtra("NOTES"));                }
				break;
		}
	}

	/**
	 * Asks for confirmation before deleting the transfer named by TRANS_ID and then closes the
	 * screen. Choosing no only dismisses the dialog.
	 */
	private void showDialogForDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.delete_confirmation))
				.setMessage(getString(R.string.make_sure_delete))
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mDbHelper.deleteTransfer(getIntent().getStringExtra("TRANS_ID"));
								finish();
							}
						})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		AlertDialog alert = builder.create();
		alert.setIcon(android.R.drawable.ic_dialog_alert);

		alert.show();
	}


	@Override
	public void onResume() {
		// Opens a fresh helper only when onDestroy has already closed and cleared it.
		super.onResume();
		if (mDbHelper == null) {
			mDbHelper = new ExpensoDB(this);
			mDbHelper.open();
		}
	}

	@Override
	public void onDestroy() {
		// Setting the helper to null after closing lets onResume tell that it must reopen the
		// database.
		super.onDestroy();
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The picker always opens on today's date rather than on selectedDate, and the chosen date
	 * comes back through ondate.
	 */
	private void showDatePicker() {
		DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Up Current Date Into dialog
		 */
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
		args.putInt("year", calender.get(Calendar.YEAR));
		args.putInt("month", calender.get(Calendar.MONTH));
		args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
		date.setArguments(args);
		/**
		 * Set Call back to capture selected date
		 */
		date.setCallBack(ondate);
		date.show(getSupportFragmentManager(), "Date Picker");
	}

	/**
	 * Rebuilds selectedDate from the picked values in the same eight-digit form, adding 1 to the
	 * zero-based month. For example, monthOfYear 0 and dayOfMonth 5 give month 1 and day 5, which
	 * getDoubleDigitValue turns into the two-character parts that setDate slices.
	 */
	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			// DATE_DIALOG_ID is the constant 0, so case 0 runs on every callback.
			switch (DATE_DIALOG_ID) {
				case 0:
					mYear = year;
					mMonth = monthOfYear;
					mDay = dayOfMonth;
					selectedDate = "" + mYear
							+ GlobalConfig
							.getDoubleDigitValue(mMonth + 1)
							+ GlobalConfig
							.getDoubleDigitValue(mDay);
					setDate(selectedDate);
					break;
			}
		}
	};

	@Override
	public void onDataPassForCalc(String data) {
		//for amount
		if (data != null && data.length() > 0) {
			if(amountTV!=null && currSymbolTV!=null) {
				currSymbolTV.setText(GlobalConfig.getCurrencySymbol());
				amountTV.setText(data);
			}
		}
	}

	@Override
	public void onDataPassForNotes(String data, int comeFrom) {
		//for note
		if (data != null && data.length() > 0) {
			if(noteEditText!=null)
				noteEditText.setText(data);
		}
	}

	@Override
	public void onDataPassForAcc(int accId, String accName, String accColor, int accFromTo) {
		LinearLayout fromAcclistBtn;
		LinearLayout toAcclistBtn;
		switch(accFromTo){
			case GET_FROM_ACC_REQUEST:
				fromAccId = accId;
				if (fromAccTV != null) {
					fromAccTV.setText(accName);
					fromAccTV.setTextColor(Color.WHITE);
				}
				fromAcclistBtn = (LinearLayout) findViewById(R.id.fromAcclistBtn);
				fromAcclistBtn.setBackgroundColor(Color.parseColor(accColor));
				break;
			case GET_TO_ACC_REQUEST:
				toAccId = accId;
				if (toAccTV != null) {
					toAccTV.setText(accName);
					toAccTV.setTextColor(Color.WHITE);
				}
				toAcclistBtn = (LinearLayout) findViewById(R.id.toAcclistBtn);
				toAcclistBtn.setBackgroundColor(Color.parseColor(accColor));
				break;
		}
	}

}
