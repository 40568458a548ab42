/*
 * Shows a statistics screen with two bar charts, optionally limited to one account: one column per
 * day for the last seven days, and an expense and income bar pair for each of the last six months.
 * onCreate builds the frame and starts getDataFromDBAsync. Its background step fills the day and
 * month key arrays and then their sums from ExpensoDB, and its UI step draws both charts into
 * rowLay. The account button loads the account list once through getActiveAccAsync and then shows
 * a picker. Picking a different account stores selectedAccId and starts a new load. Each key array
 * must be filled before its fetch runs, because the fetch takes its first and last keys as the
 * query range.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class Statistics extends AppCompatActivity {

    /**
     * Runs parallel to accountNameArr. Entry 0 is -1, the "all accounts" choice, and the rest are
     * ids read from the database; both stay null until a lookup finds at least one account.
     */
    private int accountIdArr[];
    private String accountNameArr[];
    /**
     * Container that both charts and their titles are appended to; each load clears it first.
     */
    LinearLayout rowLay;
    ExpensoDB mDbHelper;

    /**
     * Six month keys, index 0 the current month and index 5 five months back; monthExpSum and
     * monthIncSum use the same indexes.
     */
    String monthName[] = null;
    float monthExpSum[] = null;
    float monthIncSum[] = null;

    /**
     * Seven day keys, index 0 today and index 6 six days back, with matching weekday labels and
     * sums.
     */
    String dailyDate[] = null;
    String dailyWeekDay[] = null;
    float dailySum[] = null;
    Button accBtn;

    /**
     * -1 stands for all accounts, matching entry 0 of the account arrays; it is passed to every
     * chart query.
     */
    int selectedAccId = -1;
    /**
     * The account list is read from the database only on the first button press; later presses
     * reuse the arrays.
     */
    boolean isFirstTime = true;
    HorizontalScrollView childScroll;
    ProgressBar progressBar;
    // The chart load that is running, if any.
    getDataFromDBAsync loadTask;
    /**
     * Screen size in pixels; every bar and column is sized as a percentage of these.
     */
    int displayWidth;
    int displayHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the category list layout, so its add button is hidden below and the title is
        // replaced.
        setContentView(R.layout.category_list);
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        rowLay = (LinearLayout) findViewById(R.id.cat_row);

        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(getString(R.string.stats));

        ImageButton addBtn = (ImageButton) findViewById(R.id.addBtn);
        addBtn.setVisibility(View.GONE);

        RelativeLayout listLay = (RelativeLayout) findViewById(R.id.catListLay);
        listLay.setBackgroundColor(Color.parseColor("#F1F1F1"));

        ScrollView parentScroll = (ScrollView) findViewById(R.id.categoryList);
        // Handles touches that reach the vertical scroller itself and turns interception back on.
        // The daily chart's own listener turns it off, so a vertical drag outside that chart
        // scrolls the page again.
        parentScroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The daily chart scroller only exists once the data has been loaded, and a reload
                // takes it off the screen until the new charts are drawn.
                if (childScroll != null && childScroll.getParent() != null) {
                    childScroll.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
        GlobalConfig.settings = getSharedPreferences("myPref",MODE_PRIVATE);
        mDbHelper = new ExpensoDB(this);
        // The database stays open for this activity's whole life and is closed in onDestroy.
        mDbHelper.open();
        displayWidth = GlobalConfig.getDisplayWidth(this);;
        displayHeight = GlobalConfig.getDisplayHeight(this);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.catListLay);
        // Spinner centred over the list. It is hidden until a load or the account lookup shows it.
        progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar,params);
        progressBar.setVisibility(View.GONE);

        accBtn = (Button) findViewById(R.id.accountBtn);
        accBtn.setVisibility(View.VISIBLE);
        accBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press fetches accounts in the background, and that task opens the
                // dialog when done.
                if(isFirstTime) {
                    new getActiveAccAsync().execute("");
                    isFirstTime = false;
                } else {
                    showAccountDialog();
                }
            }
        });

        // THEME 1 selects the dark palette; other values keep the light one.
        if(GlobalConfig.settings.getInt("THEME",0) == 1){
            listLay.setBackgroundColor(Color.parseColor("#222222"));
            RelativeLayout titleLay = (RelativeLayout) findViewById(R.id.titleLay);
            titleLay.setBackgroundColor(Color.BLACK);
            titleText.setTextColor(Color.WHITE);
            accBtn.setTextColor(Color.WHITE);
            accBtn.setBackgroundResource(R.drawable.button_selector_dark);
            View v = findViewById(R.id.v);
            v.setBackgroundColor(Color.parseColor("#63baea"));
        }

        // The first load covers all accounts, since selectedAccId starts at -1.
        new getDataFromDBAsync().execute("");
    }

    class getDataFromDBAsync extends AsyncTask<String, String, String> {
        /**
         * Set by a later task that arrives while this one runs. It makes this task start a fresh
         * load when it finishes, instead of drawing its now stale data.
         */
        boolean reload;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // One load at a time: a reload asked for during a load runs once that load is done.
            if (loadTask != null) {
                loadTask.reload = true;
                // A task cancelled before it starts gets onCancelled instead of onPostExecute. It
                // therefore never clears loadTask or draws, and the running task does the reload
                // for it.
                cancel(false);
                return;
            }
            loadTask = this;
            progressBar.setVisibility(View.VISIBLE);
            if(rowLay != null) {
                // Removes the previous charts so the new ones replace them rather than stack
                // below.
                rowLay.removeAllViews();
            }
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                // Order matters: each set call builds the keys that the following fetch uses as
                // its range. An exception skips the remaining steps, and the charts are then drawn
                // with whatever sums were filled.
                setDailyValues();
                fetchLastSevenDaysData();
                setMonthValues();
                // 0 fills the expense sums and 1 the income sums.
                fetchLastSixMonthData(0);
                fetchLastSixMonthData(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) { }

        @Override
        protected void onPostExecute(String unused) {
            // Cleared before the reload check, so the new task's onPreExecute sees no running load
            // and proceeds instead of cancelling itself.
            loadTask = null;
            if (reload) {
                new getDataFromDBAsync().execute("");
                return;
            }
            // Both charts append to rowLay, so the daily chart appears above the monthly one.
            showLast7DaysBarChart();
            showLastSixMonthBarChart();

            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Builds keys from the year followed by GlobalConfig.getDoubleDigitValue of the month.
     * Calendar.MONTH is zero-based, hence the +1. Stepping back one month at a time rolls into the
     * prior year after January, so the keys stay ordered newest first.
     */
    private void setMonthValues(){
        monthName = new String[6];
        monthExpSum = new float[6];
        monthIncSum = new float[6];

        Calendar c = Calendar.getInstance();
        for(int i=0; i<6; i++) {
            monthExpSum[i] = 0;
            monthIncSum[i] = 0;

            monthName[i] = c.get(Calendar.YEAR)+""+GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH)+1);
            c.add(Calendar.MONTH,-1);
        }
    }

    //Get sum of last 6 months
    private void fetchLastSixMonthData(int isIncome){
        // Each row pairs a month key in column 0 with a sum in column 1. Rows are matched to slots
        // by exact string comparison, and rows matching no key are ignored. Months with no row
        // keep 0, and if a key appears twice the later row wins.
        Cursor cursor = mDbHelper.fetchLastSixMonthData(isIncome, monthName[5], monthName[0], selectedAccId);

        if(cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < 6; i++) {
                    if (cursor.getString(0).compareTo(monthName[i]) == 0) {
                        if (isIncome == 0)
                            monthExpSum[i] = cursor.getFloat(1);
                        else
                            monthIncSum[i] = cursor.getFloat(1);
                        break;
                    }
                }
            }
        }

        if(cursor != null)
            cursor.close();
    }

    /**
     * Seeds with the first element so all-negative input still yields its largest value. An empty
     * array returns 0.
     */
    private float getMaxVal(float arr[]){
        float max = 0;
        for(int i=0; i<arr.length; i++){
            if(i == 0){
                max = arr[i];
            } else {
                if (max < arr[i]) {
                    max = arr[i];
                }
            }
        }
        return max;
    }

    private void showLastSixMonthBarChart(){
        final LinearLayout monthlyPerformLay = new LinearLayout(this);
        LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        monthlyPerformLay.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(0, 20, 0, 0);
        TextView tv = new TextView(this);
        tv.setText(getString(R.string.monthly_performance));
        tv.setPadding(0,0,0,10);
        tv.setTextColor(Color.DKGRAY);
        tv.setTextSize(20);
        rowLay.addView(tv, params1); //Adding title of Last six month

        if(monthName != null) {
            // One shared maximum puts expense and income bars on the same scale.
            float expMax = getMaxVal(monthExpSum);
            float incMax = getMaxVal(monthIncSum);
            float max = expMax;
            if(incMax > expMax) {
                max = incMax;
            }

            for (int counter = 0; counter < monthName.length; counter++) {
                if(monthName[counter]!=null) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View listrowView = inflater.inflate(R.layout.monthly_statistics, null);
                    TextView balTV = (TextView) listrowView.findViewById(R.id.balTV);
                    // The label column is 20% of screen width.
                    balTV.getLayoutParams().width = getColorWidth(20);
                    balTV.setGravity(Gravity.CENTER);
                    // Shows the month and its balance, income minus expense.
                    balTV.setText(GlobalConfig.getFormattedMonth(this,monthName[counter], false)+ "\n" +
                            GlobalConfig.getThousandComma(monthIncSum[counter] - monthExpSum[counter]));

                    TextView expTV = (TextView) listrowView.findViewById(R.id.expTV);
                    TextView incTV = (TextView) listrowView.findViewById(R.id.incTV);
                    expTV.setText(GlobalConfig.getThousandComma(monthExpSum[counter]));
                    incTV.setText(GlobalConfig.getThousandComma(monthIncSum[counter]));

                    View expColorView = listrowView.findViewById(R.id.expColorView);
                    View incColorView = listrowView.findViewById(R.id.incColorView);

                    expColorView.setBackgroundColor(Color.parseColor("#F03030"));
                    incColorView.setBackgroundColor(Color.parseColor("#55E069"));

                    // Bars span up to 35% of screen width. For example, expense 500 with max 1000
                    // gives 17 after truncation, and on a 1080 px screen that is 183 px. If every
                    // sum is 0, max is 0, and 0/0 is NaN, which casts to 0, so the bars have zero
                    // width.
                    int expVal = (int) ((monthExpSum[counter] * 35) / max);
                    expColorView.getLayoutParams().width = getColorWidth(expVal);
                    // Each bar's height is 8% of screen height.
                    expColorView.getLayoutParams().height = (displayHeight * 8) / 100;
                    int incVal = (int) ((monthIncSum[counter] * 35) / max);
                    incColorView.getLayoutParams().width = getColorWidth(incVal);
                    incColorView.getLayoutParams().height = (displayHeight * 8) / 100;

                    monthlyPerformLay.addView(listrowView, myLayoutParams);

                    if (GlobalConfig.settings.getInt("THEME", 0) == 1) {
                        balTV.setTextColor(Color.WHITE);
                     }
                }
            }
        }

        rowLay.addView(monthlyPerformLay);
        if(GlobalConfig.settings.getInt("THEME",0) == 1) {
            monthlyPerformLay.setBackgroundColor(Color.parseColor("#444444"));
            tv.setTextColor(Color.WHITE);
        } else {
            monthlyPerformLay.setBackgroundResource(R.drawable.button_selector_white);
        }
    }

    /**
     * Builds day keys as year, month and day joined the same way as the month keys. DAY_OF_WEEK
     * runs from 1 (Sunday) to 7, so weekStr is read from index 0 to 6 and needs at least seven
     * entries starting on Sunday.
     */
    private void setDailyValues() {
        dailyDate = new String[7];
        dailyWeekDay = new String[7];
        dailySum = new float[7];
        String weekArr[] = getResources().getStringArray(R.array.weekStr);

        Calendar c = Calendar.getInstance();
        for(int i=0; i<7; i++) {
            dailySum[i] = 0;
            dailyWeekDay[i] = weekArr[c.get(Calendar.DAY_OF_WEEK)-1];
            dailyDate[i] = c.get(Calendar.YEAR)+""+GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH)+1)+GlobalConfig.getDoubleDigitValue(c.get(Calendar.DAY_OF_MONTH));
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
    }

    //Get sum of last 7 days
    private void fetchLastSevenDaysData(){
        // The range runs from the oldest key, dailyDate[6], to today's, dailyDate[0]. Matching and
        // missing days follow the same rules as the monthly fetch.
        Cursor cursor = mDbHelper.fetchLast7DaysData(dailyDate[6], dailyDate[0], selectedAccId);

        if(cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < dailyDate.length; i++) {
                    if (cursor.getString(0).compareTo(dailyDate[i]) == 0) {
                        dailySum[i] = cursor.getFloat(1);
                        break;
                    }
                }
            }
        }

        if(cursor != null)
            cursor.close();
    }

    //constructs Last 7 days bar chart which is kept inside horizontal scrollView
    private void showLast7DaysBarChart() {
        final LinearLayout dailyPerformLay = new LinearLayout(this);
        LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dailyPerformLay.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv = new TextView(this);
        tv.setText(getString(R.string.daily_performance));
        tv.setPadding(0, 0, 0, 10);
        tv.setTextColor(Color.DKGRAY);
        tv.setTextSize(20);
        rowLay.addView(tv); //Adding title of Daily performance

        if(dailyDate != null) {
            // Bars are scaled against the largest day, not against the monthly figures.
            float max = getMaxVal(dailySum);
            for (int counter = 0; counter < dailyDate.length; counter++) {
                if (dailyDate[counter] != null) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View listrowView = inflater.inflate(R.layout.daily_statistics, null);
                    TextView sumTV = (TextView) listrowView.findViewById(R.id.dailySumTV);
                    TextView dateTV = (TextView) listrowView.findViewById(R.id.dailyDateTV);

                    sumTV.setText(GlobalConfig.getThousandComma(dailySum[counter]));
                    dateTV.setText(dailyWeekDay[counter]);
                    // Each column is 20% of screen width, so seven columns need 140% and fit only
                    // inside the horizontal scroller.
                    sumTV.getLayoutParams().width = (displayWidth * 20) / 100;
                    dateTV.getLayoutParams().width = (displayWidth * 20) / 100;

                    View dailyColorView = listrowView.findViewById(R.id.dailyView);
                    dailyColorView.setBackgroundColor(Color.parseColor("#F03030"));
                    // Bar height goes up to 25% of screen height. For example, a day of 200
                    // against a max of 800 gives 6.25, truncated to 6, which is 6% of screen
                    // height.
                    int val = (int) ((dailySum[counter] * 25) / max);

                    dailyColorView.getLayoutParams().width = (displayWidth * 20) / 100;
                    dailyColorView.getLayoutParams().height = getColorHeight(val);
                    dailyPerformLay.addView(listrowView, myLayoutParams);

                    if (GlobalConfig.settings.getInt("THEME", 0) == 1) {
                        dateTV.setTextColor(Color.WHITE);
                        sumTV.setTextColor(Color.WHITE);
                    }
                }
            }
        }

        // A new scroller is made on each load. The old one left rowLay when rowLay was cleared,
        // and this field now points to the one on screen.
        childScroll = new HorizontalScrollView(this);
        childScroll.setBackgroundColor(getColorWrapper(android.R.color.transparent));
        childScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        childScroll.addView(dailyPerformLay);
        childScroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the vertical scroller from taking drags that start on the chart, so they
                // scroll it sideways; the parent listener in onCreate undoes this.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        rowLay.addView(childScroll);
        if(GlobalConfig.settings.getInt("THEME",0) == 1) {
            dailyPerformLay.setBackgroundColor(Color.parseColor("#444444"));
            tv.setTextColor(Color.WHITE);
        } else {
            dailyPerformLay.setBackgroundResource(R.drawable.button_selector_white);
        }
    }

    private int getColorWrapper(int id) {
        // Context.getColor exists only from API 23; older versions fall back to
        // Resources.getColor.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? getColor(id) : getResources().getColor(id);
    }

    private int getColorWidth(int val) {
        // Integer percentage of screen width; the division truncates, so 17% of 1080 gives 183,
        // not 183.6.
        return (displayWidth*val)/100;
    }

    private int getColorHeight(int val) {
        return (displayHeight*val)/100;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulled after closing so a second call does not close the helper again.
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    private void showAccountDialog() {
        // The arrays are null until an account lookup found at least one row, and in that case a
        // toast is shown instead.
        if (accountNameArr != null && accountNameArr.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setItems(accountNameArr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int id) {
                    // The tapped index addresses both parallel arrays; index 0 selects -1, which
                    // is all accounts. Picking the current account again does nothing, so no
                    // reload is started.
                    if(selectedAccId != accountIdArr[id]) {
                        selectedAccId = accountIdArr[id];
                        accBtn.setText(accountNameArr[id]);

                        // If a load is already running, this one is queued through its reload
                        // flag.
                        new getDataFromDBAsync().execute("");
                    }
                }
            })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(this, getString(R.string.no_account_info), Toast.LENGTH_SHORT).show();
        }
    }

    class getActiveAccAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                getAllAccountsFromDB();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) { }

        @Override
        protected void onPostExecute(String unused) {
            // Runs on the UI thread once the arrays are filled, or still null if no accounts were
            // found.
            showAccountDialog();
            progressBar.setVisibility(View.GONE);
        }
    }

    private void getAllAccountsFromDB() {

        Cursor c = mDbHelper.fetchAccounts(-1);

        if(c != null && c.getCount() > 0) {
            // One extra slot holds the leading "all accounts" entry. When the query returns
            // nothing, the arrays are left as they were.
            accountIdArr = new int[c.getCount()+1];
            accountNameArr = new String[c.getCount()+1];
            int i=0;

            accountIdArr[i] = -1;
            accountNameArr[i] = getString(R.string.all_acc);
            i++;

            while (c.moveToNext()) {
                accountIdArr[i] = c.getInt(c.getColumnIndexOrThrow("acc_id"));
                accountNameArr[i] = c.getString(c.getColumnIndexOrThrow("acc_name"));
                i++;
            }
        }

        if(c != null)
            c.close();
    }
}
