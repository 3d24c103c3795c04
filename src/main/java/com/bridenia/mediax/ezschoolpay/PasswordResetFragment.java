/*
 * First step of a password reset: the user enters an email address, and it is sent to the server
 * as a "GetSecurity" request. A text watcher enables the send button only when the text passes a
 * loose address check. tryEmail disables the field and button and sends the address with an empty
 * password. On a zero StatusID, the response's StatusText is used as the security question and
 * passed, with the email, to PasswordResetSecurityQuestionFragment, which is pushed through
 * LoginActivity. Both callbacks re-enable the form afterwards.
 */
package com.bridenia.mediax.ezschoolpay;

import android.os.Bundle;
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

public class PasswordResetFragment extends NavFragment {

    private TextView emailField = null;
    private Button sendButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View topView = inflater.inflate(R.layout.fragment_password_reset, container, false);

        sendButton = topView.findViewById(R.id.confirm_email_button);
        // The button starts disabled because the empty field can't pass the check below.
        sendButton.setEnabled(false);
        emailField = topView.findViewById(R.id.password_reset_email_text);
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                boolean enable = true;
                if(!str.contains("@") || !str.contains(".") || str.length() < 5) {
                    enable = false;
                }
                sendButton.setEnabled(enable);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryEmail();
            }
        });

        return topView;

    }

    private void tryEmail() {
        final JSRQ emailValidateRequest;

        JSONObject jsonObject = new JSONObject();
        try {

            JSONObject requestObject = new JSONObject();
            requestObject.put("EmailAddress", emailField.getText());
            // Body shape: {"loginInfo": {"EmailAddress", "Password": "", "IsLogout": false}}; the
            // password is always empty at this step.
            requestObject.put("Password", "");
            requestObject.put("IsLogout", false);
            jsonObject.put("loginInfo", requestObject);

        } catch(JSONException je) {
            // The request is still sent after a failed put, with whatever jsonObject holds.
            Log.w("JSON", "JSON error creating email validation object. " + je.getLocalizedMessage());
        }
        emailValidateRequest = new JSRQ(getContext(), "GetSecurity", jsonObject);

        // The field and button stay disabled until a callback re-enables them, so the address
        // can't change while the request is running.
        sendButton.setEnabled(false);
        emailField.setEnabled(false);
        emailValidateRequest.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject responseData) {

                try {

                    int statusID = responseData.getInt("StatusID");
                    if(statusID == 0) {
                        // Open the next step
                        String securityQuestion = responseData.getString("StatusText");
                        PasswordResetSecurityQuestionFragment psqf = new PasswordResetSecurityQuestionFragment();
                        psqf.securityQuestion = securityQuestion;
                        // The address is read again from the field; because the field is disabled
                        // during the request, it is the address that was sent.
                        psqf.emailAddress = emailField.getText().toString();
                        ((LoginActivity)getActivity()).pushNewFragment(psqf);
                    } else {
                        String msg = responseData.getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(), "Validation Error", msg);
                    }

                } catch (JSONException e) {
                    Helpers.StandardErrorMessage(getContext(), "Validation Error", "Failed to validate email, could not read data.");
                } catch (Exception e) {
                    Helpers.StandardErrorMessage(getContext(), "Validation Error", "Failed to validate email, there was an error processing the data.");
                    Log.e("EMAIL", e.getLocalizedMessage());
                }

                // Re-enabling runs after every outcome of the success handler, including after the
                // next step has been pushed.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendButton.setEnabled(true);
                        emailField.setEnabled(true);
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage, String onFinishData) {
                // Handle failure
                Helpers.StandardErrorMessage(getContext(), "Validation Error", "Connection failed when trying to validate your email address.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendButton.setEnabled(true);
                        emailField.setEnabled(true);
                    }
                });
            }

        });

    }

}
