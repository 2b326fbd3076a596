/*
 * Runs the app's main screen as three content tabs (menu, cart, feedback) separated by divider
 * tabs, all drawing into one shared container. Each content tab keeps a stack of fragment tags;
 * only the top fragment of the shown stack is attached, and the fragments below it stay detached.
 * "Home" is a pseudo-tab with no stack: its fragment is pushed onto the menu stack while
 * lastSelectedTab is "home". Forward navigation pushes fragments with random tags, back pops and
 * removes them, and tab changes detach the old top and attach the new one. Local broadcasts report
 * order, feedback and menu-sync results, and the cart count rewrites the cart tab title.
 */
package ru.dorritix.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

import ru.dorritix.R;
import ru.dorritix.cart.Cart;
import ru.dorritix.fragment.CartFragment;
import ru.dorritix.fragment.DishDetailedFragment;
import ru.dorritix.fragment.FeedbackFragment;
import ru.dorritix.fragment.HomeFragment;
import ru.dorritix.fragment.MakeOrderFragment;
import ru.dorritix.fragment.MenuCategoryFragment;
import ru.dorritix.fragment.MenuDishFragment;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.service.CheckUpdatesService;
import ru.dorritix.service.SynchronizeMenuService;
import ru.dorritix.util.SharedPreferenceUtil;
import ru.dorritix.util.TabHelper;
import ru.dorritix.widget.SushiTabHost;

public class TabActivity extends SushiBaseActivity implements TabHost.OnTabChangeListener ,Cart.OnCartCountChangeListener, SushiTabHost.OnSameTabClickListener {

    /**
     * The tag for the home tab
     */
    public static final String TAB_HOME = "home";
    public static final String TAB_MENU = "menu";
    public static final String TAB_FEEDBACK = "feedback";
    public static final String TAB_CART = "cart";

    public static final String EXTRA_CATEGORY_ID = "menu_category_id";
    public static final String EXTRA_DISH_ID = "menu_dish_id";

    private SushiTabHost mTabHost;
    private String lastSelectedTab;

    private static final String TAB_DIVIDER = "divider";

    private static final String RESTORE_TAB = "tab";
    private static final String RESTORE_STACK = "stack";

    private String cartTabFormatTitleWithItems;
    private String cartTabFormatTitleEmpty;
    private TextView cartTabTextView;

    /**
     * Maps a tab tag to its stack of fragment tags, with the bottom entry being that tab's root
     * fragment and the top the one shown. Every method that peeks assumes the stack for the active
     * tab is non-empty.
     */
    private HashMap<String, Stack<String>> backStacks;

    private AlertDialog closeDialog;
    private AlertDialog infoDialog;

