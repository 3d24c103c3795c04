/*
 * Edits one recurring payment. onResume loads the payment's details, cards and students from the
 * server; the user then picks a card, a frequency, dates and per-student amounts; savePrompt
 * confirms and sends everything back. The form state lives in fields such as frequencyID,
 * startDate, endDate and cardID, and in the students' JSON objects. Widget listeners write into
 * these fields and call validateForm, the only place that can enable the save button. The requestJ
 * handle lets only one server call run at a time, and onStop cancels it. After a save or delete
 * succeeds, the returned payment list goes to the saved listener and the screen is popped.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.CreditCardHelper;
import com.bridenia.mediax.ezschoolpay.Helpers.DateDialogFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.RoundedImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecurringPaymentFragment extends NavFragment {
    private Button saveButton;
    private Button cancelButton;
    private Switch enabledSwitch;

    private RadioButton weeklyButton;
    private RadioButton monthlyButton;
    private RadioButton lowBalanceButton;
    private RadioButton everyTwoWeeksButton;

    private Button startDateButton;
    private Button endDateButton;
    private CheckBox noEndDateCheckbox;

    private ViewGroup studentsContainer;
    private ViewGroup cardContainer;
    private ProgressBar progressBar;
    /**
     * Payment object from the detail response, read only when paymentID is above 0. While it is
     * null, loadDeets treats the payment as active and leaves no frequency selected.
     */
    private JSONObject paymentInfo;

    /**
     * Card JSON objects shown in cardContainer. Both loadDeets and the card editor's callback
     * replace the whole list, and it is null until one of them has run.
     */
    private ArrayList<JSONObject> cards;
    /**
     * Student JSON objects from the detail response. The amount fields write CreditAmount and
     * LowBalanceAmount straight into these objects, and saveDeets uploads them unchanged as the
     * PatronList, so they hold the amounts the form shows and sends.
     */
    private ArrayList<JSONObject> students;

    /**
     * Body of the confirmation shown when the user switches the enable switch off.
     */
    public String textDisable = "Are you sure you want to turn off this recurring payment?";
    public String textEnrollmentNote = "Recurring payments are only processed when your child has a current enrollment at the district.  During the summer months, when school is typically not in session, or should your child exit the school district altogether, they may show as unenrolled, based on the district’s process.  During periods when your child does not show a current enrollment, recurring payments will not be processed.";
    /**
     * savePrompt replaces {0} with the amount, {1} with the student's PatronName and {2} with
     * getFrequencyName's result. For example, 25.0 with frequency 3 gives "A recurring payment of
     * $25.00 will be made for <name> Monthly." in a US locale.
     */
    public String frequencyNote = "A recurring payment of {0} will be made for {1} {2}.";
    /**
     * Used when frequencyID is 0: {2} becomes the student's LowBalanceAmount. For example, amounts
     * 20 and 5 give "...of $20.00 ... when his/her balance goes below $5.00." in a US locale.
     */
    public String lowBalanceNote = "A recurring payment of {0} will be made for {1} when his/her balance goes below {2}.";
    /**
     * Appended once, after all student paragraphs, at the end of the confirmation text.
     */
    public String convenienceFeeNote = "Note: If your district charges a convenience fee for online payments, it will be added to the total amount charged.";
    public String linkedPrimaryMessage = "You have one or more active recurring payments that use a different billing account. Do you want to use this account for your recurring payments? If you select CANCEL, you can still change the associated account at any time in Recurring Payments Setup.";


    /**
     * Shown in extra_text_view when the view is created.
     */
    public String extraNote = "Recurring payments are only processed when your child has a current enrollment at the district. During the summer months, when school is typically not in session, or should your child exit the school district altogether, they may show as unenrolled based on the district's process. During periods when your child does not show a current enrollment, recurring payments will not be processed.";

    /**
     * Labels that getFrequencyName puts into the confirmation text for frequencies 1 to 3.
     */
    public String weeklyName = "Every Week";
    public String everyTwoWeeksName = "Every Two Weeks";
    public String monthlyName = "Monthly";
    public String lowbalanceName = "Low Balance";

    /**
     * Card type IDs accepted for selection. loadDeets replaces this array when the response has
     * AllowedTypeIDs, then keeps other cards only if their type is in it. The add-card button
     * passes it to the card editor.
     */
    private int[] allowedTypes = {0,1,2,3,4,5,6,7,8,9};

    /**
     * Payment being edited. 0 means a new payment: the enable switch is hidden, the start date
     * defaults to now, and 0 is sent as PaymentID on save. It must be set before onResume triggers
     * loadDeets.
     */
    public int paymentID = 0;

    /**
     * Set once a detail response has been parsed, so later onResume calls do not reload and
     * overwrite the user's edits.
     */
    private boolean hasLoaded = false;
    private boolean areCardsLinked = false;

    /**
     * Non-null while a server call runs. loadDeets, saveDeets and disableDeets each return at once
     * while it is set, so only one call is sent at a time. onStop kills and clears it.
     */
    private JSRQ requestJ = null;

    /**
     * Both dates are epoch milliseconds, and 0 means not chosen. validateForm treats a 0 start as
     * missing, and a 0 end as missing only while noEndDate is false.
     */
    private long startDate = 0;
    private long endDate = 0;
    private boolean noEndDate = false;
    /**
     * Comes from the server's CanChangeStartDate. When false, updateButtons and setUIEnabled keep
     * the start date button disabled.
     */
    private boolean canChangeStartDate = true;
    /**
     * 0 is low balance, 1 weekly, 2 every two weeks and 3 monthly, matching the radio listeners
     * and getFrequencyName. For a new payment loadDeets sets -1, which fails validateForm's check,
     * so Save stays off until a radio is picked.
     */
    private int frequencyID = 1;
    /**
     * Card chosen by tapping a row in renderCards, or loaded from the payment. A cardID of 0 means
     * no card and blocks saving.
     */
    private int cardTypeID = 0;
    private long cardID = 0;

    /**
     * The new array can still be replaced by loadDeets if the detail response carries
     * AllowedTypeIDs.
     */
    public void setAllowedTypes(int[] allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    /**
     * The listener receives the full payment list returned after a successful save or delete.
     */
    public void SetOnPaymentSavedListener(OnPaymentSavedListener newListener){
        savedListener = newListener;
    }

    private OnPaymentSavedListener savedListener;

    /**
     * Binds the views and wires their listeners. Most form listeners update a state field, turn
     * the switch back on and call validateForm. The fragment can outlive its view, so lists
     * already loaded into cards and students are rendered again here from those fields.
     */
    public @Override View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(
                R.layout.fragment_edit_recurring_payment,container, false);

        studentsContainer = rootView.findViewById(R.id.student_container);
        cardContainer = rootView.findViewById(R.id.card_container);

        saveButton = rootView.findViewById(R.id.save_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);
        enabledSwitch = rootView.findViewById(R.id.enable_switch);

        weeklyButton = rootView.findViewById(R.id.weekly_radio);
        everyTwoWeeksButton = rootView.findViewById(R.id.every_two_weeks_radio);
        monthlyButton = rootView.findViewById(R.id.monthly_radio);
        lowBalanceButton = rootView.findViewById(R.id.low_balance_radio);

        // allowRecurringPayment is read only here, so it must be set before the view is created to
        // take effect.
        lowBalanceButton.setVisibility(allowRecurringPayment ? View.VISIBLE : View.GONE);

        startDateButton = rootView.findViewById(R.id.start_date_button);
        endDateButton = rootView.findViewById(R.id.end_date_button);
        noEndDateCheckbox = rootView.findViewById(R.id.no_end_date_checkbox);

        TextView extraNoteText = rootView.findViewById(R.id.extra_text_view);
        extraNoteText.setText(extraNote);

        Button addCreditButton = rootView.findViewById(R.id.addCreditButton);

        // Pushes the card editor with the current allowed types. When the editor reports a new
        // list, the callback rebuilds cards. It renders the list only if this view still exists;
        // otherwise onCreateView renders it later.
        addCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardInfoFragment cardInfoFragment = new CardInfoFragment();

                cardInfoFragment.setCardChangedListener(new CardInfoFragment.CardChangedListener() {
                    @Override
                    public void CardDetailsChanged(JSONArray newCardInfoList) {
                        // A null list leaves the current cards untouched. Entries that fail to
                        // parse are skipped with a warning, so the list may be shorter than the
                        // array.
                        if(newCardInfoList != null){
                            cards = new ArrayList<>();

                            for(int i = 0; i < newCardInfoList.length(); i++){
                                try{
                                    JSONObject card = newCardInfoList.getJSONObject(i);
                                    cards.add(card);
                                }catch (JSONException js){
                                    Log.w("JSON",js.getLocalizedMessage());
                                }
                            }

                            // If this view is gone, the cards list is kept and onCreateView
                            // renders it later.
                            if(getView() != null){
                                renderCards();
                            }
                        }
                    }
                });

                // The editor is given the same allowed types that filter the card list here.
                cardInfoFragment.setAllowedTypes(allowedTypes);
                ((MainActivity)getActivity()).pushToCurrentFragmentStack(cardInfoFragment);
            }
        });

        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setEnabledSwitch and loadDeets tag the switch NoTouchy while they change it, so
                // those code-driven changes neither open the prompt nor revalidate.
                String buttonTag = (String)buttonView.getTag();
                if(buttonTag != null && buttonTag.equals("NoTouchy")){
                    return;
                }

                // Switching off asks for confirmation. Confirming sends the delete request at
                // once, without waiting for Save, and cancelling turns the switch back on without
                // reopening this prompt.
                if(!isChecked){
                    Helpers.DestructiveYesNoPrompt(getContext(), "Disable Recurring Payment?",textDisable, "Disable", "Cancel", new Helpers.OkayCancelListener() {
                        @Override
                        public void OkayCancelSelected(boolean isOkay) {
                            if(isOkay){
                                disableDeets();
                            }else{
                                setEnabledSwitch(true);
                            }
                        }
                    });
                }else{
                    // The switch being on is one of validateForm's conditions, so turning it on
                    // may enable Save.
                    validateForm();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePrompt();
            }
        });
        // Save starts disabled; only validateForm can enable it.
        saveButton.setEnabled(false);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
            }
        });

        // Unlike the other radios, this listener acts on both checking and unchecking, because the
        // student rows need a different layout. Rows get a balance field when low balance is
        // chosen and lose it otherwise. Only checking sets frequencyID; the newly checked radio
        // sets its own value.
        lowBalanceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    renderStudents(true);

                    frequencyID = 0;
                }else {
                    renderStudents(false);
                }
                // Any frequency change turns the enable switch back on without prompting, so
                // editing a switched-off payment reactivates it.
                setEnabledSwitch(true);
                validateForm();
            }
        });

        // The radio being unchecked returns early, so only the newly checked one sets frequencyID.
        weeklyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    return;
                }

                frequencyID = 1;
                setEnabledSwitch(true);
                validateForm();
            }
        });

        everyTwoWeeksButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    return;
                }

                frequencyID = 2;
                setEnabledSwitch(true);
                validateForm();
            }
        });

        monthlyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    return;
                }

                frequencyID = 3;
                setEnabledSwitch(true);
                validateForm();
            }
        });

        // Opens a date picker for the start date. It is capped at an end date already chosen and
        // opens on the current start date if there is one.
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialogFragment dateDialogFragment = new DateDialogFragment();

                if(endDate > 0) {
                    dateDialogFragment.latestDate = endDate;
                }

                if(startDate > 0) {
                    dateDialogFragment.currentDate = startDate;
                }

                dateDialogFragment.setOnDateSelectedListener(new DateDialogFragment.OnDateSelectListener() {
                    @Override
                    public void OnDateSelected(long newDate) {
                        startDate = newDate;
                        // onDestroyView clears this button. A date picked after the view is gone
                        // is kept in startDate but not shown or validated until the view is
                        // recreated.
                        if(startDateButton != null) {
                            startDateButton.setText(String.format("Starting: %s",
                                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(startDate))));
                            setEnabledSwitch(true);
                            validateForm();
                        }
                    }
                });

                // Any dialog already shown under the "dialog" tag is removed in the same
                // transaction, so at most one picker shows. Adding the transaction to the back
                // stack lets Back close the picker.
                FragmentTransaction ft = getFragmentManager().beginTransaction();

                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                ft.addToBackStack(null);

                // Create and show the dialog.
                dateDialogFragment.show(ft, "dialog");
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialogFragment dateDialogFragment = new DateDialogFragment();

                // The end date may be at most one year after the start date.
                dateDialogFragment.earliestDate = startDate;
                dateDialogFragment.latestDate = startDate + 31556952000L;

                // The picker opens on the chosen end date. Without one, it opens on the start date
                // plus 1000 ms (one second later), which keeps it within the earliest limit. With
                // neither date set, it opens on now.
                if(endDate > 0) {
                    dateDialogFragment.currentDate = endDate;
                } else if(startDate > 0) {
                    dateDialogFragment.currentDate = startDate + 1000;
                } else {
                    dateDialogFragment.currentDate = new Date().getTime();
                }

                dateDialogFragment.setOnDateSelectedListener(new DateDialogFragment.OnDateSelectListener() {
                    @Override
                    public void OnDateSelected(long newDate) {
                        endDate = newDate;
                        if(endDateButton != null) {
                            endDateButton.setText(String.format("Ending: %s",
                                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(endDate))));
                            setEnabledSwitch(true);
                            validateForm();
                        }
                    }
                });

                FragmentTransaction ft = getFragmentManager().beginTransaction();

                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                ft.addToBackStack(null);

                // Create and show the dialog.
                dateDialogFragment.show(ft, "dialog");
            }
        });

        // Checking No End Date hides the end date button but keeps endDate. saveDeets sends an
        // empty EndDate while noEndDate is true, and unchecking restores the earlier date.
        noEndDateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    endDateButton.setVisibility(View.GONE);
                }else {
                    endDateButton.setVisibility(View.VISIBLE);
                }

                noEndDate = isChecked;
                setEnabledSwitch(true);
                validateForm();
            }
        });

        progressBar = rootView.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        // When the view is recreated after loading, the lists are rendered from the fields. The
        // student layout follows whether low balance (frequency 0) is chosen.
        if(cards != null) {
            renderCards();
        }

        if(students != null){
            renderStudents(frequencyID == 0);
        }

        updateButtons();

        return rootView;
    }

    /**
     * Enables Save only when a card, a frequency and a start date are set; an end date is set or
     * No End Date is checked; the switch is on; and at least one student has a usable amount. For
     * example, weekly with one student at CreditAmount 10 passes. Under low balance, that student
     * also needs a LowBalanceAmount of 0 or more.
     */
    private void validateForm() {
        boolean hasIssue = false;

        if(cardID == 0) hasIssue = true;
        if(frequencyID < 0) hasIssue = true;
        if(startDate == 0) hasIssue = true;
        if(!noEndDate && endDate == 0) hasIssue = true;
        if(!enabledSwitch.isChecked()) hasIssue = true;

        boolean isEmpty = true;
        // Stops at the first student with a usable amount. A read error on an earlier student has
        // already marked the form invalid.
        for(int i = 0; i < students.size(); i++){
            JSONObject student = students.get(i);

            try {
                double creditAmount = student.getDouble("CreditAmount");

                // Amounts at or below 0.001 count as zero, the same bound savePrompt uses to pick
                // which students to describe.
                if(creditAmount > 0.001){
                    if(frequencyID == 0){
                        double baseAmount = student.getDouble("LowBalanceAmount");
                        if(baseAmount >= 0){
                            isEmpty = false;
                            break;
                        }
                    }else {
                        isEmpty = false;
                        break;
                    }
                }
            } catch (JSONException e) {
                // A student missing an amount key keeps Save disabled.
                Log.e("JSON", e.getLocalizedMessage());
                hasIssue = true;
            }
        }

        // If no student has an amount there is nothing to charge, so saving stays off.
        if(isEmpty){
            hasIssue = true;
        }

        saveButton.setEnabled(!hasIssue);
    }

    /**
     * IDs 1 to 3 map to their labels. Every other value, including 0 and -1, gives "Low Balance".
     */
    private String getFrequencyName(int frequencyID){
        switch (frequencyID){
            case 3:
                return monthlyName;
            case 2:
                return everyTwoWeeksName;
            case 1:
                return weeklyName;
            default:
                return "Low Balance";
        }
    }

    /**
     * Builds one paragraph per student with a CreditAmount above 0.001, appends the fee note and
     * calls saveDeets only if the user picks Save. A student whose fields fail to read is left out
     * of the text but is still uploaded, because saveDeets sends every student.
     */
    private void savePrompt(){
        String confirmationText = "";

        for(int i = 0; i < students.size(); i++){
            try {
                JSONObject student = students.get(i);

                if(student.getDouble("CreditAmount") > 0.001) {
                    if (frequencyID == 0) {

                        // Amounts use the device locale's "$%.2f" form, so the decimal separator
                        // follows the locale while the dollar sign is fixed.
                        confirmationText += lowBalanceNote
                                .replace("{0}", String.format(Locale.getDefault(), "$%.2f", student.getDouble("CreditAmount")))
                                .replace("{1}", student.getString("PatronName"))
                                .replace("{2}", String.format(Locale.getDefault(), "$%.2f", student.getDouble("LowBalanceAmount")))
                                + "\n\n";
                    } else {
                        confirmationText += frequencyNote
                                .replace("{0}", String.format(Locale.getDefault(), "$%.2f", student.getDouble("CreditAmount")))
                                .replace("{1}", student.getString("PatronName"))
                                .replace("{2}", getFrequencyName(frequencyID))
                                + "\n\n";
                    }
                }

            } catch (JSONException e) {
                Log.w("JSON",e.getLocalizedMessage());
            }

        }

        // The fee note ends the text even when no student paragraph was added.
        confirmationText += convenienceFeeNote;

        Helpers.StandardYesNoPrompt(getContext(), "Confirmation", confirmationText, "Save", "Cancel", new Helpers.OkayCancelListener() {
            @Override
            public void OkayCancelSelected(boolean isOkay) {
                if(isOkay){
                    saveDeets();
                }
            }
        });
    }

    /**
     * Changes the switch while it is tagged NoTouchy, so its listener returns early. If the tag is
     * already set, as it is during loadDeets' UI update, the call does nothing and the state
     * loadDeets chose is kept.
     */
    private void setEnabledSwitch(boolean setEnabled){
        if(enabledSwitch.getTag() != null && enabledSwitch.getTag().equals("NoTouchy")){
            return;
        }

        enabledSwitch.setTag("NoTouchy");
        enabledSwitch.setChecked(setEnabled);
        enabledSwitch.setTag(null);
    }

    /**
     * Loads only until one detail response has been parsed. If onStop killed a pending load,
     * hasLoaded is still false, so the next onResume retries.
     */
    public @Override void onResume(){
        super.onResume();
        if(!hasLoaded)
            loadDeets();
    }

    /**
     * The date callbacks check these two buttons for null, so clearing them lets a late pick skip
     * UI work once the view is gone.
     */
    public @Override void onDestroyView(){
        super.onDestroyView();

        startDateButton = null;
        endDateButton = null;
    }

    public @Override void onDestroy(){
        super.onDestroy();

    }

    /**
     * Killing and clearing the request lets the next loadDeets, saveDeets or disableDeets start
     * fresh instead of returning early.
     */
    public @Override void onStop(){
        super.onStop();

        if(requestJ != null){
            requestJ.kill();

            requestJ = null;
        }
    }

    public boolean allowRecurringPayment = true;

    /**
     * Locks or unlocks the frequency, date, switch and cancel controls around a server call. Save
     * is never enabled here: unlocking hands that decision to validateForm. The start date stays
     * locked when canChangeStartDate is false.
     */
    private void setUIEnabled(boolean shouldEnable){
        weeklyButton.setEnabled(shouldEnable);
        everyTwoWeeksButton.setEnabled(shouldEnable);
        monthlyButton.setEnabled(shouldEnable);
        lowBalanceButton.setEnabled(shouldEnable);

        if(!shouldEnable){
            saveButton.setEnabled(false);
        }else{
            validateForm();
        }

        cancelButton.setEnabled(shouldEnable);
        endDateButton.setEnabled(shouldEnable);
        noEndDateCheckbox.setEnabled(shouldEnable);
        enabledSwitch.setEnabled(shouldEnable);
        startDateButton.setEnabled(canChangeStartDate && shouldEnable);
    }

    /**
     * Rebuilds one row per student, using the layout with a low balance field when
     * showBalanceAmountText is true. Each field is filled from the student's JSON before its
     * watcher is attached, so filling it writes nothing back and does not revalidate.
     */
    private void renderStudents(boolean showBalanceAmountText) {
        studentsContainer.removeAllViews();

        for(int i = 0; i < students.size(); i++) {
            JSONObject student = students.get(i);
            View studentItemView = null;

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            studentItemView = inflater.inflate((showBalanceAmountText ? R.layout.list_recurring_student_balance : R.layout.list_recurring_student), studentsContainer, false);


            TextView studentName = studentItemView.findViewById(R.id.student_name_text);
            RoundedImageView studentImage = studentItemView.findViewById(R.id.student_image_view);

            final EditText refillField = studentItemView.findViewById(R.id.refill_field);

            EditText balanceField = null;

            if (showBalanceAmountText) {
                balanceField = studentItemView.findViewById(R.id.balance_field);
            }

            try {
                // The label shows the name and current balance, e.g. "<name> ($12.50)" in a US
                // locale.
                studentName.setText(String.format(Locale.getDefault(), "%s ($%.2f)",student.getString("PatronName"),student.getDouble("Balance")));
                studentImage.setImage(1, student.getString("PatronID"));

                double lowBalanceAmount = student.getDouble("LowBalanceAmount");
                double creditAmount = student.getDouble("CreditAmount");

                // Amounts near zero show as empty fields. Values are written with Locale.US so the
                // dot decimal parses back with Double.valueOf in refillChanged and balanceChanged.
                if (creditAmount > 0.00001) {
                    refillField.setText(String.format(Locale.US, "%.2f", creditAmount));
                } else {
                    refillField.setText("");
                }

                if(balanceField != null) {
                    if (lowBalanceAmount > 0.0001) {
                        balanceField.setText(String.format(Locale.US, "%.2f", student.getDouble("LowBalanceAmount")));
                    } else {
                        balanceField.setText("");
                    }
                }
            } catch (JSONException e) {
                Log.d("JSON", e.getLocalizedMessage());
            }

            // Rows are added in the same order as students, so the captured index points each
            // watcher at its own student.
            final int index = i;


            refillField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    refillChanged(index,s.toString());
                }
            });

            if(balanceField != null) {
                balanceField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        balanceChanged(index, s.toString());
                    }
                });
            }

            studentsContainer.addView(studentItemView);
        }
    }

    /**
     * Stores the typed amount as the student's CreditAmount. Text that is not a number, including
     * an empty field, is stored as 0, so validateForm treats that student as not being paid for;
     * "12.5" stores 12.5.
     */
    private void refillChanged(int index, String newText){
        JSONObject student = students.get(index);

        double numText = 0;
        try{
            numText = Double.valueOf(newText);
        }catch (Exception e){
            Log.w("CAST", e.getLocalizedMessage());
        }

        try {
            student.put("CreditAmount", numText);
        } catch (JSONException e) {
            Log.w("JSON",e.getLocalizedMessage());
        }

        validateForm();
    }

    /**
     * Same parsing as refillChanged, but stores LowBalanceAmount. An empty field stores 0, which
     * still passes validateForm's check of 0 or more. Unlike refillChanged, it also turns the
     * switch back on.
     */
    private void balanceChanged(int index, String newText){
        JSONObject student = students.get(index);

        double numText = 0;
        try{
            numText = Double.valueOf(newText);
        }catch (Exception e){
            Log.w("CAST", e.getLocalizedMessage());
        }

        try {
            student.put("LowBalanceAmount", numText);
        } catch (JSONException e) {
            Log.w("JSON",e.getLocalizedMessage());
        }

        setEnabledSwitch(true);
        validateForm();
    }

    /**
     * Rebuilds one row per card and marks the row whose CardID matches the chosen cardID. Tapping
     * a row selects only that row and stores its ID and type. If reading a card fails, values not
     * yet read keep their defaults: the name "Unnamed Credit Card", type 0 and ID 0. A chosen ID
     * of 0 keeps saving blocked.
     */
    private void renderCards() {
        cardContainer.removeAllViews();

        for(int i = 0; i < cards.size(); i++){
            JSONObject card = cards.get(i);
            View cardItemView = null;

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            cardItemView = inflater.inflate(R.layout.list_payment_card, cardContainer, false);

            TextView cardNameText = cardItemView.findViewById(R.id.creditCardName);
            ImageView cardImageView = cardItemView.findViewById(R.id.creditCardLogo);

            String cardName = "Unnamed Credit Card";
            int cardType = 0;
            // This local shadows the cardID field, which is why the field is reached as
            // this.cardID here and RecurringPaymentFragment.this.cardID in the click listener.
            long cardID = 0;

            try {
                cardName = card.getString("CardName");
                cardType = card.getInt("CardTypeID");
                cardID = card.getLong("CardID");

                // Restores the highlight for the card already chosen, for example after a reload
                // or after the view is recreated.
                if(cardID == this.cardID){
                    cardItemView.setSelected(true);
                }
            } catch (JSONException e) {
                Log.w("JSON", "Error getting data from card info.");
            }

            cardImageView.setImageResource(getCCResource(cardType));

            cardNameText.setText(cardName);

            final long finalCardID = cardID;
            final int finalCardType = cardType;
            cardItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCard(v);

                    // The captured locals are copies, so each row's listener stores the values
                    // read for that row.
                    RecurringPaymentFragment.this.cardID = finalCardID;
                    cardTypeID = finalCardType;
                    setEnabledSwitch(true);
                    validateForm();
                }
            });

            cardContainer.addView(cardItemView);
        }
    }

    /**
     * Selection is kept only in the rows' selected state: the tapped row is set and every other
     * child is cleared.
     */
    private void selectCard(View v){
        for(int i = 0; i < cardContainer.getChildCount(); i++) {
            View child = cardContainer.getChildAt(i);

            child.setSelected(child == v);
        }
    }

    /**
     * Shows each chosen date in the device locale's medium date format, or a "Select ..." prompt
     * when the date is 0.
     */
    private void updateButtons(){
        if(startDate > 0) {
            startDateButton.setText(String.format("Starting: %s", DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(startDate))));
        }else {
            startDateButton.setText("Select Start Date");
        }

        if(endDate > 0) {
            endDateButton.setText(String.format("Ending: %s", DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(endDate))));
        }else {
            endDateButton.setText("Select End Date");
        }

        startDateButton.setEnabled(canChangeStartDate);
    }

    /**
     * Asks the server to delete paymentID, with the controls locked meanwhile. On success it
     * passes the returned list to the listener and pops the screen. A refusal, unreadable reply or
     * connection failure shows an error, then turns the switch back on and unlocks the controls.
     */
    private void disableDeets(){
        if(requestJ != null)
            return;

        try{
            JSONObject data = new JSONObject();

            data.put("paymentID", paymentID);
            data.put("showDisabled", true);

            setUIEnabled(false);

            requestJ = new JSRQ(getContext(), "DeleteRecurringPaymentGetRecurringPaymentList", data);

            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // A StatusID other than 0 means the server refused, and its StatusText is
                        // shown as the error.
                        if (response.getJSONObject("Status").getInt("StatusID") != 0) {
                            Helpers.StandardErrorMessage(getContext(), "Recurring Payment", response.getJSONObject("Status").getString("StatusText"));
                        } else {

                            final JSONArray pList = response.getJSONArray("PaymentList");

                            // Listener and navigation work is posted with runOnUiThread, so it
                            // runs on the main thread whatever thread delivers the callback.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(savedListener != null){
                                        savedListener.OnPaymentSaved(pList);
                                    }

                                    ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Helpers.StandardErrorMessage(getContext(), "Recurring Payment", "Request failed, could not read important data object.");
                    } catch (Exception e) {
                        Helpers.StandardErrorMessage(getContext(), "Recurring Payment", "Request failed, an unknown error ocurred.");
                        e.printStackTrace();
                    }

                    // After a refusal the payment is still enabled, so the switch is turned back
                    // on. After a success the screen is popped by the runnable posted above.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setEnabledSwitch(true);
                            setUIEnabled(true);
                        }
                    });

                    requestJ = null;
                }

                @Override
                public void onFailure(String errorCode, String errorText) {
                    Helpers.StandardErrorMessage(getContext(), "Recurring Payment", "Connection failed when attempting to save recurring payment information. Please try again.");

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setEnabledSwitch(true);
                            setUIEnabled(true);
                        }
                    });

                    requestJ = null;
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the upload from the state fields. The Payment part holds the ID, frequency, dates,
     * card and Active flag; PatronList holds every student object with its edited amounts.
     * Controls stay locked until the reply. On success the listener gets the returned list and the
     * screen is popped; otherwise an error shows and the controls unlock.
     */
    private void saveDeets(){
        if(requestJ != null)
            return;
        try{
            JSONObject data = new JSONObject();
            JSONObject paymentUpload = new JSONObject();
            JSONObject payment = new JSONObject();
            JSONArray patrons = new JSONArray();

            // Dates go out as month/day/year text formatted in the device's default time zone, the
            // same pattern loadDeets parses.
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("MM/dd/yyyy");

            payment.put("PaymentID", paymentID);

            payment.put("FrequencyID", frequencyID);
            payment.put("StartDate", dateFormat.format(new Date(startDate)));

            // An empty EndDate is sent when No End Date is checked or no end date was ever picked.
            if(noEndDate || endDate == 0) {
                payment.put("EndDate", "");
            }else {
                payment.put("EndDate", dateFormat.format(new Date(endDate)));
            }

            // Students with no amount are sent too, as the same JSON objects the fields edited.
            for(int i = 0; i < students.size(); i++){
                JSONObject student = students.get(i);

                patrons.put(student);
            }

            payment.put("CardID", cardID);
            payment.put("CardTypeID", cardTypeID);
            // Active mirrors the switch at the moment of saving.
            payment.put("Active", enabledSwitch.isChecked());

            paymentUpload.put("Payment", payment);
            paymentUpload.put("PatronList", patrons);

            data.put("paymentUpload", paymentUpload);
            // showDisabled is sent with the save as with the delete, and the reply's PaymentList
            // is what the listener receives.
            data.put("showDisabled", true);

            setUIEnabled(false);

            requestJ = new JSRQ(getContext(), "SaveRecurringPaymentGetRecurringPaymentList", data);

            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // A refusal shows the server's StatusText and unlocks the form so the user
                        // can correct it and retry.
                        if (response.getJSONObject("Status").getInt("StatusID") != 0) {
                            Helpers.StandardErrorMessage(getContext(), "Recurring Payment", response.getJSONObject("Status").getString("StatusText"));

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setUIEnabled(true);
                                }
                            });

                        } else {
                            final JSONArray pList = response.getJSONArray("PaymentList");

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(savedListener != null){
                                        savedListener.OnPaymentSaved(pList);
                                    }

                                    requestJ = null;

                                    ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Helpers.StandardErrorMessage(getContext(), "Recurring Payment", "Request failed, could not read important data object.");

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setUIEnabled(true);
                            }
                        });

                    } catch (Exception e) {
                        Helpers.StandardErrorMessage(getContext(), "Recurring Payment", "Request failed, an unknown error ocurred.");

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setUIEnabled(true);
                            }
                        });

                        e.printStackTrace();
                    }

                    // Cleared after any parsed reply, so another save can be attempted.
                    requestJ = null;
                }

                @Override
                public void onFailure(String errorCode, String errorText) {
                    Helpers.StandardErrorMessage(getContext(), "Recurring Payment", "Connection failed when attempting to save recurring payment information. Please try again.");

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setUIEnabled(true);
                        }
                    });

                    requestJ = null;
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fetches the payment, cards and students for paymentID. It fills the state fields in the
     * callback, then posts one runnable that renders the lists and sets the widgets. A refused or
     * unreadable reply, or a connection failure, shows an error and pops the screen.
     */
    private void loadDeets() {
        if(requestJ != null)
            return;

        try {
            final JSONObject data = new JSONObject();

            data.put("paymentID", paymentID);

            // The progress bar stays visible and the controls stay locked until the posted
            // runnable finishes applying the reply.
            progressBar.setVisibility(View.VISIBLE);

            setUIEnabled(false);

            requestJ = new JSRQ(getContext(), "GetRecurringPaymentDetail", data);

            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getJSONObject("Status").getInt("StatusID") != 0) {
                            Helpers.StandardErrorMessage(getContext(), "Recurring Payment", response.getJSONObject("Status").getString("StatusText"));

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                                }
                            });

                            return;
                        } else {

                            // The Payment object is read only for an existing payment; a new one
                            // keeps the defaults.
                            if (paymentID > 0) {
                                paymentInfo = response.getJSONObject("Payment");

                                cardID = paymentInfo.getLong("CardID");
                                cardTypeID = paymentInfo.getInt("CardTypeID");
                                String startDateString = paymentInfo.getString("StartDate");
                                String endDateString = paymentInfo.getString("EndDate");
                                canChangeStartDate = paymentInfo.getBoolean("CanChangeStartDate");

                                // Dates are parsed from month/day/year into epoch milliseconds in
                                // the default time zone.
                                SimpleDateFormat dateFormat =
                                        new SimpleDateFormat("MM/dd/yyyy");

                                if (startDateString.length() > 0) {
                                    Date startDateDate = dateFormat.parse(startDateString);
                                    if(startDateDate != null){
                                        startDate = startDateDate.getTime();
                                    }
                                }

                                // An empty EndDate gives endDate 0, which the UI step below turns
                                // into a checked No End Date.
                                if (endDateString.length() > 0) {
                                    Date endDateDate = dateFormat.parse(endDateString);
                                    if(endDateDate != null) {
                                        endDate = endDateDate.getTime();
                                    }
                                }else{
                                    endDate = 0;
                                }
                            }

                            // Obtain allowed types IDs, to be used later.
                            if(response.has("AllowedTypeIDs")) {
                                // The server's list replaces allowedTypes before the card filter
                                // below uses it.
                                JSONArray allowedTypeIDsArray = response.getJSONArray("AllowedTypeIDs");
                                allowedTypes = new int[allowedTypeIDsArray.length()];
                                for (int i = 0; i < allowedTypeIDsArray.length(); i++) {
                                    allowedTypes[i] = allowedTypeIDsArray.getInt(i);
                                }
                            }

                            // The payment's current card is always kept, even if its type is not
                            // allowed, so an existing payment still shows its card. Other cards
                            // are kept only if their CardTypeID is in allowedTypes. For example,
                            // with allowed types 1 and 2, a type 3 card is dropped unless it is
                            // the payment's card.
                            JSONArray cardList = response.getJSONArray("CardList");
                            if (cardList != null) {
                                cards = new ArrayList<JSONObject>();

                                for (int i = 0; i < cardList.length(); i++) {
                                    JSONObject card = cardList.getJSONObject(i);

                                    if(card.getLong("CardID") != cardID) {
                                        boolean proceed = false;

                                        for(int j = 0; j < allowedTypes.length; j++) {
                                            if (card.getInt("CardTypeID") == allowedTypes[j]) {
                                                proceed = true;

                                                break;
                                            }
                                        }

                                        if(proceed) {
                                            cards.add(card);
                                        }
                                    }else {
                                        cards.add(card);
                                    }
                                }
                            }

                            // Students are kept in server order; the row indexes in renderStudents
                            // depend on that order.
                            JSONArray studentList = response.getJSONArray("PatronList");
                            if (studentList != null) {
                                students = new ArrayList<JSONObject>();

                                for (int i = 0; i < studentList.length(); i++) {
                                    JSONObject student = studentList.getJSONObject(i);

                                    students.add(student);
                                }
                            }

                            // A new payment counts as active; an existing one takes Active from
                            // the server.
                            areCardsLinked = response.getBoolean("AnyLinked");
                            final boolean finalizedActive = (paymentInfo == null || paymentInfo.getBoolean("Active"));

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    renderCards();

                                    // A new payment hides the switch and starts today, so only
                                    // card, frequency and amounts remain to fill in.
                                    if (paymentID == 0) {
                                        enabledSwitch.setVisibility(View.INVISIBLE);
                                        startDate = new Date().getTime();
                                    }

                                    // The NoTouchy tag stays on through this whole block. Radio
                                    // listeners fired by setChecked call setEnabledSwitch, which
                                    // returns early while the tag is set, so they cannot override
                                    // the server's Active value.
                                    enabledSwitch.setTag("NoTouchy");
                                    enabledSwitch.setChecked(finalizedActive);

                                    try {
                                        if (paymentInfo != null) {

                                            frequencyID = paymentInfo.getInt("FrequencyID");

                                            // Checking a radio fires its listener, which sets
                                            // frequencyID to the same value; the low balance one
                                            // also renders students, which is repeated below.
                                            switch (frequencyID) {
                                                case 3:
                                                    monthlyButton.setChecked(true);
                                                    break;
                                                case 2:
                                                    everyTwoWeeksButton.setChecked(true);
                                                    break;
                                                case 1:
                                                    weeklyButton.setChecked(true);
                                                    break;
                                                default:
                                                    lowBalanceButton.setChecked(true);
                                                    break;
                                            }

                                            // The end date checkbox, button visibility and
                                            // noEndDate are set together here, because the
                                            // checkbox listener's own updates are then overwritten
                                            // with the same values.
                                            if(endDate == 0) {
                                                noEndDateCheckbox.setChecked(true);
                                                endDateButton.setVisibility(View.GONE);
                                                noEndDate = true;
                                            }else{
                                                noEndDateCheckbox.setChecked(false);
                                                endDateButton.setVisibility(View.VISIBLE);
                                                noEndDate = false;
                                            }
                                        } else {

                                            // A new payment starts with no frequency chosen, so
                                            // validateForm keeps Save off until a radio is picked.
                                            frequencyID = -1;
                                        }

                                    } catch (JSONException e) {
                                        Log.w("JSON", e.getLocalizedMessage());
                                    }

                                    // Rendered after frequencyID is final, so the low balance
                                    // layout matches the loaded frequency.
                                    renderStudents(frequencyID == 0);

                                    updateButtons();

                                    // The tag is cleared only after all widgets are set.
                                    // setUIEnabled then runs validateForm on the loaded state.
                                    enabledSwitch.setTag(null);
                                    progressBar.setVisibility(View.GONE);
                                    setUIEnabled(true);
                                }
                            });

                            // Set on the callback's thread as soon as the reply has been parsed,
                            // so a later onResume does not load again.
                            hasLoaded = true;
                        }
                    } catch (JSONException e) {
                        Helpers.StandardErrorMessage(getContext(), "Recurring Payment", "Request failed, could not read important data object.");

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                            }
                        });

                        return;
                    } catch (Exception e) {
                        Helpers.StandardErrorMessage(getContext(), "Recurring Payment", "Request failed, an unknown error ocurred.");
                        e.printStackTrace();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                            }
                        });

                        return;
                    }

                    // Reached only after a successful parse; the refusal and error branches above
                    // return before this line.
                    requestJ = null;
                }

                @Override
                public void onFailure(String errorCode, String errorText) {
                    Helpers.StandardErrorMessage(getContext(), "Recurring Payment", "Connection failed when attempting to retrieve recurring payment information. Please try again.");

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                        }
                    });

                    requestJ = null;
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Mastercard and online check each get their own icon; every other type gets the gray Visa
     * icon.
     */
    private int getCCResource(int ccType){
        switch (ccType){
            case CreditCardHelper.Mastercard:
                return R.drawable.ic_icon_mastercard_gray;
            case CreditCardHelper.OnlineCheck:
                return R.drawable.ic_icon_check;
            default:
                return R.drawable.ic_icon_visa_gray;
        }
    }

    @Override
    public String getNavTitle(){
        return "Recurring Payment";
    }

    /**
     * Receives the recurring payment list from the server after a save or a delete.
     */
    public interface OnPaymentSavedListener{
        void OnPaymentSaved(JSONArray recurringPaymentList);
    }
}
