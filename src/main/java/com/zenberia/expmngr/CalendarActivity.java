/*
 * Shows one account's month as a grid of days, with income and expense per day, and lists a tapped
 * day's rows under its closing balance. onResume and the month buttons start showCalendarAsync. It
 * works out the month string, the blank-cell offset, the day count, the per-day totals and the
 * month-start balance off the UI thread, then copies them into the activity fields. DayAdapter
 * draws its cells from those fields, and showDay builds the day list from them. cal is the month
 * cursor, pinned to day 1. selectedDay is -1 until a day is tapped and goes back to -1 on every
 * month change. Until the first load ends, offset and daysInMonth are 0, so the grid has no cells
 * and the still-null arrays are never read.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * One account's month as a grid of days with each day's income and expense. Tapping a day lists its
 * entries and transfers and the balance at the end of that day; a long tap adds an entry on that day.
 */
public class CalendarActivity extends AppCompatActivity {

    /**
     * Opened in onCreate, then closed and set to null in onDestroy.
     */
    ExpensoDB mDbHelper;
    /**
     * Always on day 1 of the shown month; onPreExecute reads its weekday for the offset.
     */
    Calendar cal;
    /**
     * yyyyMM of the month on screen, set only in onPostExecute; getDate appends the day to it.
     */
    String selectedMonth;
    /**
     * firstDayOfWeek is 0 for a Sunday start in the offset formula. The same value picks the first
     * column's name from weekStrArr.
     */
    int accId, firstDayOfWeek, dateFormatValue, amountFormatType;
    /**
     * Blank cells before day 1.
     */
    int offset, daysInMonth, selectedDay = -1;
    /**
     * Index 0 is unused, index d is day d of the month.
     */
    float[] dayInc, dayExp, dayTransIn, dayTransOut;
    /**
     * Balance before day 1 of selectedMonth; showDay adds each day's net to it.
     */
    float monthStartBal;
    String[] weekStrArr;
    GridView calGrid;
    LinearLayout dayRowLay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Must be assigned before the three settings reads below it.
        GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
        firstDayOfWeek = GlobalConfig.settings.getInt("firstDayOfWeek", 0);
        dateFormatValue = GlobalConfig.settings.getInt("DateFormat", 0);
        amountFormatType = GlobalConfig.settings.getInt("NegativeAmountFormat", 0);
        weekStrArr = getResources().getStringArray(R.array.weekStr);

        mDbHelper = new ExpensoDB(this);
        mDbHelper.open();

