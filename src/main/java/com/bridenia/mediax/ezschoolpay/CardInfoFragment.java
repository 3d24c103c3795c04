/*
 * Runs a form that adds or edits either a payment card or a checking account (isChecking picks
 * which), validates it on every keystroke, and sends it to the server. onResume starts the first
 * load: an existing card (cardID > 0) is fetched through GetCardDetail, which then fetches its
 * address; a new entry instead fetches the address list and takes a primary address. Text watchers
 * call validateForm, which enables the save button only for a complete form. The save button
 * checks the card type against allowedTypes before saveChanges uploads it. Save, delete and load
 * all share the refreshJ handle, so only one of them runs at a time, while address lookups use
 * addressJ. On a successful save or delete, CardChangedListener receives the server's new card
 * list and the fragment pops itself off the stack.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.CreditCardHelper;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller sets cardID, isChecking and, optionally, allowedTypes and a listener before the view
 * is created, because isChecking chooses both the layout and which input fields exist.
 */
public class CardInfoFragment extends NavFragment {

    private EditText routingNumberInput;
    private EditText accountNumberInput;
    private EditText nameInput;
    private EditText cardInput;
    private EditText dateMonthInput;
    private EditText dateYearInput;
    private EditText cvvInput;
    private CheckBox useAsPrimaryCheck;
    private Button saveButton;
    private Button deleteButton;
    private Button cancelButton;
    private Button addressButton;

    /**
     * Id of the chosen billing address. It stays 0 until a load or a selection sets it, and
     * validateForm keeps save disabled while it is 0 or less.
     */
    private int addressID = 0;
    /**
     * In-flight card request (load, save or delete). While it is non-null, each of those methods
     * returns at once, so a second tap cannot send a duplicate request.
     */
    private JSRQ refreshJ = null;
    /**
     * In-flight address request, guarded the same way by getAddressInfo and getDefaultAddress.
     */
    private JSRQ addressJ = null;

    private ProgressBar progressBar = null;
    private ProgressBar addressProgress = null;

    /**
     * Card type ids the save button accepts for new or changed entries. The default list 0 through
     * 9 can be replaced with setAllowedTypes.
     */
    private int[] allowedTypes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    /**
     * Server's GetCardDetail response for an existing card. It stays null for a new entry, and
     * onResume relies on that to decide whether to load.
     */
    private JSONObject cardInfo = null;
    public JSONObject addressInfo = null;

    /**
     * 0 means a new entry, which hides the delete section. A value above 0 loads an existing card.
     * Save also treats -1 as new.
     */
    public int cardID = 0;
    public int cardType = 0;
    public boolean isChecking = false;
    public boolean cardHasChanged = false;

    public void setAllowedTypes(int [] allowedTypes){
        this.allowedTypes = allowedTypes;
    }


    /**
     * Callback for the server's updated card list. It runs on the UI thread after a successful
     * save or delete, just before the fragment pops itself.
     */
    public interface CardChangedListener {
        public void CardDetailsChanged(JSONArray updatedCardList);
    }
    private CardChangedListener cardChangedListener = null;

