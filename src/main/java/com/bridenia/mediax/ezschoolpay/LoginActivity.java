/*
 * Entry activity for sign-in. It records the app's version name in JSRQ.versionToSend, then checks
 * the saved AuthKey preference. With a saved key, it restores the saved demo flag into JSRQ,
 * starts MainActivity with initialScreen set and finishes itself. Otherwise it shows LoginFragment
 * in a Navstack bound to the LoginFrame container. Fragments move through that stack via
 * pushNewFragment and the pop methods, and Back pops within it until one fragment remains.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.Navstack;

public class LoginActivity extends AppCompatActivity {
    /**
     * Created in onCreate, so the public push and pop methods rely on onCreate having run.
     */
    private Navstack navstack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        this.navstack = new Navstack(this,R.id.LoginFrame);
        EZHelper.SetTitleBarColor(this, R.color.colorMainAccent);
        try {
            // The version name goes into a static JSRQ field. If the lookup fails, only a warning
            // is logged.
            JSRQ.versionToSend = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex) {
            Log.w("ERR", "Could not get version information");
        }
        //Check if we are already logged in
        Context context = this;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String key = settings.getString("AuthKey", "");
        boolean isDemo = settings.getBoolean("DemoMode", false);

        // Any key longer than one character counts as logged in; when no key is saved, the default
        // is read and the login form is shown.
        if (key.length() > 1) {
            //We are already logged in, make main up
            JSRQ.setDemonstrationMode(isDemo);
            Intent intent = new Intent(context, MainActivity.class);
            Bundle savedData = new Bundle();
            savedData.putBoolean("initialScreen", true);
            intent.putExtras(savedData);
            startActivity(intent);
            finish(); //In this case, we want to destroy this activity
        }
        else {
            // Add the fragment on initial activity setup
            LoginFragment loginFragment = LoginFragment.newInstance();
            this.navstack.pushFragment(loginFragment);
        }
    }

    public void pushNewFragment(NavFragment frag) {
        this.navstack.pushFragment(frag);
    }

    public void popCurrentFragment() {
        this.navstack.defaultPopFragment();
    }
    public void popToRootFragment() {
        this.navstack.defaultPopToRoot();
    }

    @Override
    public void onBackPressed() {
        // Back pops only while more than one fragment is stacked. From the sign-up success screen
        // it returns straight to the root rather than to the step before it, and with one fragment
        // left the default handling closes the activity.
        if (this.navstack.count() > 1) {
            NavFragment current = navstack.getTopFragment();
            //Special case - if this is signup success fragment, we pop to root
            if (current instanceof SignUpSuccessFragment)
                this.navstack.defaultPopToRoot();
            else
                this.navstack.defaultPopFragment();
        }
        else
            super.onBackPressed();
    }
}
