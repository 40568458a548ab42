/*
 * Lets the user create, edit or delete a budget: a positive amount tied to a category and a
 * weekly, monthly or yearly cycle. onCreate binds the views and opens an ExpensoDB helper. When
 * the intent carries IS_UPDATE, it preloads the amount, category and cycle from extras; otherwise
 * it opens the calculator dialog at once. The category picker and the calculator report back
 * through onDataPassForCategory and onDataPassForCalc, which fill selectedCatId and amountTV.
 * Save, edit and delete read that state, write through the helper and finish the activity.
 * GlobalConfig.costVal is set before each calculator dialog is shown.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AddBudget extends AppCompatActivity implements CalcDialogFragment.OnDataPassCalc, CategoryFragment.OnDataPassCategory {

	/**
	 * Opened in onCreate, reopened in onResume when null, and closed and cleared in onDestroy.
	 */
	ExpensoDB mDbHelper;
	TextView categoryTV, amountTV, currSymbolTV, weekTV, monthTV, yearTV;
	/**
	 * -1 means no category is chosen yet; save and edit refuse to store while it stays -1.
	 */
	int selectedCatId = -1;
	/**
	 * The default 1 is replaced at the end of onCreate by the BUDGET_CYCLE extra, which also
	 * defaults to 1.
	 */
	int budgetCycle = 1; //0:weekly, 1:monthly, 2:yearly
	ImageButton catlistBtn;
	LinearLayout addTitleBar, catLay;
	RelativeLayout editTitleBar;

	/**
	 * Screen width, read once in onCreate; setIconSize sizes the category icon from it, so it must
	 * be set before the first setIconSize call.
	 */
	int displayWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_budget);

		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		mDbHelper = new ExpensoDB(this);
		mDbHelper.open();

		// Resets the shared starting amount so a value left from an earlier screen is not shown.
		// Update mode overwrites it below, and amountTV is filled from it at the end of onCreate.
		GlobalConfig.costVal = "0";

		displayWidth = GlobalConfig.getDisplayWidth(this);

		addTitleBar = (LinearLayout) findViewById(R.id.addTitleBar);
		editTitleBar = (RelativeLayout) findViewById(R.id.editTitleBar);

		weekTV = (TextView) findViewById(R.id.weekTV);
		monthTV = (TextView) findViewById(R.id.monthTV);
		yearTV = (TextView) findViewById(R.id.yearTV);

		currSymbolTV = (TextView) findViewById(R.id.currSymbolTV);
		amountTV = (TextView) findViewById(R.id.amountTV);
		Button saveBtn = (Button) findViewById(R.id.saveBtn);
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);

		weekTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the cycle that is already selected does nothing; otherwise the new cycle
				// is stored and the three labels are restyled.
				if(budgetCycle != 0) {
					budgetCycle = 0;
					setBudgetCycleTxtSize();
				}
			}
		});

		monthTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(budgetCycle != 1) {
					budgetCycle = 1;
					setBudgetCycleTxtSize();
				}
			}
		});

		yearTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(budgetCycle != 2) {
					budgetCycle = 2;
					setBudgetCycleTxtSize();
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		categoryTV = (TextView) findViewById(R.id.categoryTV);
		catlistBtn = (ImageButton) findViewById(R.id.catlistBtn);
		setIconSize(catlistBtn);
		catLay = (LinearLayout) findViewById(R.id.catLay);
		// Opens the category picker; its choice comes back through onDataPassForCategory.
		catLay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment dialog = CategoryFragment.newInstance(0);
				dialog.show(getSupportFragmentManager(), "CategoryFragment");
			}
		});

		RelativeLayout amountLay = (RelativeLayout) findViewById(R.id.amountLay);
		amountLay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hands the amount now shown to the calculator as its starting value, or "0" when
				// the field is blank.
				String val = amountTV.getText().toString().trim(); //validate
				if(val != null && !val.equals("")) {
					GlobalConfig.costVal = val;
				}
				else {
					GlobalConfig.costVal = "0";
				}
				DialogFragment dialog = CalcDialogFragment.newInstance(false);
				dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
			}
		});

		Button deleteBtn = (Button) findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogForDelete(); //show dialog, then delete
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//validate
				float amount = 0;
				// A blank field leaves amount at 0, which fails the check below. The amount error
				// therefore takes priority over a missing category: with text "0" and no category,
				// only amountTV gets the error.
				String costStr = amountTV.getText().toString().trim();
				if(costStr != null && !costStr.equals("")) {
					amount = GlobalConfig.stringToFloat(costStr);
				}
				if(amount > 0) {
					if(selectedCatId != -1) {
						// Stores the category id, the parsed amount and the cycle index 0 to 2 as
						// one budget, then closes the screen.
						mDbHelper.insertBudget(selectedCatId, GlobalConfig.stringToFloat(costStr), budgetCycle); //store
						finish();
					}
					else {
						categoryTV.setError(getString(R.string.missing_input));
					}
				}
				else {
					amountTV.setError(getString(R.string.missing_input));
				}
			}
		});

		Button editBtn = (Button) findViewById(R.id.editBtn);
		editBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//validate
				float amount = 0;
				// Same checks as save, but the row to change is named by the BUDGET_ID string
				// extra the caller passed in.
				String costStr = amountTV.getText().toString().trim();
				if(costStr != null && !costStr.equals("")) {
					amount = GlobalConfig.stringToFloat(costStr);
				}
				if(amount > 0) {
					if(selectedCatId != -1) {
						mDbHelper.updateBudget(getIntent().getStringExtra("BUDGET_ID"), selectedCatId, GlobalConfig.stringToFloat(costStr), budgetCycle); //update
						finish();
					}
					else {
						categoryTV.setError(getString(R.string.missing_input));
					}
				}
				else {
					amountTV.setError(getString(R.string.missing_input));
				}
			}
		});

		// Update mode shows the edit bar and preloads each field from intent extras. CAT_COLOR
		// must be a string Color.parseColor accepts, and CAT_ICON_ID selects the drawable named
		// caticon followed by that number.
		if (getIntent().getBooleanExtra("IS_UPDATE", false) == true) {
			editTitleBar.setVisibility(View.VISIBLE);
			addTitleBar.setVisibility(View.GONE);

			float amount = getIntent().getFloatExtra("BUDGET_AMOUNT", 0);
			GlobalConfig.costVal = GlobalConfig.floatToString(amount);
			selectedCatId = getIntent().getIntExtra("BUDGET_CAT_ID", -1);
			categoryTV.setText(getIntent().getStringExtra("BUDGET_CAT_NAME"));
			catLay.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("CAT_COLOR")));
			catlistBtn.setBackgroundResource(getResources().getIdentifier("caticon" + getIntent().getIntExtra("CAT_ICON_ID", 0), "drawable", getPackageName()));
			setIconSize(catlistBtn);
		}
		else {
			editTitleBar.setVisibility(View.GONE);
			addTitleBar.setVisibility(View.VISIBLE);

			// Add mode starts with the calculator open, so the amount is entered first.
			DialogFragment dialog = CalcDialogFragment.newInstance(false);
			dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
		}
		// This is read after both branches, so a new budget also starts on the cycle the caller
		// passed, or on monthly when none is given.
		budgetCycle = getIntent().getIntExtra("BUDGET_CYCLE", 1);
		setBudgetCycleTxtSize();

		currSymbolTV.setText(GlobalConfig.getCurrencySymbol());
		// Shows the preloaded amount in update mode, or "0" in add mode.
		amountTV.setText(GlobalConfig.costVal);
	}

	/**
	 * Highlights the selected cycle: its label grows to size 20 and gets a different gray from the
	 * two size-16 labels. THEME 1 uses one palette and any other theme uses another. A budgetCycle
	 * outside 0 to 2 matches no case and leaves the labels as they are.
	 */
	private void setBudgetCycleTxtSize() {
		switch (budgetCycle) {
			case 0:
				weekTV.setTextSize(20f);
				monthTV.setTextSize(16f);
				yearTV.setTextSize(16f);
				if(GlobalConfig.settings.getInt("THEME", 0) == 1) {
					weekTV.setBackgroundColor(Color.parseColor("#323232"));
					monthTV.setBackgroundColor(Color.parseColor("#191919"));
					yearTV.setBackgroundColor(Color.parseColor("#191919"));
				}
				else {
					weekTV.setBackgroundColor(Color.parseColor("#CECECE"));
					monthTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
					yearTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
				}
				break;
			case 1:
				weekTV.setTextSize(16f);
				monthTV.setTextSize(20f);
				yearTV.setTextSize(16f);
				if(GlobalConfig.settings.getInt("THEME", 0) == 1) {
					weekTV.setBackgroundColor(Color.parseColor("#191919"));
					monthTV.setBackgroundColor(Color.parseColor("#323232"));
					yearTV.setBackgroundColor(Color.parseColor("#191919"));
				}
				else {
					weekTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
					monthTV.setBackgroundColor(Color.parseColor("#CECECE"));
					yearTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
				}
				break;
			case 2:
				weekTV.setTextSize(16f);
				monthTV.setTextSize(16f);
				yearTV.setTextSize(20f);
				if(GlobalConfig.settings.getInt("THEME", 0) == 1) {
					weekTV.setBackgroundColor(Color.parseColor("#191919"));
					monthTV.setBackgroundColor(Color.parseColor("#191919"));
					yearTV.setBackgroundColor(Color.parseColor("#323232"));
				}
				else {
					weekTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
					monthTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
					yearTV.setBackgroundColor(Color.parseColor("#CECECE"));
				}
				break;
		}
	}

	private void setIconSize(ImageButton img) {
		// Makes the icon a square whose side is 14 percent of the display width; a width of 1080
		// gives 1080 * 14 / 100 = 151 by integer division.
		img.setLayoutParams(new LinearLayout.LayoutParams(displayWidth * 14 / 100, displayWidth * 14 / 100));
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Asks for confirmation. Only the positive button deletes the budget named by the BUDGET_ID
	 * extra and closes the screen; the negative button and a cancel leave everything as it is.
	 */
	private void showDialogForDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AddBudget.this);
		builder.setTitle(getString(R.string.delete_confirmation))
				.setMessage(getString(R.string.make_sure_delete))
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mDbHelper.deleteBudget(getIntent().getStringExtra("BUDGET_ID"));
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
		// Creates and opens a helper only when none exists, so an open helper is not replaced by a
		// second one.
		if(mDbHelper == null) {
			mDbHelper = new ExpensoDB(this);
			mDbHelper.open();
		}
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
		// Closes the helper and nulls it, so the null check in onResume would open a fresh one.
		if(mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	@Override
	public void onDataPassForCategory(int catId, String catName, String catColor, int catIconId) {
		selectedCatId = catId;
		if(categoryTV != null) {
			categoryTV.setText(catName);
		}
		if(catLay != null) {
			catLay.setBackgroundColor(Color.parseColor(catColor));
		}
		if(catlistBtn != null) {
			catlistBtn.setBackgroundResource(getResources().getIdentifier("caticon" + catIconId, "drawable", getPackageName()));
			setIconSize(catlistBtn);
		}
	}

	@Override
	public void onDataPassForCalc(String data) {
		// Ignores a null or empty result and keeps the previous amount. Otherwise it refreshes the
		// currency symbol and shows the new amount, which save and edit read back from amountTV.
		if(data != null && data.length() > 0 && amountTV != null && currSymbolTV != null) {
			currSymbolTV.setText(GlobalConfig.getCurrencySymbol());
			amountTV.setText(data);
		}
	}
}
