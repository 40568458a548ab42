package com.zenberia.expmngr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Grid of the category icons caticon0, caticon1, ... up to the last one present. A tap returns
 * RESULT_OK with the int extra iconId (N of caticonN); back leaves RESULT_CANCELED.
 */
public class IconGridActivity extends AppCompatActivity {

	ArrayList<Integer> iconRes = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icon_grid);

		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		// Icons are looked up by name until the first missing number.
		int resId;
		while((resId = getResources().getIdentifier("caticon" + iconRes.size(), "drawable", getPackageName())) != 0) {
			iconRes.add(resId);
		}

		final int size = GlobalConfig.getDisplayWidth(this) / 6;
		GridView grid = (GridView) findViewById(R.id.iconGrid);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return iconRes.size();
			}
			public Object getItem(int position) {
				return iconRes.get(position);
			}
			public long getItemId(int position) {
				return position;
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView img = (ImageView) convertView;
				if(img == null) {
					img = new ImageView(IconGridActivity.this);
					img.setLayoutParams(new GridView.LayoutParams(size, size));
					img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				img.setImageResource(iconRes.get(position));
				return img;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("iconId", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
