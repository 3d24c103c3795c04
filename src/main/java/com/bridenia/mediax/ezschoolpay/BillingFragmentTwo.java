/*
 * Builds the billing screen: it loads saved payment methods and recurring payments from the server
 * with two JSRQ requests, splits the methods by card type into a credit list and a checking list,
 * and shows all three lists through the inner adapters. onResume starts a request only while its
 * data is still missing, and onStop kills any request still running; a non-null requestJ or
 * recurringJ means that request is in flight and blocks a second one. The labels, notes and
 * allowed card types stored from the responses are handed to CardInfoFragment and
 * RecurringPaymentFragment when they open. Their save callbacks send back a complete list, which
 * replaces the stored lists and adapters.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.BasicJSONListAdapter;
import com.bridenia.mediax.ezschoolpay.Helpers.CreditCardHelper;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapters and data lists live in fields rather than in the view, so when onCreateView runs again
 * it reattaches what was already loaded instead of starting with nothing.
 */
public class BillingFragmentTwo extends NavFragment  {


    ListView ccListView, checkListView, recurringListView;
    ProgressBar cardProgressView, checkProgressView, recurringProgressView;
    CCListAdapter ccListAdapter = null;
    CheckListAdapter checkListAdapter = null;
    RecurringPaymentAdapter recurringPaymentAdapter = null;
    Switch showDisabledSwitch;
    /**
     * Follows the show-disabled switch, and updateRecurringPaymentList reads it to choose between
     * the full list and the active list.
     */
    private boolean showDisabled = false;
    ImageButton recurringFilterButton;
    ViewGroup recurringPaymentFilterGroup;

    /**
     * Both stay null until the first card response or card callback arrives; onResume treats a
     * null cardList as not yet loaded. Entries whose CardTypeID is OnlineCheck go to chequeList,
     * and every other entry goes to cardList.
     */
    ArrayList<JSONObject> cardList = null;
    ArrayList<JSONObject> chequeList = null;

    /**
     * recurringListAll holds every payment, and recurringListActive holds only those whose
     * "Active" flag is true; a null recurringListAll makes onResume fetch again.
     */
    ArrayList<JSONObject> recurringListActive = null;
    ArrayList<JSONObject> recurringListAll = null;

    /**
     * Stays empty until a successful card response fills it from AllowedTypeIDs, and is passed to
     * every card and recurring-payment fragment this class opens.
     */
    int[] allowedCards = new int[0];
    /**
     * Set to true only when AllowedTypeIDs contains OnlineCheck; it controls whether the
     * add-checking button and the checking section are shown.
     */
    boolean allowsChecking = false;

    /**
     * The defaults here stay in use until a successful recurring-payment response replaces every
     * one of them with server text; the labels and notes are then copied into each
     * RecurringPaymentFragment before it is pushed.
     */
    String
        startDateNote = "",
        enrollmentNote = "",
        disableNote = "",
        lowBalanceNote = "",
        frequencyNote = "",
        convenienceFeeNote = "",
        monthlyLabel = "Monthly", weeklyLabel = "Weekly", everyTwoWeeksLabel = "Every Two Weeks", lowBalanceLabel = "Low Balance";

    /**
     * Becomes true only after a card response with StatusID 0, and onCreateView uses it to enable
     * the add buttons.
     */
    boolean hasLoaded = false;
    boolean hasLoadedRecurring = false;

    /**
     * Handles of the running requests, cleared in every callback path and in onStop.
     */
    JSRQ requestJ = null;
    JSRQ recurringJ = null;

    /**
     * Captured each time the view is created, and used to build adapters inside callbacks instead
     * of calling getContext there.
     */
    private Context initialContext = null;

