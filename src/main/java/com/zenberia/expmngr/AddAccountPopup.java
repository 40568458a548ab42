/*
 * Adds, edits or deletes one account row through ExpensoDB. When ACC_UPDATE is true, the fields
 * start from the launching intent's extras. The initial balance goes to the calculator through
 * GlobalConfig.costVal, and the calculator hands its result back through onDataPassForCalc into
 * amountTV. Save reads amountTV, not costVal. The colour lives in selectedColor as a hex string
 * that the picker rewrites. Save and delete both refresh the widget before finishing. The database
 * helper opened in onCreate is closed and cleared in onDestroy.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zenberia.expmngr.colorpicker.ColorPickerDialog;

/**
 * Screen for adding, editing or deleting an account: name, initial balance (through the
 * calculator, which may make it negative), credit flag with its limit, and colour. The ACC_UPDATE
 * extra picks the mode.
 */
public class AddAccountPopup extends AppCompatActivity implements CalcDialogFragment.OnDataPassCalc {

	/**
	 * Set when the account was deleted from its ledger (ListActivity), whose onResume then resets
	 * it and closes. Only ListActivity sends the ACC_TYPE extra, so a delete made from the accounts
	 * list leaves it false.
	 */
	public static boolean isAccDelete = false;

	/**
	 * Opened in onCreate and set to null in onDestroy. onResume opens a new one only when it finds
	 * this null.
	 */
	ExpensoDB mDbHelper;
	/**
	 * Kept as a "#RRGGBB" string, the form stored in acc_color.
	 */
	String selectedColor = "#72C0EC";
	EditText accNameET, minLimitET;
	TextView amountTV, currSymbolTV;
	CheckBox creditCB;
	View colorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_account);

		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		// Must be set before getCurrencySymbol below, which reads these preferences.
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);

		mDbHelper = new ExpensoDB(this);
		mDbHelper.open();

		// The calculator reads costVal as its starting value.
		GlobalConfig.costVal = "0";

		accNameET = (EditText) findViewById(R.id.accNameET);
		minLimitET = (EditText) findViewById(R.id.minLimitET);
		amountTV = (TextView) findViewById(R.id.amountTV);
		currSymbolTV = (TextView) findViewById(R.id.currSymbolTV);
		creditCB = (CheckBox) findViewById(R.id.creditCB);
		colorView = findViewById(R.id.colorView);
		Button deleteBtn = (Button) findViewById(R.id.deleteBtn);

		creditCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				minLimitET.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		if(getIntent().getBooleanExtra("ACC_UPDATE", false) == true) {
			((TextView) findViewById(R.id.titleTV)).setText(R.string.edit);
			deleteBtn.setVisibility(View.VISIBLE);
			accNameET.setText(getIntent().getStringExtra("ACC_NAME"));
			GlobalConfig.costVal = GlobalConfig.floatToString(getIntent().getFloatExtra("ACC_BAL", 0));
			creditCB.setChecked(getIntent().getIntExtra("ACC_IS_CREDIT", 0) == 1);
			minLimitET.setText(GlobalConfig.floatToString(getIntent().getFloatExtra("ACC_MIN_BAL", 0)));
			selectedColor = getIntent().getStringExtra("ACC_COLOR");
		}
		colorView.setBackgroundColor(Color.parseColor(selectedColor));
		currSymbolTV.setText(GlobalConfig.getCurrencySymbol());
		amountTV.setText(GlobalConfig.costVal);

		findViewById(R.id.amountLay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Seeds the calculator with the amount now shown, so it continues from it. Blank
				// text falls back to "0", keeping costVal non-empty.
				String val = amountTV.getText().toString().trim();
				if(val != null && !val.equals("")) {
					GlobalConfig.costVal = val;
				}
				else {
					GlobalConfig.costVal = "0";
				}
				// true shows the calculator's sign key, as an initial balance may be negative.
				DialogFragment dialog = CalcDialogFragment.newInstance(true);
				dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
			}
		});

		colorView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ColorPickerDialog dialog = new ColorPickerDialog(AddAccountPopup.this, Color.parseColor(selectedColor), new ColorPickerDialog.OnColorPickerListener() {
					@Override
					public void onOk(ColorPickerDialog dialog, int color) {
						// The mask drops the alpha byte and %06X pads to six upper-case digits,
						// e.g. 0xFF0000FF gives "#0000FF", the form Color.parseColor reads back.
						selectedColor = String.format("#%06X", (0xFFFFFF & color));
						colorView.setBackgroundColor(Color.parseColor(selectedColor));
					}
					@Override
					public void onCancel(ColorPickerDialog dialog) {
					}
				});
				dialog.show();
			}
		});

		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogForDelete(); //show dialog, then delete
			}
		});

		Button saveBtn = (Button) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//validate
				String accName = accNameET.getText().toString().trim();
				if(accName.length() == 0) {
					accNameET.setError(getString(R.string.missing_input));
					return;
				}
				float initial = 0;
				String costStr = amountTV.getText().toString().trim();
				if(!costStr.equals("")) {
					// stringToFloat accepts the calculator's locale separator and a leading minus.
					// Unparsable text yields 0.
					initial = GlobalConfig.stringToFloat(costStr);
				}
				// A non-credit account stores no limit.
				int isCredit = creditCB.isChecked() ? 1 : 0;
				float minLimit = 0;
				String limitStr = minLimitET.getText().toString().trim();
				// When the box is unchecked, any text left in the hidden limit field is ignored.
				if(isCredit == 1 && !limitStr.equals("")) {
					minLimit = GlobalConfig.stringToFloat(limitStr);
				}
				if(getIntent().getBooleanExtra("ACC_UPDATE", false) == true) {
					// The row is matched by ACC_ID; its display order is not passed and stays as
					// it was.
					mDbHelper.updateAccount(getIntent().getIntExtra("ACC_ID", -1), accName, initial, selectedColor, isCredit, minLimit); //update
				}
				else {
					// A new account is ordered one past the highest order already recorded, so it
					// lists last.
					mDbHelper.insertAccount(accName, initial, mDbHelper.getLastRecordedAccountOrder_PLUS_ONE(), selectedColor, isCredit, minLimit); //store
				}
				// The broadcast goes out after the write, so the widget's month balance reads the
				// new data.
				GlobalConfig.runWidget(AddAccountPopup.this);
				finish();
			}
		});
	}

	private void showDialogForDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AddAccountPopup.this);
		builder.setTitle(getString(R.string.delete_confirmation))
				.setMessage(getString(R.string.make_sure_delete))
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The account's transactions go with it.
						int accId = getIntent().getIntExtra("ACC_ID", -1);
						mDbHelper.deleteAccount(accId);
						mDbHelper.deleteRecordsByAccDel(accId);
						// Only the ledger sends ACC_TYPE; it closes itself on resume.
						if(getIntent().hasExtra("ACC_TYPE")) {
							isAccDelete = true;
						}
						GlobalConfig.runWidget(AddAccountPopup.this);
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
		super.onResume();
		if(mDbHelper == null) {
			mDbHelper = new ExpensoDB(this);
			mDbHelper.open();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	@Override
	public void onDataPassForCalc(String data) {
		// A null or empty result leaves the shown amount unchanged. The amountTV check covers a
		// callback arriving before the views are bound.
		if(data != null && data.length() > 0 && amountTV != null) {
			amountTV.setText(data);
		}
	}
}
