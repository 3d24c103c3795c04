/*
 * Robolectric tests that drive the billing tab and the screens it opens, against the test server's
 * seeded account with one card ending 1111 and one monthly recurring payment. Each test first
 * calls openMainScreen, which logs in through AppTestBase.openMain and closes the dialog tagged
 * "dialog". The test then acts on whatever fragment top() finds in the FragmentManager held in
 * screens. Server answers arrive on the app's own threads, so every check that follows a request
 * goes through waitFor, which polls and idles the main looper until the expected rows, text or
 * dialog appear. The list, dialog and screen helpers fail the test if that never happens.
 */
package com.bridenia.mediax.ezschoolpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

public class BillingTest extends AppTestBase {

    /**
     * Set by openMainScreen, which every test calls first; top() and several helpers read it, so
     * none of them works before that call.
     */
    private MainActivity main;
    /** Where the screens are: the main screen's, or the account dialog's own stack. */
    private FragmentManager screens;

    @Override
    protected Fragment top() {
        // The frame to search follows the manager. Main's own manager keeps its screens in
        // main_frag_container. Any other manager is treated as the account dialog's child manager,
        // whose screens sit in account_frag_container. The address test switches screens to that
        // child manager partway through.
        return screens.findFragmentById(screens == main.getSupportFragmentManager() ? R.id.main_frag_container : R.id.account_frag_container);
    }

