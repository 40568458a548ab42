/*
 * Runs the home dashboard of an expense manager. On creation it may hand off to a password screen,
 * opens the database, sets up an interstitial ad when no pro install is found, and wires the
 * buttons to other screens. Each onResume starts OnlyOneTimeAsync: on first launch it seeds
 * default data, and otherwise it refreshes recurring records once per instance and loads the
 * budget, period expense and income totals and the ledger balance. onPostExecute then paints these
 * values. Navigation taps store a pending Intent in the intent field, and checkAdCounter decides
 * whether an ad is shown before that Intent is started.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class HomeActivity extends AppCompatActivity implements AccountFragment.OnDataPassAcc {
	/**
	 * Created only when null, in onCreate or onResume, and closed and nulled in onDestroy.
	 */
	ExpensoDB mDbHelper;
	LinearLayout monthLay;
	/**
	 * The totals below are written in doInBackground and read in onPostExecute, which AsyncTask
	 * runs after the background work has finished.
	 */
	float budgetTotal;
	float expTotal;
	float incomeTotal;
	float creditTotal;
	float debitTotal;
	float accountTotal;
	/**
	 * The larger of incomeTotal and expTotal, set in onPostExecute; it is the divisor that scales
	 * both bars.
	 */
	float max;
	/**
	 * startWeekD and endWeekD are yyyyMMdd strings built by getCurrentWeek and used only when the
	 * Dashboard preference is 0.
	 */
	String startWeekD;
	String endWeekD;
	ProgressBar progressBar;
	/**
	 * Starts true for each new activity instance, so recurring records are refreshed at most once
	 * per instance after a successful pass.
	 */
	boolean repeatDataPending = true;
	/**
	 * Index 0 holds the week range, 1 the current month and 2 the year; the index is the value
	 * stored under the Dashboard preference.
	 */
	String[] dateOptions = new String[3];
    /**
     * Number of counted navigation taps allowed before an interstitial is attempted.
     */
    private static final int MAX_AD_COUNTER = 10;
	/**
	 * Pending destination set by the navigation handlers before checkAdCounter; onAdClosed also
	 * launches it, so the last stored Intent is the one opened.
	 */
	Intent intent;
	/**
	 * Stays null when a pro install is found, which showInterstitial checks before using it.
	 */
	InterstitialAd mInterstitialAd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
		// Assigned first because every later step, including the background task, reads
		// preferences through this shared static.
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		
		// When a password is set, only an Intent carrying SUCCESS=true reaches the dashboard;
		// otherwise control passes to PasswordActivity and the return skips all remaining setup.
		if(GlobalConfig.settings.getBoolean("IS_PASSWORD_SETUP", false)){
			Intent passIntent = getIntent();
			if(!passIntent.getBooleanExtra("SUCCESS", false)){
				Intent intent = new Intent(this, PasswordActivity.class);
				intent.putExtra("FROM_HOME", true);
				startActivity(intent);
				finish();
				return;
			}
		}		
		
		if (mDbHelper == null) {
			mDbHelper = new ExpensoDB(this);
            mDbHelper.open();
		}

        if (!GlobalConfig.isProInstalled(this)) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad));

            // After the ad closes, the next ad is preloaded and the pending destination is opened,
            // so the tap that triggered the ad still navigates.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                    showNewActivity();
                }
            });
            requestNewInterstitial();
        }


        RelativeLayout layout = (RelativeLayout)findViewById(R.id.homeLay);
		// Created in code, centred at 100x100 px, and hidden until the task's onPreExecute shows
		// it.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
	    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(100, 100);
	    params1.addRule(RelativeLayout.CENTER_IN_PARENT);
	    layout.addView(progressBar, params1);
	    progressBar.setVisibility(View.GONE);
	    
		RelativeLayout accBtn = (RelativeLayout) this.findViewById(R.id.accLay);
		RelativeLayout expenseBtn = (RelativeLayout) this.findViewById(R.id.expLay);
		RelativeLayout incomeBtn = (RelativeLayout) this.findViewById(R.id.incLay);
		LinearLayout budgetBtn = (LinearLayout) this.findViewById(R.id.budgetLay);
		TextView reportBtn = (TextView) this.findViewById(R.id.reportsTV);
		TextView calendarBtn = (TextView) this.findViewById(R.id.calTV);
		TextView statsBtn = (TextView) this.findViewById(R.id.statisticsTV);
		TextView moreBtn = (TextView) this.findViewById(R.id.moreTV);
		monthLay = (LinearLayout) this.findViewById(R.id.monthLay);
		ImageButton settingsBtn = (ImageButton) findViewById(R.id.settingsBtn);
		ImageButton transferBtn = (ImageButton) findViewById(R.id.addTransferBtn);
		
		ImageButton addExpBtn = (ImageButton) findViewById(R.id.addExpBtn);
		ImageButton addIncomeBtn = (ImageButton) findViewById(R.id.addIncBtn);
		TextView monthTV = (TextView) this.findViewById(R.id.monthTV);
		monthTV.setTextColor(Color.WHITE);
		// Must run before the label is set below, because it fills dateOptions.
		getCurrentWeek();
        setTextShadow();
		// With no saved choice, the default 1 shows the current month label.
		monthTV.setText(dateOptions[GlobalConfig.settings.getInt("Dashboard", 1)]);			
		monthTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				showDashboardDialog();
			}					
		});
		
		// The add buttons start their screens directly and skip the ad counter; IS_INCOME 0 means
		// expense and 1 means income.
		addExpBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(HomeActivity.this, AddTransaction.class);
				intent.putExtra("IS_INCOME", 0);
				startActivity(intent);
			}
		});
		
		addIncomeBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(HomeActivity.this, AddTransaction.class);
				intent.putExtra("IS_INCOME", 1);
				startActivity(intent);
			}
		});
		
		transferBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(HomeActivity.this, AccountTransfer.class);
				startActivity(intent);
			}
		});
		
		// The handlers from here on store their Intent in the shared field and leave the launch to
		// checkAdCounter.
		accBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				intent = new Intent(HomeActivity.this, AccountActivity.class);
                checkAdCounter();
            }
		});
		
		expenseBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				intent = new Intent(HomeActivity.this, ListActivity.class);
				intent.putExtra("FROM_HOME", true);
				intent.putExtra("IS_INCOME", 0);
                checkAdCounter();
            }
		});
		
		incomeBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				intent = new Intent(HomeActivity.this, ListActivity.class);
				intent.putExtra("FROM_HOME", true);
				intent.putExtra("IS_INCOME", 1);
                checkAdCounter();
            }
		});
		
		budgetBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				intent = new Intent(HomeActivity.this, BudgetActivity.class);
                checkAdCounter();
            }
		});
		
		reportBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				intent = new Intent(HomeActivity.this, ReportActivity.class);
                checkAdCounter();
            }
		});
		
		settingsBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				intent = new Intent(HomeActivity.this, SettingsActivity.class);
                checkAdCounter();
            }
		});		

		
		statsBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				intent = new Intent(HomeActivity.this, Statistics.class);
                checkAdCounter();
            }
		});
		
		// Opens AccountFragment as a dialog; its callback onDataPassForAcc has an empty body here.
		calendarBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				DialogFragment accDialog = AccountFragment.newInstance(true, 0);
				accDialog.show(getSupportFragmentManager(), "AccountFragment");
			}
		});

        moreBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                intent = new Intent(HomeActivity.this, MoreActivity.class);
                checkAdCounter();
            }
        });
	}


	/**
	 * Starts v w pixels to the left and slides it to its layout position over 1000 ms; passing the
	 * bar width makes the bar appear to grow from the left edge.
	 */
	public void setAnim(View v, int w) {
		TranslateAnimation anim = new TranslateAnimation( -w, 0, 0, 0  );
		anim.setDuration(1000);   
		v.setAnimation(anim);
		v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Adds a label and a coloured bar to monthLay; the bar's width is relative to max, so
	 * onPostExecute must set max before calling this.
	 */
	private void getExpVSIncBar(int isIncome, float monthTotal, int displayWidth, int displayHeight){
		View listrowView = LayoutInflater.from(this).inflate( R.layout.exp_inc_view_row, null);
		TextView catNameTV = new TextView(this);
		catNameTV .setTextColor(Color.parseColor("#818185"));
		catNameTV.setTextSize(14);
		catNameTV.setPadding(15, 0, 15, 0);
		View colorView = listrowView.findViewById(R.id.colorView);
		if(isIncome == 0){			
			colorView.setBackgroundColor(Color.parseColor("#F03030"));
			catNameTV.setText(getString(R.string.expenses) + " " + GlobalConfig.getThousandComma(monthTotal));
		}else{			
			colorView.setBackgroundColor(Color.parseColor("#55E069"));
			catNameTV.setText(getString(R.string.income) + " " + GlobalConfig.getThousandComma(monthTotal));
		}			
		// The larger total maps to 80% of the width. Example: income 500, expense 200, width 1000
		// gives vals 80 and 32 and widths 800 and 320. When both totals are 0, 0f/0f is NaN, and
		// the int cast turns it into 0.
		int val = (int)((80 * monthTotal) / max);
		int w = getColorWidth(val, displayWidth);
		colorView.getLayoutParams().width = w;
		// The bar is 3% of the display height tall.
		colorView.getLayoutParams().height = displayHeight*3/100;		
		monthLay.addView(catNameTV);
		monthLay.addView(listrowView);
		
		//animate view
		setAnim(colorView, w);
	}
	
	/**
	 * Integer arithmetic truncates the pixel width; for example 1080*33/100 gives 356.
	 */
	private int getColorWidth(int val, int displayWidth){		
		return displayWidth*val/100;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mDbHelper != null){
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reopens the database if needed, then runs a new task, because an AsyncTask instance can
		// be executed only once.
		if (mDbHelper == null) {
			mDbHelper = new ExpensoDB(this);
            mDbHelper.open();
		}
		OnlyOneTimeAsync runner = new OnlyOneTimeAsync();
		runner.execute("");
	}
	
	/**
	 * Reads column 0 of the first row for the stored BUDGET_VAL (default 1); with no rows or a
	 * null cursor the budget stays 0.
	 */
	private void getTotalBudget(){			
		Cursor cursor = mDbHelper.fetchBudgetTotal(GlobalConfig.settings.getInt("BUDGET_VAL", 1));			
		budgetTotal = 0;
		if(cursor != null && cursor.getCount() > 0){			
			cursor.moveToFirst();		
			budgetTotal = cursor.getFloat (0);			
		}	
		if(cursor != null)
			cursor.close();		
	}
	
	/**
	 * Column 1 marks each row as debit (0) or credit (1), and a later row with the same flag
	 * overwrites the earlier one. Example: credit 1200 and debit 450 return 750.
	 */
	private float fetchLedgerBalance(){			
		Cursor cur = mDbHelper.fetchHomeAccBalance();
		creditTotal = 0.0f;
		debitTotal = 0.0f;
		if(cur != null && cur.getCount() > 0){
			while(cur.moveToNext()){
				if(cur.getInt (1) == 0)
					debitTotal = cur.getFloat(0);
				else if(cur.getInt (1) == 1)
					creditTotal = cur.getFloat (0);
			}
		}
		if(cur != null)
			cur.close();		
		return creditTotal - debitTotal;
	}
	
	/**
	 * In mode 0 the week bounds are passed and the month argument is ignored; other modes pass the
	 * month with a null end. The mode is also forwarded to the query.
	 */
	private void fetchMonthTotal(String month){	
		Cursor cur;
		if(GlobalConfig.settings.getInt("Dashboard", 1) == 0){
			cur = mDbHelper.fetchExpIncTotal(startWeekD, endWeekD, GlobalConfig.settings.getInt("Dashboard", 1));			
		}else{
			cur = mDbHelper.fetchExpIncTotal(month, null, GlobalConfig.settings.getInt("Dashboard", 1));				
		}
		incomeTotal = 0.0f;
		expTotal = 0.0f;
		if(cur != null && cur.getCount() > 0){	
			while(cur.moveToNext()){
				// A flag of 0 marks the expense row and 1 the income row; any other value is
				// ignored.
				if(cur.getInt (1) == 0)
					expTotal = cur.getFloat (0);
				else if(cur.getInt (1) == 1)
					incomeTotal = cur.getFloat (0);
			}
		}
		if(cur != null)
			cur.close();		
	}
	
	/**
	 * The name, colour and icon arrays are read by the same index, so each colour and icon array
	 * must be at least as long as its name array.
	 */
	private void addDefaultValues(){	
		Resources res = getResources();
		String expenseCategoryArr[] = res.getStringArray(R.array.expenseCategoryNameArr);
		String expenseCategoryColorArr[] = res.getStringArray(R.array.expenseCategoryColorArr);
		String incomeCategoryArr[] = res.getStringArray(R.array.incomeCategoryNameArr);
		String incomeCategoryColorArr[] = res.getStringArray(R.array.incomeCategoryColorArr);
		int expenseCategoryIconArr[] = res.getIntArray(R.array.expenseCategoryIconIdArr);
		int incomeCategoryIconArr[] = res.getIntArray(R.array.incomeCategoryIconIdArr);
		int i;
		for(i=0;i<expenseCategoryArr.length;i++)
			 mDbHelper.insertCategory(expenseCategoryArr[i], expenseCategoryColorArr[i], 0, expenseCategoryIconArr[i]);
		for(i=0;i<incomeCategoryArr.length;i++)
			mDbHelper.insertCategory(incomeCategoryArr[i], incomeCategoryColorArr[i], 1, incomeCategoryIconArr[i]);
		//add default account
		mDbHelper.insertAccount(getString(R.string.personal_expense), 0.0f, 0, "#B3A2E0", 0, 0.0f);
	}	
	
	/**
	 * Each recurring record is deleted by id and re-added through batchInsertion with its own
	 * fields; the widget refresh runs only when at least one row was processed.
	 */
	private void addNextRepeatData(){			
		Cursor cursor = mDbHelper.fetchRecurrringRecord();
		if(cursor != null && cursor.getCount() > 0){	
			while(cursor.moveToNext()){
				String expId = cursor.getString(cursor.getColumnIndexOrThrow("exp_id"));
				float expAmt = cursor.getFloat(cursor.getColumnIndexOrThrow("exp_amount"));
				int expAccId = cursor.getInt(cursor.getColumnIndexOrThrow("exp_acc_id"));
				int expCatId = cursor.getInt(cursor.getColumnIndexOrThrow("exp_cat"));
				String expPayee = cursor.getString(cursor.getColumnIndexOrThrow("exp_payee_name"));
				String expDate = cursor.getString(cursor.getColumnIndexOrThrow("exp_date"));
				int expIsIncome = cursor.getInt(cursor.getColumnIndexOrThrow("exp_is_debit"));
				String expNote = cursor.getString(cursor.getColumnIndexOrThrow("exp_note"));
                int expFreq =  cursor.getInt(cursor.getColumnIndexOrThrow("exp_freq"));
                int expCycle =  cursor.getInt(cursor.getColumnIndexOrThrow("exp_cycle"));
				int isCleared = cursor.getInt(cursor.getColumnIndexOrThrow("exp_is_cleared"));
				
				//delete last record
				mDbHelper.deleteExpense(expId);
				
				// The amount is turned into a string and then parsed back with
				// GlobalConfig.stringToFloat before insertion.
				mDbHelper.batchInsertion(GlobalConfig.stringToFloat(""+expAmt), expCatId, expAccId, expPayee, 
						expDate, expIsIncome, expNote, 1, expFreq, expCycle, isCleared);
						
			}
			GlobalConfig.runWidget(this);
		}
		if(cursor != null)
			cursor.close();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	/**
	 * Gives the dashboard labels white text with a small black shadow.
	 */
	private void setTextShadow(){
		TextView incTV = (TextView)this.findViewById(R.id.incTV);
		TextView incTotalTV = (TextView)this.findViewById(R.id.incTotal);
		incTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
		incTotalTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
		incTV.setTextColor(Color.WHITE);
		incTotalTV.setTextColor(Color.WHITE);
		
		TextView expTV = (TextView)this.findViewById(R.id.expTV);
		TextView expTotalTV = (TextView)this.findViewById(R.id.expTotal);
		expTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
		expTotalTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
		expTV.setTextColor(Color.WHITE);
		expTotalTV.setTextColor(Color.WHITE);
		
		TextView accTV = (TextView)this.findViewById(R.id.accTV);
		TextView accTotalTV = (TextView)this.findViewById(R.id.accTotal);
		accTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
		accTotalTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
		accTV.setTextColor(Color.WHITE);
		accTotalTV.setTextColor(Color.WHITE);
		
		TextView budgetTV = (TextView)this.findViewById(R.id.budgetTV);
		TextView budgetTotalTV = (TextView)this.findViewById(R.id.budgetTotal);
		budgetTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
		budgetTotalTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
		budgetTV.setTextColor(Color.WHITE);
		budgetTotalTV.setTextColor(Color.WHITE);
		
		TextView calTV = (TextView)this.findViewById(R.id.calTV);
		calTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
		calTV.setTextColor(Color.WHITE);
		
		TextView statsTV = (TextView)this.findViewById(R.id.statisticsTV);
		statsTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
		statsTV.setTextColor(Color.WHITE);
		
		TextView reportTV = (TextView)this.findViewById(R.id.reportsTV);
		reportTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
		reportTV.setTextColor(Color.WHITE);

        TextView moreTV = (TextView)this.findViewById(R.id.moreTV);
        moreTV.setShadowLayer(.6f, 1, 1, Color.BLACK);
        moreTV.setTextColor(Color.WHITE);

	}
	
	/**
	 * Does the database work off the UI thread between showing and hiding progressBar; each run
	 * needs a new instance.
	 */
	class OnlyOneTimeAsync extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute(){
			super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... aurl){
			try {					
				// The first-run flag is committed before seeding. On that pass no totals are
				// fetched, so the fields keep their previous values, which start at 0.
				if(GlobalConfig.settings.getBoolean("isFirstTime", true)){	
					SharedPreferences.Editor edit = GlobalConfig.settings.edit();
					edit.putBoolean("isFirstTime", false);
					edit.commit();			
					addDefaultValues(); 
				}else{
					// Refreshes recurring records before the totals are read, so the totals
					// include the re-added entries.
					if(repeatDataPending){
						addNextRepeatData();
						repeatDataPending = false;
					}
					getTotalBudget();
					fetchMonthTotal(GlobalConfig.getCurrentMonth());
					// The ledger balance is shifted by the initial balance preference, which
					// defaults to 0.
					accountTotal = fetchLedgerBalance() + GlobalConfig.settings.getFloat(GlobalConfig.TRANS_INITIAL_BAL, 0);
				}
			} catch (Exception e) {
				 e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progress){
			
		}

		@Override
		protected void onPostExecute(String unused){
			TextView budgetTotalTV = (TextView)findViewById(R.id.budgetTotal);
			budgetTotalTV.setText(GlobalConfig.getThousandComma(budgetTotal));
			
			// Clears the previous bars and balance so that repeated runs do not stack views.
			if(monthLay != null)
				monthLay.removeAllViews();
			
			// Must be set before the bars are built, since getExpVSIncBar divides by it.
			max = expTotal;
			if(incomeTotal > expTotal)
				max = incomeTotal;
			
			int displayWidth = GlobalConfig.getDisplayWidth(HomeActivity.this);
			int displayHeight = GlobalConfig.getDisplayHeight(HomeActivity.this);
			
			// The income bar is added first, then the expense bar, and the balance text goes below
			// them.
			getExpVSIncBar(1, incomeTotal, displayWidth, displayHeight);
			getExpVSIncBar(0, expTotal, displayWidth, displayHeight);
			
			TextView monthBal = new TextView(HomeActivity.this);
			// The balance is income minus expense for the selected period, not the account total.
			monthBal.setText(getString(R.string.balance) + ": " + GlobalConfig.getThousandComma(incomeTotal - expTotal));
			monthBal.setTextSize(24);
			monthBal.setPadding(15, 0, 15, 0);			
			monthLay.addView(monthBal);
			// THEME value 1 uses white text; any other value uses dark grey.
			if(GlobalConfig.settings.getInt("THEME", 0) == 1)
				monthBal.setTextColor(Color.WHITE);
			else
				monthBal.setTextColor(Color.parseColor("#333333"));
			
			TextView expTotalTV = (TextView)findViewById(R.id.expTotal);
			expTotalTV.setText(GlobalConfig.getThousandComma(expTotal));
			
			TextView incomeTotalTV = (TextView)findViewById(R.id.incTotal);
			incomeTotalTV.setText(GlobalConfig.getThousandComma(incomeTotal));
			
			TextView accTotalTV = (TextView)findViewById(R.id.accTotal);
			accTotalTV.setText(GlobalConfig.getThousandComma(accountTotal));
			
			progressBar.setVisibility(View.GONE);
		}
	}
	
		
	private void showDashboardDialog(){
		AlertDialog.Builder builder;
		// Below Honeycomb the builder is made without a theme argument.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			builder = new AlertDialog.Builder(HomeActivity.this);
		}else{
			builder = new AlertDialog.Builder(HomeActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		}
		builder.setItems(dateOptions, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	// Choosing the option that is already active does nothing; otherwise the label and
		    	// preference are updated and the totals are reloaded. The week bounds from
		    	// onCreate are reused.
		    	if(GlobalConfig.settings.getInt("Dashboard", 1) != id){
			    	TextView monthTV = (TextView)findViewById(R.id.monthTV);
			    	monthTV.setText(dateOptions[id]);
			    	SharedPreferences.Editor edit = GlobalConfig.settings.edit();
					edit.putInt("Dashboard", id);
					edit.commit();
					OnlyOneTimeAsync runner = new OnlyOneTimeAsync();
					runner.execute("");
		    	}
		    }
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();					
            }
        });
		final AlertDialog alert = builder.create();
		alert.show();
		return;
	}
	
	@Override
	public void onDataPassForAcc(int accId, String accName, String accColor, int accFromTo) {
	}
	
	/**
	 * Calendar's DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and the firstDayOfWeek preference
	 * counts from 0, so 0 means the week starts on Sunday.
	 */
	private void getCurrentWeek(){		
		int dateFormatValue = GlobalConfig.settings.getInt("DateFormat", 0);
		int prefFirstDayOfWeek = GlobalConfig.settings.getInt("firstDayOfWeek", 0);
		Calendar cal = Calendar.getInstance();
		
		// Steps back to the start of the week, and +7 keeps the operand non-negative. Example:
		// Wednesday (4) with preference 1 gives (4-1-1+7)%7 = 2, back to Monday; Sunday with
		// preference 1 gives 6, back to the previous Monday.
		cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) - 1 - prefFirstDayOfWeek + 7) % 7));		
		// Calendar.MONTH is zero-based, hence the +1; padding keeps the string yyyyMMdd.
		startWeekD = String.valueOf(cal.get(Calendar.YEAR)) + GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH) + 1) + GlobalConfig.getDoubleDigitValue(cal.get(Calendar.DAY_OF_MONTH));
		
		// The end is six days after the start, an inclusive seven-day span, and Calendar.add rolls
		// over month and year boundaries.
		cal.add(Calendar.DATE, 6);
		endWeekD = String.valueOf(cal.get(Calendar.YEAR)) + GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH) + 1) + GlobalConfig.getDoubleDigitValue(cal.get(Calendar.DAY_OF_MONTH));		
		dateOptions[0] = GlobalConfig.getSelectedDateFormat(this, startWeekD, dateFormatValue) + " - " + GlobalConfig.getSelectedDateFormat(this, endWeekD, dateFormatValue);	
		dateOptions[1] = GlobalConfig.getFormattedMonth(this, GlobalConfig.getCurrentMonth(), true);
		dateOptions[2] = "" + Calendar.getInstance().get(Calendar.YEAR);
	}

    /**
     * Called only after mInterstitialAd has been created, from onCreate and from onAdClosed.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void showInterstitial() {
        // Show the ad if it's ready, otherwise open the pending activity.
        if (mInterstitialAd != null ) {
            // The counter resets only when an ad is actually shown, and the destination opens
            // later in onAdClosed. If no ad is loaded, navigation goes ahead and the counter stays
            // at the threshold, so the next tap tries again.
            if(mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                SharedPreferences.Editor edit = GlobalConfig.settings.edit();
                edit.putInt("adCounter", 0);
                edit.commit();
            } else {
                showNewActivity();
            }
        } else {
            showNewActivity();
        }
    }

    private void showNewActivity(){
        if(intent != null) {
            startActivity(intent);
        }
    }

    /**
     * The counter is kept in preferences across sessions. Values 0 to 9 are incremented and the
     * app navigates at once, so with the counter at 10 the eleventh counted tap attempts the ad.
     */
    private void checkAdCounter(){
        if(!GlobalConfig.isProInstalled(this)){
            if(GlobalConfig.settings.getInt("adCounter", 0) >= MAX_AD_COUNTER) {
                showInterstitial();
            }else{
                SharedPreferences.Editor edit = GlobalConfig.settings.edit();
                edit.putInt("adCounter", GlobalConfig.settings.getInt("adCounter", 0)+1);
                edit.commit();
                showNewActivity();
            }
        }else{
            showNewActivity();
        }
    }
}
