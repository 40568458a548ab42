/*
 * Lists income or expense categories in a dialog, chosen by the IS_INCOME argument, and returns
 * the tapped category's id, name, color and icon to the host activity through OnDataPassCategory.
 * Each onResume starts a showListAsync load. Its background step reads the categories from
 * ExpensoDB into catArrList, and its UI step rebuilds one row per category in catRowLay. Loads run
 * one at a time through the shared loadTask field. The database helper is opened when the view is
 * created, or on resume if it was closed, and it is closed in onDestroy.
 */
package com.zenberia.expmngr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoryFragment extends DialogFragment {

	// categories ArrayList
	ArrayList<CategoryDataHolder> catArrList;

	// Category rows container
	LinearLayout catRowLay;

	// Database class
	ExpensoDB mDbHelper;

	View rootView;
	ProgressBar progressBar;
	int displayWidth;
	OnDataPassCategory dataPasser;
	// The load that is running, if any.
	showListAsync loadTask;

	/**
	 * Plain holder for one category row; it is also stored as the row view's tag so the click
	 * handler can read it back.
	 */
	class CategoryDataHolder {
		int catId;
		String catColor;
		String catName;
		int catIconId;

		public CategoryDataHolder() {

		}

		public int getCatIconId() {
			return catIconId;
		}

		public void setCatIconId(int iconId) {
			this.catIconId = iconId;
		}

		public int getCatId() {
			return catId;
		}

		public void setCatId(int aCatId) {
			this.catId = aCatId;
		}

		public String getCatColor() {
			return catColor;
		}

		public void setCatColor(String color) {
			this.catColor = color;
		}

		public String getCatName() {
			return catName;
		}

		public void setCatName(String catName) {
			this.catName = catName;
		}
	}

	/**
	 * A value of 1 titles the dialog with income categories and any other value with expense
	 * categories; the value is also passed to the query and to AddCategory.
	 */
	public static CategoryFragment newInstance(int isIncome) {
		CategoryFragment f = new CategoryFragment();
		Bundle b = new Bundle();
		b.putInt("IS_INCOME", isIncome);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.category_list, container, false);

		// Create db class instance
		mDbHelper = new ExpensoDB(getActivity());
		// Opened here and closed in onDestroy; onResume reopens it only if it has been set to
		// null.
		mDbHelper.open();

		displayWidth = GlobalConfig.getDisplayWidth(getActivity());
		catArrList = new ArrayList<CategoryDataHolder>();

		catRowLay = (LinearLayout) rootView.findViewById(R.id.cat_row);
		RelativeLayout layout = (RelativeLayout) rootView
				.findViewById(R.id.catListLay);

		// Spinner of 100 by 100 pixels centered over the list, shown only while a load is running.
		progressBar = new ProgressBar(getActivity(), null,
				android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(progressBar, params);
		progressBar.setVisibility(View.GONE);

		ImageButton addNewCategoryBtn = (ImageButton) rootView
				.findViewById(R.id.addBtn);
		TextView titleTV = (TextView) rootView.findViewById(R.id.title);

		if (1 == getArguments().getInt("IS_INCOME", 0))
			titleTV.setText(R.string.income_categories);
		else
			titleTV.setText(R.string.exp_categories);

		addNewCategoryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new category screen gets the same income flag; the list is read again
				// whenever the fragment resumes.
				Intent intent = new Intent(getActivity(), AddCategory.class);
				intent.putExtra("IS_INCOME",
						getArguments().getInt("IS_INCOME", 0));
				startActivity(intent);
			}
		});

		return rootView;
	}

	/**
	 * Runs on the background thread and refills catArrList with one holder per cursor row. It
	 * reads the category_id, category_name, category_color and category_icon columns, and
	 * getColumnIndexOrThrow throws if one is missing. A null or empty cursor leaves the list
	 * empty.
	 */
	private void getAllCaegoriesFromDB() {
		if (catArrList != null)
			catArrList.clear();

		// FetchDataFromDb
		Cursor mCursor = mDbHelper.fetchAllCategories(getArguments().getInt("IS_INCOME", 0));

		if (mCursor != null && mCursor.getCount() > 0) {
			while (mCursor.moveToNext()) {
				CategoryDataHolder data = new CategoryDataHolder();
				data.setCatId(mCursor.getInt(mCursor
						.getColumnIndexOrThrow("category_id")));
				data.setCatName(mCursor.getString(mCursor
						.getColumnIndexOrThrow("category_name")));
				data.setCatColor(mCursor.getString(mCursor
						.getColumnIndexOrThrow("category_color")));
				data.setCatIconId(mCursor.getInt(mCursor
						.getColumnIndexOrThrow("category_icon")));

				catArrList.add(data);
			}
		}

		if (mCursor != null)
			mCursor.close();
	}

	/**
	 * Runs on the UI thread after a load and rebuilds every row, each followed by a 1-pixel
	 * divider. Icons are square at 12 percent of the display width, e.g. 1080 * 12 / 100 = 129
	 * pixels with integer division.
	 */
	private void getCatListRow() {

		View hRow;
		catRowLay.removeAllViews();
		int btnWidth = displayWidth * 12 / 100;

		// Add rows with data fetched from database
		for (int i = 0; i < catArrList.size(); i++) {

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			final View listrowView = inflater.inflate(R.layout.category_row,
					null);
			TextView catName = listrowView
					.findViewById(R.id.text);
			ImageButton catIcon = listrowView
					.findViewById(R.id.colorView);

			// The circle is the default when the setting is absent; either background is cast to
			// GradientDrawable below so its fill can be set.
			if (GlobalConfig.settings.getBoolean("ICON_SHAPE_CIRCLE", true))
				catIcon.setBackgroundResource(R.drawable.circle_bg);
			else
				catIcon.setBackgroundResource(R.drawable.button_rounded_corner);

			GradientDrawable bgShape = (GradientDrawable) catIcon.getBackground();
			// Color.parseColor throws IllegalArgumentException for a color string it does not
			// recognise.
			bgShape.setColor(Color.parseColor(catArrList.get(i).getCatColor()));

			// The icon drawable is found by name: caticon followed by the stored icon id, e.g.
			// caticon7.
			catIcon.setImageResource(getResources().getIdentifier(
					"caticon" + catArrList.get(i).getCatIconId(), "drawable",
					getActivity().getPackageName()));
			catIcon.setLayoutParams(new LinearLayout.LayoutParams(btnWidth,
					btnWidth));
			catIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

			catName.setText(catArrList.get(i).getCatName());

			listrowView.setTag(catArrList.get(i));

			catRowLay.addView(listrowView);

			hRow = new View(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			hRow.setLayoutParams(params);
			hRow.setPadding(15, 5, 15, 5);
			hRow.setBackgroundColor(Color.LTGRAY);
			catRowLay.addView(hRow);

			// Dark theme colors
			if (GlobalConfig.settings.getInt("THEME", 0) == 1) {
				catName.setTextColor(Color.WHITE);
				hRow.setBackgroundColor(Color.parseColor("#444444"));
			}

			// Pass the selected category to the activity
			listrowView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CategoryDataHolder data = (CategoryDataHolder) listrowView
							.getTag();
					passData(data.getCatId(), data.getCatName(),
							data.getCatColor(), data.getCatIconId());
					dismiss();
				}
			});
		}

	}

	@Override
	public void onResume() {

		super.onResume();
		if (mDbHelper == null) {
			mDbHelper = new ExpensoDB(getActivity());
			mDbHelper.open();
		}

		// A new task is created on each resume; its onPreExecute folds it into a load that is
		// already running.
		new showListAsync().execute("");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A load still running then draws nothing on the closed dialog.
		if (loadTask != null)
			loadTask.cancel(false);
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public interface OnDataPassCategory {
		public void onDataPassForCategory(int catId, String catName,
				String catColor, int catIconId);
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		dataPasser = (OnDataPassCategory) a;
	}

	/**
	 * Loads on a background thread and draws the rows on the UI thread. loadTask is read and
	 * written only in onPreExecute and onPostExecute, which AsyncTask runs on the UI thread, so
	 * those checks do not race.
	 */
	class showListAsync extends AsyncTask<String, String, String> {
		/**
		 * Set on the running load by a later request, so that this load starts a fresh one instead
		 * of drawing its rows.
		 */
		boolean reload;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// One load at a time: a reload asked for during a load runs once that load is done.
			if (loadTask != null) {
				loadTask.reload = true;
				// Once cancelled, AsyncTask never calls this task's onPostExecute, so this task
				// neither clears loadTask nor draws.
				cancel(false);
				return;
			}
			loadTask = this;
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				getAllCaegoriesFromDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String data) {
			// Cleared first so the follow-up task started below is accepted by its own
			// onPreExecute instead of cancelling itself.
			loadTask = null;
			// The rows read by this load are not drawn; the follow-up task reads the categories
			// again.
			if (reload) {
				new showListAsync().execute("");
				return;
			}

			// Update category row
			getCatListRow();

			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
	}

	public void passData(int catId, String catName, String catColor,
			int catIconId) {
		dataPasser.onDataPassForCategory(catId, catName, catColor, catIconId);
	}

}
