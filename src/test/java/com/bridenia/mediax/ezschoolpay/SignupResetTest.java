/*
 * Walks the sign-up and password-reset flows that start from the login screen. The shared type,
 * click, view, text and waitShown helpers act on whatever fragment top() returns from LoginFrame.
 * Sign-up goes through the email screen, the detail form with its pickers and district search, and
 * the success screen, then logs in and reads the account back from the server. Reset checks each
 * refusal message before the right answer, code and new password succeed. Other tests check that
 * answers arriving after the user went back leave the screens as they are, and that a picker
 * survives a rotation.
 */
package com.bridenia.mediax.ezschoolpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenia.mediax.ezschoolpay.Helpers.PopUpSelectorFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Sign up and password reset, from the login screen. */
public class SignupResetTest extends AppTestBase {

    /**
     * Each test sets this before using any helper; the rotation test points it at the recreated
     * activity.
     */
    private LoginActivity login;

    @Override
    protected Fragment top() {
        return login.getSupportFragmentManager().findFragmentById(R.id.LoginFrame);
    }

    /**
     * The button opens a selector popup that is found by the "dialog" tag, then the given row of
     * its list is clicked, counting from 0.
     */
    private void pick(int buttonId, int row) {
        click(buttonId);
        PopUpSelectorFragment popup = (PopUpSelectorFragment) login.getSupportFragmentManager().findFragmentByTag("dialog");
        clickRow((ListView) popup.getView().findViewById(R.id.selector_list), row);
    }

    /** Waits for the Helpers message with this title and returns its text. */
    private String message(String title) {
        // The text must start with the title, so an earlier dialog with another title is not taken
        // by mistake.
        waitFor(title, () -> latestDialog() != null && latestDialog().isShowing() && dialogText(latestDialog()).startsWith(title));
        AlertDialog dialog = latestDialog();
        String text = dialogText(dialog);
        // The positive button closes the dialog, so a later wait for the same title cannot match
        // it again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return text;
    }

