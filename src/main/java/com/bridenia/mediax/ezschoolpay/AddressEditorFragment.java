/*
 * Edits one address. onCreateView inflates the layout, looks up the views, re-runs validation on
 * every text change and wires the buttons, then fills the form from any loaded data. For a nonzero
 * addressID, onResume fetches the details once through JSRQ and fills the form from the reply.
 * Save and delete each send one JSRQ request; when StatusID is 0, the returned AddressList goes to
 * the listener and the fragment pops itself. The requestJ field is shared by all three requests,
 * so only one can run at a time, and onStop kills whichever is running. addressID, useResource and
 * the listener should be set before the view is created, because onCreateView and onResume read
 * them.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An addressID of 0 means a new address: the title reads "New Address", Delete stays hidden, no
 * detail request is made and saving sends AddressID 0.
 */
public class AddressEditorFragment extends NavFragment {

    private EditText addressField;
    private EditText cityField;
    private EditText stateField;
    private EditText zipField;
    private Button saveButton;
    private Button cancelButton;
    private Button deleteButton;
    private Button defaultButt;
    private Button defaultShipButt;
    private ProgressBar progressBar;
    private CheckBox defaultCheck;
    private CheckBox defaultShipCheck;
    private ImageView defaultImage;
    private ImageView defaultShipImage;

    /**
     * Nonzero makes onResume fetch details, and this value is sent as addressID to delete and as
     * AddressID to save.
     */
    public int addressID = 0;
    /**
     * Any replacement layout must contain every view ID that onCreateView looks up, or the null
     * view makes the next call on it throw.
     */
    public int useResource = R.layout.fragment_address_editor;

    /**
     * Holds the Address text as the server returned it, so saveAddress can tell whether
     * Description was a separate label or just a copy of the address.
     */
    private String oldAddress = "";

    /**
     * Request in flight. While it is non-null, deleteAddress, saveAddress and getAddressInfo
     * return at once; it is cleared in each callback, on a failed start and in onStop.
     */
    JSRQ requestJ = null;
    /**
     * The whole GetAddressDetail response, with Status beside the address keys at top level. It
     * stays null for a new address and until the fetch succeeds.
     */
    JSONObject addressInfo = null;

    /**
     * Optional. It runs on the UI thread with the server's updated AddressList after a successful
     * save or delete, just before the fragment pops.
     */
    private OnAddressSavedListener listener;
    interface OnAddressSavedListener {
        void OnAddressSaved(JSONArray newAddresses);
    }

