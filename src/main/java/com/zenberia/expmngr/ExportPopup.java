/*
 * An Android screen that exports one account's records for a chosen date range to an .xls file on
 * external storage, then hands the file to a mail app or a generic share target. onCreate opens
 * the database, loads the account list and wires the spinners, date rows and buttons in
 * showExportPopup. The spinners and date dialogs fill shared fields such as selectedAccId,
 * startDate, endDate and the date-format position. A button press goes through storage and
 * permission checks, creates the folders and runs ExportFileAs, whose background step queries the
 * database and writes the workbook before the UI step sends or shares it.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

public class ExportPopup extends AppCompatActivity {

	/**
	 * Tells the shared ondate listener which bound is being picked: the from-row click sets 0 and
	 * the to-row click sets 1, just before showDatePicker.
	 */
	int DATE_DIALOG_ID = 0;
	/**
	 * Months here are zero-based as in Calendar, so one is added whenever they are written into a
	 * date string.
	 */
	int mFromYear, mFromMonth, mFromDate;
	int mToYear, mToMonth, mToDate;
	ExpensoDB mDbHelper;
	TextView fromDate, toDate;
	int[] accIdArr;
	String[] accNameArr;
	int selectedAccId = -1, selectedAccSpinnerPos, selectedDateSpinnerPos,
			selectedDateFormatSpinnerPos = 0;
	boolean isSendMail = true;
	/**
	 * Both hold yyyymmdd digit strings for the date-spinner choices other than "all", which sets
	 * them to empty strings; they feed the picker checks and the database query.
	 */
	private String startDate, endDate;
	/**
	 * Set by exportExcelFile on the background thread and read by onPostExecute to rebuild the
	 * path of the written file.
	 */
	File exportDir;

	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// Each case builds the picked day as a yyyymmdd integer so that plain comparison
			// follows calendar order. For example, 5 March 2014 (monthOfYear 2) gives 20140305
			// when getDoubleDigitValue pads to two digits.
			switch (DATE_DIALOG_ID) {
			case 0:
				int date1 = Integer.parseInt(new StringBuilder()
						.append(year)
						.append(GlobalConfig
								.getDoubleDigitValue(monthOfYear + 1))
						.append(GlobalConfig.getDoubleDigitValue(dayOfMonth))
						.toString());
				// A start date after the current end date is ignored without a message. Parsing
				// relies on endDate holding digits, which setDefaultDate supplies before the
				// custom-range row becomes visible.
				int date2 = Integer.parseInt(endDate);
				if (date1 <= date2) {
					mFromYear = year;
					mFromMonth = monthOfYear;
					mFromDate = dayOfMonth;
					startDate = new StringBuilder()
							.append(mFromYear)
							.append(GlobalConfig
									.getDoubleDigitValue(mFromMonth + 1))
							.append(GlobalConfig.getDoubleDigitValue(mFromDate))
							.toString();
					fromDate.setText(GlobalConfig.getSelectedDateFormat(
							ExportPopup.this, startDate,
							selectedDateFormatSpinnerPos));
				}

				break;
			case 1:
				date1 = Integer.parseInt(new StringBuilder()
						.append(year)
						.append(GlobalConfig
								.getDoubleDigitValue(monthOfYear + 1))
						.append(GlobalConfig.getDoubleDigitValue(dayOfMonth))
						.toString());
				date2 = Integer.parseInt(startDate);
				// The mirror rule: an end date before the current start is dropped and the label
				// stays unchanged.
				if (date1 >= date2) {
					mToYear = year;
					mToMonth = monthOfYear;
					mToDate = dayOfMonth;
					endDate = new StringBuilder().append(mToYear)
							.append(GlobalConfig.getDoubleDigitValue(mToMonth + 1))
							.append(GlobalConfig.getDoubleDigitValue(mToDate))
							.toString();
					toDate.setText(GlobalConfig.getSelectedDateFormat(
							ExportPopup.this, endDate,
							selectedDateFormatSpinnerPos));
				}
				break;
			}
		}
	};
	Permissions permission;
	ProgressBar progressBar;

	private void sendEmail(File fileName, String name) {
		// A send intent can carry the file; the mailto selector keeps the choice to mail apps.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "", null)));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, new StringBuilder(
				getString(R.string.app_name)).append(": ").append(name)
				.toString());
		// getUriForFile throws unless the authority matches a declared FileProvider and the file
		// lies under one of that provider's configured paths.
		emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
				"com.zenberia.expmngr", fileName));
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	/**
	 * Unlike sendEmail, this fires the send intent directly with no chooser and no mailto
	 * selector, so any app that accepts the type may handle it.
	 */
	private void shareDocument(File filename, String name) {
		Intent mShareIntent;
		mShareIntent = new Intent();
		mShareIntent.setAction(Intent.ACTION_SEND);
		mShareIntent.setType("application/xls");
		Uri uri = FileProvider.getUriForFile(this, "com.zenberia.expmngr",
				filename);

		mShareIntent.putExtra(Intent.EXTRA_SUBJECT, name);
		mShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(mShareIntent);
	}

	private void showExportPopup() {
		RelativeLayout fromDatelay = (RelativeLayout) findViewById(R.id.fromlay);
		RelativeLayout toDatelay = (RelativeLayout) findViewById(R.id.tolay);

		fromDate = (TextView) findViewById(R.id.fromDate);
		toDate = (TextView) findViewById(R.id.toDate);
		Button exportShareBtn = (Button) findViewById(R.id.export_share);
		Button exportSendBtn = (Button) findViewById(R.id.export_send);
		Spinner dateSpinner = (Spinner) findViewById(R.id.date_spinner);
		Spinner accSpinner = (Spinner) findViewById(R.id.acc_spinner);
		Spinner dateFormatSpinner = (Spinner) findViewById(R.id.date_format_spinner);

		final LinearLayout dateLay = (LinearLayout) findViewById(R.id.lay);

		// Both rows only record which bound is being edited; the range check happens later in
		// ondate.
		fromDatelay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DATE_DIALOG_ID = 0;
				showDatePicker();
			}
		});
		toDatelay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DATE_DIALOG_ID = 1;
				showDatePicker();
			}
		});

		GradientDrawable drawableShare = (GradientDrawable) exportShareBtn
				.getBackground();
		drawableShare.setColor(Color.parseColor("#72c0ec"));

		// The share and send handlers differ only in isSendMail, which onPostExecute reads later
		// to pick sendEmail or shareDocument.
		exportShareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isSendMail = false;
				// accNameArr stays null when getAllAccountsFromDB found no accounts, so this
				// blocks an export with nothing to select.
				if (accNameArr != null && accNameArr.length != 0) {
					if (GlobalConfig.isExternalStorageReady()) {
						performWithPermissions(Permissions.FileAction.WRITE);
					} else {
						Toast.makeText(ExportPopup.this,
								getString(R.string.sdcard_not_mounted),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(ExportPopup.this,
							getString(R.string.select_acc), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		GradientDrawable drawableSend = (GradientDrawable) exportSendBtn
				.getBackground();
		drawableSend.setColor(Color.parseColor("#72c0ec"));

		exportSendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isSendMail = true;
				if (accNameArr != null && accNameArr.length != 0) {
					if (GlobalConfig.isExternalStorageReady()) {
						performWithPermissions(Permissions.FileAction.WRITE);
					} else {
						Toast.makeText(ExportPopup.this,
								getString(R.string.sdcard_not_mounted),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(ExportPopup.this,
							getString(R.string.select_acc), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// Without accounts the account spinner gets no adapter and the date and format spinners
		// are still set up.
		if (accNameArr != null && accNameArr.length > 0) {
			ArrayAdapter<String> accAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, accNameArr);
			accAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			accSpinner.setAdapter(accAdapter);

			accSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					selectedAccId = accIdArr[pos];
					selectedAccSpinnerPos = pos;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			@SuppressWarnings("unchecked")
			ArrayAdapter<String> myAdap = (ArrayAdapter<String>) accSpinner
					.getAdapter();
			// ArrayAdapter.getPosition returns -1 when the ACC_NAME extra matches no loaded name.
			int spinnerPosition = myAdap.getPosition(getIntent()
					.getStringExtra("ACC_NAME"));
			accSpinner.setSelection(spinnerPosition);
			// The id is taken straight from the ACC_ID extra, defaulting to -1, rather than from
			// accIdArr. A later user pick replaces it through the listener above.
			selectedAccId = getIntent().getIntExtra("ACC_ID", -1);
		}

		ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getDateSpinnerArr());
		dateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateSpinner.setAdapter(dateAdapter);

		dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Positions follow the order of getDateSpinnerArr: current month, previous month,
				// all, custom range.
				switch (pos) {
				case 0:
					selectedDateSpinnerPos = 0;
					// A month prefix yyyyMM plus the fixed days 01 and 31 spans the whole month in
					// yyyymmdd order. In March 2014 the previous-month case gives 20140201 to
					// 20140231.
					startDate = new StringBuilder().append(
							GlobalConfig.getCurrentMonth()).append("01")
							.toString();
					endDate = new StringBuilder().append(
							GlobalConfig.getCurrentMonth()).append("31")
							.toString();
					dateLay.setVisibility(View.GONE);
					break;
				case 1:
					selectedDateSpinnerPos = 1;
					startDate = new StringBuilder().append(getPreMonth())
							.append("01").toString();
					endDate = new StringBuilder().append(getPreMonth())
							.append("31").toString();
					dateLay.setVisibility(View.GONE);
					break;
				case 2:
					selectedDateSpinnerPos = 2;
					// Empty strings also make the custom date pickers unusable until case 3 runs
					// setDefaultDate again.
					startDate = "";
					endDate = "";
					dateLay.setVisibility(View.GONE);
					break;
				case 3:
					selectedDateSpinnerPos = 3;
					setDefaultDate();
					dateLay.setVisibility(View.VISIBLE);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The chosen position is passed as the format index to getSelectedDateFormat and
		// Excel_Reports, so the order of these labels must match what those expect.
		String[] dateFormatOption = new String[] {
				new StringBuilder(getString(R.string.dec)).append(" 31-2013")
						.toString(), "12/31/2013", "31/12/2013",
				"2013/12/31", "2013-12-31", "12-31-2013", "31-12-2013" };
		ArrayAdapter<String> dateFormatAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, dateFormatOption);
		dateFormatAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateFormatSpinner.setAdapter(dateFormatAdapter);
		dateFormatSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						selectedDateFormatSpinnerPos = pos;
						// The choice is saved at once with commit, so the next time this screen
						// opens it starts with the same format.
						SharedPreferences.Editor edit = GlobalConfig.settings
								.edit();
						edit.putInt("DateFormat", pos);
						edit.commit();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Restores the format read from preferences in onCreate.
		dateFormatSpinner.setSelection(selectedDateFormatSpinnerPos);
	}

	/**
	 * Sets the custom range to end today and start one calendar month earlier. For example, 15
	 * March 2014 gives 20140215 to 20140315. Calendar.add clamps the day, so 31 March starts on
	 * the last day of February.
	 */
	private void setDefaultDate() {
		Calendar c = Calendar.getInstance();
		mToYear = c.get(Calendar.YEAR);
		mToMonth = c.get(Calendar.MONTH);
		mToDate = c.get(Calendar.DAY_OF_MONTH);

		c.add(Calendar.MONTH, -1);
		mFromYear = c.get(Calendar.YEAR);
		mFromMonth = c.get(Calendar.MONTH);
		mFromDate = c.get(Calendar.DAY_OF_MONTH);

		startDate = new StringBuilder().append(mFromYear)
				.append(GlobalConfig.getDoubleDigitValue(mFromMonth + 1))
				.append(GlobalConfig.getDoubleDigitValue(mFromDate)).toString();
		endDate = new StringBuilder().append(mToYear)
				.append(GlobalConfig.getDoubleDigitValue(mToMonth + 1))
				.append(GlobalConfig.getDoubleDigitValue(mToDate)).toString();

		fromDate.setText(GlobalConfig.getSelectedDateFormat(ExportPopup.this,
				startDate, selectedDateFormatSpinnerPos));
		toDate.setText(GlobalConfig.getSelectedDateFormat(ExportPopup.this,
				endDate, selectedDateFormatSpinnerPos));
	}

	/**
	 * Turns the selected account name and date label into a file name by swapping separators for
	 * underscores and dropping commas. For example, account "Home, Bills" with label "All" gives
	 * "Home, Bills_All.xls", which becomes "Home_Bills_All.xls".
	 */
	private String getFileTitle() {
		String[] dateArr = getDateSpinnerArr();

		// Both indexes come from spinner listeners, so they refer to the account and date options
		// shown at the time of the call.
		String csvFileName = new StringBuilder()
				.append(accNameArr[selectedAccSpinnerPos]).append("_")
				.append(dateArr[selectedDateSpinnerPos]).append(".xls")
				.toString();

		if (csvFileName.contains("/")) {
			csvFileName = csvFileName.replaceAll("/", "_");
		}
		if (csvFileName.contains("-")) {
			csvFileName = csvFileName.replaceAll("-", "_");
		}
		if (csvFileName.contains(" ")) {
			csvFileName = csvFileName.replaceAll(" ", "_");
		}
		if (csvFileName.contains(",")) {
			csvFileName = csvFileName.replaceAll(",", "");
		}
		// A single replaceAll pass only merges pairs of underscores. A run of three becomes two.
		if (csvFileName.contains("__")) {
			csvFileName = csvFileName.replaceAll("__", "_");
		}

		return csvFileName;
	}

	/**
	 * Runs on the AsyncTask worker thread. It returns false both when the query yields no rows and
	 * when createExcelDocument reports failure. The cursor is closed on both paths.
	 */
	private boolean exportExcelFile(String fileName) {
		boolean isSuccess = false;
		// The directory is recreated here as well as in createFoldersInSD, and the field is kept
		// so that onPostExecute can find the file.
		exportDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "Expense_Manager" + File.separator
				+ "Export");
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		File destFile = new File(exportDir, fileName);
		Cursor cursor = mDbHelper.fetchAllRecordsByAcc(selectedAccId,
				startDate, endDate);
		if (cursor != null && cursor.getCount() > 0) {
			Excel_Reports obj = new Excel_Reports(this, cursor,
					selectedDateFormatSpinnerPos);
			isSuccess = obj.createExcelDocument(destFile, fileName);
		}
		if (cursor != null) {
			cursor.close();
		}
		return isSuccess;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mDbHelper is opened in onCreate and owned by this activity, so it is closed with it.
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.export_popup);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		mDbHelper = new ExpensoDB(this);
		mDbHelper.open();
		permission = new Permissions(this);
		// GlobalConfig.settings must be assigned before showExportPopup, because the format
		// spinner's listener writes to it.
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		selectedDateFormatSpinnerPos = GlobalConfig.settings.getInt(
				"DateFormat", 0);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.exportLay);
		// A large spinner is centred over the layout and kept hidden until ExportFileAs shows it.
		progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(progressBar, params);
		progressBar.setVisibility(ProgressBar.GONE);

		// Accounts must be loaded first, because showExportPopup builds the account adapter from
		// accNameArr.
		getAllAccountsFromDB();
		showExportPopup();
	}

	/**
	 * Computed from the clock on every call, so getFileTitle and the date spinner use the same
	 * four labels while the month does not change.
	 */
	private String[] getDateSpinnerArr() {
		String[] arr = { GlobalConfig.getFormattedMonth(this,
				GlobalConfig.getCurrentMonth(), true), GlobalConfig
				.getFormattedMonth(this, getPreMonth(), true),
				getResources().getString(R.string.all),
				getResources().getString(R.string.custom_date_range) };

		return arr;
	}

	/**
	 * Returns yyyyMM for the month before today. Calendar.add rolls the year, so January 2014
	 * gives 201312.
	 */
	private String getPreMonth() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		return new StringBuilder()
				.append(c.get(Calendar.YEAR))
				.append(GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH) + 1))
				.toString();
	}

	/**
	 * Fills the parallel arrays so that index i in accNameArr and accIdArr describes the same
	 * account. With no rows both stay null.
	 */
	private void getAllAccountsFromDB() {
		Cursor cur = mDbHelper.fetchAccounts(-1);
		if (cur != null && cur.getCount() > 0) {
			accIdArr = new int[cur.getCount()];
			accNameArr = new String[cur.getCount()];

			int i = 0;
			while (cur.moveToNext()) {
				accIdArr[i] = cur.getInt(cur
						.getColumnIndexOrThrow("acc_id"));
				accNameArr[i] = cur.getString(cur
						.getColumnIndexOrThrow("acc_name"));
				i++;
			}
		}
		if (cur != null) {
			cur.close();
		}
	}

	/**
	 * The picker always opens on today's date, not on the current from or to value.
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

	/**
	 * Folders are made before the task starts, and only the WRITE action leads to an export.
	 */
	private void performAction(Permissions.FileAction action) {
		boolean success = createFoldersInSD();

		if (success) {
			switch (action) {
			case WRITE:
				new ExportFileAs().execute();
				break;

			default:
				break;
			}
		} else {
			Toast.makeText(this, "Unable to create directory. Retry",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void performWithPermissions(final Permissions.FileAction action) {
		// When the rationale or request path is taken, onRequestPermissionsResult starts the export
		// once access is granted.
		if (permission.hasPermissionsForAction(action)) {
			performAction(action);
		}

		else if (permission.shouldDisplayRationaleForAction(action)) {
			// OK asks for the permission again, and Cancel leaves the export unstarted.
			new AlertDialog.Builder(this)
					.setMessage(
							"This app requires storage access to save .xls file.")
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									permission.requestPermissionsForAction(action);
								}
							}).setNegativeButton(getString(android.R.string.cancel), null)
					.create().show();
		}

		else {
			permission.requestPermissionsForAction(action);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is checked, and a denial ends silently with no message.
		if (requestCode == Permissions.REQUEST_WRITE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			performAction(Permissions.FileAction.WRITE);
	}

	/**
	 * Starts as true, so when external storage is not ready nothing is created and true is
	 * returned. After that, only the root and Backups creation results affect the outcome.
	 */
	private boolean createFoldersInSD() {
		boolean success = true;
		if (GlobalConfig.isExternalStorageReady()) {
			try {
				File dir = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "Expense_Manager");
				if (!dir.exists()) {
					success = dir.mkdirs();
				}

				if (success) {
					File exportDir = new File(
							Environment.getExternalStorageDirectory()
									+ File.separator + "Expense_Manager"
									+ File.separator + "Export");
					if (!exportDir.exists()) {
						// The result of mkdir is ignored here. exportExcelFile makes this folder
						// again before writing.
						exportDir.mkdir();
					}

					File backupDir = new File(
							Environment.getExternalStorageDirectory()
									+ File.separator + "Expense_Manager"
									+ File.separator + "Backups");
					if (!backupDir.exists()) {
						success = backupDir.mkdir();
					}
				}
			} catch (Exception e) {
				success = false;
			}
		}
		return success;
	}

	/**
	 * The file name is computed when the task object is built on the UI thread, so later spinner
	 * changes do not affect a running export.
	 */
	class ExportFileAs extends AsyncTask<String, String, String> {
		String xlsFileName = getFileTitle();
		boolean isSuccess = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected String doInBackground(String... aurl) {
			try {
				isSuccess = exportExcelFile(xlsFileName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			progressBar.setVisibility(ProgressBar.GONE);
			if (isSuccess) {
				if (isSendMail) {
					sendEmail(new File(new StringBuilder().append(exportDir)
							.append(File.separator).append(xlsFileName)
							.toString()), xlsFileName);
				} else {
					shareDocument(new File(new StringBuilder().append(exportDir)
							.append(File.separator).append(xlsFileName)
							.toString()), xlsFileName);
				}
			} else {
				Toast.makeText(ExportPopup.this,
						".xls file not created, something wrong.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