    public BillingFragmentTwo() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_billing_two, container, false);

        initialContext = getContext();



        ccListView = ret.findViewById(R.id.billing_cc_list);
        checkListView = ret.findViewById(R.id.billing_cheque_list);
        recurringListView = ret.findViewById(R.id.billing_rp_list);

        cardProgressView = ret.findViewById(R.id.progress_bar_cc);
        checkProgressView = ret.findViewById(R.id.progress_bar_chequing);
        recurringProgressView = ret.findViewById(R.id.progress_bar_recurring);
        showDisabledSwitch = ret.findViewById(R.id.show_disabled_switch);
        recurringPaymentFilterGroup = ret.findViewById(R.id.recurring_filter_layout);
        recurringFilterButton = ret.findViewById(R.id.filter_button);
        // Each click flips the button's selected state, and the filter panel is visible only while
        // the button is selected.
        recurringFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recurringFilterButton.setSelected(!recurringFilterButton.isSelected());
                recurringPaymentFilterGroup.setVisibility(recurringFilterButton.isSelected() ? View.VISIBLE : View.GONE);
            }
        });
        // Swaps in a new adapter over the chosen list. If the lists have not loaded yet, nothing
        // is rebuilt here, but showDisabled is still updated so the later load picks the matching
        // list.
        showDisabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showDisabled = b;
                if(b) {
                    if(recurringListAll != null) {
                        recurringPaymentAdapter = new RecurringPaymentAdapter(BillingFragmentTwo.this.getContext(), -1, recurringListAll);
                        recurringListView.setAdapter(recurringPaymentAdapter);
                    }
                }
                else if(recurringListActive != null) {
                    recurringPaymentAdapter = new RecurringPaymentAdapter(BillingFragmentTwo.this.getContext(), -1, recurringListActive);
                    recurringListView.setAdapter(recurringPaymentAdapter);
                }
            }
        });
        // The panel starts hidden so it matches the filter button, which starts unselected.
        recurringPaymentFilterGroup.setVisibility(View.GONE);

        // An existing adapter means data survived from an earlier view of this fragment, so it is
        // reattached. Otherwise an empty adapter is set, so the list always has one.
        if(ccListAdapter != null){
            ccListView.setAdapter(ccListAdapter);
            ccListView.invalidate();
        }
        else {
            ccListAdapter = new CCListAdapter(getContext(), -1, new ArrayList<JSONObject>());
            ccListView.setAdapter(ccListAdapter);
        }

        if(checkListAdapter != null){
            checkListView.setAdapter(checkListAdapter);
            checkListView.invalidate();
        }
        else {
            checkListAdapter = new CheckListAdapter(getContext(), -1, new ArrayList<JSONObject>());
            checkListView.setAdapter(checkListAdapter);
        }

        if(recurringPaymentAdapter != null) {
            recurringListView.setAdapter(recurringPaymentAdapter);
            recurringListView.invalidate();
        }
        else {
            recurringPaymentAdapter = new RecurringPaymentAdapter(getContext(), -1, new ArrayList<JSONObject>());
            recurringListView.setAdapter(recurringPaymentAdapter);
        }

        Button creditButton = ret.findViewById(R.id.addCreditButton);
        creditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewCreditCard();
            }
        });
        // The add buttons stay disabled until the card list has loaded, because the child
        // fragments need allowedCards from that response.
        creditButton.setEnabled(hasLoaded);

        Button checkingButton = ret.findViewById(R.id.addCheckingButton);
        checkingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewChecking();
            }
        });
        checkingButton.setEnabled(hasLoaded);

        checkingButton.setVisibility(allowsChecking ? View.VISIBLE : View.GONE);

        // The checking section is hidden only when there are no checking accounts and checking is
        // not allowed. For example, chequeList null with allowsChecking false gives GONE, but one
        // stored account keeps it visible even when checking is not allowed.
        ret.findViewById(R.id.check_view).setVisibility((chequeList == null || chequeList.size() == 0) && !allowsChecking ? View.GONE : View.VISIBLE);

        Button recurringButton = ret.findViewById(R.id.add_recurring_button);
        recurringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewRecurring();
            }
        });

        // One listener serves both the credit list and the checking list. The clicked row's
        // CardTypeID decides isChecking, so a row from the checking list with type OnlineCheck
        // opens in checking mode.
        AdapterView.OnItemClickListener ccListListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                try {
                    JSONObject obj = (JSONObject) adapterView.getAdapter().getItem(pos);
                    if (obj != null) {
                        CardInfoFragment cif = new CardInfoFragment();
                        cif.setAllowedTypes(allowedCards);
                        cif.cardID = obj.getInt("CardID");
                        cif.isChecking = obj.getInt("CardTypeID") == CreditCardHelper.OnlineCheck;
                        cif.setCardChangedListener(new CardInfoFragment.CardChangedListener() {
                            @Override
                            public void CardDetailsChanged(JSONArray completeCardList) {
                                updateCardList(completeCardList);
                            }
                        });
                        ((MainActivity) getActivity()).pushToCurrentFragmentStack(cif);
                    }
                }
                catch (JSONException e)
                {
                    // A row missing CardID or CardTypeID is only logged, and no fragment opens.
                    Log.e("JSNO", e.getLocalizedMessage());
                }
            }
        };
        ccListView.setOnItemClickListener(ccListListener);
        checkListView.setOnItemClickListener(ccListListener);

        // Opens the clicked payment with the labels and notes from the last recurring response.
        // enrollmentNote fills both extraNote and textEnrollmentNote, and the callback replaces
        // the recurring lists with the saved result.
        recurringListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                try {
                    JSONObject obj = (JSONObject) adapterView.getAdapter().getItem(pos);
                    if (obj != null) {
                        RecurringPaymentFragment rpf = new RecurringPaymentFragment();
                        rpf.setAllowedTypes(allowedCards);
                        rpf.SetOnPaymentSavedListener(new RecurringPaymentFragment.OnPaymentSavedListener() {
                            @Override
                            public void OnPaymentSaved(JSONArray paymentList) {
                                updateRecurringPaymentList(paymentList);
                            }
                        });
                        rpf.monthlyName = monthlyLabel;
                        rpf.everyTwoWeeksName = everyTwoWeeksLabel;
                        rpf.weeklyName = weeklyLabel;
                        rpf.extraNote = enrollmentNote;
                        rpf.convenienceFeeNote = convenienceFeeNote;
                        rpf.lowBalanceNote = lowBalanceNote;
                        rpf.frequencyNote = frequencyNote;
                        rpf.textEnrollmentNote = enrollmentNote;
                        rpf.textDisable = disableNote;
                        rpf.paymentID = obj.getInt("PaymentID");
                        ((MainActivity) getActivity()).pushToCurrentFragmentStack(rpf);
                    }
                }
                catch (JSONException e)
                {
                    Log.e("JSNO", e.getLocalizedMessage());
                }
            }
        });

        return ret;
    }

    /**
     * Rebuilds both lists from the complete list sent back by CardInfoFragment, splitting by
     * CardTypeID exactly as getCardList does. The new adapters are stored in the fields, and
     * onCreateView attaches whatever adapters the fields hold when the view is next created. A
     * null argument keeps the previous lists.
     */
    private void updateCardList(JSONArray completeCardList) {
        try {
            if (completeCardList != null) {
                cardList = new ArrayList<JSONObject>();
                chequeList = new ArrayList<JSONObject>();
                for (int i = 0; i < completeCardList.length(); i++) {
                    JSONObject tempCard = completeCardList.getJSONObject(i);
                    if (tempCard.getInt("CardTypeID") == CreditCardHelper.OnlineCheck) {
                        chequeList.add(tempCard);
                    } else {
                        cardList.add(tempCard);
                    }
                }
            }
        }catch(JSONException e){
            // The lists were replaced before the loop, so a bad entry at index 2 leaves the
            // entries at indexes 0 and 1 in place and drops the rest.
            Log.e("JSON", e.getLocalizedMessage());
        }
        ccListAdapter = new CCListAdapter(initialContext, -1, cardList);
        checkListAdapter = new CheckListAdapter(initialContext, -1, chequeList);
        ccListAdapter.notifyDataSetChanged();
        checkListAdapter.notifyDataSetChanged();
    }

    /**
     * Each entry gets its own try block, so one bad entry is skipped and the others are kept. An
     * entry missing "Active" throws before either add and appears in neither list.
     */
    private void updateRecurringPaymentList(JSONArray paymentList) {
        if (paymentList != null) {
            recurringListAll = new ArrayList<JSONObject>();
            recurringListActive = new ArrayList<JSONObject>();

            for (int i = 0; i < paymentList.length(); i++) {

                JSONObject obj;
                try {
                    obj = paymentList.getJSONObject(i);
                    if (obj.getBoolean("Active")) {
                        recurringListActive.add(obj);
                    }
                    recurringListAll.add(obj);
                }
                catch (JSONException e)
                {
                    Log.w("JSON", e.getLocalizedMessage());
                }
            }
        }

        // recurringListView is null after onDestroyView, so the adapter is only stored then, and
        // onCreateView attaches it later.
        recurringPaymentAdapter = new RecurringPaymentAdapter(initialContext, -1, showDisabled ? recurringListAll : recurringListActive);
        if(recurringListView != null)
            recurringListView.setAdapter(recurringPaymentAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The card list is fetched only when nothing has loaded yet. The recurring list is fetched
        // whenever recurringListAll is still null, so a load that onStop cut short starts again on
        // resume.
        if(!hasLoaded && cardList == null) getCardList();
        if(recurringListAll == null) getRecurringPaymentList();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Killing and clearing the handles lets the null checks in the two get methods accept a
        // new request on the next onResume.
        if (recurringJ != null) {
            recurringJ.kill();
            recurringJ = null;
        }
        if (requestJ != null) {
            requestJ.kill();
            requestJ = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Callbacks check this field for null, so they skip touching a list whose view is gone.
        recurringListView = null;
    }

    /**
     * Opens a blank card form: no cardID is set, unlike a list click, and a save updates the lists
     * through updateCardList.
     */
    public void startNewCreditCard(){
        CardInfoFragment cif = new CardInfoFragment();
        cif.setAllowedTypes(allowedCards);
        cif.setCardChangedListener(new CardInfoFragment.CardChangedListener() {
            @Override
            public void CardDetailsChanged(JSONArray completeCardList) {
                updateCardList(completeCardList);
            }
        });
        ((MainActivity)getActivity()).pushToCurrentFragmentStack(cif);
    }

    /**
     * Same as startNewCreditCard, but isChecking is set to true so the form opens in checking
     * mode.
     */
    public void startNewChecking(){
        CardInfoFragment cif = new CardInfoFragment();
        cif.isChecking = true;
        cif.setCardChangedListener(new CardInfoFragment.CardChangedListener() {
            @Override
            public void CardDetailsChanged(JSONArray completeCardList) {
                updateCardList(completeCardList);
            }
        });
        ((MainActivity)getActivity()).pushToCurrentFragmentStack(cif);
    }

    /**
     * Sets up the fragment exactly like a click on a recurring row, except that no paymentID is
     * assigned.
     */
    public void startNewRecurring(){
        RecurringPaymentFragment rpf = new RecurringPaymentFragment();
        rpf.setAllowedTypes(allowedCards);
        rpf.SetOnPaymentSavedListener(new RecurringPaymentFragment.OnPaymentSavedListener() {
            @Override
            public void OnPaymentSaved(JSONArray paymentList) {
                updateRecurringPaymentList(paymentList);
            }
        });
        rpf.monthlyName = monthlyLabel;
        rpf.everyTwoWeeksName = everyTwoWeeksLabel;
        rpf.weeklyName = weeklyLabel;
        rpf.extraNote = enrollmentNote;
        rpf.convenienceFeeNote = convenienceFeeNote;
        rpf.lowBalanceNote = lowBalanceNote;
        rpf.frequencyNote = frequencyNote;
        rpf.textEnrollmentNote = enrollmentNote;
        rpf.textDisable = disableNote;
        ((MainActivity)getActivity()).pushToCurrentFragmentStack(rpf);
    }


    /**
     * Loads saved payment methods and allowed card types. It returns at once while a request is
     * running. StatusID 0 marks success, and every outcome hides the progress bars and clears
     * requestJ.
     */
    private void getCardList(){

        if(requestJ != null)
            return;
        try {
            // The request body is JSON parsed from a string resource. A parse error falls to the
            // outer catch before the progress bars or requestJ change.
            JSONObject obj = new JSONObject(getString(R.string.request_student_list));
            checkProgressView.setVisibility(View.VISIBLE);
            cardProgressView.setVisibility(View.VISIBLE);
            requestJ = new JSRQ(getContext(), "GetCardList", obj);
            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject jsonObj) {
                    try {
                        JSONObject status = jsonObj.getJSONObject("Status");
                        if (status.getInt("StatusID") == 0) {
                            JSONArray cards = jsonObj.getJSONArray("CardList");
                            JSONArray allowed = jsonObj.getJSONArray("AllowedTypeIDs");
                            if (cards != null) {
                                cardList = new ArrayList<JSONObject>();
                                chequeList = new ArrayList<JSONObject>();
                                for (int i = 0; i < cards.length(); i++) {
                                    JSONObject tempCard = cards.getJSONObject(i);
                                    if (tempCard.getInt("CardTypeID") == CreditCardHelper.OnlineCheck) {
                                        chequeList.add(tempCard);
                                    }
                                    else {
                                        cardList.add(tempCard);
                                    }
                                }
                            }
                            if(allowed != null){
                                // Reset before scanning so that a response without OnlineCheck
                                // clears an earlier true. For example, AllowedTypeIDs holding a
                                // card type plus OnlineCheck gives a two-element allowedCards and
                                // allowsChecking true.
                                allowsChecking = false;
                                allowedCards = new int[allowed.length()];
                                for (int i = 0; i < allowed.length(); i++) {
                                    allowedCards[i] = allowed.getInt(i);
                                    if(allowedCards[i] == CreditCardHelper.OnlineCheck)
                                        allowsChecking = true;
                                }
                            }
                            // The adapters are built here, and all widget changes go through
                            // runOnUiThread, so they run on the main thread whichever thread
                            // delivers onSuccess.
                            ccListAdapter = new CCListAdapter(initialContext, -1, cardList);
                            checkListAdapter = new CheckListAdapter(initialContext, -1, chequeList);


                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ccListView.setAdapter(ccListAdapter);
                                    checkListView.setAdapter(checkListAdapter);
                                    // getView is null once the view is destroyed, so the buttons
                                    // are updated only while the view exists; onCreateView sets
                                    // them from hasLoaded and allowsChecking when the view is
                                    // created again.
                                    View ret = getView();
                                    if (ret != null) {
                                        ret.findViewById(R.id.addCreditButton).setEnabled(true);
                                        ret.findViewById(R.id.addCheckingButton).setEnabled(true);
                                        ret.findViewById(R.id.addCheckingButton).setVisibility(allowsChecking ? View.VISIBLE : View.GONE);
                                        ret.findViewById(R.id.check_view).setVisibility(chequeList.size() == 0 && !allowsChecking ? View.GONE : View.VISIBLE);
                                    }
                                }
                            });
                            // Set only on this success branch, so after an error or a failed
                            // status, a later onResume asks again.
                            hasLoaded = true;
                        }
                        else {
                            // A non-zero StatusID shows the server's own StatusText.
                            Helpers.StandardErrorMessage(getContext(), "Billing", status.getString("StatusText"));
                        }
                    } catch (JSONException e) {
                        // A missing key, such as CardList or AllowedTypeIDs, lands here. Lists
                        // already replaced before the failure keep whatever was added.
                        Helpers.StandardErrorMessage(getContext(), "Billing", "Request failed, could not read important data object.");
                    }
                    catch (Exception e){
                        Helpers.StandardErrorMessage(getContext(), "Billing", "Request failed, an unknown error ocurred.");
                        e.printStackTrace();
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkProgressView.setVisibility(View.GONE);
                            cardProgressView.setVisibility(View.GONE);
                        }
                    });
                    // Cleared after both the success and error branches so another request can
                    // start.
                    requestJ = null;
                }

                @Override
                public void onFailure(String message, String responseString) {
                    // A transport failure shows a fixed message. The lists and hasLoaded are left
                    // unchanged, so the next onResume retries.
                    Helpers.StandardErrorMessage(getContext(), "Billing", "Connection failed when attempting to retrieve billing information. Please try again.");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkProgressView.setVisibility(View.GONE);
                            cardProgressView.setVisibility(View.GONE);
                        }
                    });
                    requestJ = null;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads recurring payments together with the server's labels and notes. It returns at once
     * while a request is running.
     */
    private void getRecurringPaymentList(){

        if(recurringJ != null)
            return;
        try {

            JSONObject obj = new JSONObject();
            // Disabled payments are always requested, and the active/all split is done here, so
            // the switch can flip without a new request.
            obj.put("showDisabled", true);

            recurringProgressView.setVisibility(View.VISIBLE);
            recurringJ = new JSRQ(getContext(), "GetRecurringPaymentList", obj);
            recurringJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject jsonObj) {
                    try {
                        JSONObject status = jsonObj.getJSONObject("Status");
                        if (status.getInt("StatusID") == 0) {
                            JSONArray paymentData = jsonObj.getJSONArray("PaymentList");
                            // Each getString throws when its key is absent, so one missing note
                            // makes the whole response count as unreadable and leaves the lists
                            // unchanged.
                            startDateNote = jsonObj.getString("StartDateNote");
                            enrollmentNote = jsonObj.getString("EnrollmentNote");
                            disableNote = jsonObj.getString("DisableNote");
                            lowBalanceNote = jsonObj.getString("LowBalanceNote");
                            frequencyNote = jsonObj.getString("FrequencyNote");
                            monthlyLabel = jsonObj.getString("MonthlyLabel");
                            weeklyLabel = jsonObj.getString("WeeklyLabel");
                            everyTwoWeeksLabel = jsonObj.getString("EveryTwoWeeksLabel");
                            lowBalanceLabel = jsonObj.getString("LowBalanceLabel");
                            convenienceFeeNote= jsonObj.getString("ConvenienceFeeNote");

                            if (paymentData != null) {
                                recurringListAll = new ArrayList<JSONObject>();
                                recurringListActive = new ArrayList<JSONObject>();

                                for (int i = 0; i < paymentData.length(); i++) {

                                    JSONObject tempRP = paymentData.getJSONObject(i);
                                    // Unlike updateRecurringPaymentList, one entry missing
                                    // "Active" aborts the whole loop, leaving only the entries
                                    // before it in both lists.
                                    if(tempRP.getBoolean("Active"))
                                        recurringListActive.add(tempRP);
                                    recurringListAll.add(tempRP);
                                }
                            }
                            // Reads the switch directly, while updateRecurringPaymentList reads
                            // showDisabled; the switch listener keeps the two equal.
                            recurringPaymentAdapter = new RecurringPaymentAdapter(getContext(), -1, showDisabledSwitch.isChecked() ? recurringListAll : recurringListActive);


                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(recurringListView != null) {
                                        recurringListView.setAdapter(recurringPaymentAdapter);
                                    }
                                }
                            });
                        }
                        else {
                            Helpers.StandardErrorMessage(getContext(), "Recurring Payments", status.getString("StatusText"));
                        }
                    } catch (JSONException e) {
                        Helpers.StandardErrorMessage(getContext(), "Recurring Payments", "Request failed, could not read important data object.");

                    }
                    catch (Exception e){
                        Helpers.StandardErrorMessage(getContext(), "Recurring Payments", "Request failed, an unknown error ocurred.");
                        e.printStackTrace();
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recurringProgressView.setVisibility(View.GONE);
                        }
                    });
                    // Cleared after both branches so the next onResume may fetch again if
                    // recurringListAll is still null.
                    recurringJ = null;
                }

                @Override
                public void onFailure(String message, String responseString) {
                    Helpers.StandardErrorMessage(getContext(), "Recurring Payments", "Connection failed when attempting to retrieve recurring payment information. Please try again.");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recurringProgressView.setVisibility(View.GONE);
                        }
                    });
                    recurringJ = null;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one saved credit card per row: its name, a logo chosen by CardTypeID, and a
     * highlighted container when IsPrimary is true. jsonObjects and context are inherited from
     * BasicJSONListAdapter.
     */
    private class CCListAdapter extends BasicJSONListAdapter
    {

        CCListAdapter(Context context, int resource, ArrayList<JSONObject> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject row = jsonObjects.get(position);
            int cardTypeID = 0;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // The inflater is looked up only when no recycled view is passed in.
                convertView = ((LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_billing_card, parent, false);
            }

            final TextView cardName = convertView.findViewById(R.id.creditCardName);
            final ImageView cardLogo = convertView.findViewById(R.id.creditCardLogo);

            // The default name is shown when CardName is missing. The exception also skips the
            // CardTypeID and IsPrimary reads, so cardTypeID stays 0 for the logo lookup.
            String cardNameValue = "Unnamed Credit Card";
            try {
                cardNameValue = row.getString("CardName");
                cardTypeID = row.getInt("CardTypeID");
                convertView.findViewById(R.id.pay_container).setSelected(row.getBoolean("IsPrimary"));
            }catch(JSONException e){
                Log.w("JSON", "Error getting data from card info.");
            }

            cardLogo.setImageResource(getCCResource(cardTypeID));
            cardName.setText(cardNameValue);

            return convertView;
        }

        /**
         * Maps a card type to its logo. Any type not listed, including 0, gets the Visa icon.
         */
        private int getCCResource(int cardType){
            switch(cardType){
                case CreditCardHelper.Mastercard:
                    return R.drawable.ic_icon_mastercard_gray;
                case CreditCardHelper.American_Express:
                    return R.drawable.ic_amex;
                case CreditCardHelper.Discover:
                    return R.drawable.ic_discover;
                case CreditCardHelper.OnlineCheck:
                    return R.drawable.ic_icon_check;
            }

            return R.drawable.ic_icon_visa_gray;
        }
    }

    /**
     * Draws checking accounts with the same row layout as cards, but the logo is always the check
     * icon, whatever the type.
     */
    private class CheckListAdapter extends BasicJSONListAdapter
    {

        CheckListAdapter(Context context, int resource, ArrayList<JSONObject> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject row = jsonObjects.get(position);
            int cardTypeID = 0;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_billing_card, parent, false);
            }

            final TextView cardName = convertView.findViewById(R.id.creditCardName);
            final ImageView cardLogo = convertView.findViewById(R.id.creditCardLogo);

            String cardNameValue = "Unnamed Checking Account";
            try {
                cardNameValue = row.getString("CardName");
                cardTypeID = row.getInt("CardTypeID");
            }catch(JSONException e){
                Log.w("JSON", "Error getting data from card info.");
            }

            cardLogo.setImageResource(R.drawable.ic_icon_check);
            cardName.setText(cardNameValue);

            return convertView;
        }
    }

    /**
     * Draws one recurring payment per row: card name, start date as sent by the server, frequency
     * text, enabled state and card logo.
     */
    private class RecurringPaymentAdapter extends BasicJSONListAdapter
    {

        RecurringPaymentAdapter(Context context, int resource, ArrayList<JSONObject> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject row = jsonObjects.get(position);
            int cardTypeID = 0;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_billing_recurring, parent, false);
            }

            final TextView cardName = convertView.findViewById(R.id.card_name_text);
            final TextView cardStartDate = convertView.findViewById(R.id.date_text);
            final TextView cardState = convertView.findViewById(R.id.status_text);
            final ImageView cardLogo = convertView.findViewById(R.id.creditCardLogo);
            final TextView cardFrequency = convertView.findViewById(R.id.type_text);

            try {
                cardName.setText(row.getString("CardName"));
                cardStartDate.setText(row.getString("StartDate"));
                cardTypeID = row.getInt("CardTypeID");
                // The frequency text is fixed here rather than taken from the server labels. IDs
                // 1, 2 and 3 map to weekly, every two weeks and monthly, and any other ID, such as
                // 4 or 0, shows "Low Balance".
                switch(row.getInt("FrequencyID")){
                    case 1:
                        cardFrequency.setText("Weekly");
                        break;
                    case 2:
                        cardFrequency.setText("Every Two Weeks");
                        break;
                    case 3:
                        cardFrequency.setText("Monthly");
                        break;
                    default:
                        cardFrequency.setText("Low Balance");
                        break;
                }

                // Active rows use the accent color and inactive rows the error color. A missing
                // key stops the try block early, so a recycled row can keep text from an earlier
                // payment.
                if(row.getBoolean("Active")) {
                    cardState.setText("Enabled");
                    cardState.setTextColor(getResources().getColor(R.color.colorAccent));
                }
                else {
                    cardState.setText("Disabled");
                    cardState.setTextColor(getResources().getColor(R.color.colorTextError));
                }
            }catch(JSONException e){
                Log.w("JSON", "Error getting data from card info.");
            }

            cardLogo.setImageResource(getCCResource(cardTypeID));

            return convertView;
        }

        /**
         * Only Mastercard and OnlineCheck have their own icon here. Every other type, including
         * American Express and Discover, gets the Visa icon.
         */
        private int getCCResource(int cardType){
            switch(cardType){
                case CreditCardHelper.Mastercard:
                    return R.drawable.ic_icon_mastercard_gray;
                case CreditCardHelper.OnlineCheck:
                    return R.drawable.ic_icon_check;
            }

            return R.drawable.ic_icon_visa_gray;
        }
    }

    /**
     * Every menu item is reported as handled, but only billing_history opens a screen, pushing a
     * new BillingHistoryFragment onto the current stack.
     */
    @Override
    public boolean menuItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.billing_history){
            BillingHistoryFragment bhf = new BillingHistoryFragment();
            ((MainActivity)getActivity()).pushToCurrentFragmentStack(bhf);
        }
        return true;
    }

    @Override
    public int getMenuLayout() {
        return R.menu.billing_options;
    }

    @Override
    public String getNavTitle() {
        return "Billing Info";
    }
}
