/*
 * Lets a signed-in user choose a new password, typed twice, and sends it to the server as an
 * "UpdateLogin" request. Both fields' text watchers call validateForm, which enables Save only
 * when the two entries are non-empty and identical. savePassword disables the form, shows the
 * progress bar and keeps the outstanding request in requestJ. The success and failure callbacks
 * clear requestJ and re-enable the form through runOnUiThread. On a zero StatusID a message is
 * shown, and dismissing it notifies the optional PasswordChangedListener and then pops this
 * fragment from its parent stack; onDestroy kills any request still held in requestJ.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChangeFragment extends NavFragment {

    private EditText passField;
    private EditText confirmField;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Non-null while a request is outstanding. savePassword uses it to ignore repeat taps, and
     * onCreateView uses it to decide whether the progress bar starts visible.
     */
    private JSRQ requestJ = null;
    private ProgressBar progressBar;

    /**
     * Optional; invoked only after the success message is dismissed, just before the fragment is
     * popped.
     */
    private PasswordChangedListener passwordChangedListener;
    public void setPasswordChangedListener(PasswordChangedListener l) {
        passwordChangedListener = l;
    }
    interface PasswordChangedListener {
        void PasswordChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_password_change, container, false);
        passField = v.findViewById(R.id.password_field);
        confirmField = v.findViewById(R.id.confirm_field);
        passField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                validateForm();
            }
        });
        confirmField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                validateForm();
            }
        });
        confirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key clears focus. Returning false leaves the action unconsumed, so the
                // editor's own handling of Done still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    clearFocus();
                }
                return false;
            }
        });
        saveButton = v.findViewById(R.id.save_button);
        cancelButton = v.findViewById(R.id.cancel_button);
        progressBar = v.findViewById(R.id.progress);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePassword();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a parent stack, Cancel does nothing.
                if(getParentStack() != null) {
                    getParentStack().defaultPopFragment();
                }
            }
        });
        // If the view is rebuilt while a request is still running, the progress bar comes back
        // visible instead of hidden.
        progressBar.setVisibility(requestJ == null ? View.GONE : View.VISIBLE);

        ImageButton showPassButton = v.findViewById(R.id.show_pass_button);
        ImageButton showConfirmButton = v.findViewById(R.id.show_confirm_button);
        showPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap swaps the input type between masked password text and plain text. Any
                // other starting type becomes masked password text on the first tap.
                passField.setInputType(passField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ? InputType.TYPE_CLASS_TEXT : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Puts the cursor back at the end of the text after the input type change.
                passField.setSelection(passField.getText().length());
            }
        });
        showConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the first field: password and plain text swap, and any other type
                // becomes password.
                confirmField.setInputType(confirmField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ? InputType.TYPE_CLASS_TEXT : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                confirmField.setSelection(confirmField.getText().length());
            }
        });
        // Sets the initial button state; with both fields empty, Save starts disabled.
        validateForm();
        return v;
    }

    /**
     * The match is an exact, case-sensitive string comparison, and spaces count. "abc"/"abc"
     * enables Save, "abc"/"abC" disables it, and two empty fields disable it.
     */
    private void validateForm() {
        if(passField.getText().length() <= 0 || confirmField.getText().length() <= 0 || !passField.getText().toString().equals(confirmField.getText().toString())) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(requestJ != null) {
            requestJ.kill();
            requestJ = null;
        }
    }

    /**
     * Re-enabling goes through validateForm instead of forcing Save on, so a mismatched or empty
     * pair keeps Save disabled even after a request finishes.
     */
    private void setUIEnabled(boolean enabled) {
        passField.setEnabled(enabled);
        confirmField.setEnabled(enabled);
        saveButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        if(enabled) {
            validateForm();
        }
    }

    private void savePassword() {
        // A second tap while a request is outstanding is ignored.
        if(requestJ != null) { return; }
        setUIEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // Create the JSON request object
        try {
            // Body shape: {"loginUpload": {"Password": <new password>, "IsLogout": false}}.
            JSONObject requestObject = new JSONObject();
            JSONObject loginUploadObject = new JSONObject();
            loginUploadObject.put("Password", passField.getText().toString());
            loginUploadObject.put("IsLogout", false);
            requestObject.put("loginUpload", loginUploadObject);
            requestJ = new JSRQ(getContext(), "UpdateLogin", requestObject);
            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject responseObject) {
                    try {
                        // StatusID 0 is treated as success; any other value shows the server's
                        // StatusText.
                        if(responseObject.getInt("StatusID") == 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dismiss listener delays the listener call and the pop
                                    // until the user closes the message.
                                    Helpers.StandardErrorMessage(getContext(), "Password Changed", "Your password has been updated successfully.", new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if(passwordChangedListener != null) {
                                                passwordChangedListener.PasswordChanged();
                                            }
                                            if(getParentStack() != null) {
                                                getParentStack().defaultPopFragment();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            Helpers.StandardErrorMessage(getContext(), "Password Error", responseObject.getString("StatusText"));
                        }
                    } catch (JSONException e) {
                        Helpers.StandardErrorMessage(getContext(), "Password Error", "Failed to complete request, could not read important data object from response.");
                    } catch (Exception e) {
                        Helpers.StandardErrorMessage(getContext(), "Password Error", "Failed to complete request, an unknown error occurred.");
                    }
                    // Cleared after every outcome of the success handler, so a later save can be
                    // sent.
                    requestJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // INVISIBLE keeps the bar's layout space, unlike the GONE used when
                            // the view is created.
                            progressBar.setVisibility(View.INVISIBLE);
                            setUIEnabled(true);
                        }
                    });
                }

                @Override
                public void onFailure(String error, String responseString) {
                    Helpers.StandardErrorMessage(getContext(), "Address Error", "Failed to complete request due to a connection error.");
                    requestJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            setUIEnabled(true);
                        }
                    });
                }
            });

        } catch (Exception e) {
            // If building or starting the request throws, the error is only logged and requestJ is
            // cleared so that savePassword is no longer blocked.
            e.printStackTrace();
            requestJ = null;
        }
    }

}
