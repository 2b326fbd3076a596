/*
 * Checks the order screen reached from the cart. setUp stores the menu and shop texts, puts two
 * units of dish 101 and one of dish 201 in the cart, opens the cart tab and presses the order
 * button, so each test starts on the empty order form. The tests cover phone validation, the
 * fields ShopServer receives, what success does to the cart and screen, a null-intent start of
 * MakeOrderService, and when the service's intent carries a date.
 */
package ru.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ru.dorritix.activity.TabActivity;
import ru.dorritix.cart.Cart;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.service.MakeOrderService;
import ru.dorritix.service.SynchronizeMenuService;
import ru.dorritix.util.SharedPreferenceUtil;
import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    private TabActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.run(SynchronizeMenuService.class);
        Device.run(AdditionalDataService.class);
        Cart.addToCart(101);
        Cart.addToCart(101);
        Cart.addToCart(201);
        activity = Device.tabs();
        Device.chooseTab(activity, 2);
        activity.findViewById(R.id.cart_make_order).performClick();
        Device.settle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void refusesAShortPhoneThenSendsTheOrderAndSuccessClearsTheCartAndGoesHome() throws Exception {
        assertEquals("Оформление заказа", Device.text(activity, R.id.ab_title));
        assertEquals("Оператор перезвонит для подтверждения заказа", Device.text(activity, R.id.make_order_text4));
        // A five-digit phone is refused on the spot with a toast, before any service starts.
        type(R.id.make_order_phone, "12345");
        activity.findViewById(R.id.make_order).performClick();
        assertEquals("Укажите номер телефона", ShadowToast.getTextOfLatestToast());

        type(R.id.make_order_name, "Иван");
        type(R.id.make_order_phone, "+79001234567");
        type(R.id.make_order_address, "Ленина, 1");
        // The asap button writes its label into the time field.
        activity.findViewById(R.id.make_order_asap).performClick();
        assertEquals("Как можно скорее", Device.text(activity, R.id.make_order_time));
        activity.findViewById(R.id.make_order).performClick();
        Device.settle();

        // Exactly one order reached the server. CartSum and OrderText follow from the cart: 2 ×
        // 350 for Филадельфия plus 1 × 150 for Мисо is 850, with each line numbered and ending in
        // a newline.
        assertEquals(1, ShopServer.ORDERS.size());
        Map<String, String> order = ShopServer.ORDERS.get(0);
        assertEquals("Иван", order.get("Person"));
        assertEquals("850", order.get("CartSum"));
        assertEquals("1) Филадельфия x 2 = 700 руб.\n2) Мисо x 1 = 150 руб.\n", order.get("OrderText"));
        // The phone typed on the form is also kept in preferences under the key phone.
        assertEquals("+79001234567", SharedPreferenceUtil.getFromPreference(activity, "phone"));
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Заказ принят, мы вам перезвоним", shadowOf(answer).getMessage().toString());
        // The cart is already empty when the answer dialog appears, and the dialog's positive
        // button returns to the home tab.
        assertEquals(0, Cart.getCartItemsCount());
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals("Главная", Device.text(activity, R.id.ab_title));
    }

    @Test
    public void aRestartWithNoIntentSendsNothing() throws Exception {
        // A null intent, as after a system restart: the service must end without sending anything
        // and no longer report itself as running.
        Robolectric.buildService(MakeOrderService.class).create().get().onStartCommand(null, 0, 1);
        Device.settle();
        assertFalse(MakeOrderService.isRunning());
        assertEquals(0, ShopServer.ORDERS.size());
    }

    /**
     * getAllStartedServices lists each service start of the test in order, so the last match is
     * the intent from the most recent order press.
     */
    private Intent lastOrderIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(MakeOrderService.class.getName())) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * These presses are not settled, so the service start is only recorded and the test inspects
     * the recorded intent. With the asap label in the time field the intent has no date extra;
     * once the field holds 19:00 instead, a date extra is present.
     */
    @Test
    public void theDateIsLeftOutOnlyForAsapWithNoDate() {
        type(R.id.make_order_phone, "+79001234567");
        activity.findViewById(R.id.make_order_asap).performClick();
        activity.findViewById(R.id.make_order).performClick();
        assertFalse(lastOrderIntent().hasExtra("date"));

        type(R.id.make_order_time, "19:00");
        activity.findViewById(R.id.make_order).performClick();
        assertTrue(lastOrderIntent().hasExtra("date"));
    }
}
