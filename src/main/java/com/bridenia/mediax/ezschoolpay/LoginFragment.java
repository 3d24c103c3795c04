/*
 * Shows the sign-in form and performs the Login request. Every edit to the username or password
 * field re-runs validateForm, which enables the login button only when the password is non-empty.
 * Tapping the button calls tryLogin: it clears the stored auth key and sends EmailAddress and
 * Password through JSRQ. On StatusID 0 it stores the returned AuthKey and the demo flag, then
 * starts MainActivity with the terms version and server messages and finishes the host. Four quick
 * taps on the background toggle JSRQ's demonstration mode and its label, and the sign-up and reset
 * buttons push fragments onto LoginActivity's stack.
 */
package com.bridenia.mediax.ezschoolpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen fragment.
 * Use the factory method to get an instance of this fragment.
 */
public class LoginFragment extends NavFragment {
    /**
     * Current Login request, or null before the first attempt; a new attempt kills the previous
     * one.
     */
    private JSRQ requestJ;
    /**
     * Local copy of JSRQ's demonstration flag. It is refreshed from JSRQ when the view is built
     * and flipped by toggleDemoMode, which writes it back.
     */
    private boolean demoMode = false;
    private ProgressBar progress = null;
    public LoginFragment() {
        // Required empty public constructor
        requestJ = null;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     * @return A new instance of LoginFragment.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        Button forgot = v.findViewById(R.id.forgot_pass_button);
        // OR-ing adds the underline while keeping the button's other paint flags.
        forgot.setPaintFlags(forgot.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        EditText usernameText = v.findViewById(R.id.login_username);
        EditText passwordText = v.findViewById(R.id.login_password);
        // One watcher serves both fields; only afterTextChanged acts, re-checking the form after
        // each edit.
        TextWatcher listener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                validateForm();
            }
        };

        progress = v.findViewById(R.id.progress);

        usernameText.addTextChangedListener(listener);
        passwordText.addTextChangedListener(listener);

