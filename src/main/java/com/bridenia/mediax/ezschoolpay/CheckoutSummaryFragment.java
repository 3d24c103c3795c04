/*
 * Shows a checkout summary of a flattened cart list, the chosen card, an optional shipping address
 * and an optional fee row, then submits the order and follows it to a final state. The host sets
 * the public card, address and fee fields and calls setCartDetails before the view is built,
 * because onCreateView and renderStoreItems read them at once. Pressing save sends a "Checkout"
 * request. A slow or pending answer starts a loop of 5-second waits and "StatusCheck" requests,
 * capped by numberOfTimeouts. refreshJ holds the request in flight and blocks a second one, and
 * hasCheckedOut decides whether a rebuilt view shows the thank-you panel or the buttons.
 */
package com.bridenia.mediax.ezschoolpay;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.CreditCardHelper;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutSummaryFragment extends NavFragment {

    /**
     * Android recreates fragments through a public no-argument constructor, so state comes in
     * through the fields and setCartDetails instead.
     */
    public CheckoutSummaryFragment() {
    }

    /**
     * Must be set before the view is created; its "CardTypeID", "CardName" and "CardID" entries
     * are read for display and for every request.
     */
    public JSONObject cardInfo = null;
    /**
     * Null means no shipping, which hides the shipping view and sends address ID 0.
     */
    public JSONObject addressInfo = null;
    /**
     * Must be set before setCartDetails, which folds it into cartTotal; it is also listed as its
     * own row.
     */
    public double convenienceFee = 0.0;
    public String feeLabelText = "Convenience Fee";
    /**
     * Subtotal plus fee, shown without a currency sign and sent as GrandTotalAmount.
     */
    private double cartTotal = 0.0;
    private int totalQuantity = 0;
    private long addressID = 0;
    /**
     * Survives view rebuilds, so returning to this screen after approval shows the thank-you panel
     * again.
     */
    private boolean hasCheckedOut = false;
    /**
     * Counts status checks since the last checkout press; the third one ends polling.
     */
    private int numberOfTimeouts = 0;

    private ViewGroup storeItemsViewGroup;

    /**
     * Items from every group in one list, rebuilt by each setCartDetails call.
     */
    private ArrayList<JSONObject> cartArray;

    /**
     * Non-null exactly while a Checkout or StatusCheck request is outstanding; checkout and the
     * 20-second message both test it.
     */
    private JSRQ refreshJ = null;

    private View loadingView;
    private View buttonsView;
    private View thankYouView;
    private Button doneButton;
    private TextView timeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_checkout_summary, container, false);

        // Any missing JSON key stops the rest of this block. The listeners below are still wired,
        // and addressID keeps its earlier value if the exception comes before the address branch.
        try {
            ((TextView)view.findViewById(R.id.purchase_amount_text)).setText(String.format(Locale.getDefault(),"%.2f", cartTotal));

            ((TextView)view.findViewById(R.id.credit_card_type_text)).setText(getCCType(cardInfo.getInt("CardTypeID")));
            ((TextView)view.findViewById(R.id.credit_card_name_text)).setText(cardInfo.getString("CardName"));

            // Only show a shipping address when one was provided
            if (addressInfo != null){

                ((TextView)view.findViewById(R.id.address_text)).setText(addressInfo.getString("AddressText") + ", " + addressInfo.getString("CityStateZip"));
                // Stored for the Checkout request as ShippingAddressID.
                addressID = addressInfo.getLong("AddressID");

            }else{

                // make the shipping view invisible
                view.findViewById(R.id.shipping_view).setVisibility(View.GONE);
                addressID = 0;

            }

        } catch (JSONException e) {
            Log.w("JSON", e.getLocalizedMessage());
        }

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
            }
        });

        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                checkout();

            }
        });

        thankYouView = view.findViewById(R.id.thankyou_layout);
        buttonsView = view.findViewById(R.id.buttons_view);
        doneButton = view.findViewById(R.id.done_button);
        loadingView = view.findViewById(R.id.progress);
        timeText = view.findViewById(R.id.timeText);

        // The spinner starts hidden, and hasCheckedOut picks which of the two end states this
        // fresh view shows.
        loadingView.setVisibility(View.GONE);
        if (hasCheckedOut){
            doneButton.setVisibility(View.VISIBLE);
            thankYouView.setVisibility(View.VISIBLE);
            buttonsView.setVisibility(View.GONE);
        }else {
            doneButton.setVisibility(View.GONE);
            thankYouView.setVisibility(View.GONE);
            buttonsView.setVisibility(View.VISIBLE);
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).defaultPopToRootOnCurrentStack();
            }
        });

        storeItemsViewGroup = view.findViewById(R.id.items_group_view);

        // cartArray must already exist here; renderStoreItems loops over it without a null check.
        renderStoreItems();

        return view;
    }

    /**
     * Rebuilds the item list from cartArray, one inflated list_purchase row per item and then the
     * fee row. Clearing first keeps a second call from doubling the rows.
     */
    private void renderStoreItems(){

        storeItemsViewGroup.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for(int i = 0; i < cartArray.size(); i++){

            try {

                TextView purchaseText;
                TextView purchaseAmount;
                // Inflated with attachToRoot false so the row gets the group's layout params but
                // is added only after its texts are set.
                View item = inflater.inflate(R.layout.list_purchase, storeItemsViewGroup, false);

                purchaseText = item.findViewById(R.id.purchase_text);
                purchaseAmount = item.findViewById(R.id.purchase_amount_text);

                JSONObject cartItem = cartArray.get(i);
                double priceValue = cartItem.getDouble("Price");
                String labelText = cartItem.getString("ItemName");
                // Uses the device locale, so 4.5 shows as "$4.50" or "$4,50" depending on its
                // decimal separator.
                String priceText = String.format(Locale.getDefault(),"$%.2f", priceValue);

                purchaseText.setText(labelText);
                purchaseAmount.setText(priceText);

                storeItemsViewGroup.addView(item);

            } catch (JSONException e) {

                // An item missing "Price" or "ItemName" is skipped, and the remaining items are
                // still listed.
                Log.w("JSON", e.getLocalizedMessage());

            }

        }

        // Add the fee row, only if the convenience fee is over 0
        if (convenienceFee > 0.000001) {

            TextView purchaseText;
            TextView purchaseAmount;
            View item = inflater.inflate(R.layout.list_purchase, storeItemsViewGroup, false);

            purchaseText = item.findViewById(R.id.purchase_text);
            purchaseAmount = item.findViewById(R.id.purchase_amount_text);

            // feeLabelText is public, so the host can rename the row before the view is built.
            String labelText = feeLabelText;
            String priceText = String.format(Locale.getDefault(),"$%.2f", convenienceFee);

            purchaseText.setText(labelText);
            purchaseAmount.setText(priceText);

            storeItemsViewGroup.addView(item);

        }
    }

    /**
     * Clears or creates cartArray, then walks CartGroupList and appends each group's CartItemList
     * entries in order, so two groups of 2 and 3 items give 5 rows. It also sets cartTotal and
     * totalQuantity for the request.
     */
    public void setCartDetails(JSONObject cartDetails) {

        if (cartArray != null){

            cartArray.clear();

        }else{

            cartArray = new ArrayList<>();

        }

        try {
            JSONArray groupList = cartDetails.getJSONArray("CartGroupList");
            // With a subtotal of 25.00 and a fee of 1.50 the total is 26.50; a fee assigned after
            // this call is not included.
            cartTotal = cartDetails.getDouble("SubtotalAmount") + convenienceFee;
            totalQuantity = cartDetails.getInt("TotalQuantity");

            for (int i = 0; i < groupList.length(); i++){
                JSONObject group = groupList.getJSONObject(i);
                JSONArray cartItemList = group.getJSONArray("CartItemList");
                for (int j = 0; j < cartItemList.length(); j++){

                    JSONObject cartItem = cartItemList.getJSONObject(j);
                    // Writes into the item objects taken from cartDetails, so the caller's JSON
                    // gains a GroupName key too.
                    cartItem.put("GroupName", group.getString("GroupHeaderText"));
                    cartArray.add(cartItem);

                }
            }

        } catch (JSONException e) {

            // An exception here leaves cartArray holding only the items added before the bad
            // entry.
            Log.w("JSON", e.getLocalizedMessage());

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Killed only when the fragment is destroyed: a screen that merely stops, as when the app
        // goes to the background, still gets the checkout's answer and shows it on return, since
        // nothing would start the checkout again. Clearing refreshJ here also keeps the delayed
        // 20-second message from showing after the fragment is gone.
        if (refreshJ != null){

            refreshJ.kill();
            refreshJ = null;

        }

    }

    /**
     * Sends one Checkout request and routes its answer. Approval sets hasCheckedOut. A decline or
     * error raises cartRequiresRefresh and shows a message. StatusID 7 or a "timeout" failure
     * hands off to the status-check loop with the spinner left up.
     */
    private void checkout(){

        // A second tap while a request is in flight is ignored.
        if (refreshJ != null){

            return;

        }

        // Each new checkout gets the full allowance of status checks.
        numberOfTimeouts = 0;

        try {

            JSONObject sendRequest = new JSONObject();
            JSONObject checkoutRequest = new JSONObject();

            checkoutRequest.put("CardID", cardInfo.getInt("CardID"));
            checkoutRequest.put("TotalQuantity", totalQuantity);
            checkoutRequest.put("GrandTotalAmount", cartTotal);
            checkoutRequest.put("ShippingAddressID", addressID);

            sendRequest.put("checkoutRequest", checkoutRequest);

            loadingView.setVisibility(View.VISIBLE);
            buttonsView.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);

            // Handler() binds to the calling thread's looper, which here is the UI thread that ran
            // the click listener.
            Handler customHandler = new Handler();
            customHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // After 20 seconds the hint shows only if nothing has been approved and a
                    // request is still outstanding.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checkout after 20 seconds has a longer than normal wait time.
                                if (hasCheckedOut == false && refreshJ != null) {

                                    timeText.setVisibility(View.VISIBLE);
                                    timeText.setText("Checkout is taking longer than normal. Don't worry we are working on it!");

                                }


                            }
                        });

                    }

                }

            }, 20000);

            // Assigned before doRequest, so the guard above already blocks a second tap while the
            // request runs.
            refreshJ = new JSRQ(getContext(),"Checkout",sendRequest);
            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {

                    try {
                        JSONObject status = response.getJSONObject("Status");
                        if (status.getInt("StatusID") == 0){

                            //success
                            if (response.getBoolean("IsApproved")){

                                // Set before the UI runnables run, so the final visibility block
                                // below sees it.
                                hasCheckedOut = true;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        saveNewCartNumber(0);

                                    }
                                });


                            }else {

                                // Disable save button
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (getView() != null) {
                                            // After a decline, disabling save keeps this screen
                                            // from submitting the same order again.
                                            getView().findViewById(R.id.save_button).setEnabled(false);
                                        }

                                    }
                                });

                                // cartRequiresRefresh is inherited and only ever set to true in
                                // this class.
                                cartRequiresRefresh = true;

                                // displays the error to the user
                                Helpers.StandardErrorMessage(getContext(), response.getString("TitleLabel"), response.getString("MessageLabel"));

                            }

                        }else if (status.getInt("StatusID") == 7){

                            // wait 5 seconds then call timeout
                            refreshJ = null;
                            // Returning early skips the final block, so the spinner stays up while
                            // the status checks run.
                            waitRunTimeout();
                            return;

                        }else{

                            cartRequiresRefresh = true;

                            Helpers.StandardErrorMessage(getContext(), "Checkout Error", response.getJSONObject("Status").getString("StatusText"));

                        }

                    } catch (JSONException ex) {

                        cartRequiresRefresh = true;

                        Helpers.StandardErrorMessage(getContext(), "Checkout Error", "Failed to complete request, could not read important data object from payment list.");

                    }catch (Exception e){

                        cartRequiresRefresh = true;

                        Helpers.StandardErrorMessage(getContext(), "Checkout Error", "Failed to complete patron request, an unknown error occurred.");

                    }

                    // Cleared before the UI update so another checkout can start and the 20-second
                    // hint no longer applies.
                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            loadingView.setVisibility(View.GONE);
                            timeText.setVisibility(View.GONE);

                            if (hasCheckedOut == true){

                                thankYouView.setVisibility(View.VISIBLE);
                                buttonsView.setVisibility(View.GONE);
                                doneButton.setVisibility(View.VISIBLE);

                            }else{

                                thankYouView.setVisibility(View.GONE);
                                buttonsView.setVisibility(View.VISIBLE);
                                doneButton.setVisibility(View.GONE);

                            }

                        }
                    });

                }

                @Override
                public void onFailure(String errorString, String title) {

                    refreshJ = null;

                    // A "timeout" failure title is treated like StatusID 7 and starts the
                    // status-check loop; any other failure shows a connection error.
                    if (title != null && title.equals("timeout")){

                        waitRunTimeout();

                    }else {

                        // display error to user
                        Helpers.StandardErrorMessage(getContext(), "Checkout Error", "Failed to complete request due to a connection error.");

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                loadingView.setVisibility(View.GONE);

                                if (hasCheckedOut == true){

                                    thankYouView.setVisibility(View.VISIBLE);
                                    buttonsView.setVisibility(View.GONE);

                                }else{

                                    thankYouView.setVisibility(View.GONE);
                                    buttonsView.setVisibility(View.VISIBLE);

                                }

                            }
                        });

                    }

                }
            });

        } catch (Exception e) {

            // Clearing refreshJ lets the save button try again after a request that could not be
            // built or started.
            e.printStackTrace();
            refreshJ = null;

        }

    }

    /**
     * Posts checkTimeout 5 seconds later. The Handler is created inside runOnUiThread so it binds
     * to the main looper, even when the caller is a request callback.
     */
    private void waitRunTimeout() {
        // run timeout
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // wait 5 seconds
                Handler customHandler = new Handler();
                customHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The fragment may be detached by the time the 5 seconds pass.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                checkTimeout();

                            }
                        });

                    }

                }, 5000);

            }
        });

    }

    /**
     * Each call counts one status check. With failures or StatusID 7 every time, the first call
     * shows the "longer than normal" text, the second shows "Verifying checkout...", and the third
     * skips the request, restores the buttons, shows the error and opens history.
     */
    private void checkTimeout(){

        numberOfTimeouts++;

        if (numberOfTimeouts > 2){

            loadingView.setVisibility(View.GONE);
            thankYouView.setVisibility(View.GONE);
            buttonsView.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);

            // display error message to user
            Helpers.StandardErrorMessage(getContext(), "Checkout Error",  "We are unable to complete your transaction at this time. If you recently attempted to complete a credit or purchase, please check your billing history first, to determine if your earlier attempt was approved or declined before trying again.");

            ((MainActivity)getActivity()).GoToHistory();
            return;

        }

        // A status-check response clears this text again in its final UI block.
        timeText.setVisibility(View.VISIBLE);
        if (numberOfTimeouts == 1){

            timeText.setText("Checkout is taking longer than normal. Don't worry we are working on it!");

        }else if (numberOfTimeouts == 2){

            timeText.setText("Verifying checkout...");

        }

        // Sends CardID, TotalQuantity and GrandTotalAmount, without ShippingAddressID, under the
        // "StatusCheck" request name.
        try {

            JSONObject sendRequest = new JSONObject();
            JSONObject checkoutRequest = new JSONObject();

            checkoutRequest.put("CardID", cardInfo.getInt("CardID"));
            checkoutRequest.put("TotalQuantity", totalQuantity);
            checkoutRequest.put("GrandTotalAmount", cartTotal);

            sendRequest.put("checkoutRequest", checkoutRequest);

            refreshJ = new JSRQ(getContext(),"StatusCheck",sendRequest);
            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {

                    try {
                        JSONObject status = response.getJSONObject("Status");
                        if (status.getInt("StatusID") == 0){

                            //success
                            if (response.getBoolean("IsApproved")){

                                // An approval found by a status check finishes the same way as a
                                // direct approval in checkout.
                                hasCheckedOut = true;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        saveNewCartNumber(0);

                                    }
                                });


                            }else {

                                // Disable save button
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (getView() != null) {
                                            getView().findViewById(R.id.save_button).setEnabled(false);
                                        }

                                    }
                                });

                                cartRequiresRefresh = true;

                                // displays the error to the user
                                Helpers.StandardErrorMessage(getContext(), response.getString("TitleLabel"), response.getString("MessageLabel"));

                            }

                        }else if (status.getInt("StatusID") == 7){

                            // wait 5 seconds then call timeout
                            refreshJ = null;

                            // After the first check (count 1), 1 + 1 = 2 passes and polling goes
                            // on. After the second check (count 2), 3 fails and the user is sent
                            // to history.
                            if (numberOfTimeouts + 1 <= 2) { // + 1 will represent the next number of timeout

                                waitRunTimeout();
                                return;

                            } else { // tell the user the transaction timed out and go to the history

                                cartRequiresRefresh = true;

                                // displays the error to the user
                                Helpers.StandardErrorMessage(getContext(), "Checkout Warning", status.getString("StatusText"));

                                // History is opened on the UI thread, and the final block below
                                // still hides the spinner and shows the buttons.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        ((MainActivity)getActivity()).GoToHistory();

                                    }
                                });

                            }

                        }else{

                            cartRequiresRefresh = true;

                            Helpers.StandardErrorMessage(getContext(), "Checkout Error", response.getJSONObject("Status").getString("StatusText"));

                        }

                    } catch (JSONException ex) {

                        cartRequiresRefresh = true;
                        Helpers.StandardErrorMessage(getContext(), "Checkout Error", "Failed to complete request, could not read important data object from payment list.");

                    }catch (Exception e){

                        cartRequiresRefresh = true;
                        Helpers.StandardErrorMessage(getContext(), "Checkout Error", "Failed to complete patron request, an unknown error occurred.");

                    }

                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            loadingView.setVisibility(View.GONE);
                            timeText.setVisibility(View.GONE);

                            if (hasCheckedOut == true){

                                thankYouView.setVisibility(View.VISIBLE);
                                buttonsView.setVisibility(View.GONE);
                                doneButton.setVisibility(View.VISIBLE);

                            }else{

                                thankYouView.setVisibility(View.GONE);
                                buttonsView.setVisibility(View.VISIBLE);
                                doneButton.setVisibility(View.GONE);

                            }

                        }
                    });

                }

                @Override
                public void onFailure(String errorString, String title) {

                    // Every status-check failure waits and tries again, and each try counts toward
                    // the limit of three.
                    waitRunTimeout();

                }
            });

        } catch (Exception e) {

            e.printStackTrace();
            refreshJ = null;

        }

    }

    /**
     * Turns a CreditCardHelper type constant into a display name; any other ID shows the generic
     * "Credit Card".
     */
    private String getCCType(int CardTypeID){

        switch (CardTypeID){
            case CreditCardHelper.Visa:
                return "Visa";
            case CreditCardHelper.Mastercard:
                return "Mastercard";
            case CreditCardHelper.OnlineCheck:
                return "eCheck";
            default:
                return "Credit Card";
        }

    }

    /**
     * Supplies the navigation title for this screen.
     */
    @Override
    public String getNavTitle(){
        return "Checkout";
    }
}
