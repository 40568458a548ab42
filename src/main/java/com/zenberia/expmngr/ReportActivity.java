/*
 * Lists seven report kinds as tappable rows; tapping one opens ChartActivity with a ChartOption
 * index from 0 to 6 and a matching title. ExpensoDB is opened in onCreate and closed in onDestroy.
 * Theme colours are read from GlobalConfig.settings, which this class never assigns itself.
 */
package com.zenberia.expmngr;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ReportActivity extends AppCompatActivity {
	/**
	 * Container that holds the report rows, the section label and the divider lines.
	 */
	LinearLayout rowLay;
	ExpensoDB mDbHelper;
	int chartOption;
	String titleStr;
	String[] reportArrStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report);
		if(getSupportActionBar()!=null)
			getSupportActionBar().hide();
		mDbHelper = new ExpensoDB(this);
		mDbHelper.open();
		rowLay=(LinearLayout)findViewById(R.id.rowLay);
		// The array order matches the ChartOption index that each row sends.
		reportArrStr=new String[7];
		reportArrStr[0]=getString(R.string.exp_categories);
		reportArrStr[1]=getString(R.string.income_categories);
		reportArrStr[2]=getString(R.string.payee);
		reportArrStr[3]=getString(R.string.payer);
		reportArrStr[4]=getString(R.string.expenses_vs_income);
		reportArrStr[5]=getString(R.string.expenses);
		reportArrStr[6]=getString(R.string.income);

		if(reportArrStr!=null)
			showListRow();
	}	

	private void showListRow(){
		rowLay.removeAllViews();
		// Each row is tagged with its index so the click handler can tell which report was picked.
		for(int i=0;i<reportArrStr.length;i++){
			final View listrowView = LayoutInflater.from(this).inflate(R.layout.category_row, null);
			TextView catName=(TextView)listrowView.findViewById(R.id.text);
			View colorView=listrowView.findViewById(R.id.colorView);
			colorView.setVisibility(View.GONE);
			catName.setText(reportArrStr[i]);
			catName.setTextColor(Color.BLACK);
			catName.setPadding(0, 10, 0, 10);			
			listrowView.setTag(i);
			rowLay.addView(listrowView);
			// Adds the last-six-months label between row 4 and its divider, as a heading over rows
			// 5 and 6.
			if(i==4)
				getTextRow(getString(R.string.last_six_month));

			View hRow = new View(this);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			hRow.setLayoutParams(params);
			hRow.setPadding(15, 5, 15, 5);
			hRow.setBackgroundColor(Color.LTGRAY);
			rowLay.addView(hRow);

			// Applied after the default colours so the dark theme overrides them.
			if(GlobalConfig.settings.getInt("THEME", 0) == 1){
				catName.setTextColor(Color.WHITE);
				hRow.setBackgroundColor(Color.parseColor("#444444"));
			}

			listrowView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// For example, tag 5 sends ChartOption 5 with the title made of the
					// last-six-months text, a dash, and the expenses text.
					switch((Integer)listrowView.getTag()){
					case 0:
						chartOption=0;
						titleStr=getString(R.string.exp_categories);
						break;
					case 1:
						chartOption=1;
						titleStr=getString(R.string.income_categories);
						break;
					case 2:
						chartOption=2;
						titleStr=getString(R.string.payee);
						break;
					case 3:
						chartOption=3;
						titleStr=getString(R.string.payer);
						break;
					case 4:
						chartOption=4;
						titleStr=getString(R.string.expenses_vs_income);
						break;
					case 5:
						chartOption=5;
						titleStr=getString(R.string.last_six_month)+"-"+getString(R.string.expenses);
						break;
					case 6:
						chartOption=6;
						titleStr=getString(R.string.last_six_month)+"-"+getString(R.string.income);
						break;
					}

					Intent intent=new Intent(ReportActivity.this, ChartActivity.class);
					intent.putExtra("ChartOption", chartOption);
					intent.putExtra("Title", titleStr);
					startActivity(intent);
				}
			});
		}
	}	
	
	/**
	 * Adds a full-width grey section label to rowLay.
	 */
	private void getTextRow(String text){
    	LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	TextView tv = new TextView(this);
    	tv.setText(text);
    	tv.setTextSize(12);
    	tv.setTextColor(Color.parseColor("#333333"));
    	tv.setBackgroundColor(Color.parseColor("#F2F2F2"));
    	tv.setPadding(10, 10, 10, 10);
    	rowLay.addView(tv, params);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check and reset keep a second onDestroy call from closing the database again.
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

}
