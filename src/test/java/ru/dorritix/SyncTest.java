/*
 * Checks the menu sync and the update check that decides whether the sync screen runs it. setUp
 * resets Device and opens a datasource on the test application. insert writes rows straight into
 * categories or dishes with a chosen last_edit, the value the update check compares. The tests
 * cover the first start, a chunked answer, a failed sync, both outcomes of the update check from
 * the sync screen and the menu tab, what the sync keeps, deletes and cleans, and two datasource
 * queries.
 */
package ru.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TabWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import ru.dorritix.activity.SynchronizationActivity;
import ru.dorritix.activity.TabActivity;
import ru.dorritix.database.DatabaseHelper;
import ru.dorritix.database.SushiDatasource;
import ru.dorritix.service.SynchronizeMenuService;
import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Application app;
    private SushiDatasource datasource;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        app = RuntimeEnvironment.getApplication();
        datasource = new SushiDatasource(app);
    }

    /**
     * Creates the sync screen, runs services until it starts another activity, and returns that
     * activity's class name without creating it.
     */
    private String openSyncScreen() throws Exception {
        Robolectric.buildActivity(SynchronizationActivity.class).setup();
        Device.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * CONFLICT_REPLACE lets the same id be inserted again to overwrite its row, which the menu-tab
     * test uses to move category 99's date back.
     */
    private void insert(String table, int id, String lastEdit) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("last_edit", lastEdit);
        row.put("name", "Старое");
        DatabaseHelper.getHelper(app).getWritableDatabase().insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Closes the cursor after counting, so a test can count a query inline without leaving it
     * open.
     */
    private static int count(Cursor c) {
        int count = c.getCount();
        c.close();
        return count;
    }

    private String dishDescription(int id) {
        Cursor c = datasource.getDish(id);
        c.moveToFirst();
        String description = c.getString(c.getColumnIndex("description"));
        c.close();
        return description;
    }

    @Test
    public void firstStartStoresTheMenuThenOpensTabs() throws Exception {
        assertEquals(TabActivity.class.getName(), openSyncScreen());
        assertEquals(3, count(datasource.getAllCategories()));
        assertEquals(5, count(datasource.getAllDishedIds()));
        // A successful first sync stores three categories and five dishes and shows no toast at
        // all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void syncReadsAnAnswerOfUnknownLength() throws Exception {
        // chunked makes ShopServer send its answer with no length given, so the sync must read
        // until the stream ends.
        ShopServer.chunked = true;
        Device.run(SynchronizeMenuService.class);
        assertEquals(3, count(datasource.getAllCategories()));
    }

    @Test
    public void failedSyncToastsAndStillOpensTabs() throws Exception {
        // A failed sync still ends on TabActivity, after a toast saying the menu could not be
        // updated.
        ShopServer.stop();
        try {
            assertEquals(TabActivity.class.getName(), openSyncScreen());
            assertEquals("Не удалось обновить меню", ShadowToast.getTextOfLatestToast());
        } finally {
            ShopServer.start();
        }
    }

    @Test
    public void updateCheckTrueSyncs() throws Exception {
        // An old stored date makes the check report an update, so the sync runs. It leaves the
        // server's three categories and drops category 99, which the server's menu lacks.
        insert("categories", 99, "2000-01-01 00:00:00");
        assertEquals(TabActivity.class.getName(), openSyncScreen());
        assertEquals(3, count(datasource.getAllCategories()));
        assertNull(datasource.getCategoryName(99));
    }

    @Test
    public void updateCheckFalseGoesStraightOn() throws Exception {
        // A date later than anything on the server makes the check report no update, so no sync
        // runs and the inserted category is still the only one.
        insert("categories", 99, "2030-01-01 00:00:00");
        assertEquals(TabActivity.class.getName(), openSyncScreen());
        assertEquals(1, count(datasource.getAllCategories()));
    }

    @Test
    public void choosingTheMenuTabChecksAndAFinishedSyncRefreshesTheCategoryList() throws Exception {
        // A future date keeps tab creation from syncing. The test then moves to the cart tab and
        // backdates the row, so choosing the menu tab again starts a sync. Straight after the
        // click the list still shows the one stored category; once the services settle, the
        // finished sync refreshes it to three.
        insert("categories", 99, "2030-01-01 00:00:00");
        TabActivity activity = Device.tabs();
        Device.chooseTab(activity, 2);
        insert("categories", 99, "2000-01-01 00:00:00");
        ((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        Device.settle();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void syncSkipsDishesOfUnknownCategoriesDeletesRemovedOnesAndCleansDescriptions() throws Exception {
        // Dish 999, stored locally but absent from the server's menu, is deleted, and dish 401
        // from the server is not stored. The descriptions of dishes 101 and 202 must match their
        // cleaned form, with line breaks kept as <br />.
        insert("dishes", 999, "2000-01-01 00:00:00");
        Device.run(SynchronizeMenuService.class);
        assertEquals(0, count(datasource.getDish(999)));
        assertEquals(0, count(datasource.getDish(401)));
        assertEquals("Лосось,сливочный сыр<br />рис, нори", dishDescription(101));
        assertEquals("Креветки, грибы,<br />кокосовое молоко", dishDescription(202));
    }

    @Test
    public void lastUpdateDateIsTheEpochWhenEmptyElseTheNewestOfBothTables() {
        // With both tables empty the date is the start of the epoch. Otherwise it is the latest
        // last_edit across categories and dishes, so a later dish date beats an earlier category
        // date, and a still later category date then wins.
        assertEquals("1970-01-01 00:00:00", datasource.getLastUpdateDate());
        insert("categories", 1, "2026-01-01 00:00:00");
        insert("dishes", 1, "2026-02-01 00:00:00");
        assertEquals("2026-02-01 00:00:00", datasource.getLastUpdateDate());
        insert("categories", 2, "2026-03-01 00:00:00");
        assertEquals("2026-03-01 00:00:00", datasource.getLastUpdateDate());
    }

    @Test
    public void getDishesWithNoIdsGivesNoRows() {
        insert("dishes", 1, "2026-02-01 00:00:00");
        assertEquals(0, count(datasource.getDishes(Collections.<Integer>emptyList())));
    }
}
