/*
 * An ImageView that measures as usual and then makes its height equal to its measured width.
 */
package ru.dorritix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view as tall as it is wide.
 */
public class SquaredImageView extends ImageView {

    public SquaredImageView(Context context) {
        super(context);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height from the spec is discarded, so a view measured 120 wide becomes 120 by 120
        // whatever height the layout asked for.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
