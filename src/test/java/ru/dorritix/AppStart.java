/*
 * Runs the whole start-up once and prints what the screens show instead of asserting. It starts
 * ShopServer, creates the sync screen, and drives the started services until that screen starts
 * another activity. It then creates that activity as TabActivity and prints its title, home texts
 * and tab labels. Device does the service running and looper idling that Robolectric leaves to the
 * test.
 */
package ru.dorritix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dorritix.activity.SynchronizationActivity;
import ru.dorritix.activity.TabActivity;
import ru.dorritix.database.SushiDatasource;
import shop.ShopServer;

/**
 * Starts the app as a phone does, with Robolectric as the host and stubs/server as the shop's
 * server, and prints what its screens show: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShopServer.start();
        SynchronizationActivity sync = Robolectric.buildActivity(SynchronizationActivity.class).setup().get();
        ProgressBar progress = (ProgressBar) sync.findViewById(R.id.sync_progress);
        // Read straight after setup, before any service has run, so this prints the bar's starting
        // value.
        System.out.println("== Sync screen: logo and progress bar, " + progress.getProgress() + "%");
        Application app = RuntimeEnvironment.getApplication();
        Device.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        System.out.println("== Sync screen: " + progress.getProgress() + "%, menu synced up to "
                + new SushiDatasource(app).getLastUpdateDate());

        // The cast holds only because the sync screen starts TabActivity; the runUntil above
        // waited until that start was recorded.
        TabActivity tabs = (TabActivity) Device.startNextActivity();
        Device.settle();
        System.out.println("== " + Device.text(tabs, R.id.ab_title));
        System.out.println(Device.text(tabs, R.id.home_text1));
        System.out.println(Device.text(tabs, R.id.home_text2));
        System.out.println(Device.text(tabs, R.id.home_text3));
        TabWidget widget = (TabWidget) tabs.findViewById(android.R.id.tabs);
        // Steps by two, so only every other child of the tab widget is printed; the tests choose
        // tabs by indexes 0, 2 and 4.
        for (int i = 0; i < widget.getTabCount(); i += 2) {
            System.out.print("[" + ((TextView) widget.getChildTabViewAt(i)).getText() + "] ");
        }
        System.out.println();
    }
}
