/*
 * Drives the store tab of MainActivity end to end. It covers listing and searching items, changing
 * district, filling an item's option form, editing cart lines, and checking out with a chosen card
 * and address. Views are found through top(), the fragment in main_frag_container. texts()
 * flattens a view's visible TextViews into "text|text|" strings, and most assertions compare those
 * strings. Cart lines, cards and linked students are put in through call() after logIn, before the
 * screen opens, so the screens must load them from the server. Several tests hold back answers to
 * check that late updates keep lists and screens consistent.
 */
package com.bridenia.mediax.ezschoolpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.StudentRefillView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;



public class StoreTest extends AppTestBase {
    /**
     * Set by openStore or openMain in each test; top(), the badge and the title helpers all read
     * from it.
     */
    private MainActivity main;

    @Override
    protected Fragment top() {
        // Makes the base's view lookups search the fragment now in the main container.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frag_container);
    }

    private void openStore() throws Exception {
        main = openMain();
        selectTab(1);
        // The Yearbook row appears only once the store list has loaded, so waiting for it means
        // the list's answer has been shown.
        waitForRow(R.id.store_list_view, "Yearbook");
    }

    private void waitForRow(int listId, String text) {
        waitFor(text + " in the list", () -> rowWith(listId, text) >= 0);
    }

    /** The position of the first row of the shown screen's list that shows the text, or -1. */
    private int rowWith(int listId, String text) {
        // While no fragment, view, list or adapter exists yet, the method returns -1 instead of
        // failing, so waitForRow can keep polling during loading.
        View root = top() == null ? null : top().getView();
        ListView list = root == null ? null : root.findViewById(listId);
        if (list == null || list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (texts(row(list, i)).contains(text)) return i;
        return -1;
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build a new row view, leaving the list's own
        // children untouched.
        return list.getAdapter().getView(i, null, list);
    }

    private static String texts(View v) {
        // A visible TextView adds its text and a bar, and a hidden one adds nothing. Buttons count
        // too, so a cart line ends in "Edit|Remove|".
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
        StringBuilder b = new StringBuilder();
        // A hidden group drops its whole subtree, so a visible text inside it is skipped. A view
        // that is neither a TextView nor a group adds nothing.
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private void tapRow(int listId, String text) {
        waitForRow(listId, text);
        ListView list = top().getView().findViewById(listId);
        int i = rowWith(listId, text);
        // Calls the list's item listener as a tap would, with the row's id taken from the list.
        list.performItemClick(row(list, i), i, list.getItemIdAtPosition(i));
        idle();
    }

    private void tap(int id) {
        view(id).performClick();
        idle();
    }

    /** The row of the item screen (an option or a student) whose title is the text. */
    private View option(String title) {
        // Option rows are the direct children of item_container, and the first whose flattened
        // text contains the title is returned.
        ViewGroup rows = view(R.id.item_container);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).contains(title)) return rows.getChildAt(i);
        // The failure message holds every text in the container, to show which options were there.
        throw new AssertionError("no option " + title + " in " + texts(rows));
    }

    private void openItem(String name) {
        tapRow(R.id.store_list_view, name);
        // The form counts as ready once the item screen is shown, its loading group is gone and at
        // least one option row has been added.
        waitFor("the item's form", () -> top() instanceof StoreItemFragment
                && view(R.id.loading_group).getVisibility() == View.GONE && ((ViewGroup) view(R.id.item_container)).getChildCount() > 0);
    }