        final Button loginButt = v.findViewById(R.id.login_button);
        loginButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryLogin();
            }
        });
        // Starts disabled; the first edit to either field re-evaluates it.
        loginButt.setEnabled(false);

        TextView demoDisplay = v.findViewById(R.id.login_demo_display);
        // Hidden here; the demo flag read at the end of this method sets its final visibility.
        demoDisplay.setVisibility(View.INVISIBLE);

        //The hidden magic button for turning on demo mode
        v.findViewById(R.id.login_layout).setOnTouchListener(new View.OnTouchListener() {
            Handler handler = new Handler();

            // The tap-count state lives in this listener instance, so it persists between touches
            // for as long as the view exists.
            int numberOfTaps = 0;
            long lastTapTimeMs = 0;
            long touchDownMs = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        touchDownMs = System.currentTimeMillis();
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        handler.removeCallbacksAndMessages(null);

                        // Compares how long the press lasted with the system tap timeout; a long
                        // press also clears the run, so counting starts over.
                        if ((System.currentTimeMillis() - touchDownMs) > ViewConfiguration.getTapTimeout()) {
                            //it was not a tap

                            numberOfTaps = 0;
                            lastTapTimeMs = 0;
                            break;
                        }

                        // A tap extends the run only if it ends within the double-tap timeout of
                        // the previous tap; otherwise the count restarts at 1. With a 300 ms
                        // timeout, taps ending at 0, 200, 390 and 550 ms reach 4, but any gap of
                        // 300 ms or more resets the count.
                        if (numberOfTaps > 0
                                && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                            numberOfTaps += 1;
                        } else {
                            numberOfTaps = 1;
                        }

                        lastTapTimeMs = System.currentTimeMillis();

                        // The count keeps growing past 4, so only the fourth tap toggles; a fifth
                        // quick tap does nothing until a pause resets the run.
                        if (numberOfTaps == 4) {
                            //four taps toggle demo mode
                            toggleDemoMode();
                        }
                    }
                }
                // Returning true consumes ACTION_DOWN, which is needed for the matching ACTION_UP
                // to reach this listener.
                return true;
            }
        });

        // Both navigation buttons cast the host activity to LoginActivity to push onto its stack.
        Button signupButton = v.findViewById(R.id.login_signup_button);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginActivity) LoginFragment.this.getActivity()).pushNewFragment(new SignupEmailFragment());
            }
        });

        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity activity = (LoginActivity) LoginFragment.this.getActivity();

                PasswordResetFragment resetFragment = new PasswordResetFragment();
                activity.pushNewFragment(resetFragment);
            }
        });

        //Update the login screen
        this.demoMode = JSRQ.isDemonsrationMode();
        // The label mirrors JSRQ's flag as just read, so a mode toggled earlier still shows after
        // the view is rebuilt.
        v.findViewById(R.id.login_demo_display).setVisibility((this.demoMode) ? View.VISIBLE : View.INVISIBLE);
        return v;
    }

    /**
     * Fills both fields when the view exists and does nothing otherwise; each setText fires the
     * text watcher, so the button state follows.
     */
    public void setLoginDetails(String username, String password) {
        View v = getView();
        if (v != null) {
            EditText usernameText = v.findViewById(R.id.login_username);
            EditText passwordText = v.findViewById(R.id.login_password);

            usernameText.setText(username);
            passwordText.setText(password);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns true exactly when the password field holds at least one character. getView() must be
     * non-null, as it is while the text watcher fires.
     */
    private boolean isFormValid() throws NullPointerException {
        EditText username = this.getView().findViewById(R.id.login_username);
        EditText password = this.getView().findViewById(R.id.login_password);
        if (password.getText().length() == 0)
            return false;
        return true;
    }

    /**
     * Called from the text watcher after every edit of either field.
     */
    private void validateForm() {
        Button loginButt = this.getView().findViewById(R.id.login_button);
        loginButt.setEnabled(this.isFormValid());
    }

    /**
     * Checks the form, then disables the button and shows the progress bar. It builds
     * {"loginRequest": {EmailAddress, Password, IsLogout false}}, sets an empty auth key and sends
     * the request. Both callbacks restore the button and the progress bar on the UI thread if the
     * view still exists.
     */
    public void tryLogin() {
        if (!this.isFormValid())
            return;

        View v = this.getView();
        if (v == null)
            return;

        EditText usernameField = v.findViewById(R.id.login_username);
        EditText passwordField = v.findViewById(R.id.login_password);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // A previous attempt still pending is killed, and its reference is then replaced by the
        // new request.
        if (this.requestJ != null)
            this.requestJ.kill();
        //Disable the login button to keep this single entrant
        View loginButt = v.findViewById(R.id.login_button);
        loginButt.setEnabled(false);
        v.findViewById(R.id.progress).setVisibility(View.VISIBLE);

        try {
            JSONObject jsObj = new JSONObject();
            JSONObject loginRequestObj = new JSONObject();
            loginRequestObj.put("EmailAddress", username);
            loginRequestObj.put("Password", password);
            loginRequestObj.put("IsLogout", false);

            jsObj.put("loginRequest", loginRequestObj);

            // An empty key is stored before sending; only a successful reply stores a new one.
            JSRQ.setAuthKey(this.getContext(), "");
            this.requestJ = new JSRQ(this.getContext(), "Login", jsObj);
            this.requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The answer is dropped when the user has left this screen meanwhile.
                    Activity activity = LoginFragment.this.getActivity();
                    if (activity == null)
                        return;
                    //Will be easier to deal with on the main thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getView() is null if the view was destroyed meanwhile, and the reset
                            // is then skipped.
                            View v = LoginFragment.this.getView();
                            if (v != null) {
                                v.findViewById(R.id.login_button).setEnabled(true);
                                v.findViewById(R.id.progress).setVisibility(View.GONE);
                            }
                        }
                    });
                    try {
                        JSONObject status = response.getJSONObject("Status");
                        // StatusID 0 is success. Otherwise the server's StatusText is shown and
                        // the user stays on the form, whose button the runnable above re-enables.
                        if (status.getInt("StatusID") == 0) {
                            //Set the new auth context
                            JSRQ.setAuthKey(LoginFragment.this.getActivity(), response.getString("AuthKey"));
                            //Save this to the preferences
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor ed = prefs.edit();
                            // LoginActivity reads DemoMode together with AuthKey on the next
                            // launch and restores it into JSRQ before skipping this screen.
                            ed.putBoolean("DemoMode", JSRQ.isDemonsrationMode());
                            ed.apply();

                            // A reply without Messages is accepted: messages stays null and
                            // MainActivity gets an empty list.
                            JSONArray messages = null;
                            ArrayList<String> messageStrings = new ArrayList<>();
                            try {
                                //Prepare all of the system messages
                                messages = response.getJSONArray("Messages");
                            }
                            catch (JSONException ex) {
                                Log.d("JSE", "Messages are not in the login dictionary");
                            }
                            if (messages != null && messages.length() > 0) {
                                //Convert to String list
                                for (int i = 0; i < messages.length(); i++) {
                                    String message = messages.getString(i);
                                    messageStrings.add(message);
                                }
                            }

                            //Now we can make the intent
                            Intent intent = new Intent(LoginFragment.this.getActivity(), MainActivity.class);
                            Bundle savedData = new Bundle();
                            savedData.putBoolean("showTOS", true);
                            // A reply without TermsVersion throws here and ends in the first catch
                            // below.
                            savedData.putString("TOSVersion", response.getString("TermsVersion"));
                            savedData.putStringArrayList("Messages", messageStrings);
                            intent.putExtras(savedData);
                            LoginFragment.this.startActivity(intent);
                            // Finishing the host activity takes the login screens off the back
                            // stack, so Back from MainActivity does not come here.
                            LoginFragment.this.getActivity().finish();
                        }
                        else {
                            //Error
                            Helpers.StandardErrorMessage(
                                    LoginFragment.this.getContext(),
                                    "Login",
                                    status.getString("StatusText"));
                        }
                    }
                    catch (JSONException ex) {
                        Helpers.StandardErrorMessage(
                                LoginFragment.this.getContext(),
                                "Login",
                                "Failed to log in due to a processing exception. Please try again.");
                    }
                    catch (Exception ex) {
                        Helpers.StandardErrorMessage(
                                LoginFragment.this.getContext(),
                                "Login",
                                "Failed to log in due to an unknown processing exception. Please try again.");
                    }
                }

                @Override
                public void onFailure(String statusMessage, String rawString) {
                    // The dialog shows rawString, the raw response text.
                    Helpers.StandardErrorMessage(
                            LoginFragment.this.getContext(),
                            "Login Error",
                            "Failed to log in: " + rawString);

                    // The button reset below needs a live activity; without one it is skipped.
                    Activity activity = LoginFragment.this.getActivity();
                    if (activity == null)
                        return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-enable the button
                            View v = LoginFragment.this.getView();
                            if (v != null) {
                                v.findViewById(R.id.login_button).setEnabled(true);
                                v.findViewById(R.id.progress).setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }
        catch (Exception ex) {
            // Covers failures while building or sending the request. The button and progress bar,
            // locked above, are restored here directly.
            ex.printStackTrace();
            loginButt.setEnabled(true);
            v.findViewById(R.id.progress).setVisibility(View.GONE);
            Helpers.StandardErrorMessage(
                    this.getContext(),
                    "Login",
                    "Failed to create login request. Please try again shortly.");
        }
    }

    /**
     * Flips the local flag and passes it to JSRQ first, so the mode changes even if the view is
     * gone; only the label update needs the view. The flag is written to preferences only by a
     * successful login.
     */
    public void toggleDemoMode() {
        this.demoMode = !this.demoMode;
        JSRQ.setDemonstrationMode(this.demoMode);

        View v = this.getView();
        if (v == null)
            return;

        TextView demoDisplay = v.findViewById(R.id.login_demo_display);
        demoDisplay.setVisibility((this.demoMode) ? View.VISIBLE : View.INVISIBLE);
    }
}
