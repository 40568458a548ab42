/*
 * Builds the app's widget under Robolectric's widget manager and checks its month balance, its
 * month label, the screens its buttons open, and that saving an expense updates the balance.
 * ProviderUpdates, set through @Config, changes how provider-wide and partial updates reach the
 * views that createWidget made. The test seeds entries before it creates the widget, so the first
 * balance already counts them.
 */
package com.zenberia.expmngr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 19: the widget's month balance, its buttons, and its refresh after an entry is saved. */
@Config(shadows = WidgetTest.ProviderUpdates.class)
public class WidgetTest extends AppTest {

	/** As the system does: an update for the provider goes to each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		/**
		 * Sends the update to every id the provider has, so the widget that createWidget made gets
		 * it too.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		/** As the host does with a partial update: only its changes go onto the widget's views. */
		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			// reapply runs only this update's actions on the view already there, so other content
			// stays.
			for (int id : ids) {
				views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
			}
		}
	}

	/**
	 * Clicks the button and returns the next intent started on the application.
	 */
	static Intent opened(View widget, int button) {
		click(widget.findViewById(button));
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void showsMonthBalanceOpensScreensAndRefreshesAfterSave() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		start(HomeActivity.class); // seeds the default account
		// Stores account 1 as the default under "myPref" before the widget is built.
		app.getSharedPreferences("myPref", 0).edit().putInt("DEFAULT_ACC_ID", 1).commit();
		ExpensoDB db = db();
		String today = GlobalConfig.getCurrentDate();
		// The 2000 entry, flagged 1 in its sixth argument, adds to the balance and the 765.5
		// entry, flagged 0, subtracts: 2000 − 765.50 = 1,234.50. The 99 entry, dated by day(0,
		// -1), is not counted.
		db.insertExpense(2000f, 13, 1, "", today, 1, "", 0, 1, 0, 0);
		db.insertExpense(765.5f, 1, 1, "", today, 0, "", 0, 1, 0, 0);
		db.insertExpense(99f, 1, 1, "", day(0, -1), 0, "", 0, 1, 0, 0);

		ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
		int id = manager.createWidget(WidgetActivity.class, R.layout.widget_layout);
		View widget = manager.getViewFor(id);
		// The balance is shown with two decimals and a thousands separator.
		assertEquals("1,234.50", ((TextView) widget.findViewById(R.id.monthBalTV)).getText().toString());
		assertEquals(GlobalConfig.getFormattedMonth(app, GlobalConfig.getCurrentMonth(), true),
				((TextView) widget.findViewById(R.id.monthTV)).getText().toString());

		assertEquals(HomeActivity.class.getName(), opened(widget, R.id.appBtn).getComponent().getClassName());
		// The income button sends IS_INCOME 1 and the expense button sends 0.
		assertEquals(1, opened(widget, R.id.addIncBtn).getIntExtra("IS_INCOME", -1));
		Intent addExp = opened(widget, R.id.addExpBtn);
		assertEquals(AddTransaction.class.getName(), addExp.getComponent().getClassName());
		assertEquals(0, addExp.getIntExtra("IS_INCOME", -1));

		// An expense of 250 takes the balance to 1234.50 − 250 = 984.50.
		AddTransaction add = start(AddTransaction.class, addExp);
		calc(add, R.id.btnTwo, R.id.btnFive, R.id.btnZero);
		click(add, R.id.saveBtn);
		// The view is fetched again so the check sees the widget after the save.
		widget = manager.getViewFor(id);
		assertEquals("984.50", ((TextView) widget.findViewById(R.id.monthBalTV)).getText().toString());
		// the buttons still work once the widget is built again from what was stored
		manager.reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals(HomeActivity.class.getName(), opened(manager.getViewFor(id), R.id.appBtn).getComponent().getClassName());
	}
}