    public void setOnAddressSavedListener(OnAddressSavedListener list) {
        listener = list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(useResource, container, false);
        addressField = view.findViewById(R.id.address_field);
        cityField = view.findViewById(R.id.city_field);
        stateField = view.findViewById(R.id.state_field);
        zipField = view.findViewById(R.id.zip_field);

        progressBar = view.findViewById(R.id.progress);
        deleteButton = view.findViewById(R.id.delete_button);

        // One watcher is shared by all four fields; only afterTextChanged acts, re-running
        // validateForm after every edit so Save tracks the current text.
        TextWatcher validationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateForm();
            }
        };
        addressField.addTextChangedListener(validationWatcher);
        cityField.addTextChangedListener(validationWatcher);
        stateField.addTextChangedListener(validationWatcher);
        zipField.addTextChangedListener(validationWatcher);

        saveButton = view.findViewById(R.id.save_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        defaultButt = view.findViewById(R.id.defaultButt);
        defaultShipButt = view.findViewById(R.id.defaultShipButt);
        defaultCheck = view.findViewById(R.id.default_check);
        defaultShipCheck = view.findViewById(R.id.default_shipping_check);

        defaultImage = view.findViewById(R.id.default_check_image);
        defaultShipImage = view.findViewById(R.id.default_shipping_check_image);
        // The checkmark images stay hidden unless fillFields finds the address is already primary.
        defaultShipImage.setVisibility(View.GONE);
        defaultImage.setVisibility(View.GONE);

        // The row buttons toggle their checkboxes, so tapping anywhere on the row changes the
        // choice.
        defaultButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                defaultCheck.toggle();
            }
        });

        defaultShipButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                defaultShipCheck.toggle();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flopLikeAFish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal happens only through this confirmation prompt; the callback passed here
                // runs deleteAddress.
                Helpers.DestructiveYesNoPrompt(getContext(), "Remove Address?", "Are you sure that you want to remove this address? This action cannot be undone.", "Remove", "Cancel", new DialogInterface.OnClickListener() {
                    /**
                     * This method will be invoked when a button in the dialog is clicked.
                     *
                     * @param dialog The dialog that received the click.
                     * @param which  The button that was clicked (e.g.
                     *               {@link DialogInterface#BUTTON1}) or the position
                     *               of the item clicked.
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAddress();
                    }
                });
            }
        });

        if (addressID == 0)
            ((TextView)view.findViewById(R.id.address_title_text)).setText("New Address");

        // Save starts disabled. fillFields then runs before validateForm so the check sees the
        // filled text. When the view is rebuilt and addressInfo is still loaded, this refills the
        // form without a new request.
        progressBar.setVisibility(View.INVISIBLE);
        saveButton.setEnabled(false);

        fillFields();
        validateForm();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only for an existing address whose details are not yet loaded. getAddressInfo
        // also returns early if a request is already running.
        if (addressID != 0 && addressInfo == null)
            getAddressInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing requestJ here lets a later onResume start a new fetch if the details never
        // arrived.
        if (requestJ != null) {
            requestJ.kill();
            requestJ = null;
        }
    }

    /**
     * With no loaded info, only Delete is hidden. A missing key or wrong type throws
     * JSONException; it is logged, and every step after the failing read is skipped.
     */
    private void fillFields() {
        if (addressInfo != null)
            try {
                addressField.setText(addressInfo.getString("Address"));
                cityField.setText(addressInfo.getString("City"));
                stateField.setText(addressInfo.getString("State"));
                zipField.setText(addressInfo.getString("ZipCode"));

                // A billing address cannot be removed: Delete is hidden whenever IsBilling is
                // true.
                deleteButton.setVisibility((addressInfo.getBoolean("IsBilling")) ? View.GONE : View.VISIBLE);

                // An address that is already primary shows a checkmark image instead of a
                // checkbox, so the user cannot clear that flag here.
                if (addressInfo.getBoolean("IsPrimary")) {
                    defaultCheck.setVisibility(View.GONE);
                    defaultImage.setVisibility(View.VISIBLE);

                    defaultButt.setText("Primary for new credit cards");
                } else {
                    defaultCheck.setVisibility(View.VISIBLE);
                    defaultImage.setVisibility(View.GONE);

                    defaultButt.setText("Set as my default billing address");
                }

                if (addressInfo.getBoolean("IsPrimaryShipping")) {
                    defaultShipImage.setVisibility(View.VISIBLE);
                    defaultShipCheck.setVisibility(View.GONE);

                    defaultShipButt.setText("Primary for shippable items");
                } else {
                    defaultShipImage.setVisibility(View.GONE);
                    defaultShipCheck.setVisibility(View.VISIBLE);

                    defaultShipButt.setText("Set as my default shipping address");
                }

                // The hidden checkbox is still set checked, so saveAddress keeps sending IsPrimary
                // true for an address that is already primary; the same holds for shipping.
                defaultCheck.setChecked(addressInfo.getBoolean("IsPrimary"));
                defaultShipCheck.setChecked(addressInfo.getBoolean("IsPrimaryShipping"));
            } catch (JSONException e) {
                Log.w("JSON", e.getLocalizedMessage());
            }
        else deleteButton.setVisibility(View.GONE);
    }

    /**
     * Save and Delete are not included, so they stay clickable during a request; the requestJ
     * check in each action ignores repeat taps.
     */
    private void setFieldsEnabled(boolean enabled) {
        addressField.setEnabled(enabled);
        cityField.setEnabled(enabled);
        stateField.setEnabled(enabled);
        zipField.setEnabled(enabled);
        defaultCheck.setEnabled(enabled);
        defaultShipCheck.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        defaultButt.setEnabled(enabled);
        defaultShipButt.setEnabled(enabled);
    }

    /**
     * Every field is checked with the non-short-circuit "|" so each one's underline is refreshed
     * even after an earlier field has failed. validateSimpleText returns true when a length is out
     * of range, so hasError is true when any field fails, and Save is enabled only when all four
     * pass.
     */
    public void validateForm() {
        boolean hasError;
        // Bounds are inclusive: city 1–50, address 2–50, state exactly 2, zip exactly 5. For
        // example, zip "1234" has length 4, which is below 5, so it returns true and Save stays
        // disabled.
        hasError = (this.validateSimpleText(cityField, 1, 50, true)
                | this.validateSimpleText(addressField, 2, 50, true)
                | this.validateSimpleText(stateField, 2, 2, true) // EXACTLY 2
                | this.validateSimpleText(zipField, 5, 5, true)); // EXACTLY 5

        saveButton.setEnabled(!hasError);
    }

    /**
     * The result is inverted: true means the length is out of range. For example, with minLen 2
     * and maxLen 50, a length of 50 passes and 51 fails.
     */
    private boolean validateSimpleText(EditText et, int minLen, int maxLen, boolean ignoreEmpty) {
        if (et.getText().length() < minLen || et.getText().length() > maxLen) {
            this.setFieldValid(et, false, ignoreEmpty);
            return true;
        } else {
            this.setFieldValid(et, true, ignoreEmpty);
            return false;
        }
    }

    private void setFieldValid(EditText et, boolean valid, boolean ignoreEmpty) {
        // When ignoreEmpty is true, an empty field keeps the normal underline. Only non-empty
        // bad text is marked invalid. For example, a zip of "" looks normal but still blocks Save,
        // while "123" is underlined as invalid.
        et.setBackgroundResource(((!valid && (!ignoreEmpty || et.getText().length() != 0)) ? R.drawable.layout_underline_invalid : R.drawable.layout_underline));
    }

    /**
     * Disables the form and shows progress, then asks the server to delete the address and return
     * the remaining list.
     */
    private void deleteAddress() {
        // Ignores the tap while another request is running, since the form stays usable for
        // Delete.
        if (requestJ != null) return;
        setFieldsEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        try {
            JSONObject dta = new JSONObject();
            dta.put("addressID", addressID);
            // The request body is just {"addressID": id}; the server replies with Status and, on
            // success, AddressList.
            requestJ = new JSRQ(getContext(), "DeleteAddressGetAddressList", dta);
            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject responseObject) {
                    try {
                        // StatusID 0 means success. Any other value shows the server's StatusText
                        // and keeps the editor open.
                        if (responseObject.getJSONObject("Status").getInt("StatusID") == 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        try {
                                            // If AddressList is missing, the listener is skipped
                                            // but the fragment still pops.
                                            listener.OnAddressSaved(responseObject.getJSONArray("AddressList"));
                                        } catch (JSONException e) {
                                            Log.w("JSON", e.getLocalizedMessage());
                                        }
                                    }
                                    flopLikeAFish();
                                }
                            });
                        } else {
                            Helpers.StandardErrorMessage(getContext(), "Address Error", responseObject.getJSONObject("Status").getString("StatusText"));
                        }
                    } catch (JSONException e) {
                        Helpers.StandardErrorMessage(getContext(), "Address Error", "Failed to complete request, could not read important data object from address information.");
                    } catch (Exception ex) {
                        Helpers.StandardErrorMessage(getContext(), "Address Error", "Failed to complete request, an unknown error occurred.");
                    }

                    // Every onSuccess path reaches this point, including error statuses and parse
                    // failures, so the form is always re-enabled and the next request is allowed.
                    requestJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            setFieldsEnabled(true);
                        }
                    });
                }

                @Override
                public void onFailure(String failureMessage, String responseString) {
                    // A connection failure keeps the editor open with the user's input intact so
                    // they can retry.
                    Helpers.StandardErrorMessage(getContext(), "Address Error", "Failed to complete request due to a connection error.");
                    requestJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            setFieldsEnabled(true);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            requestJ = null;
        }
    }

    /**
     * Builds the upload from the current field values and checkboxes, sends it, and on StatusID 0
     * hands the new list to the listener and closes.
     */
    private void saveAddress() {
        if (requestJ != null) return;
        setFieldsEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        try {
            JSONObject dta = new JSONObject();

            JSONObject obj = new JSONObject();
            // Keeps a separate Description only when the loaded one differed from the loaded
            // Address; otherwise it sends the edited address text. Example: loaded Address "12 Oak
            // St" with Description "Home" sends "Home". If the Description was also "12 Oak St",
            // it sends whatever is now typed. New addresses always use the typed address.
            obj.put("Description", (addressInfo != null && !addressInfo.getString("Description").equals(oldAddress)) ? addressInfo.getString("Description") : addressField.getText().toString());

            // 0 for a new address, otherwise the ID being edited.
            obj.put("AddressID", addressID);
            obj.put("Address", addressField.getText().toString());
            obj.put("City", cityField.getText().toString());
            obj.put("State", stateField.getText().toString());
            obj.put("ZipCode", zipField.getText().toString());
            obj.put("IsPrimary", defaultCheck.isChecked());
            obj.put("IsPrimaryShipping", defaultShipCheck.isChecked());

            // The server expects the address object nested under "addressUpload" rather than at
            // top level.
            dta.put("addressUpload", obj);
            requestJ = new JSRQ(getContext(), "SaveAddressGetAddressList", dta);
            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject responseObject) {
                    try {
                        if (responseObject.getJSONObject("Status").getInt("StatusID") == 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        try {
                                            listener.OnAddressSaved(responseObject.getJSONArray("AddressList"));
                                        } catch (JSONException e) {
                                            Log.w("JSON", e.getLocalizedMessage());
                                        }
                                    }
                                    flopLikeAFish();
                                }
                            });
                        } else {
                            Helpers.StandardErrorMessage(getContext(), "Address Error", responseObject.getJSONObject("Status").getString("StatusText"));
                        }
                    } catch (JSONException e) {
                        Helpers.StandardErrorMessage(getContext(), "Address Error", "Failed to complete request, could not read important data object from address information.");
                    } catch (Exception ex) {
                        Helpers.StandardErrorMessage(getContext(), "Address Error", "Failed to complete request, an unknown error occurred.");
                    }

                    // Runs after every onSuccess branch, so the form is re-enabled even when the
                    // save was refused.
                    requestJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            setFieldsEnabled(true);
                        }
                    });
                }

                @Override
                public void onFailure(String failureMessage, String responseString) {
                    Helpers.StandardErrorMessage(getContext(), "Address Error", "Failed to complete request due to a connection error.");
                    requestJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            setFieldsEnabled(true);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Reached if building the payload fails, for example when the loaded info has no
            // Description. The request is dropped, an error is shown and the form is re-enabled.
            e.printStackTrace();
            requestJ = null;
            Helpers.StandardErrorMessage(getContext(), "Address Error", "Failed to complete request, could not read important data object from address information.");
            progressBar.setVisibility(View.INVISIBLE);
            setFieldsEnabled(true);
        }
    }

    /**
     * Pops this editor from the stack that holds it. Without a parent stack, the host activity
     * must be a MainActivity, or the cast throws ClassCastException.
     */
    private void flopLikeAFish() {
        // the stack method was used
        if (getParentStack() != null)
            getParentStack().defaultPopFragment();
            // the regular method was used
        else
            ((MainActivity) getActivity()).defaultPopFromCurrentStack();
    }

    /**
     * Loads one address's details. If the load fails for any reason, the editor closes instead of
     * showing an empty form.
     */
    private void getAddressInfo() {
        if (requestJ != null) return;
        setFieldsEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        try {
            JSONObject dta = new JSONObject();
            dta.put("addressID", addressID);
            requestJ = new JSRQ(getContext(), "GetAddressDetail", dta);
            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject responseObject) {
                    try {
                        if (responseObject.getJSONObject("Status").getInt("StatusID") == 0) {
                            // The response is stored before the UI update is posted, so a view
                            // rebuilt later fills from it and onResume does not fetch again.
                            addressInfo = responseObject;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Captured before fillFields so saveAddress can compare
                                        // Description against the address as loaded, not as
                                        // edited.
                                        oldAddress = addressInfo.getString("Address");
                                    } catch (JSONException e) {
                                        Log.w("JSON", e.getLocalizedMessage());
                                    }
                                    fillFields();
                                    // validateForm runs after filling because setText on the
                                    // fields fires the watcher, and the last check must see all
                                    // four fields filled.
                                    validateForm();
                                    progressBar.setVisibility(View.INVISIBLE);
                                    setFieldsEnabled(true);
                                }
                            });
                        } else {
                            // A nonzero status shows StatusText and then closes the editor, since
                            // the address cannot be edited without its details.
                            Helpers.StandardErrorMessage(getContext(), "Address Error", responseObject.getJSONObject("Status").getString("StatusText"));
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    flopLikeAFish();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Helpers.StandardErrorMessage(getContext(), "Address Error", "Failed to complete request, could not read important data object from address information.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                flopLikeAFish();
                            }
                        });
                    } catch (Exception ex) {
                        Helpers.StandardErrorMessage(getContext(), "Address Error", "Failed to complete request, an unknown error occurred.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                flopLikeAFish();
                            }
                        });
                    }

                    // Cleared after the UI work is posted; on the success path the form is
                    // re-enabled inside that posted block, not here.
                    requestJ = null;
                }

                @Override
                public void onFailure(String failureMessage, String responseString) {
                    // Unlike save and delete, a connection failure here closes the editor, because
                    // there is no loaded data to keep editing.
                    Helpers.StandardErrorMessage(getContext(), "Address Error", "Failed to complete request due to a connection error.");
                    requestJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            flopLikeAFish();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // If the request cannot be built or started, requestJ is cleared so a later onResume
            // can try again.
            e.printStackTrace();
            requestJ = null;
        }
    }

}
