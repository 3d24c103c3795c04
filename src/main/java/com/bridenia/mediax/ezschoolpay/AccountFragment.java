/*
 * Shows and edits the signed-in user's account settings: name, phone, time zone, district,
 * security question and answer, email, and the saved address list. On the first resume, loadInfo
 * fetches the user's details with a "GetUserDetail" request and fills the form. Edits set one of
 * three change flags, and validateForm re-checks the form on each edit to enable Save. Save runs
 * one request per changed group, account then security then email; continueUpload chains them and
 * finishUpload ends the chain. The single refreshJ field guards load, save and close so only one
 * request runs at a time, and onStop cancels it.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.BasicJSONListAdapter;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.PopUpSelectorFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives inside a parent navigation stack; address, password and district editors are pushed onto
 * that stack, and their results come back to this fragment through listeners.
 */
public class AccountFragment extends NavFragment {

    /**
     * Stays false until a successful load. While false, validateForm keeps Save disabled, onResume
     * reloads, and onCreateView disables the inputs.
     */
    private boolean hasLoaded = false;

    // Element References
    private Button saveButton;
    private Button cancelButton;
    private ListView addressListView;
    private AddressListAdapter addressListAdapter;
    private ProgressBar progressBar;
    private EditText nameField;
    private EditText lastNameField;
    private Button timezoneButton;
    private EditText emailField;
    private EditText phoneField;
    private EditText securityQuestionAnswerField;
    private Button securityQuestionButton;
    private View districtView;
    private Button districtButton;
    private Button closeAccountButton;

    private Button newAddressButton;

    /**
     * The one request in flight, or null. loadInfo, saveAccount, saveSecurity, saveEmail and
     * closeAccount all refuse to start while it is set, so each callback path must set it back to
     * null.
     */
    private JSRQ refreshJ;

    /**
     * The "SignUpSettings" object from the last load. It supplies the time-zone and question
     * lists, and the optional "CloseNote" shown when closing the account.
     */
    private JSONObject signUpSettings = null;
    /**
     * Held outside the views so onCreateView can restore the button labels when the view is
     * rebuilt. An empty string makes the button show its placeholder label instead.
     */
    private String currentTimezone = "";
    private String securityQuestion = "";
    /**
     * The latest address objects from the server or from the address editor. The adapter is
     * refilled from this list each time it changes.
     */
    private ArrayList<JSONObject> addresses = new ArrayList<>();
    private int selectedAddressID = 0;
    private String currentDistrictName = "";
    private String currentDistrictCode = "";

