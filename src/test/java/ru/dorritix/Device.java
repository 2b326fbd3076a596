package ru.dorritix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import ru.dorritix.activity.TabActivity;
import ru.dorritix.cart.Cart;
import ru.dorritix.database.DatabaseHelper;
import shop.ShopServer;

/**
 * Plays the device's part under Robolectric, which records the services and activities the app
 * starts but runs none of them: it creates each, in order, and idles the main looper so that the
 * services' broadcasts arrive.
 */
public final class Device {

    private static int startId;

    private Device() {
    }

    private static ShadowApplication application() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /** Runs the started services until their work is done, their answers delivered and done holds. */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            boolean busy = servicesWorking();
            for (Intent intent; (intent = application().getNextStartedService()) != null; ) {
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
                busy = true;
            }
            ShadowLooper.idleMainLooper();
            if (!busy && application().peekNextStartedService() == null && done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            Thread.sleep(20);
        }
    }

    /** A fresh app for each test: no database or cart left from the last one, and the server up. */
    public static void reset() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        Field listeners = Cart.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        listeners.set(null, null);
        Cart.clearCart();
        ShopServer.start();
        ShopServer.chunked = false;
        ShopServer.ORDERS.clear();
        ShopServer.FEEDBACK.clear();
    }

    /** Starts a service as the app does and runs it to the end. */
    public static void run(Class<? extends Service> service) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, service));
        settle();
    }

    /** Creates TabActivity as the sync screen starts it, once the started services are done. */
    public static TabActivity tabs() throws Exception {
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Chooses a tab by its indicator, as a touch does. */
    public static void chooseTab(TabActivity activity, int index) throws Exception {
        ((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
        settle();
    }

    /** Chooses a row of the list on screen, as a touch does. */
    public static void chooseRow(Activity activity, int position) throws Exception {
        shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(position);
        settle();
    }

    /** The text of a view of the activity, action bar included. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether a thread is still running a service's work. */
    private static boolean servicesWorking() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("ru.dorritix.service.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the started services until they are all done. */
    public static void settle() throws Exception {
        runUntil(() -> true);
    }

    /** Creates and shows the activity the app started last. */
    public static Activity startNextActivity() throws Exception {
        Intent intent = application().getNextStartedActivity();
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
