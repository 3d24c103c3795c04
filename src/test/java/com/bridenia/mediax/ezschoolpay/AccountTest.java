/*
 * Robolectric tests of the account dialog reached through MainActivity's drawer handler. Each test
 * opens MainActivity, opens the dialog, drives the screens pushed on the dialog's nested stack,
 * and checks what the form shows. Through logIn and call, each test also checks what the server
 * now holds. openAccount must run before top() or any helper that reads it, because top() reads
 * the dialog field that openAccount fills. The one test that opens the dialog by hand sets that
 * field itself.
 */
package com.bridenia.mediax.ezschoolpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.PopUpSelectorFragment;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;

/** The account dialog opened from the drawer's Account item. */
public class AccountTest extends AppTestBase {

    private MainActivity main;
    /**
     * Reassigned on every openAccount, so it always points at the dialog opened most recently
     * rather than at one already dismissed.
     */
    private AccountContainerFragment dialog;

    private AccountContainerFragment openAccount() {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_account));
        // The dialog is looked up by its "account" tag and assigned inside the wait. A non-empty
        // email field is the sign that the account request has returned and filled the form.
        waitFor("account loaded", () -> (dialog = (AccountContainerFragment) main.getSupportFragmentManager()
                .findFragmentByTag("account")) != null && top() != null && text(R.id.su_form_email).length() > 0);
        return dialog;
    }

    @Override
    protected Fragment top() {
        // Uses the dialog's child fragment manager and its container id. That is where
        // AccountContainerFragment's navstack places AccountFragment and the screens pushed over
        // it.
        return dialog.getChildFragmentManager().findFragmentById(R.id.account_frag_container);
    }

    /** Taps the row of the picker the given button opened. */
    private void pick(int buttonId, String item) {
        click(buttonId);
        // The picker is shown on the same fragment manager as the screen that opened it, under the
        // tag "dialog".
        FragmentManager fm = top().getParentFragmentManager();
        PopUpSelectorFragment popup = (PopUpSelectorFragment) fm.findFragmentByTag("dialog");
        ListView list = popup.getView().findViewById(R.id.selector_list);
        // Every row whose item equals the wanted text is clicked. The final assertion checks that
        // the button now shows the choice.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(item)) clickRow(list, i);
        assertEquals(item, text(buttonId));
    }

    private AlertDialog waitForDialog(String title) {
        // Matches on the start of the dialog's text, so only the title needs to be known.
        waitFor(title, () -> latestDialog() != null && latestDialog().isShowing() && dialogText(latestDialog()).startsWith(title));
        return latestDialog();
    }

    @Test
    public void openShowsTheAccountAndDoneClosesTheDialog() throws Exception {
        main = openMain();
        openAccount();
        // These values are the account data the test server starts with.
        assertEquals("Jordan", text(R.id.su_form_first_name));
        assertEquals("Carter", text(R.id.su_form_last_name));
        assertEquals(EMAIL, text(R.id.su_form_email));
        assertEquals("(217) 555-0134", text(R.id.su_form_phone));
        assertEquals("Central Standard Time", text(R.id.su_form_timezone_button));
        assertEquals("What was the name of your first pet?", text(R.id.su_form_security_button));
        assertEquals("Twin Cedars School District", text(R.id.su_form_district_button));
        assertTrue(view(R.id.su_form_district).isShown());
        assertTrue(view(R.id.close_account_button).isShown());
        ListView addresses = (ListView) view(R.id.address_list);
        assertEquals(1, addresses.getAdapter().getCount());
        // Save stays disabled until a field differs from the loaded account, so Cancel reads
        // "Done".
        assertFalse(view(R.id.save_button).isEnabled());
        assertEquals("Done", text(R.id.cancel_button));

        click(R.id.cancel_button);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("account"));
        // The private accountDialog field is read by reflection. Null after closing shows that
        // onDismiss reached MainActivity's listener.
        Field f = MainActivity.class.getDeclaredField("accountDialog");
        f.setAccessible(true);
        assertNull("DialogWillClose reached MainActivity", f.get(main));
    }

    @Test
    public void savedEditsGoThroughTheChainAndShowOnReopen() throws Exception {
        main = openMain();
        openAccount();
        type(R.id.su_form_last_name, "C");
        // Typing replaces the field's text, so the next call sets the full name.
        assertFalse("a one-letter name keeps Save disabled", view(R.id.save_button).isEnabled());
        type(R.id.su_form_last_name, "Carter-Lee");
        type(R.id.su_form_phone, "(608) 555-0111");
        pick(R.id.su_form_timezone_button, "Pacific Standard Time");
        pick(R.id.su_form_security_button, "What city were you born in?");
        assertFalse("a new question needs an answer", view(R.id.save_button).isEnabled());
        type(R.id.su_form_security_answer, "Madison");
        type(R.id.su_form_email, "jordan@example.com");

        // The district picker is a screen pushed on the nested stack, not a popup.
        click(R.id.su_form_district_button);
        assertTrue(top() instanceof DistrictSelector);
        type(R.id.ds_district_name, "Lake View");
        click(R.id.ds_search_button);
        waitFor("districts", () -> ((ListView) view(R.id.ds_list)).getAdapter().getCount() == 1);
        clickRow((ListView) view(R.id.ds_list), 0);
        // Picking a row pops back to the same AccountFragment. The check on the last name shows
        // that the edits made before the push survived.
        assertTrue(top() instanceof AccountFragment);
        assertEquals("Lake View Unified School District", text(R.id.su_form_district_button));
        assertEquals("Carter-Lee", text(R.id.su_form_last_name));

        click(R.id.save_button);
        waitForDialog("Save Success").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Done", text(R.id.cancel_button));
        click(R.id.cancel_button);

        // Reopening builds a new dialog that loads from the server, so every value shown here
        // comes from the save.
        openAccount();
        assertEquals("jordan@example.com", text(R.id.su_form_email));
        assertEquals("Carter-Lee", text(R.id.su_form_last_name));
        assertEquals("(608) 555-0111", text(R.id.su_form_phone));
        assertEquals("Pacific Standard Time", text(R.id.su_form_timezone_button));
        assertEquals("What city were you born in?", text(R.id.su_form_security_button));
        assertEquals("Lake View Unified School District", text(R.id.su_form_district_button));
        logIn("jordan@example.com", PASSWORD);
        // The new security answer is sent as the reset password. StatusID 0 shows that the server
        // stored "Madison" as the answer.
        JSONObject answer = new JSONObject().put("EmailAddress", "jordan@example.com").put("Password", "Madison");
        assertEquals(0, call("SendPasswordReset", new JSONObject().put("loginInfo", answer)).getInt("StatusID"));
    }

    @Test
    public void anElevenDigitPhoneIsSavedAndLetsLaterEditsBeSaved() throws Exception {
        main = openMain();
        openAccount();
        type(R.id.su_form_phone, "1 (608) 555-0111");
        // Eleven digits with a leading 1 counts as a valid phone number.
        assertTrue(view(R.id.save_button).isEnabled());
        click(R.id.save_button);
        waitForDialog("Save Success").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(R.id.cancel_button);

        openAccount();
        assertEquals("1 (608) 555-0111", text(R.id.su_form_phone));
        // Once the stored eleven-digit number has been loaded again, it must still pass
        // validation, or Save would stay disabled for this unrelated edit.
        type(R.id.su_form_last_name, "Carter-Lee");
        assertTrue(view(R.id.save_button).isEnabled());
    }

    @Test
    public void anAddressAddedAfterTheAccountFailedToLoadIsListed() throws Exception {
        main = openMain();
        // The session ends on the server, so the account does not load.
        call("Login", new JSONObject().put("loginRequest", new JSONObject().put("IsLogout", true)));
        // The dialog is opened by hand, because openAccount would wait for an email that never
        // loads.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_account));
        waitForDialog("Account Error").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Set directly so that top() and the helpers can find the dialog.
        dialog = (AccountContainerFragment) main.getSupportFragmentManager().findFragmentByTag("account");
        assertEquals("", text(R.id.su_form_email));

        // Logging in again lets the address save and the later reload succeed, although the form
        // is still empty.
        logIn(EMAIL, PASSWORD);
        click(R.id.add_address_button);
        assertTrue(top() instanceof AddressEditorFragment);
        type(R.id.address_field, "12 Oak Street");
        type(R.id.city_field, "Madison");
        type(R.id.state_field, "WI");
        type(R.id.zip_field, "53703");
        click(R.id.save_button);
        // After the editor closes, the account is loaded again. The wait ends once the email
        // appears.
        waitFor("account loaded", () -> top() instanceof AccountFragment && text(R.id.su_form_email).length() > 0);
        // The account's stored address plus the new one.
        assertEquals(2, ((ListView) view(R.id.address_list)).getAdapter().getCount());
    }

    @Test
    public void addressRowsOpenTheEditorAndAddAddressMakesANewOne() throws Exception {
        main = openMain();
        openAccount();
        ListView list = (ListView) view(R.id.address_list);
        clickRow(list, 0);
        assertTrue(top() instanceof AddressEditorFragment);
        // The editor fetches the address details itself, so the test waits for them before
        // editing.
        waitFor("address detail", () -> text(R.id.address_field).equals("742 Evergreen Terrace"));
        type(R.id.city_field, "Shelbyville");
        click(R.id.save_button);
        waitFor("editor closed", () -> top() instanceof AccountFragment);

        click(R.id.add_address_button);
        assertEquals("New Address", text(R.id.address_title_text));
        // A new address starts empty, so Save is disabled.
        assertFalse(view(R.id.save_button).isEnabled());
        type(R.id.address_field, "12 Oak Street");
        type(R.id.city_field, "Madison");
        type(R.id.state_field, "WI");
        type(R.id.zip_field, "53703");
        click(R.id.save_button);
        waitFor("editor closed", () -> top() instanceof AccountFragment);
        ListView after = (ListView) view(R.id.address_list);
        assertEquals(2, after.getAdapter().getCount());
        // The new address is appended after the existing one and shown by its Description.
        assertEquals("12 Oak Street", ((JSONObject) after.getAdapter().getItem(1)).getString("Description"));

        click(R.id.cancel_button);
        openAccount();
        assertEquals(2, ((ListView) view(R.id.address_list)).getAdapter().getCount());
        clickRow((ListView) view(R.id.address_list), 0);
        // Reopening and checking the first row shows that the earlier city edit was saved on the
        // server.
        waitFor("address detail", () -> text(R.id.city_field).equals("Shelbyville"));
    }

    @Test
    public void changePasswordNeedsEqualFieldsAndTheNewOneLogsIn() throws Exception {
        main = openMain();
        openAccount();
        click(R.id.change_password_button);
        assertTrue(top() instanceof PasswordChangeFragment);
        type(R.id.password_field, "NewLunch2025!");
        type(R.id.confirm_field, "NewLunch2025?");
        // The two fields differ only in their last character, which is enough to keep Save
        // disabled.
        assertFalse(view(R.id.save_button).isEnabled());
        type(R.id.confirm_field, "NewLunch2025!");
        click(R.id.save_button);
        waitForDialog("Password Changed").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the pop queued by the confirmation dialog finish before the top screen is checked.
        idle();
        assertTrue(top() instanceof AccountFragment);

        logIn(EMAIL, "NewLunch2025!");
        JSONObject old = new JSONObject().put("EmailAddress", EMAIL).put("Password", PASSWORD).put("IsLogout", false);
        // The old password no longer logs in, so the change took effect on the server and not only
        // in the app.
        assertEquals(1, call("Login", new JSONObject().put("loginRequest", old)).getInt("StatusID"));
    }

    @Test
    public void closeAccountAsksTwiceThenLogsOutForGood() throws Exception {
        main = openMain();
        openAccount();
        click(R.id.close_account_button);
        // Both prompts are answered with their negative button, which here is the one that goes
        // ahead with closing.
        waitForDialog("Close Account").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForDialog("Confirm").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForDialog("Account Closed").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The stored auth key is cleared to an empty string, so the app holds no session after the
        // account is closed.
        assertEquals("", JSRQ.getAuthKey(context));

        JSONObject login = new JSONObject().put("EmailAddress", EMAIL).put("Password", PASSWORD).put("IsLogout", false);
        // Logging in with the original credentials is checked against the server directly. That
        // shows the account is closed there and not only signed out.
        assertEquals(3, call("Login", new JSONObject().put("loginRequest", login)).getInt("StatusID"));
    }
}
