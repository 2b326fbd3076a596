/*
 * Builds a tab indicator view from the tab_item layout, putting the icon left of the title and
 * scaling it to the tab_icon_size height while keeping its aspect ratio.
 */
package ru.dorritix.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import ru.dorritix.R;

/**
 * Helper for work with tabs.
 */
public class TabHelper {

    private TabHelper() {
    }

    public static View getTabView(Context context, int textId, int iconId) {
        View container = View.inflate(context, R.layout.tab_item, null);
        TextView tabTitle = (TextView) container.findViewById(R.id.tab_title);
        tabTitle.setText(textId);

        Drawable d = context.getResources().getDrawable(iconId);
        int size = context.getResources().getDimensionPixelSize(R.dimen.tab_icon_size);
        // The float cast avoids integer division; e.g. a 48×24 icon with size 32 gives a ratio of
        // 2.0 and bounds of 64×32.
        float aspectRatio = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
        d.setBounds(0, 0, (int) (size * aspectRatio), size);

        // setCompoundDrawables uses the bounds set above rather than the intrinsic size.
        tabTitle.setCompoundDrawables(d, null, null, null);
        tabTitle.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.tab_icon_padding));

        return container;
    }

}