    private ListView list(int id, int count) {
        // The cast and lookup happen once, before waiting, so the returned ListView is the one on
        // the screen shown at call time.
        ListView list = (ListView) view(id);
        // The row count must equal count exactly, not just reach it. For example,
        // list(R.id.billing_cc_list, 0) after a delete keeps polling until the old row is gone.
        waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static String rowText(ListView list, int row, int id) {
        // Each row view is built fresh from the adapter with no recycled view, so this reads a
        // row's data even when that row isn't laid out on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog(String title) {
        // The dialog must be the latest one and still showing, which skips dialogs already
        // dismissed. dialogText puts the title first, so startsWith matches on the title; a title
        // that prefixes another would match both.
        waitFor(title, () -> latestDialog() != null && latestDialog().isShowing() && dialogText(latestDialog()).startsWith(title));
        return latestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // The looper is idled right after the click so that work the button's handler posts to the
        // main thread has run before the next step.
        dialog.getButton(button).performClick();
        idle();
    }

    private Fragment dialogFragment(String tag) {
        // Dialog fragments are looked up in main's manager, not in screens, so this still works
        // while screens points at the account dialog's children.
        waitFor(tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the main screen and closes the terms and messages, which these tests are not about. */
    private void openMainScreen() throws Exception {
        main = openMain();
        screens = main.getSupportFragmentManager();
        ((DialogFragment) dialogFragment("dialog")).dismiss();
        // Lets the dismissal finish before the test reaches for the tabs.
        idle();
    }

    private void openBilling() throws Exception {
        openMainScreen();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(2).select();
        // Selecting a tab only posts the screen change; idling shows the billing screen before its
        // lists are read.
        idle();
        // Both lists must hold the seeded single row, which makes every test start from a fully
        // loaded billing screen.
        list(R.id.billing_cc_list, 1);
        list(R.id.billing_rp_list, 1);
    }

    @Test
    public void billingTabListsCardsCheckingAndRecurringPayments() throws Exception {
        openBilling();
        assertEquals("Ending with 1111", rowText(list(R.id.billing_cc_list, 1), 0, R.id.creditCardName));
        assertTrue(view(R.id.check_view).isShown());
        assertTrue(view(R.id.addCheckingButton).isShown());
        ListView recurring = list(R.id.billing_rp_list, 1);
        assertEquals("Ending with 1111", rowText(recurring, 0, R.id.card_name_text));
        assertEquals("Monthly", rowText(recurring, 0, R.id.type_text));
        assertEquals("Enabled", rowText(recurring, 0, R.id.status_text));
        // Only the shape of the date is checked (two digits, two digits, four digits), not a
        // particular day.
        assertTrue(rowText(recurring, 0, R.id.date_text).matches("\\d\\d/\\d\\d/\\d{4}"));
    }

    private void fillCard(String number, String cvv, String month) {
        // Typing starts only after the form's billing address has loaded and shows the account's
        // primary address, "Home".
        waitFor("primary address", () -> text(R.id.address_button).equals("Home"));
        type(R.id.card_name_field, "Jordan Carter");
        type(R.id.card_id_field, number);
        type(R.id.card_cvv_field, cvv);
        type(R.id.card_expiry_month_field, month);
        type(R.id.card_expiry_year_field, "29");
    }

    private int cardIcon() {
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the brand icon
        // drawn at the end of the number field. The shadow gives the resource id it came from,
        // which the test compares with R.drawable ids.
        return shadowOf(((EditText) view(R.id.card_id_field)).getCompoundDrawables()[2]).getCreatedFromResId();
    }

    @Test
    public void aNewCardIsCheckedAndSavedAndADisallowedTypeIsRefused() throws Exception {
        openBilling();
        click(R.id.addCreditButton);
        waitShown(CardInfoFragment.class);
        // A 15-digit number with a four-digit CVV, but month "123". The assert below shows that
        // the month alone keeps save disabled until it becomes "08".
        fillCard("378282246310005", "1234", "123");
        assertEquals(R.drawable.ic_amex, cardIcon());
        assertFalse("a three-digit month", view(R.id.save_button).isEnabled());
        type(R.id.card_expiry_month_field, "08");
        assertTrue(view(R.id.save_button).isEnabled());
        click(R.id.save_button);
        // The form lets the card through, but saving it brings up a refusal naming American
        // Express. After OK, the same form is reused for a Mastercard number.
        assertTrue(dialogText(dialog("Invalid Card Type")).contains("American Express"));
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);

        type(R.id.card_id_field, "5555555555554444");
        type(R.id.card_cvv_field, "321");
        assertEquals(R.drawable.ic_icon_mastercard_gray, cardIcon());
        click(R.id.save_button);
        waitShown(BillingFragmentTwo.class);
        // The card list grows from one row to two, and the new card is the second row.
        assertEquals("Ending with 4444", rowText(list(R.id.billing_cc_list, 2), 1, R.id.creditCardName));
    }

    @Test
    public void aCardLoadsForEditingIsSavedAndDeleted() throws Exception {
        openBilling();
        clickRow(list(R.id.billing_cc_list, 1), 0);
        waitShown(CardInfoFragment.class);
        // An existing card comes back with its number masked to the last four digits, and its CVV
        // shown as asterisks.
        waitFor("card details", () -> text(R.id.card_id_field).equals("************1111"));
        waitFor("billing address", () -> text(R.id.address_button).equals("Home"));
        assertEquals("Edit Card", text(R.id.title_text));
        assertEquals("12/30", text(R.id.card_expiry_month_field) + "/" + text(R.id.card_expiry_year_field));
        assertEquals("***", text(R.id.card_cvv_field));
        type(R.id.card_name_field, "J. Carter");
        click(R.id.save_button);
        waitShown(BillingFragmentTwo.class);

        clickRow(list(R.id.billing_cc_list, 1), 0);
        waitShown(CardInfoFragment.class);
        waitFor("saved name", () -> text(R.id.card_name_field).equals("J. Carter"));
        assertEquals("************1111", text(R.id.card_id_field));
        click(R.id.delete_button);
        // In this dialog the confirming action sits on the negative button, so pressing it deletes
        // the card.
        press(dialog("Delete Card"), AlertDialog.BUTTON_NEGATIVE);
        waitShown(BillingFragmentTwo.class);
        list(R.id.billing_cc_list, 0);
    }

    @Test
    public void aSavedCardSavesAfterPickingAnAddressAndAnEditedMaskedNumberIsRefused() throws Exception {
        openBilling();
        clickRow(list(R.id.billing_cc_list, 1), 0);
        waitShown(CardInfoFragment.class);
        waitFor("billing address", () -> text(R.id.address_button).equals("Home"));
        click(R.id.address_button);
        waitShown(AddressSelectFragment.class);
        clickRow(list(R.id.address_select_container, 1), 0);
        waitShown(CardInfoFragment.class);
        // The rebuilt view gets the masked number back, which is no new card.
        assertEquals("************1111", text(R.id.card_id_field));
        click(R.id.save_button);
        waitShown(BillingFragmentTwo.class);
        assertEquals("Ending with 1111", rowText(list(R.id.billing_cc_list, 1), 0, R.id.creditCardName));

        clickRow(list(R.id.billing_cc_list, 1), 0);
        waitShown(CardInfoFragment.class);
        waitFor("billing address", () -> text(R.id.address_button).equals("Home"));
        // Eleven asterisks plus "111" is one digit short of the masked number. Once edited this
        // way it is read as a new number, which matches no card type and is refused as "Unknown".
        type(R.id.card_id_field, "************111");
        click(R.id.save_button);
        assertTrue(dialogText(dialog("Invalid Card Type")).contains("Unknown"));
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aCheckingAccountIsAdded() throws Exception {
        openBilling();
        click(R.id.addCheckingButton);
        waitShown(CardInfoFragment.class);
        assertEquals("Add New Checking Account", text(R.id.title_text));
        waitFor("primary address", () -> text(R.id.address_button).equals("Home"));
        type(R.id.card_name_field, "Jordan Carter");
        // The account number's last four digits, 6789, become the row's "Ending with" label.
        type(R.id.card_routing_number_field, "011000015");
        type(R.id.card_account_number_field, "123456789");
        click(R.id.save_button);
        waitShown(BillingFragmentTwo.class);
        assertEquals("Ending with 6789", rowText(list(R.id.billing_cheque_list, 1), 0, R.id.creditCardName));
    }

    @Test
    public void anAddressIsAddedAndPickedForACardAndRemovableWhileNoCardBillsToIt() throws Exception {
        openBilling();
        click(R.id.addCreditButton);
        waitShown(CardInfoFragment.class);
        fillCard("5555555555554444", "321", "08");
        click(R.id.address_button);
        waitShown(AddressSelectFragment.class);
        assertEquals("Home", rowText(list(R.id.address_select_container, 1), 0, R.id.address_text));
        click(R.id.add_address_button);
        waitShown(AddressEditorFragment.class);
        assertEquals("New Address", text(R.id.address_title_text));
        type(R.id.address_field, "12 Oak Street");
        type(R.id.city_field, "Springfield");
        type(R.id.state_field, "IL");
        // A four-digit zip keeps save disabled; the full five-digit zip enables it.
        type(R.id.zip_field, "6270");
        assertFalse("a four-digit zip", view(R.id.save_button).isEnabled());
        type(R.id.zip_field, "62704");
        click(R.id.defaultButt);
        click(R.id.save_button);
        waitShown(AddressSelectFragment.class);
        // The new address is row 1 after "Home". Picking it returns to the card form with the
        // address set and the unsaved card number still typed.
        clickRow(list(R.id.address_select_container, 2), 1);
        waitShown(CardInfoFragment.class);
        assertEquals("12 Oak Street", text(R.id.address_button));
        assertEquals("5555555555554444", text(R.id.card_id_field));
        click(R.id.cancel_button);

        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_account));
        // From here on, top() reads the account dialog's child manager, so view() and click() act
        // on the account screens.
        screens = dialogFragment("account").getChildFragmentManager();
        waitShown(AccountFragment.class);
        ListView addresses = list(R.id.address_list, 2);
        // Being selected marks the new address as the default billing address, set by the
        // defaultButt tap before saving.
        assertTrue("the new default billing address", addresses.getAdapter().getView(1, null, addresses).findViewById(R.id.ad_container).isSelected());
        clickRow(addresses, 1);
        waitShown(AddressEditorFragment.class);
        waitFor("address", () -> text(R.id.address_field).equals("12 Oak Street"));
        click(R.id.delete_button);
        // As with card deletion, the negative button confirms the removal.
        press(dialog("Remove Address?"), AlertDialog.BUTTON_NEGATIVE);
        waitShown(AccountFragment.class);
        clickRow(list(R.id.address_list, 1), 0);
        waitShown(AddressEditorFragment.class);
        waitFor("address", () -> text(R.id.address_field).equals("742 Evergreen Terrace"));
        // The seeded address still has the seeded card billing to it, so its editor hides the
        // delete button.
        assertFalse("a card bills to it", view(R.id.delete_button).isShown());
    }

    /** Picks a day in DateDialogFragment. Its calendar scrolls without end here, so frames are stepped by hand. */
    private void pickDate(int button, int daysAhead) {
        // Frames are paused so that the calendar's endless scrolling can't keep the looper busy.
        // Each idleFor then advances a fixed 50 ms instead of idling until no work is left.
        ShadowChoreographer.setPaused(true);
        view(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The picker is a dialog fragment tagged "dialog" in main's manager, not a screen in
        // top().
        View dialog = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        CalendarView calendar = dialog.findViewById(R.id.calendarView);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        // The date-change listener sits in CalendarView's delegate and is called directly.
        // Calendar.MONTH is zero-based, which is also what onSelectedDayChange expects.
        CalendarView.OnDateChangeListener listener =
                ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        listener.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Frames resume only after the dialog has saved and closed, and a last idle lets the form
        // show the picked date.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private EditText studentField(int row, int id) {
        // Each child of student_container is one student's row, in the order the screen added
        // them; row 0 is the first student.
        return ((ViewGroup) view(R.id.student_container)).getChildAt(row).findViewById(id);
    }

    @Test
    public void aRecurringPaymentIsAdded() throws Exception {
        openBilling();
        click(R.id.add_recurring_button);
        waitShown(RecurringPaymentFragment.class);
        ViewGroup cards = (ViewGroup) view(R.id.card_container);
        // The seeded account has one card and two students, so the form counts as loaded once it
        // has one card view and two student rows.
        waitFor("cards and students", () -> cards.getChildCount() == 1 && ((ViewGroup) view(R.id.student_container)).getChildCount() == 2);
        assertEquals("Ending with 1111", ((TextView) cards.getChildAt(0).findViewById(R.id.creditCardName)).getText().toString());
        cards.getChildAt(0).performClick();
        click(R.id.weekly_radio);
        pickDate(R.id.start_date_button, 1);
        // The start date is tomorrow and the end date 60 days ahead, counted from the device
        // clock.
        pickDate(R.id.end_date_button, 60);
        assertFalse("no amount yet", view(R.id.save_button).isEnabled());
        studentField(0, R.id.refill_field).setText("10");
        click(R.id.save_button);
        AlertDialog confirm = dialog("Confirmation");
        // The amount typed as "10" is shown formatted as $10.00 for the first student, Emma
        // Carter.
        assertTrue(dialogText(confirm), dialogText(confirm).contains("A recurring payment of $10.00 will be made for Emma Carter every week."));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        waitShown(BillingFragmentTwo.class);
        // The new payment is appended as the second row, after the seeded monthly one.
        ListView recurring = list(R.id.billing_rp_list, 2);
        assertEquals("Weekly", rowText(recurring, 1, R.id.type_text));
        assertEquals("Enabled", rowText(recurring, 1, R.id.status_text));
    }

    /** Opens the billing tab's first recurring payment and waits for its students' rows. */
    private void openFirstRecurringPayment() {
        clickRow(list(R.id.billing_rp_list, 1), 0);
        waitShown(RecurringPaymentFragment.class);
        // Two student rows mean the payment's form has been built for both seeded students.
        waitFor("students", () -> ((ViewGroup) view(R.id.student_container)).getChildCount() == 2);
    }

    @Test
    public void aRecurringPaymentLoadsForEditingAndIsDisabled() throws Exception {
        openBilling();
        openFirstRecurringPayment();
        assertTrue(((CompoundButton) view(R.id.monthly_radio)).isChecked());
        // The seeded payment is monthly, with a 25.00 refill for the first student.
        assertEquals("25.00", studentField(0, R.id.refill_field).getText().toString());
        click(R.id.low_balance_radio);
        studentField(0, R.id.balance_field).setText("5");
        click(R.id.save_button);
        AlertDialog confirm = dialog("Confirmation");
        assertTrue(dialogText(confirm), dialogText(confirm).contains("$25.00 will be made for Emma Carter when his/her balance goes below $5.00"));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        waitShown(BillingFragmentTwo.class);
        assertEquals("Low Balance", rowText(list(R.id.billing_rp_list, 1), 0, R.id.type_text));

        clickRow(list(R.id.billing_rp_list, 1), 0);
        waitShown(RecurringPaymentFragment.class);
        // Checked alone could be the default state; enabled as well shows that the reloaded
        // payment has filled the form.
        waitFor("payment", () -> ((CompoundButton) view(R.id.low_balance_radio)).isChecked() && view(R.id.low_balance_radio).isEnabled());
        assertEquals("5.00", studentField(0, R.id.balance_field).getText().toString());
        click(R.id.enable_switch);
        press(dialog("Disable Recurring Payment?"), AlertDialog.BUTTON_NEGATIVE);
        waitShown(BillingFragmentTwo.class);
        // The disabled payment drops out of the list, because the default filter hides disabled
        // payments. The show-disabled switch brings it back with status "Disabled".
        list(R.id.billing_rp_list, 0);
        click(R.id.filter_button);
        assertTrue(view(R.id.recurring_filter_layout).isShown());
        click(R.id.show_disabled_switch);
        assertEquals("Disabled", rowText(list(R.id.billing_rp_list, 1), 0, R.id.status_text));
    }

    @Test
    public void aRefusedDisableLeavesThePaymentOnAndCanBeSentAgain() throws Exception {
        openBilling();
        openFirstRecurringPayment();
        // The session ends on the server, so the disable is refused.
        call("Login", new JSONObject().put("loginRequest", new JSONObject().put("IsLogout", true)));
        click(R.id.enable_switch);
        press(dialog("Disable Recurring Payment?"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialogText(dialog("Recurring Payment")).contains("session has expired"));
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // After the refusal, the switch is back on and the form is editable again, so the same
        // disable can be retried.
        waitFor("the form back", () -> ((CompoundButton) view(R.id.enable_switch)).isChecked() && view(R.id.monthly_radio).isEnabled());
        // The refused request and its callbacks must finish before logIn replaces the key, so none
        // of them runs against the new session.
        waitForRequests();

        logIn(EMAIL, PASSWORD);
        click(R.id.enable_switch);
        press(dialog("Disable Recurring Payment?"), AlertDialog.BUTTON_NEGATIVE);
        waitShown(BillingFragmentTwo.class);
        list(R.id.billing_rp_list, 0);
    }

    @Test
    public void theNoEndDateBoxAndTheSwitchWaitForThePaymentToLoad() throws Exception {
        openBilling();
        // Tries each as soon as the screen shows, while its payment is still loading.
        final boolean[] tapped = new boolean[1];
        // The callbacks are registered on main's manager with recursive set to false, so only its
        // direct screens are seen. They fire when the recurring form first resumes, before its
        // payment has loaded.
        screens.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                if (!(f instanceof RecurringPaymentFragment)) return;
                for (int id : new int[] {R.id.no_end_date_checkbox, R.id.enable_switch}) {
                    View box = f.getView().findViewById(id);
                    // Records whether either control was already enabled, and taps it if so. An
                    // early tap would then also show up as a wrong checked state in the asserts
                    // after loading.
                    tapped[0] |= box.isEnabled();
                    if (box.isEnabled()) box.performClick();
                }
            }
        }, false);
        openFirstRecurringPayment();
        assertFalse("a tap while loading", tapped[0]);
        // Once loaded, the seeded payment has no end date and is enabled, so both controls are
        // checked.
        assertTrue(((CompoundButton) view(R.id.no_end_date_checkbox)).isChecked());
        assertTrue(((CompoundButton) view(R.id.enable_switch)).isChecked());
        click(R.id.no_end_date_checkbox);
        // Unchecking "no end date" reveals the end date button.
        assertTrue(view(R.id.end_date_button).isShown());
    }

