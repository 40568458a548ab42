/*
 * Builds a menu screen of settings and tools as a list of tappable rows. onCreate picks one of two
 * label arrays depending on GlobalConfig.isProInstalled, and showListRow inflates one row per
 * label, with an icon from getPROImage and a thin divider after it. Each row's tag holds its
 * position, and a tap passes that position to getPROClick, which starts the matching screen or
 * opens a web page. Label i, icon i and action i must stay in the same order across all three
 * places; the pro list has eight entries (0–7), and the other list adds a ninth (8).
 */
package com.zenberia.expmngr;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MoreActivity extends AppCompatActivity {

	/**
	 * Set in onCreate to ten percent of the display width in pixels; for example, a
	 * 1080-pixel-wide display gives 108.
	 */
	int btnWidth;
	/**
	 * Container in the category_list layout that receives every row and divider built by
	 * showListRow.
	 */
	LinearLayout moreRowLay;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list);
        if(getSupportActionBar() != null) {
        	getSupportActionBar().hide();
        }
        // Stored in the static GlobalConfig.settings because showListRow later reads the THEME key
        // from it.
        GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
        // Multiplying before dividing keeps integer precision: (1080 * 10) / 100 = 108, whereas
        // 1080 / 100 * 10 would give 100.
        btnWidth = (GlobalConfig.getDisplayWidth(MoreActivity.this) * 10) / 100;
		moreRowLay =(LinearLayout)findViewById(R.id.cat_row);
    	TextView titleTV = (TextView) findViewById(R.id.title);
    	titleTV.setText(getString(R.string.more));
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	params.setMargins(10, 10, 10, 10);
    	titleTV.setLayoutParams(params);
		ImageButton addNewCategoryBtn = (ImageButton)findViewById(R.id.addBtn);
		// The shared category_list layout includes an add button; GONE hides it and also removes
		// the space it would take.
		addNewCategoryBtn.setVisibility(View.GONE);
		// Both arrays list labels in the order that getPROImage and getPROClick switch on, so
		// positions 0–7 match in either branch.
		if (GlobalConfig.isProInstalled(MoreActivity.this)) {
			String[] moreArrProStr = {
					getString(R.string.password_setup),
		            getString(R.string.export),
		            getString(R.string.exp_categories),
		            getString(R.string.income_categories),
		            getString(R.string.payee),
			        getString(R.string.payer),
		            getString(R.string.manage_notes),
		            getString(R.string.rate_now),
		            };
			showListRow(moreArrProStr);
		} else {
			String[] moreArrProStr = {
					getString(R.string.password_setup),
					getString(R.string.export),
					getString(R.string.exp_categories),
					getString(R.string.income_categories),
					getString(R.string.payee),
					getString(R.string.payer),
					getString(R.string.manage_notes),
					getString(R.string.rate_now),
					getString(R.string.remove_ads),};
			showListRow(moreArrProStr);
		}
    }
    private void showListRow(String moreArr[]) {
		if(moreRowLay != null) {
			// Clearing first means a repeated call replaces the rows instead of adding a second
			// copy.
			moreRowLay.removeAllViews();
		}
		final int count = moreArr.length;
		for (int i = 0; i < count; i++) {
			final View listrowView = LayoutInflater.from(MoreActivity.this).inflate(
					R.layout.category_row, null);
			TextView catName = (TextView)listrowView.findViewById(R.id.text);
			catName.setPadding(0, 15, 0, 15);
			catName.setTextColor(Color.BLACK);
			catName.setText(moreArr[i]);
			listrowView.findViewById(R.id.colorView).setVisibility(View.GONE);
			final ImageView imag = (ImageView)listrowView.findViewById(R.id.imag);
			imag.setVisibility(View.VISIBLE);
			// The icon is chosen by loop index, so it depends on the array order described in
			// onCreate.
			imag.setBackgroundResource(getPROImage(i));
			View hRow = new View(MoreActivity.this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,1);
			hRow.setLayoutParams(params);
			hRow.setPadding(15, 5, 15, 5);
			hRow.setBackgroundColor(Color.LTGRAY);
			// A stored THEME of 1 switches to white text and a dark grey divider; any other value,
			// or no value, keeps black text and a light grey divider.
			if(GlobalConfig.settings.getInt("THEME", 0) == 1) {
				catName.setTextColor(Color.WHITE);
				hRow.setBackgroundColor(Color.parseColor("#444444"));
			}
			listrowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The position is read from the tag when the row is clicked, and the tag is
					// set a few lines below, before the row is added to the screen.
					getPROClick((Integer)listrowView.getTag());
				}
			});
			listrowView.setTag(i);
			moreRowLay.addView(listrowView);
			moreRowLay.addView(hRow);
		}

	}
	/**
	 * Maps a row position to an action. Case 3 reuses CategoryList with IS_INCOME set to 1. Cases
	 * 4, 5 and 6 open ManageNotes with NOTE_PAYEE_PAYER set to 0, 1 and -1. Cases 7 and 8 open web
	 * pages through ACTION_VIEW. Any other value does nothing.
	 */
	void getPROClick(int val) {
		switch (val) {
		case 0 :
			startActivity(new Intent(MoreActivity.this, PasscodeScreen.class));
			break;
		case 1 :
			startActivity(new Intent(MoreActivity.this, ExportPopup.class));
			break;
		case 2 :
			startActivity(new Intent(MoreActivity.this, CategoryList.class));
			break;
		case 3 :
			Intent incomeCatIn = new Intent(MoreActivity.this, CategoryList.class);
			incomeCatIn.putExtra("IS_INCOME", 1);
			startActivity(incomeCatIn);
			break;
		case 4 :
			Intent payeeIn = new Intent(MoreActivity.this, ManageNotes.class);
			payeeIn.putExtra("NOTE_PAYEE_PAYER", 0);
			startActivity(payeeIn);
			break;
		case 5 :
			Intent payerIn = new Intent(MoreActivity.this, ManageNotes.class);
			payerIn.putExtra("NOTE_PAYEE_PAYER", 1);
			startActivity(payerIn);
			break;
		case 6 :
			Intent noteIn = new Intent(MoreActivity.this, ManageNotes.class);
			noteIn.putExtra("NOTE_PAYEE_PAYER", -1);
			startActivity(noteIn);
			break;
		case 7 :
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenberia.expmngr")));
			break;
			case 8 :
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenberia.expmngr.key")));
				break;
		}
	}
	/**
	 * Returns a drawable id for a row position; positions 2 through 6 share the edit icon, and
	 * values outside 0–8 return 0.
	 */
	private int getPROImage(int val) {
		int drawableStr = 0;
		switch (val) {
		case 0 :
			drawableStr = android.R.drawable.ic_lock_lock;
			break;
		case 1 :
			drawableStr = android.R.drawable.ic_menu_upload;
			break;
		case 2 :
			case 3 :
			case 4 :
				case 5 :
					case 6 :
						drawableStr = android.R.drawable.ic_menu_edit;
						break;
		case 7 :
			drawableStr = android.R.drawable.btn_star_big_on;
			break;
			case 8 :
				drawableStr = R.drawable.ic_launcher_key;
				break;
		}
		return drawableStr;
	}

}
