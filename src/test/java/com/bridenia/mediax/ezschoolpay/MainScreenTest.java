/*
 * Exercises MainActivity's navigation: the three tabs and the back stack within each, and the
 * drawer items that switch tabs, open screens or open the account dialog. It also covers the cart
 * badge count and logging out from the drawer. Each check reads the fragment in
 * main_frag_container only after pending main-thread work has run, so it sees the screen the last
 * action settled on.
 */
package com.bridenia.mediax.ezschoolpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    private static Fragment shownIn(MainActivity main) {
        // idle() first runs queued main-thread work, so fragment transactions committed by the
        // last action have taken effect before the container is read.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frag_container);
    }

    private static void drawer(MainActivity main, int item) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Calls the activity's listener directly with the menu item, as a tap in the drawer would,
        // without opening the drawer.
        main.onNavigationItemSelected(menu.findItem(item));
    }

    @Test
    public void tabsOpenTheirRootsBackPopsWithinATabAndReselectingPopsToTheRoot() throws Exception {
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tablayout);
        // Tabs 0, 1 and 2 open the students, store and billing roots.
        tabs.getTabAt(1).select();
        assertTrue(shownIn(main) instanceof StoreFragment);
        tabs.getTabAt(2).select();
        assertTrue(shownIn(main) instanceof BillingFragmentTwo);
        tabs.getTabAt(0).select();
        assertTrue(shownIn(main) instanceof StudentsFragment);

        main.findViewById(R.id.add_student_button).performClick();
        assertTrue(shownIn(main) instanceof DistrictSelector);
        // Back after a pushed screen pops within the students tab to its root instead of leaving
        // the tab.
        main.onBackPressed();
        assertTrue(shownIn(main) instanceof StudentsFragment);

        main.findViewById(R.id.add_student_button).performClick();
        assertTrue(shownIn(main) instanceof DistrictSelector);
        // Selecting the tab that is already current while a pushed screen shows pops that tab to
        // its root.
        tabs.getTabAt(0).select();
        assertTrue(shownIn(main) instanceof StudentsFragment);
    }

    @Test
    public void drawerItemsSwitchTabsAndOpenCartHistoryAndTheAccountDialog() throws Exception {
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tablayout);
        drawer(main, R.id.nav_store);
        assertTrue(shownIn(main) instanceof StoreFragment);
        // The drawer's store item also selects tab 1, so the tab bar matches the container. Later
        // checks show that cart belongs to tab 1 and history to tab 2.
        assertEquals(1, tabs.getSelectedTabPosition());
        drawer(main, R.id.nav_billing);
        assertTrue(shownIn(main) instanceof BillingFragmentTwo);
        drawer(main, R.id.nav_cart);
        assertTrue(shownIn(main) instanceof CartFragment);
        assertEquals(1, tabs.getSelectedTabPosition());
        drawer(main, R.id.nav_history);
        assertTrue(shownIn(main) instanceof BillingHistoryFragment);
        assertEquals(2, tabs.getSelectedTabPosition());
        drawer(main, R.id.students);
        assertTrue(shownIn(main) instanceof StudentsFragment);
        drawer(main, R.id.nav_account);
        idle();
        // The account item opens a fragment tagged "account" rather than a screen in the
        // container, so it is found by tag after idle().
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("account") instanceof AccountContainerFragment);
    }

    @Test
    public void theCartBadgeShowsTheCountFromTheServer() throws Exception {
        logIn(EMAIL, PASSWORD);
        // A line of quantity 3 is saved on the server before the screen opens, so the badge must
        // show the server's count "3".
        JSONObject bottle = new JSONObject().put("CartItemID", 0).put("ItemCode", "3-220").put("Price", 8)
                .put("Quantity", 3).put("OptionList", new JSONArray()).put("DistrictCode", "LVUSD");
        call("SaveItemGetCartList", new JSONObject().put("itemUpload", bottle));
        MainActivity main = openMain();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The count is polled because it arrives asynchronously. The cart menu item may not exist
        // until the store tab has set up the toolbar.
        waitFor("badge", () -> toolbar.getMenu().findItem(R.id.cart) != null && "3".equals(
                ((TextView) toolbar.getMenu().findItem(R.id.cart).getActionView().findViewById(R.id.txtCount))
                        .getText().toString()));
    }

    @Test
    public void logOutFromTheDrawerClearsTheKeyAndShowsTheLoginScreen() throws Exception {
        MainActivity main = openMain();
        drawer(main, R.id.nav_logout);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logging out finishes the main screen as well as opening login, so Back cannot return to
        // it.
        assertTrue(main.isFinishing());
        assertEquals("", JSRQ.getAuthKey(context));
    }
}
