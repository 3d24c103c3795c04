package com.bridenia.mediax.ezschoolpay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.bridenia.mediax.ezschoolpay.Communication.ImageCache;
import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.TOSDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity

        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Index into fragStacks for the visible tab. changeTab compares it with the new index to
     * choose the slide direction, so it is only updated after the animation is chosen.
     */
    private int currentTab = 0;
    /**
     * One stack per tab, indexed by tab position (0 students, 1 store, 2 billing). Index 0 of each
     * stack is the tab's root, and the last element is the fragment shown for that tab.
     */
    private ArrayList<ArrayList<NavFragment>> fragStacks = new ArrayList<>(3);

    private NavFragment currentlyDisplayedFragment = null;
    /**
     * Epoch millis of the last auth check. onResume validates again only when more than 120000 ms
     * (2 minutes) have passed, so the initial 0 forces a check on the first resume.
     */
    private long lastCheckedAuth = 0;
    /**
     * Non-null only while a Validate request is in flight. checkAuth returns early while it is
     * set, so only one validation runs at a time.
     */
    private JSRQ authJ = null;
    /**
     * Non-null only while a cart summary request is in flight. This prevents overlapping cart
     * requests.
     */
    private JSRQ cartJ = null;
    /**
     * Set around programmatic tab.select() calls so the tab listener does not run changeTab or pop
     * a second time for a switch that has already been done.
     */
    private boolean disableTabSelect = false;
    private AccountContainerFragment accountDialog = null;

    //==============================================================================================
    // Lifecycle Events
    //==============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three stacks must exist before fragStacks.get(i) is called anywhere.
        for (int i = 0; i < 3; i++){
            fragStacks.add(new ArrayList<NavFragment>(10));
        }

        setContentView(R.layout.activity_main);

        // Set up the main toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up the navigation drawer.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Display the app version number in the nav drawer
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pInfo.versionName;
            TextView v = navigationView.findViewById(R.id.version_text);
            v.setText(String.format("v%s", version));
            // This is left unchanged if the version lookup fails.
            JSRQ.versionToSend = version;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ERR", "Could not get version information");
        }

        // Get the bundle for this intent.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // Unpack messages.
            ArrayList<String> messages = extras.getStringArrayList("Messages");

            // Determine whether to show TOS.
            boolean showTOS = extras.getBoolean("showTOS", false);
            String newTOSVersion = extras.getString("TOSVersion", "");

            // If we got messages, show them in an alert.
            if (showTOS || (messages != null && messages.size() > 0)) {

                // The launching activity already supplied the TOS state and messages, so the clock
                // is stamped instead of validating again. This also keeps onResume from calling
                // checkAuth within the next 2 minutes.
                presentTOSAndMessages(showTOS, newTOSVersion, messages);

                lastCheckedAuth = new Date().getTime();

            } else {
                // With no TOS or messages, validation runs only when the caller flagged this as
                // the initial screen.
                if (extras.getBoolean("initialScreen", false)) {
                    checkAuth();
                }
            }

            // The cart count is requested only when the activity was started with extras.
            updateCart();
        }

        // Handle changing tabs.
        TabLayout tabLayout = findViewById(R.id.tablayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            // Select tabs on clicking.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!disableTabSelect) {
                    changeTab(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            // If the tab is reselected, pop the current stack to its root.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the visible tab pops its stack to the root. A root-only stack
                // returns early.
                if (!disableTabSelect)
                    defaultPopToRootOnCurrentStack();
            }

        });

        // Set up initial fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        StudentsFragment initial = new StudentsFragment();
        ft.add(R.id.main_frag_container, initial, "StudentList");
        ft.commit();
        // The first fragment is registered as the root of tab 0, and currentlyDisplayedFragment is
        // set because onPrepareOptionsMenu dereferences it without a null check.
        fragStacks.get(0).add(initial);
        currentlyDisplayedFragment = initial;

        // The default activity title is blanked, and the centred toolbar_title view carries the
        // visible title.
        setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.tab_students);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        trimCache();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (new Date().getTime() - lastCheckedAuth > 120000) {
            checkAuth();
            updateCart();
        }
    }

    @Override
    protected void onStop() {
        // remove images from the cache
        ImageCache.removeAllImages(this);
        super.onStop();
    }

    //==============================================================================================
    // Cache Manipulation
    //==============================================================================================

    /**
     * Delete the cache files for this app.
     */
    private void trimCache() {
        try {
            File dir = getCacheDir();
            if (dir != null && dir.isDirectory()) {
                // This deletes the cache directory itself as well as its contents.
                deleteDir(dir);
            }
        } catch (Exception e) {
            Log.e("CACHE", "Error clearing the cache for the app");
            e.printStackTrace();
        }
    }

    /**
     * Delete the given directory and all its children.
     * @param dir Root directory.
     * @return True if the directory was deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            // Depth-first. The first child that fails to delete stops the walk and returns false,
            // so later siblings and the parent directory are left in place.
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null) {
            return dir.delete();
        } else {
            return false;
        }
    }


    //==============================================================================================
    // Fragment Navigation Methods
    //==============================================================================================

    /**
     * Change which tab is active.
     */
    public void changeTab(int index) {
        // we want to switch to the fragment last on this index's stack
        ArrayList<NavFragment> newFragStack = fragStacks.get(index);

        // Tab stacks are created lazily. The first visit to a tab creates its root fragment, and
        // any unknown index falls back to the students root.
        if (newFragStack.size() == 0) {

            // empty tab, this must be the first time it has been touched
            switch (index) {
                case 1:
                    newFragStack.add(new StoreFragment());
                    break;

                case 2:
                    newFragStack.add(new BillingFragmentTwo());
                    break;

                case 0:
                default:
                    newFragStack.add(new StudentsFragment());
                    break;
            }

        }

        // get the latest one to display
        NavFragment toShow = newFragStack.get(newFragStack.size() - 1);

        // show it, sliding in from the side of the new tab
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // going left
        if (currentTab >= index) {
            ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        }

        ft.replace(R.id.main_frag_container, toShow);
        ft.commit();

        // update the title
        if (toShow.getNavTitle().length() > 0)
            setNavTitle(toShow.getNavTitle());

        currentlyDisplayedFragment = toShow;

        invalidateOptionsMenu();

        currentTab = index;
    }

    public void changeTabAndPopToRoot(int index) {

        // we want to switch to the fragment last on this index's stack
        ArrayList<NavFragment> newFragStack = fragStacks.get(index);

        TabLayout tabLayout = findViewById(R.id.tablayout);
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        // disableTabSelect is not set here, so selecting the tab also runs the tab listener. That
        // fires onTabSelected for a different tab or onTabReselected for the current one.
        Objects.requireNonNull(tab).select();

        if (newFragStack.size() == 0 || newFragStack.size() == 1) {

            // empty tab, this must be the first time it has been touched
            // OR the stack is already as empty as it will get
            changeTab(index);
            defaultPopToRootOnCurrentStack();

        } else {

            // The stack has more than one entry, so setting currentTab and popping to the root
            // shows the root directly. The fragment that was on top is never displayed.
            currentTab = index;
            defaultPopToRootOnCurrentStack();
        }

    }

    private void changeTabOrPop(int index) {

        // we want to switch to the fragment last on this index's stack
        ArrayList<NavFragment> newFragStack = fragStacks.get(index);

        if (newFragStack.size() == 0 || newFragStack.size() == 1) {

            // empty tab, this must be the first time it has been touched
            // OR the stack is already as empty as it will get
            changeTab(index);

        } else {

            currentTab = index;
            defaultPopToRootOnCurrentStack();
        }
    }

    private void changeTabAndGoToCart() {

        // we want to switch to the fragment last on this index's stack
        ArrayList<NavFragment> newFragStack = fragStacks.get(1);

        if (newFragStack.size() == 0) {

            // empty tab, this must be the first time it has been touched
            newFragStack.add(new StoreFragment());
        }

        // This must be set before the search below, because firstIndexOfFragTypeOnCurrentStack
        // reads currentTab.
        currentTab = 1;

        // check if there's already a cart on the stack
        int cartIndex = firstIndexOfFragTypeOnCurrentStack(CartFragment.class);

        NavFragment toShow;

        // Index 0 is the tab root, so only a cart above the root is reused. A result of -1 (no
        // cart) pushes a new one.
        if (cartIndex > 0) {

            // pop to the cart in the stack
            for (int i = newFragStack.size() - 1; i > cartIndex; i--) {
                newFragStack.remove(i);
            }

            toShow = newFragStack.get(cartIndex);

        } else {

            // add a new cart
            toShow = new CartFragment();
            newFragStack.add(toShow);
            cartIndex = newFragStack.size() - 1;
        }

        // show it.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);

        ft.replace(R.id.main_frag_container, toShow);
        ft.commit();

        // update the title
        if (toShow.getNavTitle().length() > 0)
            setNavTitle(toShow.getNavTitle());

        currentlyDisplayedFragment = toShow;

        invalidateOptionsMenu();
    }

    public void GoToHistory(){

        TabLayout tabLayout = findViewById(R.id.tablayout);

        // The stacks are switched first, and the tab is then selected with the listener suppressed
        // so it does not switch again.
        changeTabAndGoToHistory();

        //Select the tab that we are changing to when we return billing screen select the history.
        TabLayout.Tab tab = tabLayout.getTabAt(2);
        if(tab != null) {
            disableTabSelect = true;
            tab.select();
            disableTabSelect = false;
        }
    }
    private void changeTabAndGoToHistory() {

        // we want to switch to the fragment last on this index's stack
        ArrayList<NavFragment> newFragStack = fragStacks.get(2);

        if (newFragStack.size() == 0) {

            // empty tab, this must be the first time it has been touched
            newFragStack.add(new BillingFragmentTwo());
        }

        // This must be set before the search below, because the search reads currentTab.
        currentTab = 2;

        // check if there's already a history screen on the stack
        int historyIndex = firstIndexOfFragTypeOnCurrentStack(BillingHistoryFragment.class);

        NavFragment toShow;

        if (historyIndex > 0) {

            // pop to the history screen in the stack
            for (int i = newFragStack.size() - 1; i > historyIndex; i--) {
                newFragStack.remove(i);
            }

            toShow = newFragStack.get(historyIndex);

        } else {

            // add a new history screen
            toShow = new BillingHistoryFragment();
            newFragStack.add(toShow);

            historyIndex = newFragStack.size() - 1;
        }

        // show it.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);

        ft.replace(R.id.main_frag_container, toShow);
        ft.commit();

        // update the title
        if (toShow.getNavTitle().length() > 0)
            setNavTitle(toShow.getNavTitle());

        currentlyDisplayedFragment = toShow;

        invalidateOptionsMenu();
    }

    //==============================================================================================
    // Back Button Pressed
    //==============================================================================================

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // On a touch-down outside the focused EditText's visible bounds, the visible fragment is
        // asked to drop focus. The event is still dispatched normally afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            View v = getCurrentFocus();

            if (v instanceof EditText) {

                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    currentlyDisplayedFragment.clearFocus();
                }
            }

        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Order matters. An open drawer is closed first, then the tab's stack is popped, and only
        // a root-only stack falls through to the default handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {

            // if the drawer is open, close it
            drawer.closeDrawer(GravityCompat.START);

        } else if (fragStacks.get(currentTab).size() > 1) {

            // ask the current fragment if it's done or can go back
            if (fragStacks.get(currentTab).get(fragStacks.get(currentTab).size() - 1).onBackPressed()) {

                // do default fragment pop action
                defaultPopFromCurrentStack();
            }

        } else {

            // else this is the top-most fragment, go ahead and exit
            super.onBackPressed();
        }
    }
    //==============================================================================================
    // Templated Fragment Stack Operations
    //==============================================================================================

    /**
     * Set the text displayed in the navigation bar title in the center.
     * @param newTitle New title.
     */
    public void setNavTitle(String newTitle) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(newTitle);
    }

    /**
     * Append to the stack. You must manually change the view to this.
     * @param newFragment NavFragment to push onto the current stack.
     */
    public void addFragmentToCurrentStack(NavFragment newFragment) {

        // This only records the fragment. The container, title and currentlyDisplayedFragment are
        // not touched.
        fragStacks.get(currentTab).add(newFragment);
    }

    /**
     * Push to the stack and display.
     */
    public void pushToCurrentFragmentStack(NavFragment newFragment) {

        // add to the stack array
        addFragmentToCurrentStack(newFragment);

        // show the new fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The second pair of animations is used when this transaction is reversed.
        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right);

        ft.replace(R.id.main_frag_container, newFragment);
        ft.commit();

        // update the title
        if (newFragment.getNavTitle().length() > 0)
            setNavTitle(newFragment.getNavTitle());

        currentlyDisplayedFragment = newFragment;

        invalidateOptionsMenu();
    }

    /**
     * Push a new fragment onto the current stack and remove the current fragment from the stack,
     * in effect replacing it.
     * @param newFragment NavFragment that replaces the current one.
     */
    public void pushToCurrentFragmentStackAndRemoveCurrent(NavFragment newFragment) {

        ArrayList<NavFragment> stack = fragStacks.get(currentTab);

        // add to the stack array
        addFragmentToCurrentStack(newFragment);

        // remove the current entry
        int topOfStack = stack.size() - 2;
        // After the add, the new fragment is at size-1 and the old top at size-2. For example,
        // [A,B] plus C becomes [A,B,C], then index 1 is removed to give [A,C]. An empty stack
        // makes this index -1.
        stack.remove(topOfStack);

        // show the new fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right);

        ft.replace(R.id.main_frag_container, newFragment);
        ft.commit();

        // update the title
        if (newFragment.getNavTitle().length() > 0)
            setNavTitle(newFragment.getNavTitle());

        currentlyDisplayedFragment = newFragment;

        invalidateOptionsMenu();
    }

    /**
     * Pop from the current stack without changing the selected tab.
     */
    public void popFromCurrentFragmentStack(int anim1, int anim2) {

        ArrayList<NavFragment> stack = fragStacks.get(currentTab);
        // Precondition: the stack holds at least two entries. The one under the top is shown next.
        NavFragment newToShow = stack.get(stack.size() - 2);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(anim1, anim2);

        ft.replace(R.id.main_frag_container, newToShow);
        ft.commit();

        // The title comes from the nearest fragment below the top with a non-empty nav title.
        for (int i = stack.size() - 2; i >= 0; i--) {
            NavFragment newFrag = stack.get(i);
            if (newFrag.getNavTitle().length() > 0) {
                setNavTitle(newFrag.getNavTitle());
                break;
            }
        }

        int topOfStack = stack.size() - 1;
        // The top is removed only after the replacement has been committed.
        stack.remove(topOfStack);

        currentlyDisplayedFragment = newToShow;

        invalidateOptionsMenu();
    }

    /**
     * Pop to root on the current fragment stack.
     * @param anim1 Animation.
     * @param anim2 Animation.
     */
    public void popToRootOnCurrentFragmentStack(int anim1, int anim2) {

        ArrayList<NavFragment> stack = fragStacks.get(currentTab);
        // Nothing happens when only the root remains. An empty stack would throw on get(0).
        if (stack.size() == 1) {
            return;
        }
        NavFragment newToShow = stack.get(0);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(anim1, anim2);

        ft.replace(R.id.main_frag_container, newToShow);
        ft.commit();

        // There is no break, so the last assignment wins. This is the lowest index with a
        // non-empty title, which is the root's title when it has one. For example, titles
        // ["Students", "", "Detail"] end on "Students".
        for (int i = stack.size() - 2; i >= 0; i--) {
            NavFragment newFrag = stack.get(i);
            if (newFrag.getNavTitle().length() > 0) {
                setNavTitle(newFrag.getNavTitle());
            }
        }

        // Everything above index 0 is removed, highest index first.
        for (int i = stack.size() - 1; i > 0; i--) {
            stack.remove(i);
        }

        currentlyDisplayedFragment = newToShow;

        invalidateOptionsMenu();
    }

    /**
     * Pop to the given index on the current fragment stack.
     * @param index Index to pop to.
     * @param anim1 Animation.
     * @param anim2 Animation.
     */
    public void popToIndexOnCurrentFragmentStack(int index, int anim1, int anim2) {

        ArrayList<NavFragment> stack = fragStacks.get(currentTab);
        if (stack.size() <= (index - 1)) {
            return;
        }

        // The index must be within the stack.
        NavFragment newToShow = stack.get(index);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(anim1, anim2);

        ft.replace(R.id.main_frag_container, newToShow);
        ft.commit();

        for (int i = index; i >= 0; i--) {
            NavFragment newFrag = stack.get(i);
            if (newFrag.getNavTitle().length() > 0) {
                setNavTitle(newFrag.getNavTitle());
                break;
            }
        }

        // Entries 0 through index are kept. For example, a size of 5 and an index of 1 removes 4,
        // 3 and 2.
        for (int i = stack.size() - 1; i > index; i--) {
            stack.remove(i);
        }

        currentlyDisplayedFragment = newToShow;

        invalidateOptionsMenu();
    }

    /**
     * Pop from current stack with default animations.
     */
    public void defaultPopFromCurrentStack() {
        popFromCurrentFragmentStack(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    /**
     * Pop to root with default animation.
     */
    public void defaultPopToRootOnCurrentStack() {
        popToRootOnCurrentFragmentStack(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    /**
     * Pop to index with default animation.
     */
    public void defaultPopToIndexOnCurrentStack(int index) {
        popToIndexOnCurrentFragmentStack(index, R.anim.enter_from_left, R.anim.exit_to_right);
    }

    /**
     * Get the first index of the given fragment type on the current fragment stack.
     * @param classObj Class to search for.
     * @return Index found. -1 if not found.
     */
    public int firstIndexOfFragTypeOnCurrentStack(Class classObj) {

        ArrayList<NavFragment> stack = fragStacks.get(currentTab);
        NavFragment curFrag;

        for (int i = 0; i < stack.size(); i++) {
            curFrag = stack.get(i);

            // The class must match exactly. Subclasses of classObj do not match.
            if (curFrag.getClass() == classObj) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Get a fragment on the current fragment stack.
     * @param index Index to get.
     * @return Fragment at the index; Null if it is out of range.
     */
    public Fragment getFragAtIndexOnCurrentStack(int index) {

        ArrayList<NavFragment> stack = fragStacks.get(currentTab);

        // Only indices at or past the end return null.
        if (index >= stack.size()) {
            return null;
        }

        return stack.get(index);
    }

    //==============================================================================================
    // Menu Handling
    //==============================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    /**
     * Show the menu layout of the current screen.
     * @param menu Menu.
     * @return True if success.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // get the current frag's menu
        int menuID = currentlyDisplayedFragment.getMenuLayout();

        // A non-positive layout id means the fragment has no menu, and returning false stops the
        // menu from being displayed.
        if (menuID <= 0)
            return false;

        // Cleared first so items from the main menu or a previous fragment do not pile up. Every
        // navigation calls invalidateOptionsMenu, which re-runs this.
        menu.clear();
        getMenuInflater().inflate(menuID, menu);

        // set the menu info
        currentlyDisplayedFragment.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // When a fragment is shown, its result is returned as-is and the superclass never sees the
        // item.
        if (currentlyDisplayedFragment != null)
            return currentlyDisplayedFragment.menuItemSelected(item);

        return super.onOptionsItemSelected(item);
    }

    /**
     * Nav bar item selected.
     * @param item Item selected.
     * @return True if processed.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();
        TabLayout tabLayout = findViewById(R.id.tablayout);
        TabLayout.Tab tab;

        if (id == R.id.nav_logout) {

            logOut();

        } else if (id == R.id.nav_account) {

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The dialog transaction is put on the back stack, so Back dismisses the account
            // dialog.
            ft.addToBackStack(null);

            // get the dialog.
            accountDialog = new AccountContainerFragment();
            accountDialog.setCallbackListener(new AccountContainerFragment.CallbackListener() {
                @Override
                public void DialogWillClose() {
                    // This drops the reference once the dialog closes, so a fresh dialog is built
                    // on the next open.
                    accountDialog = null;
                }
            });

            accountDialog.show(ft, "account");

        } else if (id == R.id.nav_billing) {

            // The stack is switched first. The tab is then selected with the listener suppressed
            // so the switch is not repeated.
            changeTabOrPop(2);

            tab = tabLayout.getTabAt(2);
            if (tab != null) {
                // we must disable the tab select here because we want to reuse the logic
                // change the selected tab (should disable other tabs from auto-selecting)
                disableTabSelect = true;
                tab.select();
                disableTabSelect = false;
            }

        } else if (id == R.id.nav_store) {
            changeTabOrPop(1);

            tab = tabLayout.getTabAt(1);
            if (tab != null) {
                disableTabSelect = true;
                tab.select();
                disableTabSelect = false;
            }

        } else if (id == R.id.students) {

            changeTabOrPop(0);

            tab = tabLayout.getTabAt(0);
            if (tab != null) {
                disableTabSelect = true;
                tab.select();
                disableTabSelect = false;
            }

        } else if (id == R.id.nav_cart) {

            changeTabAndGoToCart();

            tab = tabLayout.getTabAt(1);
            if (tab != null) {
                disableTabSelect = true;
                tab.select();
                disableTabSelect = false;
            }

        } else if (id == R.id.nav_history) {

            changeTabAndGoToHistory();

            tab = tabLayout.getTabAt(2);
            if (tab != null) {
                disableTabSelect = true;
                tab.select();
                disableTabSelect = false;
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Log out of the current session, clear the auth key, and send the user back to the Login
     * activity.
     */
    public void logOut() {

        // set the authkey to blank and launch the login screen
        JSRQ.setAuthKey(this, "");
        // The auth key is blanked before login is launched, and finish() removes this activity so
        // Back does not return to it.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    //==============================================================================================
    // Other Methods
    //==============================================================================================

    /**
     * Check the auth of the current user. If anything's not valid, we'll be logged out here.
     */
    public void checkAuth() {

        // The timestamp is stamped before the request, so a failed validation is still not retried
        // from onResume for 2 minutes.
        if (authJ != null)
            return;

        lastCheckedAuth = new Date().getTime();

        final MainActivity mainActivity = this;

        // send a request to validate
        authJ = new JSRQ(MainActivity.this, "Validate", null);
        authJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {

                // check status code
                try {
                    JSONObject status = responseObject.getJSONObject("Status");
                    // StatusID 0 means a valid session. Any other status logs the user out.
                    if (status.getInt("StatusID") == 0) {

                        final String newTOSVersion = responseObject.getString("TermsVersion");
                        final ArrayList<String> messages = new ArrayList<>();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

                        // show the TOS if the agreed version differs from the current one
                        final boolean showTOS = !(prefs.getString("TOSVersion", "").equals(newTOSVersion));

                        // pull out messages
                        JSONArray messageJ = null;
                        try {
                            // Messages are optional in the response. A missing array is logged,
                            // and an empty message list results.
                            messageJ = responseObject.getJSONArray("Messages");
                        } catch (JSONException e) {
                            // message array missing
                            Log.d("JSE", "Messages are not in the login dictionary");
                        }

                        if (messageJ != null && messageJ.length() > 0) {
                            for (int i = 0; i < messageJ.length(); i++) {
                                messages.add(messageJ.getString(i));
                            }
                        }

                        if (showTOS || messages.size() > 0) {

                            // if they changed in the meantime, we should present them
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog commits a fragment transaction, so it is posted
                                    // to the UI thread.
                                    presentTOSAndMessages(showTOS, newTOSVersion, messages);
                                }
                            });

                        }
                    } else {

                        // log out
                        logOut();
                    }
                } catch (JSONException e) {
                    Log.e("JSON", e.getLocalizedMessage());
                }

                // This is also reached after a JSONException, so a parse error does not block
                // later checks.
                authJ = null;
            }


            @Override
            public void onFailure(String failureMessage, String responseString) {

                authJ = null;
                Log.w("MAIN", "Failed to connect when trying to validate session");
            }
        });
    }

    /**
     * Check the status of the cart.
     */
    public void updateCart() {

        if (cartJ != null)
            return;

        // request data
        JSONObject send = new JSONObject();
        try {
            send.put("cardID", 0);
        } catch (JSONException e) {
            Log.w("JSON", e.getLocalizedMessage());
        }

        cartJ = new JSRQ(MainActivity.this, "GetCartSummary", null);

        cartJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {

                // check status code
                try {
                    JSONObject status = responseObject.getJSONObject("Status");
                    if (status.getInt("StatusID") == 0) {
                        // The count is delivered to whichever fragment is on top of the current
                        // tab when the runnable runs, not when the request was sent.
                        final int count = responseObject.getInt("TotalQuantity");

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ArrayList<NavFragment> frags = fragStacks.get(currentTab);

                                frags.get(frags.size() - 1).saveNewCartNumber(count);
                                frags.get(frags.size() - 1).updateCartNumber(count);
                            }
                        });
                    }

                } catch (JSONException e) {
                    Log.e("JSON", e.getLocalizedMessage());
                }

                // This is cleared on every outcome except an unexpected runtime exception, so the
                // next updateCart call can send again.
                cartJ = null;
            }

            @Override
            public void onFailure(String failureMessage, String responseString) {

                Log.w("MAIN", "Failed to connect when trying to update cart number");
                cartJ = null;
            }
        });
    }

    //==============================================================================================
    // App-Level Dialogs
    //==============================================================================================

    /**
     * Present the TOS fragment as a dialog.
     * @param showTOS Whether to display the TOS or not.
     * @param newTOSVersion Current TOS version.
     * @param messages Messages to show.
     */
    public void presentTOSAndMessages(boolean showTOS, String newTOSVersion, ArrayList<String> messages) {

        // we have messages to show, so pop up a dialog
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The TOS dialog is put on the back stack under the tag "dialog".
        ft.addToBackStack(null);

        // get the dialog.
        TOSDialogFragment tosDialog = new TOSDialogFragment();
        tosDialog.messageCodes = messages;
        tosDialog.showTOS = showTOS;
        tosDialog.TOSVersion = newTOSVersion;

        tosDialog.show(ft, "dialog");
    }

}
