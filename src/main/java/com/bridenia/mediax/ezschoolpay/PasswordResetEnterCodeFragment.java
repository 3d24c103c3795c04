/*
 * Second step of a password reset: the user enters a validation code spread across six fields, and
 * it is checked against the server with a "GetSecurity" request. Each field's watcher moves focus
 * to the next field once it has text. The last field hides the soft keyboard and clears focus.
 * Every watcher calls checkForm, which enables the send button only when all six fields are
 * non-empty. checkCode joins the six fields into one code, sends it with emailAddress, and on a
 * zero StatusID pushes PasswordResetNewPasswordFragment through LoginActivity with the email and
 * code. The creator must set emailAddress before the fragment is shown.
 */
package com.bridenia.mediax.ezschoolpay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetEnterCodeFragment extends NavFragment {

    /**
     * Filled in by whoever creates this fragment. It is sent with the code and handed on to the
     * next step; it defaults to an empty string.
     */
    public String emailAddress = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View topView = inflater.inflate(R.layout.fragment_password_reset_enter_code, container, false);
        // The button stays disabled until checkForm sees all six fields filled.
        topView.findViewById(R.id.send_code_button).setEnabled(false);
        topView.findViewById(R.id.send_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCode();
            }
        });

        // Declared final so the anonymous watchers below can move focus between them.
        final TextView codeField1 = topView.findViewById(R.id.code_field_1);
        final TextView codeField2 = topView.findViewById(R.id.code_field_2);
        final TextView codeField3 = topView.findViewById(R.id.code_field_3);
        final TextView codeField4 = topView.findViewById(R.id.code_field_4);
        final TextView codeField5 = topView.findViewById(R.id.code_field_5);
        final TextView codeField6 = topView.findViewById(R.id.code_field_6);
        codeField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing into a field moves focus to the next one. Every edit, a deletion too,
                // rechecks the button state.
                if(s.length() > 0) {
                    codeField2.requestFocus();
                }
                checkForm();
            }
        });
        codeField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0) {
                    codeField3.requestFocus();
                }
                checkForm();
            }
        });
        codeField3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0) {
                    codeField4.requestFocus();
                }
                checkForm();
            }
        });
        codeField4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0) {
                    codeField5.requestFocus();
                }
                checkForm();
            }
        });
        codeField5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0) {
                    codeField6.requestFocus();
                }
                checkForm();
            }
        });
        codeField6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The last field has no next field, so a filled sixth field hides the keyboard and
                // drops focus instead.
                if(s.length() > 0) {
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        // The window token of the inflated layout identifies the window whose
                        // keyboard is hidden.
                        imm.hideSoftInputFromWindow(topView.getWindowToken(), 0);
                    }
                    codeField6.clearFocus();
                }
                checkForm();
            }
        });

        return topView;
    }

    /**
     * Looks the views up again through getView() rather than keeping fields. If a watcher fires
     * while no view is attached, the method returns without doing anything.
     */
    private void checkForm() {
        View topView = getView();
        if(topView == null) { return; }
        TextView codeField1 = topView.findViewById(R.id.code_field_1);
        TextView codeField2 = topView.findViewById(R.id.code_field_2);
        TextView codeField3 = topView.findViewById(R.id.code_field_3);
        TextView codeField4 = topView.findViewById(R.id.code_field_4);
        TextView codeField5 = topView.findViewById(R.id.code_field_5);
        TextView codeField6 = topView.findViewById(R.id.code_field_6);

        // Works as an AND chain: any empty field forces false, and later filled fields can't
        // restore it. With "1","2","","4","5","6", the third field sets false and it stays false.
        boolean enabled = codeField1.getText().length() > 0;
        enabled = codeField2.getText().length() > 0 ? enabled : false;
        enabled = codeField3.getText().length() > 0 ? enabled : false;
        enabled = codeField4.getText().length() > 0 ? enabled : false;
        enabled = codeField5.getText().length() > 0 ? enabled : false;
        enabled = codeField6.getText().length() > 0 ? enabled : false;
        topView.findViewById(R.id.send_code_button).setEnabled(enabled);
    }

    private void checkCode() {
        View topView = getView();
        if(topView == null) { return; }
        final TextView codeField1 = topView.findViewById(R.id.code_field_1);
        final TextView codeField2 = topView.findViewById(R.id.code_field_2);
        final TextView codeField3 = topView.findViewById(R.id.code_field_3);
        final TextView codeField4 = topView.findViewById(R.id.code_field_4);
        final TextView codeField5 = topView.findViewById(R.id.code_field_5);
        final TextView codeField6 = topView.findViewById(R.id.code_field_6);
        final Button sendCodeButton = topView.findViewById(R.id.send_code_button);

        // Body shape: {"loginInfo": {"EmailAddress", "ValidationCode", "IsLogout": false}}. The
        // code is plain concatenation, so fields "1".."6" give "123456".
        JSONObject jsonObject = new JSONObject();
        try {

            JSONObject requestObject = new JSONObject();
            requestObject.put("EmailAddress", emailAddress);
            requestObject.put("ValidationCode", codeField1.getText().toString() + codeField2.getText().toString() + codeField3.getText().toString() + codeField4.getText().toString() + codeField5.getText().toString() + codeField6.getText().toString());
            requestObject.put("IsLogout", false);
            jsonObject.put("loginInfo", requestObject);

        } catch(JSONException je) {
            // The request below is still sent with whatever jsonObject holds after a failed put.
            Log.w("JSON", "JSON error creating email validation object. " + je.getLocalizedMessage());
        }

        // Uses the same endpoint as the email step; this time the body includes the validation
        // code.
        final JSRQ securityQuestionRequest = new JSRQ(getContext(), "GetSecurity", jsonObject);
        // The button and all six fields stay disabled until one of the callbacks re-enables them,
        // which blocks edits and resubmission while the check runs.
        sendCodeButton.setEnabled(false);
        codeField1.setEnabled(false);
        codeField2.setEnabled(false);
        codeField3.setEnabled(false);
        codeField4.setEnabled(false);
        codeField5.setEnabled(false);
        codeField6.setEnabled(false);
        securityQuestionRequest.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject responseData) {

                try {

                    int statusID = responseData.getInt("StatusID");
                    // StatusID 0 means the code was accepted; any other value shows the server's
                    // StatusText.
                    if(statusID == 0) {
                        // Open the next step
                        PasswordResetNewPasswordFragment pft = new PasswordResetNewPasswordFragment();
                        pft.emailAddress = emailAddress;
                        // The code is rebuilt from the fields. Because they are disabled while the
                        // request runs, it matches the code that was sent.
                        pft.code = codeField1.getText().toString() + codeField2.getText().toString() + codeField3.getText().toString() + codeField4.getText().toString() + codeField5.getText().toString() + codeField6.getText().toString();
                        ((LoginActivity)getActivity()).pushNewFragment(pft);
                    } else {
                        // For a non-zero status, StatusText is shown as the error message.
                        String msg = responseData.getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(), "Validation Error", msg);
                    }

                } catch (JSONException e) {
                    Helpers.StandardErrorMessage(getContext(), "Validation Error", "Failed to validate your security code, could not read data.");
                } catch (Exception e) {
                    Helpers.StandardErrorMessage(getContext(), "Validation Error", "Failed to validate your security code, there was an error processing the data.");
                    Log.e("CODE", e.getLocalizedMessage());
                }

                // Re-enabling runs after success, server error and parse error alike, including
                // after the next fragment has been pushed. A screen the user has left has nothing
                // to re-enable.
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendCodeButton.setEnabled(true);
                        codeField1.setEnabled(true);
                        codeField2.setEnabled(true);
                        codeField3.setEnabled(true);
                        codeField4.setEnabled(true);
                        codeField5.setEnabled(true);
                        codeField6.setEnabled(true);
                    }
                });
            }

            // A connection failure shows a fixed message and then re-enables the form the same way
            // the success path does.
            @Override
            public void onFailure(String errorMessage, String onFinishData) {
                // Handle failure
                Helpers.StandardErrorMessage(getContext(), "Validation Error", "Connection failed when trying to validate your security code.");
                // If the fragment is already detached, there is no activity to post to, so the
                // re-enabling is skipped.
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendCodeButton.setEnabled(true);
                        codeField1.setEnabled(true);
                        codeField2.setEnabled(true);
                        codeField3.setEnabled(true);
                        codeField4.setEnabled(true);
                        codeField5.setEnabled(true);
                        codeField6.setEnabled(true);
                    }
                });
            }

        });
    }

}
