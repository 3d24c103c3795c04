package com.bridenia.mediax.ezschoolpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    private LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void typeAndLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void logInOpensMainWithTheTerms() {
        LoginActivity login = openLogin();
        typeAndLogin(login, EMAIL, PASSWORD);
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(JSRQ.getAuthKey(context).length() > 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor("terms dialog", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
    }

    @Test
    public void loginButtonWaitsForAPasswordAndAWrongOneShowsTheServersText() {
        LoginActivity login = openLogin();
        Button button = login.findViewById(R.id.login_button);
        ((EditText) login.findViewById(R.id.login_username)).setText(EMAIL);
        assertFalse(button.isEnabled());
        typeAndLogin(login, EMAIL, "not-the-password");
        waitFor("error dialog", () -> latestDialog() != null && latestDialog().isShowing());
        assertTrue(dialogText(latestDialog()), dialogText(latestDialog()).startsWith("Login: "));
        assertFalse(dialogText(latestDialog()).endsWith(": "));
        assertEquals("", JSRQ.getAuthKey(context));
        assertTrue(button.isEnabled());
    }
}
