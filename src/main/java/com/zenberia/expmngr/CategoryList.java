/*
 * Shows the categories of one type (income when the IS_INCOME extra is 1, otherwise expense) as
 * rows with a coloured icon and a name, and lets the user add a category or pick one. onCreate
 * builds the fixed views and opens the database helper. Each onResume starts a showListAsync load,
 * which fills catArrList from the database in the background and then rebuilds the row views with
 * getCatListRow on the UI thread. loadTask holds the one load in flight and shares it between
 * tasks. Tapping a row either returns the category's fields to the caller when FROM_TRANSACTION is
 * set, or opens AddCategory to update it.
 */
package com.zenberia.expmngr;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoryList extends AppCompatActivity {
	/**
	 * Opened in onCreate, reopened in onResume if it is null, and closed and set to null in
	 * onDestroy.
	 */
	ExpensoDB mDbHelper;
	LinearLayout catRowLay;
	/**
	 * Filled by getAllCaegoriesFromDB and read by getCatListRow; each row view keeps one of its
	 * entries as its tag.
	 */
	ArrayList<CategoryDataHolder> catArrList;
	ProgressBar progressBar;
	// The load that is running, if any.
	showListAsync loadTask;

	/**
	 * Used to size each category icon at 12 percent of the screen width.
	 */
	int displayWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category_list);

		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		// set up for local db
		mDbHelper = new ExpensoDB(this);
		mDbHelper.open();

		displayWidth = GlobalConfig.getDisplayWidth(this);

		catArrList = new ArrayList<CategoryDataHolder>();
		catRowLay = (LinearLayout) findViewById(R.id.cat_row);

		/**
		 * Progress bar
		 */
		RelativeLayout catlistLay = (RelativeLayout) findViewById(R.id.catListLay);
		// The spinner is laid over the list at 100x100 in the centre and stays hidden until a load
		// starts.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		catlistLay.addView(progressBar, params);
		progressBar.setVisibility(View.GONE);

		/**
		 * Title Layout
		 */
		RelativeLayout titleLay = (RelativeLayout) findViewById(R.id.titleLay);

		ImageButton addNewCategoryBtn = (ImageButton) findViewById(R.id.addBtn);
		TextView titleTV = (TextView) findViewById(R.id.title);
		// Any value other than 1, including a missing extra (default 0), shows the expense title;
		// the same extra picks which categories are fetched.
		if (getIntent().getIntExtra("IS_INCOME", 0) == 1) {
			titleTV.setText(R.string.income_categories);
		} else {
			titleTV.setText(R.string.exp_categories);
		}

		/**
		 * add category button
		 */
		addNewCategoryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// start add category activity
				Intent intent = new Intent(CategoryList.this, AddCategory.class);
				// Forwards the list's type so a new category gets the same income or expense type.
				intent.putExtra("IS_INCOME", getIntent().getIntExtra("IS_INCOME", 0));
				startActivity(intent);
			}
		});

	}

	private void getAllCaegoriesFromDB() {
		// Cleared first because every resume reloads; without this, each return to the screen
		// would append duplicates.
		catArrList.clear();
		CategoryDataHolder catDataHolder = null;

		// Get all categories of the requested type from the database and fill the list
		Cursor c = mDbHelper.fetchAllCategories(getIntent().getIntExtra("IS_INCOME", 0));
		// A null or empty cursor leaves the list empty; the cursor is closed whenever it is
		// non-null.
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext()) {
				catDataHolder = new CategoryDataHolder();

				// A missing column makes getColumnIndexOrThrow throw, which doInBackground catches
				// and prints.
				catDataHolder.setCatId(c.getInt(c.getColumnIndexOrThrow("category_id")));
				catDataHolder.setCatName(c.getString(c.getColumnIndexOrThrow("category_name")));
				catDataHolder.setCatColor(c.getString(c.getColumnIndexOrThrow("category_color")));
				catDataHolder.setCatIconId(c.getInt(c.getColumnIndexOrThrow("category_icon")));

				catArrList.add(catDataHolder);
			}
		}
		if (c != null)
			c.close();
	}

	/**
	 * Get Category list row wise
	 */
	private void getCatListRow() {
		// Old rows and dividers are removed so a reload replaces the list instead of adding to it.
		catRowLay.removeAllViews();
		// Integer math truncates, e.g. a 1080 px wide screen gives 1080*12/100 = 129.6, so 129 px.
		int btnWidth = (displayWidth * 12) / 100;
		for (int i = 0; i < catArrList.size(); i++) {
			final View listrowView = LayoutInflater.from(this).inflate(R.layout.category_row, null);

			TextView catName = (TextView) listrowView.findViewById(R.id.text);
			ImageButton catIcon = (ImageButton) listrowView.findViewById(R.id.colorView);

			// The ICON_SHAPE_CIRCLE preference defaults to true, giving the circle background.
			if (GlobalConfig.settings.getBoolean("ICON_SHAPE_CIRCLE", true)) {
				catIcon.setBackgroundResource(R.drawable.circle_bg);
			} else {
				catIcon.setBackgroundResource(R.drawable.button_rounded_corner);
			}

			/* changing the color of background shape */
			GradientDrawable bgShape = (GradientDrawable) catIcon.getBackground();
			// The background is cast to GradientDrawable so its fill can be recoloured.
			// Color.parseColor needs a colour string it can parse and throws
			// IllegalArgumentException otherwise.
			bgShape.setColor(Color.parseColor(catArrList.get(i).getCatColor()));

			// The drawable name is built from the icon id, e.g. icon id 7 gives "caticon7", looked
			// up in this app's drawables.
			String uri = "caticon" + catArrList.get(i).getCatIconId();
			int imageResource = getResources().getIdentifier(uri, "drawable", getPackageName());
			catIcon.setImageResource(imageResource);

			LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(btnWidth, btnWidth);
			catIcon.setLayoutParams(iconParam);
			catIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

			catName.setText(catArrList.get(i).getCatName());
			// The tag lets the click handler read this row's own category rather than a loop
			// index.
			listrowView.setTag(catArrList.get(i));

			catRowLay.addView(listrowView);
			// A 1-pixel light gray divider follows every row, including the last.
			View hRow = new View(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			hRow.setLayoutParams(param);
			hRow.setPadding(15, 5, 15, 5);
			hRow.setBackgroundColor(Color.LTGRAY);
			catRowLay.addView(hRow);

			// THEME 1 is the dark theme: white names and a darker divider.
			if (GlobalConfig.settings.getInt("THEME", 0) == 1) {
				catName.setTextColor(Color.WHITE);
				hRow.setBackgroundColor(Color.parseColor("#444444"));
			}

			listrowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CategoryDataHolder holder = (CategoryDataHolder) listrowView.getTag();
					Intent intent = new Intent();
					intent.putExtra("CAT_ID", holder.getCatId());
					intent.putExtra("CAT_NAME", holder.getCatName());
					intent.putExtra("CAT_COLOR", holder.getCatColor());
					intent.putExtra("CAT_ICON_ID", holder.getCatIconId());
					// When called to pick a category for a transaction, the fields go back as the
					// result. Otherwise the same extras open AddCategory with IS_UPDATE for
					// editing.
					if (getIntent().getBooleanExtra("FROM_TRANSACTION", false)) {
						setResult(RESULT_OK, intent);
						finish();
					} else {
						intent.setClass(CategoryList.this, AddCategory.class);
						intent.putExtra("IS_UPDATE", true);
						startActivity(intent);
					}
				}
			});

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The helper is set to null only in onDestroy; this check reopens it if it is missing.
		if (mDbHelper == null) {
			mDbHelper = new ExpensoDB(this);
			mDbHelper.open();
		}

		// Reloading on every resume makes categories added or edited in AddCategory show up on
		// return.
		new showListAsync().execute("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running then draws nothing on the closed screen.
		if (loadTask != null)
			loadTask.cancel(false);
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	/**
	 * Display the category list.
	 */
	class showListAsync extends AsyncTask<String, String, String> {
		/**
		 * Set by a later task that found this one running; onPostExecute then starts a fresh load
		 * instead of drawing.
		 */
		boolean reload;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// One load at a time: a reload asked for during a load runs once that load is done.
			if (loadTask != null) {
				loadTask.reload = true;
				cancel(false);
				return;
			}
			loadTask = this;
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... aurl) {
			try {
				// Any exception from the read is printed and swallowed, so the rows are still
				// built from whatever catArrList holds.
				getAllCaegoriesFromDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onProgressUpdate(String... progress) {

		}

		@Override
		protected void onPostExecute(String unused) {
			// Cleared before the reload check so the new task can register itself as loadTask.
			loadTask = null;
			if (reload) {
				new showListAsync().execute("");
				return;
			}
			getCatListRow();
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Category data holder
	 */
	class CategoryDataHolder {
		int catId, catIconId;
		String catColor, catName;

		public int getCatIconId() {
			return catIconId;
		}

		public void setCatIconId(int catIconId) {
			this.catIconId = catIconId;
		}

		public int getCatId() {
			return catId;
		}

		public void setCatId(int catId) {
			this.catId = catId;
		}

		public String getCatColor() {
			return catColor;
		}

		public void setCatColor(String catColor) {
			this.catColor = catColor;
		}

		public String getCatName() {
			return catName;
		}

		public void setCatName(String catName) {
			this.catName = catName;
		}
	}
}
