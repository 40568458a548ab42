// Stand-in for the outside chart library, which no registry here serves. It only draws a pie: one
// slice per value in its colour, sized by its share of the sum, and each label in that colour
// below it. With a zero sum it draws the labels alone.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class GraphicalView extends View {

	String[] labels;
	int[] colors;
	float[] values;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	RectF oval = new RectF();

	public GraphicalView(Context context, String[] labels, int[] colors, float[] values) {
		super(context);
		this.labels = labels;
		this.colors = colors;
		this.values = values;
		paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float total = 0;
		for (int i = 0; i < values.length; i++) {
			total = total + values[i];
		}
		float pad = paint.getTextSize();
		float y = pad;
		if (total > 0) {
			// The pie takes the full width, but at most half the height; the labels go below it.
			float size = Math.min(getWidth(), getHeight() / 2) - 2 * pad;
			float left = (getWidth() - size) / 2;
			oval.set(left, pad, left + size, pad + size);
			float start = -90;
			for (int i = 0; i < values.length; i++) {
				float sweep = values[i] * 360 / total;
				paint.setColor(colors[i]);
				canvas.drawArc(oval, start, sweep, true, paint);
				start = start + sweep;
			}
			y = oval.bottom + pad;
		}
		for (int i = 0; i < labels.length; i++) {
			paint.setColor(colors[i]);
			y = y + pad * 1.5f;
			canvas.drawText(labels[i], pad, y, paint);
		}
	}
}