    private void logInOnScreen(String email, String password) {
        type(R.id.login_username, email);
        type(R.id.login_password, password);
        click(R.id.login_button);
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    private void enterEmail(String email) {
        type(R.id.signup_email_text, email);
        click(R.id.confirm_email_button);
    }

    /**
     * Fills every detail field except the passwords, the agreement box and the pickers, which each
     * test sets itself.
     */
    private void typeDetails() {
        type(R.id.su_form_first_name, "Casey");
        type(R.id.su_form_last_name, "Morgan");
        type(R.id.su_form_address, "9 Birch Lane");
        type(R.id.su_form_city, "Portland");
        type(R.id.su_form_state, "OR");
        type(R.id.su_form_zip, "97201");
        type(R.id.su_form_phone, "5035550142");
        type(R.id.su_form_security_answer, "Portland");
    }

    /** Sends the shown screen's request and goes back before its answer comes. */
    private void backBeforeTheAnswer(Runnable send) throws Exception {
        // The current screen is kept before sending, so the wait can tell when that fragment was
        // detached. The back press happens inside whileAnswersWait, before the answer is handled.
        Fragment screen = top();
        whileAnswersWait(() -> {
            send.run();
            login.onBackPressed();
            waitFor("screen left", () -> screen.getActivity() == null);
        });
    }

    @Test
    public void signUpCreatesTheAccountWhichThenLogsIn() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(R.id.login_signup_button);
        waitShown(SignupEmailFragment.class);
        enterEmail("new.parent@example.com");
        waitShown(SignupFormFragment.class);
        assertEquals("new.parent@example.com", text(R.id.signup_email_text));

        typeDetails();
        type(R.id.su_form_password, "Short1!");
        type(R.id.su_form_confirm_password, "Short1!");
        ((CheckBox) view(R.id.su_form_agree)).setChecked(true);
        assertFalse("a 7-character password keeps Continue disabled", view(R.id.su_form_continue_button).isEnabled());
        // Eight or more matching characters are accepted. Unticking the box then shows that it is
        // a separate requirement.
        type(R.id.su_form_password, "Longer2024!");
        type(R.id.su_form_confirm_password, "Longer2024!");
        ((CheckBox) view(R.id.su_form_agree)).setChecked(false);
        assertFalse("Continue waits for the terms box", view(R.id.su_form_continue_button).isEnabled());
        ((CheckBox) view(R.id.su_form_agree)).setChecked(true);
        // Row 3 of the time-zone list reads Pacific Standard Time, and the picked row's text
        // becomes the button's label.
        pick(R.id.su_form_timezone_button, 3);
        assertEquals("Pacific Standard Time", text(R.id.su_form_timezone_button));
        pick(R.id.su_form_security_button, 1);
        assertEquals("What city were you born in?", text(R.id.su_form_security_button));

        // A search by state returns a single district. Picking it returns to the form with its
        // name on the button, which is the last thing Continue waits for.
        click(R.id.su_form_district_button);
        waitShown(DistrictSelector.class);
        type(R.id.ds_form_state, "OR");
        click(R.id.ds_search_button);
        waitFor("districts", () -> ((ListView) view(R.id.ds_list)).getAdapter().getCount() == 1);
        clickRow((ListView) view(R.id.ds_list), 0);
        waitShown(SignupFormFragment.class);
        assertEquals("Harbor Ridge School District", text(R.id.su_form_district_button));
        assertTrue(view(R.id.su_form_continue_button).isEnabled());

        click(R.id.su_form_continue_button);
        waitShown(SignUpSuccessFragment.class);
        // Return to login lands on the login screen. The success screen is then pushed by hand to
        // check that Back from it also reaches login, not the form.
        click(R.id.return_to_login_button);
        assertTrue(top() instanceof LoginFragment);
        login.pushNewFragment(new SignUpSuccessFragment());
        idle();
        login.onBackPressed();
        idle();
        assertTrue("Back from the success screen returns to the login screen", top() instanceof LoginFragment);

        logInOnScreen("new.parent@example.com", "Longer2024!");
        // GetUserDetail must return the district code, time zone, question and first address
        // entered on the form.
        JSONObject account = call("GetUserDetail", new JSONObject());
        assertEquals("HRSD", account.getString("DistrictCode"));
        assertEquals("Pacific Standard Time", account.getString("TimeZone"));
        assertEquals("What city were you born in?", account.getString("SecurityQuestion"));
        assertEquals("9 Birch Lane", account.getJSONObject("AddressList").getJSONArray("AddressList").getJSONObject(0).getString("AddressText"));
    }

    @Test
    public void aTimeZonePickerRebuiltAfterARotationStillListsItsRows() {
        // The controller is kept so recreate() can rebuild the activity as a configuration change
        // would.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        click(R.id.login_signup_button);
        waitShown(SignupEmailFragment.class);
        enterEmail("new.parent@example.com");
        waitShown(SignupFormFragment.class);
        click(R.id.su_form_timezone_button);
        // The time-zone popup is open when the activity is rebuilt. The restored popup, found
        // again by tag, must still list its rows with row 3 unchanged.
        login = controller.recreate().get();
        idle();
        PopUpSelectorFragment popup = (PopUpSelectorFragment) login.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView rows = popup.getView().findViewById(R.id.selector_list);
        assertEquals("Pacific Standard Time", rows.getAdapter().getItem(3));
    }

    /** An answer that comes after the user went back from its screen moves no screen and ends nothing. */
    @Test
    public void answersAfterTheUserWentBackAreDropped() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(R.id.login_signup_button);
        waitShown(SignupEmailFragment.class);
        type(R.id.signup_email_text, "new.parent@example.com");
        // The email check is sent and the user goes back to login before its answer, which must
        // not move the screen.
        backBeforeTheAnswer(() -> click(R.id.confirm_email_button));
        assertTrue(top() instanceof LoginFragment);

        click(R.id.login_signup_button);
        waitShown(SignupEmailFragment.class);
        enterEmail("new.parent@example.com");
        waitShown(SignupFormFragment.class);
        typeDetails();
        type(R.id.su_form_password, "Longer2024!");
        type(R.id.su_form_confirm_password, "Longer2024!");
        ((CheckBox) view(R.id.su_form_agree)).setChecked(true);
        // Back from the form lands on the email screen, which the late sign-up answer must leave
        // in place.
        backBeforeTheAnswer(() -> click(R.id.su_form_continue_button));
        assertTrue(top() instanceof SignupEmailFragment);
        // Back again returns to login before the reset flow starts.
        login.onBackPressed();
        idle();

