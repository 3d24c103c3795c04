/*
 * Drives the login screen by typing credentials, clicking the button and following the activity
 * the screen starts. The tests cover a good login that reaches the terms dialog on the main
 * screen, and a refused password. They also cover a stored key that skips the form, an answer that
 * arrives after the user left, the four-tap switch to the demonstration host, and accepting or
 * declining the terms. Success and failure are mostly judged by the key that JSRQ.getAuthKey reads
 * back, empty after a refusal or a logout. The terms tests share loginToTerms and shown, which
 * find the page the terms dialog currently shows.
 */
package com.bridenia.mediax.ezschoolpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.TOSDialogFragment;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    private LoginActivity openLogin() {
        // Every call builds a new activity through create, start and resume, so a test that calls
        // it twice gets two separate screens.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Both fields are filled before the click because the button stays disabled until a password
     * is typed, as the second test checks.
     */
    private void typeAndLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void logInOpensMainWithTheTerms() {
        LoginActivity login = openLogin();
        typeAndLogin(login, EMAIL, PASSWORD);
        // The login answer arrives asynchronously, so the started intent is polled with peek,
        // which leaves it queued for the getNextStartedActivity call that follows.
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A key longer than one character shows that the server's key was stored; a refused login
        // must instead leave an empty string.
        assertTrue(JSRQ.getAuthKey(context).length() > 1);
        // The intent LoginActivity started is handed to MainActivity, so the main screen runs with
        // whatever extras the login put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The terms dialog is found by its fragment tag "dialog", the same tag that shown() reads
        // below.
        waitFor("terms dialog", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
    }

    @Test
    public void loginButtonWaitsForAPasswordAndAWrongOneShowsTheServersText() {
        LoginActivity login = openLogin();
        Button button = login.findViewById(R.id.login_button);
        ((EditText) login.findViewById(R.id.login_username)).setText(EMAIL);
        // With only the email typed, the button must still be disabled.
        assertFalse(button.isEnabled());
        typeAndLogin(login, EMAIL, "not-the-password");
        waitFor("error dialog", () -> latestDialog() != null && latestDialog().isShowing());
        // The dialog text is passed as the assertion message, so a failure reports what was shown.
        // The next check rules out the prefix followed by an empty server message.
        assertTrue(dialogText(latestDialog()), dialogText(latestDialog()).startsWith("Login: "));
        assertFalse(dialogText(latestDialog()).endsWith(": "));
        assertEquals("", JSRQ.getAuthKey(context));
        // After the refusal the button is enabled again, so the user can retry.
        assertTrue(button.isEnabled());
    }

    @Test
    public void aStoredKeyGoesStraightToMainWhichLogsOutWhenTheServerRefusesIt() throws Exception {
        // logIn stores a real key before the screen opens, so LoginActivity forwards to
        // MainActivity during its own setup and finishes itself without the form being touched.
        logIn(EMAIL, PASSWORD);
        LoginActivity login = openLogin();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        // Swapping the key after the redirect makes MainActivity's first request carry a key the
        // server refuses. That must send the user back to the login screen and clear the stored
        // key.
        JSRQ.setAuthKey(context, "a-key-the-server-never-gave");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor("log out", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", JSRQ.getAuthKey(context));
    }

    @Test
    public void anAnswerAfterTheUserLeftTheLoginScreenIsDropped() throws Exception {
        LoginActivity login = openLogin();
        // The screen fragment is kept before leaving, so its getActivity() turning null shows that
        // it was detached.
        Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.LoginFrame);
        // The login request goes out and the user moves to sign-up inside whileAnswersWait, before
        // the login answer is handled. Afterwards that late answer must have started no activity.
        whileAnswersWait(() -> {
            typeAndLogin(login, EMAIL, PASSWORD);
            login.findViewById(R.id.login_signup_button).performClick();
            waitFor("login screen left", () -> screen.getActivity() == null);
        });
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    private static void fourTaps(View view) throws InterruptedException {
        // A pause first, as a user makes it, so that the taps start a new run.
        SystemClock.sleep(1000);
        // The wait is longer than the double-tap timeout, so the first of the four taps below is
        // not joined to any earlier touch.
        Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 100);
        for (int i = 0; i < 4; i++) {
            // Down and up carry the same timestamp and point, so each pass is one instant tap, and
            // the four come in quick succession.
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        }
    }

    @Test
    public void fourTapsSendRequestsToTheDemonstrationHostAndFourMoreTurnItOff() throws Exception {
        LoginActivity login = openLogin();
        View layout = login.findViewById(R.id.login_layout);
        fourTaps(layout);
        // Four taps show the demonstration label. The failed login that follows only serves to
        // send a request, whose host is then read from the standin.lastHost system property.
        assertTrue(login.findViewById(R.id.login_demo_display).isShown());
        typeAndLogin(login, EMAIL, "not-the-password");
        waitFor("demo answer", () -> latestDialog() != null);
        assertTrue(System.getProperty("standin.lastHost").startsWith("demonstration.lunchfunds.example"));

        // A second run of four taps switches back: the label hides and the next request must go to
        // the live host.
        fourTaps(layout);
        assertFalse(login.findViewById(R.id.login_demo_display).isShown());
        // The first dialog is dismissed so that the wait below can only be satisfied by a new
        // dialog that is showing.
        latestDialog().dismiss();
        typeAndLogin(login, EMAIL, "not-the-password");
        waitFor("live answer", () -> latestDialog() != null && latestDialog().isShowing());
        assertTrue(System.getProperty("standin.lastHost").startsWith("www.lunchfunds.example"));
    }

    /**
     * Repeats the steps of the first test and returns the main screen once the terms dialog
     * fragment is attached.
     */
    private MainActivity loginToTerms() {
        LoginActivity login = openLogin();
        typeAndLogin(login, EMAIL, PASSWORD);
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor("terms", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return main;
    }

    /**
     * The dialog holds its pages as child fragments, so the first visible child of the wanted type
     * is the page on screen. The helper returns null when no such page is visible.
     */
    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        TOSDialogFragment dialog = (TOSDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        for (Fragment f : dialog.getChildFragmentManager().getFragments())
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
        return null;
    }

    @Test
    public void acceptingTheTermsStoresTheirVersionThenAHiddenMessageIsNotSentAgain() throws Exception {
        MainActivity main = loginToTerms();
        shown(main, TOSFragment.class).getView().findViewById(R.id.accept_tos_button).performClick();
        idle();
        // The accepted version is stored in the default shared preferences under "TOSVersion" and
        // must equal the TermsVersion that Validate reports.
        String accepted = PreferenceManager.getDefaultSharedPreferences(context).getString("TOSVersion", "");
        assertEquals(call("Validate", null).getString("TermsVersion"), accepted);

        // After the terms are accepted, the dialog shows a message page whose code must be the one
        // the server sent.
        MODFragment message = shown(main, MODFragment.class);
        assertEquals("SPRING-2025", message.messageCode);
        ((CheckBox) message.getView().findViewById(R.id.hide_message_checkbox)).setChecked(true);
        message.getView().findViewById(R.id.accept_tos_button).performClick();
        waitFor("message marked read", () -> {
            try {
                // The JSON exception is wrapped because the predicate passed to waitFor cannot
                // throw a checked exception.
                return call("Validate", null).getJSONArray("Messages").length() == 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void decliningTheTermsLogsOut() {
        MainActivity main = loginToTerms();
        shown(main, TOSFragment.class).getView().findViewById(R.id.decline_tos_button).performClick();
        // Declining needs no wait: the redirect to login and the cleared key must already be in
        // place after the click.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", JSRQ.getAuthKey(context));
    }
}
