/*
 * Checks the shop-texts service. A successful load stores the shop's phone, logo address, first
 * text and an ordering flag of 1 in preferences, and a TabActivity created afterwards has its cart
 * tab enabled. With ShopServer stopped, a second load sets the flag to 0, and a new TabActivity
 * has the cart tab disabled.
 */
package ru.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dorritix.activity.TabActivity;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.util.SharedPreferenceUtil;
import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ShopTextsTest {

    /**
     * Builds a new TabActivity on each call, so the flag stored just before is the one the new
     * tabs see.
     */
    private static boolean cartTabEnabled() throws Exception {
        TabActivity activity = Device.tabs();
        return ((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(2).isEnabled();
    }

    @Test
    public void textsAreStoredAndAFailedLoadTurnsOrderingOff() throws Exception {
        Device.reset();
        Application app = RuntimeEnvironment.getApplication();
        Device.run(AdditionalDataService.class);
        assertEquals("+74951234567", SharedPreferenceUtil.getFromPreference(app, "phoneMp"));
        assertEquals("http://shop.example/netcat_files/logo.png", SharedPreferenceUtil.getFromPreference(app, "logoMp"));
        assertEquals("Суши и роллы с доставкой", SharedPreferenceUtil.getFromPreference(app, "text1mp"));
        assertEquals("1", SharedPreferenceUtil.getFromPreference(app, "checkedMp"));
        assertTrue(cartTabEnabled());

        // Stopping the server makes the next load fail; the finally block starts it again whatever
        // the assertions do.
        ShopServer.stop();
        try {
            Device.run(AdditionalDataService.class);
            assertEquals("0", SharedPreferenceUtil.getFromPreference(app, "checkedMp"));
            assertFalse(cartTabEnabled());
        } finally {
            ShopServer.start();
        }
    }
}