    @Test
    public void aRecurringPaymentRefusedForItsAmountSavesOnceTheAmountIsCorrected() throws Exception {
        openBilling();
        openFirstRecurringPayment();
        studentField(0, R.id.refill_field).setText("5000");
        click(R.id.save_button);
        press(dialog("Confirmation"), AlertDialog.BUTTON_POSITIVE);
        // 5000 falls outside the server's allowed range, so the save is refused after
        // confirmation. The form stays open for a corrected amount.
        assertTrue(dialogText(dialog("Recurring Payment")).contains("must be between $5.00 and $500.00"));
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The refused save's callbacks finish before the amount is edited again.
        waitForRequests();

        studentField(0, R.id.refill_field).setText("30");
        click(R.id.save_button);
        press(dialog("Confirmation"), AlertDialog.BUTTON_POSITIVE);
        waitShown(BillingFragmentTwo.class);
        openFirstRecurringPayment();
        // The stored amount is reloaded and shown with two decimals.
        assertEquals("30.00", studentField(0, R.id.refill_field).getText().toString());
    }

    private void choosePeriod(int index) {
        // The period button opens a selector list in a dialog fragment tagged "dialog". Its rows
        // are clicked once its view exists.
        click(R.id.sort_date_button);
        Fragment popUp = dialogFragment("dialog");
        waitFor("periods", () -> popUp.getView() != null);
        clickRow(popUp.getView().findViewById(R.id.selector_list), index);
    }

