/*
 * First signup screen: takes an email address, asks the server for the signup settings, and opens
 * the signup form with them. The confirm button is enabled only while the text passes a loose
 * shape check, and is disabled again during the GetSignUpSettings request. On StatusID 0 the typed
 * email, the password, security and close notes, and the security question and time zone lists go
 * to the form fragment. On any error a message is shown, and each path re-enables the button if
 * the screen is still attached.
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
import android.widget.EditText;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupEmailFragment extends NavFragment {
    private EditText emailField;
    private Button beginButton;

    public SignupEmailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signup_email, container, false);

        beginButton = view.findViewById(R.id.confirm_email_button);
        // Disabled until the text watcher accepts the email.
        beginButton.setEnabled(false);
        emailField = view.findViewById(R.id.signup_email_text);

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String email = editable.toString();
                final boolean isValid = email.contains("@") && email.contains(".") && 5 <= email.length();
                if (isValid) {
                    beginButton.setEnabled(true);
                }else{
                    beginButton.setEnabled(false);
                }
            }
        });

        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryEmail();
            }
        });
        return view;
    }

    /**
     * Sends the email, wrapped as emailRequest.EmailAddress, to GetSignUpSettings. The button
     * stays disabled until a callback re-enables it, which blocks a second submit while one is
     * pending.
     */
    private void tryEmail(){
        JSONObject data = new JSONObject();

        try{
            JSONObject emailRequest = new JSONObject();
            emailRequest.put("EmailAddress",emailField.getText());
            data.put("emailRequest",emailRequest);
        }catch(JSONException jse){
            // If building the JSON fails, only a warning is logged and the request is still sent
            // with whatever data holds.
            Log.w("JSON","JSON error creating email validation object. " + jse.getLocalizedMessage());
        }

        JSRQ validateJ = new JSRQ(getContext(),"GetSignUpSettings",data);
        beginButton.setEnabled(false);
        validateJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(final JSONObject response) {
                try{
                    if (response.getJSONObject("Status").getInt("StatusID")==0){
                        String passwordReqs = response.getString("PasswordNote");
                        String securityNote = response.getString("SecurityNote");
                        String closeNote = response.getString("CloseNote");
                        JSONArray securityQuestions = response.getJSONArray("SecurityQuestions");
                        JSONArray timeZones = response.getJSONArray("TimeZones");
                        ArrayList<String> securityQ = new ArrayList<>();
                        ArrayList<String> timeZoneS = new ArrayList<>();

                        // Both arrays are copied into plain string lists in server order for
                        // newInstance.
                        for (int i = 0; i < securityQuestions.length(); i++) {
                            securityQ.add(securityQuestions.getString(i));
                        }

                        for (int i = 0; i < timeZones.length(); i++) {
                            timeZoneS.add(timeZones.getString(i));
                        }

                        // The email is read from the field again at this point, so it is whatever
                        // the field holds when the response arrives.
                        SignupFormFragment formFragment = SignupFormFragment.newInstance(emailField.getText().toString(),passwordReqs,securityNote,closeNote,securityQ,timeZoneS);

                        ((LoginActivity)getActivity()).pushNewFragment(formFragment);
                    }else{
                        String errorStatus = response.getJSONObject("Status").getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(),"Validation Error",errorStatus);
                    }
                }catch (JSONException jse){
                    Helpers.StandardErrorMessage(getContext(),"Validation Error"
                            ,"Failed to validate email, could not read important data JSON object");
                }catch (Exception e){
                    Helpers.StandardErrorMessage(getContext(),"Validation Error"
                            ,"Failed to validate email, there was an error processing the data.");
                    Log.e("EMAIL",e.getLocalizedMessage());
                }
                // Also runs after success, so the button works again if the user comes back from
                // the form. A screen the user has left has nothing to re-enable.
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {beginButton.setEnabled(true);
                    }
                });

            }

            @Override
            public void onFailure(String error, String response) {
                // A connection failure shows a message and re-enables the button, under the same
                // attached check as the success path.
                Helpers.StandardErrorMessage(getContext(),"Validation Error"
                        ,"Connection failed when trying to validate your email address.");

                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {beginButton.setEnabled(true);
                    }
                });
            }
        });
    }
}
