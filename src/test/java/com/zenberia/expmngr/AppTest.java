package com.zenberia.expmngr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Base of the screen tests: runs AsyncTasks in line and starts screens as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The default time zone, which a test may move to reach a given date. */
	protected final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Before
	public void runTasksInLine() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Background work held back, as if it were still running. */
	protected final List<Runnable> held = new ArrayList<>();

	protected void holdTasks() {
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	/**
	 * Lets the held work run, one task at a time, each followed by what it posts; later work runs
	 * in line again.
	 */
	protected void runHeld() {
		ShadowLooper.idleMainLooper();
		while (!held.isEmpty()) {
			held.remove(0).run();
			ShadowLooper.idleMainLooper();
		}
		runTasksInLine();
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	protected static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Starts the screen that {@code from} last started, with the intent it sent. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	protected static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected static void click(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The text of every shown view under {@code view}, one line each. */
	protected static String text(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				out.append(((TextView) view).getText()).append('\n');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					out.append(text(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return out.toString();
	}

	protected static String text(Activity activity) {
		return text(activity.getWindow().getDecorView());
	}

	/** The view of the dialog fragment {@code activity} shows under {@code tag}. */
	protected static View dialog(FragmentActivity activity, String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Taps the keys on the shown calculator, then its done key. */
	protected static void calc(FragmentActivity activity, int... keys) {
		View calc = dialog(activity, "CalcDialogFragment");
		for (int key : keys) {
			click(calc.findViewById(key));
		}
		click(calc.findViewById(R.id.btnDone));
	}

	/** Taps item {@code which} of the shown list dialog. */
	protected static void item(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		ShadowLooper.idleMainLooper();
	}

	/** Taps the shown dialog's positive button. */
	protected static void ok() {
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	protected static ExpensoDB db() {
		return new ExpensoDB(RuntimeEnvironment.getApplication()).open();
	}

	/** Today moved by {@code days} days, then by {@code months} months, as yyyyMMdd. */
	protected static String day(int days, int months) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.add(Calendar.MONTH, months);
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
	}

	protected static String day(int days) {
		return day(days, 0);
	}
}
