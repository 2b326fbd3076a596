/*
 * Robolectric tests for two custom UI pieces: how RatioDrawable sizes the drawable it wraps, and
 * how RoundButton takes its enabled state from the "checkedMp" shared preference and sizes its
 * background when drawn.
 */
package ru.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dorritix.graphics.RatioDrawable;
import ru.dorritix.util.SharedPreferenceUtil;
import ru.dorritix.widget.RoundButton;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void ratioDrawableBoundsItsDrawableToTheWidthAtItsAspectRatio() {
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(40);
        picture.setIntrinsicHeight(20);
        RatioDrawable drawable = new RatioDrawable(Color.WHITE, picture);
        // The picture is 40 by 20, a 2:1 ratio, so a width of 100 gives a height of 100 × 20 / 40
        // = 50 from the top, and the rest of the 300 height goes unused.
        drawable.setBounds(0, 0, 100, 300);
        assertEquals(new Rect(0, 0, 100, 50), picture.getBounds());
    }

    @Test
    public void roundButtonIsEnabledOnlyWhenCheckedIsOne() {
        Application app = RuntimeEnvironment.getApplication();
        RoundButton button = new RoundButton(app);
        // Nothing has been written to "checkedMp" yet, so the button starts disabled; the
        // preference keeps its value between the steps below, and only "1" enables the button.
        button.updateState();
        assertFalse(button.isEnabled());
        SharedPreferenceUtil.writeToPreference(app, "checkedMp", "1");
        button.updateState();
        assertTrue(button.isEnabled());
        SharedPreferenceUtil.writeToPreference(app, "checkedMp", "0");
        button.updateState();
        assertFalse(button.isEnabled());
    }

    @Test
    public void roundButtonDrawsABackgroundThatIsNoBitmapOverItsWholeSize() {
        RoundButton button = new RoundButton(RuntimeEnvironment.getApplication());
        ColorDrawable background = new ColorDrawable(Color.RED);
        button.setBackgroundDrawable(background);
        // The layout gives the button a 120 by 40 size; drawing on a Canvas with no bitmap must
        // still stretch the plain colour background to the whole of it.
        button.layout(0, 0, 120, 40);
        button.draw(new Canvas());
        assertEquals(new Rect(0, 0, 120, 40), background.getBounds());
    }
}
