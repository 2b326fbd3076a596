package ru.dorritix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * A TabHost that reports when the tab that is already current is chosen again.
 */
public class SushiTabHost extends TabHost {

    public interface OnSameTabClickListener {
        public void onSameTabClick(String tabTag);
    }

    private OnSameTabClickListener onSameTabClickListener;

    public SushiTabHost(Context context) {
        super(context);
    }

    public SushiTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSameTabClickListener(OnSameTabClickListener listener) {
        onSameTabClickListener = listener;
    }

    @Override
    public void setCurrentTab(int index) {
        // TabHost ignores the current tab chosen again; the listener hears of it instead.
        if (index == getCurrentTab() && onSameTabClickListener != null) {
            getTabWidget().setCurrentTab(index);
            onSameTabClickListener.onSameTabClick(getCurrentTabTag());
        } else {
            super.setCurrentTab(index);
        }
    }
}
