/*
 * Collects a new account's details, checks them as the user types and sends them as one nested
 * JSON sign-up request. Values passed to newInstance travel through the argument bundle and are
 * read back in onCreate. onCreateView binds the views and makes every text edit or checkbox toggle
 * rerun validateForm, which enables the sign-up button only when every check passes. Timezone and
 * security question come from pop-up selectors over the lists from the arguments, and the district
 * comes from a pushed DistrictSelector that records name and code and then pops itself. signup
 * builds the request, disables the button while it is sent through JSRQ, then either pushes a
 * success screen or shows an error.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.PopUpSelectorFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in the fields below so that selections made through pop-ups or the pushed
 * district screen outlive a rebuild of this fragment's view. The hosting activity is cast to
 * LoginActivity throughout, so this fragment must be shown inside one.
 */
public class SignupFormFragment extends NavFragment {
    private String mPasswordNote = "";
    private String mSecurityNote = "";
    private String mCloseNote = "";
    /**
     * Filled in onCreate; shown at the top of the form and sent as the login EmailAddress.
     */
    private String mEmailAddress = "";
    /**
     * The pop-ups return a position, which is looked up in these lists, so each list must be the
     * same one its pop-up was shown.
     */
    private ArrayList<String> mSecurityQuestions = null;
    private ArrayList<String> mTimeZones = null;

    /**
     * Starts empty rather than null, so a request sent before any district is picked carries an
     * empty DistrictCode.
     */
    private String currentDistrictCode = "";
    private String currentDistrictName = null;
    /**
     * validateForm does not look at these selections, so the button can be enabled while they are
     * still null. org.json's put drops a key whose value is null, so an unset timezone or question
     * leaves that key out of the request.
     */
    private String currentSecurityQuestion = null;
    private String currentTimezone = null;

    private Button districtButton;
    private Button signUpButton;
    private CheckBox checkbox;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText addressField;
    private EditText cityField;
    private EditText stateField;
    private EditText zipField;
    private EditText phoneField;
    private EditText passField;
    private EditText securityAnswerField;
    private EditText pass2Field;



    // required empty constructor
    public SignupFormFragment() {
    }

