/*
 * Builds a modal dialog whose layout is a colour preview above three seek bars, one per RGB
 * channel, each seeded from the given colour. Every slider move rebuilds the colour from all three
 * bar positions and repaints the preview, so the preview matches what getColor returns. The dialog
 * is created once in the constructor and appears only when show() is called. The OK button passes
 * getColor() to the listener.
 */
package com.zenberia.expmngr.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Plain colour picker: a preview swatch above three 0..255 sliders for red, green and blue. OK
 * hands the shown colour to the listener; Cancel, back or a tap outside call onCancel.
 */
public class ColorPickerDialog {

	public interface OnColorPickerListener {
		void onOk(ColorPickerDialog dialog, int color);
		void onCancel(ColorPickerDialog dialog);
	}

	final AlertDialog dialog;
	final View preview;
	/**
	 * Index 0 is red, 1 is green and 2 is blue; getColor reads them in that order.
	 */
	final SeekBar[] bars = new SeekBar[3];

	public ColorPickerDialog(Context context, int color, final OnColorPickerListener listener) {
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(32, 32, 32, 32);
		preview = new View(context);
		preview.setBackgroundColor(color);
		lay.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
		// Only the three channels are kept, so any alpha in the passed colour is dropped and the
		// result is always opaque.
		int[] start = {Color.red(color), Color.green(color), Color.blue(color)};
		for (int i = 0; i < 3; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress(start[i]);
			// red, green and blue bars
			bars[i].getProgressDrawable().mutate().setColorFilter(0xFF000000 | (0xFF << (16 - 8 * i)), PorterDuff.Mode.SRC_IN);
			// The listener is attached after setProgress. While bar 0 is being built, bars 1 and 2
			// are still null, so an earlier listener would make getColor fail during seeding.
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					preview.setBackgroundColor(getColor());
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			lay.addView(bars[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		dialog = new AlertDialog.Builder(context)
				.setView(lay)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.onOk(ColorPickerDialog.this, getColor());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.onCancel(ColorPickerDialog.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						listener.onCancel(ColorPickerDialog.this);
					}
				})
				.create();
	}

	/**
	 * Example: bars at 255, 128 and 0 give Color.rgb(255, 128, 0), which is 0xFFFF8000 with full
	 * alpha.
	 */
	int getColor() {
		return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
	}

	public void show() {
		dialog.show();
	}
}
