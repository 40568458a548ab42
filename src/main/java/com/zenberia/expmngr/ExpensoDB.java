/*
 * Stores and queries the data of a personal expense tracker in one SQLite database with seven
 * tables: accounts, categories, transactions, notes, transfers, budgets and templates. A private
 * SQLiteOpenHelper creates the tables on first open, and open() must run before any other method
 * because every method works through the shared mDb handle it sets. Transaction dates are kept as
 * text and each row also stores a month key, the first six characters of its date, so both
 * date-range and month filters are plain string comparisons. Most totals leave out rows dated
 * after GlobalConfig.getCurrentDate(), which keeps pending recurring entries out of balances and
 * reports.
 */
package com.zenberia.expmngr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ExpensoDB {

    /**
     * Public name of the database file; the helper passes it to SQLiteOpenHelper, which opens or
     * creates that file.
     */
    public static final String DATABASE_NAME = "ExpensoDB";
    /**
     * Given to SQLiteOpenHelper; a database file stored at a lower version makes the helper call
     * onUpgrade when it is opened.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Table names stay private, so only this class builds SQL against them, while the column names
     * below are public so cursor columns can be looked up by the names used in the schema.
     */
    private static final String ACCOUNT_TABLE = "tbl_account";
    private static final String CATEGORY_TABLE = "tbl_cat";
    private static final String TRANSACTION_TABLE = "tbl_trans";
    private static final String NOTES_TABLE = "tbl_notes";
    private static final String TRANSFER_TABLE = "tbl_transfer";
    private static final String BUDGET_TABLE = "tbl_budget";
    private static final String TEMPLATE_TABLE = "tbl_template";

    public static final String ACCOUNT_ID = "acc_id";
    public static final String ACCOUNT_INITIAL = "acc_initial";
    public static final String ACCOUNT_NAME = "acc_name";
    public static final String ACCOUNT_IS_CLOSED = "acc_is_closed";
    public static final String ACCOUNT_ORDER = "acc_order";
    public static final String ACCOUNT_COLOR = "acc_color";
    public static final String ACCOUNT_IS_CREDIT = "acc_is_credit";
    public static final String ACCOUNT_MIN_LIMIT = "acc_min_limit";

    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_NAME = "category_name";
    public static final String CATEGORY_COLOR = "category_color";
    public static final String CATEGORY_IS_INCOME = "category_is_inc";
    public static final String CATEGORY_ICON_ID = "category_icon";

    public static final String EXPENSE_ID = "exp_id";
    public static final String EXPENSE_AMOUNT = "exp_amount";
    public static final String EXPENSE_CATEGORY_ID = "exp_cat";
    public static final String EXPENSE_ACCOUNT_ID = "exp_acc_id";
    public static final String EXPENSE_NOTE = "exp_note";
    public static final String EXPENSE_PAYEE_NAME = "exp_payee_name";
    public static final String EXPENSE_DATE = "exp_date";
    public static final String EXPENSE_MONTH = "exp_month";
    /**
     * Queries here treat 0 in this column as an expense, for example the budget sums and the
     * last-seven-days report; every other method takes the flag value from its isIncome argument.
     */
    public static final String EXPENSE_IS_INCOME = "exp_is_debit";
    public static final String EXPENSE_IS_REPEAT = "exp_is_repeat";
    public static final String EXPENSE_FREQ = "exp_freq";
    public static final String EXPENSE_CYCLE = "exp_cycle";
    /**
     * Set to 1 or 0 in bulk by doCheckOptions; insertExpense, updateExpense and batchInsertion
     * take it from their caller.
     */
    public static final String EXPENSE_IS_CLEARED = "exp_is_cleared";

    public static final String NOTE_ID = "notey_id";
    public static final String NOTE_TEXT = "note_text";
    public static final String NOTE_PAYEE_PAYER = "note_payee_payer";

    public static final String TRANSFER_ID = "trans_id";
    public static final String TRANSFER_AMOUNT = "trans_amount";
    public static final String TRANSFER_FROM_ID = "trans_from_id";
    public static final String TRANSFER_TO_ID = "trans_to_id";
    public static final String TRANSFER_DATE = "trans_date";
    public static final String TRANSFER_NOTE = "trans_note";
    public static final String TRANSFER_IS_CLEARED = "trans_is_cleared";

    public static final String BUDGET_ID = "budget_id";
    public static final String BUDGET_CAT_ID = "budget_cat_id";
    public static final String BUDGET_AMOUNT = "budget_amount";
    public static final String BUDGET_CYCLE = "budget_cycle";

    public static final String TEMPLATE_ID = "temp_id";
    public static final String TEMPLATE_AMOUNT = "temp_amount";
    public static final String TEMPLATE_CATEGORY_ID = "temp_cat";
    public static final String TEMPLATE_ACCOUNT_ID = "temp_acc_id";
    public static final String TEMPLATE_NOTE = "temp_note";
    public static final String TEMPLATE_PAYEE_NAME = "temp_payee_name";
    public static final String TEMPLATE_IS_INCOME = "temp_is_debit";
    public static final String TEMPLATE_IS_REPEAT = "temp_is_repeat";
    public static final String TEMPLATE_FREQ = "temp_freq";
    public static final String TEMPLATE_CYCLE = "temp_cycle";
    public static final String TEMPLATE_IS_CLEARED = "temp_is_cleared";

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_ACCOUNT_TABLE =
            "create table " + ACCOUNT_TABLE + "(" +
                    ACCOUNT_ID + " integer primary key autoincrement," +
                    ACCOUNT_NAME + " text," +
                    ACCOUNT_INITIAL + " float," +
                    ACCOUNT_ORDER + " integer," +
                    ACCOUNT_IS_CLOSED + " integer default 0," +
                    ACCOUNT_COLOR + " text," +
                    ACCOUNT_IS_CREDIT + " integer default 0," +
                    ACCOUNT_MIN_LIMIT + " float" +
                    ")";

    /**
     * Dates are stored as text, so the >= and <= filters elsewhere compare strings character by
     * character. The month column repeats the first six characters of the date; every insert and
     * update path here recomputes it from the date so the two stay in step.
     */
    private static final String DATABASE_EXPENSE_TABLE =
            "create table " + TRANSACTION_TABLE + "(" +
                    EXPENSE_ID + " integer primary key autoincrement," +
                    EXPENSE_AMOUNT + " float," +
                    EXPENSE_CATEGORY_ID + " integer," +
                    EXPENSE_ACCOUNT_ID + " integer," +
                    EXPENSE_PAYEE_NAME + " text," +
                    EXPENSE_DATE + " text," +
                    EXPENSE_MONTH + " text," +
                    EXPENSE_IS_INCOME + " integer default 0," +
                    EXPENSE_NOTE + " text," +
                    EXPENSE_IS_REPEAT + " integer," +
                    EXPENSE_FREQ + " integer," +
                    EXPENSE_CYCLE + " integer," +
                    EXPENSE_IS_CLEARED + " integer" +
                    ")";

    /**
     * The income flag splits categories into two lists; fetchAllCategories reads one list at a
     * time, and updateCategory never changes the flag.
     */
    private static final String DATABASE_CATEGORY_TABLE =
            "create table " + CATEGORY_TABLE + "(" +
                    CATEGORY_ID + " integer primary key autoincrement," +
                    CATEGORY_NAME + " text," +
                    CATEGORY_COLOR + " text," +
                    CATEGORY_IS_INCOME + " integer," +
                    CATEGORY_ICON_ID + " integer" +
                    ")";

    /**
     * The -1 default applies only to inserts that leave the column out, which addNote does not.
     */
    private static final String DATABASE_NOTES_TABLE = "create table " + NOTES_TABLE + "("
            + NOTE_ID + " integer primary key autoincrement,"
            + NOTE_TEXT + " text,"
            + NOTE_PAYEE_PAYER + " integer default -1)";

    /**
     * Transfers live apart from the transaction table, so a balance built only from transaction
     * sums leaves them out; fetchSumFromToTransfer totals the outgoing and incoming sides
     * separately.
     */
    private static final String DATABASE_ACCOUNT_TRANSFER_TABLE =
            "create table " + TRANSFER_TABLE + "(" +
                    TRANSFER_ID + " integer primary key autoincrement," +
                    TRANSFER_FROM_ID + " integer," +
                    TRANSFER_TO_ID + " integer," +
                    TRANSFER_AMOUNT + " float," +
                    TRANSFER_DATE + " text," +
                    TRANSFER_NOTE + " text," +
                    TRANSFER_IS_CLEARED + " integer" +
                    ")";

    /**
     * A cycle of 1 is the default, but insertBudget and updateBudget always write an explicit
     * cycle.
     */
    private static final String DATABASE_BUDGET_TABLE =
            "create table " + BUDGET_TABLE + "(" +
                    BUDGET_ID + " integer primary key autoincrement," +
                    BUDGET_CAT_ID + " integer," +
                    BUDGET_AMOUNT + " float," +
                    BUDGET_CYCLE + " integer default 1" +
                    ")";

    /**
     * Same columns as the transaction table apart from date and month, so a template stores every
     * field of an entry except when it happens.
     */
    private static final String DATABASE_TEMPLATE_TABLE =
            "create table " + TEMPLATE_TABLE + "(" +
                    TEMPLATE_ID + " integer primary key autoincrement," +
                    TEMPLATE_AMOUNT + " float," +
                    TEMPLATE_CATEGORY_ID + " integer," +
                    TEMPLATE_ACCOUNT_ID + " integer," +
                    TEMPLATE_PAYEE_NAME + " text," +
                    TEMPLATE_IS_INCOME + " integer default 0," +
                    TEMPLATE_NOTE + " text," +
                    TEMPLATE_IS_REPEAT + " integer," +
                    TEMPLATE_FREQ + " integer," +
                    TEMPLATE_CYCLE + " integer," +
                    TEMPLATE_IS_CLEARED + " integer" +
                    ")";


    /**
     * Kept from the constructor until open() builds the helper, which needs it to find the
     * database file.
     */
    private final Context mCtx;

    /**
     * Wraps SQLiteOpenHelper so the database file is created on first use; the outer class holds
     * one helper per open() call.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet. The tables have no foreign
            // keys, so links such as a transaction's account or category id are kept only by
            // methods like deleteRecordsByAccDel and updateExpenseByCatDel.
            db.execSQL(DATABASE_ACCOUNT_TABLE);
            db.execSQL(DATABASE_EXPENSE_TABLE);
            db.execSQL(DATABASE_CATEGORY_TABLE);
            db.execSQL(DATABASE_NOTES_TABLE);
            db.execSQL(DATABASE_ACCOUNT_TRANSFER_TABLE);
            db.execSQL(DATABASE_BUDGET_TABLE);
            db.execSQL(DATABASE_TEMPLATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }


    private DatabaseHelper mDbHelper;
    /**
     * Null until open() runs; every query and update method dereferences it without a check.
     */
    private SQLiteDatabase mDb;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public ExpensoDB(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the expense database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     * initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public ExpensoDB open() throws SQLException {
        // Each call builds a new helper, so calling open() twice without close() leaves the first
        // helper unreferenced here.
        mDbHelper = new DatabaseHelper(mCtx);
        // The first call creates the file and runs onCreate; if the database cannot be opened for
        // writing, the library throws instead of returning.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closes the helper, which closes the database it opened; mDb is not cleared, so methods
        // called after this use a closed handle.
        mDbHelper.close();
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insertBudget(int catid, float amount, int budgetCycle) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(BUDGET_CAT_ID, catid);
        initialValues.put(BUDGET_AMOUNT, amount);
        initialValues.put(BUDGET_CYCLE, budgetCycle);
        return mDb.insert(BUDGET_TABLE, null, initialValues);
    }

    /**
     * True when at least one budget row with this id was changed; the id is bound as a string
     * argument.
     */
    public boolean updateBudget(String id, int catid, float amount, int budgetCycle) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(BUDGET_CAT_ID, catid);
        initialValues.put(BUDGET_AMOUNT, amount);
        initialValues.put(BUDGET_CYCLE, budgetCycle);
        return mDb.update(BUDGET_TABLE, initialValues, BUDGET_ID + "=?", new String[]{id}) > 0;

    }

    public boolean deleteBudget(String id) {
        int length = mDb.delete(BUDGET_TABLE, BUDGET_ID + "=?", new String[]{id});
        return length > 0;
    }

    /**
     * Removes every budget for the category whatever its cycle, so deleting a category can clear
     * all its budgets in one call.
     */
    public boolean deleteBudget(int catid) {
        int length = mDb.delete(BUDGET_TABLE, BUDGET_CAT_ID + "='" + catid + "'", null);
        return length > 0;
    }

    public Cursor fetchBudgetRecord(int budgetCycle) {
        // Each budget row is joined to its category so the cursor carries the category name and
        // colour beside the amount; rows are ordered by category name.
        String query = "SELECT * FROM " + BUDGET_TABLE + " AS budget LEFT JOIN " + CATEGORY_TABLE
                + " AS cat ON budget." + BUDGET_CAT_ID + " = cat." + CATEGORY_ID
                + " AND budget." + BUDGET_CYCLE + " =" + budgetCycle
                + " ORDER BY cat." + CATEGORY_NAME + " ASC";

        return mDb.rawQuery(query, null);
    }

    /**
     * SUM yields one row even when nothing matches, holding NULL in that case. Both ends of the
     * range are inclusive, and the extra cap at the current date keeps scheduled future
     * occurrences out of the spent amount.
     */
    public Cursor fetchCategorySumByBudgetWeek(String startDate, String endDate, int cat_id) {

        String query = "SELECT SUM(" + EXPENSE_AMOUNT + ")"
                + " FROM " + TRANSACTION_TABLE
                + " WHERE " + EXPENSE_IS_INCOME + "=0"                      // we need to select only expense
                + " AND " + EXPENSE_CATEGORY_ID + "=" + cat_id              // select exp_records of a single category
                + " AND " + EXPENSE_DATE + ">=?"                            // select exp_records greater than or equal to start date
                + " AND " + EXPENSE_DATE + "<=?"                            // select exp_records less than or equal to end date
                + " AND " + EXPENSE_DATE + "<='" + GlobalConfig.getCurrentDate() + "'"; // and don't add future dates

        return mDb.rawQuery(query, new String[]{startDate, endDate});
    }

    /**
     * Same total as the weekly version but matched on the stored month key instead of a date
     * range.
     */
    public Cursor fetchCategorySumByBudgetMonth(String month, int cat_id) {

        String query = "SELECT SUM(" + EXPENSE_AMOUNT + ")"
                + " FROM " + TRANSACTION_TABLE
                + " WHERE " + EXPENSE_IS_INCOME + "=0"
                + " AND " + EXPENSE_CATEGORY_ID + "=" + cat_id
                + " AND " + EXPENSE_MONTH + "=?"
                + " AND " + EXPENSE_DATE + "<='" + GlobalConfig.getCurrentDate() + "'";

        return mDb.rawQuery(query, new String[]{month});
    }

    /**
     * Sums a span of months, both ends included, by comparing month keys as strings, so the keys
     * must have the same width for the order to be right.
     */
    public Cursor fetchCategorySumByBudgetYear(String startMon, String endMon, int cat_id) {
        String query = "SELECT SUM(" + EXPENSE_AMOUNT + ")"
                + " FROM " + TRANSACTION_TABLE
                + " WHERE " + EXPENSE_IS_INCOME + "=0"
                + " AND " + EXPENSE_CATEGORY_ID + "=" + cat_id
                + " AND " + EXPENSE_MONTH + ">=?"
                + " AND " + EXPENSE_MONTH + "<=?"
                + " AND " + EXPENSE_DATE + "<='" + GlobalConfig.getCurrentDate() + "'";

        return mDb.rawQuery(query, new String[]{startMon, endMon});
    }

    public int getLastRecordedAccountOrder_PLUS_ONE() {
        int val = 0;
        // MAX returns a single row even on an empty table, so the count check only guards against
        // an empty cursor.
        String query = "SELECT MAX(" + ACCOUNT_ORDER + ") FROM " + ACCOUNT_TABLE;

        Cursor c = mDb.rawQuery(query, null);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                val = c.getInt(0);
                c.close();
            }
        }

        // The result is one past the highest stored order, so a caller can insert the next account
        // at the end of the list.
        return val + 1; //return this val because next record insertion has to start from 1 not from 0
    }

    public Cursor fetchBudgetTotal(int cycle) {
        // Returns one row with the sum of all budgets in the cycle, NULL when the cycle has none.
        String query = "SELECT SUM(" + BUDGET_AMOUNT + ")" + " FROM " + BUDGET_TABLE + " WHERE " + BUDGET_CYCLE + "=" + cycle;
        return mDb.rawQuery(query, null);
    }

    /**
     * New accounts are open because acc_is_closed takes its default of 0; the order number comes
     * from the caller, usually getLastRecordedAccountOrder_PLUS_ONE.
     */
    public long insertAccount(String accName, float accInitialAmount, int accOrderNo, String accColor, int isCreditAcc, float minAccBal) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(ACCOUNT_NAME, accName);
        initialValues.put(ACCOUNT_INITIAL, accInitialAmount);
        initialValues.put(ACCOUNT_ORDER, accOrderNo);
        initialValues.put(ACCOUNT_COLOR, accColor);
        initialValues.put(ACCOUNT_IS_CREDIT, isCreditAcc);
        initialValues.put(ACCOUNT_MIN_LIMIT, minAccBal);

        return mDb.insert(ACCOUNT_TABLE, null, initialValues);
    }

    /**
     * Changes everything about an account except its order and closed flag, which have their own
     * setters.
     */
    public boolean updateAccount(int accId, String accName, float accInitialAmount, String accColor, int isCreditAcc, float minAccBal) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ACCOUNT_NAME, accName);
        initialValues.put(ACCOUNT_INITIAL, accInitialAmount);
        initialValues.put(ACCOUNT_COLOR, accColor);
        initialValues.put(ACCOUNT_IS_CREDIT, isCreditAcc);
        initialValues.put(ACCOUNT_MIN_LIMIT, minAccBal);

        return mDb.update(ACCOUNT_TABLE, initialValues, ACCOUNT_ID + "='" + accId + "'", null) > 0;
    }

    /**
     * Only the order column changes, so reordering a list means one call per account that moves.
     */
    public boolean updateAccountOrder(int accId, int accOrder) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ACCOUNT_ORDER, accOrder);

        return mDb.update(ACCOUNT_TABLE, initialValues, ACCOUNT_ID + "='" + accId + "'", null) > 0;
    }

    /**
     * Closed accounts are left out of fetchHomeAccBalance but are still returned by fetchAccounts.
     */
    public boolean setAccountClosedOrNot(int accId, int isClosed) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ACCOUNT_IS_CLOSED, isClosed);

        return mDb.update(ACCOUNT_TABLE, initialValues, ACCOUNT_ID + "='" + accId + "'", null) > 0;
    }

    // exceptFor is when we have to fetch all records except the given acc_id
    public Cursor fetchAccounts(int exceptFor) {
        // Closed accounts are included. A value no row holds, such as 0, returns every account
        // because autoincrement ids start at 1.
        String query = "SELECT * FROM " + ACCOUNT_TABLE;
        query += " WHERE " + ACCOUNT_ID + "!=" + exceptFor;
        query += " ORDER BY " + ACCOUNT_ORDER + " ASC";
        return mDb.rawQuery(query, null);
    }

    public Cursor getAccountNameById(String id) {
        // Passing null columns returns every account column, not only the name.
        return mDb.query(ACCOUNT_TABLE, null, ACCOUNT_ID + "=?", new String[]{id}, null, null, null);
    }

    public boolean deleteAccount(int id) {
        // Only the account row is removed; its transactions are cleared by deleteRecordsByAccDel
        // and its transfers are left in place.
        int length = mDb.delete(ACCOUNT_TABLE, ACCOUNT_ID + "=" + id, null);
        return length > 0;
    }

    /**
     * Returns up to two rows, one summed amount per income flag value, for one account and only up
     * to today. The caller works out the balance by combining the two sums with the account's
     * initial amount.
     */
    public Cursor fetchLedgerBalance(int accId, String month) {

        String query = "SELECT SUM(" + ExpensoDB.EXPENSE_AMOUNT + ")"
                + "," + ExpensoDB.EXPENSE_IS_INCOME
                + " FROM " + ExpensoDB.TRANSACTION_TABLE
                + " WHERE " + EXPENSE_ACCOUNT_ID + "=" + accId
                + " AND " + EXPENSE_DATE + "<='" + GlobalConfig.getCurrentDate() + "'";

        String[] args = null;
        //if a month is given, only count records before that month
        if (month != null) {
            // With a month given, the strict less-than keeps only earlier months, which yields the
            // balance brought forward into that month.
            query += " AND " + EXPENSE_MONTH + "<?";
            args = new String[]{month};
        }
        query += " GROUP BY " + ExpensoDB.EXPENSE_IS_INCOME;
        return mDb.rawQuery(query, args);
    }

    public Cursor fetchHomeAccBalance() {
        // Totals across all open accounts. Because the closed-flag test sits in WHERE after a LEFT
        // JOIN, transactions whose account row no longer exists have a NULL flag and are left out
        // too.
        String query = "SELECT SUM(" + ExpensoDB.EXPENSE_AMOUNT + ")"
                + "," + ExpensoDB.EXPENSE_IS_INCOME
                + " FROM " + ExpensoDB.TRANSACTION_TABLE + " AS exp"
                + " LEFT JOIN " + ACCOUNT_TABLE + " AS acc"
                + " ON exp." + EXPENSE_ACCOUNT_ID + " = acc." + ACCOUNT_ID
                + " WHERE " + ACCOUNT_IS_CLOSED + "=0"
                + " AND " + ExpensoDB.EXPENSE_DATE + "<='" + GlobalConfig.getCurrentDate() + "'"
                + " GROUP BY " + ExpensoDB.EXPENSE_IS_INCOME;


        return mDb.rawQuery(query, null);
    }

    public void deleteRecordsByAccDel(int acc_del_id) {
        // Removes every transaction of the account in one statement; the account row itself is
        // deleted by deleteAccount.
        String where = EXPENSE_ACCOUNT_ID + "=" + acc_del_id;
        mDb.delete(TRANSACTION_TABLE, where, null);
    }

    /**
     * Returns the new row id or -1. The from and to accounts are stored as given, with no check
     * that they differ or exist.
     */
    public long insertTransfer(float amount, int fromAcc, int toAcc, String date, String note, int isCleared) {

        ContentValues initialValues = new ContentValues();

        initialValues.put(TRANSFER_AMOUNT, amount);
        initialValues.put(TRANSFER_FROM_ID, fromAcc);
        initialValues.put(TRANSFER_TO_ID, toAcc);
        initialValues.put(TRANSFER_DATE, date);
        initialValues.put(TRANSFER_NOTE, note);
        initialValues.put(TRANSFER_IS_CLEARED, isCleared);
        return mDb.insert(TRANSFER_TABLE, null, initialValues);
    }

    public boolean updateTransfer(String id, float amount, int fromAcc, int toAcc, String date, String note, int isCleared) {

        ContentValues initialValues = new ContentValues();

        initialValues.put(TRANSFER_AMOUNT, amount);
        initialValues.put(TRANSFER_FROM_ID, fromAcc);
        initialValues.put(TRANSFER_TO_ID, toAcc);
        initialValues.put(TRANSFER_DATE, date);
        initialValues.put(TRANSFER_NOTE, note);
        initialValues.put(TRANSFER_IS_CLEARED, isCleared);
        return mDb.update(TRANSFER_TABLE, initialValues, TRANSFER_ID + "=?", new String[]{id}) > 0;
    }

    public boolean deleteTransfer(String id) {
        int length = mDb.delete(TRANSFER_TABLE, TRANSFER_ID + "=?", new String[]{id});
        return length > 0;
    }

    public Cursor fetchTransferRecordByDate(String startDate, String endDate, int accId) {
        // The parentheses keep the OR between the from and to columns inside the date filter;
        // without them a transfer touching the account on any date would match. Both date ends are
        // inclusive.
        String where = "(" + TRANSFER_DATE + ">=?" + " AND " + TRANSFER_DATE + "<=?)" + " AND (" + TRANSFER_FROM_ID + "=" + accId;
        where += " OR " + TRANSFER_TO_ID + "=" + accId + ")";

        return mDb.query(TRANSFER_TABLE, null, where, new String[]{startDate, endDate}, null, null, null);
    }

    public Cursor fetchTransferRecordOnTapDate(String tapDate, int accId) {
        // Transfers on exactly one date, in either direction for the account, again grouped so the
        // OR cannot bypass the date test.
        String where = TRANSFER_DATE + "=?" + " AND (" + TRANSFER_FROM_ID + "=" + accId;
        where += " OR " + TRANSFER_TO_ID + "=" + accId + ")";

        return mDb.query(TRANSFER_TABLE, null, where, new String[]{tapDate}, null, null, null);
    }

    /**
     * Sums transfers out of the account when isFrom is true and into it otherwise. Each optional
     * filter appends its placeholder and its argument together, so the argument array stays in the
     * same order as the question marks; with both null the array is empty.
     */
    public Cursor fetchSumFromToTransfer(int accId, boolean isFrom, String endD, String onDate) {
        String query = "SELECT SUM(" + TRANSFER_AMOUNT + ") FROM " + TRANSFER_TABLE + " WHERE ";
        if (isFrom) query += TRANSFER_FROM_ID + "=" + accId;
        else query += TRANSFER_TO_ID + "=" + accId;

        List<String> args = new ArrayList<String>();

        if (onDate != null) {
            query += " AND " + TRANSFER_DATE + "=?";
            args.add(onDate);
        }

        if (endD != null) {
            query += " AND " + TRANSFER_DATE + "<=?";
            args.add(endD);
        }

        return mDb.rawQuery(query, args.toArray(new String[0]));
    }

    /**
     * Stores a reusable entry with no date; it becomes a dated transaction only when a caller
     * passes its values to insertExpense or batchInsertion.
     */
    public long insertTemplate(float amount, int cat_id, int acc_id, String payee_payer, int isIncome, String note, int isRepeat, int freq, int cycle, int isCleared) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(TEMPLATE_AMOUNT, amount);
        initialValues.put(TEMPLATE_CATEGORY_ID, cat_id);
        initialValues.put(TEMPLATE_ACCOUNT_ID, acc_id);
        initialValues.put(TEMPLATE_PAYEE_NAME, payee_payer);
        initialValues.put(TEMPLATE_IS_INCOME, isIncome);
        initialValues.put(TEMPLATE_NOTE, note);
        initialValues.put(TEMPLATE_IS_REPEAT, isRepeat);
        initialValues.put(TEMPLATE_FREQ, freq);
        initialValues.put(TEMPLATE_CYCLE, cycle);
        initialValues.put(TEMPLATE_IS_CLEARED, isCleared);
        return mDb.insert(TEMPLATE_TABLE, null, initialValues);
    }

    public boolean updateTemplate(String id, float amount, int cat_id, int acc_id, String payee_payer, int isIncome, String note, int isRepeat, int freq, int cycle, int isCleared) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(TEMPLATE_AMOUNT, amount);
        initialValues.put(TEMPLATE_CATEGORY_ID, cat_id);
        initialValues.put(TEMPLATE_ACCOUNT_ID, acc_id);
        initialValues.put(TEMPLATE_PAYEE_NAME, payee_payer);
        initialValues.put(TEMPLATE_IS_INCOME, isIncome);
        initialValues.put(TEMPLATE_NOTE, note);
        initialValues.put(TEMPLATE_IS_REPEAT, isRepeat);
        initialValues.put(TEMPLATE_FREQ, freq);
        initialValues.put(TEMPLATE_CYCLE, cycle);
        initialValues.put(TEMPLATE_IS_CLEARED, isCleared);
        return mDb.update(TEMPLATE_TABLE, initialValues, TEMPLATE_ID + "=?", new String[]{id}) > 0;

    }

    public Cursor fetchTemplate(int isIncome) {
        // All templates of one income flag, each with its category's columns, or NULLs where the
        // category is gone.
        String query = "SELECT * FROM " + TEMPLATE_TABLE + " AS temp LEFT JOIN " + CATEGORY_TABLE
                + " AS cat ON temp." + TEMPLATE_CATEGORY_ID + " = cat." + CATEGORY_ID
                + " WHERE " + TEMPLATE_IS_INCOME + "=" + isIncome;

        return mDb.rawQuery(query, null);
    }

    public boolean deleteTemplate(String id) {
        int length = mDb.delete(TEMPLATE_TABLE, TEMPLATE_ID + "=?", new String[]{id});
        return length > 0;
    }

    /**
     * expDate must be non-null and at least six characters long, otherwise substring throws before
     * anything is written.
     */
    public long insertExpense(float amount, int cat, int acc_id, String payee_name, String expDate, int isIncome, String note, int isRepeat, int freq, int cycle, int isCleared) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(EXPENSE_AMOUNT, amount);
        initialValues.put(EXPENSE_CATEGORY_ID, cat);
        initialValues.put(EXPENSE_ACCOUNT_ID, acc_id);
        initialValues.put(EXPENSE_PAYEE_NAME, payee_name);
        initialValues.put(EXPENSE_DATE, expDate);
        // Stores the first six characters of the date as the month key that the monthly queries
        // filter on.
        initialValues.put(EXPENSE_MONTH, expDate.substring(0, 6));
        initialValues.put(EXPENSE_IS_INCOME, isIncome);
        initialValues.put(EXPENSE_NOTE, note);
        initialValues.put(EXPENSE_IS_REPEAT, isRepeat);
        initialValues.put(EXPENSE_FREQ, freq);
        initialValues.put(EXPENSE_CYCLE, cycle);
        initialValues.put(EXPENSE_IS_CLEARED, isCleared);

        return mDb.insert(TRANSACTION_TABLE, null, initialValues);

    }

    /**
     * Writes a recurring entry as a series of rows, from expDate up to today plus one pending row,
     * all inside one transaction. For example, if expDate is today and the next bill date falls
     * after today, the loop writes today's row with the repeat flag 0 and the block after it
     * writes the next date with the flag 1, two rows in all.
     */
    public void batchInsertion(float expAmt, int expCatId, int expAccId, String payeeName, String expDate, int isIncome, String expNote,
                               int expIsRepeat, int expFreq, int expCycle, int isCleared) {

        try {
            // Every row of the series commits together or not at all; any exception skips
            // setTransactionSuccessful, so endTransaction rolls back rows already written.
            mDb.beginTransaction();

            String batchInsertSql = "INSERT INTO " + TRANSACTION_TABLE + "("
                    + ExpensoDB.EXPENSE_AMOUNT + ","
                    + ExpensoDB.EXPENSE_CATEGORY_ID + ","
                    + ExpensoDB.EXPENSE_ACCOUNT_ID + ","
                    + ExpensoDB.EXPENSE_PAYEE_NAME + ","
                    + ExpensoDB.EXPENSE_DATE + ","
                    + ExpensoDB.EXPENSE_MONTH + ","
                    + ExpensoDB.EXPENSE_IS_INCOME + ","
                    + ExpensoDB.EXPENSE_NOTE + ","
                    + ExpensoDB.EXPENSE_IS_REPEAT + ","
                    + ExpensoDB.EXPENSE_FREQ + ","
                    + ExpensoDB.EXPENSE_CYCLE + ","
                    + ExpensoDB.EXPENSE_IS_CLEARED
                    + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";

            // One compiled statement is bound and run once per occurrence, which avoids parsing
            // the INSERT for each row.
            SQLiteStatement insert = mDb.compileStatement(batchInsertSql);

            // Dates are parsed as integers so that the loop can compare them numerically and feed
            // them back to getNextBillDate as strings.
            int start = Integer.parseInt(expDate);
            int currDate = Integer.parseInt(GlobalConfig.getCurrentDate());

            // Runs for every occurrence dated today or earlier; if expDate is after today the loop
            // body never runs and only the pending row is written.
            while (start <= currDate) {
                // The next date is worked out before the current row is bound and becomes start
                // once the row is written.
                int newDate = Integer.parseInt(GlobalConfig.getNextBillDate("" + start, expCycle, expFreq));

                insert.bindDouble(1, expAmt);
                insert.bindLong(2, expCatId);
                insert.bindLong(3, expAccId);
                insert.bindString(4, payeeName);
                insert.bindString(5, "" + start);
                insert.bindString(6, (("" + start)).substring(0, 6));
                insert.bindLong(7, isIncome);
                insert.bindString(8, expNote);
                // Past occurrences are stored as ordinary rows, so fetchRecurrringRecord and
                // fetchNoOfRecurrRecord do not pick them up.
                insert.bindLong(9, 0); //false because only single date is recorded not the reapted one
                insert.bindLong(10, expFreq);
                insert.bindLong(11, expCycle);
                insert.bindLong(12, isCleared);

                insert.execute();
                // Clears the bound values before the next pass, so no stale value is carried into
                // a column that is bound again.
                insert.clearBindings();

                //advance 'start' to the next bill date after each loop
                start = newDate;

            }
            // insert record for the FUTURE DATE or DAte never reaches the currentDate
            if (start > currDate) {
                // The loop exits only once start is past today, so this block records that first
                // future date as the single pending occurrence of the series.
                insert.bindDouble(1, expAmt);
                insert.bindLong(2, expCatId);
                insert.bindLong(3, expAccId);
                insert.bindString(4, payeeName);
                insert.bindString(5, "" + start);
                insert.bindString(6, (("" + start)).substring(0, 6));
                insert.bindLong(7, isIncome);
                insert.bindString(8, expNote);
                // This is the only row of the series with the repeat flag set;
                // fetchRecurrringRecord finds it once its date arrives.
                insert.bindLong(9, 1); // 1 because this record signifies the FUTURE RECURRING instance of repeater transaction
                insert.bindLong(10, expFreq);
                insert.bindLong(11, expCycle);
                insert.bindLong(12, isCleared);

                insert.execute();
                insert.clearBindings();
            }
            insert.close();

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller is not told that nothing was saved.
            Log.w("Batch Insertion:", e);
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Rewrites every column of one transaction and recomputes the month key from the new date,
     * with the same six-character precondition as insertExpense.
     */
    public boolean updateExpense(String id, float amount, int cat, int acc_id, String payee_name, String expDate, int isIncome, String note, int isRepeat,
                                 int freq, int cycle, int isCleared) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(EXPENSE_AMOUNT, amount);
        initialValues.put(EXPENSE_CATEGORY_ID, cat);
        initialValues.put(EXPENSE_ACCOUNT_ID, acc_id);
        initialValues.put(EXPENSE_PAYEE_NAME, payee_name);
        initialValues.put(EXPENSE_DATE, expDate);
        initialValues.put(EXPENSE_MONTH, expDate.substring(0, 6));
        initialValues.put(EXPENSE_IS_INCOME, isIncome);
        initialValues.put(EXPENSE_NOTE, note);
        initialValues.put(EXPENSE_IS_REPEAT, isRepeat);
        initialValues.put(EXPENSE_FREQ, freq);
        initialValues.put(EXPENSE_CYCLE, cycle);
        initialValues.put(EXPENSE_IS_CLEARED, isCleared);

        return mDb.update(TRANSACTION_TABLE, initialValues, EXPENSE_ID + "=?", new String[]{id}) > 0;
    }

    public Cursor fetchNoOfRecurrRecord(int isIncome) {
        // Counts rows whose repeat flag is 1 for one income flag, whatever their date;
        // batchInsertion sets the flag only on each series' pending row.
        String query = "SELECT COUNT(*)"
                + " FROM " + TRANSACTION_TABLE
                + " WHERE " + EXPENSE_IS_REPEAT + "=1"
                + " AND " + EXPENSE_IS_INCOME + "=" + isIncome;
        return mDb.rawQuery(query, null);
    }

    /**
     * Moves the deleted category's transactions to category -1 instead of deleting them, so the
     * category LEFT JOINs elsewhere return them with NULL category columns. Returns false when the
     * category had no transactions.
     */
    public boolean updateExpenseByCatDel(int cat) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(EXPENSE_CATEGORY_ID, -1);

        return mDb.update(TRANSACTION_TABLE, initialValues, EXPENSE_CATEGORY_ID + "=" + cat, null) > 0;
    }

    public boolean deleteExpense(String id) {
        int length = mDb.delete(TRANSACTION_TABLE, EXPENSE_ID + "=?", new String[]{id});
        return length > 0;
    }

    public Cursor fetchAllRecordsByAcc(int accId, String startDate, String endDate) {
        // All transactions of one account with their category columns, oldest first; future-dated
        // rows are included.
        String query = "SELECT * FROM " + TRANSACTION_TABLE + " AS exp LEFT JOIN " + CATEGORY_TABLE
                + " AS cat ON exp." + EXPENSE_CATEGORY_ID + " = cat." + CATEGORY_ID
                + " WHERE " + EXPENSE_ACCOUNT_ID + "=" + accId;

        List<String> args = new ArrayList<String>();

        // Empty or null bounds are skipped, so passing neither returns the account's whole
        // history.
        if (startDate != null && !startDate.equals("")) {
            query += " AND " + EXPENSE_DATE + ">=?";
            args.add(startDate);
        }

        if (endDate != null && !endDate.equals("")) {
            query += " AND " + EXPENSE_DATE + "<=?";
            args.add(endDate);
        }

        query += " ORDER BY " + EXPENSE_DATE + " ASC";

        return mDb.rawQuery(query, args.toArray(new String[0]));
    }

    public Cursor fetchMonthlyRecords(String month, int isIncome, boolean byCategory, boolean isFuture) {

        // Lists transactions of one income flag across every account, each joined to its category.
        String query = "SELECT *"
                + " FROM " + TRANSACTION_TABLE + " AS exp"
                + " LEFT JOIN " + CATEGORY_TABLE + " AS cat"
                + " ON exp." + EXPENSE_CATEGORY_ID + " = cat." + CATEGORY_ID
                + " WHERE " + EXPENSE_IS_INCOME + "=" + isIncome;

        /**
         * if we have to fetch recurring records of the next month (say)
         * then we don't compare with month because the given+1 month is still ahead of current month!
         **/

        String[] args = null;

        // In future mode the month argument is ignored and args stays null; every row of the flag
        // dated after today is returned, which covers any month ahead.
        if (isFuture) {
            query += " AND " + EXPENSE_DATE + ">'" + GlobalConfig.getCurrentDate() + "'";

            if (byCategory) {
                query += " ORDER BY " + EXPENSE_CATEGORY_ID + " ASC";
            } else {
                query += " ORDER BY " + EXPENSE_DATE + " DESC";
            }

        } else {
            // In normal mode only rows of the given month up to today are returned, oldest first
            // unless sorted by category.
            query += " AND " + EXPENSE_MONTH + "=?"
                    + " AND " + EXPENSE_DATE + "<=" + "'" + GlobalConfig.getCurrentDate() + "'";
            args = new String[]{month};

            if (byCategory) {
                query += " ORDER BY " + EXPENSE_CATEGORY_ID + " ASC";
            } else {
                query += " ORDER BY " + EXPENSE_DATE + " ASC";
            }
        }

        return mDb.rawQuery(query, args);
    }

    public Cursor fetchRecurrringRecord() {

        // Pending recurring rows whose date has arrived: today or earlier and still flagged as
        // repeating.
        String where = "exp_date<='" + GlobalConfig.getCurrentDate() + "' and exp_is_repeat='1'";
        return mDb.query(TRANSACTION_TABLE, null, where, null, null, null, null);

    }

    /**
     * Returns up to two rows, one sum per income flag. Mode 0 takes a date range, mode 1 a month
     * key and mode 2 the current year; any other mode adds no WHERE clause and totals every row.
     */
    public Cursor fetchExpIncTotal(String dateOrMonth, String endWeekD, int mode) {

        String query = "SELECT SUM(" + EXPENSE_AMOUNT + ")"
                + "," + EXPENSE_IS_INCOME
                + " FROM " + TRANSACTION_TABLE;

        String[] args = null;

        if (mode == 0) {
            // Mode 0 uses both string arguments as inclusive start and end dates, still capped at
            // today.
            query += " WHERE " + EXPENSE_DATE + ">="
                    + "?"
                    + " AND " + EXPENSE_DATE + "<="
                    + "?"

                    + " AND " + EXPENSE_DATE + "<="
                    + "'" + GlobalConfig.getCurrentDate() + "'";
            args = new String[]{dateOrMonth, endWeekD};

        } else if (mode == 1) {
            query += " WHERE " + EXPENSE_MONTH + "="
                    + "?"
                    + " AND " + EXPENSE_DATE + "<="
                    + "'" + GlobalConfig.getCurrentDate() + "'";
            args = new String[]{dateOrMonth};

        } else if (mode == 2) { //whole current year, from January till December, up to today
            // Builds the year range from the first four characters of the current month key; with
            // a current month whose key starts with the four characters Y, the range runs from
            // month Y01 to Y12.
            query += " WHERE " + EXPENSE_MONTH + ">="
                    + "'" + GlobalConfig.getCurrentMonth().substring(0, 4) + "01" + "'"
                    + " AND " + EXPENSE_MONTH + "<="
                    + "'" + GlobalConfig.getCurrentMonth().substring(0, 4) + "12" + "'"

                    + " AND " + EXPENSE_DATE + "<="
                    + "'" + GlobalConfig.getCurrentDate() + "'";
        }

        // Grouping by the flag puts the expense total and the income total in separate rows; a
        // flag with no rows gives no row at all.
        query += " GROUP BY " + EXPENSE_IS_INCOME;
        return mDb.rawQuery(query, args);
    }


    /**
     * One account's income and expense totals for one date; a date after today yields an empty
     * cursor because of the cap.
     */
    public Cursor fetchExpIncDailyTotal(String date, int accId) {
        String query = "SELECT SUM(" + EXPENSE_AMOUNT + ")"
                + "," + EXPENSE_IS_INCOME
                + " FROM " + TRANSACTION_TABLE;

        query += " WHERE " + EXPENSE_DATE + "="
                + "?"
                + " AND " + EXPENSE_ACCOUNT_ID + "=" + accId

                + " AND " + EXPENSE_DATE + "<="
                + "'" + GlobalConfig.getCurrentDate() + "'";

        query += " GROUP BY " + EXPENSE_IS_INCOME;
        return mDb.rawQuery(query, new String[]{date});
    }


    public Cursor fetchCalRecordsByDate(String tapDate, int accId) {
        // Unlike the totals, this has no cap at today, so pending recurring rows on the tapped
        // date are returned too.
        String query = "SELECT * FROM " + TRANSACTION_TABLE + " AS exp LEFT JOIN " + CATEGORY_TABLE
                + " AS cat ON exp." + EXPENSE_CATEGORY_ID + " = cat." + CATEGORY_ID
                + " WHERE exp." + EXPENSE_DATE + "=?"

                + " AND exp." + EXPENSE_ACCOUNT_ID + "=" + accId;

        return mDb.rawQuery(query, new String[]{tapDate});
    }

    public Cursor fetchAllPayeesName(int isIncome) {
        // Distinct payee names for one income flag, across all accounts and dates.
        String query = "SELECT DISTINCT " + EXPENSE_PAYEE_NAME + " FROM " + TRANSACTION_TABLE + " WHERE " + EXPENSE_IS_INCOME + "=" + isIncome;
        return mDb.rawQuery(query, null);
    }

    /**
     * Returns the new row id or -1; duplicate names are not rejected here, isCategoryExist is the
     * separate check.
     */
    public long insertCategory(String category_name, String category_color, int isIncome, int icon_id) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(CATEGORY_NAME, category_name);
        initialValues.put(CATEGORY_COLOR, category_color);
        initialValues.put(CATEGORY_IS_INCOME, isIncome);
        initialValues.put(CATEGORY_ICON_ID, icon_id);

        return mDb.insert(CATEGORY_TABLE, null, initialValues);
    }

    public Cursor fetchAllCategories(int isIncome) {
        // One income flag's categories in name order.
        return mDb.query(CATEGORY_TABLE, null, CATEGORY_IS_INCOME + "=" + isIncome, null, null, null, CATEGORY_NAME + " ASC");
    }

    public Cursor isCategoryExist(String category_name) {
        // Doubles single quotes so the name can sit inside a quoted SQL literal; the match is
        // exact and, under SQLite's default comparison, case-sensitive. The caller checks the
        // cursor count.
        return mDb.query(CATEGORY_TABLE, null, CATEGORY_NAME + "='" + replaceQuotas(category_name) + "'", null, null, null, null);
    }


    /**
     * The income flag is not among the updated columns, so a category cannot move between the
     * income and expense lists.
     */
    public boolean updateCategory(int cat_id, String cat_name, String cat_color, int icon_id) {

        ContentValues args = new ContentValues();
        args.put(CATEGORY_NAME, cat_name);
        args.put(CATEGORY_COLOR, cat_color);
        args.put(CATEGORY_ICON_ID, icon_id);

        return mDb.update(CATEGORY_TABLE, args, CATEGORY_ID + "=" + cat_id, null) > 0;
    }

    public boolean deleteCategory(int cat_id) {
        // Only the category row goes; its transactions are handled by updateExpenseByCatDel and
        // its budgets by deleteBudget(int).
        int length = mDb.delete(CATEGORY_TABLE, CATEGORY_ID + "=" + cat_id, null);
        return length > 0;
    }

    public Cursor getCatNameById(String id) {
        // Returns every column of the category row despite the method name.
        return mDb.query(CATEGORY_TABLE, null, CATEGORY_ID + "=?", new String[]{id}, null, null, null);
    }

    /**
     * payeePayer is always supplied, so the column default of -1 is never used by this insert.
     */
    public long addNote(String noteStr, int payeePayer) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(NOTE_TEXT, noteStr);
        // The payee/payer value is stored as given and is the key fetchAllNotes filters on.
        initialValues.put(NOTE_PAYEE_PAYER, payeePayer);
        return mDb.insert(NOTES_TABLE, null, initialValues);
    }

    public Cursor fetchAllNotes(int payeePayer) {
        // Notes for one payee/payer value, sorted by text.
        return mDb.query(NOTES_TABLE, null, NOTE_PAYEE_PAYER + "='" + payeePayer + "'", null, null, null, NOTE_TEXT + " ASC");
    }

    public boolean deleteNote(String id) {
        // True only when a note with that id existed.
        int length = mDb.delete(NOTES_TABLE, NOTE_ID + "=?", new String[]{id});
        return length > 0;
    }

    public Cursor fetchLastSixMonthData(int isIncome, String startMon, String currMon, int accountId) {
        // Sums one income flag per month key over an inclusive month range, up to today, newest
        // month first; months with no rows are absent.
        String query = "SELECT " + EXPENSE_MONTH + ",SUM(" + EXPENSE_AMOUNT + ") FROM " + TRANSACTION_TABLE
                + " WHERE " + EXPENSE_MONTH + ">=?"
                + " AND " + EXPENSE_MONTH + "<=?"
                + " AND " + EXPENSE_IS_INCOME + "='" + isIncome
                + "' AND " + EXPENSE_DATE + "<='" + GlobalConfig.getCurrentDate() + "'";


        // add ACTUAL selected account
        if (accountId != -1) {
            // An accountId of -1 means every account; any other value limits the sums to that
            // single account.
            query += " AND " + EXPENSE_ACCOUNT_ID + " IN (" + accountId + ")";
        }
        query += " GROUP BY " + EXPENSE_MONTH + " ORDER BY " + EXPENSE_MONTH + " DESC";

        return mDb.rawQuery(query, new String[]{startMon, currMon});
    }

    public Cursor fetchLast7DaysData(String startDate, String endDate, int accountId) {

        // Daily expense totals only, since the flag is fixed at 0; days with no spending are
        // absent, so a seven-day range can return fewer than seven rows.
        String query = "SELECT " + EXPENSE_DATE + ",SUM(" + EXPENSE_AMOUNT + ") FROM " + TRANSACTION_TABLE
                + " WHERE " + EXPENSE_DATE + ">=?"
                + " AND " + EXPENSE_DATE + "<=?"
                + " AND " + EXPENSE_DATE + "<='" + GlobalConfig.getCurrentDate()
                + "' AND " + EXPENSE_IS_INCOME + "=0";

        // add ACTUAL selected account
        if (accountId != -1) {
            query += " AND " + EXPENSE_ACCOUNT_ID + " IN (" + accountId + ")";
        }

        query += " GROUP BY " + EXPENSE_DATE + " ORDER BY " + EXPENSE_DATE + " DESC";

        return mDb.rawQuery(query, new String[]{startDate, endDate});
    }

    public Cursor fetchPayVSRecReport(String startDate, String endDate, int accountId) {
        // Up to two rows, the summed amount for each income flag over an inclusive date range
        // capped at today.
        String query = "SELECT " + EXPENSE_IS_INCOME + ",SUM(" + EXPENSE_AMOUNT + ") FROM " + TRANSACTION_TABLE
                + " WHERE " + EXPENSE_DATE + ">=?"
                + " AND " + EXPENSE_DATE + "<=?"
                + " AND " + EXPENSE_DATE + "<='" + GlobalConfig.getCurrentDate() + "'";


        // add ACTUAL selected account
        if (accountId != -1) {
            query += " AND " + EXPENSE_ACCOUNT_ID + " IN (" + accountId + ")";
        }

        query += " GROUP BY " + EXPENSE_IS_INCOME;

        return mDb.rawQuery(query, new String[]{startDate, endDate});
    }

    public Cursor fetchMonthlyCategoryReport(int isIncome, String startDate, String endDate, int accountId, boolean groupByCat) {
        // Totals one income flag per category or per payee over an inclusive date range, largest
        // total first. Transactions whose category is missing still appear through the LEFT JOIN,
        // with NULL name and colour.
        String query = "SELECT cat." + CATEGORY_NAME
                + ",cat." + CATEGORY_COLOR
                + ",exp." + EXPENSE_CATEGORY_ID
                + ",SUM(exp." + EXPENSE_AMOUNT + ")"
                + ",exp." + EXPENSE_PAYEE_NAME

                + " FROM " + TRANSACTION_TABLE + " AS exp"
                + " LEFT JOIN " + CATEGORY_TABLE + " AS cat"
                + " ON exp." + EXPENSE_CATEGORY_ID + " = cat." + CATEGORY_ID
                + " WHERE exp." + EXPENSE_DATE + ">=? and exp." + EXPENSE_DATE + "<=?"
                + " and " + EXPENSE_IS_INCOME + "='" + isIncome + "'"
                + " AND " + EXPENSE_DATE + "<='" + GlobalConfig.getCurrentDate() + "'";

        // add ACTUAL selected account
        if (accountId != -1) {
            query += " AND " + EXPENSE_ACCOUNT_ID + " IN (" + accountId + ")";
        }

        // When grouped by payee, the category name, colour and id in each row come from one of
        // that payee's rows, chosen by SQLite.
        if (groupByCat) {
            query += " GROUP BY exp." + EXPENSE_CATEGORY_ID;
        } else {
            query += " GROUP BY exp." + EXPENSE_PAYEE_NAME;
        }

        query += " ORDER BY SUM(exp." + EXPENSE_AMOUNT + ") DESC";  // in descending order of total amount for each cat/payer

        return mDb.rawQuery(query, new String[]{startDate, endDate});
    }

    /**
     * Splits a comma separated id list, trimming spaces and dropping empty parts; for example "3,
     * 7,,9" becomes the three ids 3, 7 and 9. rowIds must not be null.
     */
    private static String[] splitIds(String rowIds) {
        List<String> ids = new ArrayList<String>();
        for (String part : rowIds.split(",")) {
            String trimmed = part.trim();
            if (trimmed.length() > 0) ids.add(trimmed);
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Produces one question mark per id, comma separated, so placeholders(3) gives "?,?,?",
     * matching the array from splitIds.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Doubles each single quote so the text can be placed inside a quoted SQL literal, for example
     * a'b becomes a''b; null comes back unchanged.
     */
    private String replaceQuotas(String str) {
        if (str != null)
            return str.contains("'") ? str.replaceAll("'", "''") : str;
        return str;
    }

    /**
     * Applies one bulk action to the listed transactions: 0 marks them cleared, 1 uncleared, 2
     * deletes them and 3 moves them to accId. Any other code changes nothing and returns false.
     */
    public boolean doCheckOptions(String rowIds, int accId, int whatdo) {

        boolean returnVal = true;

        ContentValues initialValues = new ContentValues();

        //rowIds is a comma separated list of ids, applied through an IN clause
        String[] ids = splitIds(rowIds);
        // Every id is a bound argument in the IN list; when the list is empty the clause matches
        // no row and the result is false.
        String query = EXPENSE_ID + " IN (" + placeholders(ids.length) + ")";

        if (whatdo == 0) { // clear
            initialValues.put(EXPENSE_IS_CLEARED, 1);
            if (mDb.update(TRANSACTION_TABLE, initialValues, query, ids) <= 0) returnVal = false;

        } else if (whatdo == 1) { // UN-clear
            initialValues.put(EXPENSE_IS_CLEARED, 0);
            if (mDb.update(TRANSACTION_TABLE, initialValues, query, ids) <= 0) returnVal = false;

        } else if (whatdo == 2) { // delete
            int length = mDb.delete(TRANSACTION_TABLE, query, ids);
            if (length <= 0) returnVal = false;

        } else if (whatdo == 3) { // move to
            initialValues.put(EXPENSE_ACCOUNT_ID, accId);
            if (mDb.update(TRANSACTION_TABLE, initialValues, query, ids) <= 0) returnVal = false;
        } else {
            returnVal = false;
        }

        // True when at least one row was affected, even if some of the listed ids did not exist.
        return returnVal;
    }

    /**
     * The same bulk actions for transfers, limited to codes 0 to 2; code 3 and above returns false
     * without changes.
     */
    public boolean doCheckOptionsTransfer(String rowIds, int accId, int whatdo) {

        boolean returnVal = true;

        ContentValues initialValues = new ContentValues();

        //rowIds is a comma separated list of ids, applied through an IN clause
        String[] ids = splitIds(rowIds);
        // Built the same way as in doCheckOptions, with one bound placeholder per id in the
        // transfer id list.
        String query = TRANSFER_ID + " IN (" + placeholders(ids.length) + ")";

        if (whatdo == 0) { // clear
            initialValues.put(TRANSFER_IS_CLEARED, 1);
            if (mDb.update(TRANSFER_TABLE, initialValues, query, ids) <= 0) returnVal = false;

        } else if (whatdo == 1) { // UN-clear
            initialValues.put(TRANSFER_IS_CLEARED, 0);
            if (mDb.update(TRANSFER_TABLE, initialValues, query, ids) <= 0) returnVal = false;

        } else if (whatdo == 2) { // delete
            int length = mDb.delete(TRANSFER_TABLE, query, ids);
            if (length <= 0) returnVal = false;

        } else {
            returnVal = false;
        }

        return returnVal;

    }

}