    /**
     * Gets a new instance of a SignupFormFragment.
     * @return A SignupFormFragment
     */
    public static SignupFormFragment newInstance(String emailAddress, String pwNote, String secNote, String closeNote,
                                   ArrayList<String> securityQuestions, ArrayList<String> timeZones)
    {
        SignupFormFragment retVal = new SignupFormFragment();

        // The keys here must match those read back in onCreate.
        Bundle bun = new Bundle();
        bun.putString("Email", emailAddress);
        bun.putString("PasswordNote", pwNote);
        bun.putString("SecurityNote", secNote);
        bun.putString("CloseNote", closeNote);
        bun.putStringArrayList("SecurityQuestions", securityQuestions);
        bun.putStringArrayList("TimeZones", timeZones);

        retVal.setArguments(bun);

        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, as after the empty constructor, the fields keep their defaults: empty
        // strings and null lists.
        if (getArguments() != null)
        {
            mEmailAddress = getArguments().getString("Email");
            mPasswordNote = getArguments().getString("PasswordNote");
            mSecurityNote = getArguments().getString("SecurityNote");
            mCloseNote = getArguments().getString("CloseNote");
            mSecurityQuestions = getArguments().getStringArrayList("SecurityQuestions");
            mTimeZones = getArguments().getStringArrayList("TimeZones");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signup_form, container, false);

        TextView emailTextView = view.findViewById(R.id.signup_email_text);
        emailTextView.setText(mEmailAddress);

        firstNameField = view.findViewById(R.id.su_form_first_name);
        lastNameField = view.findViewById(R.id.su_form_last_name);
        addressField = view.findViewById(R.id.su_form_address);
        cityField = view.findViewById(R.id.su_form_city);
        stateField = view.findViewById(R.id.su_form_state);
        zipField = view.findViewById(R.id.su_form_zip);
        phoneField = view.findViewById(R.id.su_form_phone);
        securityAnswerField = view.findViewById(R.id.su_form_security_answer);
        passField = view.findViewById(R.id.su_form_password);
        pass2Field = view.findViewById(R.id.su_form_confirm_password);
        signUpButton = view.findViewById(R.id.su_form_continue_button);

        Button cancelButton = view.findViewById(R.id.su_form_cancel_button);

        // Agreement is one of the checks, so each toggle reruns validation.
        checkbox = view.findViewById(R.id.su_form_agree);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                validateForm();
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signup();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginActivity)getActivity()).popToRootFragment();
            }
        });


        // One watcher serves every field; only afterTextChanged acts, so validation runs once per
        // edit against the final text.
        TextWatcher fieldWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validateForm();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        firstNameField.addTextChangedListener(fieldWatcher);
        lastNameField.addTextChangedListener(fieldWatcher);
        addressField.addTextChangedListener(fieldWatcher);
        cityField.addTextChangedListener(fieldWatcher);
        stateField.addTextChangedListener(fieldWatcher);
        zipField.addTextChangedListener(fieldWatcher);
        phoneField.addTextChangedListener(fieldWatcher);
        securityAnswerField.addTextChangedListener(fieldWatcher);
        passField.addTextChangedListener(fieldWatcher);
        pass2Field.addTextChangedListener(fieldWatcher);
        signUpButton.addTextChangedListener(fieldWatcher);


        Button timezoneButton = view.findViewById(R.id.su_form_timezone_button);
        // Labels are rebuilt from the saved choices, so a choice made before the view was
        // recreated still shows; with none, a default caption is used.
        timezoneButton.setText(currentTimezone == null ? "Timezone" : currentTimezone);
        timezoneButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                PopUpSelectorFragment popup = new PopUpSelectorFragment();
                popup.setItems(mTimeZones);
                popup.setOnOptionSelectedListener(new PopUpSelectorFragment.OnOptionSelectedListener(){
                    @Override
                    public void onOptionSelected(int index) {
                        // index is a position in mTimeZones.
                        timezoneSelected(index);
                    }
                });
                popup.show(transaction, "dialog");
            }
        });

        Button securityButton = view.findViewById(R.id.su_form_security_button);
        securityButton.setText(currentSecurityQuestion == null ? "Security Question" : currentSecurityQuestion);
        securityButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                PopUpSelectorFragment popup = new PopUpSelectorFragment();
                popup.setItems(mSecurityQuestions);
                popup.setOnOptionSelectedListener(new PopUpSelectorFragment.OnOptionSelectedListener(){
                    @Override
                    public void onOptionSelected(int index) {
                        securityQuestionSelected(index);
                    }
                });
                popup.show(transaction, "dialog");
            }
        });

        districtButton = view.findViewById(R.id.su_form_district_button);
        districtButton.setText(currentDistrictName == null ? "School District" : currentDistrictName);
        districtButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The listener stores the district but does not set the button text; the label
                // comes from currentDistrictName the next time onCreateView runs.
                DistrictSelector districtSelector = new DistrictSelector();
                districtSelector.SetDistrictSelectListener(new DistrictSelector.DistrictSelectionListener() {
                    @Override
                    public void DistrictSelected(DistrictSelector sender, JSONObject obj) {
                        try {
                            // If Name reads but DistrictCode is missing, the new name is kept
                            // alongside the previous code.
                            currentDistrictName = obj.getString("Name");
                            currentDistrictCode = obj.getString("DistrictCode");

                        }
                        catch (Exception ex)
                        {
                            Log.w("JSON", "Can't set district button text");

                            ex.printStackTrace();
                        }

                        // The selector is popped even when reading the district fails, using the
                        // selector's own activity since it is the screen on top.
                        LoginActivity activity = ((LoginActivity)sender.getActivity());
                        if (activity != null)
                        {
                            activity.popCurrentFragment();
                        }
                    }
                });

                ((LoginActivity)getActivity()).pushNewFragment(districtSelector);
            }
        });

        // Runs once on the fresh form; the unchecked agreement box alone makes the result an
        // error, so the button starts disabled.
        validateForm();

        return view;
    }

    private void timezoneSelected(int index)
    {
        // The choice is kept in a field so it reaches signup and survives a view rebuild; the
        // label is updated only while a view exists.
        String timezone = mTimeZones.get(index);
        currentTimezone = timezone;

        if (getView() != null)
        {
            Button button = getView().findViewById(R.id.su_form_timezone_button);
            button.setText(timezone);
        }
    }


    private void securityQuestionSelected(int index)
    {
        String quest = mSecurityQuestions.get(index);
        currentSecurityQuestion = quest;

        if (getView() != null)
        {
            Button button = getView().findViewById(R.id.su_form_security_button);
            button.setText(quest);
        }
    }

    /**
     * Each check returns true on failure and the results are ORed, so a single failing field
     * disables the button. Example: first name "Al" has length 2, within 2 to 50, and passes;
     * state "CAL" has length 3, over the maximum of 2, so errors becomes true, that field is
     * underlined as invalid and the button is disabled. Lengths count raw characters with no
     * trimming, so two spaces pass as a first name and the phone check counts any characters.
     */
    public void validateForm()
    {
        boolean errors = false;

        errors |= validateSimpleText(firstNameField, 2, 50, true);
        errors |= validateSimpleText(lastNameField, 2, 50, true);
        errors |= validateSimpleText(cityField, 1, 50, true);
        errors |= validateSimpleText(addressField, 2, 50, true);
        errors |= validateSimpleText(stateField, 2, 2, true);
        errors |= validateSimpleText(zipField, 5, 5, true);
        errors |= validateSimpleText(passField, 8, 20, true);
        errors |= validateSimpleText(securityAnswerField, 3, 255, true);
        errors |= validateSimpleText(phoneField, 7, 11, true);

        // The confirm field is drawn as valid when the password is empty, since the password check
        // already reports that case, or when both texts match. Example: "abcdefgh" against
        // "abcdefg" marks the confirm field invalid and sets errors.
        if (passField.getText().length() <= 0 || pass2Field.getText().toString().equals(passField.getText().toString())) {
            setFieldValid(pass2Field, true, true);
        }
        else
        {
            setFieldValid(pass2Field, false, true);
            errors = true;
        }


        errors |= !checkbox.isChecked();

        signUpButton.setEnabled(!errors);
    }


    /**
     * Returns true when the length falls outside min to max inclusive, which lets callers OR the
     * results. Example with zip, min and max 5: "12345" returns false; "123" returns true with the
     * invalid underline; "" also returns true but, with accept0 set, keeps the normal underline,
     * so untouched fields are not shown in red though they still block the button.
     */
    private boolean validateSimpleText(EditText field, int min, int max, boolean accept0)
    {
        if (field.getText().length() >= min && field.getText().length() <= max)
        {
            setFieldValid(field, true, accept0);

            return false;
        }

        setFieldValid(field, false, accept0);

        return true;
    }

    /**
     * Empty text counts as looking valid only when accept0 is set; this changes only the drawn
     * background, never the result of a check.
     */
    private void setFieldValid(EditText field, boolean valid, boolean accept0)
    {
        if (valid || (accept0 && field.getText().length() == 0))
        {
            field.setBackgroundResource(R.drawable.layout_underline);
        }
        else
        {
            field.setBackgroundResource(R.drawable.layout_underline_invalid);
        }
    }

    /**
     * Builds {"signUp": {AccountInfo, AddressInfo, LoginInfo, SecurityInfo}} from the fields and
     * saved selections; the address is always sent with ID 0 as the primary address. If building
     * fails the method returns before any request and leaves the button as it was.
     */
    private void signup()
    {
        JSONObject obj = new JSONObject();
        try {
            JSONObject accountInfo = new JSONObject();
            accountInfo.put("DistrictCode", currentDistrictCode);
            accountInfo.put("FirstName", firstNameField.getText().toString());
            accountInfo.put("LastName", lastNameField.getText().toString());
            accountInfo.put("PhoneNumber", phoneField.getText().toString());
            accountInfo.put("TimeZone", currentTimezone);

            JSONObject addressInfo = new JSONObject();
            addressInfo.put("AddressID", 0);
            addressInfo.put("Description", "Default Address");
            addressInfo.put("Address", addressField.getText().toString());
            addressInfo.put("City", cityField.getText().toString());
            addressInfo.put("State", stateField.getText().toString());
            addressInfo.put("ZipCode", zipField.getText().toString());
            addressInfo.put("IsPrimary", true);

            JSONObject loginInfo = new JSONObject();
            loginInfo.put("EmailAddress", mEmailAddress);
            loginInfo.put("Password", passField.getText().toString());

            JSONObject securityInfo = new JSONObject();
            securityInfo.put("SecurityQuestion", currentSecurityQuestion);
            securityInfo.put("SecurityAnswer", securityAnswerField.getText().toString());

            JSONObject objSignUp = new JSONObject();
            objSignUp.put("AccountInfo", accountInfo);
            objSignUp.put("AddressInfo", addressInfo);
            objSignUp.put("LoginInfo", loginInfo);
            objSignUp.put("SecurityInfo", securityInfo);

            obj.put("signUp", objSignUp);
        }
        catch (JSONException ex)
        {
            Log.w("JSON", "JSON error creating sign up object. " + ex.getLocalizedMessage());
            return;
        }

        // The button is disabled before sending so repeated taps cannot submit the form again
        // while this request is in flight.
        JSRQ rq = new JSRQ(getContext(), "SignUp", obj);
        signUpButton.setEnabled(false);

        rq.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // A StatusID of 0 means success; any other value shows the server's
                    // StatusText. A missing StatusID or StatusText raises JSONException and shows
                    // the generic read error instead.
                    int stat = result.getInt("StatusID");

                    if (stat == 0)
                    {
                        // The success screen is pushed through runOnUiThread so the fragment
                        // change happens on the main thread whatever thread delivers the result.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the runnable runs later, by which time the
                                // fragment may have been detached.
                                if (getActivity() == null) return;
                                SignUpSuccessFragment fragment = new SignUpSuccessFragment();
                                ((LoginActivity)getActivity()).pushNewFragment(fragment);
                            }
                        });
                    }
                    else
                    {
                        String statusText = result.getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(), "Sign Up", statusText);

                    }
                } catch (JSONException ex) {
                    Helpers.StandardErrorMessage(getContext(), "Sign Up", "Failed to process sign up, could not read important data JSON object");

                    ex.printStackTrace();
                } catch (Exception ex)
                {
                    // Catches anything else thrown while handling the result, so the button is
                    // still re-enabled below.
                    Helpers.StandardErrorMessage(getContext(), "Sign Up", "Failed to sign up, there was an error processing the data.");
                    Log.e("SignUp", ex.getLocalizedMessage());
                    ex.printStackTrace();
                }

                // Runs after success as well, so the button is enabled again even after the
                // success screen is pushed. A screen the user has left has nothing to re-enable.
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        signUpButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onFailure(String failText, String response) {
                // Neither failText nor response is shown; the user sees a fixed message, and the
                // button is re-enabled only while the fragment still has an activity.
                Helpers.StandardErrorMessage(getContext(), "Sign Up Error", "Connection failed when trying to send sign up information. Please try again.");
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        signUpButton.setEnabled(true);
                    }
                });
            }
        });
    }

}
