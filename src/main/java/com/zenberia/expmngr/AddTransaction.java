/*
 * Screen for entering a new transaction or editing an existing one, including template and
 * recurring entries; intent extras such as IS_UPDATE, FROM_TEMP and IS_INCOME decide the mode.
 * onCreate builds every widget and fills it from the intent or the "myPref" preferences. It also
 * wires listeners that open calculator, category, account, note and date dialogs, whose results
 * come back through the OnDataPass callbacks near the end and land in the shared selection fields.
 * The save, edit and delete handlers read those fields, call the ExpensoDB helper, then finish the
 * screen and refresh the widget. The helper is opened in onCreate and closed in onDestroy.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

/**
 * Implements the four OnDataPass interfaces so the dialog fragments shown from here can hand their
 * results back to this activity.
 */
public class AddTransaction extends AppCompatActivity implements
        CalcDialogFragment.OnDataPassCalc,
        NotesFragment.OnDataPassNotes,
        CategoryFragment.OnDataPassCategory,
        AccountFragment.OnDataPassAcc{

	/**
	 * Opened in onCreate, recreated in onResume if it is null, and closed then set to null in
	 * onDestroy.
	 */
	ExpensoDB mDbHelper;

	TextView dateTV;
    TextView weekTV;
    TextView monthTV;

	TextView currSymbolTV;
	TextView amountTV;

	TextView categoryTV;
    LinearLayout catLay;
    ImageButton catlistBtn;
	/**
	 * -1 means no category has been chosen yet. It is set from EXP_CAT_ID in edit mode or by
	 * onDataPassForCategory, and the save handlers pass it on without checking it.
	 */
	int selectedCatId = -1;

	EditText noteEditText;

	EditText payeeET;
	/**
	 * Request codes handed to NotesFragment so that onDataPassForNotes can tell whether a returned
	 * string belongs in the payee field (2) or the note field (1).
	 */
	private static final int GET_PAYEE_REQUEST = 2;
    /**
     * Filled on a background thread by getAllPayeesFromDB. When no payee rows exist it holds a
     * single empty string.
     */
    String[] payeeNameArr;

	private static final int GET_NOTE_REQUEST = 1;

	TextView accTV;
    /**
     * -1 means no account. The save handler refuses to store a transaction while it is -1 and
     * shows an error on accTV instead.
     */
    int selectedAccId = -1;
    String selectedAccName;

    /**
     * Repeat frequency, counted from 1. The frequency dialog preselects list index freqPos-1 and
     * stores the chosen index plus one.
     */
    int freqPos = 1;
    /**
     * Position chosen in the repeat spinner, which is backed by the recurring_reminder array.
     */
    int cycleVal = 0;

    private AdView mAdView;

	int mYear;
    int mMonth;
    int mDay;
	/**
	 * Date string laid out as a four-digit year, a two-digit month and then the day. setDate
	 * parses it and the save and edit handlers compare it numerically with the current date.
	 */
	String selectedDate;
	/**
	 * Used only as the switch key inside ondate.
	 */
	private static final int DATE_DIALOG_ID = 0;

    int dateFormatValue;

    String[] weekFullStr;
    ProgressBar progressBar;

    /**
     * Screen width used by setIconSize to size the category icon.
     */
    int displayWidth;

    CheckBox clearedCheck;

    Spinner repeatSpinner;
    Button freqBtn;
    CheckBox repeatCheck;

    LinearLayout addTitleBar;
    RelativeLayout editTitleBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// With the pro check passing, the ad-free layout is used and mAdView stays null, which is
		// why onPause, onResume and onDestroy test it before use.
		if (GlobalConfig.isProInstalled(this)){
			setContentView(R.layout.add_transaction);

			if (getSupportActionBar() != null){
				getSupportActionBar().hide();
			}

		} else {

			setContentView(R.layout.add_transaction_ad);

			if (getSupportActionBar() != null){
				getSupportActionBar().hide();
			}

	        // Load AD
	        mAdView = (AdView)findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        mAdView.loadAd(adRequest);

		}

        mDbHelper = new ExpensoDB(this);
        mDbHelper.open();

        // Resets the shared amount so a value from an earlier screen is not shown. Edit mode
        // overwrites it later, and amountTV is set from it near the end of onCreate.
        GlobalConfig.costVal = "0";

        displayWidth = GlobalConfig.getDisplayWidth(this);

        //====== GET THE CURRENT SETTINGS =====
        GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
        
        //=====for date format
        dateFormatValue = GlobalConfig.settings.getInt("DateFormat", 0);
        
        weekFullStr = getResources().getStringArray(R.array.weekFullStr);
        
        addTitleBar = (LinearLayout) findViewById(R.id.addTitleBar);
        editTitleBar = (RelativeLayout) findViewById(R.id.editTitleBar);
        
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.addTransLay);
        //------Progress bar---------
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        // 100 by 100 pixel spinner centred over the screen. It stays hidden until the payee task
        // shows it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				100,
				100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, params);
        progressBar.setVisibility(View.GONE);
        
        //------get all payees name fromDB-----
        new getAllPayeestAsync().execute("");
        
		//----------Cancel button-----------
        Button cancelBtn = (Button)findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
        });

        //---------------Category selector-----------------
        categoryTV = (TextView) findViewById(R.id.categoryTV);

        catlistBtn = (ImageButton) findViewById(R.id.catlistBtn);
        setIconSize(catlistBtn);

        catLay = (LinearLayout) findViewById(R.id.catLay);
        catLay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the IS_INCOME extra (default 0) to the category dialog. The choice comes
                // back through onDataPassForCategory.
                DialogFragment dialog = CategoryFragment.newInstance(getIntent().getIntExtra("IS_INCOME", 0));
                dialog.show(getSupportFragmentManager(), "CategoryFragment");
            }
        });

        //---------------Payee text field and list button-----------------
        payeeET = (EditText) findViewById(R.id.payeeET);

        ImageButton payeelistBtn = (ImageButton) findViewById(R.id.morePayeeBtn);
        payeelistBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // The payee request code makes onDataPassForNotes put the picked text into payeeET
                // rather than the note field.
                DialogFragment dialog = NotesFragment.newInstance(getIntent().getIntExtra("IS_INCOME", 0), GET_PAYEE_REQUEST);
                dialog.show(getSupportFragmentManager(), "NotesFragment");
            }
        });

        //---------------Account selector-----------------
        LinearLayout acclistBtn = (LinearLayout) findViewById(R.id.acclistBtn);
        accTV = (TextView) findViewById(R.id.accountTV);

        // Account preset from the caller. In add mode it is replaced by the default account from
        // preferences unless from_specific_acc is true.
        selectedAccId = getIntent().getIntExtra("ACC_ID", -1);
        selectedAccName = getIntent().getStringExtra("ACC_NAME");

        if (selectedAccName == null){
        	selectedAccName = getString(R.string.account);
        }

        accTV.setText(selectedAccName);

        // An ACC_COLOR extra takes priority for the button colour. Otherwise a THEME value of 1
        // gives the dark selector, and both cases switch the label text to white.
        if (getIntent().getStringExtra("ACC_COLOR") != null){
            acclistBtn.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("ACC_COLOR")));
            accTV.setTextColor(Color.WHITE);
        }
        else if (GlobalConfig.settings.getInt("THEME", 0) == 1){
            acclistBtn.setBackgroundResource(R.drawable.button_selector_dark);
            accTV.setTextColor(Color.WHITE);
        }

        acclistBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the account dialog. The selection returns through onDataPassForAcc.
                DialogFragment dialog = AccountFragment.newInstance(false, 0);
                dialog.show(getSupportFragmentManager(), "AccountFragment");

            }
        });

        //---------------cleared Checkbox and repeat checkbox-----------------
        clearedCheck = (CheckBox) findViewById(R.id.cleardCheck);
        // An EXP_IS_CLEARED extra of 1 pre-ticks the cleared box. In add mode DEFAULT_IS_CLEARED
        // can also tick it later.
        if (getIntent().getIntExtra("EXP_IS_CLEARED", 0) == 1){
            clearedCheck.setChecked(true);
        }

        repeatCheck = (CheckBox) findViewById(R.id.repeatCheck);
        final LinearLayout repeatLay = (LinearLayout) findViewById(R.id.repeatLay);
        // Only toggles whether the repeat options are visible. The save and edit handlers read
        // repeatCheck itself, not this visibility.
        repeatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    repeatLay.setVisibility(View.VISIBLE);
                }
                else {
                    repeatLay.setVisibility(View.GONE);
                }
            }
        });

        //---------------repeat spinner-----------------
        repeatSpinner = (Spinner) findViewById(R.id.repeatSpinner);
        String[] reminderRepeatArr = getResources().getStringArray(R.array.recurring_reminder);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reminderRepeatArr);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatSpinner.setAdapter(typeAdapter);

        repeatSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                cycleVal = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        freqBtn = (Button) findViewById(R.id.freqBtn);
        freqBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Single-choice list of GlobalConfig.get50Numbers() with index freqPos-1
                // preselected. On OK the button shows the label at the checked index, and freqPos
                // becomes that index plus one: index 2 shows entry 2 and stores 3.
                new AlertDialog.Builder(AddTransaction.this)
                        .setSingleChoiceItems(GlobalConfig.get50Numbers(), freqPos-1, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                freqPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                freqBtn.setText(GlobalConfig.get50Numbers()[freqPos]);

                                freqPos = freqPos + 1;

                            }
                        })
                        .show();
            }
        });


        //=====Date Picker=====
	        final Calendar c = Calendar.getInstance();
	        // Today's date kept as year, month and day, with the month 0-based as Calendar gives
	        // it. ondate overwrites these fields.
	        mYear = c.get(Calendar.YEAR);
	        mMonth = c.get(Calendar.MONTH);
	        mDay = c.get(Calendar.DAY_OF_MONTH);
   
	        dateTV = (TextView)findViewById(R.id.dateTV);
	        weekTV = (TextView)findViewById(R.id.weekTV);
	        monthTV = (TextView)findViewById(R.id.monthTV);

	        // Defaults to today. A non-empty LongTapDate extra replaces it, and edit mode replaces
	        // it again with EXP_DATE further down.
	        selectedDate = GlobalConfig.getCurrentDate();
	        if (getIntent().getStringExtra("LongTapDate") != null
	        		&& !getIntent().getStringExtra("LongTapDate").equals("")){
	        	selectedDate = getIntent().getStringExtra("LongTapDate");
	        }
	        setDate(selectedDate);

	        RelativeLayout dLay = (RelativeLayout) findViewById(R.id.dateLay);
			dLay.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDatePicker();
				}
			});

        //-----------Amount Layout View----------
	        currSymbolTV = (TextView) findViewById(R.id.currSymbolTV);
	        amountTV = (TextView) findViewById(R.id.amountTV);
	        RelativeLayout amoutLay = (RelativeLayout) findViewById(R.id.amountLay);
	        // Stores the trimmed amount text, or "0" when it is empty, in GlobalConfig.costVal
	        // before opening the calculator. The result comes back through onDataPassForCalc.
	        amoutLay.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					String val = amountTV.getText().toString().trim();
					if (val != null && !val.equals("")){
						GlobalConfig.costVal = val;
					}
					else {
						GlobalConfig.costVal = "0";
					}

					DialogFragment dialog = CalcDialogFragment.newInstance(false);
					dialog.show(getSupportFragmentManager(), "CalcDialogFragment");

				}
			});
	        
        //----Note Linear Layout----------
	        noteEditText = (EditText) findViewById(R.id.noteTV);
	        
	        ImageButton notelistBtn = (ImageButton) findViewById(R.id.moreNotesBtn);
	        notelistBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					// Passes -1 rather than the IS_INCOME extra, with the note request code, so
					// the returned text goes into noteEditText.
					DialogFragment dialog = NotesFragment.newInstance(-1, GET_NOTE_REQUEST);
					dialog.show(getSupportFragmentManager(), "NotesFragment");
				}
			});

          
        //----Delete Button-----
        Button deleteBtn = (Button) findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(new OnClickListener() {
        			public void onClick(View v) {
        				showDialogForDelete();
        			}
        });
        
        
        //----Save Button-----
        Button saveBtn = (Button) findViewById(R.id.saveBtn);
        // Save flow: parse the trimmed amount, which stays 0 when empty and so fails the check.
        // Require an amount above 0 and a chosen account, then take either the template path or
        // the expense path. Each failed check leaves the screen open with an error.
        saveBtn.setOnClickListener(new OnClickListener() {
        			public void onClick(View v) {

        				float amount = 0;
                        int isRepeat = 0;
                        int isCleared = 0;

        				String costStr = amountTV.getText().toString().trim();
        				String noteStr = noteEditText.getText().toString().trim();
        				String payeeStr = payeeET.getText().toString().trim();

                        // Checkbox states become 0 or 1 ints because the helper methods take them
                        // in that form.
                        if (repeatCheck != null && repeatCheck.isChecked()){
                            isRepeat = 1;
                        }

                        if (clearedCheck != null && clearedCheck.isChecked()){
                            isCleared = 1;
                        }
        				
        				if (costStr != null && !costStr.equals("")){
        					amount = GlobalConfig.stringToFloat(costStr);
        				}
        				
        				if (amount > 0){

        					// This account check exists only in the save handler. The edit handler
        					// passes selectedAccId through even when it is -1.
        					if (selectedAccId != -1){
        						// if from temp transactions, put in template table
        						if (getIntent().getBooleanExtra("FROM_TEMP", false)){

        							// Template rows are stored without a date, which matches the
        							// date row being hidden for FROM_TEMP.
        							mDbHelper.insertTemplate(amount,
        									selectedCatId,
                                            selectedAccId,
        									payeeStr ,
        									getIntent().getIntExtra("IS_INCOME", 0),
        									noteStr,
                                            isRepeat,
                                            freqPos,
                                            cycleVal,
                                            isCleared);
        						}
        						else {
                                    //=========if recurring selection is done and selected date is less than or equal to current date=======
                                    if (isRepeat == 1  && Integer.parseInt(selectedDate) <= Integer.parseInt(GlobalConfig.getCurrentDate())){
                                        // Because selectedDate has fixed-width year, month and day
                                        // digits, numeric order equals calendar order. A recurring
                                        // transaction dated today or earlier therefore goes to
                                        // batchInsertion, while a future or non-recurring one is a
                                        // single insertExpense.
                                        mDbHelper.batchInsertion(amount,
                                                selectedCatId,
                                                selectedAccId,
                                                payeeStr,
                                                selectedDate,
                                                getIntent().getIntExtra("IS_INCOME", 0),
                                                noteStr,
                                                isRepeat,
                                                freqPos,
                                                cycleVal,
                                                isCleared);
                                    }
                                    else {
                                        mDbHelper.insertExpense(amount,
                                                selectedCatId,
                                                selectedAccId,
                                                payeeStr,
                                                selectedDate,
                                                getIntent().getIntExtra("IS_INCOME", 0),
                                                noteStr,
                                                isRepeat,
                                                freqPos,
                                                cycleVal,
                                                isCleared);

                                        //====increment ad counter======
                                        SharedPreferences.Editor edit = GlobalConfig.settings.edit();
                                        // The ad counter is read, increased by one and committed
                                        // synchronously. This happens only on the single-insert
                                        // path, not for templates or batch inserts.
                                        int prevAdValue = GlobalConfig.settings.getInt("adCounter", 0);
                                        edit.putInt("adCounter", prevAdValue+1);
                                        edit.commit();
                                    }



                                }

        						// Reached after either storage path succeeds. The activity closes
        						// and runWidget is called so the widget reflects the new data.
        						finish();
        						GlobalConfig.runWidget(AddTransaction.this);
        					}
        					else {
        						// Marks the account label with an error and keeps the screen open.
        						accTV.setError(getString(R.string.missing_input)); 
        					}
        				}
        				else {
        					amountTV.setError(getString(R.string.missing_input));  
        				}
        				
        			}
        });
        
        
        //================Edit Button====================
        Button editBtn = (Button) findViewById(R.id.editBtn);
        // Edit flow: the same parsing and amount check as save, but it targets the existing row
        // identified by the EXP_ID extra and does not require an account.
        editBtn.setOnClickListener(new OnClickListener() {
        			public void onClick(View v) {

        				float amount = 0;
                        int isRepeat = 0;
                        int isCleared = 0;

        				String costStr = amountTV.getText().toString().trim();
        				String noteStr = noteEditText.getText().toString().trim();
        				String payeeStr = payeeET.getText().toString().trim();
        				
        				if (repeatCheck != null && repeatCheck.isChecked()){
                            isRepeat = 1;
                        }

                        if (clearedCheck != null && clearedCheck.isChecked()){
                            isCleared = 1;
                        }
        				
        				if (costStr != null && !costStr.equals("")){
        					amount = GlobalConfig.stringToFloat(costStr);
        				}

        				if (amount > 0){

        					if (getIntent().getBooleanExtra("FROM_TEMP", false)){
        						//update template info
        						mDbHelper.updateTemplate(getIntent().getStringExtra("EXP_ID"),
        								amount,
        								selectedCatId,
                                        selectedAccId,
        								payeeStr,
        								getIntent().getIntExtra("IS_INCOME", 0),
        								noteStr,
                                        isRepeat,
                                        freqPos,
                                        cycleVal,
                                        isCleared
        								);
        					}
        					else {
                                //=========if recurring selection is done and selected date is less than or equal to current date=======
                                if ((Integer.parseInt(selectedDate) <= Integer.parseInt(GlobalConfig.getCurrentDate()))  && isRepeat == 1){
                                    //=====delete the old transaction and insert it again as a recurring batch
                                    mDbHelper.deleteExpense(getIntent().getStringExtra("EXP_ID"));
                                    // A recurring transaction dated today or earlier is replaced:
                                    // the old row is deleted by EXP_ID, then batchInsertion runs
                                    // from selectedDate. Otherwise updateExpense changes the row
                                    // in place.
                                    mDbHelper.batchInsertion(amount,
                                            selectedCatId,
                                            selectedAccId,
                                            payeeStr,
                                            selectedDate,
                                            getIntent().getIntExtra("IS_INCOME", 0),
                                            noteStr,
                                            isRepeat,
                                            freqPos,
                                            cycleVal,
                                            isCleared);
                                }
                                else {
                                    mDbHelper.updateExpense(getIntent().getStringExtra("EXP_ID"),
                                            amount,
                                            selectedCatId,
                                            selectedAccId,
                                            payeeStr,
                                            selectedDate,
                                            getIntent().getIntExtra("IS_INCOME", 0),
                                            noteStr, isRepeat, freqPos, cycleVal, isCleared);
                                }
        					}
        					
        					// Runs after any of the three update paths. It closes the screen and
        					// refreshes the widget.
        					finish();
        					GlobalConfig.runWidget(AddTransaction.this);
        				}
        				else {
        					amountTV.setError(getString(R.string.missing_input));  
        				}
        			}
        });
        
        
        //check if from UPDATE button
        if (getIntent().getBooleanExtra("IS_UPDATE", false) == true){

            // Edit mode swaps to the edit title bar and fills every field from EXP_* extras. This
            // runs after the listeners are set, so setChecked on repeatCheck also fires its
            // listener and shows repeatLay when the state changes.
            editTitleBar.setVisibility(View.VISIBLE);
            addTitleBar.setVisibility(View.GONE);

        	// The stored amount is written to costVal here and copied into amountTV after this
        	// if/else.
        	GlobalConfig.costVal = GlobalConfig.floatToString(getIntent().getFloatExtra("EXP_AMOUNT", 0));

            // Replaces the date chosen earlier with the transaction's own date and refreshes the
            // day, weekday and month labels.
            selectedDate = getIntent().getStringExtra("EXP_DATE");
            setDate(selectedDate);


            noteEditText.setText(getIntent().getStringExtra("EXP_NOTE"));

            // For an existing recurring entry the checkbox is enabled and ticked, and the
            // isRecurrAvailTV notice is hidden.
            if (getIntent().getIntExtra("EXP_IS_REPEAT", 0) == 1){
                repeatCheck.setEnabled(true);
                repeatCheck.setChecked(true);

                TextView tv = (TextView) findViewById(R.id.isRecurrAvailTV);
                tv.setVisibility(View.GONE);
            }
            else {
                repeatCheck.setChecked(false);
            }
            //----frequency position-----
            freqPos = getIntent().getIntExtra("EXP_REPEAT_FREQ", 1);
            cycleVal = getIntent().getIntExtra("EXP_REPEAT_CYCLE", 0);
            freqBtn.setText(""+freqPos);
            repeatSpinner.setSelection(cycleVal);

            selectedCatId = getIntent().getIntExtra("EXP_CAT_ID", -1);

            payeeET.setText(getIntent().getStringExtra("EXP_PAYEE_NAME"));

            //---get the category name from last activity----
            categoryTV.setText(getIntent().getStringExtra("EXP_CAT_NAME"));
            catLay.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("CAT_COLOR")));

            acclistBtn.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("ACC_COLOR")));
            accTV.setTextColor(Color.WHITE);

            // The icon drawable is looked up by the name "caticon" followed by the CAT_ICON_ID
            // extra.
            catlistBtn.setBackgroundResource( getResources().getIdentifier("caticon"+getIntent().getIntExtra("CAT_ICON_ID", 0), "drawable", getPackageName()));
            setIconSize(catlistBtn);
        
        }
        else {

            editTitleBar.setVisibility(View.GONE);

            addTitleBar.setVisibility(View.VISIBLE);

            // Add mode: unless the caller came from a specific account, the default account id and
            // name from preferences replace the intent values. Colouring happens only when that id
            // is not -1, with "#515151" as the fallback colour.
            if (!getIntent().getBooleanExtra("from_specific_acc", false)){

                selectedAccId = GlobalConfig.settings.getInt("DEFAULT_ACC_ID", -1);
                accTV.setText(GlobalConfig.settings.getString("DEFAULT_ACC_NAME", getString(R.string.account)));

                if (selectedAccId != -1){
                    accTV.setTextColor(Color.WHITE);
                    acclistBtn.setBackgroundColor(Color.parseColor(GlobalConfig.settings.getString("DEFAULT_ACC_COLOR", "#515151")));
                }

            }

            if (GlobalConfig.settings.getBoolean("DEFAULT_IS_CLEARED", false)){
                clearedCheck.setChecked(true);
            }

            // In add mode the calculator opens at once, so entering an amount is the first step.
            DialogFragment dialog = CalcDialogFragment.newInstance(false);
            dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
        }

        // Runs for both modes after costVal has its final value for this screen.
        currSymbolTV.setText(GlobalConfig.getCurrencySymbol());
        amountTV.setText(GlobalConfig.costVal);

        //---------For income(add/edit transaction) change hints---------
        if (getIntent().getIntExtra("IS_INCOME", 0) == 1){
            // Income transactions use the payer hint instead of the payee hint.
            payeeET.setHint(getString(R.string.payer));
        }

        //------For template transactions no date selection---------------
        if (getIntent().getBooleanExtra("FROM_TEMP", false)){
            // Templates carry no date, so the date row is hidden.
            dLay.setVisibility(View.GONE);
        }

    }

    private void setIconSize(ImageButton img){
        // Makes a square side of 14 percent of the display width, multiplying before the integer
        // division: a width of 1080 gives 1080*14/100 = 151. It replaces the button's layout
        // params with LinearLayout params.
        img.setLayoutParams(new LinearLayout.LayoutParams(displayWidth* 14/100, displayWidth* 14/100));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void showDialogForDelete(){

        // Confirmation dialog. Yes deletes the template or the expense identified by EXP_ID, then
        // finishes and refreshes the widget. No only closes the dialog, and the dialog can also be
        // cancelled.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_confirmation))
                .setMessage(getString(R.string.make_sure_delete))
               .setCancelable(true)
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {

                       if (getIntent().getBooleanExtra("FROM_TEMP", false)){

                           //--delete template transaction--
                           mDbHelper.deleteTemplate(getIntent().getStringExtra("EXP_ID"));

                       }
                       else {

                           mDbHelper.deleteExpense(getIntent().getStringExtra("EXP_ID"));
                       }

                       finish();
                       GlobalConfig.runWidget(AddTransaction.this);
                   }
               })
               .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // cancel the dialog
                   }
               });
        AlertDialog alert = builder.create();
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();

    }

    private void setDate(String date){

        Calendar c = Calendar.getInstance();
        // The first four characters are the year, the next two the month (minus one, because
        // Calendar months start at 0) and the rest the day.
        c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6))-1, Integer.parseInt(date.substring(6)));

        // The day label shows the day substring exactly as stored, without reformatting.
        dateTV.setText(date.substring(6));

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives
        // indexes 0 to 6, with Sunday's name expected at index 0 of weekFullStr.
        weekTV.setText(weekFullStr[c.get(Calendar.DAY_OF_WEEK)-1]);

        // The month label is built from the year and month part only (the first six characters).
        monthTV.setText(GlobalConfig.getFormattedMonth(this, date.substring(0, 6), true));
    }
    
    //=======getAllPayees=======
	private void getAllPayeesFromDB(){
	
		// Runs on the AsyncTask's background thread. The IS_INCOME extra selects which payee list
		// is fetched.
		Cursor cursor = mDbHelper.fetchAllPayeesName(getIntent().getIntExtra("IS_INCOME", 0));
		
		if (cursor != null && cursor.getCount() > 0){
			int i = 0;
			
			// The array is sized to the row count and filled from column 0 in cursor order.
			payeeNameArr = new String[cursor.getCount()];
			
	    	while (cursor.moveToNext()) {
	    		
	    		payeeNameArr[i] = cursor.getString(0);
	    		
	    		i++;
	    	}

		}
		
		// With no rows the array is still null here, so it becomes a one-element array holding an
		// empty string and is never left null.
		if (payeeNameArr == null){
			payeeNameArr = new String[]{""};
		}
		
		// The cursor is closed whether or not it had rows.
		if (cursor != null){
			cursor.close();
		}
	}
	
	
	@Override
	public void onPause(){
		
		// mAdView is null in the pro layout, hence the check.
		if (mAdView != null){
			mAdView.pause();
		}
		
		super.onPause();

	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        if (mAdView != null){
        	mAdView.resume();
        }
        
        // Recreates and reopens the helper only when it is null.
        if (mDbHelper == null){
        	mDbHelper = new ExpensoDB(this);
            mDbHelper.open();
        }
    }
	
	@Override
    public void onDestroy() {

		if (mAdView != null){
			mAdView.destroy();
		}
		 
		// The helper is closed after super.onDestroy and set to null, which is the state onResume
		// tests for.
		super.onDestroy();

		//--Close DB--
		if (mDbHelper != null){
			mDbHelper.close();
            mDbHelper = null;
		}
    }

	/**
	 * onPreExecute shows the progress bar on the UI thread and doInBackground loads the payees.
	 * Any exception is caught and printed so the task still completes, and onPostExecute hides the
	 * bar. The String result is always null and is ignored.
	 */
	class getAllPayeestAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			 super.onPreExecute();
			 progressBar.setVisibility(View.VISIBLE);
		}

		@Override
	    protected String doInBackground(String... aurl) {


	    	try {
	    		// get all the payee names
	    		getAllPayeesFromDB();
	    		
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }

	        return null;

	    }
 
		@Override
	    protected void onProgressUpdate(String... progress) {


	     }
 
	    @Override
	    protected void onPostExecute(String unused) {
	    	progressBar.setVisibility(View.GONE);
	   }
	}
	
	//--------Datepickerdialog---------
	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The switch compares the constant with itself, so the case body runs on every date
			// set.
			switch (DATE_DIALOG_ID) {
			case DATE_DIALOG_ID:
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;


                // Joins the year with two-digit month and day values, adding one to the 0-based
                // month: month index 0 becomes month 1. The result is in the layout setDate
                // parses.
                selectedDate = mYear + GlobalConfig.getDoubleDigitValue(mMonth + 1) + GlobalConfig.getDoubleDigitValue(mDay);

                setDate(selectedDate);

				break;
			}
		}
	}; 
	
	/**
	 * Method to show Date Picker
	 */
	private void showDatePicker(){
		
		// The picker opens on today's date, not on selectedDate. Its result is delivered to ondate
		// through setCallBack.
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

    @Override
    public void onDataPassForCalc(String data) {

        // Empty results are ignored. Otherwise the currency symbol is refreshed and the
        // calculator's text becomes the amount.
        if ((data != null && data.length() > 0)
                && amountTV != null
                && currSymbolTV != null) {

            currSymbolTV.setText(GlobalConfig.getCurrencySymbol());
            amountTV.setText(data);
        }

    }

    @Override
    public void onDataPassForNotes(String data, int comeFrom) {

        // The request code given when the dialog was opened decides the target field. Empty text
        // changes nothing, and unknown codes are ignored.
        switch (comeFrom) {

            case GET_NOTE_REQUEST:
                if ((data != null && data.length() > 0) && noteEditText != null) {
                    noteEditText.setText(data);
                }
                break;

            case GET_PAYEE_REQUEST:
                if ((data != null && data.length() > 0) && payeeET != null) {
                    payeeET.setText(data);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDataPassForCategory(int catId, String catName, String catColor, int catIconId) {

        // The id is stored first so save and edit use it. The name, colour string (passed to
        // Color.parseColor) and icon number then update the category row.
        selectedCatId = catId;

        if (categoryTV != null) {
            categoryTV.setText(catName);
        }

        if (catLay != null) {
            catLay.setBackgroundColor(Color.parseColor(catColor));
        }

        catlistBtn.setBackgroundResource(getResources().getIdentifier("caticon" + catIconId, "drawable", getPackageName()));
        setIconSize(catlistBtn);

    }

    @Override
    public void onDataPassForAcc(int accId, String accName, String accColor, int accFromTo) {

        // accFromTo is not used here. The account button is looked up again because onCreate held
        // it only in a local variable.
        selectedAccId = accId;

        if (accTV != null) {
            accTV.setText(accName);
            accTV.setTextColor(Color.WHITE);
        }

        LinearLayout acclistBtn = (LinearLayout) findViewById(R.id.acclistBtn);
        acclistBtn.setBackgroundColor(Color.parseColor(accColor));
    }

}
