/*
 * Shows the user's accounts in a dialog with balances computed from the database, so one can be
 * picked. onResume starts a showAccountListAsync task that fills arrList off the UI thread through
 * fetchAccounts and its two query helpers. The task's onPostExecute then renders the rows through
 * showAccountsList, showAccountRow and runAccountArrayList, which also build two running totals.
 * Tapping an open account either opens CalendarActivity or hands the choice to the host activity
 * through OnDataPassAcc, and then closes the dialog.
 */
package com.zenberia.expmngr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Must be attached to an activity that implements OnDataPassAcc, and must be created through
 * newInstance so that getArguments is non-null when a row is tapped.
 */
public class AccountFragment extends DialogFragment {

	View rootView;
	LinearLayout rowLay;

	ExpensoDB mDbHelper;

	/**
	 * Created in onCreateView and centred over the list. It is visible only while a load runs.
	 */
	ProgressBar progressBar;
	// The load that is running, if any.
	showAccountListAsync loadTask;
	/**
	 * Used only to size the credit bar to 2% of the screen height.
	 */
	int displayHeight;
	private ArrayList<AccountDataHolder> arrList;

	/**
	 * Rebuilt on every render so that closed accounts are drawn after all open ones.
	 */
	private ArrayList<AccountDataHolder> closedAccList;

	/**
	 * Read from the "NegativeAmountFormat" preference and passed to getNegativeFormat for every
	 * negative amount.
	 */
	int amountFormatType;

	/**
	 * Sum of the computed balances of open accounts only. It is reset both in onPreExecute and at
	 * the start of showAccountRow.
	 */
	float allAccTotal;

	/**
	 * Sum of transfer balance plus initial balance over open accounts. showAccountsList stores it
	 * in preferences under TRANS_INITIAL_BAL.
	 */
	float allTransferAndInitialTotal;

	String[] movePosAccArr;
	int[] movePosAccOrder;
	int[] movePosAccId;

	int flag = -1;

	AccountDataHolder accountDataHolder;

	/**
	 * ACC_FOR_CAL chooses what a row tap does. ACC_FROM_TO is not read here; it is handed back
	 * unchanged to the host in onDataPassForAcc.
	 */
	public static AccountFragment newInstance(boolean accForCal,
			int accFromTo) {
		AccountFragment f = new AccountFragment();
		Bundle b = new Bundle();
		b.putBoolean("ACC_FOR_CAL", accForCal);
		b.putInt("ACC_FROM_TO", accFromTo);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.account_list, container, false);

		// The database stays open for the fragment's lifetime and is closed and nulled in
		// onDestroy.
		if (mDbHelper == null)
			mDbHelper = new ExpensoDB(getActivity());
		mDbHelper.open();

		// Assigns the shared GlobalConfig.settings, which the render methods read. This must
		// happen before the first load finishes.
		GlobalConfig.settings = getActivity().getSharedPreferences("myPref",
				Context.MODE_PRIVATE);
		amountFormatType = GlobalConfig.settings.getInt("NegativeAmountFormat",
				0);

		displayHeight = GlobalConfig.getDisplayHeight(getActivity());

