/*
 * Shows a month of transactions as grouped rows, in one of two modes picked by the FROM_HOME
 * intent extra. Home mode lists income or expense entries, optionally upcoming ones, with a total
 * per group. Account mode lists one account's entries and transfers with a running balance and an
 * opening-balance row. Every reload goes through showListAsync: it clears the shared lists, fills
 * expArrList in the background, computes balances and group totals into dateGroupArrList, and then
 * getListRow rebuilds the views on the UI thread. Buttons change the month, the grouping (date or
 * category) and collapsing, and in account mode turn on a selection mode whose checked IDs feed
 * bulk clear, pending, delete and move actions.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * The fields below are shared by the click handlers, the background load and the row builder. The
 * load must refill expArrList and dateGroupArrList before getListRow reads them.
 */
public class ListActivity extends AppCompatActivity {

    /**
     * Side length in pixels of each row's category icon, set in onCreate to 12% of the display
     * width; a 1080-pixel display gives 1080*12/100 = 129.
     */
    int btnWidth;
    LinearLayout listRowLay, bottomLay;
    RelativeLayout monthLay;
    /**
     * totalAmount sums non-transfer amounts as rows are drawn, and home mode shows it beside the
     * month. monthStartingBalance first holds the net transfers before the month;
     * getDateTotalAfterSort then replaces it with the full opening balance shown in the bottom
     * row.
     */
    float totalAmount, monthStartingBalance;
    /**
     * expArrList holds one entry per transaction or transfer of the shown month, ordered so that
     * equal grouping keys sit side by side. dateGroupArrList holds one key and total per run of
     * equal keys, in the same order.
     */
    ArrayList<ExpenseDataHolder> expArrList;
    ArrayList<DateGroupDataHolder> dateGroupArrList;
    /**
     * selectedMonth is four year digits followed by the month. The loader parses it with
     * substring(0, 4) and substring(4) and appends day suffixes such as 01 and 31 to it.
     */
    String selectedMonth, selectedAccName;
    /**
     * Both start at -1. selectedAccId comes from the ACC_ID extra in account mode, and moveAccId
     * is the target account picked in the move dialog's spinner.
     */
    int selectedAccId = -1, moveAccId = -1;
    /**
     * Weekday names indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) reads index 0.
     */
    String[] weekStrArr;
    /**
     * headerIndex walks dateGroupArrList backwards while getListRow draws headers, which pairs
     * each header with its group total.
     */
    int firstDayOfWeek, dateFormatValue, headerIndex;
    ExpensoDB mDbHelper;
    /**
     * Tracks the shown month; getMonth shifts it and rebuilds selectedMonth from it.
     */
    Calendar cal;
    ProgressBar progressBar;
    /**
     * isExpand shows or hides the transaction rows while headers stay visible. isByCat groups by
     * category id instead of date, and isFuture lists upcoming entries in home mode. isCheckedBtn
     * is account-mode selection mode, which shows a checkbox on each row.
     */
    boolean isExpand = true, isByCat = false, isFuture = false, isCheckedBtn = false;
    Spinner moveAccSpinner;
    /**
     * Parallel arrays filled by getAllAccountsFromDB: accIdArr[i] is the id of the account named
     * accNameArr[i] in the move spinner.
     */
    int[] accIdArr = null;
    String[] accNameArr = null;
    /**
     * IDs of checked rows. Entries and transfers are kept apart because separate database calls
     * update them, and each ID appears at most once.
     */
    ArrayList<String> checkExpArr, checkTransferArr;
    // The load that is running, if any.
    showListAsync loadTask;

