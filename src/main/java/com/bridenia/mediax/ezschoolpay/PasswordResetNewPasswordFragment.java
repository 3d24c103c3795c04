/*
 * Lets the user pick a new password after a reset code, sends it to the "UpdateLogin" request, and
 * on success returns to the login screen and logs in with it. The caller sets the public code and
 * emailAddress fields, and both are sent unchanged. A text watcher shared by both fields runs
 * validateForm, which turns the send button on or off. While the request runs, the button and both
 * fields are disabled, and each callback turns them back on through runOnUiThread.
 */
package com.bridenia.mediax.ezschoolpay;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetNewPasswordFragment extends NavFragment {
    /**
     * Validation code from the previous reset step, sent as ValidationCode. If nobody sets it, the
     * empty default is what gets sent.
     */
    public String code = "";
    public String emailAddress = "";

    private TextView passwordField = null;
    private TextView confirmField = null;
    private Button sendButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_reset_new_password, container, false);

        sendButton = view.findViewById(R.id.send_code_button);
        // Starts disabled because both fields start empty, and only validateForm turns it on.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tryNewPassword();
            }
        });

        passwordField = view.findViewById(R.id.password_reset_newpassword);
        confirmField = view.findViewById(R.id.password_reset_confirmpassword);

        // One watcher serves both fields, so editing either one re-checks the whole form. Typing
        // the confirmation last is what usually enables the button.
        TextWatcher textChangeListener = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                validateForm();
            }
        };

        passwordField.addTextChangedListener(textChangeListener);
        confirmField.addTextChangedListener(textChangeListener);

        return view;
    }

    /**
     * Checks length first, then equality. For example, "abc123"/"abc123" enables the button,
     * "abc12"/"abc12" fails the length check, and "abc123"/"abc124" fails the match. The
     * confirmation's length needs no check of its own because it must equal the password.
     */
    private void validateForm()
    {
        if(passwordField.getText().toString().length() < 6)
        {
            sendButton.setEnabled(false);
            return;
        }
        if(!confirmField.getText().toString().equals(passwordField.getText().toString()))
        {
            sendButton.setEnabled(false);
            return;
        }

        sendButton.setEnabled(true);
    }

    private void tryNewPassword()
    {
        // Sends a body shaped {"loginUpload": {...}}. If building it throws, the warning is logged
        // and the request still goes out with jo as it stands.
        JSONObject jo = new JSONObject();
        try
        {
            JSONObject loginUpload = new JSONObject();
            loginUpload.put("EmailAddress", emailAddress);
            loginUpload.put("Password", passwordField.getText().toString());
            loginUpload.put("IsLogout", false);
            loginUpload.put("ValidationCode", code);
            jo.put("loginUpload", loginUpload);
        }
        catch(JSONException e)
        {
            Log.w("JSON", "JSON error creating new password object. " + e.getLocalizedMessage());
        }

        JSRQ req = new JSRQ(getContext(), "UpdateLogin", jo);
        // Locked before the request so a second tap or a mid-flight edit can't send another
        // password.
        sendButton.setEnabled(false);
        passwordField.setEnabled(false);
        confirmField.setEnabled(false);
        req.doRequest(new JSRQ.OnFinishListener()
        {
            @Override
            public void onSuccess(JSONObject result)
            {
                try
                {
                    // A StatusID of 0 is success, and any other value shows StatusText. A missing
                    // key throws JSONException, which the first catch handles.
                    int statusReturn = result.getInt("StatusID");

                    if(statusReturn == 0) //The operation was a success
                    {
                        // Without a parentStack, a successful reply only re-enables the form.
                        if(parentStack != null)
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // Created inside runOnUiThread, so this Handler posts back to
                                    // the UI thread.
                                    Handler updateHandler = new Handler();
                                    // The stack's root is cast to LoginFragment and fetched before
                                    // the pop, so the delayed runnable calls that same instance.
                                    final LoginFragment logFrag = (LoginFragment)parentStack.getRootFragment();
                                    // Log in with the new password once the stack is back at the login screen
                                    updateHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            logFrag.setLoginDetails(emailAddress, passwordField.getText().toString());
                                            logFrag.tryLogin();
                                        }
                                    }, 350);
                                    // The pop starts at once, while the login waits 350 ms behind
                                    // it. passwordField is read only when the delayed runnable
                                    // runs.
                                    parentStack.defaultPopToRoot();
                                }
                            });
                        }
                    }
                    else //The operation had a defined error
                    {
                        String errorText = result.getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(), "Password Error", errorText);
                    }
                }
                catch (JSONException e)
                {
                    Helpers.StandardErrorMessage(getContext(), "Password Error", "Failed to validate new password, could not read data.");
                }
                catch(Exception e)
                {
                    Helpers.StandardErrorMessage(getContext(), "Password Error", "Failed to validate new password, there was an error processing the data.");
                    Log.e("EMAIL", e.getLocalizedMessage());
                }

                // Reached after success and after every handled error, so the form is usable again
                // in both cases.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        sendButton.setEnabled(true);
                        passwordField.setEnabled(true);
                        confirmField.setEnabled(true);
                    }
                });
            }

            @Override
            public void onFailure(String result, String exceptionMessage)
            {
                Helpers.StandardErrorMessage(getContext(), "Password Error", "Connection failed when trying to validate your new password.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        sendButton.setEnabled(true);
                        passwordField.setEnabled(true);
                        confirmField.setEnabled(true);
                    }
                });
            }
        });
    }
}
