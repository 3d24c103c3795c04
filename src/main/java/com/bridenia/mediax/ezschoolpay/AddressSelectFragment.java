/*
 * Lets the user pick one address from the list that the "GetAddressList" request returns. The
 * current choice is marked, and the picked JSON object goes to a listener; if no listener is set,
 * the fragment just pops back. onResume either starts the fetch or, when addressList is already
 * held, rebuilds the adapter from it. getAddressList fills addressList and then calls
 * rebuildAddressList on the UI thread. requestJ is the one in-flight request: it blocks a second
 * fetch and is killed in onStop. The add button opens the address editor, whose save callback
 * swaps in the new list so the next onResume shows it without fetching again.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.BasicJSONListAdapter;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressSelectFragment extends NavFragment {
    /**
     * Set by the caller before showing to preselect a row. It is updated on each tap, and by
     * rebuildAddressList when the primary shipping address is chosen.
     */
    public int selectedAddressID = 0;
    private ListView addressContainer;
    private ProgressBar progressBar;
    /**
     * Last list received. Null means nothing has been fetched yet, which is what makes onResume
     * start a request.
     */
    private JSONArray addressList = null;
    /**
     * Non-null only while a fetch is running; both callbacks and onStop clear it.
     */
    private JSRQ requestJ = null;
    private AddressListAdapter addressAdapter = null;
    private AddressSelectListener adListener = null;

    /**
     * Shown in the message text view when non-empty; otherwise that view is hidden.
     */
    public String message = "";
    /**
     * When true, rebuildAddressList also selects the address flagged IsPrimaryShipping, and the
     * rows use the framed layout.
     */
    public boolean selectDefaultShipping = false;
    /**
     * Only switches rows to the framed layout in rebuildAddressList; it does not choose a row.
     */
    public boolean selectDefaultBilling = false;

    public interface AddressSelectListener {
        void addressSelected(JSONObject addressJSON);
    }

    /**
     * Register before the user taps; with no listener, a tap just pops this fragment from the
     * stack.
     */
    public void SetAddressSelectListener(AddressSelectListener listener)
    {
        adListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vw = inflater.inflate(R.layout.fragment_address_select, container, false);

        // fetch some references
        progressBar = vw.findViewById(R.id.progress);
        addressContainer = vw.findViewById(R.id.address_select_container);

        // The adapter is kept across view recreation, so a new view reuses the rows already built
        // instead of starting empty.
        if (addressAdapter == null) {
            addressAdapter = new AddressListAdapter(getContext(), -1, new ArrayList<JSONObject>());
        }

        addressAdapter.selAdID = selectedAddressID;
        addressContainer.setAdapter(addressAdapter);

        // set up on click listener
        addressContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                JSONObject item = addressAdapter.getItem(i);
                if (item != null) {
                    // Highlights the tapped row among the views now on screen; setting selAdID
                    // below covers rows the list binds later while scrolling.
                    showSelection(i);
                    // optInt keeps the old ID when the item has no AddressID.
                    selectedAddressID = item.optInt("AddressID", selectedAddressID);
                    addressAdapter.selAdID = selectedAddressID;

                    if (adListener != null)
                        adListener.addressSelected(item);
                    else
                        // just pop the nav
                        ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                }
            }
        });

        Button addButton = vw.findViewById(R.id.add_address_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // go to the add address window
                AddressEditorFragment aef = new AddressEditorFragment();
                aef.useResource = R.layout.fragment_address_editor_normal;
                // The editor hands back the full new list; storing it here makes the next onResume
                // rebuild from it instead of fetching.
                aef.setOnAddressSavedListener(new AddressEditorFragment.OnAddressSavedListener() {
                    @Override
                    public void OnAddressSaved(JSONArray newAddressList) {
                        addressList = newAddressList;
                    }
                });

                // show it.
                ((MainActivity) getActivity()).pushToCurrentFragmentStack(aef);
            }
        });

        if (message.length() > 0)
            ((TextView) vw.findViewById(R.id.message_text)).setText(message);
        else
            vw.findViewById(R.id.message_text).setVisibility(View.GONE);

        return vw;
    }

    /**
     * Child i holds adapter position firstPosition + i. For example, with first visible position 3
     * and a tap on position 5, only child 2 is marked selected.
     */
    private void showSelection(int index)
    {
        // only the visible rows exist as child views
        int firstPosition = addressContainer.getFirstVisiblePosition();
        for ( int i = 0 ; i < addressContainer.getChildCount() ; i++) {
            View itemV = addressContainer.getChildAt(i);
            View container = itemV.findViewById(R.id.ad_container);
            container.setSelected(index == firstPosition + i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A held list is shown straight away, so returning from the editor shows its saved list
        // with no request.
        if (addressList == null) {
            getAddressList();
        } else {
            progressBar.setVisibility(View.GONE);
            rebuildAddressList();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing requestJ lets a later getAddressList run, since it returns early while requestJ
        // is set.
        if (requestJ != null) {
            requestJ.kill();
            requestJ = null;
        }
    }

    /**
     * Wraps each JSON address for a new adapter and picks the row to check; the last matching
     * entry wins. With selectedAddressID 5 at index 0, selectDefaultShipping on and the primary
     * shipping address at index 2, index becomes 2 and selectedAddressID takes that address's ID.
     */
    private void rebuildAddressList()
    {
        ArrayList<JSONObject> objList = new ArrayList<>();
        int index = -1;

        try {
            for (int i = 0 ; i < addressList.length() ; i++) {
                JSONObject jObj = addressList.getJSONObject(i);
                objList.add(jObj);

                if (jObj.getInt("AddressID") == selectedAddressID ||
                        (selectDefaultShipping && jObj.getBoolean("IsPrimaryShipping"))) {
                    index = i;
                    selectedAddressID = jObj.getInt("AddressID");
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop early, so the list shows only the entries read before
            // the bad one.
            Log.d("JSON", e.getLocalizedMessage());
        }

        addressAdapter = new AddressListAdapter(getContext(), -1, objList);
        addressAdapter.framed = selectDefaultShipping || selectDefaultBilling;
        addressAdapter.selAdID = selectedAddressID;
        addressContainer.setAdapter(addressAdapter);

        // index stays -1 when nothing matched, leaving no row checked.
        if (index != -1)
            addressContainer.setItemChecked(index, true);
    }

    private void getAddressList()
    {
        // Only one fetch runs at a time; a call while one is running does nothing.
        if (requestJ != null)
            return;

        progressBar.setVisibility(View.VISIBLE);

        try {
            // The request body is parsed from a string resource; a parse failure lands in the
            // outer catch and no request is sent.
            JSONObject jso = new JSONObject(getString(R.string.request_student_list));
            requestJ = new JSRQ(getContext(), "GetAddressList", jso);
            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    // check the response status
                    try {
                        JSONObject statusJ = jsonResponse.getJSONObject("Status");

                        // StatusID 0 means success. Any other status shows StatusText and pops
                        // back, as do unreadable responses and connection failures.
                        if (statusJ.getInt("StatusID") == 0) {
                            JSONArray jArrResponse = jsonResponse.getJSONArray("AddressList");

                            if (jArrResponse != null)
                                addressList = jArrResponse;

                            // rebuildAddressList and the progress bar touch views, so they are
                            // posted to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rebuildAddressList();
                                    progressBar.setVisibility(View.GONE);
                                }
                            });

                        } else {// show error message on main thread
                            Helpers.StandardErrorMessage(getContext(), "Address Error",
                                    statusJ.getString("StatusText"));
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // the response could not be read
                        Helpers.StandardErrorMessage(getContext(), "Address Error", "Error reading data from the Address list.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                            }
                        });
                    }

                    // Cleared after every outcome so getAddressList can run again.
                    requestJ = null;
                }

                @Override
                public void onFailure(String message, String responseString) {
                    // show error message
                    requestJ = null;
                    Helpers.StandardErrorMessage(getContext(), "Address Error", "Could not get address list due to a connection error.");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                        }
                    });
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each row shows Description and is selected when its AddressID equals selAdID.
     */
    private class AddressListAdapter extends BasicJSONListAdapter {

        int selAdID = 0;
        boolean framed = false;

        AddressListAdapter(Context ctx, int resource, ArrayList<JSONObject> addresses) {
            super(ctx, resource, addresses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            JSONObject item = jsonObjects.get(position);
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // Recycled views are reused as they are, so framed only chooses the layout for newly
            // inflated rows.
            if (v == null)
                v = vi.inflate(framed ? R.layout.list_address_item_frame : R.layout.list_address_item, parent, false);

            try {
                ((TextView)v.findViewById(R.id.address_text)).setText(item.getString("Description"));
                View container = v.findViewById(R.id.ad_container);
                container.setSelected(selAdID == item.getInt("AddressID"));
            } catch (JSONException e) {
                Log.w("JSON", "Error retrieving name and balance from a student!");
            }

            return v;
        }
    }
}
