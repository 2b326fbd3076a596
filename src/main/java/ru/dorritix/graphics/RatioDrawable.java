/*
 * Paints a solid color over its bounds, then draws a wrapped drawable on top of it, stretched to
 * the full width, aligned to the top and kept at its own aspect ratio.
 */
package ru.dorritix.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class RatioDrawable extends ColorDrawable {

	private Drawable drawable;
	
	public RatioDrawable(int color, Drawable drawable) {
		super(color);
		this.drawable = drawable;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		// A 200 by 100 image gives a scale of 2, so in 480-wide bounds it is drawn 480 by 240.
		float scale = (float)drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
		drawable.setBounds(0, 0, bounds.width(), (int)(bounds.width() / scale));
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		drawable.draw(canvas);
	}	
}
