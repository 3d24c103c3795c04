/*
 * Shows the user's credit history from the "GetCreditList" request in an expanding list, with a
 * filter panel for date range and two switches. A filter change, the refresh menu item, or an
 * onResume with no rows calls refreshList. refreshList kills any running request, builds the
 * filter JSON from sortMode and the switches, and on success swaps in a new adapter on the UI
 * thread. refreshJ is the single in-flight request; it is cleared in every callback and killed in
 * onStop. Each row's detail button pushes a BillingHistoryInfoFragment carrying that row's JSON.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.BasicJSONListAdapter;
import com.bridenia.mediax.ezschoolpay.Helpers.ExpandingListView;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.PopUpSelectorFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHistoryFragment extends NavFragment {
    private View filter_layout = null;
    private View no_items_layout = null;
    private ImageButton filter_button = null;
    private ExpandingListView historyListView = null;
    private BillingHistoryAdapter historyAdapter = null;
    /**
     * Non-null only while a GetCreditList request runs.
     */
    private JSRQ refreshJ = null;
    private ProgressBar progress = null;

    // filters
    private boolean onlyUnposted = false;
    /**
     * Sent as IncludeDeclined; starts on, and the declined switch is initialised from it.
     */
    private boolean includeDeclined = true;
    /**
     * Index into sortDateNames, from 0 to 5; the default 1 is "1 Week". refreshList maps the same
     * index to PriorMonths and PriorDays.
     */
    private int sortMode = 1;
    private String[] sortDateNames = new String[]{ "1 Day", "1 Week", "2 Weeks", "1 Month", "3 Months", "6 Months"};

    /**
     * mode must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
     */
    private String nameForDateMode(int mode) {
        return sortDateNames[mode];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vw = inflater.inflate(R.layout.fragment_billing_history, container, false);

        // set up loading progress bar
        progress = vw.findViewById(R.id.history_progress);
        progress.setVisibility(View.GONE);

        // get filter layout ref and set up button to show/hide it
        filter_layout = vw.findViewById(R.id.billing_history_filter_layout);
        filter_layout.setVisibility(View.GONE);
        filter_button = vw.findViewById(R.id.filter_button);
        filter_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state doubles as the panel's shown state, and each tap
                // flips both.
                filter_button.setSelected( !filter_button.isSelected());
                if (filter_button.isSelected()) {
                    filter_layout.setVisibility(View.VISIBLE);
                } else {
                    filter_layout.setVisibility(View.GONE);
                }
            }
        });

        // get handles to content pane and set up adapter
        historyAdapter = new BillingHistoryAdapter(getContext(), -1, new ArrayList<JSONObject>());
        historyListView = vw.findViewById(R.id.ds_list);
        historyListView.setAdapter(historyAdapter);

        final Button sortByButton = vw.findViewById(R.id.sort_date_button);
        sortByButton.setText(nameForDateMode(sortMode));
        sortByButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft =  getFragmentManager().beginTransaction();

                PopUpSelectorFragment frag = new PopUpSelectorFragment();
                // The popup lists the same names in the same order, so the chosen index is a valid
                // sortMode.
                frag.setItems(new ArrayList<String>(Arrays.asList(sortDateNames)));
                frag.setOnOptionSelectedListener( new PopUpSelectorFragment.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int itemIndex) {
                        sortByButton.setText(nameForDateMode(itemIndex));
                        dateSortSelected(itemIndex);
                    }
                });
                frag.show(ft, "dialog");

            }
        });

        // set up filter switches
        Switch unpostedSwitch = vw.findViewById(R.id.unposted_switch);
        // setChecked runs before the listener is attached, so setting the initial state does not
        // start a refresh.
        unpostedSwitch.setChecked(onlyUnposted);
        unpostedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onlyUnposted = b;
                refreshList();
            }
        });

        Switch declinedSwitch = vw.findViewById(R.id.declined_switch);
        declinedSwitch.setChecked(includeDeclined);
        declinedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                includeDeclined = b;
                refreshList();
            }
        });

        no_items_layout = vw.findViewById(R.id.no_items_layout);
        no_items_layout.setVisibility(View.GONE);

        return vw;
    }

    /**
     * Stores the range index and reloads at once; itemIndex follows the order of sortDateNames.
     */
    public void dateSortSelected(int itemIndex) {
        sortMode = itemIndex;
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when the list is empty, so returning to a filled list keeps its rows, while
        // an empty result is fetched again on each resume.
        if (historyAdapter.getCount() <= 0)
            refreshList();
    }

    @Override
    public void onStop() {
        super.onStop();

        // kill the current refresh request
        if (refreshJ != null) {
            refreshJ.kill();
            refreshJ = null;
        }
    }

    private void refreshList()
    {
        // Any running request is killed first, so only the newest filter's response fills the
        // list.
        if (refreshJ != null) {
            refreshJ.kill();
            refreshJ = null;
        }

        // start request
        progress.setVisibility(View.VISIBLE);

        try {
            JSONObject mainJSO = new JSONObject();
            JSONObject filter = new JSONObject();

            // Maps sortMode to the request's look-back window. For example, mode 3 ("1 Month")
            // sends PriorMonths 1 and PriorDays 0, and mode 0 falls to the default of one day.
            switch (sortMode) {
                case 1:
                    filter.put("PriorMonths", 0);
                    filter.put("PriorDays", 7);
                    break;

                case 2:
                    filter.put("PriorMonths", 0);
                    filter.put("PriorDays", 14);
                    break;

                case 3:
                    filter.put("PriorMonths", 1);
                    filter.put("PriorDays", 0);
                    break;

                case 4:
                    filter.put("PriorMonths", 3);
                    filter.put("PriorDays", 0);
                    break;

                case 5:
                    filter.put("PriorMonths", 6);
                    filter.put("PriorDays", 0);
                    break;

                default:
                    filter.put("PriorMonths", 0);
                    filter.put("PriorDays", 1);
                    break;
            }

            filter.put("UnpostedOnly", onlyUnposted);
            filter.put("CreditCode", "");
            filter.put("IncludeDeclined", includeDeclined);

            mainJSO.put("creditListSearch", filter);
            // Always asks from the first record; no paging is done here.
            mainJSO.put("startAt", 0);

            refreshJ = new JSRQ(getContext(), "GetCreditList", mainJSO);
            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(final JSONObject jsonResponse) {
                    // check the response status and show any credit items that came in the response
                    Log.d("JSRQ", "Finished request with response " + jsonResponse.toString());

                    try {
                        JSONObject statusJ = jsonResponse.getJSONObject("Status");

                        if (statusJ.getInt("StatusID") == 0) {
                            JSONArray jArrResponse = jsonResponse.getJSONArray("CreditList");
                            ArrayList<JSONObject> responseObjs = new ArrayList<>();
                            for (int i = 0 ; i < jArrResponse.length() ; i++) {
                                // A CreditList entry that is not a JSON object throws
                                // ClassCastException, which the generic handler below catches.
                                responseObjs.add((JSONObject)jArrResponse.get(i));
                            }

                            // The new adapter is built here but attached only on the UI thread
                            // below, where the empty-state layout is shown if no rows came back.
                            historyAdapter = new BillingHistoryAdapter(getContext(), -1, responseObjs);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    historyListView.setAdapter(historyAdapter);
                                    historyAdapter.notifyDataSetChanged();
                                    no_items_layout.setVisibility(historyAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                }
                            });

                        } else {
                            // A non-zero StatusID leaves the old rows in place and shows the
                            // server's StatusText.
                            Log.e("BILHST", "Failed to get billing history list " + jsonResponse.getJSONObject("Status").getString("StatusText"));
                            Helpers.StandardErrorMessage(getContext(), "Billing Search", "Failed to perform the search. " + jsonResponse.getJSONObject("Status").getString("StatusText"));
                        }
                    } catch (JSONException e) {
                        Log.e("BILHST", "Failed to get billing history list, could not read important data JSON object");
                        Helpers.StandardErrorMessage(getContext(), "Billing Search", "Failed to get billing history list, could not read important data JSON object.");
                    } catch (Exception ex) {
                        Log.e("BILHST", "Failed to get billing history list, some other random exception");
                        Helpers.StandardErrorMessage(getContext(), "Billing Search", "Failed to get billing history list due to an unexpected error.");
                        ex.printStackTrace();
                    }

                    // The progress bar is hidden whatever happened in the try above.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                        }
                    });

                    refreshJ = null;
                }

                @Override
                public void onFailure(String message, String responseString) {
                    // A connection failure keeps the current rows; it only hides the progress bar,
                    // clears refreshJ and shows an error.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                        }
                    });

                    refreshJ = null;
                    Log.e("STOLIST", "We have failed to gather the get billing history list: " + responseString);
                    Helpers.StandardErrorMessage(getContext(), "Billing Search", "Failed to get billing history list due to a connection error.");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean menuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshList();
        }

        // Returns true for any item, whether or not it is refresh.
        return true;
    }

    @Override
    public int getMenuLayout() {
        // Menu resource holding the refresh item handled in menuItemSelected.
        return R.menu.billing_list_options;
    }

    @Override
    public String getNavTitle() {
        return "Billing History";
    }

    /**
     * Binds each credit record to a list_payment row: ID, amount, date with card text, status, an
     * optional fee line and a detail button.
     */
    private class BillingHistoryAdapter extends BasicJSONListAdapter {

        public String feeLabel = "Convenience Fee";

        BillingHistoryAdapter(Context ctx, int resource, ArrayList<JSONObject> objects) {
            super(ctx, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final JSONObject jso = jsonObjects.get(position);
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            if (v == null)
                v = vi.inflate(R.layout.list_payment, parent, false);

            TextView itemNameView = v.findViewById(R.id.itemNameText);
            TextView convenienceLabel = v.findViewById(R.id.convenience_fee_text);
            TextView convenienceView = v.findViewById(R.id.convenience_fee_price_text);
            TextView billingDateView = v.findViewById(R.id.billing_date_text);

            TextView itemPriceView = v.findViewById(R.id.itemPriceText);
            TextView statusView = v.findViewById(R.id.status_text);
            Button detailButton = v.findViewById(R.id.detail_button);

            // Placeholder values shown when a field is missing.
            String itemName = "<Missing Item Code>";
            String itemPrice = "$0.00";
            String status = "<Missing Status>";
            String date = "<Missing Date>";
            String cardType = "";
            boolean isApproved = false;
            double fee = 0.0;

            // The fields are read in order inside one try, so one missing field leaves it and
            // every later field at its default. For example, a record without "Fee" shows no fee
            // line, no card text, "<Missing Date>" and the not-approved colour.
            try {
                itemName = "ID: " + jso.getString("CreditCode");
                itemPrice = String.format("$%.2f", jso.getDouble("Amount"));
                status = jso.getString("StatusText");
                fee = jso.getDouble("Fee");
                isApproved = jso.getBoolean("IsApproved");
                cardType = jso.getString("CardTypeAndText");
                date = jso.getString("Date");
            } catch (JSONException e) {
                Log.w("JSON", "Error retrieving name and balance from a student!");
            }

            itemNameView.setText(itemName);

            // A fee of 0.00001 or less counts as none and hides the fee line; a fee of 1.5 shows
            // "$1.50" under feeLabel.
            if (fee > 0.00001) {
                v.findViewById(R.id.convenience_fee_layout).setVisibility(View.VISIBLE);
                convenienceLabel.setText(feeLabel);
                convenienceView.setText(String.format("$%.2f", fee));
            } else {
                v.findViewById(R.id.convenience_fee_layout).setVisibility(View.GONE);
            }

            itemPriceView.setText(itemPrice);
            billingDateView.setText(date + "  " + cardType) ;
            statusView.setText(status);
            // The status text and the detail button share one colour, chosen by IsApproved.
            statusView.setTextColor(isApproved ? Color.parseColor("#FF62C429") : Color.parseColor("#FFE16B45"));
            detailButton.setTextColor(isApproved ? Color.parseColor("#FF62C429") : Color.parseColor("#FFE16B45"));

            // The listener is set on every bind because rows are recycled, so each click carries
            // this position's JSON.
            detailButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BillingHistoryInfoFragment bhif = new BillingHistoryInfoFragment();
                    bhif.itemInitialInfo = jso;
                    ((MainActivity)getActivity()).pushToCurrentFragmentStack(bhif);
                }
            });

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is reported as its own view type, so its recycled view is kept apart from
            // the other rows' views even though every row uses the same layout.
            if (position == 0) return 0;
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover both values that getItemViewType returns, 0 and 1.
            return 2;
        }
    }
}
