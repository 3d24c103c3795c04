/*
 * Lets the user pick one of their saved cards to pay with, then runs two server calls before
 * handing off to checkout. On resume, GetCardList loads the cards, keeps those whose type is in
 * the allowed list, and shows the list, an empty view or a loading view. Tapping a card sends
 * GetCartSummary to get its fee. On success it sends GetCartList, whose result goes to a checkout
 * summary screen, by way of an address picker when the cart can ship. The refreshJ field holds the
 * one request in flight, and each step refuses to start while it is set.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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

public class PaymentMethodFragment extends NavFragment {

    /**
     * Cards kept after type filtering. It is null until the first GetCardList succeeds, which is
     * how onCreateView and onResume tell "not loaded yet" from "loaded but empty".
     */
    private ArrayList<JSONObject> cardList;
    private ListView ccListView;
    /**
     * Kept across view recreation so cards already loaded survive a return to this screen. It is
     * replaced wholesale when a new card list arrives.
     */
    private PaymentMethodAdapter methodAdapter;
    private View ccListContainerView;
    private View loadingView;
    /**
     * Small progress indicator shown while a tapped card's follow-up requests run, separate from
     * loadingView, which covers the first load.
     */
    private View loadingNextView;
    private View noItemsView;
    /**
     * The single outstanding request, where non-null means busy. getCardList, getCartInfo and
     * checkoutNext return at once while it is set, their callbacks set it back to null, and onStop
     * kills it.
     */
    private JSRQ refreshJ;

    /**
     * Marks only the tapped row as pressed and clears the others, so the choice stays visible
     * while the next request loads. Only the rows on screen exist as children, the first of them
     * at the first visible position.
     */
    private void showSelection(int selection){

        for (int i=0;i<ccListView.getChildCount();i++){
            ccListView.getChildAt(i).findViewById(R.id.pay_container).setPressed(selection==ccListView.getFirstVisiblePosition()+i);
        }
    }


    @Override
    public String getNavTitle() {
        return "Payment Method";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payment_method, container, false);


        ccListView = view.findViewById(R.id.card_list);
        ccListContainerView = view.findViewById(R.id.card_list_container);
        loadingView = view.findViewById(R.id.loading_layout);
        noItemsView = view.findViewById(R.id.no_items_layout);

        loadingNextView = view.findViewById(R.id.progress);

        // Starts hidden; only getCartInfo and checkoutNext show it.
        loadingNextView.setVisibility(View.GONE);


        // Built only once, so a second onCreateView reuses the old adapter with any cards already
        // loaded. Before the first load it wraps an empty list so setAdapter has something to
        // draw.
        if (methodAdapter==null)
        methodAdapter = new PaymentMethodAdapter(getContext(), -1, cardList == null ? new ArrayList<JSONObject>() : cardList);

        // Exactly one of the three panels is shown: loading when cards have never been fetched,
        // the empty view for zero cards, and the list otherwise.
        if (cardList !=null){
            noItemsView.setVisibility(cardList.size()==0 ? View.VISIBLE : View.GONE);
            ccListContainerView.setVisibility(cardList.size()>0 ? View.VISIBLE : View.GONE);
            loadingView.setVisibility(View.GONE);
        } else{
            noItemsView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            ccListContainerView.setVisibility(View.GONE);
        }

        // Leaves this screen, then switches the main activity to tab index 2 and pops that tab to
        // its root.
        view.findViewById(R.id.billing_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                ((MainActivity)getActivity()).changeTabAndPopToRoot(2);
            }
        });

        ccListView.setAdapter(methodAdapter);

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).defaultPopFromCurrentStack();
            }
        });

        // Pressed state is set first so the tapped row stays marked while GetCartSummary runs;
        // getCartInfo ignores the tap if a request is already out.
        ccListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSelection(position);
                getCartInfo(methodAdapter.getItem(position));

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only when no list has been loaded, so coming back to the screen reuses the cards
        // already shown. If onStop killed a first load, cardList is still null and the load is
        // tried again.
        if (cardList==null)
            getCardList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending request so its callbacks stop acting on a screen that is no longer
        // visible. It also clears the busy flag so the next onResume or tap can start a new
        // request.
        if (refreshJ!=null){
            refreshJ.kill();
            refreshJ=null;
        }
    }

    /**
     * First step after a card is tapped: asks the server for the fee of paying with this card.
     * Rows are disabled until the request ends. On StatusID 0 the fee amount and label go to
     * checkoutNext; otherwise the server's StatusText or a fixed message is shown and rows are
     * re-enabled.
     */
    public void getCartInfo(final JSONObject cardInfo) {
        if (refreshJ !=null)
            return;

        loadingNextView.setVisibility(View.VISIBLE);
        setCardItemsEnabled(false);
        JSONObject data = new JSONObject();
        try{
            // If the card has no CardID, the warning is logged and the request still goes out
            // without cardID.
            data.put("cardID",cardInfo.getInt("CardID"));
        }catch (JSONException jse){
            Log.w("JSON",jse.getLocalizedMessage());
        }


        refreshJ = new JSRQ(getContext(), "GetCartSummary", data);

        refreshJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(final JSONObject response) {
                // Cleared before checkoutNext is posted. checkoutNext returns at once while
                // refreshJ is set, so this order is what lets the second request start.
                refreshJ = null;
                try{

                    // StatusID 0 is the only value treated as success; any other value shows the
                    // server's StatusText.
                    if (response.getJSONObject("Status").getInt("StatusID") == 0) {

                        // UI work from the callback is posted with runOnUiThread, so it runs on
                        // the main thread whichever thread JSRQ calls back on.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    checkoutNext(cardInfo,response.getDouble("TotalFeeAmount"), response.getString("TotalFeeLabel"));
                                }catch(JSONException jse){
                                    Log.e("JSON",jse.getLocalizedMessage());
                                }
                            }
                        });

                    }else{
                        Helpers.StandardErrorMessage(getContext(),"Payment Error",response.getJSONObject("Status").getString("StatusText"));
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingNextView.setVisibility(View.GONE);
                                setCardItemsEnabled(true);
                            }
                        });
                    }
                }catch(JSONException jse) {
                    // Each failure branch ends the same way: hide the spinner and re-enable the
                    // rows so the user can pick a card again.
                    Log.e("PAYMENT","Failed to request, could not read important data JSON object");
                    Helpers.StandardErrorMessage(getContext(), "Payment Error", "Failed to complete request, could not read important data object from payment list.");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingNextView.setVisibility(View.GONE);
                            setCardItemsEnabled(true);
                        }
                    });
                } catch(Exception e ){
                    Log.e("STORE","Failed to request, some other random exception");
                    Helpers.StandardErrorMessage(getContext(), "Payment Error", "Failed to complete payment request, an unknown error occurred.");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingNextView.setVisibility(View.GONE);
                            setCardItemsEnabled(true);
                        }
                    });
                }

            }

            @Override
            public void onFailure(String error, String response) {
                // On a connection failure refreshJ is cleared, so another tap can retry.
                Helpers.StandardErrorMessage(getContext(),"Payment Error","Failed to complete payment request due to a connection error.");
                refreshJ=null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingNextView.setVisibility(View.GONE);
                        setCardItemsEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Loads the saved cards behind the loading view. On StatusID 0 it keeps each card whose
     * CardTypeID appears in AllowedTypeIDs and installs a new adapter. On a server error, an
     * unreadable response or a connection failure it shows a message and pops this screen, since
     * there is nothing to pick from.
     */
    private void getCardList() {
        if (refreshJ !=null)
            return;
        loadingView.setVisibility(View.VISIBLE);
        noItemsView.setVisibility(View.GONE);
        ccListContainerView.setVisibility(View.GONE);
        try {
            JSONObject data = new JSONObject();
            refreshJ = new JSRQ(getContext(), "GetCardList", data);

            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject response) {
                    try {


                        if (response.getJSONObject("Status").getInt("StatusID") == 0) {
                            JSONArray cards = response.getJSONArray("CardList");
                            JSONArray allowedTypes = response.getJSONArray("AllowedTypeIDs");
                            // A new list replaces any earlier one, so a reload never appends
                            // duplicates.
                            cardList = new ArrayList<JSONObject>();

                            for (int i = 0; i < cards.length(); i++) {

                                JSONObject card = cards.getJSONObject(i);
                                // A card is kept when its type matches any allowed ID. With
                                // AllowedTypeIDs [1, 3] and cards of types 1, 2, 3, the first and
                                // third are kept in server order. The break stops a card being
                                // added twice if an ID repeats in the allowed list.
                                for (int t = 0; t < allowedTypes.length(); t++) {
                                    if (card.getInt("CardTypeID") == allowedTypes.getInt(t)) {
                                        cardList.add(cards.getJSONObject(i));
                                        break;
                                    }
                                }
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A fresh adapter is made rather than updating the old one,
                                    // since the old one may wrap the empty placeholder list from
                                    // onCreateView.
                                    methodAdapter = new PaymentMethodAdapter(getContext(), -1, cardList);
                                    ccListView.setAdapter(methodAdapter);
                                    ccListView.invalidate();
                                    noItemsView.setVisibility(cardList.size()==0 ? View.VISIBLE : View.GONE);
                                    ccListContainerView.setVisibility(cardList.size()>0 ? View.VISIBLE : View.GONE);
                                }
                            });
                        }else {
                            Helpers.StandardErrorMessage(getContext(), "Payment Error", response.getJSONObject("Status").getString("StatusText"));

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                                }
                            });

                        }
                    } catch (JSONException jse) {
                        Log.e("PAYMENT", "Failed to request, could not read important data JSON object");
                        Helpers.StandardErrorMessage(getContext(), "Payment Error", "Failed to complete request, could not read important data object from payment list.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                            }
                        });
                    } catch(Exception e) {
                        Log.e("STORE", "Failed to request, some other random exception");
                        Helpers.StandardErrorMessage(getContext(), "Payment Error", "Failed to complete patron request, an unknown error occurred.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                            }
                        });
                    }
                    // Cleared on every onSuccess path, after the try blocks, so a later tap can
                    // start GetCartSummary.
                    refreshJ = null;

                    // The loading view is hidden in its own runnable, posted after the list update
                    // or the pop, whichever branch ran.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    });

                }

                @Override
                public void onFailure(String error, String response) {
                    Helpers.StandardErrorMessage(getContext(), "Payment Error", "Failed to complete request due to a connection error.");
                    refreshJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // If building or starting the request throws, the busy flag is cleared so a later
            // onResume can try again.
            e.printStackTrace();
            refreshJ = null;
        }
    }

    /**
     * Switches every row at once through the adapter's isEnabled, then redraws the list so the
     * change shows right away.
     */
    private void setCardItemsEnabled(boolean isEnabled) {

        methodAdapter.setEnabled(isEnabled);
        methodAdapter.notifyDataSetChanged();

    }

    /**
     * Second step: fetches the cart. If IsShippable is true, it pushes an address picker with the
     * default shipping address preselected; otherwise it pushes the checkout summary directly. The
     * summary carries the card, the fee amount and label from getCartInfo, and the raw cart
     * response. Each push replaces the current screen on the stack.
     */
    private void checkoutNext(final JSONObject cardInfo,final double feeAmount, final String feeText){

        if (refreshJ !=null)
            return;
        loadingNextView.setVisibility(View.VISIBLE);
        setCardItemsEnabled(false);
        try {
            JSONObject data = new JSONObject();
            refreshJ = new JSRQ(getContext(), "GetCartList", data);

            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject response) {
                    try {
                        if (response.getJSONObject("Status").getInt("StatusID") == 0) {
                            if (response.getBoolean("IsShippable")){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final AddressSelectFragment adSel = new AddressSelectFragment();
                                        adSel.message = "One or more items on your order can be shipped. Please select a shipping address.";
                                        adSel.selectDefaultBilling=false;
                                        adSel.selectDefaultShipping=true;
                                        // The summary is built only once the user picks an
                                        // address. It is pushed through the picker's own activity,
                                        // replacing the picker, and also carries the chosen
                                        // address.
                                        adSel.SetAddressSelectListener(new AddressSelectFragment.AddressSelectListener() {
                                            @Override
                                            public void addressSelected(JSONObject addressInfo) {
                                                CheckoutSummaryFragment sF = new CheckoutSummaryFragment();
                                                sF.cardInfo = cardInfo;
                                                sF.feeLabelText = feeText;
                                                sF.convenienceFee = feeAmount;
                                                sF.setCartDetails(response);
                                                sF.addressInfo = addressInfo;
                                                ((MainActivity)adSel.getActivity()).pushToCurrentFragmentStackAndRemoveCurrent(sF);
                                            }
                                        });
                                        ((MainActivity)getActivity()).pushToCurrentFragmentStackAndRemoveCurrent(adSel);
                                    }
                                });

                            }else{
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CheckoutSummaryFragment sF = new CheckoutSummaryFragment();
                                        sF.cardInfo = cardInfo;
                                        sF.feeLabelText = feeText;
                                        sF.convenienceFee = feeAmount;
                                        sF.setCartDetails(response);
                                        ((MainActivity)getActivity()).pushToCurrentFragmentStackAndRemoveCurrent(sF);
                                    }
                                });
                            }
                        }else {
                            Helpers.StandardErrorMessage(getContext(), "Payment Error", response.getJSONObject("Status").getString("StatusText"));
                        }
                    } catch (JSONException jse) {
                        Log.e("PAYMENT", "Failed to request, could not read important data JSON object");
                        Helpers.StandardErrorMessage(getContext(), "Payment Error", "Failed to complete request, could not read important data object from payment list.");
                    } catch(Exception e) {
                        Log.e("STORE", "Failed to request, some other random exception");
                        Helpers.StandardErrorMessage(getContext(), "Payment Error", "Failed to complete patron request, an unknown error occurred.");
                    }
                    // As in getCartInfo, the flag is cleared and rows are re-enabled on success
                    // too, after the next screen has been posted.
                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingNextView.setVisibility(View.GONE);
                            setCardItemsEnabled(true);
                        }
                    });

                }

                @Override
                public void onFailure(String error, String response) {
                    Helpers.StandardErrorMessage(getContext(), "Payment Error", "Failed to complete request due to a connection error.");
                    refreshJ = null;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingNextView.setVisibility(View.GONE);
                            setCardItemsEnabled(true);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            refreshJ = null;
        }
    }

    /**
     * Adapter over the card JSON objects. It draws each card's name and brand icon, reports CardID
     * as the item id, and lets one switch enable or disable every row.
     */
    private class PaymentMethodAdapter extends BasicJSONListAdapter {
        public PaymentMethodFragment parentFragment = null;
        /**
         * Returned by isEnabled for every position; starts true.
         */
        private boolean allEnabled = true;

        public PaymentMethodAdapter(Context context, int resource, ArrayList<JSONObject> objects) {
            super(context, resource, objects);
        }

        public void setEnabled(boolean isEnabled){
            allEnabled = isEnabled;
        }

        /**
         * Rows are recycled through convertView. Fields are read in order inside one try, so a
         * missing CardName keeps "Unnamed Credit Card", leaves cardType at 0 (the default icon in
         * getCCResource) and skips IsPrimary.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            LayoutInflater inf = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null)
                itemView = inf.inflate(R.layout.list_billing_card, parent,
                        false);

            // Get the JSON object
            final JSONObject itemValue = this.jsonObjects.get(position);
            String cardName = "Unnamed Credit Card";
            int cardType = 0;
            TextView ccTitle = itemView
                    .findViewById(R.id.creditCardName);

            ImageView ccLogo = itemView.findViewById(R.id.creditCardLogo);
            try {

                cardName = itemValue.getString("CardName");
                cardType = itemValue.getInt("CardTypeID");
                // The primary card is marked with the selected state, which is separate from the
                // pressed state that showSelection sets on a tap.
                itemView.findViewById(R.id.pay_container).setSelected(itemValue.getBoolean("IsPrimary"));

            } catch (JSONException e) {
                Log.w("JSON", "Error getting data from card info.");
            }

            ccLogo.setImageResource(getCCResource(cardType));
            ccTitle.setText(cardName);

            return itemView;
        }



        /**
         * Returns the card's CardID, or -1 when the item is null or has no CardID.
         */
        public long getItemId(int position){
            try {
                JSONObject obj = getItem(position);
                if (obj != null) {
                    return obj.getInt("CardID");
                }
            } catch (JSONException e) {
                Log.w("JSON","Error getting data from card info.");
                }
            return -1;
    }

        /**
         * Gives the same answer for every position, so while a request runs no row can be tapped.
         */
        public boolean isEnabled(int position){
            return this.allEnabled;
        }
    /**
     * Maps a CardTypeID to a drawable using the CreditCardHelper constants.
     */
    private int getCCResource(int creditCardTypeID) {
        switch (creditCardTypeID) {
            case CreditCardHelper.Mastercard:
                // Mastercard
                return R.drawable.ic_icon_mastercard_gray;
            case CreditCardHelper.American_Express:
                // Amex
                return R.drawable.ic_amex;
            case CreditCardHelper.Discover:
                // Discover
                return R.drawable.ic_discover;
            case CreditCardHelper.OnlineCheck:
                return R.drawable.ic_icon_check;
            // Every other type falls back to the Visa icon
            case CreditCardHelper.Visa:
            default:
                return R.drawable.ic_icon_visa_gray;
        }
    }
    }

}