        click(R.id.forgot_pass_button);
        waitShown(PasswordResetFragment.class);
        type(R.id.password_reset_email_text, EMAIL);
        click(R.id.confirm_email_button);
        waitShown(PasswordResetSecurityQuestionFragment.class);
        type(R.id.security_question_answer_field, "Rover");
        backBeforeTheAnswer(() -> click(R.id.send_code_button));
        assertTrue(top() instanceof PasswordResetFragment);

        // The email field still holds the address typed before, so confirming goes straight on.
        click(R.id.confirm_email_button);
        waitShown(PasswordResetSecurityQuestionFragment.class);
        type(R.id.security_question_answer_field, "Rover");
        click(R.id.send_code_button);
        waitShown(PasswordResetEnterCodeFragment.class);
        // The reset code is read from a system property keyed by the email, and its six characters
        // are typed one per field.
        String code = System.getProperty("standin.resetCode." + EMAIL);
        int[] fields = {R.id.code_field_1, R.id.code_field_2, R.id.code_field_3, R.id.code_field_4, R.id.code_field_5, R.id.code_field_6};
        for (int i = 0; i < 6; i++) type(fields[i], code.substring(i, i + 1));
        // Going back from code entry lands on the question screen, which the late answer must
        // leave in place.
        backBeforeTheAnswer(() -> click(R.id.send_code_button));
        assertTrue(top() instanceof PasswordResetSecurityQuestionFragment);
    }

    @Test
    public void anEmailWithAnAccountIsRefused() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(R.id.login_signup_button);
        waitShown(SignupEmailFragment.class);
        enterEmail(EMAIL);
        // The address of the existing test account is refused, and the email screen stays.
        assertTrue(message("Validation Error").contains("already exists"));
        assertTrue(top() instanceof SignupEmailFragment);
    }

    @Test
    public void passwordResetWithTheAnswerAndTheCodeSetsANewPassword() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(R.id.forgot_pass_button);
        waitShown(PasswordResetFragment.class);
        type(R.id.password_reset_email_text, "nobody@example.com");
        click(R.id.confirm_email_button);
        assertTrue(message("Validation Error").contains("No account"));
        type(R.id.password_reset_email_text, EMAIL);
        click(R.id.confirm_email_button);
        waitShown(PasswordResetSecurityQuestionFragment.class);
        // The security question is shown as the hint of the answer field.
        assertEquals("What was the name of your first pet?", ((TextView) view(R.id.security_question_answer_field)).getHint().toString());

        type(R.id.security_question_answer_field, "Fido");
        click(R.id.send_code_button);
        assertTrue(message("Validation Error").contains("incorrect"));
        type(R.id.security_question_answer_field, "Rover");
        click(R.id.send_code_button);
        waitShown(PasswordResetEnterCodeFragment.class);
        String code = System.getProperty("standin.resetCode." + EMAIL);
        int[] fields = {R.id.code_field_1, R.id.code_field_2, R.id.code_field_3, R.id.code_field_4, R.id.code_field_5, R.id.code_field_6};
        // The first digit is replaced by one that surely differs, so exactly one place is wrong: a
        // code "042913" is sent as "142913", and any code not starting with "0" gets "0".
        String wrong = code.startsWith("0") ? "1" : "0";
        for (int i = 0; i < 6; i++) type(fields[i], i == 0 ? wrong : code.substring(i, i + 1));
        click(R.id.send_code_button);
        assertTrue(message("Validation Error").contains("code is incorrect"));
        // Only the first field is retyped; the other five keep their correct digits.
        type(fields[0], code.substring(0, 1));
        click(R.id.send_code_button);
        waitShown(PasswordResetNewPasswordFragment.class);

        type(R.id.password_reset_newpassword, "Reset2025!");
        type(R.id.password_reset_confirmpassword, "Reset2025!");
        click(R.id.send_code_button);
        // Saving the new password returns to login. The 400 ms idle lets delayed main-thread work
        // run, after which the screen logs in with the new password left in its field.
        waitShown(LoginFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Reset2025!", text(R.id.login_password));
    }
}
