/*
 * Draws a button whose background drawable is painted as a rounded rectangle with a stroked
 * border, and whose enabled state follows a shared preference. setBackgroundDrawable keeps the
 * drawable out of the normal View background and stores it in patternBackground.
 * drawableStateChanged and invalidateDrawable keep that drawable in step with the button's state
 * and its redraw requests. onDraw paints bitmap states through their tiled paint inside rounded
 * corners and other states as a plain full-size drawable, then lets Button draw the text on top.
 */
package ru.dorritix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import ru.dorritix.R;
import ru.dorritix.util.SharedPreferenceUtil;

/**
 * Custom drawn rounded button
 */
public class RoundButton extends Button {
    private float cornerRadius;
    private float borderWidthPixelSize;
    private Paint borderPaint;
    private RectF rect = new RectF();
    private Drawable patternBackground;

    public RoundButton(Context context) {
        super(context);
        initialise();
    }

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }    

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // The View background is always cleared so the default rectangular draw does not cover the
        // rounded one; onDraw paints the stored drawable instead.
        super.setBackgroundDrawable(null);

        // Detach the previous drawable so it no longer calls back into this view.
        if (patternBackground != null) {
            patternBackground.setCallback(null);
            unscheduleDrawable(patternBackground);
        }
        
        if (background != null) {
            patternBackground = background;
            patternBackground.setBounds(0, 0, background.getIntrinsicWidth(), background
                    .getIntrinsicHeight());
            patternBackground.setState(getDrawableState());
            // Registering as callback routes the drawable's invalidations to invalidateDrawable
            // below.
            background.setCallback(this);

            if (background.isStateful()) {
                background.setState(getDrawableState());
            }
        } else {
            patternBackground = null;
        }
    }

    private void initialise() {
        cornerRadius = getResources().getDimension(R.dimen.btn_border_round_size);
        borderWidthPixelSize = getResources().getDimensionPixelSize(R.dimen.btn_border_size);

        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.btn_border_color));
        borderPaint.setStrokeWidth(getResources().getDimension(R.dimen.btn_border_size));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (patternBackground != null && patternBackground.isStateful()) {
            patternBackground.setState(getDrawableState());
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        super.invalidateDrawable(drawable);
        if (patternBackground != null && patternBackground == drawable) {
            // Redraw the whole view, because onDraw paints the stored background over its full
            // area.
            invalidate(0, 0, getWidth(), getHeight());
        }
    }

    private void prepareDrawable(BitmapDrawable bDraw) {
        final Paint p = bDraw.getPaint();
        // Rebuild only when the paint lacks anti-aliasing or the shader tiling, which repeats
        // horizontally and clamps vertically.
        boolean needRebuild = !p.isAntiAlias() || bDraw.getTileModeX() != Shader.TileMode.REPEAT
                || bDraw.getTileModeY() != Shader.TileMode.CLAMP;
        if (needRebuild) {
            bDraw.setAntiAlias(true);
            bDraw.setTileModeXY(android.graphics.Shader.TileMode.REPEAT,
                    android.graphics.Shader.TileMode.CLAMP);
            bDraw.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (patternBackground != null) {
            if (patternBackground.getCurrent() instanceof BitmapDrawable) {
                final BitmapDrawable bitmapDraw = (BitmapDrawable) patternBackground.getCurrent();
                prepareDrawable(bitmapDraw);
                canvas.save();
                // Drawing with an empty clip shows nothing but makes the BitmapDrawable build its
                // shader into the paint that drawRoundRect uses next.
                canvas.clipRect(0, 0, 0, 0);
                bitmapDraw.draw(canvas);
                canvas.restore();
                rect.set(0, 0, getWidth(), getHeight());
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bitmapDraw.getPaint());
                // Inset by half the stroke width so the border, centred on the path, stays inside
                // the view; e.g. a 4px border insets 2px on each side.
                rect.inset(borderWidthPixelSize / 2.0f, borderWidthPixelSize / 2.0f);
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
            } else {
                // States that are not bitmaps are drawn over the whole view, without rounding.
                patternBackground.getCurrent().setBounds(0, 0, getWidth(), getHeight());
                patternBackground.getCurrent().draw(canvas);
            }
        }
        super.onDraw(canvas);

    }

    public void updateState() {
        // The button is enabled only when the stored value is exactly "1"; null, "0" or any other
        // value disables it.
        setEnabled("1".equals(SharedPreferenceUtil.getFromPreference(getContext(),
                SharedPreferenceUtil.EXTRA_ADD_DATA_TURNON)));
    }
}
