/*
 * Shows the details of one billing transaction and then loads its purchased items from the server.
 * onCreateView fills the text fields from itemInitialInfo, which has to be set before the view is
 * built. onResume then calls getInfo while itemExtendedInfo is still null. getInfo sends the
 * transaction's CreditCode as a GetCreditDetail request through JSRQ, keeps a successful reply in
 * itemExtendedInfo and rebuilds the purchase list from its cart groups on the UI thread. refreshJ
 * holds the request in flight so that onStop or a repeated getInfo can kill it.
 */
package com.bridenia.mediax.ezschoolpay;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.PurchaseListView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHistoryInfoFragment extends NavFragment {


    /**
     * Summary row for the transaction, read by onCreateView for the text fields and by getInfo for
     * the CreditCode key. While it is null the fields keep their layout text, and getInfo ends in
     * its outer catch.
     */
    public JSONObject itemInitialInfo = null;
    /**
     * Full GetCreditDetail reply, set only when its StatusID is 0; once it is set, onResume stops
     * requesting again.
     */
    private JSONObject itemExtendedInfo = null;
    /**
     * Request in flight, or null when none; cleared when a reply or failure arrives, and killed in
     * onStop.
     */
    private JSRQ refreshJ = null;
    private ProgressBar progress = null;

    public BillingHistoryInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_billing_history_info, container, false);

        TextView orderIDTv = view.findViewById(R.id.tran_order_id_text);
        TextView authCodeTv = view.findViewById(R.id.tran_auth_text);
        TextView avsTv = view.findViewById(R.id.tran_avs_text);
        TextView billedAtTv = view.findViewById(R.id.tran_billed_text);
        TextView dateTv = view.findViewById(R.id.tran_date_text);
        TextView feeTv = view.findViewById(R.id.tran_fee_text);
        TextView statusTv = view.findViewById(R.id.tran_status_text);
        TextView totalTv = view.findViewById(R.id.tran_total_text);
        TextView refNumTv = view.findViewById(R.id.tran_ref_text);

        progress = view.findViewById(R.id.history_progress);
        // Stays hidden until getInfo starts a request.
        progress.setVisibility(View.GONE);

        // A missing key throws JSONException where it is read, so the fields before it stay filled
        // and the ones after it keep their layout text.
        try {

            if ( itemInitialInfo != null)
            {
                orderIDTv.setText(itemInitialInfo.getString("CreditCode"));
                authCodeTv.setText(itemInitialInfo.getString("AuthorizationCode"));
                avsTv.setText(itemInitialInfo.getString("AvsCvdResponse"));
                billedAtTv.setText(itemInitialInfo.getString("CardTypeAndText"));

                dateTv.setText(String.format("%s, %s",
                        itemInitialInfo.getString("Date"),itemInitialInfo.getString("Time")));

                // Locale.US keeps the dot as the decimal separator, so a Fee of 3.5 shows as $3.50
                // and 12 shows as $12.00.
                feeTv.setText(String.format(Locale.US, "$%.2f", itemInitialInfo.getDouble("Fee")));
                statusTv.setText(itemInitialInfo.getString("StatusText"));
                totalTv.setText(String.format(Locale.US, "$%.2f", itemInitialInfo.getDouble("Amount")));
                refNumTv.setText(itemInitialInfo.getString("ReferenceNumber"));

                if (itemExtendedInfo != null)
                {
                    ViewGroup purchaseList = view.findViewById(R.id.trans_purchase_layout);



                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }



        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches only while no successful reply is stored. A failed or non-zero reply leaves the
        // field null, so the next resume tries again.
        if (itemExtendedInfo == null)
            getInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The request is killed and dropped. Since itemExtendedInfo is still null if the request
        // had not finished, the next onResume sends it again.
        if (refreshJ != null) {
            refreshJ.kill();
            refreshJ = null;
        }
    }

    private void getInfo()
    {
        // Only one request is kept: one that is still running is killed before the new one
        // replaces it.
        if (refreshJ != null) {
            refreshJ.kill();
            refreshJ = null;
        }
        progress.setVisibility(View.VISIBLE);

        try {
            JSONObject sendObject = new JSONObject();
            // The server is queried by the same CreditCode that is shown as the order ID.
            sendObject.put("creditCode", itemInitialInfo.getString("CreditCode"));

            refreshJ = new JSRQ(getContext(), "GetCreditDetail",
                    sendObject);
            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // StatusID 0 marks success; any other value shows the server's StatusText
                        // in an error message and leaves itemExtendedInfo null.
                        if (response.getJSONObject("Status").getInt("StatusID") == 0) {
                            itemExtendedInfo = response;

                            final JSONArray results = response.getJSONArray("CartGroupList");

                            // View changes are posted with runOnUiThread, and getView is checked
                            // because the fragment's view may be gone by the time the runnable
                            // runs.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final View v = getView();
                                    if (v != null) {
                                        ViewGroup purchaseList = v.findViewById(R.id.trans_purchase_layout);
                                        // Emptied first so that a later reply replaces the rows
                                        // instead of adding to them. Each item of each group
                                        // becomes one row labelled with its group's
                                        // GroupHeaderText, so groups of 2 and 1 items give 3 rows.
                                        purchaseList.removeAllViews();

                                        for (int i = 0; i < results.length(); i++) {
                                            try {
                                                JSONObject purchaseGroup = results.getJSONObject(i);

                                                JSONArray purchaseItems = purchaseGroup.getJSONArray("CartItemList");

                                                for (int j = 0; j < purchaseItems.length(); j++) {
                                                    JSONObject currItem = purchaseItems.getJSONObject(j);

                                                    purchaseList.addView(PurchaseListView.GeneratePurchaseListView(getContext(),purchaseList, currItem, purchaseGroup.getString("GroupHeaderText")));
                                                }

                                            } catch (JSONException jse) {
                                                // A bad group is logged and only its remaining items
                                                // are skipped; the loop goes on with the next group.
                                                Log.d("JSO", jse.getLocalizedMessage());
                                            }

                                        }
                                    }
                                }
                            });

                        } else {
                            Log.e("BILHST", "Failed to get billing history list " + response.getJSONObject("Status").getString("StatusText"));
                            Helpers.StandardErrorMessage(getContext(), "Billing Search", "Failed to perform the search. " + response.getJSONObject("Status").getString("StatusText"));
                        }
                    } catch (JSONException e) {
                        Log.e("BILHST", "Failed to get billing history list, could not read important data JSON object");
                        Helpers.StandardErrorMessage(getContext(), "Billing Search", "Failed to get billing history list, could not read important data JSON object.");

                    } catch (Exception e) {
                        Log.e("BILHST", "Failed to get billing history list, some other random exception");
                        Helpers.StandardErrorMessage(getContext(), "Billing Search", "Failed to get billing history list due to an unexpected error.");
                        e.printStackTrace();
                    }
                    // The spinner is hidden after every outcome of the reply, the error paths
                    // above included.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                        }
                    });
                    // Cleared so that a later getInfo or onStop does not kill a request that has
                    // already finished.
                    refreshJ = null;
                }

                @Override
                public void onFailure(String throwableMessage, String response) {
                    // On a connection failure itemExtendedInfo stays null, so the next onResume
                    // retries.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                        }
                    });
                    refreshJ = null;
                    Log.e("STOLIST", "We have failed to gather the get billing history list: " + response);
                    Helpers.StandardErrorMessage(getContext(), "Billing Search", "Failed to get billing history list due to a connection error.");
                }
            });
        } catch (Exception e) {
            // Reached when the request cannot be built, for example with a null itemInitialInfo or
            // a missing CreditCode; nothing was sent, so the spinner is hidden at once.
            e.printStackTrace();
            progress.setVisibility(View.GONE);
            Helpers.StandardErrorMessage(getContext(), "Billing Search", "Failed to get billing history list, could not read important data JSON object.");
        }




    }
}
