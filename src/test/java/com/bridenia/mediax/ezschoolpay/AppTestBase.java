package com.bridenia.mediax.ezschoolpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.ImageDownloader;
import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Starts the stand-in server once per JVM, resets its data before each test, and logs out the
 * app's static state that Robolectric keeps between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String EMAIL = "parent@example.com";
    protected static final String PASSWORD = "Lunch2024!";

    protected Context context;

    @Before
    public void resetServerAndApp() {
        StandInServer.start();
        ((Runnable) System.getProperties().get("standin.reset")).run();
        context = RuntimeEnvironment.getApplication();
        JSRQ.setDemonstrationMode(false);
        JSRQ.setAuthKey(context, "");
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    /**
     * Waits until the requests and image downloads that the app started have answered and their
     * answers have run on the main thread, so that none reaches a later step or the next test.
     */
    @After
    public void waitForRequests() {
        waitFor("the app's requests", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof JSRQ || t instanceof ImageDownloader)
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Idles the main looper until the condition holds, while the app's threads talk to the server.
     * It counts its rounds: Robolectric's clock stands still while the looper is paused.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int round = 0; round < 1500; round++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** A test step that may throw. */
    protected interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps while the stand-in holds back its answers, as a slow server would, so the requests they start stay in flight. */
    protected static void withAnswersHeld(Steps steps) throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        System.getProperties().put("standin.hold", hold);
        try {
            steps.run();
        } finally {
            System.getProperties().remove("standin.hold");
            hold.countDown();
        }
    }

    /**
     * Runs the steps while the stand-in holds its answers, then lets them go and waits for them.
     * Fails if an app thread died of an exception meanwhile, which on a device ends the app.
     */
    protected void whileAnswersWait(Steps steps) throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            withAnswersHeld(steps);
            waitForRequests();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue("app threads died: " + crashes, crashes.isEmpty());
    }

    /** Calls a server method through the app's own JSRQ and returns the answer. */
    protected JSONObject call(String method, JSONObject body) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        final CountDownLatch done = new CountDownLatch(1);
        new JSRQ(context, method, body).doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject results) {
                answer[0] = results;
                done.countDown();
            }

            @Override
            public void onFailure(String failureToUser, String servResult) {
                done.countDown();
            }
        });
        done.await(15, TimeUnit.SECONDS);
        assertNotNull("no answer to " + method, answer[0]);
        return answer[0];
    }

    /** Logs in as the given account through the server and stores the key as the login screen does. */
    protected void logIn(String email, String password) throws Exception {
        JSONObject login = new JSONObject().put("EmailAddress", email).put("Password", password)
                .put("IsLogout", false);
        JSONObject answer = call("Login", new JSONObject().put("loginRequest", login));
        assertEquals(answer.toString(), 0, answer.getJSONObject("Status").getInt("StatusID"));
        JSRQ.setAuthKey(context, answer.getString("AuthKey"));
    }

    /** Logs in as the seeded account and opens the main screen as LoginActivity does. */
    protected MainActivity openMain() throws Exception {
        logIn(EMAIL, PASSWORD);
        Intent intent = new Intent(context, MainActivity.class).putExtra("initialScreen", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The start-up cart count goes to the top screen of the shown tab: let it arrive first.
        Field cartRequest = MainActivity.class.getDeclaredField("cartJ");
        cartRequest.setAccessible(true);
        waitFor("the cart count", () -> {
            try {
                return cartRequest.get(main) == null;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen that top() gives is of the type and has its view. */
    protected <T> T waitShown(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(top()) && top().getView() != null);
        return type.cast(top());
    }

    protected static void clickRow(ListView list, int row) {
        idle();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        idle();
    }

    /** The screen that view, text, type and click act on; each test class that uses them says which. */
    protected Fragment top() {
        throw new UnsupportedOperationException();
    }

    protected <T extends View> T view(int id) {
        return top().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void type(int id, String value) {
        ((TextView) view(id)).setText(value);
    }

    /** Taps a button, which must be enabled (performClick alone ignores that). */
    protected void click(int id) {
        assertTrue(view(id).isEnabled());
        view(id).performClick();
        idle();
    }

    protected static boolean shows(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        return view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text);
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogText(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }
}
