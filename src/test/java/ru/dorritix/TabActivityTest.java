package ru.dorritix;

import static org.junit.Assert.assertEquals;

import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.dorritix.activity.TabActivity;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

    @Test
    public void startsOnHomeWithThreeTabs() {
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.ab_title);
        assertEquals("Главная", title.getText().toString());
        TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Меню", tabTitle(tabs, 0));
        assertEquals("Корзина", tabTitle(tabs, 2));
        assertEquals("Отзыв", tabTitle(tabs, 4));
    }

    private static String tabTitle(TabWidget tabs, int index) {
        return ((TextView) tabs.getChildTabViewAt(index).findViewById(R.id.tab_title)).getText().toString();
    }
}