    /**
     * Wires both modes onto one layout: home mode has current and future tabs and an add button
     * that opens AddTransaction; account mode shows the account name, a selection-mode toggle and
     * an add button that opens the account editor. This method only sets selectedMonth to the
     * current month; the first load is started by onResume, which runs after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        cal = Calendar.getInstance();

        // The preferences object is stored globally before the DateFormat, THEME and
        // ICON_SHAPE_CIRCLE settings are read here and in the row builders.
        GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
        btnWidth = GlobalConfig.getDisplayWidth(this) * 12 / 100;
        dateFormatValue = GlobalConfig.settings.getInt("DateFormat", 0);
        mDbHelper = new ExpensoDB(this);
        // The database stays open for the activity's whole life and is closed in onDestroy.
        mDbHelper.open();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.ledger_view);

        // Large spinner centered over the list; showListAsync shows it while loading and
        // onPostExecute hides it again.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(100, 100);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, params1);
        progressBar.setVisibility(View.GONE);

        weekStrArr = getResources().getStringArray(R.array.weekFullStr);
        expArrList = new ArrayList<ExpenseDataHolder>();
        dateGroupArrList = new ArrayList<DateGroupDataHolder>();
        checkExpArr = new ArrayList<String>();
        checkTransferArr = new ArrayList<String>();
        listRowLay = (LinearLayout) findViewById(R.id.exp_row);
        bottomLay = (LinearLayout) findViewById(R.id.bottom_lay);

        final TextView currentTV = (TextView) findViewById(R.id.account_name);
        final LinearLayout futureLay = (LinearLayout) findViewById(R.id.futureLay);
        ImageButton addBtn = (ImageButton) findViewById(R.id.addBtn);
        final RelativeLayout titleBarLay = (RelativeLayout) findViewById(R.id.title);
        monthLay = (RelativeLayout) findViewById(R.id.monthLay);
        final TextView byDateBtn = (TextView) findViewById(R.id.byDateBtn);
        final TextView byCatBtn = (TextView) findViewById(R.id.byCatBtn);

        // In home mode the account label becomes the current tab and futureLay the future tab,
        // with hr1 and hr2 underlining whichever tab is active.
        if (getIntent().getBooleanExtra("FROM_HOME", false)) {
            final View hr1 = findViewById(R.id.hr1);
            final View hr2 = findViewById(R.id.hr2);
            hr1.setVisibility(View.VISIBLE);
            futureLay.setVisibility(View.VISIBLE);
            currentTV.setTypeface(null, Typeface.BOLD);
            currentTV.setTextSize(15);
            // IS_INCOME 1 colours both tab underlines green; otherwise they keep the layout's
            // colour.
            if (getIntent().getIntExtra("IS_INCOME", 0) == 1) {
                hr1.setBackgroundColor(Color.parseColor("#007F00"));
                hr2.setBackgroundColor(Color.parseColor("#007F00"));
            }
            addBtn.setImageResource(android.R.drawable.ic_menu_add);
            bottomLay.setVisibility(View.VISIBLE);
            currentTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reloads only when the tab actually changes, so tapping the active tab does
                    // nothing.
                    if (isFuture) {
                        isFuture = false;
                        hr1.setVisibility(View.VISIBLE);
                        hr2.setVisibility(View.GONE);
                        new showListAsync().execute("");
                    }
                }
            });
            futureLay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!isFuture) {
                        isFuture = true;
                        hr1.setVisibility(View.GONE);
                        hr2.setVisibility(View.VISIBLE);
                        new showListAsync().execute("");
                    }
                }
            });
        } else {
            // In account mode the account id and name come from the extras, with a fallback label
            // when no name was passed.
            selectedAccId = getIntent().getIntExtra("ACC_ID", -1);
            selectedAccName = getIntent().getStringExtra("ACC_NAME");
            if (selectedAccName == null) {
                selectedAccName = getString(R.string.select_acc);
            }
            currentTV.setText(selectedAccName);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT;
            currentTV.setLayoutParams(params);
            ImageButton checkBtn = (ImageButton) findViewById(R.id.checkBtn);
            checkBtn.setVisibility(View.VISIBLE);
            checkBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Selection mode repurposes the bottom bar: byDateBtn becomes the Option
                    // button and byCatBtn the Cancel button, and their click handlers tell the two
                    // cases apart through isCheckedBtn. Redrawing with getListRow shows or hides
                    // the checkboxes without a database load, so checked IDs survive the toggle.
                    if (isCheckedBtn) {
                        isCheckedBtn = false;
                        bottomLay.setVisibility(View.GONE);
                    } else {
                        isCheckedBtn = true;
                        bottomLay.setVisibility(View.VISIBLE);
                        byDateBtn.setTextSize(20);
                        byCatBtn.setTextSize(20);
                        byDateBtn.setText(getString(R.string.option));
                        byDateBtn.setBackgroundColor(Color.parseColor("#63baea"));
                        byDateBtn.setTextColor(Color.WHITE);

                        byCatBtn.setText(getString(android.R.string.cancel));
                        byCatBtn.setBackgroundColor(Color.BLACK);
                        byCatBtn.setTextColor(Color.WHITE);
                    }
                    getListRow();
                }
            });

        }
        // An offset of 0 leaves cal on the current month and only builds selectedMonth.
        getMonth(0);

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prevBtn);
        ImageButton nextBtn = (ImageButton) findViewById(R.id.nextBtn);
        // Each arrow moves one month and reloads; showListAsync folds repeated taps made during a
        // load into a single reload.
        prevBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getMonth(-1);
                new showListAsync().execute("");
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getMonth(1);
                new showListAsync().execute("");
            }
        });

        // In selection mode this is the Option button and needs at least one checked entry or
        // transfer. Otherwise it switches to date grouping, highlights itself in the theme's
        // colours and reloads.
        byDateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isCheckedBtn) {
                    if (checkExpArr.size() > 0 || checkTransferArr.size() > 0) {
                        showDialogForCheckOptions();
                    } else {
                        Toast.makeText(ListActivity.this, getString(R.string.no_items_selected), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (GlobalConfig.settings.getInt("THEME", 0) == 1) {
                        byDateBtn.setBackgroundColor(Color.parseColor("#323232"));
                        byCatBtn.setBackgroundColor(Color.parseColor("#191919"));
                    } else {
                        byDateBtn.setBackgroundColor(Color.parseColor("#CECECE"));
                        byCatBtn.setBackgroundColor(Color.parseColor("#E5E5E5"));
                    }
                    byDateBtn.setTextSize(20);
                    byCatBtn.setTextSize(16);

                    isByCat = false;
                    new showListAsync().execute("");
                }
            }
        });
        // In selection mode this is Cancel: it leaves selection mode and redraws without
        // checkboxes, while the checked ID lists stay as they are until the next load clears them.
        // Otherwise it switches to category grouping and reloads.
        byCatBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isCheckedBtn) {
                    isCheckedBtn = false;
                    bottomLay.setVisibility(View.GONE);
                    getListRow();
                } else {
                    if (GlobalConfig.settings.getInt("THEME", 0) == 1) {
                        byDateBtn.setBackgroundColor(Color.parseColor("#191919"));
                        byCatBtn.setBackgroundColor(Color.parseColor("#323232"));
                    } else {
                        byDateBtn.setBackgroundColor(Color.parseColor("#E5E5E5"));
                        byCatBtn.setBackgroundColor(Color.parseColor("#CECECE"));
                    }
                    byDateBtn.setTextSize(16);
                    byCatBtn.setTextSize(20);

                    isByCat = true;
                    new showListAsync().execute("");
                }
            }
        });
        final ImageButton expandBtn = (ImageButton) findViewById(R.id.expandBtn);
        // Only redraws from the loaded lists and does not touch the database; an empty list gets
        // the no-records text instead of a redraw.
        expandBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isExpand = !isExpand;
                if (expArrList != null && expArrList.size() == 0) {
                    listRowLay.removeAllViews();
                    TextView tv = new TextView(ListActivity.this);
                    tv.setText(getString(R.string.no_records));
                    tv.setTextSize(18);
                    tv.setTextColor(Color.parseColor("#6F6F6F"));
                    listRowLay.addView(tv);
                } else {
                    getListRow();
                }

                if (isExpand) {
                    expandBtn.setImageResource(R.drawable.collapse);
                } else {
                    expandBtn.setImageResource(R.drawable.expand);
                }
            }
        });

        // Home mode adds a transaction of the same income or expense kind. Account mode passes
        // this screen's account extras on to the account editor with ACC_UPDATE set.
        addBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (getIntent().getBooleanExtra("FROM_HOME", false)) {
                    Intent intent = new Intent(ListActivity.this, AddTransaction.class);
                    intent.putExtra("IS_INCOME", getIntent().getIntExtra("IS_INCOME", 0));
                    startActivity(intent);
                } else {
                    Intent editIntent = new Intent(ListActivity.this, AddAccountPopup.class);
                    editIntent.putExtra("ACC_ID", selectedAccId);
                    editIntent.putExtra("ACC_NAME", selectedAccName);
                    editIntent.putExtra("ACC_CURRENT_BAL", getIntent().getFloatExtra("ACC_CURRENT_BAL", 0));
                    editIntent.putExtra("ACC_MIN_BAL", getIntent().getFloatExtra("ACC_MIN_BAL", 0));
                    editIntent.putExtra("ACC_IS_CREDIT", getIntent().getIntExtra("ACC_IS_CREDIT", 0));
                    editIntent.putExtra("ACC_COLOR", getIntent().getStringExtra("ACC_COLOR"));
                    editIntent.putExtra("ACC_TYPE", getIntent().getStringExtra("ACC_TYPE"));
                    editIntent.putExtra("ACC_BAL", getIntent().getFloatExtra("ACC_BAL", 0));
                    editIntent.putExtra("ACC_UPDATE", true);
                    startActivity(editIntent);
                }
            }
        });

        // THEME value 1 applies the dark palette to the fixed views; row colours are set
        // separately as each row is built.
        if (GlobalConfig.settings.getInt("THEME", 0) == 1) {
            RelativeLayout listLay = (RelativeLayout) findViewById(R.id.ledger_view);
            listLay.setBackgroundColor(Color.parseColor("#222222"));
            titleBarLay.setBackgroundColor(Color.BLACK);
            findViewById(R.id.v).setVisibility(View.GONE);
            currentTV.setTextColor(Color.WHITE);
            TextView futureTV = (TextView) findViewById(R.id.futureTV);
            futureTV.setTextColor(Color.WHITE);
            monthLay.setBackgroundColor(Color.parseColor("#191919"));
            byDateBtn.setTextColor(Color.WHITE);
            byCatBtn.setTextColor(Color.WHITE);
            TextView monthTV = (TextView) findViewById(R.id.month);
            monthTV.setTextColor(Color.WHITE);
            byDateBtn.setBackgroundColor(Color.parseColor("#323232"));
            byCatBtn.setBackgroundColor(Color.parseColor("#191919"));

        }

    }

    /**
     * Adds one group header and a 1-pixel divider to listRowLay. For date grouping, date is
     * yyyyMMdd and is split into year, zero-based month and day to find the weekday; for category
     * grouping it is shown as given. Home mode shows the group total at headerIndex and account
     * mode the running balance passed in. headerIndex is decremented at the end, so headers must
     * be requested in the reverse order of dateGroupArrList.
     */
    private void getHeaderRow(String date, float cummAmount) {
        Calendar c = Calendar.getInstance();

        LayoutInflater inflater = LayoutInflater.from(this);
        View listrowView = inflater.inflate(R.layout.list_group_header, null);
        TextView dateTV = (TextView) listrowView.findViewById(R.id.dateTV);
        TextView totalTV = (TextView) listrowView.findViewById(R.id.totalTV);

        if (isByCat) {
            dateTV.setText(date);
        } else {
            // Calendar months are zero-based, hence the minus one: month digits 03 set month 2.
            c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6)));
            int weekPos = c.get(Calendar.DAY_OF_WEEK);

            // Upcoming entries can span several months, so their headers also carry a month label.
            if (isFuture) {
                dateTV.setText(GlobalConfig.getHtmlStr(GlobalConfig.getDoubleDigitValue(Integer.parseInt(date.substring(6))) + " "
                        + "<small><small>" + weekStrArr[weekPos - 1] + " | " + GlobalConfig.getFormattedMonth(this, GlobalConfig.getDoubleDigitValue(Integer.parseInt(date.substring(0, 6))), true) + "</small></small>"));
            } else {
                dateTV.setText(GlobalConfig.getHtmlStr(GlobalConfig.getDoubleDigitValue(Integer.parseInt(date.substring(6))) + " "
                        + "<small><small>" + weekStrArr[weekPos - 1] + "</small></small>"));
            }
        }

        if (getIntent().getBooleanExtra("FROM_HOME", false)) {
            totalTV.setText(GlobalConfig.getThousandComma(dateGroupArrList.get(headerIndex).getDateTotal()));
        } else {
            totalTV.setText(GlobalConfig.getThousandComma(cummAmount));
        }
        listRowLay.addView(listrowView);
        View hRow = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
        hRow.setLayoutParams(params);
        hRow.setPadding(5, 0, 5, 0);
        hRow.setBackgroundColor(Color.parseColor("#CCCCCC"));
        listRowLay.addView(hRow);
        if (GlobalConfig.settings.getInt("THEME", 0) == 1) {
            listrowView.setBackgroundColor(Color.BLACK);
            listrowView.getBackground().setAlpha(20);
            hRow.setBackgroundColor(Color.parseColor("#333333"));
        }

        headerIndex--;
    }

    /**
     * Appends one non-transfer ExpenseDataHolder per cursor row to expArrList.
     * getColumnIndexOrThrow throws if a named column is missing; the caller's catch then leaves
     * only the rows added before the throw.
     */
    private void fetchAllRecordsByAccount() {

        Cursor cursor;
        // Home mode queries by month, income flag, grouping and future flag; account mode queries
        // one account between the first of the month and an end date.
        if (getIntent().getBooleanExtra("FROM_HOME", false)) {
            cursor = mDbHelper.fetchMonthlyRecords(selectedMonth, getIntent().getIntExtra("IS_INCOME", 0), isByCat, isFuture);
        } else {
            // '31' is appended for every month as the end bound. For the current month or a later
            // one the end becomes today's date, so entries dated after today are left out; the two
            // month strings compare correctly as text because both are fixed-width.
            String endD = selectedMonth + "31";
            if (selectedMonth.compareTo(GlobalConfig.getCurrentMonth()) >= 0) {
                endD = GlobalConfig.getCurrentDate();
            }
            cursor = mDbHelper.fetchAllRecordsByAcc(selectedAccId, selectedMonth + "01", endD);
        }
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                ExpenseDataHolder data = new ExpenseDataHolder();
                data.setExpId(cursor.getString(cursor.getColumnIndexOrThrow("exp_id")));
                data.setExpCatId(cursor.getInt(cursor.getColumnIndexOrThrow("exp_cat")));
                data.setExpCatName(cursor.getString(cursor.getColumnIndexOrThrow("category_name")));
                data.setExpDate(cursor.getString(cursor.getColumnIndexOrThrow("exp_date")));
                data.setExpAmount(cursor.getFloat(cursor.getColumnIndexOrThrow("exp_amount")));
                data.setIsIncome(cursor.getInt(cursor.getColumnIndexOrThrow("exp_is_debit")));
                data.setExpAccId(cursor.getInt(cursor.getColumnIndexOrThrow("exp_acc_id")));
                data.setExpPayeeName(cursor.getString(cursor.getColumnIndexOrThrow("exp_payee_name")));
                data.setExpNote(cursor.getString(cursor.getColumnIndexOrThrow("exp_note")));
                data.setExpCatColor(cursor.getString(cursor.getColumnIndexOrThrow("category_color")));
                data.setIsRepeat(cursor.getInt(cursor.getColumnIndexOrThrow("exp_is_repeat")));
                data.setExpFreq(cursor.getInt(cursor.getColumnIndexOrThrow("exp_freq")));
                data.setExpCycle(cursor.getInt(cursor.getColumnIndexOrThrow("exp_cycle")));
                data.setCatIconId(cursor.getInt(cursor.getColumnIndexOrThrow("category_icon")));
                data.setIsCleared(cursor.getInt(cursor.getColumnIndexOrThrow("exp_is_cleared")));
                data.setTransfer(false);
                expArrList.add(data);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Appends the account's transfers for the month and marks them as transfers. The holder's
     * fields are reused: expCatId holds the source account id and expAccId the destination id, and
     * later code compares these with ACC_ID to find the direction.
     */
    private void fetchTransferRecord(String month) {

        Cursor cursor = mDbHelper.fetchTransferRecordByDate(month + "01", month + "31", getIntent().getIntExtra("ACC_ID", -1));
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                ExpenseDataHolder data = new ExpenseDataHolder();
                data.setExpId(cursor.getString(cursor.getColumnIndexOrThrow("trans_id")));
                data.setExpDate(cursor.getString(cursor.getColumnIndexOrThrow("trans_date")));
                data.setExpCatId(cursor.getInt(cursor.getColumnIndexOrThrow("trans_from_id")));
                data.setExpAccId(cursor.getInt(cursor.getColumnIndexOrThrow("trans_to_id")));
                data.setExpAmount(cursor.getFloat(cursor.getColumnIndexOrThrow("trans_amount")));
                data.setExpNote(cursor.getString(cursor.getColumnIndexOrThrow("trans_note")));
                data.setIsCleared(cursor.getInt(cursor.getColumnIndexOrThrow("trans_is_cleared")));
                data.setTransfer(true);
                expArrList.add(data);
            }

        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reads rows of (sum, type), where type 0 is expenses and 1 is income, and returns income
     * minus expenses; 500 income and 300 expense give 200. A missing type counts as 0, and a
     * repeated type keeps the last row's sum.
     */
    private float fetchLedgerBalance(int accId, String month) {
        float expenseSum = 0, incomeSum = 0;
        Cursor cur = mDbHelper.fetchLedgerBalance(accId, month);
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                if (cur.getInt(1) == 0) {
                    expenseSum = cur.getFloat(0);
                } else if (cur.getInt(1) == 1) {
                    incomeSum = cur.getFloat(0);
                }
            }

        }
        if (cur != null) {
            cur.close();
        }
        return incomeSum - expenseSum;
    }

    /**
     * Orders entries by their date strings, ascending. Dates are fixed-width yyyyMMdd, so text
     * order matches calendar order, and the sort is stable, which keeps the query order among
     * entries of the same day. Only account mode calls this, after entries and transfers are
     * merged.
     */
    private void sortListByDate() {
        Collections.sort(expArrList, new Comparator<ExpenseDataHolder>() {

            public int compare(ExpenseDataHolder data1, ExpenseDataHolder data2) {

                return data1.getExpDate().compareTo(data2.getExpDate());
            }
        });

    }

    /**
     * Walks expArrList oldest first. On each entry it stores the running balance after that entry,
     * and it appends one DateGroupDataHolder per run of consecutive equal keys: the date, or the
     * category id when isByCat. The opening balance is saved back to monthStartingBalance for the
     * bottom row.
     */
    private void getDateTotalAfterSort() {

        String groupDateVal = "";
        float groupDateTotal = 0;
        DateGroupDataHolder dateGroupData;
        // The opening balance is the month's ledger result plus the ACC_BAL extra plus the net
        // earlier transfers already held in monthStartingBalance; 200, 1000 and 50 give 1250.
        float cummAmount = fetchLedgerBalance(getIntent().getIntExtra("ACC_ID", -1), selectedMonth) + getIntent().getFloatExtra("ACC_BAL", 0) + monthStartingBalance;
        int counter = 0;
        monthStartingBalance = cummAmount;

        for (int i = 0; i < expArrList.size(); i++) {
            // A transfer out of this account (source id equals ACC_ID) lowers the balance, and any
            // other transfer raises it. A regular entry lowers it when getIsIncome() is 0 and
            // raises it otherwise. From 1250, an expense of 100 then an income of 40 give 1150
            // then 1190.
            if (expArrList.get(i).isTransfer()) {
                if (expArrList.get(i).getExpCatId() == getIntent().getIntExtra("ACC_ID", -1)) {
                    cummAmount = cummAmount - expArrList.get(i).getExpAmount();
                } else {
                    cummAmount = cummAmount + expArrList.get(i).getExpAmount();
                }
            } else {
                if (expArrList.get(i).getIsIncome() == 0) {
                    cummAmount = cummAmount - expArrList.get(i).getExpAmount();
                } else {
                    cummAmount = cummAmount + expArrList.get(i).getExpAmount();
                }
            }

            expArrList.get(i).setExpCummAmount(cummAmount);
            // The first entry seeds the group key, so its own comparison matches and its amount
            // starts the total from 0.
            if (counter == 0) {
                if (isByCat) {
                    groupDateVal = "" + expArrList.get(i).getExpCatId();
                } else {
                    groupDateVal = expArrList.get(i).getExpDate();
                }
            }
            String compareDate = expArrList.get(i).getExpDate();
            if (isByCat) {
                compareDate = "" + expArrList.get(i).getExpCatId();
            }
            // A key change closes the previous group with its total and starts a new group from
            // this entry's amount. Amounts 10 and 5 on one date, then 7 on the next, give groups
            // of 15 and 7. Group totals add raw amounts whether an entry is income or expense.
            if (!groupDateVal.equals(compareDate)) {
                dateGroupData = new DateGroupDataHolder();
                dateGroupData.setGroupDate(groupDateVal);
                dateGroupData.setDateTotal(groupDateTotal);
                dateGroupArrList.add(dateGroupData);
                if (isByCat) {
                    groupDateVal = "" + expArrList.get(i).getExpCatId();
                } else {
                    groupDateVal = expArrList.get(i).getExpDate();
                }
                groupDateTotal = expArrList.get(i).getExpAmount();
            } else {
                groupDateTotal = groupDateTotal + expArrList.get(i).getExpAmount();
            }
            // The last entry also closes its group, since no later key change will; an empty list
            // adds no groups.
            if (expArrList.size() - 1 == counter) {
                dateGroupData = new DateGroupDataHolder();
                dateGroupData.setGroupDate(groupDateVal);
                dateGroupData.setDateTotal(groupDateTotal);
                dateGroupArrList.add(dateGroupData);
            }
            counter++;
        }
    }

    /**
     * Returns the transfer sum reported for the account, from it when isFrom is true and to it
     * when false, with lastMon + '31' as the date bound. With several rows the last one's value
     * wins; with none the result is 0.
     */
    private float fetchFromToTransferBalance(int accId, boolean isFrom, String lastMon) {
        float sum = 0;
        Cursor cur = mDbHelper.fetchSumFromToTransfer(accId, isFrom, lastMon + "31", null);
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {

                sum = cur.getFloat(0);

            }
        }
        if (cur != null) {
            cur.close();
        }
        return sum;
    }

    /**
     * Adds the opening-balance row, styled like an entry row but with the category, note and
     * running-balance fields hidden. It is appended after all entries, so it sits at the bottom
     * under the oldest one. A negative balance shows red and any other green, and credit accounts
     * (ACC_IS_CREDIT not 0) get the credit opening label.
     */
    private void setMonthStartingBalRow() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View listrowView = inflater.inflate(R.layout.expense_row, null);
        TextView payeeTV = (TextView) listrowView.findViewById(R.id.payee);
        TextView amountTV = (TextView) listrowView.findViewById(R.id.amount);
        ImageButton catIcon = (ImageButton) listrowView.findViewById(R.id.colorView);
        TextView catTV = (TextView) listrowView.findViewById(R.id.category);
        TextView noteTV = (TextView) listrowView.findViewById(R.id.note);
        TextView cummAmountTV = (TextView) listrowView.findViewById(R.id.cumm_amount);
        catTV.setVisibility(View.GONE);
        noteTV.setVisibility(View.GONE);
        cummAmountTV.setVisibility(View.GONE);

        if (monthStartingBalance < 0) {
            amountTV.setTextColor(Color.RED);
        } else {
            amountTV.setTextColor(Color.parseColor("#007F00"));
        }

        if (GlobalConfig.settings.getBoolean("ICON_SHAPE_CIRCLE", true)) {
            catIcon.setBackgroundResource(R.drawable.circle_bg);
        } else {
            catIcon.setBackgroundResource(R.drawable.button_rounded_corner);
        }
        // The cast requires both background drawables to be GradientDrawable shapes so their fill
        // colour can be set.
        GradientDrawable bgShape = (GradientDrawable) catIcon.getBackground();
        if (monthStartingBalance < 0) {
            amountTV.setTextColor(Color.RED);
            bgShape.setColor(Color.RED);
        } else {
            amountTV.setTextColor(Color.parseColor("#007F00"));
            bgShape.setColor(Color.parseColor("#007F00"));
        }
        catIcon.setImageResource(getResources().getIdentifier("caticon48", "drawable", getPackageName()));
        catIcon.setLayoutParams(new LinearLayout.LayoutParams(btnWidth, btnWidth));
        catIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        amountTV.setText(GlobalConfig.getThousandComma(monthStartingBalance));

        if (getIntent().getIntExtra("ACC_IS_CREDIT", 0) == 0) {
            payeeTV.setText(getString(R.string.month_start_balance));
        } else {
            payeeTV.setText(getString(R.string.credit_opening_balance));
        }

        if (GlobalConfig.settings.getInt("THEME", 0) == 1) {
            payeeTV.setTextColor(Color.GRAY);
            View hl = listrowView.findViewById(R.id.ll);
            hl.setBackgroundColor(Color.parseColor("#444444"));
        }
        listRowLay.addView(listrowView);

    }

    /**
     * Rebuilds every row view from expArrList and dateGroupArrList without touching the database.
     * It loops from the end of the ascending list, so the newest entry comes first, and inserts a
     * header whenever the key changes. Each header gets the running balance of the first entry
     * drawn under it, which is the group's latest, so in account mode a date header shows the
     * balance at the end of that day.
     */
    private void getListRow() {

        TextView cummAmountTV, payeeTV, catTV, amountTV, noteTV;
        ImageButton catIcon, cycleImg;
        if (listRowLay != null) {
            listRowLay.removeAllViews();
        }

        String groupDateVal = "";

        // Starting at the last group keeps headerIndex in step with the backward loop, since
        // getHeaderRow decrements it once per header.
        headerIndex = dateGroupArrList.size() - 1;
        LayoutInflater inflater = LayoutInflater.from(this);
        String compareDate;
        for (int i = expArrList.size() - 1; i >= 0; i--) {

            if (isByCat) {
                compareDate = "" + expArrList.get(i).getExpCatId();
            } else {
                compareDate = expArrList.get(i).getExpDate();
            }
            if (!groupDateVal.equals(compareDate)) {
                if (isByCat) {
                    // Category id -1 marks uncategorized entries, which have no category name to
                    // show.
                    if (compareDate.equals("-1")) {
                        getHeaderRow(getString(R.string.uncategorized), expArrList.get(i).getExpCummAmount());
                    } else {
                        getHeaderRow(expArrList.get(i).getExpCatName(), expArrList.get(i).getExpCummAmount());
                    }
                } else {
                    getHeaderRow(compareDate, expArrList.get(i).getExpCummAmount());
                }

                groupDateVal = compareDate;
            }

            final View listrowView = inflater.inflate(R.layout.expense_row, null);
            payeeTV = (TextView) listrowView.findViewById(R.id.payee);
            catTV = (TextView) listrowView.findViewById(R.id.category);
            catIcon = (ImageButton) listrowView.findViewById(R.id.colorView);
            noteTV = (TextView) listrowView.findViewById(R.id.note);
            amountTV = (TextView) listrowView.findViewById(R.id.amount);
            cummAmountTV = (TextView) listrowView.findViewById(R.id.cumm_amount);
            cycleImg = (ImageButton) listrowView.findViewById(R.id.cycleImg);
            final CheckBox check = (CheckBox) listrowView.findViewById(R.id.chkBox);
            if (isCheckedBtn) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }
            check.setTag(expArrList.get(i));
            // A redrawn row shows whether its ID is still checked.
            check.setChecked((expArrList.get(i).isTransfer() ? checkTransferArr : checkExpArr).contains(expArrList.get(i).getExpId()));
            // Attached after setChecked, so restoring the state does not call it. Adding checks
            // contains first so an ID is never listed twice, and unchecking removes the ID from
            // the list matching the entry's kind.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ExpenseDataHolder data = (ExpenseDataHolder) check.getTag();
                    if (buttonView.isChecked()) {
                        if (data.isTransfer()) {
                            if (!checkTransferArr.contains(data.getExpId())) {
                                checkTransferArr.add(data.getExpId());
                            }
                        } else {
                            if (!checkExpArr.contains(data.getExpId())) {
                                checkExpArr.add(data.getExpId());
                            }
                        }
                    } else {
                        if (data.isTransfer()) {
                            checkTransferArr.remove(data.getExpId());
                        } else {
                            checkExpArr.remove(data.getExpId());
                        }
                    }
                }
            });

            // Only account mode has running balances; in home mode this field keeps the layout's
            // visibility.
            if (!getIntent().getBooleanExtra("FROM_HOME", false)) {
                cummAmountTV.setVisibility(View.VISIBLE);
                cummAmountTV.setText(GlobalConfig.getThousandComma(expArrList.get(i).getExpCummAmount()));
            }

            // For a transfer the direction sets colour and text: leaving this account shows red
            // with the destination's name, and arriving shows green with the source's name. Both
            // names are looked up in the database for each row.
            if (expArrList.get(i).isTransfer()) {
                catTV.setVisibility(View.GONE);
                if (GlobalConfig.settings.getBoolean("ICON_SHAPE_CIRCLE", true)) {
                    catIcon.setBackgroundResource(R.drawable.circle_bg);
                } else {
                    catIcon.setBackgroundResource(R.drawable.button_rounded_corner);
                }
                GradientDrawable bgShape = (GradientDrawable) catIcon.getBackground();
                if (expArrList.get(i).getExpCatId() == getIntent().getIntExtra("ACC_ID", -1)) {
                    amountTV.setTextColor(Color.RED);
                    payeeTV.setText(getString(R.string.trans_to) + " " + getAccountName_COLOR(expArrList.get(i).getExpAccId(), false));
                    bgShape.setColor(Color.RED);
                } else {
                    amountTV.setTextColor(Color.parseColor("#007F00"));
                    payeeTV.setText(getString(R.string.trans_from) + " " + getAccountName_COLOR(expArrList.get(i).getExpCatId(), false));
                    bgShape.setColor(Color.parseColor("#007F00"));
                }
                catIcon.setImageResource(getResources().getIdentifier("caticon33", "drawable", getPackageName()));
                catIcon.setLayoutParams(new LinearLayout.LayoutParams(btnWidth, btnWidth));
                catIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                if (expArrList.get(i).getIsIncome() == 0) {
                    amountTV.setTextColor(Color.RED);
                } else {
                    amountTV.setTextColor(Color.parseColor("#007F00"));
                }

                // The payee line is hidden only when there is neither a payee nor a repeat label
                // to show.
                if (expArrList.get(i).getExpPayeeName().equals("") && expArrList.get(i).getIsRepeat() == 0) {
                    payeeTV.setVisibility(View.GONE);
                }

                // When rows are grouped by category the header already names the category, so this
                // slot shows the entry's day and weekday instead.
                if (isByCat) {
                    if (isFuture) {
                        catTV.setText(GlobalConfig.getHtmlStr(GlobalConfig.getDoubleDigitValue(Integer.parseInt(expArrList.get(i).getExpDate().substring(6))) + " "
                                + "<small><small>" + weekStrArr[getWeekDay(expArrList.get(i).getExpDate()) - 1] + " | " + GlobalConfig.getFormattedMonth(this, GlobalConfig.getDoubleDigitValue(Integer.parseInt(expArrList.get(i).getExpDate().substring(0, 6))), true) + "</small></small>"));
                    } else {
                        catTV.setText(GlobalConfig.getHtmlStr(GlobalConfig.getDoubleDigitValue(Integer.parseInt(expArrList.get(i).getExpDate().substring(6))) + " "
                                + "<small><small>" + weekStrArr[getWeekDay(expArrList.get(i).getExpDate()) - 1] + "</small></small>"));
                    }
                } else {
                    if (expArrList.get(i).getExpCatId() == -1) {
                        catTV.setText(getString(R.string.uncategorized));
                    } else {
                        catTV.setText(expArrList.get(i).getExpCatName());
                    }

                }
                // Uncategorized entries get a fixed grey fill. Others use their category's colour
                // string, which Color.parseColor requires to be a valid colour.
                if (expArrList.get(i).getExpCatId() == -1) {
                    if (GlobalConfig.settings.getBoolean("ICON_SHAPE_CIRCLE", true)) {
                        catIcon.setBackgroundResource(R.drawable.circle_bg);
                    } else {
                        catIcon.setBackgroundResource(R.drawable.button_rounded_corner);
                    }
                    GradientDrawable bgShape = (GradientDrawable) catIcon.getBackground();
                    bgShape.setColor(Color.parseColor("#515151"));
                } else {
                    if (GlobalConfig.settings.getBoolean("ICON_SHAPE_CIRCLE", true)) {
                        catIcon.setBackgroundResource(R.drawable.circle_bg);
                    } else {
                        catIcon.setBackgroundResource(R.drawable.button_rounded_corner);
                    }
                    GradientDrawable bgShape = (GradientDrawable) catIcon.getBackground();
                    bgShape.setColor(Color.parseColor(expArrList.get(i).getExpCatColor()));
                }
                // Icons are looked up by the name caticon followed by the icon id; getIdentifier
                // returns 0 when no drawable has that name.
                catIcon.setImageResource(getResources().getIdentifier("caticon" + expArrList.get(i).getCatIconId(), "drawable", getPackageName()));
                catIcon.setLayoutParams(new LinearLayout.LayoutParams(btnWidth, btnWidth));
                catIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

                if (expArrList.get(i).getIsRepeat() == 1) {
                    cycleImg.setVisibility(View.VISIBLE);
                    payeeTV.setText(expArrList.get(i).getExpPayeeName() + " (" + GlobalConfig.getFreqStr(this, expArrList.get(i).getExpFreq(), expArrList.get(i).getExpCycle()) + ")");
                } else {
                    cycleImg.setVisibility(View.GONE);
                    payeeTV.setText(expArrList.get(i).getExpPayeeName());
                }

                // Only non-transfer amounts count toward totalAmount, which onPostExecute shows
                // beside the month in home mode.
                totalAmount = totalAmount + expArrList.get(i).getExpAmount();

            }
            if (expArrList.get(i).getExpNote().equals("")) {
                noteTV.setVisibility(View.GONE);
            } else {
                noteTV.setText(expArrList.get(i).getExpNote());
            }

            amountTV.setText(GlobalConfig.getThousandComma(expArrList.get(i).getExpAmount()));

            listrowView.setTag(expArrList.get(i));
            // Collapsed rows are still built and added but hidden, and the expand button redraws
            // the list to show them.
            if (!isExpand) {
                listrowView.setVisibility(View.GONE);
            }
            listRowLay.addView(listrowView);
            if (GlobalConfig.settings.getInt("THEME", 0) == 1) {
                payeeTV.setTextColor(Color.WHITE);
                catTV.setTextColor(Color.WHITE);
                noteTV.setTextColor(Color.GRAY);
                View hl = listrowView.findViewById(R.id.ll);
                hl.setBackgroundColor(Color.parseColor("#444444"));

                // getIsCleared 0 marks pending entries, which get a tinted background in either
                // theme.
                if (expArrList.get(i).getIsCleared() == 0) {
                    listrowView.setBackgroundColor(Color.parseColor("#3c4138"));
                }


            } else {
                if (expArrList.get(i).getIsCleared() == 0) {
                    listrowView.setBackgroundColor(Color.parseColor("#E9F2F5"));
                }
            }
            // Opens the matching editor with IS_UPDATE set: AccountTransfer for a transfer, with
            // both account names and colours looked up, or AddTransaction for an entry.
            // Uncategorized entries pass a fixed name, a grey colour and icon 0. The account
            // colour comes from the ACC_COLOR extra when present and otherwise from the entry's
            // own account.
            listrowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    ExpenseDataHolder data = (ExpenseDataHolder) listrowView.getTag();
                    Intent intent = new Intent();
                    intent.putExtra("IS_UPDATE", true);

                    if (data.isTransfer) {
                        intent.setClass(ListActivity.this, AccountTransfer.class);
                        intent.putExtra("TRANS_ID", data.getExpId());
                        intent.putExtra("TRANS_AMOUNT", data.getExpAmount());
                        intent.putExtra("TRANS_FROM_ACC_ID", data.getExpCatId());
                        intent.putExtra("TRANS_TO_ACC_ID", data.getExpAccId());
                        intent.putExtra("TRANS_FROM_ACC_NAME", getAccountName_COLOR(data.getExpCatId(), false));
                        intent.putExtra("TRANS_TO_ACC_NAME", getAccountName_COLOR(data.getExpAccId(), false));
                        intent.putExtra("TRANS_DATE", data.getExpDate());
                        intent.putExtra("TRANS_NOTE", data.getExpNote());
                        intent.putExtra("FROM_ACC_COLOR", getAccountName_COLOR(data.getExpCatId(), true));
                        intent.putExtra("TO_ACC_COLOR", getAccountName_COLOR(data.getExpAccId(), true));
                        intent.putExtra("TRANS_IS_CLEARED", data.getIsCleared());
                        startActivity(intent);
                    } else {
                        intent.setClass(ListActivity.this, AddTransaction.class);
                        intent.putExtra("EXP_ID", data.getExpId());
                        intent.putExtra("EXP_AMOUNT", data.getExpAmount());
                        if (data.getExpCatId() == -1) {
                            intent.putExtra("EXP_CAT_NAME", getString(R.string.uncategorized));
                            intent.putExtra("CAT_COLOR", "#515151");
                            intent.putExtra("CAT_ICON_ID", 0);
                        } else {
                            intent.putExtra("EXP_CAT_NAME", data.getExpCatName());
                            intent.putExtra("CAT_COLOR", data.getExpCatColor());
                            intent.putExtra("CAT_ICON_ID", data.getCatIconId());
                        }

                        if (getIntent().getStringExtra("ACC_COLOR") == null) {
                            intent.putExtra("ACC_COLOR", getAccountName_COLOR(data.getExpAccId(), true));
                        } else {
                            intent.putExtra("ACC_COLOR", getIntent().getStringExtra("ACC_COLOR"));
                        }
                        intent.putExtra("EXP_CAT_ID", data.getExpCatId());
                        intent.putExtra("ACC_ID", data.getExpAccId());
                        intent.putExtra("ACC_NAME", getAccountName_COLOR(data.getExpAccId(), false));
                        intent.putExtra("EXP_PAYEE_NAME", data.getExpPayeeName());
                        intent.putExtra("EXP_DATE", data.getExpDate());
                        intent.putExtra("EXP_NOTE", data.getExpNote());
                        intent.putExtra("IS_INCOME", data.getIsIncome());
                        intent.putExtra("EXP_IS_REPEAT", data.getIsRepeat());
                        intent.putExtra("EXP_REPEAT_FREQ", data.getExpFreq());
                        intent.putExtra("EXP_REPEAT_CYCLE", data.getExpCycle());
                        intent.putExtra("EXP_IS_CLEARED", data.getIsCleared());
                        startActivity(intent);
                    }
                }
            });
        }

        // Only account mode has an opening balance, and adding it after the loop puts it last.
        if (!getIntent().getBooleanExtra("FROM_HOME", false)) {
            setMonthStartingBalRow();
        }
    }

    /**
     * Returns Calendar.DAY_OF_WEEK, 1 for Sunday through 7, for a yyyyMMdd string; callers
     * subtract one to index weekStrArr.
     */
    private int getWeekDay(String date) {
        Calendar c = Calendar.getInstance();
        c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6)));
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Looks up an account by id and returns its name, or its colour when isGetColor is set. When
     * no row matches, the result falls back to the uncategorized label or to the colour #F40000.
     */
    private String getAccountName_COLOR(int id, boolean isGetColor) {

        String val = getString(R.string.uncategorized);
        if (isGetColor) {
            val = "#F40000";
        }
        Cursor c = mDbHelper.getAccountNameById(id + "");
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (isGetColor) {
                val = c.getString(c.getColumnIndexOrThrow("acc_color"));
            } else {
                val = c.getString(c.getColumnIndexOrThrow("acc_name"));
            }
        }
        if (c != null) {
            c.close();
        }
        return val;
    }

    /**
     * Moves cal by monthVal months (0, -1 or 1 from the callers) and rebuilds selectedMonth.
     * Calendar.add rolls the year, so stepping back from the first month lands on the twelfth
     * month of the previous year.
     */
    private void getMonth(int monthVal) {
        cal.add(Calendar.MONTH, monthVal);

        selectedMonth = cal.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH) + 1) + "";

    }

    /**
     * Each return to the screen reloads, which also gives the first load after onCreate and picks
     * up changes made in the editors. When AddAccountPopup has set its static deletion flag, the
     * flag is cleared and the screen closes instead.
     */
    public void onResume() {

        super.onResume();
        if (AddAccountPopup.isAccDelete) {
            AddAccountPopup.isAccDelete = false;
            finish();
        } else {
            // Reopens the database if onDestroy has already closed and cleared it.
            if (mDbHelper == null) {
                mDbHelper = new ExpensoDB(this);
                mDbHelper.open();
            }
            new showListAsync().execute("");
        }
    }

    /**
     * Offers the bulk actions; positions 0 to 3 (cleared, pending, delete, move) become the action
     * code in showConfirmation. Move is refused while any transfer is checked, because only
     * entries are moved.
     */
    private void showDialogForCheckOptions() {

        final String[] options = {getString(R.string.set_cleared), getString(R.string.set_pending), getString(R.string.delete), getString(R.string.move)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (checkTransferArr != null && checkTransferArr.size() > 0 && which == 3) {
                    Toast.makeText(ListActivity.this, getString(R.string.trans_not_move), Toast.LENGTH_SHORT).show();
                } else {
                    showConfirmation(options[which], which);
                }


            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for confirmation, then applies action whatdo to the checked IDs, passed as
     * comma-separated lists. Codes 0 to 2 go to both entries and transfers with no target account
     * (-1); code 3 moves entries to moveAccId. Afterwards it leaves selection mode and reloads,
     * and the reload clears the checked lists.
     */
    private void showConfirmation(String msg, final int whatdo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        if (whatdo == 3) {
            // show selection option of acc
            getAllAccountsFromDB();
            moveAccSpinner = new Spinner(this);
            if (accNameArr != null && accNameArr.length > 0) {
                ArrayAdapter<String> accAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accNameArr);
                accAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                moveAccSpinner.setAdapter(accAdapter);
                // moveAccId is set from accIdArr when the spinner reports a selection; until then
                // it keeps its previous value, -1 at first.
                moveAccSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        moveAccId = accIdArr[pos];
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            builder.setView(moveAccSpinner);
        }
        builder.setMessage(msg + "?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                switch (whatdo) {
                    case 0:
                        mDbHelper.doCheckOptions(getRowIds(checkExpArr), -1, 0);
                        mDbHelper.doCheckOptionsTransfer(getRowIds(checkTransferArr), -1, 0);
                        break;
                    case 1:
                        mDbHelper.doCheckOptions(getRowIds(checkExpArr), -1, 1);
                        mDbHelper.doCheckOptionsTransfer(getRowIds(checkTransferArr), -1, 1);
                        break;
                    case 2:
                        mDbHelper.doCheckOptions(getRowIds(checkExpArr), -1, 2);
                        mDbHelper.doCheckOptionsTransfer(getRowIds(checkTransferArr), -1, 2);
                        break;
                    case 3:
                        mDbHelper.doCheckOptions(getRowIds(checkExpArr), moveAccId, 3);
                        break;
                    default:
                        break;
                }

                isCheckedBtn = false;
                bottomLay.setVisibility(View.GONE);
                new showListAsync().execute("");
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fills the parallel id and name arrays for the move spinner in one pass over the cursor. When
     * no rows come back, the arrays keep their earlier contents, null at first.
     */
    private void getAllAccountsFromDB() {
        Cursor cur = mDbHelper.fetchAccounts(selectedAccId);
        if (cur != null && cur.getCount() > 0) {
            accIdArr = new int[cur.getCount()];
            accNameArr = new String[cur.getCount()];
            int i = 0;
            while (cur.moveToNext()) {
                accIdArr[i] = cur.getInt(cur.getColumnIndexOrThrow("acc_id"));
                accNameArr[i] = cur.getString(cur.getColumnIndexOrThrow("acc_name"));
                i++;
            }
        }
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Joins IDs with commas and no spaces: 4 and 9 give 4,9, and an empty list gives an empty
     * string.
     */
    private String getRowIds(ArrayList<String> arr) {
        String rowIds = "";
        for (int i = 0; i < arr.size(); i++) {
            if (i == 0) {
                rowIds = arr.get(i);
            } else {
                rowIds = rowIds + "," + arr.get(i);
            }
        }
        return rowIds;
    }

    /**
     * Closes the database and clears the reference, which onResume checks before reloading.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * Key and total of one run of consecutive entries, where the key is a yyyyMMdd date or a
     * category id as text. In home mode getHeaderRow reads these totals.
     */
    class DateGroupDataHolder {
        String groupDate;
        float dateTotal;

        public float getDateTotal() {
            return dateTotal;
        }

        public void setDateTotal(float dateTotal) {
            this.dateTotal = dateTotal;
        }

        public String getGroupDate() {
            return groupDate;
        }

        public void setGroupDate(String groupDate) {
            this.groupDate = groupDate;
        }
    }

    /**
     * Holder for one transfer's id, date, note and amount, and the source and destination account
     * ids and names.
     */
    class TransferDataHolder {
        float transAmount;
        int transFromAccId, transToAccId;
        String transId, transDate, transNote, transFromAccName, transToAccName;

        public String getTransId() {
            return transId;
        }

        public void setTransId(String transId) {
            this.transId = transId;
        }

        public String getTransDate() {
            return transDate;
        }

        public void setTransDate(String transDate) {
            this.transDate = transDate;
        }

        public String getTransNote() {
            return transNote;
        }

        public void setTransNote(String transNote) {
            this.transNote = transNote;
        }

        public String getTransToAccName() {
            return transToAccName;
        }

        public void setTransToAccName(String transToAccName) {
            this.transToAccName = transToAccName;
        }

        public String getTransFromAccName() {
            return transFromAccName;
        }

        public void setTransFromAccName(String transFromAccName) {
            this.transFromAccName = transFromAccName;
        }

        public int getTransToAccId() {
            return transToAccId;
        }

        public void setTransToAccId(int transToAccId) {
            this.transToAccId = transToAccId;
        }

        public int getTransFromAccId() {
            return transFromAccId;
        }

        public void setTransFromAccId(int transFromAccId) {
            this.transFromAccId = transFromAccId;
        }

        public float getTransAmount() {
            return transAmount;
        }

        public void setTransAmount(float transAmount) {
            this.transAmount = transAmount;
        }

    }

    /**
     * Loads the month off the UI thread: onPreExecute resets shared state, doInBackground fills
     * expArrList and computes balances and groups, and onPostExecute draws. loadTask lets only one
     * load run at a time.
     */
    class showListAsync extends AsyncTask<String, String, String> {
        /**
         * Set by a request that arrives while this task is loading, so that onPostExecute restarts
         * the load instead of drawing results built under older settings.
         */
        boolean reload;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // One load at a time: a reload asked for during a load runs once that load is done.
            if (loadTask != null) {
                loadTask.reload = true;
                // Cancelling before the background work starts means this task loads nothing and
                // its onPostExecute is not called. Any number of requests made during one load
                // therefore collapse into a single reload.
                cancel(false);
                return;
            }
            loadTask = this;
            progressBar.setVisibility(View.VISIBLE);
            // This runs on the UI thread, so every load starts from empty lists, drops all checked
            // IDs and empties the list view before rows are rebuilt.
            totalAmount = 0;
            if (expArrList != null) {
                expArrList.clear();
            }
            if (dateGroupArrList != null) {
                dateGroupArrList.clear();
            }
            if (checkExpArr != null) {
                checkExpArr.clear();
            }
            if (checkTransferArr != null) {
                checkTransferArr.clear();
            }
            if (listRowLay != null) {
                listRowLay.removeAllViews();
            }
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                // Entries are fetched first; account mode then adds transfers and sorts both
                // together by date.
                fetchAllRecordsByAccount();
                if (!getIntent().getBooleanExtra("FROM_HOME", false)) {
                    fetchTransferRecord(selectedMonth);
                    sortListByDate();

                    // Calendar for the month before selectedMonth, built as yyyyMM in lastMon. It starts
                    // on day 1 so that today's day of month cannot roll a short month over.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.set(Calendar.YEAR, Integer.parseInt(selectedMonth.substring(0, 4)));
                    c.set(Calendar.MONTH, Integer.parseInt(selectedMonth.substring(4)) - 1);
                    // Calendar.add rolls the year back when needed, so month 01 becomes month 12
                    // of the previous year.
                    c.add(Calendar.MONTH, -1);

                    String lastMon = c.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH) + 1) + "";
                    // Net transfers before the month: incoming (isFrom false) minus outgoing.
                    // getDateTotalAfterSort adds this to the opening balance.
                    monthStartingBalance = fetchFromToTransferBalance(getIntent().getIntExtra("ACC_ID", -1), false, lastMon) - fetchFromToTransferBalance(getIntent().getIntExtra("ACC_ID", -1), true, lastMon);
                }

                getDateTotalAfterSort();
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
            // Cleared first, so the restarted task or the next request is not taken for a running
            // load.
            loadTask = null;
            // A pending reload replaces drawing: the new task clears the lists and fills them
            // again.
            if (reload) {
                new showListAsync().execute("");
                return;
            }
            if (expArrList != null && expArrList.size() > 0) {
                getListRow();
            } else {
                TextView tv = new TextView(ListActivity.this);
                tv.setText(getString(R.string.no_records));
                tv.setTextSize(18);
                tv.setPadding(10, 10, 0, 0);
                tv.setTextColor(Color.parseColor("#6F6F6F"));
                listRowLay.addView(tv);
            }
            // Future mode spans months, so the month bar is hidden. Otherwise the label shows the
            // month and, in home mode, the totalAmount summed while getListRow drew the rows just
            // above.
            if (isFuture) {
                monthLay.setVisibility(View.GONE);
            } else {
                monthLay.setVisibility(View.VISIBLE);
                TextView monthTV = (TextView) findViewById(R.id.month);
                if (getIntent().getBooleanExtra("FROM_HOME", false)) {
                    monthTV.setText(GlobalConfig.getFormattedMonth(ListActivity.this, selectedMonth, true) + "  :  " + GlobalConfig.getThousandComma(totalAmount));
                } else {
                    monthTV.setText(GlobalConfig.getFormattedMonth(ListActivity.this, selectedMonth, true));
                }
            }

            progressBar.setVisibility(View.GONE);
        }
    }

}