        // -1 when the extra is missing; it is passed to every query as is.
        accId = getIntent().getIntExtra("ACC_ID", -1);
        TextView accNameTV = (TextView) findViewById(R.id.account_name);
        accNameTV.setText(getIntent().getStringExtra("ACC_NAME"));
        // Color.parseColor cannot take null, so a missing colour keeps the layout's background.
        if (getIntent().getStringExtra("ACC_COLOR") != null) {
            accNameTV.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("ACC_COLOR")));
        }
        dayRowLay = (LinearLayout) findViewById(R.id.day_rows);

        cal = Calendar.getInstance();
        // Without this, the weekday read for the offset would be today's, not the first of the
        // month's.
        cal.set(Calendar.DAY_OF_MONTH, 1);

        Button prevBtn = (Button) findViewById(R.id.prevBtn);
        Button nextBtn = (Button) findViewById(R.id.nextBtn);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cal.add(Calendar.MONTH, -1);
                // The old day number may not exist in the new month; day 31 would index past a
                // 30-day month's arrays in showDay.
                selectedDay = -1;
                new showCalendarAsync().execute("");
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cal.add(Calendar.MONTH, 1);
                selectedDay = -1;
                new showCalendarAsync().execute("");
            }
        });

        // The week names stand in a row of their own, so that every grid cell is as tall as a day and
        // the grid's height, which it takes from its first cell, holds the whole month.
        LinearLayout weekRow = (LinearLayout) findViewById(R.id.weekRow);
        for (int i = 0; i < 7; i++) {
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            // Rotates the names to start at firstDayOfWeek. With 1, the columns are weekStrArr[1]
            // to [6], then [0].
            tv.setText(weekStrArr[(firstDayOfWeek + i) % 7]);
            weekRow.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        calGrid = (GridView) findViewById(R.id.calGrid);
        calGrid.setAdapter(new DayAdapter());
        calGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions before offset are blank cells. With offset 3, positions 0 to 2 give
                // days below 1 and are ignored, and position 3 is day 1.
                int day = position - offset + 1;
                if (day >= 1 && day <= daysInMonth) {
                    selectedDay = day;
                    // The selected cell is repainted by the adapter, which highlights selectedDay.
                    showDay();
                    ((BaseAdapter) calGrid.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        calGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int day = position - offset + 1;
                if (day >= 1 && day <= daysInMonth) {
                    showDialogForAdd(getDate(day));
                }
                // Returning true consumes the long tap, blank cells included, so no short click
                // follows it.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on return from AddTransaction, so a new entry shows up.
        new showCalendarAsync().execute("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    private String getDate(int day) {
        // Appends the two-digit day to the yyyyMM month, so day 5 adds "05" and makes a yyyyMMdd
        // string.
        return selectedMonth + GlobalConfig.getDoubleDigitValue(day);
    }

    private String getAmountStr(float amount) {
        // The absolute value is formatted first so that only the chosen style adds the sign. With
        // type 1, -12.5 gives "(12.50)"; with any other type it gives "-12.50".
        if (amount < 0) {
            return GlobalConfig.getNegativeFormat(GlobalConfig.getThousandComma(Math.abs(amount)), amountFormatType);
        }
        return GlobalConfig.getThousandComma(amount);
    }

    private void showDialogForAdd(final String date) {
        final String[] optionArr = {getString(R.string.add_exp), getString(R.string.add_income)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(optionArr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 adds an expense, 1 an income.
                Intent intent = new Intent(CalendarActivity.this, AddTransaction.class);
                // The list position doubles as the flag, and LongTapDate carries the tapped day as
                // yyyyMMdd.
                intent.putExtra("IS_INCOME", which);
                intent.putExtra("ACC_ID", accId);
                intent.putExtra("ACC_NAME", getIntent().getStringExtra("ACC_NAME"));
                intent.putExtra("ACC_COLOR", getIntent().getStringExtra("ACC_COLOR"));
                intent.putExtra("from_specific_acc", true);
                intent.putExtra("LongTapDate", date);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * Lists the selected day's entries and transfers under the balance at the end of that day.
     */
    private void showDay() {
        // Clears the previous day's rows, because this runs again on each tap and after each
        // reload.
        dayRowLay.removeAllViews();
        String date = getDate(selectedDay);

        // Same running balance as the ledger: month-start balance plus each day's net up to this one.
        float bal = monthStartBal;
        // The loop includes selectedDay itself. For example, a start of 100, day 1 income 20, and
        // day 2 expense 5 plus transfer out 10 give 105 on day 2.
        for (int d = 1; d <= selectedDay; d++) {
            bal = bal + dayInc[d] - dayExp[d] + dayTransIn[d] - dayTransOut[d];
        }
        TextView dayTV = (TextView) findViewById(R.id.dayTV);
        dayTV.setText(GlobalConfig.getSelectedDateFormat(this, date, dateFormatValue) + "   "
                + getString(R.string.balance) + ": " + getAmountStr(bal));

        LayoutInflater inflater = LayoutInflater.from(this);
        Cursor cursor = mDbHelper.fetchCalRecordsByDate(date, accId);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String catName = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
                if (catName == null) {
                    catName = getString(R.string.uncategorized);
                }
                // An entry with exp_is_debit of 1 is drawn green, as income; any other value is
                // drawn red.
                addRow(inflater, cursor.getString(cursor.getColumnIndexOrThrow("exp_payee_name")), catName,
                        cursor.getString(cursor.getColumnIndexOrThrow("exp_note")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("exp_amount")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("exp_is_debit")) == 1);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Transfers have no category, so null hides that field in their rows.
        cursor = mDbHelper.fetchTransferRecordOnTapDate(date, accId);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int fromId = cursor.getInt(cursor.getColumnIndexOrThrow("trans_from_id"));
                // An outgoing transfer names the target account, an incoming one the source.
                String title;
                if (fromId == accId) {
                    title = getString(R.string.trans_to) + " " + getAccountName(cursor.getInt(cursor.getColumnIndexOrThrow("trans_to_id")));
                } else {
                    title = getString(R.string.trans_from) + " " + getAccountName(fromId);
                }
                addRow(inflater, title, null, cursor.getString(cursor.getColumnIndexOrThrow("trans_note")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("trans_amount")), fromId != accId);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Both cursors added nothing, so a grey placeholder fills the list.
        if (dayRowLay.getChildCount() == 0) {
            TextView tv = new TextView(this);
            tv.setText(getString(R.string.no_records));
            tv.setTextSize(18);
            tv.setPadding(10, 10, 0, 0);
            tv.setTextColor(Color.parseColor("#6F6F6F"));
            dayRowLay.addView(tv);
        }
    }

    /**
     * Each optional text view hides itself when its value is empty, so transfer rows show only
     * title, note and amount. The amount keeps its stored sign; colour alone marks direction.
     */
    private void addRow(LayoutInflater inflater, String payee, String catName, String note, float amount, boolean isIncome) {
        View listrowView = inflater.inflate(R.layout.expense_row, null);
        // The account colour strip is hidden; every row here belongs to the same account.
        listrowView.findViewById(R.id.colorView).setVisibility(View.GONE);
        TextView payeeTV = (TextView) listrowView.findViewById(R.id.payee);
        TextView catTV = (TextView) listrowView.findViewById(R.id.category);
        TextView noteTV = (TextView) listrowView.findViewById(R.id.note);
        TextView amountTV = (TextView) listrowView.findViewById(R.id.amount);

        if (payee == null || payee.equals("")) {
            payeeTV.setVisibility(View.GONE);
        } else {
            payeeTV.setText(payee);
        }
        if (catName == null) {
            catTV.setVisibility(View.GONE);
        } else {
            catTV.setText(catName);
        }
        if (note == null || note.equals("")) {
            noteTV.setVisibility(View.GONE);
        } else {
            noteTV.setText(note);
        }
        amountTV.setText(GlobalConfig.getThousandComma(amount));
        if (isIncome) {
            amountTV.setTextColor(Color.parseColor("#007F00"));
        } else {
            amountTV.setTextColor(Color.RED);
        }
        dayRowLay.addView(listrowView);
    }

    private String getAccountName(int id) {
        // Falls back to the uncategorized label when the id has no account row.
        String val = getString(R.string.uncategorized);
        Cursor c = mDbHelper.getAccountNameById(id + "");
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            val = c.getString(c.getColumnIndexOrThrow("acc_name"));
        }
        if (c != null) {
            c.close();
        }
        return val;
    }

    /**
     * Returns the first column of the helper's row, 0 when there is none.
     */
    private float getSum(Cursor cur) {
        // Also closes the cursor, so callers can pass a query result straight in.
        float sum = 0;
        if (cur != null && cur.moveToFirst()) {
            sum = cur.getFloat(0);
        }
        if (cur != null) {
            cur.close();
        }
        return sum;
    }

    /**
     * The blank cells before day 1, then one cell per day.
     */
    class DayAdapter extends BaseAdapter {
        public int getCount() {
            // Leading blanks plus one cell per day; cells after the last day are not drawn.
            return offset + daysInMonth;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; each cell is rebuilt, so a stale highlight cannot carry
            // over.
            TextView tv = new TextView(CalendarActivity.this);
            tv.setGravity(Gravity.CENTER);
            int day = position - offset + 1;
            tv.setLines(3);
            tv.setTextSize(11);
            // Blank cells before day 1 stay empty and are ignored by both click listeners.
            if (day < 1) {
                return tv;
            }
            String str = "<b>" + day + "</b><br>";
            if (dayInc[day] != 0) {
                str += "<font color='#007F00'>" + GlobalConfig.getThousandComma(dayInc[day]) + "</font>";
            }
            // The break is added even when income is 0, so expense stays on the third line in
            // every cell.
            str += "<br>";
            if (dayExp[day] != 0) {
                str += "<font color='#FF0000'>" + GlobalConfig.getThousandComma(dayExp[day]) + "</font>";
            }
            tv.setText(GlobalConfig.getHtmlStr(str));
            if (day == selectedDay) {
                tv.setBackgroundColor(Color.parseColor("#72C0EC"));
            }
            return tv;
        }
    }

    /**
     * Loads the month's daily totals and the month-start balance off the UI thread.
     */
    class showCalendarAsync extends AsyncTask<String, String, String> {
        /**
         * Results stay in the task until onPostExecute, so the adapter never reads half-filled
         * arrays while the grid redraws.
         */
        String month;
        int start, days;
        float[] inc, exp, tIn, tOut;
        float startBal;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before the background work, so a later month tap cannot change
            // this load's month.
            month = cal.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH) + 1) + "";
            // For a Wednesday first (DAY_OF_WEEK 4) with firstDayOfWeek 1, (4 - 1 - 1 + 7) % 7
            // gives 2 blank cells; the +7 keeps the value from going negative.
            start = (cal.get(Calendar.DAY_OF_WEEK) - 1 - firstDayOfWeek + 7) % 7;
            // Covers 28 to 31 days, so the arrays below match the real length of the month.
            days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        @Override
        protected String doInBackground(String... aurl) {
            // One extra slot so day d sits at index d, and index 0 stays 0.
            inc = new float[days + 1];
            exp = new float[days + 1];
            tIn = new float[days + 1];
            tOut = new float[days + 1];
            for (int d = 1; d <= days; d++) {
                String date = month + GlobalConfig.getDoubleDigitValue(d);
                Cursor cur = mDbHelper.fetchExpIncDailyTotal(date, accId);
                // Column 1 is the kind (0 expense, 1 income), column 0 the sum.
                while (cur.moveToNext()) {
                    if (cur.getInt(1) == 1) {
                        inc[d] = cur.getFloat(0);
                    } else {
                        exp[d] = cur.getFloat(0);
                    }
                }
                cur.close();
                // The boolean picks the direction; the false result is stored as transfers in and
                // the true one as out.
                tIn[d] = getSum(mDbHelper.fetchSumFromToTransfer(accId, false, null, date));
                tOut[d] = getSum(mDbHelper.fetchSumFromToTransfer(accId, true, null, date));
            }

            // Month-start balance as the ledger computes it: initial balance, income less expense
            // of earlier months, transfers in less out up to the end of the previous month.
            Calendar c = (Calendar) cal.clone();
            c.add(Calendar.MONTH, -1);
            // The month before the shown one, yyyyMM, from a clone so cal is left unchanged.
            String lastMon = c.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH) + 1) + "";
            // Appending "31" gives a date no earlier than any day of lastMon, even in a 30-day
            // month. The initial balance comes from the ACC_BAL extra and is 0 if it is missing.
            startBal = getIntent().getFloatExtra("ACC_BAL", 0)
                    + getSum(mDbHelper.fetchSumFromToTransfer(accId, false, lastMon + "31", null))
                    - getSum(mDbHelper.fetchSumFromToTransfer(accId, true, lastMon + "31", null));
            Cursor cur = mDbHelper.fetchLedgerBalance(accId, month);
            // Column 1 of each row is the kind; income sums are added and expense sums subtracted.
            while (cur.moveToNext()) {
                if (cur.getInt(1) == 1) {
                    startBal += cur.getFloat(0);
                } else {
                    startBal -= cur.getFloat(0);
                }
            }
            cur.close();
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            // On the UI thread, all the shared fields are swapped together before the grid
            // redraws.
            selectedMonth = month;
            offset = start;
            daysInMonth = days;
            dayInc = inc;
            dayExp = exp;
            dayTransIn = tIn;
            dayTransOut = tOut;
            monthStartBal = startBal;
            TextView monthTV = (TextView) findViewById(R.id.month);
            monthTV.setText(GlobalConfig.getFormattedMonth(CalendarActivity.this, selectedMonth, true));
            ((BaseAdapter) calGrid.getAdapter()).notifyDataSetChanged();
            // A day picked before a reload, such as on return from AddTransaction, is listed again
            // with the new totals.
            if (selectedDay > 0) {
                showDay();
            } else {
                ((TextView) findViewById(R.id.dayTV)).setText("");
                dayRowLay.removeAllViews();
            }
        }
    }
}
