/*
 * Lets the user create, edit or delete a category made of a name, a #RRGGBB color and an icon
 * number. onCreate opens an ExpensoDB helper and shows the default color and icon 0; in IS_UPDATE
 * mode it overwrites them from intent extras. The icon picker activity replies through
 * onActivityResult, and the color picker dialog replies through its onOk callback. These set
 * selectedIconId and selectedColor, which save and edit pass to the helper. Deleting also passes
 * the category id to the expense and budget calls, and a THEME setting of 1 recolors the screen.
 */
package com.zenberia.expmngr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberia.expmngr.colorpicker.ColorPickerDialog;

public class AddCategory extends AppCompatActivity {

	/**
	 * Request code that onActivityResult matches to recognise the icon picker's reply.
	 */
	private static final int GET_ICON_REQUEST = 0;
	ExpensoDB mDbHelper;
	/**
	 * Kept as a #RRGGBB string because it is both stored and fed to Color.parseColor; the color
	 * picker and update mode replace it.
	 */
	String selectedColor = "#F40000";
	/**
	 * Starts at 0, matching the caticon0 image set in onCreate, so a new category saved without
	 * picking an icon stores icon 0.
	 */
	int selectedIconId;
	ImageButton catIcon;
	View fillColorView;

	RelativeLayout editTitleBar;
	LinearLayout addTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_add);

		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		mDbHelper = new ExpensoDB(this);
		mDbHelper.open();

		addTitleBar = (LinearLayout) findViewById(R.id.addTitleBar);
		editTitleBar = (RelativeLayout) findViewById(R.id.editTitleBar);

		fillColorView = findViewById(R.id.fillColorView);
		fillColorView.setBackgroundColor(Color.parseColor(selectedColor));
		catIcon = (ImageButton) findViewById(R.id.icon);
		catIcon.setImageResource(R.drawable.caticon0); //set an icon
		// A fixed size of 144 by 144 pixels, independent of screen width.
		catIcon.setLayoutParams(new RelativeLayout.LayoutParams(144, 144));
		catIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if(GlobalConfig.settings.getBoolean("ICON_SHAPE_CIRCLE", true) == true) {
			catIcon.setBackgroundResource(R.drawable.circle_bg);
		}
		else {
			catIcon.setBackgroundResource(R.drawable.button_rounded_corner);
		}
		// The shape background is cast to GradientDrawable so its fill can be tinted with the
		// category color; if the resource were not a GradientDrawable, this cast would throw.
		GradientDrawable bgShape = (GradientDrawable) catIcon.getBackground();
		bgShape.setColor(Color.parseColor(selectedColor));
		catIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent tempIntent = new Intent(AddCategory.this, IconGridActivity.class);
				startActivityForResult(tempIntent, GET_ICON_REQUEST);
			}
		});

		EditText categoryTV = (EditText) findViewById(R.id.categoryTV);

		Button saveBtn = (Button) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//validate
				String catName = categoryTV.getText().toString().trim();
				if(catName != null && catName.length() > 0) {
					// Stores the IS_INCOME extra as given, defaulting to 0, with the new category.
					mDbHelper.insertCategory(catName, selectedColor, getIntent().getIntExtra("IS_INCOME", 0), selectedIconId); //store
					finish();
				}
				else {
					categoryTV.setError(getString(R.string.missing_input));
				}
			}
		});

		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button deleteBtn = (Button) findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogForDelete(); //show dialog, then delete
			}
		});

		Button editBtn = (Button) findViewById(R.id.editBtn);
		editBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//validate
				String catName = categoryTV.getText().toString().trim();
				if(catName != null && catName.length() > 0) {
					// Updates the row named by the CAT_ID extra; -1 is passed when the caller gave
					// none.
					mDbHelper.updateCategory(getIntent().getIntExtra("CAT_ID", -1), catName, selectedColor, selectedIconId); //update
					finish();
				}
				else {
					categoryTV.setError(getString(R.string.missing_input));
				}
			}
		});

		fillColorView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ColorPickerDialog dialog = new ColorPickerDialog(AddCategory.this, Color.parseColor(selectedColor), new ColorPickerDialog.OnColorPickerListener() {
					@Override
					public void onOk(ColorPickerDialog dialog, int color) {
						// color picked
						selectedColor = String.format("#%06X", (0xFFFFFF & color));
						fillColorView.setBackgroundColor(Color.parseColor(selectedColor));
						// Reloads the shape background before tinting it with the new color.
						if(GlobalConfig.settings.getBoolean("ICON_SHAPE_CIRCLE", true) == true) {
							catIcon.setBackgroundResource(R.drawable.circle_bg);
						}
						else {
							catIcon.setBackgroundResource(R.drawable.button_rounded_corner);
						}
						GradientDrawable bgShape = (GradientDrawable) catIcon.getBackground();
						bgShape.setColor(Color.parseColor(selectedColor));
					}
					@Override
					public void onCancel(ColorPickerDialog dialog) {
						// cancel
					}
				});
				dialog.show();
			}
		});

		if(getIntent().getBooleanExtra("IS_UPDATE", false) == true) {
			editTitleBar.setVisibility(View.VISIBLE);
			addTitleBar.setVisibility(View.GONE);
			categoryTV.setText(getIntent().getStringExtra("CAT_NAME"));
			// CAT_COLOR must parse with Color.parseColor, here and when the background is tinted
			// below.
			selectedColor = getIntent().getStringExtra("CAT_COLOR");
			fillColorView.setBackgroundColor(Color.parseColor(selectedColor));
			selectedIconId = getIntent().getIntExtra("CAT_ICON_ID", 0);
			catIcon.setImageResource(getResources().getIdentifier("caticon" + selectedIconId, "drawable", getPackageName()));
			if(GlobalConfig.settings.getBoolean("ICON_SHAPE_CIRCLE", true) == true) {
				catIcon.setBackgroundResource(R.drawable.circle_bg);
			}
			else {
				catIcon.setBackgroundResource(R.drawable.button_rounded_corner);
			}
			GradientDrawable bgShape1 = (GradientDrawable) catIcon.getBackground();
			bgShape1.setColor(Color.parseColor(getIntent().getStringExtra("CAT_COLOR")));
		}
		else {
			editTitleBar.setVisibility(View.GONE);
			addTitleBar.setVisibility(View.VISIBLE);
		}

		// Dark theme recolors the layout, buttons, title bar and labels; other themes keep the
		// layout's own colors.
		if(GlobalConfig.settings.getInt("THEME", 0) == 1) {
			LinearLayout listLay = (LinearLayout) findViewById(R.id.addCatLay);
			listLay.setBackgroundColor(Color.parseColor("#222222"));

			saveBtn.setBackgroundColor(Color.BLACK);
			cancelBtn.setBackgroundColor(Color.BLACK);
			saveBtn.setTextColor(Color.WHITE);
			cancelBtn.setTextColor(Color.WHITE);

			View v = findViewById(R.id.v);
			v.setBackgroundColor(Color.parseColor("#63baea"));

			TextView edit = (TextView) findViewById(R.id.edit);
			edit.setTextColor(Color.WHITE);
			editTitleBar.setBackgroundColor(Color.BLACK);

			TextView catTV = (TextView) findViewById(R.id.category);
			TextView iconTV = (TextView) findViewById(R.id.iconTV);
			TextView colorTV = (TextView) findViewById(R.id.colorTV);
			catTV.setTextColor(Color.WHITE);
			iconTV.setTextColor(Color.WHITE);
			colorTV.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Only the positive button acts. It deletes the category, passes the same CAT_ID to
	 * updateExpenseByCatDel and deleteBudget, and closes the screen.
	 */
	private void showDialogForDelete() {
		String msg = getString(R.string.delete_cat_msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(AddCategory.this);
		builder.setTitle(getString(R.string.delete_confirmation))
				.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mDbHelper.deleteCategory(getIntent().getIntExtra("CAT_ID", -1));
						mDbHelper.updateExpenseByCatDel(getIntent().getIntExtra("CAT_ID", -1));
						mDbHelper.deleteBudget(getIntent().getIntExtra("CAT_ID", -1));
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alert = builder.create();
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Creates and opens a helper only when none exists; onDestroy closes it and sets it back
		// to null.
		if(mDbHelper == null) {
			mDbHelper = new ExpensoDB(this);
			mDbHelper.open();
		}
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
		if(mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to GET_ICON_REQUEST is used. Its iconId extra, defaulting to 0,
		// becomes selectedIconId and selects the drawable named caticon plus that number, while
		// the tinted background is left unchanged.
		switch (requestCode) {
			case GET_ICON_REQUEST:
				if (resultCode == RESULT_OK) {
					selectedIconId = data.getIntExtra("iconId", 0);
					catIcon.setImageResource(getResources().getIdentifier("caticon" + selectedIconId, "drawable", getPackageName()));
				}
				break;
		}
	}
}
