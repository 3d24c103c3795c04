/*
 * Finds the activity that the manifest registers for the launcher intent inside the app's own
 * package. It checks that exactly one activity matches and that it is LoginActivity. It then
 * builds that activity through a full lifecycle and checks that the login form's fields and
 * buttons exist and that the login button is on screen.
 */
package com.bridenia.mediax.ezschoolpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityShowsTheLoginScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app, so launcher activities from other installed
        // packages cannot change the count of one asserted below.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        Class<? extends Activity> activityClass =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        assertEquals(LoginActivity.class, activityClass);

        // setup() runs create, start and resume, so the layout is inflated and attached before any
        // view is looked up.
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        EditText email = activity.findViewById(R.id.login_username);
        EditText password = activity.findViewById(R.id.login_password);
        Button login = activity.findViewById(R.id.login_button);
        assertNotNull(email);
        assertNotNull(password);
        assertNotNull(activity.findViewById(R.id.login_signup_button));
        assertNotNull(activity.findViewById(R.id.forgot_pass_button));
        // isShown is true only when the button and all its ancestors are visible, which a non-null
        // lookup alone would not prove.
        assertTrue(login.isShown());
    }
}