    @Test
    public void billingHistoryListsThePeriodsPaymentsWithFiltersAndDetail() throws Exception {
        openMainScreen();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history));
        idle();
        waitShown(BillingHistoryFragment.class);
        // Back from history returns to the billing tab. The options menu item is then checked as a
        // second way into history.
        main.onBackPressed();
        idle();
        waitShown(BillingFragmentTwo.class);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.billing_history));
        idle();
        waitShown(BillingHistoryFragment.class);
        // The default period is one week, with a single payment.
        assertEquals("1 Week", text(R.id.sort_date_button));
        assertEquals("ID: 100101", rowText(list(R.id.ds_list, 1), 0, R.id.itemNameText));
        // Row 3 of the selector is the one-month period, which adds a second, older payment.
        choosePeriod(3);
        assertEquals("1 Month", text(R.id.sort_date_button));
        assertEquals("ID: 100087", rowText(list(R.id.ds_list, 2), 1, R.id.itemNameText));
        choosePeriod(4);
        // Row 4 lists three payments; the oldest, last row is the declined one.
        ListView all = list(R.id.ds_list, 3);
        assertEquals("Declined", rowText(all, 2, R.id.status_text));
        // The expanding list lays out every row, for its scrolling parent to scroll.
        waitFor("all rows laid out", () -> all.getChildCount() == 3);
        View last = all.getChildAt(2);
        // With immediate set to true, the scroll happens at once. The visible-rect check then
        // expects the whole row height on screen, not a partial row.
        last.requestRectangleOnScreen(new Rect(0, 0, last.getWidth(), last.getHeight()), true);
        Rect seen = new Rect();
        assertTrue("the oldest payment scrolls into view", last.getGlobalVisibleRect(seen) && seen.height() == last.getHeight());

        click(R.id.filter_button);
        assertTrue(view(R.id.billing_history_filter_layout).isShown());
        // Turning off declined payments leaves two rows. Turning off unposted ones then leaves a
        // single row, whose detail screen is opened below.
        click(R.id.declined_switch);
        list(R.id.ds_list, 2);
        click(R.id.unposted_switch);
        ListView history = list(R.id.ds_list, 1);
        history.getAdapter().getView(0, null, history).findViewById(R.id.detail_button).performClick();
        idle();
        waitShown(BillingHistoryInfoFragment.class);
        assertEquals("100101", text(R.id.tran_order_id_text));
        assertEquals("Approved - Pending", text(R.id.tran_status_text));
        // The detail screen shows the order's fee and its status text, for a payment that is
        // approved but still pending.
        assertEquals("$1.95", text(R.id.tran_fee_text));
        ViewGroup items = (ViewGroup) view(R.id.trans_purchase_layout);
        // The purchased items are added as child views, and this order has exactly one.
        waitFor("items", () -> items.getChildCount() == 1);
        assertFalse(((TextView) items.getChildAt(0).findViewById(R.id.purchase_text)).getText().toString().isEmpty());
    }
}
