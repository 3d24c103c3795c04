/*
 * Asks the user to answer their security question and sends the answer with the email to
 * "SendPasswordReset". On success it pushes PasswordResetEnterCodeFragment, carrying the same
 * email forward. Both public fields must be set before onCreateView. The question is read there
 * once as the answer field's hint. The send button follows whether the answer is empty. During the
 * request the button and field are disabled, then re-enabled by either callback if the fragment
 * still has an activity.
 */
package com.bridenia.mediax.ezschoolpay;

import android.app.Activity;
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

public class PasswordResetSecurityQuestionFragment extends NavFragment {
    /**
     * Read only in onCreateView, so a change after the view exists doesn't show.
     */
    public String securityQuestion = "";
    public String emailAddress = "";

    private TextView answerField = null;
    private Button sendButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_reset_security_question, container, false);

        answerField = view.findViewById(R.id.security_question_answer_field);
        // The question shows only as a hint, so it disappears once the user starts typing.
        answerField.setHint(securityQuestion);

        sendButton = view.findViewById(R.id.send_code_button);
        // The button's starting state comes from the layout; the watcher changes it only after the
        // first edit.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                sendCode();
            }
        });

        answerField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any character counts, even a lone space. Deleting everything disables the button
                // again.
                if(s.toString().length() > 0)
                {
                    sendButton.setEnabled(true);
                }
                else
                {
                    sendButton.setEnabled(false);
                }
            }
        });

        return view;
    }

    /**
     * Sends {"loginInfo": {...}}, with the typed answer placed under the Password key rather than
     * a key of its own.
     */
    private void sendCode()
    {
        JSONObject jo = new JSONObject();
        try
        {
            JSONObject loginInfo = new JSONObject();
            loginInfo.put("EmailAddress", emailAddress);
            loginInfo.put("Password", answerField.getText().toString());
            loginInfo.put("IsLogout", false);
            jo.put("loginInfo", loginInfo);
        }
        catch(JSONException e)
        {
            // On a JSON error the request is still sent with jo as far as it was built.
            Log.w("JSON", "JSON error creating email validation object. " + e.getLocalizedMessage());
        }

        JSRQ req = new JSRQ(getContext(), "SendPasswordReset", jo);
        // Locked so the same answer can't be sent twice while the reply is pending.
        sendButton.setEnabled(false);
        answerField.setEnabled(false);
        req.doRequest(new JSRQ.OnFinishListener()
        {
            @Override
            public void onSuccess(JSONObject result)
            {
                try
                {
                    // A StatusID of 0 means the answer was accepted; anything else shows
                    // StatusText under "Validation Error".
                    int statusReturn = result.getInt("StatusID");

                    if(statusReturn == 0) //The operation was a success
                    {
                        // The next step gets the same email so it works on the same account. The
                        // host activity is cast to LoginActivity to push it.
                        PasswordResetEnterCodeFragment frag = new PasswordResetEnterCodeFragment();
                        frag.emailAddress = emailAddress;
                        ((LoginActivity)getActivity()).pushNewFragment(frag);
                    }
                    else //The operation had a defined error
                    {
                        String errorText = result.getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(), "Validation Error", errorText);
                    }
                }
                catch (JSONException e)
                {
                    Helpers.StandardErrorMessage(getContext(), "Validation Error", "Failed to validate your security question, could not read data.");
                }
                catch(Exception e)
                {
                    Helpers.StandardErrorMessage(getContext(), "Validation Error", "Failed to validate your security question, there was an error processing the data.");
                    Log.e("CODE", e.getLocalizedMessage());
                }

                // Re-enabling also happens after a successful push, so the form is usable again if
                // the user navigates back. A screen the user has left has nothing to re-enable.
                Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        sendButton.setEnabled(true);
                        answerField.setEnabled(true);
                    }
                });
            }

            @Override
            public void onFailure(String result, String exceptionMessage)
            {
                // The error message is shown before the activity check, and re-enabling follows
                // only if the fragment is still attached.
                Helpers.StandardErrorMessage(getContext(), "Validation Error", "Connection failed when trying to validate your security question.");
                Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        sendButton.setEnabled(true);
                        answerField.setEnabled(true);
                    }
                });
            }
        });
    }
}
