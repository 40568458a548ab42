package com.zenberia.expmngr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;

/**
 * Shared preferences, calculator text and the date, amount and storage helpers used by every
 * screen. Dates are stored as yyyyMMdd, months as yyyyMM.
 */
public class GlobalConfig {

	public static SharedPreferences settings;
	/** Starting text of the calculator; never null or empty. */
	public static String costVal = "0";
	/** Float preference: initial and transfer balance of all open accounts. */
	public static final String TRANS_INITIAL_BAL = "TRANS_INITIAL_BAL";

	/** Patterns in the order of ExportPopup's date format spinner. */
	private static final String[] DATE_FORMATS = { "MMM dd-yyyy", "MM/dd/yyyy", "dd/MM/yyyy",
			"yyyy/MM/dd", "yyyy-MM-dd", "MM-dd-yyyy", "dd-MM-yyyy" };
	/** Values of R.array.numberOfBackupToKeep, -1 for unlimited. */
	private static final int[] BACKUP_COUNTS = { -1, 1, 2, 3, 5, 10 };

	public static String getDoubleDigitValue(int val) {
		if (val >= 0 && val < 10)
			return "0" + val;
		return "" + val;
	}

	private static String toDateStr(Calendar c) {
		return c.get(Calendar.YEAR) + getDoubleDigitValue(c.get(Calendar.MONTH) + 1)
				+ getDoubleDigitValue(c.get(Calendar.DAY_OF_MONTH));
	}

	/** yyyyMMdd, or yyyyMM (day 1), to a Calendar. */
	private static Calendar toCalendar(String date) {
		Calendar c = Calendar.getInstance();
		c.clear();
		int day = date.length() >= 8 ? Integer.parseInt(date.substring(6, 8)) : 1;
		c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, day);
		return c;
	}

	public static String getCurrentDate() {
		return toDateStr(Calendar.getInstance());
	}

	public static String getCurrentMonth() {
		return getCurrentDate().substring(0, 6);
	}

	public static String getCurrentYear() {
		return getCurrentDate().substring(0, 4);
	}

	/**
	 * The date freq cycles after date. cycle is the R.array.recurring_reminder position:
	 * 0 daily, 1 weekly, 2 monthly, 3 yearly. freq below 1 counts as 1, so the result is
	 * always later than date.
	 */
	public static String getNextBillDate(String date, int cycle, int freq) {
		Calendar c = toCalendar(date);
		if (freq < 1)
			freq = 1;
		switch (cycle) {
		case 1:
			c.add(Calendar.WEEK_OF_YEAR, freq);
			break;
		case 2:
			c.add(Calendar.MONTH, freq);
			break;
		case 3:
			c.add(Calendar.YEAR, freq);
			break;
		default:
			c.add(Calendar.DATE, freq);
			break;
		}
		return toDateStr(c);
	}

	/** e.g. "Monthly", or "Weekly, every 2" when freq is above 1. */
	public static String getFreqStr(Context ctx, int freq, int cycle) {
		String s = ctx.getResources().getStringArray(R.array.recurring_reminder)[cycle];
		if (freq > 1)
			s = s + ", every " + freq;
		return s;
	}

	public static int getDisplayWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	/** e.g. 1234.5 gives "1,234.50" (locale separators). */
	public static String getThousandComma(float val) {
		return new DecimalFormat("#,##0.00").format(val);
	}

	/** type 1 gives "(1,234.00)", anything else "-1,234.00". */
	public static String getNegativeFormat(String absVal, int type) {
		if (type == 1)
			return "(" + absVal + ")";
		return "-" + absVal;
	}

	public static String getPercentFormat(float val) {
		return new DecimalFormat("0.##").format(val) + "%";
	}

	public static Spanned getHtmlStr(String s) {
		return Html.fromHtml(s);
	}

	/** yyyyMM to "December 2026" (full) or "Dec 26". */
	public static String getFormattedMonth(Context ctx, String month, boolean full) {
		return new SimpleDateFormat(full ? "MMMM yyyy" : "MMM yy").format(toCalendar(month).getTime());
	}

	/** yyyyMMdd in one of DATE_FORMATS, by the saved "DateFormat" position. */
	public static String getSelectedDateFormat(Context ctx, String date, int format) {
		return new SimpleDateFormat(DATE_FORMATS[format]).format(toCalendar(date).getTime());
	}

	/**
	 * Reads amount text: the calculator's (locale decimal separator, maybe a leading minus),
	 * getThousandComma's or a Java float string. Empty or unparsable text gives 0.
	 */
	public static float stringToFloat(String s) {
		s = s.trim();
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			DecimalFormatSymbols dfs = new DecimalFormat().getDecimalFormatSymbols();
			s = s.replace("" + dfs.getGroupingSeparator(), "").replace(dfs.getDecimalSeparator(), '.');
			try {
				return Float.parseFloat(s);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/** As the calculator shows it: 8 gives "8", 2.5 gives "2.5" (locale separator). */
	public static String floatToString(float val) {
		if ((long) val == val)
			return Long.toString((long) val);
		return new DecimalFormat("#.##").format(val);
	}

	public static String[] get50Numbers() {
		String[] arr = new String[50];
		for (int i = 0; i < 50; i++)
			arr[i] = "" + (i + 1);
		return arr;
	}

	/** The symbol chosen in Settings, else the phone's currency. */
	public static String getCurrencySymbol() {
		String s = settings.getString("CustomCurrencySymbol", "");
		if (settings.getInt("CurrencyIndex", -1) != -1 && s.length() > 0)
			return s;
		return Currency.getInstance(Locale.getDefault()).getSymbol();
	}

	public static boolean isExternalStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Backups to keep, -1 for unlimited. */
	public static int getNumberOfBackupVal() {
		return BACKUP_COUNTS[settings.getInt("NumberOfBackupToKeep", 0)];
	}

	/** Deletes the oldest files in Expense_Manager/Backups beyond getNumberOfBackupVal. */
	public static void keepNoOfBackupFiles() {
		int keep = getNumberOfBackupVal();
		File[] files = new File(Environment.getExternalStorageDirectory() + File.separator
				+ "Expense_Manager" + File.separator + "Backups").listFiles();
		if (keep == -1 || files == null || files.length <= keep)
			return;
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length - keep; i++)
			files[i].delete();
	}

	/** True only when the key app is installed. */
	public static boolean isProInstalled(Context ctx) {
		try {
			ctx.getPackageManager().getPackageInfo("com.zenberia.expmngr.key", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Asks WidgetActivity to refresh the month balance. */
	public static void runWidget(Context ctx) {
		Intent intent = new Intent(ctx, WidgetActivity.class);
		intent.setAction(WidgetActivity.UPDATE_ACTION);
		ctx.sendBroadcast(intent);
	}
}
