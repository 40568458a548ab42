/*
 * Home-screen widget that shows the current month and its balance, income minus expense, with
 * buttons to add income, add expense or open the home screen. onUpdate builds full views with
 * click targets for every instance of the widget. onReceive uses a partial update to refresh the
 * text when the custom update action arrives, then passes the broadcast on so standard widget
 * updates still reach onUpdate. fetchMonthTotal opens the database, stores the month's totals in
 * fields that updateTextView reads, and closes it again.
 */
package com.zenberia.expmngr;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetActivity extends AppWidgetProvider {
    /**
     * Custom broadcast action; receiving it refreshes the month text on every instance.
     */
    public static String UPDATE_ACTION = "com.apps.smartmoney_expensemanager.UPDATE";

    ExpensoDB mDbHelper;
    /**
     * Filled by fetchMonthTotal and read right after it by updateTextView.
     */
    float monthBalance, monthInc, monthExp;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // A fresh set of views, so only what updateTextView sets is sent.
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_layout);

        // Only this action fills in the month and balance. Other actions leave views empty.
        if (action.equals(UPDATE_ACTION)) {
            updateTextView(ctx,views);
        }

        ComponentName widget = new ComponentName(ctx, WidgetActivity.class);
        // A partial update changes only what views sets, so the click intents that onUpdate set
        // stay, and empty views change nothing.
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(widget), views);
        // AppWidgetProvider's own onReceive dispatches the standard widget broadcasts, such as
        // update, to onUpdate.
        super.onReceive(ctx, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        GlobalConfig.settings = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);

        ComponentName thisWidget = new ComponentName(context, WidgetActivity.class);

        // Updates every instance of this provider, not only the ids passed in.
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_layout );

            Intent addIncIntent = new Intent(context, AddTransaction.class);
            addIncIntent.putExtra("IS_INCOME", 1);
            addIncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // PendingIntent matching ignores extras, and both buttons use request code 0. Setting
            // the intent's own URI as its data makes the income and expense intents differ, so
            // FLAG_UPDATE_CURRENT does not give both buttons the last IS_INCOME value.
            addIncIntent.setData(Uri.parse(addIncIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent addIncPendingIntent = PendingIntent.getActivity(context, 0, addIncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.addIncBtn, addIncPendingIntent);

            Intent addExpIntent = new Intent(context, AddTransaction.class);
            addExpIntent.putExtra("IS_INCOME", 0);
            addExpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addExpIntent.setData(Uri.parse(addExpIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent addExpPendingIntent = PendingIntent.getActivity(context, 0, addExpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.addExpBtn, addExpPendingIntent);

            Intent appIntent = new Intent(context, HomeActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Targets a different activity, so it does not need data to stay distinct.
            PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.appBtn, appPendingIntent);

            updateTextView(context,remoteViews);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void updateTextView(Context context,RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.monthTV, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.appBtn, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.addExpBtn, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.addIncBtn, View.VISIBLE);

        // Must run before the balance is read, since it recomputes monthBalance.
        fetchMonthTotal(context);
        remoteViews.setTextViewText(R.id.monthTV,GlobalConfig.getFormattedMonth(context,GlobalConfig.getCurrentMonth(),true));
        remoteViews.setTextViewText(R.id.monthBalTV,GlobalConfig.getThousandComma(monthBalance));
    }

    private void fetchMonthTotal(Context ctx){
        // The helper is created once per provider object, opened on each call and closed at the
        // end.
        if(mDbHelper == null)
            mDbHelper = new ExpensoDB(ctx);
        mDbHelper.open();

        // Each row gives a total in column 0 and a type in column 1: 0 for expense, 1 for income.
        // Rows of any other type are ignored.
        Cursor cur = mDbHelper.fetchExpIncTotal(GlobalConfig.getCurrentMonth(), null, 1);
        // Reset so a month with no row for a type counts it as 0. For example, income 3000 and
        // expense 1200 give a balance of 1800.
        monthInc = 0;
        monthExp = 0;
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                if(cur.getInt(1) == 0)
                    monthExp = cur.getFloat(0);
                else if(cur.getInt(1) == 1)
                    monthInc = cur.getFloat(0);
            }
        }

        monthBalance = monthInc - monthExp;
        if(cur != null)
            cur.close();

        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }
}
