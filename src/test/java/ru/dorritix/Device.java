package ru.dorritix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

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