    /**
     * The creation method
     *
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        if (savedInstanceState != null) {
            // Each restored entry is rebuilt as a new Stack holding the same tags in the same
            // order; replacing values of existing keys does not disturb the key iteration.
            backStacks = (HashMap<String, Stack<String>>) savedInstanceState.getSerializable(RESTORE_STACK);
            for(String key : backStacks.keySet()) {
                Stack<String> stack = new Stack<String>();
                stack.addAll(backStacks.get(key));
                backStacks.put(key, stack);
            }
        } else {
            // Only the three content tabs get stacks, so backStacks.get returns null for "home"
            // and for divider tags, which onTabChanged checks.
            backStacks = new HashMap<String, Stack<String>>();
            backStacks.put(TAB_MENU, new Stack<String>());
            backStacks.put(TAB_CART, new Stack<String>());
            backStacks.put(TAB_FEEDBACK, new Stack<String>());
        }

        @SuppressWarnings("deprecation")
        Drawable dividerDrawable = getResources().getDrawable(R.drawable.ab_stroke_pattern_vertical);

        // Initialize the TabHost
        mTabHost = (SushiTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setOnSameTabClickListener(this);
        mTabHost.setup();

        TabHost.TabSpec spec;



        // Setup the menu tab

        spec = mTabHost.newTabSpec(TAB_MENU);

        // Set the tab content to the id of the container
        spec.setContent(new TabHost.TabContentFactory() {
            // Every tab returns the same container; what it shows is decided by fragment
            // transactions, not by the TabHost.
            public View createTabContent(String tag) {
                return findViewById(android.R.id.tabcontent);
            }
        });

        // Define the tab content
        spec.setIndicator(TabHelper.getTabView(this, R.string.tab_menu, R.drawable.ic_menu));
        // Add the tab to the TabHost to display it
        mTabHost.addTab(spec);


        // Widget order is menu 0, divider 1, cart 2, divider 3, feedback 4; checkMarketStatus and
        // onTabChanged depend on these indexes.
        mTabHost.addTab(getTabDivider(dividerDrawable));

        // Setup the cart tab
        spec = mTabHost.newTabSpec(TAB_CART);

        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return findViewById(android.R.id.tabcontent);
            }
        });
        View view = TabHelper.getTabView(this, R.string.tab_cart_empty,
                R.drawable.ic_cart);
        spec.setIndicator(view);
        mTabHost.addTab(spec);
        checkMarketStatus();

        mTabHost.addTab(getTabDivider(dividerDrawable));

        // The title view inside the cart indicator is kept so onCartCount can rewrite it later.
        cartTabTextView = (TextView) view.findViewById(R.id.tab_title);
        cartTabFormatTitleWithItems = getResources().getString(
                R.string.tab_cart_with_items);
        cartTabFormatTitleEmpty = getResources().getString(
                R.string.tab_cart_empty);

        // Setup the feedback tab
        spec = mTabHost.newTabSpec(TAB_FEEDBACK);

        // Set the feedback tab content to the id of the container
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return findViewById(android.R.id.tabcontent);
            }
        });

        // Define the feedback tab content
        spec.setIndicator(TabHelper.getTabView(this, R.string.tab_feedback,
                R.drawable.ic_feedback));

        // Add feedback tab to the TabHost to display it
        mTabHost.addTab(spec);

        // Confirming clears the cart before finishing; the negative button only dismisses.
        closeDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.close_app_msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Cart.clearCart();
                        TabActivity.this.finish();
                    }
                }).setNegativeButton(android.R.string.no, null).create();

        // One dialog is reused by the broadcast receiver, which sets its message and button before
        // each show.
        infoDialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    private void checkMarketStatus(){

        // The cart tab at widget index 2 is enabled only when the preference "checkedMp" equals
        // "1"; any other or missing value disables it. The null check covers calls made before
        // that tab exists.
        boolean checkedMp = "1".equals(SharedPreferenceUtil.getFromPreference(getApplicationContext(), "checkedMp"));
        if(mTabHost.getTabWidget().getChildTabViewAt(2)!=null)
            mTabHost.getTabWidget().getChildTabViewAt(2).setEnabled(checkedMp);

    }

    private void checkForUpdate() {
        // A check starts only when neither the check nor the sync service is running, so the two
        // never overlap from here.
        if (!(CheckUpdatesService.isRunning() || SynchronizeMenuService
                .isRunning())) {
            Intent i = new Intent(this, CheckUpdatesService.class);
            startService(i);
        }
    }

    private TabHost.TabSpec getTabDivider(Drawable drawable) {
        // The divider's tag is "divider" followed by the host's current child count.
        int count = mTabHost.getChildCount();

        TabHost.TabSpec dividerSpec = mTabHost.newTabSpec(TAB_DIVIDER + count);

        // Create divider
        ImageView dividerImageView = new ImageView(this);
        dividerImageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        dividerImageView.setImageDrawable(drawable);
        dividerImageView.setEnabled(false);
        dividerImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        dividerSpec.setIndicator(dividerImageView);
        dividerSpec.setContent((Intent) null);

        return dividerSpec;
    }

    /**
     * The tab whose stack holds the visible fragment. Home's fragment sits on the menu stack.
     */
    private String getShownTab() {
        return TAB_HOME.equals(lastSelectedTab) ? TAB_MENU : mTabHost.getCurrentTabTag();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Services start and receivers register on every resume; onPause unregisters the
        // receivers, so broadcasts are handled only while the activity is in the foreground.
        Intent intent = new Intent(getApplicationContext(),
                AdditionalDataService.class);
        startService(intent);
        checkMarketStatus();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("order_taken");
        intentFilter.addAction("send_feedback");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                intentFilter);

        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("check_for_updates");
        updateFilter.addAction("sync_update_finished");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                updateFilter);
        Cart.registerListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Reattaches the fragment that onPause detached. The isDetached check skips a fragment
        // that onSaveInstanceState has already attached again.
        Stack<String> backStack = backStacks.get(getShownTab());
        if (!backStack.isEmpty()) {
            String tag = backStack.peek();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    tag);
            if (fragment.isDetached()) {
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                ft.attach(fragment);
                ft.commit();
            }
        }
    }

    /**
     * The pause method
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                updateReceiver);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(receiver);
        // Detaches the visible fragment while paused; onPostResume reverses this.
        Stack<String> backStack = backStacks.get(getShownTab());
        if (!backStack.isEmpty()) {
            String tag = backStack.peek();
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    tag);
            ft.detach(fragment);
            ft.commit();
        }
        Cart.unregisterListener(this);

        // Open dialogs are cancelled so they are not left showing after the activity pauses.
        if (closeDialog != null && closeDialog.isShowing()) {
            closeDialog.cancel();
        }

        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.cancel();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved widget index defaults to 0, the menu tab; changing it goes through the
        // tab-change listener.
        int saved = savedInstanceState.getInt(RESTORE_TAB, 0);
        if (saved != mTabHost.getCurrentTab()) {
            mTabHost.setCurrentTab(saved);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The support library (r7) cannot find fragments by tag after restoring a state in which
        // none is added, so the top fragment that onPause detached is attached again before saving.
        Stack<String> backStack = backStacks.get(getShownTab());
        if (!backStack.isEmpty()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            showFragment(backStack, ft);
            ft.commitAllowingStateLoss();
        }
        // The superclass saves the fragment state only after the top fragment has been reattached;
        // the stacks are stored as a Serializable map.
        super.onSaveInstanceState(outState);
        outState.putInt(RESTORE_TAB, mTabHost.getCurrentTab());
        outState.putSerializable(RESTORE_STACK, backStacks);
    }

    @Override
    public void onBackPressed() {
        checkMarketStatus();
        // Three cases after popping the current tab's top tag: while home shows, the tag is pushed
        // back and the close dialog opens; if the popped tag was the root, it is pushed back and
        // home is shown; otherwise the popped fragment is removed and the new top attached.
        // Example: menu stack [category, dishes] pops "dishes", leaves [category], removes the
        // dish list and attaches the category list.
        Stack<String> backStack = backStacks.get(mTabHost.getCurrentTabTag());
        String tag = backStack.pop();
        if (lastSelectedTab.equals(TAB_HOME)) {
            backStack.push(tag);
            closeDialog.show();
        } else if (backStack.isEmpty()) {
            backStack.push(tag);
            onTabChanged(TAB_HOME);
        } else {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    tag);
            ft.remove(fragment);
            showFragment(backStack, ft);
            ft.commit();
        }
    }

    /**
     * The current top is detached in the same transaction that adds the new fragment, so only the
     * new one ends up attached. peek throws if the current tab's stack is empty.
     */
    private void addFragment(Fragment fragment) {
        Stack<String> backStack = backStacks.get(mTabHost.getCurrentTabTag());
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        String tag = backStack.peek();
        Fragment top = getSupportFragmentManager().findFragmentByTag(tag);
        ft.detach(top);
        addFragment(fragment, backStack, ft);
        ft.commit();
    }

    private void addFragment(Fragment fragment, Stack<String> backStack,
                             FragmentTransaction ft) {
    	checkMarketStatus();
        // A random UUID gives each fragment instance its own tag, so findFragmentByTag resolves
        // stack entries one to one.
        String tag = UUID.randomUUID().toString();
        // The caller's transaction carries the add; nothing is committed here.
        ft.add(android.R.id.tabcontent, fragment, tag);
        backStack.push(tag);
    }

    /**
     * Only attaches the top fragment; the stack must be non-empty, and the caller commits.
     */
    private void showFragment(Stack<String> backStack, FragmentTransaction ft) {
        String tag = backStack.peek();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        ft.attach(fragment);
    }

    /**
     * The dish list is pushed onto the current tab's stack above what is shown.
     */
    public void onMenuCategorySelected(int menuCategoryId) {
        Bundle arg = new Bundle();
        arg.putInt(EXTRA_CATEGORY_ID, menuCategoryId);
        Fragment fragment = Fragment.instantiate(this,
                MenuDishFragment.class.getName(), arg);
        addFragment(fragment);
    }

    /**
     * The dish detail is pushed the same way, carrying the dish id as its argument.
     */
    public void onMenuDishSelected(int menuDishId) {
        Bundle arg = new Bundle();
        arg.putInt(EXTRA_DISH_ID, menuDishId);
        Fragment fragment = Fragment.instantiate(this,
                DishDetailedFragment.class.getName(), arg);
        addFragment(fragment);
    }

    /**
     * The order form is pushed onto the current tab's stack.
     */
    public void onMakeOrderPressed() {
        Fragment fragment = Fragment.instantiate(this,
                MakeOrderFragment.class.getName());
        addFragment(fragment);
    }

    /**
     * The method fired when a tab is changed
     */
    @Override
    public void onTabChanged(String tabId) {
        checkMarketStatus();
        // Only switching to the menu tab triggers an update check.
        if (tabId.equals(TabActivity.TAB_MENU)) {
            checkForUpdate();
        }
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        // Home is added when it is the target, or on the first call, when lastSelectedTab is still
        // null.
        boolean add_home = tabId.equals(TAB_HOME);
        if (lastSelectedTab != null) {
            // Home's fragment lives on the menu stack, so leaving home detaches the menu stack's
            // top.
            if(lastSelectedTab.equals(TAB_HOME)){
                lastSelectedTab = TAB_MENU;
            }
            Stack<String> stack = backStacks.get(lastSelectedTab);
            String tag = stack.peek();
            Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(
                    tag);
            ft.detach(oldFragment);
        } else {
            add_home = true;
        }
        // For "home" the stack lookup below returns null and the whole block is skipped.
        lastSelectedTab = tabId;
        Stack<String> backStack = backStacks.get(tabId);
        if (backStack != null) {
            if (backStack.isEmpty()) {
                Fragment fragment = null;
                if (TabActivity.TAB_MENU.equals(tabId)) {
                    fragment = new MenuCategoryFragment();
                } else if (TabActivity.TAB_CART.equals(tabId)) {
                    fragment = new CartFragment();
                } else if (TabActivity.TAB_FEEDBACK.equals(tabId)) {
                    fragment = new FeedbackFragment();
                }
                // The new root is pushed and added in ft, so a tab's root is created on its first
                // visit.
                addFragment(fragment, backStack, ft);
                if (add_home) {
                    // On the first call home is added above this root, so the root stays detached.
                    ft.detach(fragment);
                }
            } else {
                // goToRootTab commits its own transaction; ft then attaches the root again, or
                // detaches it on the first call, when home is added above it.
                goToRootTab(tabId);
                if (add_home) {
                    ft.detach(getSupportFragmentManager().findFragmentByTag(backStack.peek()));
                } else {
                    showFragment(backStack, ft);
                }
            }
        }

        // HomeFragment goes onto the menu stack above the menu root, and the widget selection
        // moves to index 1, the first divider, leaving no content tab indicator selected.
        if (add_home) {
            addFragment(new HomeFragment(), backStacks.get(TAB_MENU), ft);
            mTabHost.getTabWidget().setCurrentTab(1);
        }

        // One commit applies the detach of the old view, any root creation or attachment, and the
        // home addition together.
        ft.commit();
    }

    /**
     * Pops and removes every fragment above the bottom entry, then attaches that root, all in a
     * transaction of its own. Example: [category, dishes, detail] removes detail and dishes and
     * shows category. The stack must be non-empty.
     */
    public void goToRootTab(String tabId) {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        Stack<String> backStack = backStacks.get(tabId);
        while (backStack.size() > 1) {
            String tag = backStack.pop();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    tag);
            ft.remove(fragment);
        }
        showFragment(backStack, ft);
        ft.commit();
    }

    @Override
    public void onCartCount(int count) {
        // The chosen format receives the count, so the cart tab's title changes between its empty
        // and item-count forms whenever the count changes.
        String s = count == 0 ? cartTabFormatTitleEmpty : cartTabFormatTitleWithItems;
        cartTabTextView.setText(String.format(s, count));
    }

    @Override
    public void onSameTabClick(String tabTag) {
        // Home hides the current tab, so choosing that tab from home is a tab change, which also
        // ends the home state.
        if (TAB_HOME.equals(lastSelectedTab)) {
            onTabChanged(tabTag);
        } else {
            // Tapping the tab that is already shown returns it to its root fragment.
            goToRootTab(tabTag);
        }
    }

    public String getLastSelectedTab() {
        return lastSelectedTab;
    }
    /**
     * Handles the order and feedback results posted while the activity is in the foreground,
     * showing the outcome in the shared info dialog.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("order_taken")) {
                boolean success = intent.getExtras().getBoolean(
                        "extra_order_result");
                if (success) {
                    // After a successful order the cart is cleared, and confirming the dialog
                    // switches to the menu tab and pushes a new home fragment there.
                    Cart.clearCart();
                    infoDialog.setMessage(getString(R.string.order_success));
                    infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(android.R.string.ok),new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FragmentTransaction ft = getSupportFragmentManager()
                                            .beginTransaction();
                                    // Switching tabs goes through onTabChanged when the tab
                                    // differs; addFragment then detaches the menu top and pushes
                                    // home in its own transaction.
                                    mTabHost.setCurrentTabByTag(TAB_MENU);
                                    addFragment(new HomeFragment());
                                    ft.commit();
                                }
                            });

                } else {
                    infoDialog.setMessage(getString(R.string.order_failure));
                    infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
                }

                infoDialog.show();

            } else if (action.equals("send_feedback")) {
                boolean success = intent.getExtras().getBoolean(
                        "extra_feedback_result");
                if (success) {
                    infoDialog.setMessage(getString(R.string.feedback_success));
                    infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(android.R.string.ok), (DialogInterface.OnClickListener) null);

                } else {
                    infoDialog.setMessage(getString(R.string.feedback_failure));
                    infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(android.R.string.ok), (DialogInterface.OnClickListener) null);

                }

                infoDialog.show();
            }
        }
    };

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A check result of RESULT_SYNC_NEEDED starts SynchronizeMenuService, whose
            // "sync_update_finished" broadcast is handled below.
            if (action.equals("check_for_updates")) {
                int checkResult = intent.getExtras().getInt(
                        "check_result");
                // Only RESULT_SYNC_NEEDED starts a menu sync; other values are ignored.
                switch (checkResult) {
                    case CheckUpdatesService.RESULT_SYNC_NEEDED:
                        Intent syncIntent = new Intent(getApplicationContext(),
                                SynchronizeMenuService.class);
                        startService(syncIntent);
                        break;
                    default:
                        break;
                }

            } else if (action.equals("sync_update_finished")) {
                boolean success = intent.getExtras().getBoolean(
                        "sync_finish_result");

                if (success) {
                    Stack<String> backStack = backStacks.get(TAB_MENU);
                    if(!backStack.isEmpty()){
                        // Index 0 is the stack bottom, the MenuCategoryFragment that onTabChanged
                        // created as the menu root, so the category list is refreshed even when
                        // other fragments sit above it.
                        String tag = backStack.get(0);
                        MenuCategoryFragment fragment = (MenuCategoryFragment) getSupportFragmentManager()
                                .findFragmentByTag(tag);
                        fragment.notifyDataSetChanged();
                    }

                }
            }
        }

    };
}
