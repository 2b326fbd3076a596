/*
 * Robolectric tests that drive TabActivity through the Device helper and check what a user would
 * see: the home texts and tab labels, the dial intent from the call button, how back and
 * re-selecting a tab move through each tab's screens, and what remains after a pause or a
 * recreation. Each test builds its own activity after setUp has called Device.reset(). Tests that
 * read shop texts or menu rows first run the matching service, before any activity exists.
 */
package ru.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.dorritix.activity.TabActivity;
import ru.dorritix.cart.Cart;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.service.SynchronizeMenuService;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    @Test
    public void startsOnHomeWithTheShopTextsAndThreeTabs() throws Exception {
        // The service runs before Device.tabs() builds the activity, and the texts below are read
        // on the first screen shown.
        Device.run(AdditionalDataService.class);
        TabActivity activity = Device.tabs();

        assertEquals("Главная", Device.text(activity, R.id.ab_title));
        assertEquals("Суши и роллы с доставкой", Device.text(activity, R.id.home_text1));
        assertEquals("Доставка с 11:00 до 23:00", Device.text(activity, R.id.home_text2));
        assertEquals("Бесплатная доставка от 800 руб.", Device.text(activity, R.id.home_text3));
        TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
        // Five tab views are expected, while only the labels at indices 0, 2 and 4 are checked.
        assertEquals(5, tabs.getTabCount());
        // Each tab indicator must itself be a TextView, or the cast throws ClassCastException.
        assertEquals("Меню", ((TextView) tabs.getChildTabViewAt(0)).getText().toString());
        assertEquals("Корзина", ((TextView) tabs.getChildTabViewAt(2)).getText().toString());
        assertEquals("Отзыв", ((TextView) tabs.getChildTabViewAt(4)).getText().toString());
    }

    @Test
    public void callButtonDialsTheShopPhone() throws Exception {
        TabActivity activity = Device.tabs();
        activity.findViewById(R.id.ab_btn_call).performClick();

        // The shadow returns the next intent the activity started; if the click started nothing,
        // this is null and the next line throws.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+74951234567", dial.getDataString());
    }

    @Test
    public void backGoesUpTheStackThenHomeThenAsksToClose() throws Exception {
        Device.run(SynchronizeMenuService.class);
        // An item is put in the cart here so that the last assertion can show that confirming the
        // close dialog leaves zero items.
        Cart.addToCart(101);
        TabActivity activity = Device.tabs();
        Device.chooseTab(activity, 0);
        assertEquals("Меню", Device.text(activity, R.id.ab_title));
        // Row 0 of the menu opens "Роллы", one level below the menu root.
        Device.chooseRow(activity, 0);
        assertEquals("Роллы", Device.text(activity, R.id.ab_title));

        // Back is traced level by level: "Роллы" to "Меню", then from the menu root to "Главная".
        activity.onBackPressed();
        Device.settle();
        assertEquals("Меню", Device.text(activity, R.id.ab_title));
        activity.onBackPressed();
        Device.settle();
        assertEquals("Главная", Device.text(activity, R.id.ab_title));
        Device.chooseTab(activity, 0);
        assertEquals("Меню", Device.text(activity, R.id.ab_title));
        // findViewById also finds hidden views, so null here means the home layout was removed
        // when the menu tab came back, not just covered.
        assertNull(activity.findViewById(R.id.home_text1));
        activity.onBackPressed();
        Device.settle();
        assertEquals("Главная", Device.text(activity, R.id.ab_title));
        // On the home root, back does not finish the activity at once; it shows a dialog, and only
        // its positive button finishes the activity.
        activity.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(close.isShowing());
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertTrue(activity.isFinishing());
        assertEquals(0, Cart.getCartItemsCount());
    }

    @Test
    public void choosingTheCurrentTabAgainReturnsToItsRoot() throws Exception {
        Device.run(SynchronizeMenuService.class);
        TabActivity activity = Device.tabs();
        Device.chooseTab(activity, 0);
        Device.chooseRow(activity, 1);
        assertEquals("Супы", Device.text(activity, R.id.ab_title));

        // Choosing the tab that is already selected, here while on "Супы", goes back to its root
        // "Меню".
        Device.chooseTab(activity, 0);
        assertEquals("Меню", Device.text(activity, R.id.ab_title));
    }

    @Test
    public void homeReachedFromTheCartRootStaysAloneAfterAPause() throws Exception {
        // A controller is used instead of Device.tabs() so the test can pause and resume the same
        // activity; setup() takes it through create, start and resume.
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        Device.settle();
        // Tab 2 is "Корзина", so back from its root leads home.
        Device.chooseTab(controller.get(), 2);
        controller.get().onBackPressed();
        Device.settle();
        controller.pause().resume();
        Device.settle();
        assertEquals("Главная", Device.text(controller.get(), R.id.ab_title));
        // The cart's order button must not come back alongside home after the pause and resume.
        assertNull(controller.get().findViewById(R.id.cart_make_order));
    }

    @Test
    public void recreationKeepsTheTab() throws Exception {
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        Device.settle();
        // Tab 4 is "Отзыв".
        Device.chooseTab(controller.get(), 4);

        // After recreate() the controller holds the new activity instance, so the "Отзыв" title
        // shows the selected tab was restored from saved state.
        controller.recreate();
        Device.settle();
        assertEquals("Отзыв", Device.text(controller.get(), R.id.ab_title));
        assertNull(controller.get().findViewById(android.R.id.list));
        // Back from the restored tab still leads to "Главная".
        controller.get().onBackPressed();
        Device.settle();
        assertEquals("Главная", Device.text(controller.get(), R.id.ab_title));
    }
}