    /**
     * Both come from the load response. They are applied in onCreateView and again after the load,
     * because the load may finish after the view is built.
     */
    private boolean districtSelectEnabled = false;
    private boolean canCloseAccount = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * One flag per save request: account fields (name, last name, phone, time zone, district),
     * security question or answer, and email. saveInfo and continueUpload read them to decide
     * which request comes next, and each successful request clears its own flag.
     */
    private boolean hasChangedAccount = false;
    private boolean hasChangedSecurity = false;
    private boolean hasChangedEmail = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        saveButton = view.findViewById(R.id.save_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        // Casts the parent fragment to DialogFragment, so this fragment must be hosted inside one;
        // under any other parent the cast throws.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DialogFragment)getParentFragment()).dismiss();
            }
        });

        // The adapter is built only once and kept across view rebuilds, so an address list loaded
        // or edited earlier reappears when the view is recreated.
        if(addressListAdapter == null) {
            addressListAdapter = new AddressListAdapter(getContext(), -1, new ArrayList<JSONObject>());
            if (addresses != null) addressListAdapter.addAll(addresses);
        }

        addressListView = view.findViewById(R.id.address_list);
        addressListView.setAdapter(addressListAdapter);
        // The id passed here comes from AddressListAdapter.getItemId, which is the entry's
        // "AddressID" or 0 if that key is missing.
        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                parent.setSelection(position);

                selectedAddressID = (int)id;
                AddressEditorFragment editor = new AddressEditorFragment();
                // The editor gets the full new address list back through the listener, so the
                // whole list is replaced rather than patched.
                editor.addressID = (int)id;
                editor.setOnAddressSavedListener(new AddressEditorFragment.OnAddressSavedListener() {
                    @Override
                    public void OnAddressSaved(JSONArray newAddressList) {
                        updateAddressesWithChanged(newAddressList);
                    }
                });
                getParentStack().pushFragment(editor);
            }
        });

        progressBar = view.findViewById(R.id.progress);

        nameField = view.findViewById(R.id.su_form_first_name);
        lastNameField = view.findViewById(R.id.su_form_last_name);
        timezoneButton = view.findViewById(R.id.su_form_timezone_button);
        emailField = view.findViewById(R.id.su_form_email);
        phoneField = view.findViewById(R.id.su_form_phone);
        securityQuestionAnswerField = view.findViewById(R.id.su_form_security_answer);
        securityQuestionButton = view.findViewById(R.id.su_form_security_button);
        districtView = view.findViewById(R.id.su_form_district);
        districtButton = view.findViewById(R.id.su_form_district_button);
        newAddressButton = view.findViewById(R.id.add_address_button);
        closeAccountButton = view.findViewById(R.id.close_account_button);
        // Uses the value from any earlier load. Before a load, canCloseAccount is false and the
        // button is hidden.
        closeAccountButton.setVisibility(canCloseAccount ? View.VISIBLE : View.GONE);

        newAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressEditorFragment editor = new AddressEditorFragment();
                // Passes 0 as the address id. A row whose "AddressID" cannot be read also yields 0
                // through getItemId.
                editor.addressID = 0;
                editor.setOnAddressSavedListener(new AddressEditorFragment.OnAddressSavedListener() {
                    @Override
                    public void OnAddressSaved(JSONArray newAddressList) {
                        updateAddressesWithNew(newAddressList);
                    }
                });
                getParentStack().pushFragment(editor);
            }
        });

        Button passwordButton = view.findViewById(R.id.change_password_button);
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordChangeFragment changeFragment = new PasswordChangeFragment();
                changeFragment.setPasswordChangedListener(new PasswordChangeFragment.PasswordChangedListener() {
                    @Override
                    public void PasswordChanged() {

                    }
                });
                getParentStack().pushFragment(changeFragment);
            }
        });

        progressBar.setVisibility(View.GONE);

        // Restores the label from the stored time zone when the view is rebuilt; "Timezone" shows
        // only while nothing is stored.
        timezoneButton.setText(currentTimezone.length() > 0 ? currentTimezone : "Timezone");
        timezoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                PopUpSelectorFragment popup = new PopUpSelectorFragment();

                // The popup returns an index into timeZones, which timezoneSelected uses. The list
                // stays empty until a load fills it, and the button is disabled until then.
                popup.setItems(timeZones);
                popup.setOnOptionSelectedListener(new PopUpSelectorFragment.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int itemIndex) {
                        timezoneSelected(itemIndex);
                    }
                });

                popup.show(ft, "dialog");
            }
        });

        securityQuestionButton.setText(securityQuestion.length() > 0 ? securityQuestion : "Security Question");
        securityQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                PopUpSelectorFragment popup = new PopUpSelectorFragment();

                // Selected indexes map into securityQuestions, which loadInfo fills from the
                // "SecurityQuestions" array.
                popup.setItems(securityQuestions);
                popup.setOnOptionSelectedListener(new PopUpSelectorFragment.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int itemIndex) {
                        securityQuestionSelected(itemIndex);
                    }
                });

                popup.show(ft, "dialog");
            }
        });

        // District changes are stored in fields rather than written to the button, so the label is
        // rebuilt from currentDistrictName here when the view is created again.
        districtButton.setText(currentDistrictName.length() > 0 ? currentDistrictName : "Select District");
        districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistrictSelector selector = new DistrictSelector();
                selector.shouldEmbedView = false;
                selector.SetDistrictSelectListener(new DistrictSelector.DistrictSelectionListener() {
                    @Override
                    public void DistrictSelected(DistrictSelector districtSelector, JSONObject districtObject) {
                        // If "Name" is missing, the code is already updated but the name keeps its
                        // old value. The change is still marked because the flag is set outside
                        // the try.
                        try {
                            currentDistrictCode = districtObject.getString("DistrictCode");
                            currentDistrictName = districtObject.getString("Name");
                        } catch (JSONException err) {
                            Log.w("JSON", err.getLocalizedMessage());
                        }
                        // Only sets the flag; no validateForm call happens here, so Save's state
                        // is not updated until the next validation.
                        hasChangedAccount = true;
                        districtSelector.getParentStack().defaultPopFragment();
                    }
                });
                parentStack.pushFragment(selector);
            }
        });
        // Hidden unless the last load returned "CanChangeDistrict" as true.
        districtView.setVisibility(districtSelectEnabled ? View.VISIBLE : View.GONE);

        closeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String msg = "Are you sure that you want to close your account? This action is permanent and cannot be undone.";
                    // A server-supplied "CloseNote" replaces the default warning. A JSONException
                    // while reading it is logged, and then no prompt is shown.
                    if (signUpSettings != null && signUpSettings.has("CloseNote")) msg = signUpSettings.getString("CloseNote");

                    Helpers.DestructiveYesNoPrompt(getContext(), "Close Account", msg, "CLOSE ACCOUNT", "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A second confirmation is needed; closeAccount runs only after the
                            // user accepts both prompts.
                            Helpers.DestructiveYesNoPrompt(getContext(), "Confirm", "Are you SURE that you wish to close this account?", "CLOSE ACCOUNT", "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    closeAccount();
                                }
                            });
                        }
                    });
                } catch (JSONException e) {
                    Log.e("JSON", e.getLocalizedMessage());
                }

            }
        });

        // Shared by first name, last name and phone. It fires on every text change, including
        // setText calls from code, which is why loadInfo clears the flags after filling the
        // fields.
        TextWatcher accountFieldWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hasChangedAccount = true;
                validateForm();
            }
        };
        nameField.addTextChangedListener(accountFieldWatcher);
        lastNameField.addTextChangedListener(accountFieldWatcher);
        phoneField.addTextChangedListener(accountFieldWatcher);

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Email has its own flag because it is saved by its own "UpdateLogin" request.
                hasChangedEmail = true;
                validateForm();
            }
        });

        securityQuestionAnswerField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Question changes and answer edits both set this flag. Clearing the answer field
                // from code also fires this watcher.
                hasChangedSecurity = true;
                validateForm();
            }
        });
        // After a load, the answer field holds a row of asterisks rather than the real answer. The
        // first time it gets focus in this fragment instance, the field is cleared. The clear
        // fires the watcher, so just focusing the field marks security as changed, and the empty
        // answer then fails the 3-character minimum until the user types.
        securityQuestionAnswerField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !hasFocusedAnswerField) {
                    securityQuestionAnswerField.setText("");
                    hasFocusedAnswerField = true;
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInfo();
            }
        });

        // On a rebuild after a successful load, the inputs are left as the layout builds them.
        // Before a load, they stay disabled until loadInfo's success path enables them.
        if (!hasLoaded) setInterfaceEnabled(false);
        return view;
    }

    /**
     * Killing and clearing refreshJ here keeps a stopped request from blocking later ones through
     * the null guard. If a load was killed, hasLoaded is still false, so the next onResume loads
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (refreshJ != null) {
            refreshJ.kill();
            refreshJ = null;
        }
    }


    /**
     * Filled by loadInfo and indexed by the popup selections. Each load clears them first, so
     * repeated loads do not append duplicates.
     */
    private ArrayList<String> timeZones = new ArrayList<>();
    private ArrayList<String> securityQuestions = new ArrayList<>();

    /**
     * Rebuilds both the stored list and the adapter from the editor's full list. Entries that are
     * not JSON objects are logged and skipped, so the list can end up shorter than the array.
     */
    private void updateAddressesWithChanged(JSONArray newAddressList) {
        addresses.clear();
        for (int i = 0; i < newAddressList.length(); i++) {
            try {
                addresses.add(newAddressList.getJSONObject(i));
            } catch (JSONException e) {
                Log.w("JSON", e.getLocalizedMessage());
            }
        }
        // The adapter exists only after onCreateView has run; the stored list is still updated,
        // and a later onCreateView copies it in.
        if (addressListAdapter != null) {
            addressListAdapter.clear();
            addressListAdapter.addAll(addresses);
            addressListAdapter.notifyDataSetChanged();
        }
    }

    private void updateAddressesWithNew(JSONArray newAddressList) {
        addresses.clear();
        for (int i = 0; i < newAddressList.length(); i++) {
            try {
                addresses.add(newAddressList.getJSONObject(i));
            } catch (JSONException e) {
                Log.w("JSON", e.getLocalizedMessage());
            }
        }
        if (addressListAdapter != null) {
            addressListAdapter.clear();
            addressListAdapter.addAll(addresses);
            addressListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * index is the popup position. For example, picking the third entry gives timeZones.get(2). It
     * marks the account group as changed and re-checks the form.
     */
    private void timezoneSelected(int index) {
        String tz = timeZones.get(index);
        currentTimezone = tz;
        timezoneButton.setText(tz);
        hasChangedAccount = true;
        validateForm();
    }

    /**
     * A new question clears the old answer. The cleared field fails the 3-character minimum, so
     * Save stays disabled until a new answer is typed.
     */
    private void securityQuestionSelected(int index) {
        String sq = securityQuestions.get(index);
        securityQuestion = sq;
        securityQuestionButton.setText(sq);
        securityQuestionAnswerField.setText("");
        hasChangedSecurity = true;
        validateForm();
    }

    /**
     * Recomputes whether Save is enabled and updates the cancel label and field underlines. It is
     * called after every edit, after loads, and after each save outcome.
     */
    private void validateForm() {
        // Starts in error before a successful load, so no edit can enable Save until the form has
        // been filled from the server.
        boolean hasError = !hasLoaded;

        // With nothing changed, the cancel button reads "Done" and Save stays off. Each field is
        // still checked below so the underlines stay current.
        if (hasChangedAccount || hasChangedSecurity || hasChangedEmail) {
            // Has changes and requires validation
            cancelButton.setText("Cancel");
        } else {
            // No changes made, don't allow save
            cancelButton.setText("Done");
            hasError = true;
        }

        // validateSimpleText returns true for an invalid field, so OR-ing the results makes any
        // failing field set hasError.
        hasError |= validateSimpleText(nameField, 2, 50, false);
        hasError |= validateSimpleText(lastNameField, 2, 50, false);
        // Length counts the formatting characters shown in the field; the 11-digit display form
        // "1 (555) 123-4567" is exactly 16 characters.
        hasError |= validateSimpleText(phoneField, 7, 16, false);
        // After a load, the 13 asterisks pass this 3–255 range, so an untouched answer does not
        // block saving other groups.
        hasError |= validateSimpleText(securityQuestionAnswerField, 3, 255, false);

        String emailText = emailField.getText().toString();
        boolean hasAtSign = emailText.contains("@");
        boolean hasPeriod = emailText.contains(".");
        if (hasAtSign && hasPeriod && emailText.length() >= 5) {
            setFieldValid(emailField, true, true);
        } else {
            // Passing true for ignoreEmpty keeps an empty email field drawn with the normal
            // underline, but hasError is still set, so Save stays disabled.
            setFieldValid(emailField, false, true);
            hasError = true;
        }

        saveButton.setEnabled(!hasError);
    }

    /**
     * Returns true when the length is outside minLen..maxLen, both inclusive, and false when it
     * fits. For example, with 2..50, a one-letter name returns true. The last argument is passed
     * through as setFieldValid's ignoreEmpty.
     */
    private boolean validateSimpleText(EditText et, int minLen, int maxLen, boolean leniant) {
        if (et.getText().length() >= minLen && et.getText().length() <= maxLen) {
            setFieldValid(et, true, leniant);
            return false;
        } else {
            setFieldValid(et, false, leniant);
            return true;
        }
    }

    /**
     * Chooses the underline drawable. An empty field is drawn as valid only when ignoreEmpty is
     * true; every call from validateSimpleText here passes false, so empty required fields show
     * the invalid underline.
     */
    private void setFieldValid(EditText et, boolean valid, boolean ignoreEmpty) {
        int resource;
        if (valid || (ignoreEmpty && et.getText().length() == 0))
            resource = R.drawable.layout_underline;
        else
            resource = R.drawable.layout_underline_invalid;
        et.setBackgroundResource(resource);
    }

    /**
     * The first resume starts the load. Later resumes only re-validate, so returning from a pushed
     * editor refreshes Save's state without another request.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!hasLoaded) loadInfo();
        else validateForm();
    }

    /**
     * Covers the inputs and the close-account button only. Save is controlled by validateForm, and
     * the cancel, new-address and password buttons keep their state.
     */
    private void setInterfaceEnabled(boolean enabled) {
        nameField.setEnabled(enabled);
        lastNameField.setEnabled(enabled);
        phoneField.setEnabled(enabled);
        emailField.setEnabled(enabled);
        timezoneButton.setEnabled(enabled);
        securityQuestionButton.setEnabled(enabled);
        securityQuestionAnswerField.setEnabled(enabled);
        districtButton.setEnabled(enabled);
        closeAccountButton.setEnabled(enabled);
    }

    /**
     * Fetches the user details and settings and fills both the fields and the form. It marks the
     * fragment as loaded only when every required key can be read.
     */
    private void loadInfo() {
        // Returns without a request if any request is in flight, which also prevents two loads
        // running at once.
        if(refreshJ != null) return;
        setInterfaceEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        try {
            JSONObject outbound = new JSONObject();
            refreshJ = new JSRQ(getContext(), "GetUserDetail", outbound);
            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject response) {
                    try {
                        JSONObject status = response.getJSONObject("Status");
                        // A StatusID of 0 means success; any other value shows the server's
                        // "StatusText" and leaves hasLoaded false.
                        if (status.getInt("StatusID") == 0) {
                            JSONArray listArray = response.getJSONObject("AddressList").getJSONArray("AddressList");
                            // Replaces the list object rather than clearing it; the adapter is
                            // refilled from this new list on the UI thread below.
                            addresses = new ArrayList<>();
                            for (int i = 0; i < listArray.length(); i++) {
                                addresses.add(listArray.getJSONObject(i));
                            }

                            signUpSettings = response.getJSONObject("SignUpSettings");
                            timeZones.clear();
                            JSONArray timeList = signUpSettings.getJSONArray("TimeZones");
                            for (int i = 0; i < timeList.length(); i++) {
                                timeZones.add(timeList.getString(i));
                            }

                            securityQuestions.clear();
                            JSONArray securityQsList = signUpSettings.getJSONArray("SecurityQuestions");
                            for (int i = 0; i < securityQsList.length(); i++) {
                                securityQuestions.add(securityQsList.getString(i));
                            }

                            currentTimezone = response.getString("TimeZone");
                            securityQuestion = response.getString("SecurityQuestion");
                            // The district code is overwritten only when the response has a
                            // non-empty one, so an earlier code is kept otherwise. "DistrictName",
                            // "CanChangeDistrict" and "CanCloseAccount" are required: if any is
                            // missing, getString or getBoolean throws and the load reports the
                            // "could not read" error.
                            if(response.has("DistrictCode") && response.getString("DistrictCode").length() > 0) currentDistrictCode = response.getString("DistrictCode");
                            currentDistrictName = response.getString("DistrictName");
                            districtSelectEnabled = response.getBoolean("CanChangeDistrict");
                            canCloseAccount = response.getBoolean("CanCloseAccount");

                            // Set before the UI update is posted, so validateForm inside that
                            // update no longer forces an error.
                            hasLoaded = true;

                            // All view changes from this callback are posted through runOnUiThread
                            // so they run on the UI thread whichever thread delivers the response.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addressListAdapter.clear();
                                    addressListAdapter.addAll(addresses);
                                    setInterfaceEnabled(true);
                                    timezoneButton.setText(currentTimezone.length() > 0 ? currentTimezone : "Timezone");
                                    securityQuestionButton.setText(securityQuestion.length() > 0 ? securityQuestion : "Security Question");
                                    // A placeholder, not the stored answer. The focus listener
                                    // clears it on first focus, and saveSecurity sends whatever
                                    // the field holds.
                                    securityQuestionAnswerField.setText("*************");
                                    closeAccountButton.setVisibility(canCloseAccount ? View.VISIBLE : View.GONE);

                                    try {
                                        emailField.setText(response.getString("EmailAddress"));
                                        nameField.setText(response.getString("FirstName"));
                                        lastNameField.setText(response.getString("LastName"));

                                        // Digits are formatted for display by length. For example,
                                        // "5551234567" becomes "(555) 123-4567" (14 characters).
                                        // Any other length is shown unchanged, and saveAccount
                                        // strips the formatting again before sending.
                                        String phoneNumber = response.getString("PhoneNumber");
                                        if (phoneNumber.length() == 10) {
                                            phoneField.setText(String.format("(%s) %s-%s",
                                                    phoneNumber.substring(0, 3),
                                                    phoneNumber.substring(3, 6),
                                                    phoneNumber.substring(6, 10)));
                                        } else if (phoneNumber.length() == 11) {
                                            phoneField.setText(String.format("%s (%s) %s-%s",
                                                    phoneNumber.substring(0, 1),
                                                    phoneNumber.substring(1, 4),
                                                    phoneNumber.substring(4, 7),
                                                    phoneNumber.substring(7, 11)));
                                        } else {
                                            phoneField.setText(phoneNumber);
                                        }

                                        districtView.setVisibility(districtSelectEnabled ? View.VISIBLE : View.GONE);
                                        districtButton.setText(currentDistrictName.length() > 0 ? currentDistrictName : "Select District");

                                        // The setText calls above fired the text watchers and set
                                        // all three flags. They are cleared here so a fresh load
                                        // counts as unchanged and Save stays disabled.
                                        hasChangedSecurity = false;
                                        hasChangedAccount = false;
                                        hasChangedEmail = false;
                                        validateForm();
                                    } catch (JSONException err) {
                                        Log.w("JSON", err.getLocalizedMessage());
                                    }
                                }
                            });
                        } else {
                            // This path leaves the inputs disabled and hasLoaded false, so the
                            // form stays locked until a later resume loads successfully.
                            String statusText = response.getJSONObject("Status").getString("StatusText");
                            Helpers.StandardErrorMessage(getContext(), "Account Error", statusText);
                        }
                    } catch (JSONException err) {
                        // Any missing required key lands here. Fields already assigned before the
                        // failing key keep their new values, but hasLoaded is not set.
                        Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request, could not read important data object from account information.");
                    } catch (Exception err) {
                        Log.e("STORE", "Failed to request, some other random exception" + err.getLocalizedMessage());
                        Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request, an unknown error occurred.");
                    }
                    // Cleared on every success-callback outcome so the guard in loadInfo and the
                    // save methods no longer blocks.
                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onFailure(String errorMessage, String errorType) {
                    Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request due to a connection error.");
                    refreshJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } catch (Exception err) {
            // Reached if building or starting the request throws; clearing refreshJ keeps the
            // guard from blocking later calls.
            err.printStackTrace();
            refreshJ = null;
        }
    }

    /**
     * Set on the first focus of the answer field so the asterisk placeholder is cleared only once
     * per fragment instance.
     */
    private boolean hasFocusedAnswerField = false;

    /**
     * Starts only the first changed group; each success then calls continueUpload for the rest.
     * For example, with name and email edited, saveAccount runs, then saveEmail, then
     * finishUpload.
     */
    private void saveInfo() {
        if (hasChangedAccount)
            saveAccount();
        else if (hasChangedSecurity)
            saveSecurity();
        else if (hasChangedEmail)
            saveEmail();
    }

    /**
     * Sends the account group: district code, names, digit-only phone and time zone, wrapped in
     * "accountUpload". It needs no other request in flight.
     */
    private void saveAccount() {
        if(refreshJ != null) return;
        setInterfaceEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);

        try {
            JSONObject outbound = new JSONObject();
            JSONObject inner = new JSONObject();

            // Removes spaces, parentheses and hyphens, so "1 (555) 123-4567" is sent as
            // "15551234567". Other characters, such as dots or a plus sign, are kept.
            String phoneNumber = phoneField.getText().toString();
            phoneNumber = phoneNumber.replace(" ", "");
            phoneNumber = phoneNumber.replace("(", "");
            phoneNumber = phoneNumber.replace(")", "");
            phoneNumber = phoneNumber.replace("-", "");

            // currentDistrictCode is sent even when district selection is hidden; it keeps
            // whatever value the load or a selection left.
            inner.put("DistrictCode", currentDistrictCode);
            inner.put("FirstName", nameField.getText().toString());
            inner.put("LastName", lastNameField.getText().toString());
            inner.put("PhoneNumber", phoneNumber);
            inner.put("TimeZone", currentTimezone);
            outbound.put("accountUpload", inner);

            refreshJ = new JSRQ(getContext(), "SaveAccount", outbound);
            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject response) {
                    try {
                        // This response is checked for a top-level "StatusID". The error branch
                        // reads the text from the "Status" object.
                        if(response.getInt("StatusID") == 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // refreshJ must be null before continueUpload, or the next
                                    // save method's guard would return without sending anything
                                    // and the chain would stall.
                                    refreshJ = null;
                                    hasChangedAccount = false;
                                    continueUpload();
                                }
                            });
                        } else {
                            // On a server refusal, hasChangedAccount stays set, so pressing Save
                            // again retries this group first.
                            String statusText = response.getJSONObject("Status").getString("StatusText");
                            Helpers.FragmentedErrorMessage(getActivity(), "Account Error", statusText);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setInterfaceEnabled(true);
                                    validateForm();
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    } catch (JSONException err) {
                        Helpers.FragmentedErrorMessage(getActivity(), "Account Error", "Failed to complete request, could not read important data object from account information.");
                        Log.w("JSON", err.getLocalizedMessage());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setInterfaceEnabled(true);
                                validateForm();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception err) {
                        Helpers.FragmentedErrorMessage(getActivity(), "Account Error", "Failed to complete request, an unknown error occurred.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setInterfaceEnabled(true);
                                validateForm();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                    refreshJ = null;
                }

                @Override
                public void onFailure(String errorMessage, String errorType) {
                    Helpers.FragmentedErrorMessage(getActivity(), "Account Error", "Failed to complete request due to a connection error.");
                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setInterfaceEnabled(true);
                            validateForm();
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });

        } catch(Exception err) {
            err.printStackTrace();
            refreshJ = null;
        }
    }

    /**
     * Sends the selected question and the answer field's current text under "securityUpload", as
     * the second step of the save chain.
     */
    private void saveSecurity() {
        if(refreshJ != null) return;
        setInterfaceEnabled(false);
        saveButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        try {
            JSONObject outbound = new JSONObject();
            JSONObject inner = new JSONObject();

            inner.put("SecurityQuestion", securityQuestion);
            inner.put("SecurityAnswer", securityQuestionAnswerField.getText().toString());
            outbound.put("securityUpload", inner);

            refreshJ = new JSRQ(getContext(), "UpdateSecurity", outbound);
            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject response) {
                    try {
                        // On success it clears its flag and hands control to continueUpload, which
                        // may start the email request or finish.
                        if(response.getInt("StatusID") == 0) {
                            hasChangedSecurity = false;
                            refreshJ = null;
                            continueUpload();
                            // The next request or finishUpload now owns refreshJ and the
                            // progress bar, so the clean-up below must not touch them.
                            return;
                        } else {
                            String statusText = response.getJSONObject("Status").getString("StatusText");
                            // The security flag is kept on failure, so the next Save retries from
                            // this group, after any account changes already cleared.
                            Helpers.StandardErrorMessage(getContext(), "Account Error", statusText);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setInterfaceEnabled(true);
                                    validateForm();
                                }
                            });
                        }
                    } catch (JSONException err) {
                        Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request, could not read important data object from account information.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setInterfaceEnabled(true);
                                validateForm();
                            }
                        });
                    } catch (Exception err) {
                        Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request, an unknown error occurred.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setInterfaceEnabled(true);
                                validateForm();
                            }
                        });
                    }
                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onFailure(String errorMessage, String errorType) {
                    Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request due to a connection error.");
                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setInterfaceEnabled(true);
                            validateForm();
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } catch(Exception err) {
            err.printStackTrace();
            refreshJ = null;
        }
    }

    /**
     * Sends the email field's text under "loginUpload" as the last step of the save chain; it runs
     * only after the account and security flags are clear.
     */
    private void saveEmail() {
        if(refreshJ != null) return;
        setInterfaceEnabled(false);
        saveButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        try {
            JSONObject outbound = new JSONObject();
            JSONObject inner = new JSONObject();

            inner.put("EmailAddress", emailField.getText().toString());
            outbound.put("loginUpload", inner);

            refreshJ = new JSRQ(getContext(), "UpdateLogin", outbound);
            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject response) {
                    try {
                        if(response.getInt("StatusID") == 0) {
                            hasChangedEmail = false;
                            refreshJ = null;
                            // continueUpload ends in finishUpload here, since email is the last
                            // group in the chain order.
                            continueUpload();
                        } else {
                            String statusText = response.getJSONObject("Status").getString("StatusText");
                            Helpers.StandardErrorMessage(getContext(), "Account Error", statusText);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setInterfaceEnabled(true);
                                    validateForm();
                                }
                            });
                        }
                    } catch (JSONException err) {
                        Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request, could not read important data object from account information.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setInterfaceEnabled(true);
                                validateForm();
                            }
                        });
                    } catch (Exception err) {
                        Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request, an unknown error occurred.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setInterfaceEnabled(true);
                                validateForm();
                            }
                        });
                    }
                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onFailure(String errorMessage, String errorType) {
                    Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request due to a connection error.");
                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setInterfaceEnabled(true);
                            validateForm();
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } catch(Exception err) {
            err.printStackTrace();
            refreshJ = null;
        }
    }

    /**
     * Picks the next changed group in the order account, security, email. When none is left it
     * finishes. Each save method clears its own flag before calling this, so each group is sent at
     * most once per chain.
     */
    private void continueUpload() {
        if(hasChangedAccount)
            saveAccount();
        else if(hasChangedSecurity)
            saveSecurity();
        else if(hasChangedEmail)
            saveEmail();
        else
            finishUpload();
    }

    /**
     * Ends a chain with all three flags cleared. validateForm then disables Save and the form
     * reads as unchanged, and the success message is shown through the same helper used for
     * errors.
     */
    private void finishUpload() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Helpers.StandardErrorMessage(getContext(), "Save Success", "Successfully saved account settings.");
                setInterfaceEnabled(true);
                validateForm();
                progressBar.setVisibility(View.GONE);
                cancelButton.setText("Done");
            }
        });
    }

    /**
     * Unlike the other request methods, it tells the user to wait instead of returning silently
     * when a request is already in flight.
     */
    private void closeAccount() {
        if(refreshJ != null) {
            Helpers.StandardErrorMessage(getContext(), "Please Wait", "Please wait for other requests to complete before attempting to close your account.");
            return;
        }
        setInterfaceEnabled(false);

        try {
            JSONObject outbound = new JSONObject();

            refreshJ = new JSRQ(getContext(), "CloseAccount", outbound);
            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject response) {
                    try {
                        if(response.getInt("StatusID") == 0) {
                            // On success the user is logged out only after the confirmation dialog
                            // is dismissed. This casts the host activity to MainActivity, so
                            // another host would make the cast throw.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Helpers.StandardErrorMessage(getContext(), "Account Closed", "Your account has been successfully closed. You will now be logged out.", new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            ((MainActivity) getActivity()).logOut();
                                        }
                                    });
                                }
                            });
                        } else {
                            String statusText = response.getJSONObject("Status").getString("StatusText");
                            Helpers.StandardErrorMessage(getContext(), "Account Error", statusText);
                            // A refusal re-enables the form so the user can keep working; the
                            // account stays open.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setInterfaceEnabled(true);
                                    validateForm();
                                }
                            });
                        }
                    } catch (JSONException err) {
                        Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request, could not read important data object from account information.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setInterfaceEnabled(true);
                                validateForm();
                            }
                        });
                    } catch (Exception err) {
                        Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request, an unknown error occurred.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setInterfaceEnabled(true);
                                validateForm();
                            }
                        });
                    }
                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onFailure(String errorMessage, String errorType) {
                    Helpers.StandardErrorMessage(getContext(), "Account Error", "Failed to complete request due to a connection error.");
                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setInterfaceEnabled(true);
                            validateForm();
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } catch(Exception err) {
            err.printStackTrace();
            refreshJ = null;
        }
    }

    /**
     * Shows each address object as one row: its "Description" text, with the row container marked
     * selected when "IsPrimary" is true.
     */
    private class AddressListAdapter extends BasicJSONListAdapter {
        AddressListAdapter(Context ctx, int resourceID, ArrayList<JSONObject> objects) {
            super(ctx, resourceID, objects);
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            JSONObject currentObject = jsonObjects.get(position);
            // A recycled row is reused as is; a new one is inflated only when none is passed in,
            // and both are filled from the current object below.
            if (convertView == null)
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_address_item_edit, parent, false);

            try {
                TextView textField = convertView.findViewById(R.id.address_text);
                String descr = currentObject.getString("Description");
                textField.setText(descr);

                View container = convertView.findViewById(R.id.ad_container);
                // The selected state marks the primary address. If "Description" or "IsPrimary" is
                // missing, the exception is logged and the row keeps what it last showed.
                boolean isSelected = currentObject.getBoolean("IsPrimary");
                container.setSelected(isSelected);

            } catch (JSONException err) {
                Log.w("JSON", "Error retrieving name");
            }

            return convertView;
        }

        /**
         * Row ids are the server's "AddressID", which the list click passes to the address editor.
         * A missing or non-numeric id gives 0.
         */
        @Override
        public long getItemId(int position) {
            JSONObject currentObject = jsonObjects.get(position);
            try {
                return currentObject.getInt("AddressID");
            } catch (JSONException err) {
                return 0;
            }
        }
    }

}