    private TextView badgeView() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.cart).getActionView().findViewById(R.id.txtCount);
    }

    private String badge() {
        return badgeView().getText().toString();
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private void waitForScreen(Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(top()) && top().getView() != null);
    }

    private void waitForDialog(String title) {
        waitFor(title + " dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && dialogText(latestDialog()).startsWith(title));
    }

    private String cartText() {
        // Waits until the cart is shown and loaded, then joins every line's texts and appends
        // "Total " and the total. One $20 donation gives "Library
        // Donation|$20.00|<district>|Edit|Remove|Total $20.00".
        waitFor("the cart", () -> top() instanceof CartFragment && view(R.id.loading_view).getVisibility() == View.GONE);
        ListView list = view(R.id.purchase_list);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(texts(row(list, i)));
        return b + "Total " + ((TextView) view(R.id.total_text)).getText();
    }

    /** Set-up: one of the item (a price range or meal credit at $20) with the option's choice, straight through the server. */
    private void putInCart(String itemCode, String optionCode, String choiceCode) throws Exception {
        // Logs in only when no key is stored, so a test that calls this twice sends both lines in
        // one session.
        if (JSRQ.getAuthKey(context).isEmpty()) logIn(EMAIL, PASSWORD);
        JSONObject option = new JSONObject().put("OptionCode", optionCode).put("ChoiceCode", choiceCode).put("Value", "");
        JSONObject item = new JSONObject().put("CartItemID", 0).put("ItemCode", itemCode).put("Quantity", 1).put("Price", 20)
                .put("OptionList", new JSONArray().put(option)).put("DistrictCode", "TCSD");
        JSONObject answer = call("SaveItemGetCartList", new JSONObject().put("itemUpload", item));
        // StatusID 0 counts as success, and the whole answer is the failure message.
        assertEquals(answer.toString(), 0, answer.getInt("StatusID"));
    }

    /** Waits until the app's requests have had their answers, leaving unrun what those posted to the main thread. */
    private static void waitForAnswersOnly() throws InterruptedException {
        // Request threads are JSRQ instances, and the loop ends when none is alive. It polls every
        // 10 ms for at most 1500 rounds, about 15 seconds. It never runs the main looper, unlike
        // idle(), so updates posted by the answers stay queued.
        for (int round = 0; Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof JSRQ); round++) {
            assertTrue("Timed out waiting for the answers", round < 1500);
            Thread.sleep(10);
        }
    }

    private void selectTab(int tab) {
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(tab).select();
        // idle() lets the tab's fragment transaction run before any lookup.
        idle();
    }

    @Test
    public void storeListShowsTheItemsAndSearches() throws Exception {
        openStore();
        ListView list = view(R.id.store_list_view);
        // A store row flattens to name, item code and price range.
        assertEquals("Library Donation|Item #2-130|$5.00 - $100.00|", texts(row(list, rowWith(R.id.store_list_view, "Library Donation"))));
        // The third row on screen is the first item row; its image loads asynchronously, so it is
        // polled.
        waitFor("an item image", () -> ((ImageView) list.getChildAt(2).findViewById(R.id.storeImageView)).getDrawable() != null);

        // Row 0 holds the search field and row 1 the district. Three rows after a search therefore
        // mean one matching item, at position 2.
        EditText search = list.getChildAt(0).findViewById(R.id.search_field);
        search.setText("yearbook");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("the yearbook alone", () -> ((ListView) view(R.id.store_list_view)).getAdapter().getCount() == 3);
        assertEquals(2, rowWith(R.id.store_list_view, "Item #3-120"));

        ListView found = view(R.id.store_list_view);
        // The second search is typed into a row built fresh from the new adapter and is started
        // with the search button instead of Enter.
        View searchRow = row(found, 0);
        ((EditText) searchRow.findViewById(R.id.search_field)).setText("shirt");
        searchRow.findViewById(R.id.search_button).performClick();
        waitFor("the shirt", () -> rowWith(R.id.store_list_view, "Spirit T-Shirt") == 2 && rowWith(R.id.store_list_view, "Yearbook") < 0);

        ListView shirts = view(R.id.store_list_view);
        // After a search, row 0 shows a clear button. Clicking it restores all seven rows: search,
        // district and five items.
        View clear = row(shirts, 0).findViewById(R.id.killsearch_button);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        waitFor("all items", () -> ((ListView) view(R.id.store_list_view)).getAdapter().getCount() == 7);
    }

    @Test
    public void anotherDistrictReloadsTheStoreAfterClearingTheCart() throws Exception {
        // A field-trip line in the cart makes the district change ask before clearing it; the
        // badge shows 1 line.
        putInCart("2-110", "", "");
        openStore();
        waitFor("the badge", () -> badge().equals("1"));
        tapRow(R.id.store_list_view, "Twin Cedars School District");
        waitForScreen(StoreSelectDistrictFragment.class);
        assertEquals("Select Store District", title());
        tapRow(R.id.ds_list, "Lake View Unified School District");
        waitForDialog("Clear Cart");
        // Confirming clears the server's cart and loads the other district's store, whose row 1
        // now names that district.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRow(R.id.store_list_view, "Water Bottle");
        assertEquals(1, rowWith(R.id.store_list_view, "Lake View Unified School District"));
        assertEquals(0, call("GetCartList", new JSONObject()).getInt("TotalQuantity"));
        assertEquals("", badge());

        // With the cart empty, switching back needs no dialog, and the first district's items
        // return without the other district's Water Bottle.
        tapRow(R.id.store_list_view, "Lake View Unified School District");
        tapRow(R.id.ds_list, "Twin Cedars School District");
        waitForRow(R.id.store_list_view, "Yearbook");
        assertTrue(rowWith(R.id.store_list_view, "Water Bottle") < 0);
    }

    @Test
    @Config(qualifiers = "w320dp-h280dp")
    public void theDistrictPickerOpensOverAnEmptySearchAndKeepsItsListInAShortWindow() throws Exception {
        logIn(EMAIL, PASSWORD);
        // Linking a student in a third district gives the picker a third row, at position 2.
        JSONObject sophia = new JSONObject().put("DistrictCode", "HRSD").put("LastName", "Kim").put("StudentNumber", "300101")
                .put("LinkLockCode", "7390");
        assertEquals(0, call("LinkPatronGetPatronList", new JSONObject().put("search", sophia)).getInt("StatusID"));
        openStore();
        EditText search = ((ListView) view(R.id.store_list_view)).getChildAt(0).findViewById(R.id.search_field);
        // A search with no match must still leave the district row that opens the picker.
        search.setText("zzz");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForRow(R.id.store_list_view, "No Matches");

        // The picker is left for another tab while its list is on the way; on a device an
        // exception on any thread ends the app.
        whileAnswersWait(() -> {
            tapRow(R.id.store_list_view, "Twin Cedars School District");
            waitForScreen(StoreSelectDistrictFragment.class);
            selectTab(0);
        });
        // Back on the store tab, the picker must show its loaded list, and again after one more
        // round trip between tabs.
        selectTab(1);
        waitForRow(R.id.ds_list, "Harbor Ridge School District");
        selectTab(0);
        selectTab(1);
        waitForRow(R.id.ds_list, "Harbor Ridge School District");

        // Scrolled to the last district, which the window shows only then.
        ListView districts = view(R.id.ds_list);
        // Fewer than three children proves that the short window does not show every district.
        assertTrue(districts.getChildCount() < 3);
        districts.scrollListBy(districts.getHeight());
        idle();
        // After scrolling, a child's index is its position minus the first visible position, so
        // position 2 is found among the children.
        View harbor = districts.getChildAt(2 - districts.getFirstVisiblePosition());
        assertTrue(texts(harbor).startsWith("Harbor Ridge School District|"));
        tapRow(R.id.ds_list, "Harbor Ridge School District");
        // The tapped row view itself must be marked selected, and the store then loads that
        // district's items.
        assertTrue(harbor.isSelected());
        waitForRow(R.id.store_list_view, "Band Fee");
    }

    @Test
    public void itemFormTakesEachKindOfOptionAndSavesToTheCart() throws Exception {
        openStore();
        openItem("Yearbook");
        assertEquals("Item #3-120", ((TextView) view(R.id.itemCodeText)).getText().toString());
        // Save stays disabled until the required choice is made.
        assertFalse("a required choice is missing", view(R.id.save_button).isEnabled());

        tap(R.id.increase_button);
        tap(R.id.increase_button);
        // Two increases take the quantity from 1 to 3, the most allowed, so increase is disabled;
        // one decrease leaves 2.
        assertFalse("3 is the most", view(R.id.increase_button).isEnabled());
        tap(R.id.decrease_button);
        assertEquals("2", ((TextView) view(R.id.quantity_text)).getText().toString());
        ((CompoundButton) option("Personalized cover (+$5.00)").findViewById(R.id.select_switch)).setChecked(true);
        ((EditText) option("Donation to the yearbook fund").findViewById(R.id.select_amount)).setText("4.50");

        option("Cover color").findViewById(R.id.select_button).performClick();
        idle();
        // The choices open as a dialog fragment tagged "selector", and row 2 is the third choice.
        DialogFragment selector = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("selector");
        ListView choices = selector.getView().findViewById(R.id.selector_list);
        assertEquals("Gold (+$3.00)", ((TextView) row(choices, 2).findViewById(R.id.textView)).getText().toString());
        choices.performItemClick(row(choices, 2), 2, 2);
        idle();
        assertTrue(texts(option("Cover color")).contains("Gold"));
        assertTrue(view(R.id.save_button).isEnabled());

        option("Name on cover").findViewById(R.id.select_button).performClick();
        idle();
        // A text option opens a full screen whose toolbar title is the option's title. Saving
        // returns to the item with the quantity kept.
        waitForScreen(EnterTextFragment.class);
        assertEquals("Name on cover", title());
        ((EditText) view(R.id.enter_text_field)).setText("Emma C");
        tap(R.id.save_button);
        waitForScreen(StoreItemFragment.class);
        assertTrue(texts(option("Name on cover")).contains("Emma C"));
        assertEquals("2", ((TextView) view(R.id.quantity_text)).getText().toString());

        tap(R.id.save_button);
        // The line price is quantity times base plus options: (35 + 5 + 3 + 4.50) × 2 = 95.00,
        // with the $35.00 base shown in the checkout summary below.
        assertEquals("Yearbook|(2X)|$95.00|Twin Cedars School District|Personalized cover|$5.00|Cover color: Gold|$3.00|"
                + "Donation to the yearbook fund|$4.50|Name on cover: Emma C|Edit|Remove|Total $95.00", cartText());
    }

    @Test
    public void amountOutsideThePriceRangeKeepsSaveDisabled() throws Exception {
        openStore();
        openItem("Library Donation");
        EditText amount = option("Amount ($)").findViewById(R.id.select_amount);
        // The amount is prefilled with the minimum of the $5.00 - $100.00 range. 100.01 and 4.99
        // fall just outside it, and 20 lies inside it.
        assertEquals("5.00", amount.getText().toString());
        amount.setText("100.01");
        assertFalse(view(R.id.save_button).isEnabled());
        amount.setText("4.99");
        assertFalse(view(R.id.save_button).isEnabled());
        amount.setText("20");
        assertTrue(view(R.id.save_button).isEnabled());
        tap(R.id.save_button);
        assertEquals("Library Donation|$20.00|Twin Cedars School District|Edit|Remove|Total $20.00", cartText());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void thePrefilledAmountIsEditedInACommaLocale() throws Exception {
        openStore();
        openItem("Library Donation");
        EditText amount = option("Amount ($)").findViewById(R.id.select_amount);
        amount.getText().insert(1, "0");
        assertEquals("50.00", amount.getText().toString());
        assertTrue(view(R.id.save_button).isEnabled());
        tap(R.id.save_button);
        assertTrue(cartText().startsWith("Library Donation|$50.00|"));
    }

    private StudentRefillView student(String name) {
        // Student rows are StudentRefillView children of item_container. Their label holds the
        // name and the balance, so waiting for the full label also waits for the balance.
        waitFor(name + "'s row", () -> top() instanceof StoreItemFragment && texts(view(R.id.item_container)).contains(name));
        return (StudentRefillView) option(name);
    }

    @Test
    public void mealCreditSetsEachStudentsLineAndOpensWithTheCartsAmounts() throws Exception {
        logIn(EMAIL, PASSWORD);
        // Linking a second student before the store opens gives the meal-credit form two rows.
        JSONObject liam = new JSONObject().put("DistrictCode", "TCSD").put("LastName", "Carter").put("StudentNumber", "100235");
        assertEquals(0, call("LinkPatronGetPatronList", new JSONObject().put("search", liam)).getInt("StatusID"));
        openStore();
        openItem("Meal Credit");
        assertEquals(2, ((ViewGroup) view(R.id.item_container)).getChildCount());
        assertFalse(view(R.id.save_button).isEnabled());
        student("Emma Carter ($12.50)").findViewById(R.id.amount_2_button).performClick();
        student("Liam Carter ($0.00)").findViewById(R.id.amount_1_button).performClick();
        tap(R.id.save_button);
        // Each student becomes a cart line of their own: amount 2 gives $25.00, amount 1 gives
        // $10.00, for a total of 35.00.
        assertEquals("Meal Credit|$25.00|Emma Carter|Edit|Remove|Meal Credit|$10.00|Liam Carter|Edit|Remove|Total $35.00", cartText());

        // On reopening, the buttons already match the cart's lines, and Save stays disabled until
        // something changes.
        tap(R.id.cancel_button);
        openItem("Meal Credit");
        assertTrue(student("Emma Carter").findViewById(R.id.amount_2_button).isSelected());
        assertTrue(student("Liam Carter").findViewById(R.id.amount_1_button).isSelected());
        assertFalse("nothing changed yet", view(R.id.save_button).isEnabled());
        // Clicking the selected button again deselects it and drops that student's line. The other
        // amount of 30 replaces the first student's $25.00, leaving one line.
        student("Liam Carter").findViewById(R.id.amount_1_button).performClick();
        student("Emma Carter").findViewById(R.id.other_amount_button).performClick();
        ((EditText) student("Emma Carter").findViewById(R.id.refill_field)).setText("30");
        tap(R.id.save_button);
        assertEquals("Meal Credit|$30.00|Emma Carter|Edit|Remove|Total $30.00", cartText());
    }

    @Test
    public void cartLinesAreEditedAndRemovedAndTheBadgeFollows() throws Exception {
        // A shirt with size M and a field trip make two lines, so the badge shows 2.
        putInCart("3-140", "3-140-1", "M");
        putInCart("2-110", "", "");
        openStore();
        waitFor("the badge", () -> badge().equals("2"));
        badgeView().performClick();
        idle();
        assertEquals("Spirit T-Shirt|$12.00|Twin Cedars School District|Size: Medium|Edit|Remove|"
                + "Science Museum Field Trip|$15.00|Twin Cedars School District|Edit|Remove|Total $27.00", cartText());

        ListView lines = view(R.id.purchase_list);
        // Edit on the first line opens its item form, where Save reads "Save Changes" and the
        // saved size is chosen.
        row(lines, 0).findViewById(R.id.edit_button).performClick();
        idle();
        waitFor("the line's form", () -> top() instanceof StoreItemFragment && view(R.id.quantity_text) != null);
        assertEquals("Save Changes", ((TextView) view(R.id.save_button)).getText().toString());
        assertTrue(texts(option("Size")).contains("Medium"));
        // One increase makes the quantity 2, so the shirt costs 24.00 and the total is 24 + 15 =
        // 39.00.
        tap(R.id.increase_button);
        tap(R.id.save_button);
        waitForScreen(CartFragment.class);
        assertEquals("Cart", title());
        assertEquals("Spirit T-Shirt|(2X)|$24.00|Twin Cedars School District|Size: Medium|Edit|Remove|"
                + "Science Museum Field Trip|$15.00|Twin Cedars School District|Edit|Remove|Total $39.00", cartText());

        // Remove asks first; in this dialog the negative button confirms the removal.
        row(view(R.id.purchase_list), 0).findViewById(R.id.remove_button).performClick();
        waitForDialog("Remove Cart Item");
        // The click happens while answers are held. waitForAnswersOnly then lets the request
        // finish without running what its answer posted.
        withAnswersHeld(() -> {
            latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        });
        // The answer is in, its update not yet run: the list must still agree with its adapter,
        // which a ListView checks on its next layout.
        waitForAnswersOnly();
        ListView shown = view(R.id.purchase_list);
        // The list's own count must still equal its adapter's count while the update is queued, or
        // the list's next layout would fail.
        assertEquals(shown.getCount(), shown.getAdapter().getCount());
        // Once the update runs, only the $15.00 field trip is left; leaving the cart brings the
        // badge to 1.
        waitFor("the new total", () -> ((TextView) view(R.id.total_text)).getText().toString().equals("$15.00"));
        assertEquals(1, ((ListView) view(R.id.purchase_list)).getAdapter().getCount());
        tap(R.id.cancel_button);
        waitForScreen(StoreFragment.class);
        waitFor("the badge", () -> badge().equals("1"));
    }

    /** From the store's cart badge through the payment method screen, where it picks the card. */
    private int checkOutWith(String card) {
        // The card count is read before the tap, so a caller can check how many cards were
        // offered.
        waitFor("the badge", () -> !badge().isEmpty());
        badgeView().performClick();
        cartText();
        tap(R.id.save_button);
        waitForRow(R.id.card_list, card);
        int cards = ((ListView) view(R.id.card_list)).getAdapter().getCount();
        tapRow(R.id.card_list, card);
        return cards;
    }

    private void addDiscover() throws Exception {
        JSONObject discover = new JSONObject().put("CardID", 0).put("CardTypeID", 4).put("CardNumber", "6011111111111117")
                .put("Expiration", "12/30").put("CVV", "123").put("NameOnCard", "Jordan Carter").put("AddressID", 501);
        // The card is saved through the server, and StatusID 0 is required.
        assertEquals(0, call("SaveCardGetCardList", new JSONObject().put("cardUpload", discover)).getInt("StatusID"));
    }

    private String summary() {
        return texts((View) view(R.id.items_group_view).getParent());
    }

    @Test
    public void checkoutPaysWithAnAllowedCardAndShipsToTheChosenAddress() throws Exception {
        putInCart("3-120", "3-120-2", "BLU");
        putInCart("1-100", "2-0", "1001");
        addDiscover();
        // The account moves to another district before the app opens, so the list must offer a
        // single card.
        JSONObject moved = new JSONObject().put("DistrictCode", "LVUSD").put("FirstName", "Jordan").put("LastName", "Carter")
                .put("PhoneNumber", "2175550134");
        assertEquals(0, call("SaveAccount", new JSONObject().put("accountUpload", moved)).getInt("StatusID"));
        main = openMain();
        selectTab(1);
        assertEquals("the Discover is no longer allowed", 1, checkOutWith("Ending with 1111"));

        waitForScreen(AddressSelectFragment.class);
        tapRow(R.id.address_select_container, "Home");
        waitForScreen(CheckoutSummaryFragment.class);
        // Total = 20.00 + 35.00 + 1.95 fee = 56.95.
        assertEquals("Meal Credit|$20.00|Yearbook|$35.00|Convenience Fee|$1.95|Total ($)|56.95|Payment Method|Visa|"
                + "Ending with 1111|Shipping Address|742 Evergreen Terrace, Springfield, IL 62701|", summary());

        tap(R.id.save_button);
        waitFor("thank you", () -> view(R.id.thankyou_layout).getVisibility() == View.VISIBLE);
        // After the thank-you, the buttons are hidden and the server's cart is empty.
        assertEquals(View.GONE, view(R.id.buttons_view).getVisibility());
        assertEquals(0, call("GetCartList", new JSONObject()).getInt("TotalQuantity"));
        // The first student's balance matches the $12.50 shown for that student in the meal-credit
        // test plus this $20.00 credit: 32.50.
        assertEquals(32.5, call("GetPatronList", new JSONObject()).getJSONArray("PatronList").getJSONObject(0).getDouble("Balance"), 0.001);
        // IncludeDeclined makes the newest credit appear whatever its status, and its amount must
        // be the charged total.
        JSONObject history = new JSONObject().put("creditListSearch", new JSONObject().put("IncludeDeclined", true));
        assertEquals(56.95, call("GetCreditList", history).getJSONArray("CreditList").getJSONObject(0).getDouble("Amount"), 0.001);
        tap(R.id.done_button);
        waitForScreen(StoreFragment.class);
        // Done returns to the store, where the badge is empty.
        assertEquals("", badge());
    }

    @Test
    public void aCardFarDownTheListPaysWhileTheAppIsInTheBackground() throws Exception {
        putInCart("2-110", "", "");
        // Eight bank accounts come after the card already on file, so position 8 holds the last
        // one.
        for (int i = 1; i <= 8; i++) {
            JSONObject account = new JSONObject().put("CardID", 0).put("CardTypeID", 7).put("CardNumber", "1000200" + i)
                    .put("RoutingNumber", "071000013").put("NameOnCard", "Jordan Carter").put("AddressID", 501)
                    .put("CardName", "Checking " + i);
            assertEquals(0, call("SaveCardGetCardList", new JSONObject().put("cardUpload", account)).getInt("StatusID"));
        }
        openStore();
        waitFor("the badge", () -> !badge().isEmpty());
        badgeView().performClick();
        cartText();
        tap(R.id.save_button);
        waitForRow(R.id.card_list, "Checking 8");

        // Scrolled to the last account, which is tapped and alone marked.
        ListView cards = view(R.id.card_list);
        // Fewer than nine children proves that not every account fits on screen.
        assertTrue(cards.getChildCount() < 9);
        // Scrolling nine heights goes past the end, and the list stops with its last row in view.
        cards.scrollListBy(cards.getHeight() * 9);
        idle();
        View last = cards.getChildAt(8 - cards.getFirstVisiblePosition());
        assertEquals("Checking 8|", texts(last));
        cards.performItemClick(row(cards, 8), 8, cards.getItemIdAtPosition(8));
        // Only the tapped row is pressed; every other child is not.
        for (int i = 0; i < cards.getChildCount(); i++)
            assertEquals(cards.getChildAt(i) == last, cards.getChildAt(i).isPressed());
        waitForScreen(CheckoutSummaryFragment.class);
        assertTrue(summary().contains("Checking 8|"));

        // The app goes to the background while the payment is on its way, and comes back.
        Instrumentation app = InstrumentationRegistry.getInstrumentation();
        // The payment is sent while answers are held, and the same activity is paused and stopped
        // as going to the background would. The answer then arrives while it is stopped.
        withAnswersHeld(() -> {
            tap(R.id.save_button);
            app.callActivityOnPause(main);
            app.callActivityOnStop(main);
        });
        waitForRequests();
        // Restart, start and resume bring the screen back, which must now show the result with the
        // progress hidden.
        app.callActivityOnRestart(main);
        app.callActivityOnStart(main);
        app.callActivityOnResume(main);
        waitFor("thank you", () -> view(R.id.thankyou_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        assertEquals(0, call("GetCartList", new JSONObject()).getInt("TotalQuantity"));
    }

    @Test
    public void checkoutOfACartThatChangedIsDeclinedWithTheServersWords() throws Exception {
        putInCart("2-110", "", "");
        addDiscover();
        openStore();
        // Two cards are offered: the one on file and the card just added. Total = 15.00 + 2.25 fee
        // = 17.25.
        assertEquals(2, checkOutWith("Ending with 1117"));
        waitForScreen(CheckoutSummaryFragment.class);
        assertEquals("Science Museum Field Trip|$15.00|Convenience Fee|$2.25|Total ($)|17.25|Payment Method|Credit Card|"
                + "Ending with 1117|", summary());

        // Another $20 line is saved after the summary was shown, so the payment must be declined
        // with the server's new total: 15 + 20 + 2.25 = 37.25.
        putInCart("2-130", "", "");
        tap(R.id.save_button);
        waitForDialog("Cart Changed: Your cart has changed. The total is now $37.25 for 2 item(s).");
        // After the decline, Save is disabled, no thank-you shows, and both lines stay in the
        // server's cart.
        assertFalse(view(R.id.save_button).isEnabled());
        assertEquals(View.GONE, view(R.id.thankyou_layout).getVisibility());
        assertEquals(2, call("GetCartList", new JSONObject()).getInt("TotalQuantity"));
    }
}
