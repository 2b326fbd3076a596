/*
 * Drives the menu tab once the menu sync and shop-texts services have run. It walks from the
 * category list to a category's dishes, then to one dish's detail screen. It adds dishes from a
 * row and from the detail screen and checks that the cart tab label follows the unit count. It
 * also covers the empty-menu view, whose update button starts the sync screen, and the adapter
 * call that re-reads the ordering flag for each shown add button.
 */
package ru.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.dorritix.activity.SynchronizationActivity;
import ru.dorritix.activity.TabActivity;
import ru.dorritix.adapter.MenuDishAdapter;
import ru.dorritix.cart.Cart;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.service.SynchronizeMenuService;
import ru.dorritix.util.SharedPreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private TabActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    /**
     * Runs both services to the end before creating TabActivity, so the menu and shop texts are
     * already stored when the screens read them. It then opens tab 0, the menu.
     */
    private void openMenu() throws Exception {
        Device.run(SynchronizeMenuService.class);
        Device.run(AdditionalDataService.class);
        activity = Device.tabs();
        Device.chooseTab(activity, 0);
    }

    @Test
    public void browsesCategoriesThenDishesThenOneDish() throws Exception {
        openMenu();
        // Three rows for the server's three categories. Choosing row 0 puts that category's name,
        // Роллы, in the title and lists its two dishes.
        assertEquals(3, ((ListView) activity.findViewById(android.R.id.list)).getCount());
        Device.chooseRow(activity, 0);
        assertEquals("Роллы", Device.text(activity, R.id.ab_title));
        assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getCount());

        // The dish screen keeps the category's title. A dish with no weight hides the weight line
        // entirely (GONE), while the other dish of the category shows its weight of 250 g.
        Device.chooseRow(activity, 1);
        assertEquals("Роллы", Device.text(activity, R.id.ab_title));
        assertEquals("Калифорния", Device.text(activity, R.id.dish_detailed_name));
        assertEquals("Краб, авокадо, икра", Device.text(activity, R.id.dish_detailed_description));
        assertEquals("Цена: 300 руб.", Device.text(activity, R.id.dish_detailed_price));
        assertEquals(View.GONE, activity.findViewById(R.id.dish_detailed_weight).getVisibility());

        // Back returns to the dish list; settling lets the fragment change finish before row 0 is
        // chosen.
        activity.onBackPressed();
        Device.settle();
        Device.chooseRow(activity, 0);
        assertEquals("Вес: 250 г", Device.text(activity, R.id.dish_detailed_weight));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dish_detailed_weight).getVisibility());
    }

    /**
     * No services run here, so the database is empty and the menu tab shows its empty view, whose
     * update button must start SynchronizationActivity. Idling the main looper lets the tab
     * switch's posted work run first.
     */
    @Test
    public void emptyMenuButtonOpensTheSyncScreen() {
        activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        ((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(0).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.menu_empty_update).performClick();
        assertEquals(SynchronizationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Dish 102 is the second row of the first category. One click on its row button and two on the
     * detail screen's button give three units, and the cart tab's label shows that count in
     * brackets.
     */
    @Test
    public void addsFromADishRowAndFromTheDishScreenAndTheCartTabCountsUnits() throws Exception {
        openMenu();
        Device.chooseRow(activity, 0);
        ListView dishes = (ListView) activity.findViewById(android.R.id.list);
        dishes.getChildAt(1).findViewById(R.id.menu_dish_add_to_cart).performClick();
        assertEquals(1, (int) Cart.getDishCount(102));

        Device.chooseRow(activity, 1);
        activity.findViewById(R.id.dish_detailed_add_to_cart).performClick();
        activity.findViewById(R.id.dish_detailed_add_to_cart).performClick();
        assertEquals(3, (int) Cart.getDishCount(102));
        TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
        assertEquals("Корзина (3)", ((TextView) tabs.getChildTabViewAt(2)).getText().toString());
    }

    /**
     * Writing 0 to checkedMp, the flag the shop-texts service stores, and then calling
     * updateActiveButtons must disable the add button of each row already on screen, not only of
     * rows bound later.
     */
    @Test
    public void updatingTheDishRowsUpdatesEveryVisibleButton() throws Exception {
        openMenu();
        Device.chooseRow(activity, 0);
        ListView dishes = (ListView) activity.findViewById(android.R.id.list);
        SharedPreferenceUtil.writeToPreference(activity, "checkedMp", "0");
        ((MenuDishAdapter) dishes.getAdapter()).updateActiveButtons();
        ShadowLooper.idleMainLooper();
        assertFalse(dishes.getChildAt(0).findViewById(R.id.menu_dish_add_to_cart).isEnabled());
        assertFalse(dishes.getChildAt(1).findViewById(R.id.menu_dish_add_to_cart).isEnabled());
    }
}
