/*
 * Shows the budget screen: each category budget for a week, month or year, with its spent and
 * remaining amounts and a colored bar, plus a total bar with a shaded marker for how far the
 * current period has run. onCreate builds the views and handlers; the cycle buttons, the prev and
 * next buttons and onResume move the shared Calendar cal and call getWeek or getMonth, which set
 * the range fields (startD/endD, selectedMonth or selectedY) and the marker width. Only then is a
 * showBudgetAsync started, because fetchBudgetRecord reads those fields on a background thread to
 * fill budgetArrList and the totals. onPostExecute then builds the header row and one row per
 * budget on the UI thread. loadTask keeps loads from overlapping: a load asked for while one runs
 * is deferred and rerun once it ends.
 */
package com.zenberia.expmngr;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class BudgetActivity extends AppCompatActivity {
	/**
	 * Opened in onCreate, closed and set to null in onDestroy, and reopened in onResume when null.
	 */
	ExpensoDB mDbHelper;
	private LinearLayout rowLay;
	/**
	 * Picks which range fields fetchBudgetRecord reads and which query it runs; first read from
	 * the "BUDGET_VAL" preference.
	 */
	int budgetCycle =1; /* 0=Week, 1=Month, 2=Year */
	/**
	 * Both totals are zeroed in onPreExecute and summed in fetchBudgetRecord, so they hold only
	 * the latest load.
	 */
	float totalBudget;
    float totalSpent;
    /**
     * Cleared and refilled on the background thread, then read on the UI thread in onPostExecute.
     */
    ArrayList<BudgetDataHolder> budgetArrList;

    int amountFormatType,dateFormatValue,prefFirstDayOfWeek ;
    /**
     * In week mode getWeek leaves cal on the first day of the next week; in month and year mode it
     * holds a date in the shown month or year.
     */
    Calendar cal;
    /**
     * startD and endD are built as year, then month + 1, then day, each of the last two passed
     * through getDoubleDigitValue.
     */
    String startD, endD, selectedY, selectedMonth;

	int displayWidth, displayHeight;
	/**
	 * True only when today falls in the shown period; it decides whether the marker and the
	 * "today" label show.
	 */
	boolean showLay=true;
	LinearLayout todayLay;
	ProgressBar progressBar;
	// The load that is running, if any.
	showBudgetAsync loadTask;
	RelativeLayout seekLay;
	SeekBar seekbar;
	TextView spentPerTV, monthTV,monthCycleTV,weekCycleTV,yearCycleTV;
	TextView todayTV;
	/**
	 * Marker width in pixels, set by getShadowLay and reused by setAnim and setFirstRow.
	 */
	int todayFillWidth;

	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.account_list);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

    	// The display size scales the marker, the bars and the category icons.
    	displayWidth = GlobalConfig.getDisplayWidth(this);
    	displayHeight = GlobalConfig.getDisplayHeight(this);
   
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.list_layout);
        // Added centered at 100 by 100 px and hidden until a load starts.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, params);
        progressBar.setVisibility(View.GONE);
        
        RelativeLayout monthLay = (RelativeLayout) findViewById(R.id.monthLay);
        monthLay.setVisibility(View.VISIBLE);
        TextView titleTV = (TextView) findViewById(R.id.allaccText);
    	spentPerTV = (TextView) findViewById(R.id.seek_per);
    	spentPerTV.setTextColor(Color.DKGRAY);
    	weekCycleTV = (TextView) findViewById(R.id.weekTV);
    	monthCycleTV = (TextView) findViewById(R.id.monthTV);
    	yearCycleTV = (TextView) findViewById(R.id.yearTV);
    	monthTV = (TextView) findViewById(R.id.month);
    	todayLay = (LinearLayout) findViewById(R.id.todayFillLay);
    	todayLay.getBackground().setAlpha(50);

        // THEME 1 gives the dark colors; otherwise the layout's own colors stay.
        if(GlobalConfig.settings.getInt("THEME", 0) == 1){
            RelativeLayout listLay = (RelativeLayout) findViewById(R.id.list_layout);
            listLay.setBackgroundColor(Color.parseColor("#222222"));

            RelativeLayout titleLay = (RelativeLayout) findViewById(R.id.title);
            titleLay.setBackgroundColor(Color.BLACK);

            View v = findViewById(R.id.v);
            v.setBackgroundColor(Color.parseColor("#63baea"));

            monthLay.setBackgroundColor(Color.parseColor("#191919"));
            weekCycleTV.setTextColor(Color.WHITE);
            monthCycleTV.setTextColor(Color.WHITE);
            yearCycleTV.setTextColor(Color.WHITE);
            weekCycleTV.setBackgroundColor(Color.parseColor("#191919"));
            monthCycleTV.setBackgroundColor(Color.parseColor("#323232"));
            yearCycleTV.setBackgroundColor(Color.parseColor("#191919"));

            titleTV.setTextColor(Color.WHITE);
            spentPerTV.setTextColor(Color.WHITE);
            monthTV.setTextColor(Color.WHITE);
            todayLay.getBackground().setAlpha(20);
        }

        mDbHelper = new ExpensoDB(this);
		mDbHelper.open();
		budgetArrList = new ArrayList<BudgetDataHolder>();
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		amountFormatType = GlobalConfig.settings.getInt("NegativeAmountFormat", 0);
		dateFormatValue = GlobalConfig.settings.getInt("DateFormat", 0);
		prefFirstDayOfWeek = GlobalConfig.settings.getInt("firstDayOfWeek", 0);
		// Defaults to 1, the month cycle.
		budgetCycle = GlobalConfig.settings.getInt("BUDGET_VAL", 1);
		setBudgetCycleTxtSize();

		cal = Calendar.getInstance();
        rowLay= (LinearLayout) findViewById(R.id.acc_row);
        titleTV.setText(getString(R.string.budget));
        TextView accTotalTV = (TextView) findViewById(R.id.allaccTotal);
        accTotalTV.setVisibility(View.GONE);
    	Button addBtn = (Button) findViewById(R.id.add);
    	addBtn.setVisibility(View.GONE);

		LinearLayout budgetCycleLay = (LinearLayout)findViewById(R.id.budgetCycleLay);
		budgetCycleLay.setVisibility(View.VISIBLE);

		weekCycleTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the cycle already chosen does nothing, so no needless reload runs.
				if (budgetCycle != 0) {
					budgetCycle = 0;
					setBudgetCycleTxtSize();
					// Switching cycle always starts again from the period holding today.
					cal = Calendar.getInstance();
					// Moves cal back to the first day of the current week. With prefFirstDayOfWeek
					// 0 on a Wednesday (DAY_OF_WEEK 4), this moves back (4 - 1 - 0 + 7) % 7 = 3 days,
					// landing on Sunday. With prefFirstDayOfWeek 5 it moves back 5 days to Friday.
					cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) - 1 - prefFirstDayOfWeek + 7) % 7));
					getWeek();
					new showBudgetAsync().execute("");
				}
			}
		});

		monthCycleTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (budgetCycle != 1) {
					budgetCycle = 1;
					setBudgetCycleTxtSize();
					cal = Calendar.getInstance();
					// With an offset of 0, getMonth leaves cal on today and only sets
					// selectedMonth and the marker.
					getMonth(0);
					new showBudgetAsync().execute("");
				}
			}
		});

		yearCycleTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (budgetCycle != 2) {
					budgetCycle = 2;
					setBudgetCycleTxtSize();
					cal = Calendar.getInstance();
					// The same call in year mode sets selectedY from today's year.
					getMonth(0);
					new showBudgetAsync().execute("");
				}
			}
		});

        seekLay = (RelativeLayout) findViewById(R.id.seek_lay);
        seekLay.setVisibility(View.VISIBLE);
        seekbar = (SeekBar) findViewById(R.id.seek);
        // The total bar is 2% of the display height tall.
        int seekbarHeight = displayHeight*2/100;
        seekbar.getLayoutParams().height = seekbarHeight;
        // Returning true consumes every touch, so the bar only displays a value and can't be
        // dragged.
        seekbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    return true;
            }
        });

        // A thumb of zero size hides the thumb.
        ShapeDrawable thumb = new ShapeDrawable(new RectShape());
        thumb.setIntrinsicHeight(0);
        thumb.setIntrinsicWidth(0);
        seekbar.setThumb(thumb);

		ImageButton prevBtn = (ImageButton) findViewById(R.id.prevBtn);
		ImageButton nextBtn = (ImageButton) findViewById(R.id.nextBtn);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (budgetCycle == 0) {
					// getWeek leaves cal seven days past the shown week's start, so going back 14
					// days lands on the previous week's start. With a shown week starting on the
					// 8th, cal is on the 15th and moves to the 1st.
					cal.add(Calendar.DATE, -14);
					getWeek();
				} else {
					// getMonth moves one month or one year back, as budgetCycle decides.
					getMonth(-1);
				}
				new showBudgetAsync().execute("");
			}
		});

		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (budgetCycle == 0) {
					// cal already sits on the next week's first day, so getWeek can be called
					// directly.
					getWeek();
				} else {
					getMonth(1);
				}
				new showBudgetAsync().execute("");
			}
		});
     }

	/**
	 * Marks the chosen cycle with 20sp text and a darker background and sets the other two to
	 * 16sp, with colors for the chosen theme.
	 */
	private void setBudgetCycleTxtSize(){
		switch(budgetCycle){
			case 0: /* Week */
				weekCycleTV.setTextSize(20);
				monthCycleTV.setTextSize(16);
				yearCycleTV.setTextSize(16);
				if(GlobalConfig.settings.getInt("THEME",0)==1) {
					weekCycleTV.setBackgroundColor(Color.parseColor("#323232"));
					monthCycleTV.setBackgroundColor(Color.parseColor("#191919"));
					yearCycleTV.setBackgroundColor(Color.parseColor("#191919"));
				}else{
					weekCycleTV.setBackgroundColor(Color.parseColor("#CECECE"));
					monthCycleTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
					yearCycleTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
				}
				break;
			case 1: /* Month */
				weekCycleTV.setTextSize(16);
				monthCycleTV.setTextSize(20);
				yearCycleTV.setTextSize(16);
				if(GlobalConfig.settings.getInt("THEME",0)==1) {
					weekCycleTV.setBackgroundColor(Color.parseColor("#191919"));
					monthCycleTV.setBackgroundColor(Color.parseColor("#323232"));
					yearCycleTV.setBackgroundColor(Color.parseColor("#191919"));
				}else{
					weekCycleTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
					monthCycleTV.setBackgroundColor(Color.parseColor("#CECECE"));
					yearCycleTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
				}
				break;
			case 2: /* Year */
				weekCycleTV.setTextSize(16);
				monthCycleTV.setTextSize(16);
				yearCycleTV.setTextSize(20);
				if(GlobalConfig.settings.getInt("THEME",0)==1) {
					weekCycleTV.setBackgroundColor(Color.parseColor("#191919"));
					monthCycleTV.setBackgroundColor(Color.parseColor("#191919"));
					yearCycleTV.setBackgroundColor(Color.parseColor("#323232"));
				}else{
					weekCycleTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
					monthCycleTV.setBackgroundColor(Color.parseColor("#E5E5E5"));
					yearCycleTV.setBackgroundColor(Color.parseColor("#CECECE"));
				}
				break;
		}
	}

	/**
	 * Expects cal on the first day of a week; it sets startD and endD for the seven days from
	 * there, the header text and, when today falls in that range, the marker width.
	 */
	private void getWeek(){
		showLay = false;
		Calendar c = Calendar.getInstance();
		// c takes cal's date but keeps the current time of day from getInstance, so its difference
		// from now is a whole number of days.
		c.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

		startD = cal.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH) + 1)
				+GlobalConfig.getDoubleDigitValue(cal.get(Calendar.DATE));
		// Six days on is the week's last day, kept inclusive in endD.
		cal.add(Calendar.DATE, 6);
		endD = cal.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH) + 1)
				+ GlobalConfig.getDoubleDigitValue(cal.get(Calendar.DATE));
		// One more day puts cal on the next week's start, which prevBtn and nextBtn rely on.
		cal.add(Calendar.DATE, 1);

		// The strings are compared lexically; the marker shows only when today lies between startD
		// and endD inclusive.
		if(GlobalConfig.getCurrentDate().compareTo(startD)>=0 && GlobalConfig.getCurrentDate().compareTo(endD)<=0){
			showLay = true;
		}
		monthTV.setText(GlobalConfig.getSelectedDateFormat(this,startD, dateFormatValue) + " - " +
				GlobalConfig.getSelectedDateFormat(this,endD, dateFormatValue));

		if(showLay){
			// Days since the week began, plus one, give today's place in the week. A week starting
			// Sunday, viewed on Wednesday, gives val 3 and getShadowLay(4, 7), a 57% fill.
			long diff = Calendar.getInstance().getTimeInMillis() - c.getTimeInMillis();
			int val = (int)(diff / (24 * 60 * 60 * 1000));
			getShadowLay(val+1, 7);
		}
	}

	/**
	 * val is the number of months (cycle 1) or years (cycle 2) to move cal; 0 only refreshes the
	 * fields. With budgetCycle 0 neither branch runs and the marker stays off.
	 */
	private void getMonth(int val){
		showLay = false;
		// Both values are read before cal moves. They are read again only when the shown month
		// or year is the current one, because only then is the marker drawn.
		int currDate = cal.get(Calendar.DATE);
		int maxDays = cal.getActualMaximum(Calendar.DATE);
		if(budgetCycle == 1){
			cal.add(Calendar.MONTH, val);
			// selectedMonth is the year followed by the two-digit month, compared with
			// getCurrentMonth.
			selectedMonth = cal.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH) + 1);
			if(GlobalConfig.getCurrentMonth().equals(selectedMonth)) {
				showLay = true;
				// cal's day may have been clamped in a shorter month, so today's date is used.
				currDate = Calendar.getInstance().get(Calendar.DATE);
				maxDays = cal.getActualMaximum(Calendar.DATE);
			}
			monthTV.setText(GlobalConfig.getFormattedMonth(this,selectedMonth, true));
		}else if(budgetCycle == 2){
			cal.add(Calendar.YEAR, val);
			selectedY = cal.get(Calendar.YEAR)+"";
			// For the current year the marker uses today's day of year; day 73 of a 365-day year
			// fills 7300 / 365 = 20%.
			if((cal.get(Calendar.YEAR)+"").compareTo(GlobalConfig.getCurrentYear())==0){
				showLay = true;
				currDate = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				maxDays = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
			}
			monthTV.setText(selectedY);
		}
		if(showLay){
			getShadowLay(currDate, maxDays);
		}
	}

	/**
	 * per is worked out in integer arithmetic before it becomes a float, so fractions are dropped:
	 * 4 of 7 gives 57, not 57.14. With max 0 the width becomes 0. The new width takes effect on
	 * the next layout pass.
	 */
	private void getShadowLay(int curr, int max){
		float per = 0;
		if(max>0)
			per = (curr*100)/max;
		todayFillWidth = (int)(displayWidth*per)/100;
		todayLay.getLayoutParams().width = todayFillWidth;
	}
	
    /**
     * Slides the today fill in from (todayFillWidth + 100) px left of its place over one second.
     */
    public void setAnim(LinearLayout today){
    	TranslateAnimation anim=new TranslateAnimation(-(todayFillWidth+100), 0f, 0.0f, 0.0f);
        anim.setDuration(1000);
        today.setAnimation(anim);
        today.setVisibility(View.VISIBLE);
    }
    
    /**
     * Builds the header row from the budget_row layout with its bar and percent hidden. Tapping it
     * opens AddBudget with the current cycle and no IS_UPDATE flag.
     */
    private void setFirstRow(){
    	LayoutInflater inflater = LayoutInflater.from(this);
        View listrowView = inflater.inflate(R.layout.budget_row, null);
        TextView categoryNameTV = (TextView) listrowView.findViewById(R.id.category_name);
        TextView budgetAmountTV = (TextView) listrowView.findViewById(R.id.budget);
        TextView spentBudgetTV = (TextView) listrowView.findViewById(R.id.spent_budget);
        TextView remBudgetTV = (TextView) listrowView.findViewById(R.id.rem_budget);
        SeekBar seekbar = (SeekBar) listrowView.findViewById(R.id.seek);
        TextView progressTV = (TextView) listrowView.findViewById(R.id.percent);
        seekbar.setVisibility(View.GONE);
        progressTV.setVisibility(View.GONE);
        todayTV = (TextView) listrowView.findViewById(R.id.todayTV);
		// A fresh row is inflated on each load, so the label is only made visible here, never
		// hidden.
		if(showLay){
			todayTV.setVisibility(View.VISIBLE);
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)todayTV.getLayoutParams();
		// Places the "today" label at the marker's right edge. It depends on todayFillWidth having been
		// set by getWeek or getMonth before the task posts its result.
		params.setMargins(todayFillWidth-20, 0, 20, 0);
		todayTV.setLayoutParams(params);

		if(GlobalConfig.settings.getInt("THEME",0)==1){
			listrowView.setBackgroundColor(Color.parseColor("#323232"));
			todayTV.setBackgroundColor(Color.parseColor("#222222"));
		}else{
			listrowView.setBackgroundColor(Color.parseColor("#DCEBF9"));
		}
        categoryNameTV.setText(getString(R.string.category));
        budgetAmountTV.setText(getString(R.string.budget));
        spentBudgetTV.setText(getString(R.string.spent));
        remBudgetTV.setText(getString(R.string.remaining_budget));
        budgetAmountTV.setTypeface(null, Typeface.ITALIC);
        categoryNameTV.setTypeface(null, Typeface.ITALIC);
        spentBudgetTV.setTypeface(null, Typeface.ITALIC);
        remBudgetTV.setTypeface(null, Typeface.ITALIC);
        budgetAmountTV.setTextColor(Color.parseColor("#3276b8"));
        categoryNameTV.setTextColor(Color.parseColor("#3276b8"));
        spentBudgetTV.setTextColor(Color.parseColor("#3276b8"));
        remBudgetTV.setTextColor(Color.parseColor("#3276b8"));
		todayTV.setTextColor(Color.parseColor("#3276b8"));
        budgetAmountTV.setTextSize(13);
        categoryNameTV.setTextSize(13);
        budgetAmountTV.setTextSize(13);
        spentBudgetTV.setTextSize(13);
        remBudgetTV.setTextSize(13);
        rowLay.addView(listrowView);
        
        listrowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(BudgetActivity.this, AddBudget.class);
				in.putExtra("BUDGET_CYCLE", budgetCycle);
				startActivity(in);
			}
		});
    }
    
	/**
	 * Adds one row per budget in budgetArrList, then sets the total text and the total bar from
	 * totalSpent and totalBudget.
	 */
	private void showBudgetRow(){
		for(int i=0; i < budgetArrList.size(); i++){
			LayoutInflater inflater = LayoutInflater.from(this);
			final View listrowView = inflater.inflate(R.layout.budget_row, null);
			TextView categoryNameTV = (TextView) listrowView.findViewById(R.id.category_name);
			TextView budgetAmountTV = (TextView) listrowView.findViewById(R.id.budget);
			TextView spentBudgetTV = (TextView) listrowView.findViewById(R.id.spent_budget);
			TextView remBudgetTV = (TextView) listrowView.findViewById(R.id.rem_budget);
			SeekBar seekbar = (SeekBar) listrowView.findViewById(R.id.seek);
			TextView progressTV = (TextView) listrowView.findViewById(R.id.percent);
			ImageButton catIcon = (ImageButton) listrowView.findViewById(R.id.colorView);
			catIcon.setVisibility(View.VISIBLE);

			if(GlobalConfig.settings.getInt("THEME",0)==1){
				categoryNameTV.setTextColor(Color.WHITE);
				budgetAmountTV.setTextColor(Color.WHITE);
				spentBudgetTV.setTextColor(Color.WHITE);
			}

			categoryNameTV.setText(budgetArrList.get(i).getBudgetCatName());

			budgetAmountTV.setText(GlobalConfig.getThousandComma(budgetArrList.get(i).getBudgetAmount()));
			spentBudgetTV.setText(GlobalConfig.getThousandComma(budgetArrList.get(i).getBudgetSpentAmount()));
			// A negative remaining amount, meaning the budget is overspent, shows in red; zero or
			// more shows in green.
			if (budgetArrList.get(i).getBudgetRemainingAmount() >= 0) {
				remBudgetTV.setTextColor(Color.parseColor("#00611c"));
			} else {
				remBudgetTV.setTextColor(Color.RED);
			}
			remBudgetTV.setText(GlobalConfig.getThousandComma(budgetArrList.get(i).getBudgetRemainingAmount()));

			float progress = 0;
			try {
				// The share of the budget spent as a percent: 30 spent of a 120 budget gives 25.
				progress = (budgetArrList.get(i).getBudgetSpentAmount() / budgetArrList.get(i).getBudgetAmount()) * 100;
			} catch (Exception e) {
			}

			ShapeDrawable thumb = new ShapeDrawable(new RectShape());
			thumb.setIntrinsicHeight(0);
			thumb.setIntrinsicWidth(0);
			seekbar.setThumb(thumb);
			// Only budgets with a non-null category color reach the list, so parseColor gets a
			// string here.
			setProgressBarColor(seekbar, Color.parseColor(budgetArrList.get(i).getBudgetCatColor()));
			seekbar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			int seekbarHeight = (displayHeight * 2) / 100;
			seekbar.getLayoutParams().height = seekbarHeight;
			// The bar takes the rounded value, while the text shows the unrounded percent: 25.4
			// puts the bar at 25.
			seekbar.setProgress(Math.round(progress));
			progressTV.setText("" + GlobalConfig.getPercentFormat(progress));

			// The preference picks the icon background shape, defaulting to a circle; both
			// drawables are cast to GradientDrawable next to tint them with the category color.
			if (GlobalConfig.settings.getBoolean("ICON_SHAPE_CIRCLE", true)) {
				catIcon.setBackgroundResource(R.drawable.circle_bg);
			} else {
				catIcon.setBackgroundResource(R.drawable.button_rounded_corner);
			}
			GradientDrawable bgShape = (GradientDrawable) catIcon.getBackground();
			bgShape.setColor(Color.parseColor(budgetArrList.get(i).getBudgetCatColor()));

			// The icon is looked up by the name "caticon" plus the icon id; getIdentifier returns
			// 0 when no drawable has that name.
			catIcon.setImageResource(getResources().getIdentifier("caticon" + budgetArrList.get(i).getBudgetIconId(), "drawable", getPackageName()));
			// The icon is a square 10% of the display width on each side.
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(displayWidth * 10 / 100, displayWidth * 10 / 100);
			param.setMargins(0, 20, 0, 0);
			catIcon.setLayoutParams(param);
			catIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// The tag carries the row's data to the click handler, which sends its fields to
			// AddBudget with IS_UPDATE true.
			listrowView.setTag(budgetArrList.get(i));

			listrowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BudgetDataHolder data = (BudgetDataHolder) listrowView.getTag();
					Intent intent = new Intent(BudgetActivity.this, AddBudget.class);
					intent.putExtra("IS_UPDATE", true);
					intent.putExtra("BUDGET_ID", data.getBudgetId());
					intent.putExtra("BUDGET_AMOUNT", data.getBudgetAmount());
					intent.putExtra("BUDGET_CAT_ID", data.getBudgetCatId());
					intent.putExtra("BUDGET_CAT_NAME", data.getBudgetCatName());
					intent.putExtra("BUDGET_CYCLE", data.getBudgetCycle());
					intent.putExtra("CAT_COLOR", data.getBudgetCatColor());
					intent.putExtra("CAT_ICON_ID", data.getBudgetIconId());
					startActivity(intent);
				}
			});
			rowLay.addView(listrowView);
		}

		// With a zero total budget, per stays 0 and the text shows only the amount spent.
		// Otherwise 45 spent of 180 gives 25.
		float per = 0;
		if(totalBudget != 0)
	    	per = (totalSpent*100)/totalBudget;
    	if(totalBudget == 0){
    		spentPerTV.setText("("+ getResources().getString(R.string.spent)+" "+
    				GlobalConfig.getThousandComma(totalSpent) + ")") ;	
    	}else{
    		spentPerTV.setText("("+ getResources().getString(R.string.spent)+" "+
    				GlobalConfig.getThousandComma(totalSpent) + ")  " + GlobalConfig.getPercentFormat(per) + " / " +
    				GlobalConfig.getThousandComma(totalBudget));
    	}
    	// A nonzero share under 1% would round to 0, so the bar is set to 1 to show some spending.
    	if(per > 0 && per < 1)
    		seekbar.setProgress(1);
    	else
    		seekbar.setProgress(Math.round(per));
	}
	
	/**
	 * Tints only the progress layer, using SRC_IN so its shape stays. The cast needs a
	 * LayerDrawable holding a ClipDrawable under android.R.id.progress.
	 */
	private void setProgressBarColor(SeekBar seakBar, int newColor) {
		LayerDrawable layerDrawable = (LayerDrawable)(seakBar.getProgressDrawable());
		ClipDrawable progressLayer = (ClipDrawable)layerDrawable.findDrawableByLayerId(android.R.id.progress); 
		progressLayer.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }
	
	/**
	 * Runs on the background thread and reads budgetCycle, startD/endD, selectedMonth and
	 * selectedY, so these must be set before the task starts.
	 */
	private void fetchBudgetRecord(){
		if(budgetArrList != null)
			budgetArrList.clear();
		Cursor cursor = mDbHelper.fetchBudgetRecord(budgetCycle);
		if(cursor!=null && cursor.getCount()>0){
			while(cursor.moveToNext()){
				BudgetDataHolder data = new BudgetDataHolder();
		    	data.setBudgetId(cursor.getString(cursor.getColumnIndexOrThrow("budget_id")));
				data.setBudgetCatName(cursor.getString(cursor.getColumnIndexOrThrow("category_name")));
				data.setBudgetCatColor(cursor.getString(cursor.getColumnIndexOrThrow("category_color")));
				data.setBudgetIconId(cursor.getInt(cursor.getColumnIndexOrThrow("category_icon")));
				data.setBudgetCatId(cursor.getInt(cursor.getColumnIndexOrThrow("budget_cat_id")));
				data.setBudgetCycle(cursor.getInt(cursor.getColumnIndexOrThrow("budget_cycle")));
				// Rows with a null category color are skipped: they don't appear and aren't
				// counted in the totals.
				if(data.getBudgetCatColor()!=null){
					float budgetAmount = cursor.getFloat(cursor.getColumnIndexOrThrow("budget_amount"));
					data.setBudgetAmount(budgetAmount);

					Cursor expSumC = null;
					switch(budgetCycle){
						case 0: /* Week */
							expSumC = mDbHelper.fetchCategorySumByBudgetWeek(startD, endD,
									data.getBudgetCatId());
							break;
						case 1: /* Month */
							expSumC = mDbHelper.fetchCategorySumByBudgetMonth(selectedMonth,
									data.getBudgetCatId());
							break;
						case 2: /* Year */
							// The year query gets the year followed by "01" and by "12" as its
							// first and last month.
							expSumC = mDbHelper.fetchCategorySumByBudgetYear(selectedY+"01", selectedY+"12",
									data.getBudgetCatId());
							break;
					}

					// A budget with no matching sum row counts as 0 spent.
					float budgetSpent = 0;
					if(expSumC != null && expSumC.getCount()>0){
						expSumC.moveToFirst();
						budgetSpent = expSumC.getFloat(0);
					}
					if(expSumC!=null)
						expSumC.close();
					data.setBudgetSpentAmount(budgetSpent);
					// Remaining may be negative when spending exceeds the budget.
					data.setBudgetRemainingAmount(budgetAmount - budgetSpent);
					
					totalBudget += budgetAmount;
					totalSpent += budgetSpent;
					budgetArrList.add(data);
				}	
			}
		}
		if(cursor!=null)
			cursor.close();

	}
    
    class showBudgetAsync extends AsyncTask<String, String, String> {
        /**
         * Set by a later task's onPreExecute while this one runs, so that this one reruns the load
         * when it ends.
         */
        boolean reload;

        @Override 
        protected void onPreExecute() { 
            super.onPreExecute();
            // One load at a time: a reload asked for during a load runs once that load is done.
            if (loadTask != null) {
                loadTask.reload = true;
                cancel(false);
                return;
            }
            loadTask = this;
            progressBar.setVisibility(View.VISIBLE);
            // Totals are zeroed and old rows removed on the UI thread before fetchBudgetRecord
            // adds to them.
            totalSpent = 0;
            totalBudget = 0;
    		if(rowLay!=null)
    			rowLay.removeAllViews();
        }
        
        protected String doInBackground(String... aurl){
        		try {
					// Errors are printed and swallowed, so onPostExecute still runs and shows
					// whatever the list holds.
					fetchBudgetRecord();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null; 
        } 
             
        protected void onProgressUpdate(String... progress) {
        	
        }
        
        @Override
        protected void onPostExecute(String unused){
        		// loadTask is cleared first so the rerun task can take its place. The rerun
        		// discards this result, since the range may have changed during the load.
        		loadTask = null;
        		if (reload) {
        			new showBudgetAsync().execute("");
        			return;
        		}
        		setFirstRow();
				if(budgetArrList != null && budgetArrList.size()>0){
					showBudgetRow();
					// The marker slides in only when today lies in the shown period.
					if(showLay)
						setAnim(todayLay);
					else
						todayLay.setVisibility(View.GONE);
					seekLay.setVisibility(View.VISIBLE);
				}else{
					// With no budgets a hint is shown, and the marker, the "today" label and the
					// total bar are hidden.
					TextView tv = new TextView(BudgetActivity.this);
					tv.setText(BudgetActivity.this.getString(R.string.tap_add_budget));
					tv.setTextSize(18);
					tv.setPadding(10, 10, 0, 0);
					tv.setTextColor(Color.parseColor("#6F6F6F"));
					rowLay.addView(tv);
					if(todayLay!=null)
						todayLay.setVisibility(View.GONE);
					if(todayTV!=null)
						todayTV.setVisibility(View.GONE);
					if(seekLay!=null)
						seekLay.setVisibility(View.GONE);
				}
	        	progressBar.setVisibility(View.GONE);
       }
    }

	/**
	 * One budget row: filled in fetchBudgetRecord, stored as the row view's tag and read back when
	 * the row is tapped. The remaining amount is set by the caller, not worked out here.
	 */
	private class BudgetDataHolder {
      String budgetId;
      String budgetCatName;
      int budgetCatId;
      int budgetIconId;
      String budgetCatColor;
      float budgetAmount;
      float budgetSpentAmount;
      float budgetRemainingAmount;
      int budgetCycle;
      
      public int getBudgetCycle(){
    	  return budgetCycle;
      }
      public void setBudgetCycle(int value){
    	  budgetCycle = value;
      }
      public int getBudgetIconId(){
    	  return budgetIconId;
      }
      public void setBudgetIconId(int value){
    	  budgetIconId = value;
      }
      public String getBudgetCatColor(){
    	  return budgetCatColor;
      }
      public void setBudgetCatColor(String value){
    	  budgetCatColor = value;
      }
      public String getBudgetId(){
    	  return budgetId;
      }
      public void setBudgetId(String value){
    	  budgetId = value;
      }
      public String getBudgetCatName(){
    	  return budgetCatName;
      }
      public void setBudgetCatName(String value){
    	  budgetCatName = value;
      }
      public int getBudgetCatId(){
    	  return budgetCatId;
      }
      public void setBudgetCatId(int value){
    	  budgetCatId = value;
      }
      public float getBudgetAmount(){
    	  return budgetAmount;
      }
      public void setBudgetAmount(float value){
    	  budgetAmount = value;
      }
      public float getBudgetSpentAmount(){
    	  return budgetSpentAmount;
      }
      public void setBudgetSpentAmount(float value){
    	  budgetSpentAmount = value;
      }
      public float getBudgetRemainingAmount(){
    	  return budgetRemainingAmount;
      }
      public void setBudgetRemainingAmount(float value){
    	  budgetRemainingAmount = value;
      }
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	if(mDbHelper!=null)
    	{
    		mDbHelper.close();
    		// Set to null so onResume knows to open a new helper.
    		mDbHelper=null;
    	}
    }
    
    @Override
	public void onResume(){
		// Runs after onCreate and on each return to the screen, such as after AddBudget, so the
		// list always reloads.
		super.onResume();

   		if(mDbHelper == null){
   			mDbHelper = new ExpensoDB(this);
   			mDbHelper.open();
   		}

		// Week mode jumps back to the current week. Month and year mode call getMonth(0), which
		// keeps the month or year cal was left on.
		if (budgetCycle == 0) {
			cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) - 1 - prefFirstDayOfWeek + 7) % 7));
			getWeek();
		}else{
			getMonth(0);
		}
   		new showBudgetAsync().execute("");
	}
}
