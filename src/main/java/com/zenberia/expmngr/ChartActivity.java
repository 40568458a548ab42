/*
 * Shows one income or expense report, either as a pie chart or as a list of horizontal bars, for a
 * chosen period and account. The Intent's "ChartOption" picks the report, and a stored preference
 * picks pie or bar; each bar option is its pie option plus 7. The period state (reportCycle, cal,
 * startDate, endDate) is changed by getNextPrevDate, the cycle dialog and the custom date pickers.
 * Each change ends by starting getDataFromDBAsync, which fills the shared result arrays on a
 * background thread and then draws the chart and the total/average bar on the UI thread. Only one
 * load runs at a time, and any requests made during a load are merged into one rerun.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenberia.expmngr.chart.ChartGraphicalView;

import java.util.Calendar;
import java.util.HashMap;

import org.achartengine.GraphicalView;

public class ChartActivity extends AppCompatActivity {
	
	LinearLayout pie_chart;
	LinearLayout line_chart;
	ScrollView line_chart_scroll;
	Button accountBtn;
	Button cycleBtn;
	int i;
	TextView titleTV;
	int dateFormatValue;
	/**
	 * monthName/monthSum hold the pay-vs-receivable and six-month rows, and the four cat arrays
	 * hold the category or payee/payer rows, all matched by index. Each fetch method sets its
	 * arrays to null first, so null means the last query returned no rows.
	 */
	String[] monthName=null;
	float[] monthSum=null;
	String[] catName=null;
	String[] catColor=null;
	int catId[]=null;
	float[] catAmountSum=null;
	/**
	 * Marks the shown period. In the weekly cycle it rests on the day after the shown week, which
	 * the prev and next buttons rely on.
	 */
	Calendar cal;
	int displayWidth,displayHeight;
	/**
	 * Holds one of the CYCLE_ values and starts as monthly. The cycle dialog stores the tapped
	 * index here directly.
	 */
	int reportCycle=2;
	int prefFirstDayOfWeek;
	/**
	 * -1 means all accounts, the same id that getAllAccountsFromDB gives the first dialog entry.
	 * It is passed to every report query.
	 */
	int selectedAccId=-1;
	private int[] accountIdArr;
	private String[] accountNameArr;
	int mStartYear, mStartMonth, mStartDate;
	int mEndYear, mEndMonth, mEndDate;
	public static String incomeValues,expenseValues;
	
	ExpensoDB mDbHelper;
	/**
	 * 100 means the start-date picker and 200 the end-date picker. It is set just before the
	 * picker opens and read back in ondate.
	 */
	int DATE_DIALOG_ID=100;
	
	TextView monthTV;
	boolean isPieChart=true;
	int chartOption;
	float totalAmount;
	
	boolean isFirstTime=true;
	GraphicalView mChartView;
	ProgressBar progressBar;
	// The chart load that is running, if any.
	getDataFromDBAsync loadTask;
	
	
	/**
	 * The inclusive day count of the custom range, used as the divisor for the average. The
	 * default 7 matches the default custom range of today and the six days before it.
	 */
	int customNoOfDays=7;
	public static final int PIE_PAYABLE = 0, PIE_RECEIVABLE = 1,PIE_PAYEE = 2,
			PIE_PAYER = 3, PIE_PAY_VS_REC = 4, PIE_LAST_SIX_MONTH_EXP = 5,
			PIE_LAST_SIX_MONTH_INCOME = 6;
	/**
	 * Each LINE_ value is its PIE_ counterpart plus 7, which onCreate and the bar button rely on
	 * when they add 7 to the Intent's option.
	 */
	private static final int LINE_PAYABLE = 7, LINE_RECEIVABLE = 8,LINE_PAYEE = 9,
			LINE_PAYER = 10, LINE_PAY_VS_REC = 11,
			LINE_LAST_SIX_MONTH_EXP = 12, LINE_LAST_SIX_MONTH_INCOME = 13;
	/**
	 * These values must stay in the same order as the entries of the cycle dialog, because the
	 * tapped position becomes reportCycle unchanged.
	 */
	private static final int CYCLE_DAY = 0, CYCLE_WEEK = 1, CYCLE_MONTH = 2,
			CYCLE_YEAR = 3, CYCLE_CUSTOM = 4;
	/**
	 * Picked by row position in showLastSixMonthBarChart, so each palette has one color for each
	 * of up to six rows.
	 */
	public static final int[] expenseBarColorArr= new int[] {
			Color.parseColor("#AF0000"), Color.parseColor("#C30000"),
			Color.parseColor("#FF2B2B"), Color.parseColor("#FF6D6D"),
			Color.parseColor("#FF9393"), Color.parseColor("#DB6666") };
    public static final int[] incomeBarColorArr= new int[] {
			Color.parseColor("#3A6629"), Color.parseColor("#308014"),
			Color.parseColor("#55AE3A"), Color.parseColor("#C5E3BF"),
			Color.parseColor("#54998A"), Color.parseColor("#668014") };
	
	/**
	 * Each is built by joining year, month and day strings. Both are passed to the report queries
	 * and compared as integers in ondate.
	 */
	String startDate,endDate;
	TextView customStartTV,customEndTV;
	HashMap<String, Float> map;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart);
		
		if(getSupportActionBar()!=null){
			getSupportActionBar().hide();
		}
		
		// The preferences are kept in the static GlobalConfig.settings, which the bar and pie
		// buttons later edit through.
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		isPieChart=GlobalConfig.settings.getBoolean("isPieChart", true);
		dateFormatValue=GlobalConfig.settings.getInt("DateFormat", 0);
		prefFirstDayOfWeek=GlobalConfig.settings.getInt("firstDayOfWeek", 0);
		
		mDbHelper=new ExpensoDB(this);
		// Opened here and closed in onDestroy. Both background tasks query through this one
		// helper.
		mDbHelper.open();
		cal=Calendar.getInstance();
		
		displayWidth=GlobalConfig.getDisplayWidth(this);
		displayHeight=GlobalConfig.getDisplayHeight(this);
		
		pie_chart=(LinearLayout) findViewById(R.id.pie_chart);
		line_chart=(LinearLayout) findViewById(R.id.line_chart);
		line_chart_scroll=(ScrollView) findViewById(R.id.line_chart_scroll);
		accountBtn=(Button) findViewById(R.id.accountBtn);
		cycleBtn=(Button) findViewById(R.id.cycleBtn);
		
		chartOption=getIntent().getIntExtra("ChartOption", 0);
		
		// This test uses the raw Intent value, before any +7 offset. The six-month reports always
		// cover the months up to now, so the period controls are hidden for them.
		if(chartOption==PIE_LAST_SIX_MONTH_EXP || chartOption==PIE_LAST_SIX_MONTH_INCOME){
			cycleBtn.setVisibility(View.GONE);
			RelativeLayout monthLay=(RelativeLayout) findViewById(R.id.monthLay);
			monthLay.setVisibility(View.GONE);
		}
		
		if(!isPieChart){
			// For example, PIE_PAYEE (2) becomes LINE_PAYEE (9) when the stored preference is bar
			// charts.
			chartOption=chartOption+7;
		}
		
		titleTV=(TextView) findViewById(R.id.title);
		titleTV.setText(getIntent().getStringExtra("Title"));
		
		RelativeLayout layout=(RelativeLayout) findViewById(R.id.lay);
		// The progress bar is created in code and centered at 100×100 px. Both tasks show it while
		// they work and hide it when they finish.
		progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(progressBar, params);
		
		progressBar.setVisibility(View.GONE);
		
		accountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account list is read only on the first tap. getActiveAccAsync opens the
				// dialog once that read is done, and later taps reuse the arrays it filled.
				if(isFirstTime){
					new getActiveAccAsync().execute("");
					isFirstTime=false;
				}else{
					showAccountDialog();
				}
			}
		});
		
		cycleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCycleDialog();
			}
		});
		
		TextView showCutomReportBtn=(TextView) findViewById(R.id.doneTV);
		RelativeLayout customStartDateLay=(RelativeLayout) findViewById(R.id.startDateLay);
		RelativeLayout customEndDateLay=(RelativeLayout) findViewById(R.id.endDateLay);
		GradientDrawable drawable=(GradientDrawable)showCutomReportBtn.getBackground();
		drawable.setColor(Color.parseColor("#72c0ec"));
		showCutomReportBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reloads using the startDate and endDate that the custom pickers last accepted.
				new getDataFromDBAsync().execute("");
			}
		});
		
		customStartDateLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ondate uses this value to decide whether the picked date is the start or the end
				// of the range.
				DATE_DIALOG_ID=100;
				showDatePicker();
			}
		});
		
		customEndDateLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DATE_DIALOG_ID=200;
				showDatePicker();
			}
		});
		
		ImageButton barChartBtn=(ImageButton) findViewById(R.id.bar);
		ImageButton pieChartBtn=(ImageButton) findViewById(R.id.pie);
		
		barChartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isPieChart){
					isPieChart=false;
					SharedPreferences.Editor edit= GlobalConfig.settings.edit();
					edit.putBoolean("isPieChart", isPieChart);
					edit.commit();
					
					// The option is read again from the Intent and not added to the current value,
					// so the +7 offset can never be applied twice. The pie button does the same to
					// go back to the raw option.
					chartOption=getIntent().getIntExtra("ChartOption", 0);
					chartOption=chartOption+7;
					new getDataFromDBAsync().execute("");
				}
			}
		});
		
		pieChartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isPieChart){
					isPieChart=true;
					SharedPreferences.Editor edit= GlobalConfig.settings.edit();
					edit.putBoolean("isPieChart", isPieChart);
					edit.commit();
					
					chartOption=getIntent().getIntExtra("ChartOption", 0);
					new getDataFromDBAsync().execute("");
				}
			}
		});
		
		ImageButton prevBtn=(ImageButton) findViewById(R.id.prevBtn);
		ImageButton nextBtn=(ImageButton) findViewById(R.id.nextBtn);
		
		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(reportCycle==CYCLE_WEEK){
					// cal rests on the first day of the next week, so going back 14 days reaches
					// the first day of the previous week. The week case of getNextPrevDate ignores
					// its argument.
					cal.add(Calendar.DATE, -14);
					getNextPrevDate(-2);
				}else{
					getNextPrevDate(-1);
				}
				
				new getDataFromDBAsync().execute("");
			}
		});
		
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(reportCycle==CYCLE_WEEK){
				    // cal already rests on the first day of the next week, so the week case only
				    // needs to read it; the -2 is ignored.
				    getNextPrevDate(-2);
				}else{
					getNextPrevDate(1);
				}
				new getDataFromDBAsync().execute("");
			}
		});
		
		monthTV=(TextView) findViewById(R.id.month);
		
		//Theme Support
		if (GlobalConfig.settings.getInt("THEME", 0)==1)
		{
			RelativeLayout listLay=(RelativeLayout) findViewById(R.id.lay);
			listLay.setBackgroundColor(Color.parseColor("#222222"));
			RelativeLayout titleLay=(RelativeLayout) findViewById(R.id.titlebar);
			titleLay.setBackgroundColor(Color.BLACK);
			View v=findViewById(R.id.v);
			v.setBackgroundColor(Color.parseColor("#63baea"));
			
			RelativeLayout monthLay=(RelativeLayout) findViewById(R.id.monthLay);
			monthLay.setBackgroundColor(Color.parseColor("#191919"));
			accountBtn.setBackgroundResource(R.drawable.button_selector_dark);
			accountBtn.setTextColor(Color.WHITE);
			cycleBtn.setTextColor(Color.WHITE);
			cycleBtn.setBackgroundResource(R.drawable.button_selector_dark);
			
			titleTV.setTextColor(Color.WHITE);
			monthTV.setTextColor(Color.WHITE);
			barChartBtn.setBackgroundResource(R.drawable.bar_white);
			pieChartBtn.setBackgroundResource(R.drawable.report_white);
			
			RelativeLayout totalLay=(RelativeLayout) findViewById(R.id.totalLay);
			totalLay.setBackgroundColor(Color.BLACK);
			totalLay.getBackground().setAlpha(20);
		}
		
		// Sets up the current month's range for the default monthly cycle before the first load.
		getNextPrevDate(0);
		new getDataFromDBAsync().execute("");
		
	}
	
	/**
	 * Moves cal by val units of the current cycle, then rebuilds startDate, endDate and the period
	 * label. The week case ignores val and always starts from cal as it is. The custom cycle
	 * changes nothing here.
	 */
	private void getNextPrevDate(int val){
		switch (reportCycle) {
		case CYCLE_DAY:
			cal.add(Calendar.DATE, val);
			String selectedDate= ""+cal.get(Calendar.YEAR)+
			GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH)+1)+ GlobalConfig.getDoubleDigitValue(cal.get(Calendar.DAY_OF_MONTH));
			// A single day is both the start and the end of the range.
			endDate=startDate=selectedDate;
			
			monthTV.setText(GlobalConfig.getSelectedDateFormat(this, selectedDate, dateFormatValue));
			break;
		case CYCLE_WEEK:
			Calendar c=Calendar.getInstance();
			c.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			
			// The week runs from cal to cal+6. cal is then moved one more day, so it rests on the
			// first day of the next week. For example, starting on a Sunday gives Sunday to
			// Saturday and leaves cal on the next Sunday.
			startDate=""+cal.get(Calendar.YEAR)+GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH)+1)+GlobalConfig.getDoubleDigitValue(cal.get(Calendar.DAY_OF_MONTH));
			cal.add(Calendar.DATE, 6);
			endDate=""+cal.get(Calendar.YEAR)+GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH)+1)+GlobalConfig.getDoubleDigitValue(cal.get(Calendar.DAY_OF_MONTH));
			
			cal.add(Calendar.DATE, 1);
			monthTV.setText(GlobalConfig.getSelectedDateFormat(this, startDate, dateFormatValue)+" - "+
			GlobalConfig.getSelectedDateFormat(this, endDate, dateFormatValue));
			break;
		case CYCLE_MONTH:
			cal.add(Calendar.MONTH, val);
			String selectedMonth=""+cal.get(Calendar.YEAR)+GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH)+1);
			// Day 31 is used as the upper end for every month, so as a number it is at or after
			// any real day of that month.
			startDate=""+selectedMonth+"01";
			endDate=""+selectedMonth+"31";
			
			monthTV.setText(GlobalConfig.getFormattedMonth(this, selectedMonth, true));
			break;
		case CYCLE_YEAR:
			cal.add(Calendar.YEAR, val);
			startDate=""+cal.get(Calendar.YEAR)+"01"+"01";
			endDate=""+cal.get(Calendar.YEAR)+"12"+"31";
			monthTV.setText(""+cal.get(Calendar.YEAR));
			break;
		default:
			break;
		}
	}
	
	/**
	 * The picker always opens at today's date, whatever the current range is. The fragment reports
	 * the chosen date back through ondate.
	 */
	private void showDatePicker() {
		DatePickerFragment date = new DatePickerFragment();
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
		args.putInt("year", calender.get(Calendar.YEAR));
		args.putInt("month", calender.get(Calendar.MONTH));
		args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
		date.setArguments(args);
		date.setCallBack(ondate);
		date.show(getSupportFragmentManager(), "Date Picker");
	}
	
	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			switch (DATE_DIALOG_ID) {
			case 100:
				// The picked date is joined and parsed as one integer and compared with endDate
				// the same way. A start later than the end is refused with a toast, and both dates
				// stay as they were.
				if(Integer.parseInt(""+year+GlobalConfig.getDoubleDigitValue(monthOfYear+1)
						+GlobalConfig.getDoubleDigitValue(dayOfMonth))<=Integer.parseInt(endDate)){
					// The separate year, month and day fields are kept so that getCustomNoOfDays
					// can count the days in the range.
					mStartYear = year;
					mStartMonth = monthOfYear;
					mStartDate = dayOfMonth;
					
					startDate=""+year+GlobalConfig.getDoubleDigitValue(monthOfYear+1)+GlobalConfig.getDoubleDigitValue(dayOfMonth);
					customStartTV.setText(GlobalConfig.getSelectedDateFormat(ChartActivity.this, startDate, dateFormatValue));
				}else{
					Toast.makeText(ChartActivity.this, getString(R.string.invalid_start_date), Toast.LENGTH_SHORT).show();
				}
				
				break;
				
			case 200:
				// The end date is checked the same way: an end before startDate is refused.
				if(Integer.parseInt(""+year+GlobalConfig.getDoubleDigitValue(monthOfYear+1)
						+GlobalConfig.getDoubleDigitValue(dayOfMonth))>=Integer.parseInt(startDate)){
					mEndYear = year;
					mEndMonth = monthOfYear;
					mEndDate = dayOfMonth;
					
					endDate=""+year+GlobalConfig.getDoubleDigitValue(monthOfYear+1)+GlobalConfig.getDoubleDigitValue(dayOfMonth);
					customEndTV.setText(GlobalConfig.getSelectedDateFormat(ChartActivity.this, endDate, dateFormatValue));
				}else{
					Toast.makeText(ChartActivity.this, getString(R.string.invalid_end_date), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			
		}
	};

	/**
	 * Runs on the background thread. The range runs from the month five months back to the current
	 * month, six months counting both ends. For example, if the current month is month 7,
	 * startMonth is month 2 of the same year.
	 */
	private void fetchLastSixMonthData() {
		
		monthName=null;
		monthSum=null;

		String endMonth=GlobalConfig.getCurrentMonth();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -5);
		
		String startMonth=""+c.get(Calendar.YEAR)+GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH)+1);
        Cursor cursor=null;
		// The first argument is 0 for expenses and 1 for income.
		if(chartOption==PIE_LAST_SIX_MONTH_EXP || chartOption==LINE_LAST_SIX_MONTH_EXP){
			//expense
			cursor=mDbHelper.fetchLastSixMonthData(0,startMonth,endMonth, selectedAccId);
		}else if(chartOption==PIE_LAST_SIX_MONTH_INCOME || chartOption==LINE_LAST_SIX_MONTH_INCOME){
			//income
			cursor=mDbHelper.fetchLastSixMonthData(1,startMonth,endMonth, selectedAccId);
		}
		if(cursor!=null && cursor.getCount()>0){
			// There are always six slots. If fewer rows come back, the last names stay null, and
			// showLastSixMonthBarChart skips those rows.
			monthName=new String[6];
			monthSum=new float[6];
			
			int i=0;
			while(cursor.moveToNext()){
				monthName[i]=cursor.getString(0);
				monthSum[i]=cursor.getFloat(1);
				// Adds to totalAmount, which getDataFromDBAsync resets to 0 before each load.
				totalAmount=totalAmount+monthSum[i];
				i++;
			}
		}
		if(cursor!=null){
			cursor.close();
		}
	}
	
	/**
	 * Column 0 is the row type and column 1 its sum. Each name is replaced by the expenses or
	 * income label, which showLastSixMonthBarChart then shows as it is and also uses to pick the
	 * bar palette.
	 */
	private void fetchPayvsRecReport() {

		monthName=null;
		monthSum=null;
		
		Cursor cursor=mDbHelper.fetchPayVSRecReport(startDate, endDate, selectedAccId);

		if(cursor!=null && cursor.getCount()>0){
			
			monthName=new String[cursor.getCount()];
			monthSum=new float[cursor.getCount()];
			
			int i=0;
			while(cursor.moveToNext()){
				// type 0 is expense, anything else income
				if(cursor.getInt(0)==0){
					monthName[i]=getString(R.string.expenses);
				}else{
					monthName[i]=getString(R.string.income);
				}
				monthSum[i]=cursor.getFloat(1);
				
				i++;
			}
		}
		if(cursor!=null){
			cursor.close();
		}
	}
	
	/**
	 * Columns read: 0 category name, 1 color, 2 id, 3 amount, 4 payee/payer name. Each query's
	 * first argument is the type (0 expense, 1 income), and its last argument is true to group by
	 * category or false to group by payee/payer.
	 */
	private void fetchCatReport() {
		catName=null;
		catColor=null;
		catId=null;
		catAmountSum=null;

		boolean byCategory=true;
        Cursor cursor=null;
		if(chartOption==PIE_PAYABLE || chartOption==LINE_PAYABLE){
			//expense
			byCategory=true;
			cursor=mDbHelper.fetchMonthlyCategoryReport(0,
					startDate, endDate, selectedAccId, true);
		}else if(chartOption==PIE_RECEIVABLE || chartOption==LINE_RECEIVABLE){
			//income
			byCategory=true;
			cursor=mDbHelper.fetchMonthlyCategoryReport(1,
					startDate, endDate, selectedAccId, true);
		}else if(chartOption==PIE_PAYEE || chartOption==LINE_PAYEE){
			//Expense Payee
			byCategory=false;
			cursor=mDbHelper.fetchMonthlyCategoryReport(0,
					startDate, endDate, selectedAccId, false);
		}else if(chartOption==PIE_PAYER || chartOption==LINE_PAYER){
			//Income Payer
			byCategory=false;
			cursor=mDbHelper.fetchMonthlyCategoryReport(1,
					startDate, endDate, selectedAccId, false);
		}

		if(cursor!=null && cursor.getCount()>0){
			catName=new String[cursor.getCount()];
			catColor=new String[cursor.getCount()];
			catId=new int[cursor.getCount()];
			catAmountSum=new float[cursor.getCount()];
			
			int i=0;
			while(cursor.moveToNext()){
				
				catColor[i]=cursor.getString(1);
				catId[i]=cursor.getInt(2);
				catAmountSum[i]=cursor.getFloat(3);
				totalAmount=totalAmount+catAmountSum[i];
				
				// byCategory selects category names; otherwise payee or payer names are used. An id of
				// -1 marks rows without a name, and the bar chart draws those rows in gray.
				if(byCategory){
					catName[i]=cursor.getString(0);
					if(catName[i]==null){
						catName[i]=getString(R.string.uncategorized);
						catId[i]=-1;
					}
				}else{
					catName[i]=cursor.getString(4);
					if(catName[i]==null || catName[i].equals("")){
						catName[i]=getString(R.string.na);
						catId[i]=-1;
					}
				}
				
				i++;
			}
		}
		if(cursor!=null){
			cursor.close();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	
	/**
	 * Draws pie options only. The previous chart view is removed first so that a reload does not
	 * stack charts. The four category options pass the cat arrays with their ids, and the other
	 * three pass monthName/monthSum together with chartOption.
	 */
	private void showChartLayout(){
		if(mChartView!=null){
			pie_chart.removeView(mChartView);
		}

		switch (chartOption) {
		case PIE_PAYABLE:
		case PIE_RECEIVABLE:
		case PIE_PAYEE:
		case PIE_PAYER:
			
			mChartView=new ChartGraphicalView().showPieChart(this,catName, catColor, catId, catAmountSum);
			break;

		case PIE_PAY_VS_REC:
		case PIE_LAST_SIX_MONTH_EXP:
		case PIE_LAST_SIX_MONTH_INCOME:
			mChartView=new ChartGraphicalView().showPieChart(this,chartOption, monthName, monthSum);
			break;
		}
		pie_chart.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is set to null after closing, so a second call to onDestroy does not close it
		// again.
		if(mDbHelper!=null){
			mDbHelper.close();
			mDbHelper=null;
		}
	}
	
	/**
	 * Clearing pie_chart here also removes any pie view left from an earlier pie load.
	 */
	private void showBarChart() {
		
		pie_chart.removeAllViews();
		line_chart.removeAllViews();
		
		if(catName!=null){
			
			float total=0,per=0,max=0;
			for (int i = 0; i < catName.length; i++) {
				// Percentages use the sum of absolute amounts. For example, rows of 300 and 100
				// show 75% and 25%.
				total=total+Math.abs(catAmountSum[i]);
			}
			
			for(int counter=0;counter<catName.length;counter++){
				View listrowView = LayoutInflater.from(this).inflate(R.layout.overview_cat_row, null);
				TextView catNameTV=(TextView) listrowView.findViewById(R.id.catName);
				View colorView=listrowView.findViewById(R.id.colorView);
				per=0;
				if(total!=0){
					per=Math.abs(catAmountSum[counter])*100/total;
				}
				// Rows with no name (id -1) are drawn in gray instead of their stored color.
				if(catId[counter]==-1){
					colorView.setBackgroundColor(Color.parseColor("#515151"));
					catNameTV.setTextColor(Color.parseColor("#515151"));
					catNameTV.setText(catName[counter]+" "+GlobalConfig.getThousandComma(catAmountSum[counter])+" ("+GlobalConfig.getPercentFormat(per)+")");
				}else{
					colorView.setBackgroundColor(Color.parseColor(catColor[counter]));
					catNameTV.setTextColor(Color.parseColor(catColor[counter]));
					catNameTV.setText(catName[counter]+" "+GlobalConfig.getThousandComma(catAmountSum[counter])+" ("+GlobalConfig.getPercentFormat(per)+")");
				}
				// max is the first row's amount, and every bar is scaled against it: val =
				// amount*90/max. For example, a first row of 200 and a row of 50 give 90 and 22
				// (22.5 cut to an int), so the bars are 90% and 22% of the display width.
				if(counter==0){
					max=catAmountSum[counter];
				}
				
				int val=(int) (catAmountSum[counter]*90/max);
				colorView.getLayoutParams().width=getColorWidth(val);
				// Each bar is 2% of the display height tall.
				colorView.getLayoutParams().height=(displayHeight*2)/100;
				setAnim(colorView, val);
				
				line_chart.addView(listrowView);
			}
		}else{
			TextView tv=new TextView(this);
			tv.setText(getString(R.string.no_records));
			tv.setPadding(10, 10, 0, 0);
			tv.setTextColor(Color.parseColor("#6f6f6f"));
			tv.setTextSize(24);
			line_chart.addView(tv);
		}
		
	}

	/**
	 * Slides the view in from the left over 500 ms. The start offset is width+100 pixels, and
	 * callers pass the percent value, not the pixel width.
	 */
	public void setAnim(View v, int width) {
	    TranslateAnimation anim = new TranslateAnimation(-(width+100), 0, 0, 0);
	    anim.setDuration(500);
	    v.setAnimation(anim);
	    v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Draws the bar form of the pay-vs-receivable and six-month reports from monthName/monthSum.
	 */
	private void showLastSixMonthBarChart() {
		
		pie_chart.removeAllViews();
		line_chart.removeAllViews();
		
		if(monthName!=null){
			
			float total=0,per=0,max=0;
			for (int i = 0; i < monthName.length; i++) {
				total=total+Math.abs(monthSum[i]);
				// Here max is the largest sum, so the largest bar gets 90% of the display width
				// and the others get less.
				if(i==0){
					max=monthSum[i];
				}else{
					if(max<monthSum[i]){
						max=monthSum[i];
					}
				}
			}
			
			for(int counter=0;counter<monthName.length;counter++){
				
				if(monthName[counter]!=null){
					View listrowView = LayoutInflater.from(this).inflate(R.layout.overview_cat_row, null);
					TextView catNameTV=(TextView) listrowView.findViewById(R.id.catName);
					View colorView=listrowView.findViewById(R.id.colorView);
					
					per=0;
					if(total!=0){
						per=Math.abs(monthSum[counter])*100/total;
					}
					// A row is drawn in red for the six-month expense report or for a row labelled
					// expenses; otherwise it is drawn in green. The shade is picked by row
					// position.
					if(chartOption==LINE_LAST_SIX_MONTH_EXP || monthName[counter].equals(getString(R.string.expenses))){
						colorView.setBackgroundColor(expenseBarColorArr[counter]);
						catNameTV.setTextColor(expenseBarColorArr[counter]);
					}else{
						colorView.setBackgroundColor(incomeBarColorArr[counter]);
						catNameTV.setTextColor(incomeBarColorArr[counter]);
					}
					
					String nameStr="";
					// Pay-vs-receivable names are already labels, while the six-month names are
					// month keys that get formatted for display.
					if(chartOption==LINE_PAY_VS_REC){
						//pay vs receivable
						nameStr=monthName[counter];
					}else{
						nameStr=GlobalConfig.getFormattedMonth(this, monthName[counter], true);
					}
					nameStr=nameStr+"  "+GlobalConfig.getThousandComma(monthSum[counter])+
							" ("+GlobalConfig.getPercentFormat(per)+")";
					
					catNameTV.setText(nameStr);
					
					
					int val=(int) (monthSum[counter]*90/max);
					colorView.getLayoutParams().width=getColorWidth(val);
					colorView.getLayoutParams().height=(displayHeight*2)/100;
					setAnim(colorView, val);
					
					line_chart.addView(listrowView);
				}
			}
		}else{
			TextView tv=new TextView(this);
			tv.setText(getString(R.string.no_records));
			tv.setPadding(10, 10, 0, 0);
			tv.setTextColor(Color.parseColor("#6f6f6f"));
			tv.setTextSize(24);
			line_chart.addView(tv);
		}
		
	}
	
	private int getColorWidth(int val){
		
		// Turns a percent into pixels. For example, 90 on a 1080 px wide display gives 972.
		return (displayWidth*val)/100;
	}
	
	private void showAccountDialog() {
		
		// The arrays stay null when the account read found no rows or threw, and then only a toast
		// is shown.
		if(accountNameArr!=null && accountNameArr.length>0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(accountNameArr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Picking the account that is already selected does not reload.
							if(selectedAccId!=accountIdArr[id]){
								
								selectedAccId=accountIdArr[id];
								accountBtn.setText(accountNameArr[id]);
								new getDataFromDBAsync().execute("");
							}
						}
					}).setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			
			AlertDialog alert = builder.create();
			alert.show();
		}else{
			Toast.makeText(this, getString(R.string.no_account_info), Toast.LENGTH_SHORT).show();
		}

	    
	}
	
	/**
	 * Runs on the background thread. The arrays get one extra slot so that entry 0 can be the
	 * all-accounts choice with id -1.
	 */
	private void getAllAccountsFromDB() {
		
		Cursor c=mDbHelper.fetchAccounts(-1);
		if(c!=null && c.getCount()>0)
		{
			int i=0;
			accountIdArr=new int[c.getCount()+1];
			accountNameArr=new String[c.getCount()+1];
			
			// first entry stands for all accounts
			accountIdArr[i]=-1;
			accountNameArr[i]=getString(R.string.all_acc);
			i++;
			
			while(c.moveToNext()){
				// The columns are looked up by name, so a missing column makes this call throw.
				// The exception is caught in getActiveAccAsync.
				accountIdArr[i]=c.getInt(c.getColumnIndexOrThrow("acc_id"));
				accountNameArr[i]=c.getString(c.getColumnIndexOrThrow("acc_name"));
				i++;
			}
		}
		if(c!=null){
			c.close();
		}
	}
	
	private void showCycleDialog() {
		
		final String[] cycleOptions=new String[]{getString(R.string.everyday),
				getString(R.string.weekly),getString(R.string.monthly),getString(R.string.yearly),
				getString(R.string.custom_date_range)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(cycleOptions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						// Tapping the cycle already in use does nothing.
						if(reportCycle!=id){
							
							// By default the custom range controls are hidden and the period bar
							// is shown; the custom case below reverses this.
							LinearLayout customLay=(LinearLayout) findViewById(R.id.customDateLay);
							customLay.setVisibility(View.GONE);
							RelativeLayout monthLay=(RelativeLayout) findViewById(R.id.monthLay);
							monthLay.setVisibility(View.VISIBLE);
							
							cycleBtn.setText(cycleOptions[id]);
							reportCycle=id;
							
							switch (reportCycle) {
							case CYCLE_DAY:
								// Each fixed cycle restarts cal at today, so the new cycle opens
								// on the current period.
								cal=Calendar.getInstance();
								getNextPrevDate(0);
								break;
								
							case CYCLE_WEEK:
								cal=Calendar.getInstance();
								// DAY_OF_WEEK counts Sunday as 1, so this moves back to the preferred
								// first day on or before today. With preference 0, a Wednesday (4)
								// moves back 3 days to Sunday.
								cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) - 1 - prefFirstDayOfWeek + 7) % 7));
								// The -2 is ignored by the week case of getNextPrevDate, which
								// reads the week from the aligned cal.
								getNextPrevDate(-2);
								break;
							case CYCLE_MONTH:
								cal=Calendar.getInstance();
								getNextPrevDate(0);
								break;
							case CYCLE_YEAR:
								cal=Calendar.getInstance();
								getNextPrevDate(0);
								break;
								
							case CYCLE_CUSTOM:
								customStartTV=(TextView) findViewById(R.id.startDateTV);
								customEndTV=(TextView) findViewById(R.id.endDateTV);
								customLay.setVisibility(View.VISIBLE);
								monthLay.setVisibility(View.GONE);

								// The default custom range is today and the six days before it,
								// seven days counting both ends.
								cal=Calendar.getInstance();
								mEndYear = cal.get(Calendar.YEAR);
								mEndMonth = cal.get(Calendar.MONTH);
								mEndDate = cal.get(Calendar.DAY_OF_MONTH);

								cal.add(Calendar.DATE, -6);
								mStartYear = cal.get(Calendar.YEAR);
								mStartMonth = cal.get(Calendar.MONTH);
								mStartDate = cal.get(Calendar.DAY_OF_MONTH);
								
								startDate=""+mStartYear+GlobalConfig.getDoubleDigitValue(mStartMonth+1)+
										GlobalConfig.getDoubleDigitValue(mStartDate);
								endDate=""+mEndYear+GlobalConfig.getDoubleDigitValue(mEndMonth+1)+
										GlobalConfig.getDoubleDigitValue(mEndDate);
								
								customStartTV.setText(GlobalConfig.getSelectedDateFormat(ChartActivity.this, startDate, dateFormatValue));
								customEndTV.setText(GlobalConfig.getSelectedDateFormat(ChartActivity.this, endDate, dateFormatValue));
								break;
							}

							// Reloads using the new cycle's range.
							new getDataFromDBAsync().execute("");
						}

					}
				}).setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The average is per day. For the month and year cycles, cal lies inside the shown period, so
	 * getActualMaximum gives that month's or year's own length. For example, 3100 over a 31-day
	 * month gives 100. Custom ranges divide by customNoOfDays, which onPostExecute updates just
	 * before calling this.
	 */
	private void setTotalAndAverage(){
		TextView totalAmtTV=(TextView) findViewById(R.id.totalTV);
		TextView avgAmtTV=(TextView) findViewById(R.id.avgTV);
		float avgAmt=0;
		
		switch (reportCycle) {
		case CYCLE_DAY:
			avgAmt=totalAmount;
			break;
		case CYCLE_WEEK:
			avgAmt=totalAmount/7;
			break;
		case CYCLE_MONTH:
			avgAmt=totalAmount/cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			break;
		case CYCLE_YEAR:
			avgAmt=totalAmount/cal.getActualMaximum(Calendar.DAY_OF_YEAR);
			break;
		case CYCLE_CUSTOM:
			avgAmt=totalAmount/Math.abs(customNoOfDays);
			break;
		}
		
		totalAmtTV.setText(getString(R.string.total)+": "+GlobalConfig.getThousandComma(totalAmount));
		avgAmtTV.setText(getString(R.string.avg)+": "+GlobalConfig.getThousandComma(avgAmt));
	}
	
	private void getCustomNoOfDays(){
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.set(mStartYear, mStartMonth, mStartDate);
		cal2.set(mEndYear, mEndMonth, mEndDate);
		// Both calendars keep the current time of day, so the difference is whole days, give or
		// take a daylight-saving hour, which the rounding drops. Adding 1 makes the count
		// inclusive, so a range whose start and end are the same day gives 1.
		customNoOfDays = (int) Math.round((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
		customNoOfDays=customNoOfDays+1;
	}
	
	/**
	 * Reads the account list off the UI thread, then opens the account dialog. If the read threw,
	 * the dialog method shows its toast.
	 */
	class getActiveAccAsync extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... aurl) {
			try {
				//setup account array
				getAllAccountsFromDB();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String unused) {
			showAccountDialog();
			progressBar.setVisibility(View.GONE);
		}
	}
	
	class getDataFromDBAsync extends AsyncTask<String, String, String> {
		/**
		 * Set by a task that starts while this one is running, so that this task starts one fresh
		 * load when it finishes.
		 */
		boolean reload;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// One load at a time: a reload asked for during a load runs once that load is done.
			if (loadTask != null) {
				loadTask.reload = true;
				// AsyncTask does not call onPostExecute for a cancelled task, so this one draws
				// nothing. Any number of requests during one load set the same flag and lead to a
				// single rerun.
				cancel(false);
				return;
			}
			loadTask = this;
			progressBar.setVisibility(View.VISIBLE);
			// The fetch methods add to totalAmount, so it must start at 0 on every load.
			totalAmount=0;
		}
		
		@Override
		protected String doInBackground(String... aurl) {
			try {
				// Picks the fetch method by chartOption. The pie and bar form of a report share
				// the same query. Exceptions are printed and the drawing still goes ahead with
				// whatever arrays are set.
				switch (chartOption) {
				case PIE_PAYABLE:
				case PIE_RECEIVABLE:
				case PIE_PAYEE:
				case PIE_PAYER:
				case LINE_PAYABLE:
				case LINE_RECEIVABLE:
				case LINE_PAYEE:
				case LINE_PAYER:
					fetchCatReport();
					break;
				case PIE_PAY_VS_REC:
				case LINE_PAY_VS_REC:
					fetchPayvsRecReport();
					break;
				case LINE_LAST_SIX_MONTH_EXP:
				case PIE_LAST_SIX_MONTH_EXP:
				case LINE_LAST_SIX_MONTH_INCOME:
				case PIE_LAST_SIX_MONTH_INCOME:
					fetchLastSixMonthData();
					break;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String unused) {
			// loadTask is cleared first so that the follow-up task below is not deferred in its
			// turn.
			loadTask = null;
			// When a reload is pending, this result is not drawn. The new task reads the options
			// and range as they are now.
			if (reload) {
				new getDataFromDBAsync().execute("");
				return;
			}
			
			// Shows the container for the chosen form and draws the chart into it.
			switch (chartOption) {
			case PIE_PAYABLE:
			case PIE_RECEIVABLE:
			case PIE_PAYEE:
			case PIE_PAYER:
			case PIE_PAY_VS_REC:
			case PIE_LAST_SIX_MONTH_EXP:
			case PIE_LAST_SIX_MONTH_INCOME:
				pie_chart.setVisibility(View.VISIBLE);
				line_chart.setVisibility(View.GONE);
				line_chart_scroll.setVisibility(View.GONE);
				showChartLayout();
				break;
			case LINE_PAYABLE:
			case LINE_RECEIVABLE:
			case LINE_PAYEE:
			case LINE_PAYER:
				pie_chart.setVisibility(View.GONE);
				line_chart.setVisibility(View.VISIBLE);
				line_chart_scroll.setVisibility(View.VISIBLE);
				showBarChart();
				break;
			case LINE_PAY_VS_REC:
			case LINE_LAST_SIX_MONTH_EXP:
			case LINE_LAST_SIX_MONTH_INCOME:
				pie_chart.setVisibility(View.GONE);
				line_chart.setVisibility(View.VISIBLE);
				line_chart_scroll.setVisibility(View.VISIBLE);
				showLastSixMonthBarChart();
				break;

			}
			
			RelativeLayout totalLay=(RelativeLayout) findViewById(R.id.totalLay);
			// The total and average bar is shown only for the category and payee/payer reports.
			if(chartOption==PIE_PAY_VS_REC || chartOption==PIE_LAST_SIX_MONTH_EXP 
					|| chartOption==PIE_LAST_SIX_MONTH_INCOME || chartOption==LINE_PAY_VS_REC
					|| chartOption==LINE_LAST_SIX_MONTH_EXP || chartOption==LINE_LAST_SIX_MONTH_INCOME){
				totalLay.setVisibility(View.GONE);
			}else{
				if(reportCycle==CYCLE_CUSTOM){
					// The day count must be updated before setTotalAndAverage divides by it.
					getCustomNoOfDays();
				}
				setTotalAndAverage();
				totalLay.setVisibility(View.VISIBLE);
			}
			
			progressBar.setVisibility(View.GONE);
		}
	}

}