    public void setCardChangedListener(CardChangedListener listener){
        cardChangedListener = listener;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Loads only while cardInfo is still null, so coming back to this fragment reuses the
        // cached card instead of fetching it again.
        if (cardInfo == null && cardID > 0){
            getCardInfo();
        }
        else if (cardInfo == null && cardID == 0){
        	// A new entry fetches the default address only if none is set yet, so an address
        	// picked in the selector is not overwritten on return.
        	if (addressInfo == null){
        		getDefaultAddress();
        	}
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Kills both requests and clears their handles. Otherwise the null checks in getCardInfo,
        // saveChanges, delete and the address loaders would block any later request.
        if (refreshJ != null) {
            refreshJ.kill();
            refreshJ = null;
        }
        if (addressJ != null) {
            addressJ.kill();
            addressJ = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(isChecking ? R.layout.fragment_check_info : R.layout.fragment_card_info, container, false);

        // One watcher shared by every field except the card number. Any edit re-runs validateForm,
        // so the save button always matches the current text.
        TextWatcher baseWatcher = new TextWatcher() {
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

        nameInput = v.findViewById(R.id.card_name_field);

        progressBar = v.findViewById(R.id.progress);
        addressProgress = v.findViewById(R.id.address_progress);

        progressBar.setVisibility(View.GONE);
        addressProgress.setVisibility(View.GONE);

        if (!isChecking) {
            cardInput = v.findViewById(R.id.card_id_field);
            dateMonthInput = v.findViewById(R.id.card_expiry_month_field);
            dateYearInput = v.findViewById(R.id.card_expiry_year_field);
            cvvInput = v.findViewById(R.id.card_cvv_field);

            // Only edits to the card number set cardHasChanged. That flag makes save re-derive the
            // type and re-check it against allowedTypes. The loaded masked number, as restored when
            // the view is rebuilt, counts as unchanged.
            cardInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    cardHasChanged = cardInfo == null || !s.toString().equals(cardInfo.optString("CardSanitized"));
                    validateForm();
                }
            });
            cvvInput.addTextChangedListener(baseWatcher);
            dateMonthInput.addTextChangedListener(baseWatcher);
            dateYearInput.addTextChangedListener(baseWatcher);

            dateMonthInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Pads a single-digit month when the field loses focus, e.g. "5" becomes "05",
                    // so the "MM/YY" expiration built in saveChanges keeps two-digit months.
                    if (!hasFocus && dateMonthInput.getText().length() == 1) {
                        dateMonthInput.setText(String.format("0%s", dateMonthInput.getText()));
                    }
                }
            });


            cvvInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The NEXT action moves focus from CVV to month to year, and DONE on the year
                    // clears focus. Returning false lets the keyboard's default handling run as
                    // well.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        dateMonthInput.requestFocus();
                    }
                    return false;
                }
            });

            dateMonthInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        dateYearInput.requestFocus();
                    }
                    return false;
                }
            });

            dateYearInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        clearFocus();
                    }
                    return false;
                }
            });
        }
        else {
            // Checking mode builds only the routing and account fields. The card fields stay null,
            // so every later use of them is wrapped in an !isChecking check.
            routingNumberInput = v.findViewById(R.id.card_routing_number_field);
            accountNumberInput = v.findViewById(R.id.card_account_number_field);

            routingNumberInput.addTextChangedListener(baseWatcher);
            accountNumberInput.addTextChangedListener(baseWatcher);
        }


        nameInput.addTextChangedListener(baseWatcher);

        saveButton = v.findViewById(R.id.save_button);
        addressButton = v.findViewById(R.id.address_button);
        useAsPrimaryCheck = v.findViewById(R.id.use_primary_checkbox);
        deleteButton = v.findViewById(R.id.delete_button);

        // Fills the fields again from a cached cardInfo when the view is rebuilt. The
        // setEnabled(false) below then overrides any enable that the setText watchers caused, so
        // save stays off until the next edit.
        updateCardInfo();
        saveButton.setEnabled(false);

        // A new entry has nothing to delete, so the remove section is hidden and the delete button
        // gets no listener.
        if (cardID == 0) {
            v.findViewById(R.id.remove_card_container).setVisibility(View.GONE);
            if (isChecking){
                TextView titleText = v.findViewById(R.id.title_text);
                titleText.setText("Add New Checking Account");
            }
        }
        else {
            TextView titleText = v.findViewById(R.id.title_text);
            titleText.setText(isChecking ? "Edit Checking" : "Edit Card");

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryDeleteCard();
                }
            });
        }

        cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // new or changed cards must be of a type the district accepts
                if (cardHasChanged || cardID == -1 || cardID == 0) {
                    // Checking entries always count as OnlineCheck. Cards take the type derived
                    // from the typed number.
                    int trialCardType = isChecking ? CreditCardHelper.OnlineCheck : CreditCardHelper.cardTypeFromString(cardInput.getText().toString());
                    boolean failedCardTypeCheck = true;
                    // Linear search for a match. For example, a derived type of 3 checked against
                    // {1, 2} finds no match and blocks the save.
                    for (int i = 0; i < allowedTypes.length; i++) {
                        if (allowedTypes[i] == trialCardType) {
                            failedCardTypeCheck = false;
                        }
                    }
                    if (failedCardTypeCheck) {
                        String cardName = CreditCardHelper.nameForCard(trialCardType);
                        // The eCheck case gets its own message. Otherwise the card's display name
                        // from nameForCard goes into the text.
                        if (trialCardType == CreditCardHelper.OnlineCheck) {
                            Helpers.StandardErrorMessage(getContext(), "Checking Not Available", "Unfortunately your district is not currently accepting eCheck at this time.");
                        } else {
                            Helpers.StandardErrorMessage(getContext(), "Invalid Card Type", String.format("Unfortunately your district is not currently accepting %s at this time.", cardName));
                        }
                        // Returns before saveChanges, so the form stays active and nothing is
                        // sent.
                        return;
                    }
                }

                saveChanges();
            }
        });
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the address picker with the current address preselected. The listener
                // stores the pick in addressInfo and addressID, then pops the picker to come back
                // here.
                final AddressSelectFragment adSelector = new AddressSelectFragment();
                adSelector.selectedAddressID = addressID;

                adSelector.SetAddressSelectListener(new AddressSelectFragment.AddressSelectListener() {
                    @Override
                    public void addressSelected(JSONObject adInfo) {
                        try {
                            addressInfo = adInfo;
                            addressID = addressInfo.getInt("AddressID");
                        }
                        catch (JSONException e) {
                            Log.e("JSON", e.getLocalizedMessage());
                        }

                        ((MainActivity) adSelector.getActivity()).defaultPopFromCurrentStack();
                    }
                });

                ((MainActivity)getActivity()).pushToCurrentFragmentStack(adSelector);
            }
        });

        // Whenever the view is rebuilt with an address already known (from a load or from the
        // picker), its Description becomes the button label.
        if (addressInfo != null) {
            try {
                addressButton.setText(addressInfo.getString("Description"));
            }
            catch (JSONException e) {
                Log.e("JSON", e.getLocalizedMessage());
            }
        }

        return v;
    }

    /**
     * Copies the cached server record into the fields. It does nothing when cardInfo is null,
     * which is the case for a new entry.
     */
    private void updateCardInfo(){
        if (cardInfo == null) {
            return;
        }
        try {
            if (!isChecking) {
                cardInput.setText(cardInfo.getString("CardSanitized"));
                cvvInput.setText(cardInfo.getString("CVVSanitized"));
                String date = cardInfo.getString("Expiration");
                // The stored expiration must split into exactly two parts on "/", month first. Any
                // other shape leaves both date fields as they were.
                String[] dateParts = date.split("/");
                if (dateParts.length == 2) {
                    dateYearInput.setText(dateParts[1]);
                    dateMonthInput.setText(dateParts[0]);
                }
                // Keeps the server's type, because a masked number beginning with "*" cannot be
                // re-derived in validateForm.
                cardType = cardInfo.getInt("CardTypeID");
            }
            else {
                accountNumberInput.setText(cardInfo.getString("CardSanitized"));
                routingNumberInput.setText(cardInfo.getString("RoutingNumber"));
            }
            nameInput.setText(cardInfo.getString("NameOnCard"));
            useAsPrimaryCheck.setChecked(cardInfo.getBoolean("IsPrimary"));
        }
        catch (JSONException e) {
            Log.e("JSON", e.getLocalizedMessage());
        }
        // Reset after the setText calls above, which fire the card watcher, so a loaded card
        // never counts as a user edit.
        cardHasChanged = false;
    }

    /**
     * hasError collects failures with |=, and save is enabled only when every check passes. An address
     * must also be chosen (addressID > 0), and for cards a recognised type (cardType != 0) is
     * required.
     */
    private void validateForm() {
        // All seven card checks, or the two checking checks, run even after one fails, so every
        // invalid field gets its red underline.
        boolean hasError = false;

        if (!isChecking) {
            // Length limits: CVV 3 to 5, number 13 to 19, month and year 1 to 2 characters.
            // Checking accounts need a routing number of exactly 9 and an account number of 4 to
            // 17.
            hasError |= validateSimpleText(cvvInput, 3, 5, true);
            hasError |= validateSimpleText(cardInput, 13, 19, true);

            hasError |= validateSimpleText(dateMonthInput, 1, 2, true);
            hasError |= validateSimpleText(dateYearInput, 1, 2, true);

            // A number starting with "*" is the masked one loaded from the server, so its type is
            // not recomputed. A typed number is re-derived, and the icon is redrawn only when the
            // type changes.
            if (cardInput.getText().length() > 0 && !cardInput.getText().toString().substring(0, 1).equals("*")) {
                int oldCardType = cardType;
                cardType = CreditCardHelper.cardTypeFromString(cardInput.getText().toString());
                if (cardType != oldCardType) {
                    setCardIcon();
                }
            }
            else if (cardInput.getText().length() == 0) {
                cardType = CreditCardHelper.NoCreditCard;
                setCardIcon();
            }
            hasError |= (cardType == CreditCardHelper.NoCreditCard);
        }
        else {
            hasError |= validateSimpleText(routingNumberInput, 9, 9, true);
            hasError |= validateSimpleText(accountNumberInput, 4, 17, true);
        }
        hasError |= validateSimpleText(nameInput, 2, 64, true);
        hasError |= (addressID <= 0);
        saveButton.setEnabled(!hasError);
    }

    /**
     * Shows the brand icon at the right end of the card field. Any type without its own icon,
     * including NoCreditCard, falls back to the generic billing icon.
     */
    private void setCardIcon() {
        if (isChecking) {
            return;
        }
        switch (cardType) {
            case CreditCardHelper.Visa:
                cardInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_icon_visa_gray), null);
                break;
            case CreditCardHelper.Mastercard:
                cardInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_icon_mastercard_gray), null);
                break;
            case CreditCardHelper.American_Express:
                cardInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_amex), null);
                break;
            case CreditCardHelper.Discover:
                cardInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_discover), null);
                break;
            default:
                cardInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_icon_menu_billing), null);
                break;
        }
    }

    /**
     * Returns true when the field is out of range, to match the hasError |= pattern in
     * validateForm. For example, with min 3 and max 5, "12" is an error and "123" passes.
     */
    private boolean validateSimpleText(EditText et, int min, int max, boolean partial) {
        if (et.getText().length() < min  || et.getText().length() > max) {
            setFieldValid(et, false, partial);
            return true;
        }
        else {
            setFieldValid(et, true, partial);
            return false;
        }
    }

    private void setFieldValid(EditText et, boolean valid, boolean partial) {
        // With partial set, an empty field keeps the plain underline and is not shown in red, yet
        // validateSimpleText still reports it as an error because length 0 is below every min
        // used.
        if (valid || (partial && et.getText().length() == 0)) {
            et.setBackgroundResource(R.drawable.layout_underline);
        }
        else {
            et.setBackgroundResource(R.drawable.layout_underline_invalid);
        }
    }

    /**
     * Disabling also forces save off. Enabling re-runs validateForm instead of just turning save
     * on, so an incomplete form does not become submittable after a request finishes.
     */
    private void setFormActive(boolean active) {
        if (!isChecking) {
            cvvInput.setEnabled(active);
            dateMonthInput.setEnabled(active);
            dateYearInput.setEnabled(active);
            cardInput.setEnabled(active);
        }
        else {
            routingNumberInput.setEnabled(active);
            accountNumberInput.setEnabled(active);
        }
        nameInput.setEnabled(active);
        if (active) {
            validateForm();
        }
        else {
            saveButton.setEnabled(false);
        }
        cancelButton.setEnabled(active);
        deleteButton.setEnabled(active);
    }

    /**
     * Deletes only after the user confirms. The listener passed here calls delete, which sends the
     * request.
     */
    private void tryDeleteCard(){
        Helpers.DestructiveYesNoPrompt(getContext(), "Delete Card", "Are you sure that you want to delete this card?", "DELETE", "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        });
    }


    /**
     * Sends a new or edited card or account to SaveCardGetCardList. The form is locked and the
     * progress bar shown until the server replies.
     */
    private void saveChanges(){

        if (refreshJ != null) {
            return;
        }

        setFormActive(false);

        JSONObject refreshObject = new JSONObject();
        progressBar.setVisibility(View.VISIBLE);

        try {

            JSONObject cardUploadJSON = new JSONObject();


            if (cardID > 0 && cardInfo != null ){ // an existing card keeps its current name
                cardUploadJSON.put("CardName", cardInfo.getString("CardName"));
            }
            else {
                String cardServerName = isChecking ? accountNumberInput.getText().toString() : cardInput.getText().toString();
                cardServerName = cardServerName.trim();
                // New entries are named after the last four characters of the trimmed number, e.g.
                // "4111111111111111" gives "Ending with 1111". A number shorter than four
                // characters is used whole, so "123" gives "Ending with 123".
                cardServerName = String.format("Ending with %s", cardServerName.substring(cardServerName.length() >= 4 ? cardServerName.length() - 4 : 0));
                cardUploadJSON.put("CardName", cardServerName);
            }

            // Same condition as the allowed-type check in the save button. An untouched existing
            // card keeps the cardType loaded from the server.
            if (cardHasChanged || cardID == -1 || cardID == 0) {
                cardType = isChecking ? CreditCardHelper.OnlineCheck : CreditCardHelper.cardTypeFromString(cardInput.getText().toString());
            }

            cardUploadJSON.put("CardID", cardID);
            cardUploadJSON.put("CardTypeID", isChecking ? CreditCardHelper.OnlineCheck : cardType);
            cardUploadJSON.put("IsPrimary", useAsPrimaryCheck.isChecked());
            cardUploadJSON.put("AddressID", addressID);
            cardUploadJSON.put("NameOnCard", nameInput.getText().toString());
            cardUploadJSON.put("CardNumber", isChecking ? accountNumberInput.getText().toString() : cardInput.getText().toString());

            // Checking sends its routing number. Cards send an empty routing number plus the
            // expiration as "MM/YY" and the CVV.
            if (isChecking) {
                cardUploadJSON.put("RoutingNumber", routingNumberInput.getText().toString());
            }
            else {
                cardUploadJSON.put("RoutingNumber", "");
                cardUploadJSON.put("Expiration", String.format("%s/%s", dateMonthInput.getText().toString(), dateYearInput.getText().toString()));
                cardUploadJSON.put("CVV", cvvInput.getText().toString());
            }

            refreshObject.put("cardUpload", cardUploadJSON);
        }
        catch (JSONException e) {
            Log.w("JSON", "JSON error creating district search object. " + e.getLocalizedMessage());
            Helpers.StandardErrorMessage(getContext(), "Billing Error", "Failed to save billing information, could not read important data JSON object");
            setFormActive(true);
            progressBar.setVisibility(View.GONE);
            return;
        }

        refreshJ = new JSRQ(getContext(), "SaveCardGetCardList", refreshObject);
        refreshJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // StatusID 0 means success, and the response then holds the updated CardList.
                    // Any other status shows the server's StatusText and keeps the user on the
                    // form.
                    int statusID = response.getJSONObject("Status").getInt("StatusID");
                    if (statusID == 0) {
                        final JSONArray results =  response.getJSONArray("CardList");
                        // View work and navigation are posted with runOnUiThread so they run on
                        // the main thread, whatever thread calls this callback.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	if (cardChangedListener != null) {
                            		cardChangedListener.CardDetailsChanged(results);
                                }
								((MainActivity) getActivity()).defaultPopFromCurrentStack();
                            }
                        });
                    }
                    else {
                        String errorMsg = response.getJSONObject("Status").getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(), "Billing Error", errorMsg);
                    }
                }
                catch (JSONException e) {
                    Helpers.StandardErrorMessage(getContext(), "Billing Error", "Failed to save billing information, could not read important data JSON object");

                }
                catch (Exception e) {
                    Helpers.StandardErrorMessage(getContext(), "Billing Error", "Failed to save billing information, there was an error processing the data.");
                    Log.e("DS", e.getLocalizedMessage());
                }

                // Runs after success, server error or parse failure alike. It unlocks the form and
                // hides progress, and clearing refreshJ afterwards allows a later save or delete.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setFormActive(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });

                refreshJ = null;
            }

            @Override
            public void onFailure(String message, String errorTitle) {
                Helpers.StandardErrorMessage(getContext(), "Billing Error", "Connection failed when trying to save billing information.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setFormActive(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                refreshJ = null;
            }
        });
    }

    /**
     * Asks DeleteCardGetCardList to remove this card, using the same status handling, listener
     * call and unlock steps as saveChanges.
     */
    private void delete(){
        if (refreshJ != null) {
            return;
        }

        setFormActive(false);

        JSONObject body = new JSONObject();
        progressBar.setVisibility(View.VISIBLE);
        try {
            body.put("cardID", cardID);
        }
        catch (JSONException e) {
            Log.w("JSON", "JSON error creating deletion object. " + e.getLocalizedMessage());
            return;
        }

        // Uses the shared refreshJ, so a delete cannot start while a save or load is running, and
        // the reverse.
        refreshJ = new JSRQ(getContext(), "DeleteCardGetCardList", body);
        refreshJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int statusID = response.getJSONObject("Status").getInt("StatusID");
                    if (statusID == 0) {
                        final JSONArray results =  response.getJSONArray("CardList");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	if (cardChangedListener != null) {
	                                cardChangedListener.CardDetailsChanged(results);
	                            }
	                            ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                            }
                        });
                    }
                    else {
                        String errorMsg = response.getJSONObject("Status").getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(), "Billing Error", errorMsg);
                    }
                }
                catch (JSONException e) {
                    Helpers.StandardErrorMessage(getContext(), "Billing Error", "Failed to delete billing information, could not read important data JSON object");

                }
                catch (Exception e) {
                    Helpers.StandardErrorMessage(getContext(), "Billing Error", "Failed to delete billing information, there was an error processing the data.");
                    Log.e("DS", e.getLocalizedMessage());
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setFormActive(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });

                refreshJ = null;
            }

            @Override
            public void onFailure(String message, String errorTitle) {
                Helpers.StandardErrorMessage(getContext(), "Billing Error", "Connection failed when trying to delete billing information.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setFormActive(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                refreshJ = null;
            }
        });
    }

    /**
     * Fetches the existing card from GetCardDetail. On success it caches the response, loads its
     * address and fills the form. Any server or parse failure pops the fragment, since there is
     * nothing to edit.
     */
    private void getCardInfo() {
        if (refreshJ != null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);

        setFormActive(false);

        try {
            JSONObject cardJSON = new JSONObject();
            cardJSON.put("cardID", cardID);

            refreshJ = new JSRQ(getContext(), "GetCardDetail", cardJSON);
            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        int statusID = response.getJSONObject("Status").getInt("StatusID");
                        if (statusID == 0) {
                            cardInfo = response;
                            // addressID is set before the UI runnable, so the validateForm calls
                            // fired by updateCardInfo's setText already see a valid address.
                            addressID = cardInfo.getInt("AddressID");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // getAddressInfo only starts a request, which fills the
                                    // address button later. updateCardInfo and setCardIcon then
                                    // fill the fields and draw the icon from the loaded type.
                                    getAddressInfo();
                                    updateCardInfo();
                                    setCardIcon();
                                }
                            });
                        }
                        else {
                            String errorMsg = response.getJSONObject("Status").getString("StatusText");
                            Helpers.StandardErrorMessage(getContext(), "Billing Info", errorMsg);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                                }
                            });
                        }
                    }
                    catch (JSONException e) {
                        Helpers.StandardErrorMessage(getContext(), "Billing Info", "Failed to retrieve card info, could not read important data JSON object");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                            }
                        });

                    }
                    catch (Exception e) {
                        Helpers.StandardErrorMessage(getContext(), "Billing Info", "Failed to retrieve card info, there was an error processing the data.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                            }
                        });
                        Log.e("DS", e.getLocalizedMessage());
                    }
                    // Queued after any success or error runnable above, so progress is hidden and
                    // the form re-validated whatever the outcome.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            setFormActive(true);
                        }
                    });
                    refreshJ = null;
                }

                @Override
                public void onFailure(String message, String errorMessage) {
                    // A connection failure unlocks the form and then leaves the screen, because an
                    // existing card without its data cannot be edited.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            setFormActive(true);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                                }
                            });
                        }
                    });
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                }
            });
        }
    }

    /**
     * Fetches GetAddressDetail for the current addressID and labels the address button with its
     * Description. Failures only show a message, and addressID keeps its value.
     */
    private void getAddressInfo() {
        if (addressJ != null) {
            return;
        }

        addressProgress.setVisibility(View.VISIBLE);

        try {
            JSONObject body = new JSONObject();
            body.put("addressID", addressID);

            addressJ = new JSRQ(getContext(), "GetAddressDetail", body);
            addressJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        int statusID = response.getJSONObject("Status").getInt("StatusID");
                        if (statusID == 0) {
                            // The whole response is kept as addressInfo, so a rebuilt view in
                            // onCreateView can read Description from it again.
                            addressInfo = response;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        addressButton.setText(addressInfo.getString("Description"));
                                    }
                                    catch (JSONException e) {
                                        Log.e("JSON", e.getLocalizedMessage());
                                    }
                                }
                            });
                        }
                        else {
                            String errorMsg = response.getJSONObject("Status").getString("StatusText");
                            Helpers.StandardErrorMessage(getContext(), "Billing Info", errorMsg);
                        }
                    }
                    catch (JSONException e) {
                        Helpers.StandardErrorMessage(getContext(), "Billing Info", "Failed to retrieve address info, could not read important data JSON object. You will need to reload this page or select your address again.");

                    }
                    catch (Exception e) {
                        Helpers.StandardErrorMessage(getContext(), "Billing Info", "Failed to retrieve address info, there was an error processing the data. You will need to reload this page or select your address again.");
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addressProgress.setVisibility(View.GONE);
                        }
                    });
                    // Cleared whatever the status, so a later address lookup is not blocked.
                    addressJ = null;
                }

                @Override
                public void onFailure(String message, String errorTitle) {
                    addressJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addressProgress.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            addressJ = null;
        }
    }

    /**
     * For a new entry, fetches GetAddressList and picks a primary address so the form starts with
     * one chosen.
     */
    private void getDefaultAddress() {
        if (addressJ != null) {
            return;
        }

        addressProgress.setVisibility(View.VISIBLE);

        try {
            final JSONObject body = new JSONObject();
            body.put("addressID", addressID);

            addressJ = new JSRQ(getContext(), "GetAddressList", body);
            addressJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        int statusID = response.getJSONObject("Status").getInt("StatusID");
                        if (statusID == 0) {
                            JSONArray addresList = response.getJSONArray("AddressList");
                            // Every entry with IsPrimary overwrites the last one, so the last
                            // primary in the list wins. With no primary entry, addressInfo stays
                            // null and addressID stays 0, which keeps save disabled.
                            for (int i = 0;i < addresList.length(); i++){
                            	JSONObject curObj = addresList.getJSONObject(i);
                            	
                            	if (curObj.getBoolean("IsPrimary")) {
                            		addressInfo = curObj;
                            		addressID = addressInfo.getInt("AddressID");
		                        }
                            }
                          
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                    	// Skips the label when no primary address was found,
                                    	// leaving the button's text from the layout.
                                    	if (addressInfo != null) {
                                            addressButton.setText(addressInfo.getString("Description"));
	                                    }

									} catch (JSONException e) {
										Log.e("JSON", e.getLocalizedMessage());
			                        }
                                }
                            });
                        }
                        else {
                            String errorMsg = response.getJSONObject("Status").getString("StatusText");
                            Helpers.StandardErrorMessage(getContext(), "Billing Info", errorMsg);
                        }
                    }
                    catch (JSONException e) {
                        Helpers.StandardErrorMessage(getContext(), "Billing Info", "Failed to retrieve address info, could not read important data JSON object. You will need to reload this page or select an address again.");

                    }
                    catch (Exception e) {
                        Helpers.StandardErrorMessage(getContext(), "Billing Info", "Failed to retrieve address info, there was an error processing the data. You will need to reload this page or select your address again.");
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addressProgress.setVisibility(View.GONE);
                        }
                    });
                    addressJ = null;
                }

                @Override
                public void onFailure(String message, String errorTitle) {
                    addressJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addressProgress.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            addressJ = null;
        }
    }


    @Override
    public boolean menuItemSelected(MenuItem item) {
        // Only the billing history item does anything: it pushes a BillingHistoryFragment.
        // Returning true marks every item as handled, including ones that do nothing here.
        if (item.getItemId() ==  R.id.billing_history){
            BillingHistoryFragment newMenu = new BillingHistoryFragment();
            ((MainActivity)getActivity()).pushToCurrentFragmentStack(newMenu);
        }
        return true;
    }

    @Override
    public int getMenuLayout() {
        // Menu resource this fragment asks its host to show. Its billing history item is the one
        // menuItemSelected handles.
        return R.menu.billing_options;
    }
}