		RelativeLayout layout = (RelativeLayout) rootView
				.findViewById(R.id.list_layout);
		progressBar = new ProgressBar(getActivity(), null,
				android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(progressBar, params);
		progressBar.setVisibility(View.GONE);

		arrList = new ArrayList<AccountDataHolder>();

		closedAccList = new ArrayList<AccountDataHolder>();

		rowLay = (LinearLayout) rootView.findViewById(R.id.acc_row);

		TextView titleTV = (TextView) rootView.findViewById(R.id.allaccText);

		Button addAccBtn = (Button) rootView.findViewById(R.id.add);
		titleTV.setText(R.string.select_acc);
		GradientDrawable drawable = (GradientDrawable) addAccBtn
				.getBackground();
		drawable.setColor(Color.parseColor("#72c0ec"));

		// The new account shows up because onResume starts a fresh load when this screen returns.
		addAccBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						AddAccountPopup.class);
				intent.putExtra("ACC_UPDATE", false);
				startActivity(intent);
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mDbHelper == null) {
			mDbHelper = new ExpensoDB(getActivity());
			mDbHelper.open();
		}
		// Each resume starts a load. onPreExecute merges overlapping loads into one.
		new showAccountListAsync().execute("");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A load still running then neither draws nor stores its totals.
		if (loadTask != null)
			loadTask.cancel(false);
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. With an empty list no rows are drawn, so the total
	 * shows the 0 set in onPreExecute and that 0 is also stored.
	 */
	private void showAccountsList() {
		if (rowLay != null)
			rowLay.removeAllViews();

		TextView allAccTotalTV = (TextView) rootView
				.findViewById(R.id.allaccTotal);

		TextView tv = (TextView) rootView.findViewById(R.id.no_acc_tv);
		if (arrList == null || arrList.size() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);

			showAccountRow();
		}

		// A negative total is formatted from its absolute value and then wrapped by
		// amountFormatType. For example, -1500 becomes getThousandComma(1500) passed to
		// getNegativeFormat.
		if (allAccTotal < 0) {
			allAccTotalTV
					.setText(GlobalConfig.getNegativeFormat(GlobalConfig
							.getThousandComma(Math.abs(allAccTotal)),
							amountFormatType));
		} else
			allAccTotalTV.setText(GlobalConfig.getThousandComma(Math
					.abs(allAccTotal)));

		SharedPreferences.Editor edit = GlobalConfig.settings.edit();
		edit.putFloat(GlobalConfig.TRANS_INITIAL_BAL,
				allTransferAndInitialTotal);
		edit.commit();
	}

	/**
	 * Draws open accounts in fetch order, then closed ones unless HIDE_CLOSED_ACCOUNT is true.
	 * Closed accounts never add to the totals, because runAccountArrayList adds only for open
	 * rows.
	 */
	private void showAccountRow() {
		allAccTotal = 0;
		allTransferAndInitialTotal = 0;

		LayoutInflater inflater = LayoutInflater.from(getActivity());

		if (closedAccList != null) {
			closedAccList.clear();
		}
		if (arrList != null && arrList.size() > 0) {
			for (int i = 0; i < arrList.size(); i++) {
				if (arrList.get(i).getAccountIsClosed() == 1) {
					closedAccList.add(arrList.get(i));
					continue;
				} else {
					runAccountArrayList(inflater, arrList, i);
				}
			}
		}

		if (GlobalConfig.settings.getBoolean("HIDE_CLOSED_ACCOUNT",
				false) == false) {
			if (closedAccList != null && closedAccList.size() > 0) {
				for (int i = 0; i < closedAccList.size(); i++) {
					runAccountArrayList(inflater, closedAccList, i);
				}
			}
		}
	}

	/**
	 * The arrList parameter hides the field and may be either arrList or closedAccList. Index i
	 * refers to that list.
	 */
	private void runAccountArrayList(LayoutInflater inflater,
			ArrayList<AccountDataHolder> arrList, int i) {
		View listrowView = inflater.inflate(R.layout.account_row, null);

		TextView accName = (TextView) listrowView.findViewById(R.id.accName);
		TextView accountBal = (TextView) listrowView.findViewById(R.id.amount);
		CheckBox checkBtn = (CheckBox) listrowView.findViewById(R.id.checkBtn);
		ImageButton accOptionBtn = (ImageButton) listrowView
				.findViewById(R.id.accountOptionBtn);

		// A usage bar is shown only for credit accounts with a positive limit.
		if ((arrList.get(i).getAccIsCredit() == 1)
				&& (arrList.get(i).getAccMinBal() > 0)) {
			RelativeLayout creditSeekLay = (RelativeLayout) listrowView
					.findViewById(R.id.creditLimitLay);
			TextView spentTV = (TextView) listrowView
					.findViewById(R.id.spentTV);
			TextView limitTV = (TextView) listrowView
					.findViewById(R.id.limitTV);
			SeekBar seekbar = (SeekBar) listrowView.findViewById(R.id.seek);

			creditSeekLay.setVisibility(View.VISIBLE);
			// The limit plus the balance, capped at the limit. With a limit of 1000 and a balance
			// of -300 this gives 700. A balance of +200 would give 1200, which is capped to 1000.
			float val = arrList.get(i).getAccMinBal()
					+ arrList.get(i).getAccountBalance();
			if (val > arrList.get(i).getAccMinBal())
				val = arrList.get(i).getAccMinBal();

			spentTV.setText(GlobalConfig.getThousandComma(val));
			limitTV.setText(GlobalConfig.getThousandComma(arrList.get(i)
					.getAccMinBal()));

			float progress = 0;
			try {
				// Percentage of the limit taken by the balance. A balance of -300 on a limit of
				// 1000 gives 30, which getColorValue maps to "#FFF391".
				progress = (Math.abs(arrList.get(i).getAccountBalance()) / arrList
						.get(i).getAccMinBal()) * 100;
			} catch (Exception e) {
			}
			// A zero-sized thumb hides the drag handle, so the SeekBar reads as a plain bar.
			ShapeDrawable thumb = new ShapeDrawable(new RectShape());
			thumb.setIntrinsicHeight(0);
			thumb.setIntrinsicWidth(0);
			seekbar.setThumb(thumb);

			// set progress bar color to seekbar
			setProgressBarColor(seekbar,
					Color.parseColor(getColorValue(Math.round(progress))));

			// Consuming every touch keeps the user from moving the bar.
			seekbar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			// For example, a 1920 px display gives 3840 / 100 = 38 px with integer division.
			int seekbarHeight = (displayHeight * 2) / 100;
			seekbar.getLayoutParams().height = seekbarHeight;

			// Only a negative balance moves the bar. A positive balance still sets the colour but
			// leaves the progress at 0.
			if (arrList.get(i).getAccountBalance() < 0)
				seekbar.setProgress(Math.round(progress));
		}

		// These three views are hidden on every row, although their text, colour and check state
		// are still set below.
		accOptionBtn.setVisibility(View.GONE);
		accountBal.setVisibility(View.GONE);
		checkBtn.setVisibility(View.GONE);

		// Closed rows are struck through and get no click handler, so they cannot be chosen. The
		// grey background applies only when THEME is 0.
		if (arrList.get(i).getAccountIsClosed() == 1) {
			// closed account
			checkBtn.setChecked(false);

			accName.setPaintFlags(accName.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			accountBal.setPaintFlags(accountBal.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);

			if (GlobalConfig.settings.getInt("THEME", 0) == 0) {
				listrowView.setBackgroundColor(Color.parseColor("#E5E5E5"));
			}

			accOptionBtn.setOnClickListener(null);
			listrowView.setOnClickListener(null);
		} else {
			checkBtn.setChecked(true);
			// Clearing the strike-through bit explicitly keeps an open row plain whatever flags
			// the inflated layout carries.
			accName.setPaintFlags(accName.getPaintFlags()
					& (~Paint.STRIKE_THRU_TEXT_FLAG));
			accountBal.setPaintFlags(accountBal.getPaintFlags()
					& (~Paint.STRIKE_THRU_TEXT_FLAG));

			clickListRow(listrowView);
			allAccTotal += arrList.get(i).getAccountBalance();
			allTransferAndInitialTotal += (arrList.get(i).getTransferBalance() + arrList
					.get(i).getAccountInitialBalance());
		}

		accName.setText(arrList.get(i).getAccountName());

		float bal = arrList.get(i).getAccountBalance();
		if (bal >= 0) {
			accountBal.setTextColor(Color.parseColor("#007F00"));
			accountBal.setText(GlobalConfig.getThousandComma(bal));
		} else {
			accountBal.setText(GlobalConfig.getNegativeFormat(
					GlobalConfig.getThousandComma(Math.abs(bal)),
					amountFormatType));
			accountBal.setTextColor(Color.RED);
		}

		// clickListRow reads this tag back when the row is tapped.
		listrowView.setTag(arrList.get(i));

		checkBtn.setTag(arrList.get(i));

		rowLay.addView(listrowView);

		// Adds a 1 px divider after every row.
		View hRow = new View(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		hRow.setLayoutParams(params);
		hRow.setPadding(5, 5, 5, 5);
		hRow.setBackgroundColor(Color.parseColor("#e7e7e7"));
		rowLay.addView(hRow);

	}

	/**
	 * For the calendar case, the initial balance is sent as ACC_BAL, not the computed balance. The
	 * dialog is dismissed in both cases.
	 */
	private void clickListRow(View listrowView) {

		listrowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AccountDataHolder data = (AccountDataHolder) listrowView
						.getTag();

				if (getArguments().getBoolean("ACC_FOR_CAL", false)) {
					Intent intent = new Intent();
					intent.putExtra("ACC_ID", data.getAccountId());
					intent.putExtra("ACC_NAME", data.getAccountName());
					intent.putExtra("ACC_COLOR", data.getAccColor());
					intent.putExtra("ACC_BAL", data.getAccountInitialBalance());
					intent.setClass(getActivity(), CalendarActivity.class);
					startActivity(intent);
				} else {
					passData(data.getAccountId(), data.getAccountName(),
							data.getAccColor(),
							getArguments().getInt("ACC_FROM_TO"));
				}
				dismiss();
			}
		});
	}

	/**
	 * Runs on the background thread and appends to arrList, which onPreExecute has cleared. Each
	 * account needs three more queries. Its balance is initial + (income - expense) + (incoming -
	 * outgoing). For example, 500 + (200 - 50) + (100 - 30) = 720.
	 */
	private void fetchAccounts() {
		Cursor cur = mDbHelper.fetchAccounts(-1);
		if (cur != null && cur.getCount() > 0) {
			while (cur.moveToNext()) {
				AccountDataHolder data = new AccountDataHolder();

				data.setAccountId(cur.getInt(cur
						.getColumnIndexOrThrow("acc_id")));
				data.setAccountName(cur.getString(cur
						.getColumnIndexOrThrow("acc_name")));
				data.setAccountInitialBalance(cur
						.getFloat(cur
								.getColumnIndexOrThrow("acc_initial")));
				data.setAccountOrder(cur.getInt(cur
						.getColumnIndexOrThrow("acc_order")));
				data.setAccountIsClosed(cur
						.getInt(cur
								.getColumnIndexOrThrow("acc_is_closed")));
				data.setAccColor(cur.getString(cur
						.getColumnIndexOrThrow("acc_color")));
				data.setAccIsCredit(cur
						.getInt(cur
								.getColumnIndexOrThrow("acc_is_credit")));
				data.setAccMinBal(cur
						.getFloat(cur
								.getColumnIndexOrThrow("acc_min_limit")));

				float incomingTransfers = fetchFromToTransferBalance(
						data.getAccountId(), false);
				float outgoingTransfers = fetchFromToTransferBalance(
						data.getAccountId(), true);
				// A positive value means the account received more through transfers than it sent.
				data.setTransferBalance(incomingTransfers - outgoingTransfers);

				// compute balance
				float ledgerBal = fetchLedgerBalance(data.getAccountId());

				data.setAccountBalance(data.getAccountInitialBalance()
						+ ledgerBal + data.getTransferBalance());

				arrList.add(data);
			}
		}
		if (cur != null)
			cur.close();
	}

	/**
	 * Column 1 of each row is a type, where 0 is expense and 1 is income, and column 0 is that
	 * type's sum. If a type repeats, the last row wins. A missing type counts as 0.
	 */
	private float fetchLedgerBalance(int accId) {
		Cursor cur = mDbHelper.fetchLedgerBalance(accId, null);
		float expenseSum = 0;
		float incomeSum = 0;
		if (cur != null && cur.getCount() > 0) {
			while (cur.moveToNext()) {
				if (cur.getInt(1) == 0) {
					expenseSum = cur.getFloat(0);
				} else if (cur.getInt(1) == 1) {
					incomeSum = cur.getFloat(0);
				}
			}
		}
		if (cur != null)
			cur.close();

		return incomeSum - expenseSum;

	}

	/**
	 * With isFrom true, the sum covers transfers where accId is the source, which fetchAccounts
	 * treats as outgoing. Returns column 0 of the last row, or 0 when there are no rows.
	 */
	private float fetchFromToTransferBalance(int accId, boolean isFrom) {
		float sum = 0;
		Cursor cur = mDbHelper.fetchSumFromToTransfer(accId, isFrom, null, null);
		if (cur != null && cur.getCount() > 0) {
			while (cur.moveToNext()) {
				sum = cur.getFloat(0);
			}
		}
		if (cur != null)
			cur.close();

		return sum;
	}

	/**
	 * Starts only through execute, and only one instance draws at a time through the shared
	 * loadTask field. The reload flag is set by a task that arrives while this one runs.
	 */
	class showAccountListAsync extends AsyncTask<String, String, String> {
		boolean reload;

		/**
		 * This runs on the UI thread before doInBackground, so the list is empty before the fetch
		 * appends to it. One load runs at a time: a reload asked for during a load runs once that
		 * load is done.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			// This task gets onCancelled instead of onPostExecute, so it never draws.
			if (loadTask != null) {
				loadTask.reload = true;
				cancel(false);
				return;
			}
			loadTask = this;

			progressBar.setVisibility(View.VISIBLE);

			allAccTotal = 0;
			allTransferAndInitialTotal = 0;

			if (arrList != null)
				arrList.clear();
		}

		/**
		 * Any failure is printed and swallowed, so the rows appended before the failure are still
		 * drawn.
		 */
		protected String doInBackground(String... aurl) {
			try {
				fetchAccounts();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String unused) {
			// loadTask must be cleared before chaining, or the new task's onPreExecute would see a
			// running load and cancel itself.
			loadTask = null;
			// This result is discarded and the progress bar stays visible until the chained load
			// draws.
			if (reload) {
				new showAccountListAsync().execute("");
				return;
			}
			showAccountsList();

			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The flags are 0/1 ints as read from the database. accountBalance and transferBalance are
	 * computed in fetchAccounts, not read from columns.
	 */
	private class AccountDataHolder {
		int accountId;
		String accountName;
		float accountInitialBalance;
		int accountOrder;
		float accountBalance;
		int accountIsClosed;
		float transferBalance;
		String accColor;
		int accIsCredit;
		float accMinBal;

		public float getAccMinBal() {
			return accMinBal;
		}

		public void setAccMinBal(float accMinBal) {
			this.accMinBal = accMinBal;
		}

		public int getAccIsCredit() {
			return accIsCredit;
		}

		public void setAccIsCredit(int accIsCredit) {
			this.accIsCredit = accIsCredit;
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

	/**
	 * Assumes the progress drawable is a LayerDrawable with a ClipDrawable under
	 * android.R.id.progress; otherwise the casts throw. SRC_IN keeps the layer's shape and
	 * replaces its colour.
	 */
	private void setProgressBarColor(SeekBar seakBar, int newColor) {

		LayerDrawable layerDrawable = (LayerDrawable) seakBar
				.getProgressDrawable();

		ClipDrawable progressLayer = (ClipDrawable) layerDrawable
				.findDrawableByLayerId(android.R.id.progress);
		progressLayer.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Progress over 100 means the debt exceeds the limit. For example, -1200 on a limit of 1000
	 * gives 120, which is red.
	 */
	private String getColorValue(int progress) {
		// 0-20
		if (progress <= 20)
			return "#FFF6B2";

		// 21-40
		else if (progress <= 40)
			return "#FFF391";

		// 41-60
		else if (progress <= 60)
			return "#FFC266";

		// 61-80
		else if (progress <= 80)
			return "#FF9900";

		// 81-100
		else if (progress <= 100)
			return "#FF6600";

		else
			return "#F03030"; // > 100
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Must be requested before the dialog's content is set, which the DialogFragment does
		// after this method returns.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	OnDataPassAcc dataPasser;

	public interface OnDataPassAcc {
		public void onDataPassForAcc(int accId, String accName, String accColor,
				int accFromTo);
	}

	/**
	 * The cast throws if the host does not implement OnDataPassAcc, even when ACC_FOR_CAL means
	 * the callback would never be used.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		dataPasser = (OnDataPassAcc) activity;
	}

	public void passData(int accId, String accName, String accColor,
			int accFromTo) {
		dataPasser.onDataPassForAcc(accId, accName, accColor, accFromTo);
	}

}
