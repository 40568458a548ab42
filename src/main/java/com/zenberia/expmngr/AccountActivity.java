/*
 * Shows every account with its computed balance and lets the user open, pick, close, reopen,
 * reorder or act on one. Each onResume starts showAccountListAsync. It clears the shared arrList
 * and totals on the UI thread, fills arrList in the background through fetchAccounts, then calls
 * showAccountsList to rebuild the rows. showAccountRow draws active accounts first through
 * runAccountArrayList, holds closed ones back in closedAccList to append after them, and adds only
 * active rows into the totals. The intent extras FROM_TRANSACTION and ACC_FOR_CAL turn the screen
 * into a picker that returns or forwards the tapped account instead of opening its ledger.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AccountActivity extends AppCompatActivity {
    /**
     * Every query goes through this helper; it is opened in onCreate or onResume and closed and
     * nulled in onDestroy.
     */
    ExpensoDB mDbHelper;
    /**
     * All accounts, active and closed, in the order the cursor returns them; cleared in
     * onPreExecute before each reload and filled by fetchAccounts.
     */
    private ArrayList<AccountDataHolder> arrList;
    /**
     * The closed subset of arrList, rebuilt on each render by showAccountRow;
     * getActiveAccountsForSwapPos relies on its size to count active accounts.
     */
    private ArrayList<AccountDataHolder> closedAccList;
    AccountDataHolder accountDataHolder;
    ProgressBar progressBar;
    /**
     * Sum of current balances of active rows only; reset to 0 before each render and added to in
     * runAccountArrayList.
     */
    float allAccTotal;
    /**
     * Sum of transfer plus initial balance of active accounts, stored in preferences under
     * GlobalConfig.TRANS_INITIAL_BAL by showAccountsList.
     */
    float allTransferAndInitialTotal;
    /**
     * Passed to GlobalConfig.getNegativeFormat whenever a negative amount is shown; read from
     * "NegativeAmountFormat" with default 0.
     */
    int amountFormatType;
    int displayHeight;
    LinearLayout rowLay;
    /**
     * Parallel arrays filled by getActiveAccountsForSwapPos: the same index gives the name, id and
     * order of one swap candidate.
     */
    String[] movePosAccArr;
    int[] movePosAccId;
    int[] movePosAccOrder;
    int flag = -1;

    /**
     * Sets up the helper, preferences, a hidden spinner and the add button; the rows are loaded
     * later by onResume, which runs after onCreate.
     */
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_list);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // onResume builds a helper only when this one is null, so the helper opened here serves
        // until onDestroy.
        if (mDbHelper == null) {
            mDbHelper = new ExpensoDB(this);
        }
        mDbHelper.open();

        // GlobalConfig.settings is shared static state; THEME and HIDE_CLOSED_ACCOUNT are read
        // from it and TRANS_INITIAL_BAL is written through it, so it must be set before the first
        // load in onResume.
        GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
        amountFormatType = GlobalConfig.settings.getInt("NegativeAmountFormat", 0);
        displayHeight = GlobalConfig.getDisplayHeight(this);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.list_layout);
        // The spinner is added in code, 100 by 100 pixels and centred, and stays hidden until
        // onPreExecute shows it.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, params);
        progressBar.setVisibility(View.GONE);

        arrList = new ArrayList<>();
        closedAccList = new ArrayList<>();

        rowLay = (LinearLayout) findViewById(R.id.acc_row);
        TextView titleTV = (TextView) findViewById(R.id.allaccText);

        Button addAccBtn = (Button) findViewById(R.id.add);
        // Calendar picking mode allows no new accounts, so the add button goes and the title
        // changes.
        if (getIntent().getBooleanExtra("ACC_FOR_CAL", false)) {
            addAccBtn.setVisibility(View.GONE);
            titleTV.setText(R.string.calendar);
        }

        // The cast requires the button's layout background to be a GradientDrawable; only its fill
        // colour is changed.
        GradientDrawable drawable = (GradientDrawable) addAccBtn.getBackground();

        drawable.setColor(Color.parseColor("#72c0ec"));

        // Opens AddAccountPopup in create mode; a new account shows up because onResume reloads
        // the list on return.
        addAccBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AccountActivity.this, AddAccountPopup.class);
                intent.putExtra("ACC_UPDATE", false);
                startActivity(intent);
            }
        });
    }

    /**
     * Redraws rows from arrList as it stands, without reading the database; called after each
     * background load and after every close/reopen toggle. When arrList is empty, showAccountRow
     * is skipped and the totals shown and stored are the zeros set by onPreExecute.
     */
    private void showAccountsList() {
        if (rowLay != null) {
            rowLay.removeAllViews();
        }

        TextView allAccTotalTV = (TextView) findViewById(R.id.allaccTotal);
        final TextView noAccountsTV = (TextView) findViewById(R.id.no_acc_tv);
        if (arrList == null || arrList.size() == 0) {
            noAccountsTV.setVisibility(View.VISIBLE);
        } else {
            noAccountsTV.setVisibility(View.GONE);
            showAccountRow();
        }
        // Calendar mode hides the total. Otherwise a negative total such as -1500 is passed as its
        // absolute value 1500 and wrapped by getNegativeFormat using amountFormatType.
        if (getIntent().getBooleanExtra("ACC_FOR_CAL", false)) {
            allAccTotalTV.setVisibility(View.GONE);
        } else if (allAccTotal < 0) {
            allAccTotalTV.setText(GlobalConfig.getNegativeFormat(GlobalConfig.getThousandComma(Math.abs(allAccTotal)), amountFormatType));
        } else {
            allAccTotalTV.setText(GlobalConfig.getThousandComma(Math.abs(allAccTotal)));
        }
        // store initial + transfer balance of all active accounts
        SharedPreferences.Editor edit = GlobalConfig.settings.edit();
        // commit writes synchronously, so the value is stored by the time this method returns.
        edit.putFloat(GlobalConfig.TRANS_INITIAL_BAL, allTransferAndInitialTotal);
        edit.commit();
    }

    /**
     * Runs on the background thread and appends to arrList, which onPreExecute has already
     * cleared. Each account row costs three more queries: two transfer sums and one ledger sum.
     * Example: initial 1000, ledger income 300 and expense 500 (-200), transfers in 150 and out 50
     * (+100) give a balance of 900.
     */
    private void fetchAccounts() {
        Cursor cur = mDbHelper.fetchAccounts(-1);
        // An empty cursor leaves arrList empty, so showAccountsList shows the no-accounts message.
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                AccountDataHolder dataHolder = new AccountDataHolder();

                dataHolder.setAccountId(cur.getInt(cur.getColumnIndexOrThrow("acc_id")));
                dataHolder.setAccountName(cur.getString(cur.getColumnIndexOrThrow("acc_name")));
                dataHolder.setAccountInitialBalance(cur.getFloat(cur.getColumnIndexOrThrow("acc_initial")));
                dataHolder.setAccountOrder(cur.getInt(cur.getColumnIndexOrThrow("acc_order")));
                dataHolder.setAccountIsClosed(cur.getInt(cur.getColumnIndexOrThrow("acc_is_closed")));
                dataHolder.setAccColor(cur.getString(cur.getColumnIndexOrThrow("acc_color")));
                dataHolder.setAccIsCredit(cur.getInt(cur.getColumnIndexOrThrow("acc_is_credit")));
                dataHolder.setAccMinBal(cur.getFloat(cur.getColumnIndexOrThrow("acc_min_limit")));
                // incoming transfers minus outgoing transfers
                dataHolder.setTransferBalance(fetchFromToTransferBalance(dataHolder.getAccountId(), false) -
                        fetchFromToTransferBalance(dataHolder.getAccountId(), true));
                dataHolder.setAccountBalance(dataHolder.getAccountInitialBalance()
                        + fetchLedgerBalance(dataHolder.getAccountId()) + dataHolder.getTransferBalance());
                arrList.add(dataHolder);
            }
        }
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Expects at most one row per type, with the sum in column 0; if a type repeats, the last row
     * wins, and a missing type counts as 0. Example: rows (500, 0) and (300, 1) return 300 - 500 =
     * -200.
     */
    private float fetchLedgerBalance(int accId) {
        Cursor cur = mDbHelper.fetchLedgerBalance(accId, null);
        float expenseSum = 0, incomeSum = 0;
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                // column 1: 0 = expense, 1 = income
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
     * With fromAcc true this sums transfers out of the account, and with false transfers into it;
     * fetchAccounts subtracts the first from the second. Returns column 0 of the last row, or 0
     * when the cursor is empty.
     */
    private float fetchFromToTransferBalance(int accId, boolean fromAcc) {
        Cursor cur = mDbHelper.fetchSumFromToTransfer(accId, fromAcc, null, null);
        float transAmount = 0;
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                transAmount = cur.getFloat(0);
            }
        }
        if (cur != null) {
            cur.close();
        }
        return transAmount;
    }

    /**
     * Builds one row for entry i of the given list, either arrList or closedAccList, and appends
     * it to rowLay with a 1 pixel divider. Active rows add to both totals and get click handlers;
     * closed rows are struck through and have no handlers.
     */
    private void runAccountArrayList(LayoutInflater inflater, ArrayList<AccountDataHolder> arrList, final int i) {
        final View listrowView = inflater.inflate(R.layout.account_row, null);

        final TextView accName = (TextView) listrowView.findViewById(R.id.accName);
        final TextView accountBal = (TextView) listrowView.findViewById(R.id.amount);
        final CheckBox checkBtn = (CheckBox) listrowView.findViewById(R.id.checkBtn);
        final ImageButton accOptionBtn = (ImageButton) listrowView.findViewById(R.id.accountOptionBtn);

        // The credit bar appears only for credit accounts with a positive limit, which is held in
        // accMinBal.
        if (arrList.get(i).getAccIsCredit() == 1 && arrList.get(i).getAccMinBal() > 0) {
            RelativeLayout creditSeekLay = (RelativeLayout) listrowView.findViewById(R.id.creditLimitLay);
            TextView spentTV = (TextView) listrowView.findViewById(R.id.spentTV);
            TextView limitTV = (TextView) listrowView.findViewById(R.id.limitTV);
            SeekBar seekbar = (SeekBar) listrowView.findViewById(R.id.seek);
            creditSeekLay.setVisibility(View.VISIBLE);

            // adding balance to credit limit
            float val = arrList.get(i).getAccMinBal() + arrList.get(i).getAccountBalance();
            if (val > arrList.get(i).getAccMinBal()) { // positive balance, credit not spent
                val = arrList.get(i).getAccMinBal();
            }

            // Example: limit 1000 and balance -300 give val 700; balance +200 gives 1200, capped
            // to 1000 above.
            spentTV.setText(GlobalConfig.getThousandComma(val));
            limitTV.setText(GlobalConfig.getThousandComma(arrList.get(i).getAccMinBal()));
            float progress = 0;
            try {
                // Example: balance -300 and limit 1000 give progress 30. A positive balance also
                // yields a value here, but it only sets the bar when the balance is negative.
                progress = (Math.abs(arrList.get(i).getAccountBalance()) / arrList.get(i).getAccMinBal()) * 100;
            } catch (Exception ignored) {
            }

            // A zero-size thumb hides the drag handle, so the bar reads as a plain fill gauge.
            ShapeDrawable thumb = new ShapeDrawable(new RectShape());
            thumb.setIntrinsicHeight(0);
            thumb.setIntrinsicWidth(0);
            seekbar.setThumb(thumb);

            // The tint comes from the 20-point band of the rounded progress; 30 falls in the
            // second band.
            setProgressBarColor(seekbar, Color.parseColor(getColorValue(Math.round(progress))));
            // seek bar is display only, swallow touches
            seekbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Integer percentage of the screen height, e.g. 1920 pixels gives 3840 / 100 = 38
            // pixels.
            int seekbarHeight = (2 * displayHeight) / 100;
            seekbar.getLayoutParams().height = seekbarHeight;

            // SeekBar clamps a progress above its max, so a debt beyond the limit shows as a full
            // bar.
            if (arrList.get(i).getAccountBalance() < 0) {
                seekbar.setProgress(Math.round(progress));
            }

        }

        // only account selection is possible when picking an account
        if (getIntent().getBooleanExtra("FROM_TRANSACTION", false) || getIntent().getBooleanExtra("ACC_FOR_CAL", false)) {
            accOptionBtn.setVisibility(View.GONE);
            accountBal.setVisibility(View.GONE);
            checkBtn.setVisibility(View.GONE);
        }
        // setChecked here runs before the listener is attached further down, so setting the
        // initial state never writes to the database or triggers a redraw.
        if (arrList.get(i).getAccountIsClosed() == 1) {
            checkBtn.setChecked(false);
            accName.setPaintFlags(accName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            accountBal.setPaintFlags(accountBal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // The grey closed background applies only when THEME is 0.
            if (GlobalConfig.settings.getInt("THEME", 0) == 0) {
                listrowView.setBackgroundColor(Color.parseColor("#E5E5E5"));
            }
            accOptionBtn.setOnClickListener(null);
            listrowView.setOnClickListener(null);
        } else {
            checkBtn.setChecked(true);
            accName.setPaintFlags(accName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            accountBal.setPaintFlags(accountBal.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            clickAccOptionBtn(accOptionBtn, listrowView);
            clickListRow(listrowView);
            // Only active rows add to the totals; showAccountRow zeroes them first, so each render
            // sums afresh.
            allAccTotal += arrList.get(i).getAccountBalance();
            allTransferAndInitialTotal += (arrList.get(i).getTransferBalance() + arrList.get(i).getAccountInitialBalance());
        }

        // Toggling writes the closed flag, then showAccountsList removes every row and rebuilds
        // from arrList. The account moves between the active and closed sections and the totals
        // are recomputed, so the view changes made just before are discarded along with this row.
        checkBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    accName.setPaintFlags(accName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    accountBal.setPaintFlags(accountBal.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    listrowView.setBackgroundColor(Color.WHITE);
                    clickAccOptionBtn(accOptionBtn, listrowView);
                    clickListRow(listrowView);

                    // The holder comes from the tag set below; by the time a click fires, the tag
                    // is always set.
                    AccountDataHolder data = (AccountDataHolder) checkBtn.getTag();
                    data.setAccountIsClosed(0);
                    mDbHelper.setAccountClosedOrNot(data.getAccountId(), 0);
                    showAccountsList(); // update list

                } else {
                    accName.setPaintFlags(accName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    accountBal.setPaintFlags(accountBal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    if (GlobalConfig.settings.getInt("THEME", 0) == 0) {
                        listrowView.setBackgroundColor(Color.parseColor("#E5E5E5"));
                    }
                    accOptionBtn.setOnClickListener(null);
                    listrowView.setOnClickListener(null);

                    final AccountDataHolder data = (AccountDataHolder) checkBtn.getTag();
                    data.setAccountIsClosed(1);
                    mDbHelper.setAccountClosedOrNot(data.getAccountId(), 1);
                    showAccountsList(); // update list
                }
            }
        });

        accName.setText(arrList.get(i).getAccountName());
        float bal = (arrList.get(i).getAccountBalance());
        // Zero counts as positive and is shown in the positive colour.
        if (bal >= 0) {
            accountBal.setTextColor(Color.parseColor("#007F00"));
            accountBal.setText(GlobalConfig.getThousandComma(bal));
        } else {
            accountBal.setText(GlobalConfig.getNegativeFormat(GlobalConfig.getThousandComma(Math.abs(bal)), amountFormatType));
            accountBal.setTextColor(Color.RED);
        }

        listrowView.setTag(arrList.get(i)); // required in '...btn' & on row click listener
        // The check box needs its own tag because the toggle listener reads the holder from the
        // box, not the row.
        checkBtn.setTag(arrList.get(i));
        rowLay.addView(listrowView);
        // A 1 pixel-high full-width view serves as the divider under each row.
        View hRow = (new View(this));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        hRow.setLayoutParams(params);
        hRow.setPadding(5, 5, 5, 5);
        hRow.setBackgroundColor(Color.parseColor("#e7e7e7"));
        rowLay.addView(hRow);
    }

    /**
     * Resets both totals and splits arrList: active accounts are drawn during the loop in list
     * order, and closed ones are gathered and drawn afterwards.
     */
    private void showAccountRow() {
        allAccTotal = 0;
        allTransferAndInitialTotal = 0;
        LayoutInflater inflater = LayoutInflater.from(this);

        if (closedAccList != null) {
            closedAccList.clear();
        }

        if (arrList != null && arrList.size() > 0) {
            for (int i = 0; i < arrList.size(); i++) {
                if ((arrList.get(i)).getAccountIsClosed() == 1) {
                    closedAccList.add(arrList.get(i));
                } else {
                    runAccountArrayList(inflater, arrList, i);
                }
            }
        }
        // closed accounts are listed after the active ones unless hidden
        if (GlobalConfig.settings.getBoolean("HIDE_CLOSED_ACCOUNT", false) == false && closedAccList != null && closedAccList.size() > 0) {
            for (int i = 0; i < closedAccList.size(); i++) {
                runAccountArrayList(inflater, closedAccList, i);
            }
        }
    }

    /**
     * The holder is read from the row tag at click time, not captured when the listener is set.
     */
    private void clickAccOptionBtn(final ImageButton accOptionBtn, final View listrowView) {
        accOptionBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountDataHolder accDataHolder = (AccountDataHolder) listrowView.getTag();
                showDialogForAccountOption(accDataHolder);
            }
        });
    }

    /**
     * In FROM_TRANSACTION mode the account goes back to the caller as the result. In ACC_FOR_CAL
     * mode it is forwarded to CalendarActivity and this screen finishes. Otherwise ListActivity
     * opens on top. ACC_BAL always carries the initial balance; ACC_CURRENT_BAL carries the
     * computed one.
     */
    private void clickListRow(final View listrowView) {
        listrowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountDataHolder accData = (AccountDataHolder) listrowView.getTag();
                Intent intent = new Intent();
                intent.putExtra("ACC_ID", accData.getAccountId());
                intent.putExtra("ACC_NAME", accData.getAccountName());
                intent.putExtra("ACC_COLOR", accData.getAccColor());

                if (getIntent().getBooleanExtra("FROM_TRANSACTION", false)) {
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (getIntent().getBooleanExtra("ACC_FOR_CAL", false)) {
                    intent.putExtra("ACC_BAL", accData.getAccountInitialBalance());
                    intent.setClass(AccountActivity.this, CalendarActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    intent.setClass(AccountActivity.this, ListActivity.class);
                    intent.putExtra("ACC_BAL", accData.getAccountInitialBalance());
                    intent.putExtra("ACC_CURRENT_BAL", accData.getAccountBalance());
                    intent.putExtra("ACC_MIN_BAL", accData.getAccMinBal());
                    intent.putExtra("ACC_IS_CREDIT", accData.getAccIsCredit());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDbHelper == null) {
            mDbHelper = new ExpensoDB(this);
            mDbHelper.open();
        }
        // The string argument is ignored by doInBackground.
        new showAccountListAsync().execute("");
    }

    /**
     * The item index selects the switch case, so the order of optionArr must match cases 0 to 5.
     */
    private void showDialogForAccountOption(final AccountDataHolder accData) {
        final String[] optionArr = {getString(R.string.add_exp), getString(R.string.add_income),
                getString(R.string.edit) + "/" + getString(R.string.delete_acc),
                getString(R.string.trans_to), getString(R.string.trans_from),
                getString(R.string.move_pos)};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(accData.getAccountName());
        builder.setCancelable(true).setItems(optionArr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        Intent expIntent = new Intent(AccountActivity.this,
                                AddTransaction.class);
                        // IS_INCOME 0 opens AddTransaction for an expense and 1 for an income,
                        // matching the first two option labels.
                        expIntent.putExtra("IS_INCOME", 0);
                        expIntent.putExtra("ACC_ID", accData.getAccountId());
                        expIntent.putExtra("ACC_NAME", accData.getAccountName());
                        expIntent.putExtra("ACC_COLOR", accData.getAccColor());
                        expIntent.putExtra("from_specific_acc", true);
                        startActivity(expIntent);
                        break;
                    }
                    case 1: {
                        Intent incomeIntent = new Intent(AccountActivity.this,
                                AddTransaction.class);
                        incomeIntent.putExtra("IS_INCOME", 1);
                        incomeIntent.putExtra("ACC_ID", accData.getAccountId());
                        incomeIntent.putExtra("ACC_NAME", accData.getAccountName());
                        incomeIntent.putExtra("ACC_COLOR", accData.getAccColor());
                        incomeIntent.putExtra("from_specific_acc", true);
                        startActivity(incomeIntent);
                        break;
                    }
                    case 2: {
                        Intent editIntent = new Intent(AccountActivity.this, AddAccountPopup.class);
                        editIntent.putExtra("ACC_ID", accData.getAccountId());
                        editIntent.putExtra("ACC_NAME", accData.getAccountName());
                        editIntent.putExtra("ACC_BAL", accData.getAccountInitialBalance());
                        editIntent.putExtra("ACC_CURRENT_BAL", accData.getAccountBalance());
                        editIntent.putExtra("ACC_MIN_BAL", accData.getAccMinBal());
                        editIntent.putExtra("ACC_IS_CREDIT", accData.getAccIsCredit());
                        editIntent.putExtra("ACC_COLOR", accData.getAccColor());
                        editIntent.putExtra("ACC_UPDATE", true);
                        startActivity(editIntent);
                        break;
                    }
                    // Case 3 passes this account as the transfer source; case 4 passes it as the
                    // destination.
                    case 3: {
                        Intent transferTo = new Intent(AccountActivity.this, AccountTransfer.class);
                        transferTo.putExtra("TRANS_FROM_ACC_ID", accData.getAccountId());
                        transferTo.putExtra("TRANS_FROM_ACC_NAME", accData.getAccountName());
                        transferTo.putExtra("ACC_COLOR", accData.getAccColor());
                        startActivity(transferTo);
                        break;
                    }
                    case 4: {
                        Intent transferFrom = new Intent(AccountActivity.this, AccountTransfer.class);
                        transferFrom.putExtra("TRANS_TO_ACC_ID", accData.getAccountId());
                        transferFrom.putExtra("TRANS_TO_ACC_NAME", accData.getAccountName());
                        transferFrom.putExtra("ACC_COLOR", accData.getAccColor());
                        startActivity(transferFrom);
                        break;
                    }
                    case 5: {
                        // A null name array means there is no other active account to swap with,
                        // so a toast is shown instead of the dialog.
                        getActiveAccountsForSwapPos(accData.getAccountId());
                        if (movePosAccArr != null && movePosAccArr.length > 0) {
                            new AlertDialog.Builder(AccountActivity.this)
                                    .setTitle(getString(R.string.swap_with))
                                    .setSingleChoiceItems(movePosAccArr, -1, null)
                                    .setCancelable(true)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The checked position indexes all three parallel
                                            // arrays at once.
                                            int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                            // OK with no account picked leaves the order as it is.
                                            if (pos < 0)
                                                return;
                                            // The two order values are swapped: if A has order 2
                                            // and B has order 5, A gets 5 and B gets 2. The reload
                                            // then rereads the accounts.
                                            mDbHelper.updateAccountOrder(accData.getAccountId(), movePosAccOrder[pos]);
                                            mDbHelper.updateAccountOrder(movePosAccId[pos], accData.getAccountOrder());
                                            // update list
                                            new showAccountListAsync().execute("");
                                        }
                                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else {
                            Toast.makeText(AccountActivity.this, getString(R.string.atleast_2_active_acc), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }).
                setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Candidate count is all accounts minus closed ones minus the selected one; e.g. 5 accounts
     * with 2 closed give 2. It relies on closedAccList from the last render and on the selected
     * account being active, since only active rows get the option button. With no candidates the
     * name array is nulled, which the caller checks.
     */
    private void getActiveAccountsForSwapPos(int accId) {
        int j = 0;
        if (arrList != null && arrList.size() > 0) {
            int size;
            if (closedAccList != null && closedAccList.size() > 0) {
                size = arrList.size() - closedAccList.size() - 1; // -1 for the selected account
            } else {
                size = arrList.size() - 1; // -1 for the selected account
            }
            if (size > 0) {
                movePosAccArr = new String[size];
                movePosAccId = new int[size];
                movePosAccOrder = new int[size];
            } else {
                movePosAccArr = null;
            }
            for (int i = 0; i < arrList.size(); i++) {
                if (arrList.get(i).getAccountId() != accId && arrList.get(i).getAccountIsClosed() == 0) {
                    movePosAccArr[j] = arrList.get(i).getAccountName();
                    movePosAccId[j] = arrList.get(i).getAccountId();
                    movePosAccOrder[j] = arrList.get(i).getAccountOrder();
                    j++;
                }
            }
        }
    }

    /**
     * Holds one account's database values plus the derived transferBalance and accountBalance; the
     * closed and credit fields are 0/1 flags.
     */
    private class AccountDataHolder {
        int accountId;
        String accountName;
        float accountInitialBalance;
        float accountBalance;
        int accountOrder;
        int accountIsClosed;
        float transferBalance;
        String accColor;
        /**
         * For credit accounts this is the credit limit used by the seek bar.
         */
        float accMinBal;
        int accIsCredit;

        public float getAccMinBal() {
            return accMinBal;
        }

        public void setAccMinBal(float accMinBal) {
            this.accMinBal = accMinBal;
        }

        public int getAccIsCredit() {
            return accIsCredit;
        }

        public void setAccIsCredit(int isCredit) {
            this.accIsCredit = isCredit;
        }

        public String getAccColor() {
            return accColor;
        }

        public void setAccColor(String accColor) {
            this.accColor = accColor;
        }

        public float getTransferBalance() {
            return transferBalance;
        }

        public void setTransferBalance(float transferBalance) {
            this.transferBalance = transferBalance;
        }

        public int getAccountIsClosed() {
            return accountIsClosed;
        }

        public void setAccountIsClosed(int accountIsClosed) {
            this.accountIsClosed = accountIsClosed;
        }

        public int getAccountOrder() {
            return accountOrder;
        }

        public void setAccountOrder(int accountOrder) {
            this.accountOrder = accountOrder;
        }

        public float getAccountBalance() {
            return accountBalance;
        }

        public void setAccountBalance(float accountBalance) {
            this.accountBalance = accountBalance;
        }

        public int getAccountId() {
            return accountId;
        }

        public void setAccountId(int accountId) {
            this.accountId = accountId;
        }

        public String getAccountName() {
            return accountName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public float getAccountInitialBalance() {
            return accountInitialBalance;
        }

        public void setAccountInitialBalance(float accountInitialBalance) {
            this.accountInitialBalance = accountInitialBalance;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * One load cycle: clear on the UI thread, fetch in the background, render on the UI thread.
     * Each run starts from empty, so it can be re-executed after reorders.
     */
    class showAccountListAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background fetch, so the list and totals start
            // empty each time. The old rows go too, so none of them is toggled while it fills.
            progressBar.setVisibility(View.VISIBLE);
            allAccTotal = 0;
            allTransferAndInitialTotal = 0;
            if (arrList != null) {
                arrList.clear();
            }
            if (rowLay != null) {
                rowLay.removeAllViews();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                fetchAccounts();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            showAccountsList();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Assumes the bar's progress drawable is a LayerDrawable with a ClipDrawable progress layer.
     * SRC_IN tints only that layer, leaving the track as it is.
     */
    private void setProgressBarColor(SeekBar seakBar, int newColor) {
        ClipDrawable progress = (ClipDrawable) ((LayerDrawable) seakBar.getProgressDrawable())
                .findDrawableByLayerId(android.R.id.progress);
        progress.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Bands are 20 points wide with inclusive upper bounds: 0–20, 21–40, 41–60, 61–80 and 81–100.
     * Anything over 100, a debt beyond the limit, gets the last colour. Example: 30 gives the
     * second value and 120 the final one.
     */
    private String getColorValue(int progress) {
        if (progress <= 20) {
            return "#FFF6B2";
        } else if (progress <= 40) {
            return "#FFF391";
        } else if (progress <= 60) {
            return "#FFC266";
        } else if (progress <= 80) {
            return "#FF9900";
        } else if (progress <= 100) {
            return "#FF6600";
        }
        return "#F03030";
    }
}
