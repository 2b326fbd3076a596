/*
 * Checks the cart on two levels: the static Cart store directly, and the cart tab of TabActivity
 * through its rows, buttons, confirmation dialog and the title that shows the total. The screen
 * tests first run the menu sync and, where needed, the shop-texts service through Device, so the
 * dish ids exist in the database. They fill Cart before creating the activity. setUp resets Device
 * before each test, so no cart, listener, database or server record carries over.
 */
package ru.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.dorritix.activity.TabActivity;
import ru.dorritix.cart.Cart;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.service.SynchronizeMenuService;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    private TabActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    /**
     * getChildAt counts only the rows laid out on screen, starting from the first one shown; with
     * the two rows these tests hold, that index matches the list position.
     */
    private View row(int position) {
        return ((ListView) activity.findViewById(android.R.id.list)).getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button inside a row, then settles, so any started service and the looper's posted
     * updates have run before the next assertion reads the screen.
     */
    private void press(int position, int button) throws Exception {
        row(position).findViewById(button).performClick();
        Device.settle();
    }

    @Test
    public void rowsTotalsCountButtonsAndConfirmationBeforeTheLastUnit() throws Exception {
        Device.run(SynchronizeMenuService.class);
        Device.run(AdditionalDataService.class);
        Cart.addToCart(101);
        Cart.addToCart(201);
        activity = Device.tabs();
        Device.chooseTab(activity, 2);
        // Dish 101 costs 350 and dish 201 costs 150, as OrderTest's order text shows, so one unit
        // of each gives 500. A second unit of the row-1 dish then makes 650, and that row shows 2
        // × 150 = 300.
        assertEquals("Корзина: 500 руб.", Device.text(activity, R.id.ab_title));

        press(1, R.id.cart_dish_increase);
        assertEquals("Корзина: 650 руб.", Device.text(activity, R.id.ab_title));
        assertEquals("2 шт.", text(row(1), R.id.cart_dish_count));
        assertEquals("300 руб.", text(row(1), R.id.cart_dish_price));

        // Decreasing the last unit of a dish does not remove it at once: a dialog asks first, and
        // the count stays 1 until its positive button is pressed.
        press(0, R.id.cart_dish_decrease);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Убрать блюдо из корзины?", shadowOf(confirm).getMessage().toString());
        assertEquals(1, (int) Cart.getDishCount(101));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(0, (int) Cart.getDishCount(101));
        assertEquals("Корзина: 300 руб.", Device.text(activity, R.id.ab_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cart_make_order).getVisibility());

        // With 101 gone, row 0 holds 201 with two units. The first press drops it to one, the
        // second asks again, and confirming empties the cart, which hides the order button and
        // shows a total of 0.
        press(0, R.id.cart_dish_decrease);
        press(0, R.id.cart_dish_decrease);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.cart_make_order).getVisibility());
        assertEquals("Корзина: 0 руб.", Device.text(activity, R.id.ab_title));
    }

    @Test
    public void aRowOpensItsDishWithoutTheAddButton() throws Exception {
        Device.run(SynchronizeMenuService.class);
        Cart.addToCart(202);
        activity = Device.tabs();
        Device.chooseTab(activity, 2);
        // Opened from the cart, the dish screen keeps its add button INVISIBLE rather than GONE,
        // so the button still takes its place in the layout.
        Device.chooseRow(activity, 0);
        assertEquals("Том ям", Device.text(activity, R.id.dish_detailed_name));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.dish_detailed_add_to_cart).getVisibility());
    }

    /**
     * Ids of zero or below are refused: add and remove return 0, removeAll returns false, the
     * count reads 0 and nothing enters the map.
     */
    @Test
    public void nonPositiveIdsAreNeverStored() {
        assertEquals(0, Cart.addToCart(0));
        assertEquals(0, Cart.addToCart(-3));
        assertEquals(0, Cart.removeFromCart(0));
        assertFalse(Cart.removeAllFromCart(-3));
        assertEquals(0, (int) Cart.getDishCount(0));
        assertTrue(Cart.getAllItems().isEmpty());
    }

    /**
     * removeFromCart returns the count left, and an item that reaches 0 leaves the map; removing
     * it again still returns 0. removeAllFromCart returns true only when the item was there.
     * getCartItemsCount sums units, so two of dish 5 and one of dish 7 give 3.
     */
    @Test
    public void countsReachingZeroAreRemovedAndTotalsCountUnits() {
        Cart.addToCart(5);
        Cart.addToCart(5);
        Cart.addToCart(7);
        assertEquals(3, Cart.getCartItemsCount());
        assertEquals(0, Cart.removeFromCart(7));
        assertFalse(Cart.getAllItems().containsKey(7));
        assertEquals(0, Cart.removeFromCart(7));
        assertTrue(Cart.removeAllFromCart(5));
        assertFalse(Cart.removeAllFromCart(5));
        assertEquals(0, Cart.getCartItemsCount());
    }

    /**
     * registerListener reports the current total at once, so the list starts with 1 from the
     * earlier add. Then 2 and 1 follow the add and the remove, and the add after unregistering is
     * not heard.
     */
    @Test
    public void listenersHearTheTotalUntilUnregistered() {
        final List<Integer> heard = new ArrayList<Integer>();
        Cart.OnCartCountChangeListener listener = new Cart.OnCartCountChangeListener() {
            @Override
            public void onCartCount(int count) {
                heard.add(count);
            }
        };
        Cart.addToCart(5);
        Cart.registerListener(listener);
        Cart.addToCart(5);
        Cart.removeFromCart(5);
        Cart.unregisterListener(listener);
        Cart.addToCart(5);
        assertEquals(Arrays.asList(1, 2, 1), heard);
    }
}
