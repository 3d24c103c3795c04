/*
 * Lists the districts returned by a GetDistrictList request and reports the one the user taps to
 * an OnDistrictSelectListener, then pops back off the current stack. onResume loads the list
 * whenever no adapter or an empty one is held, and onStop kills any request in flight, so the next
 * resume starts the load again. When currentCartCount is above zero, a tap first asks to empty the
 * cart. In that case the chosen district is parked in holdingDistrict and a ClearCart request
 * runs, and only its success delivers the district and resets the cart number to zero. Most view
 * changes made inside the request callbacks are posted through runOnUiThread.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class StoreSelectDistrictFragment extends NavFragment {
    private ListView districtListView = null;
    private DistrictAdapter dsAdapter = null;
    /**
     * The district list request in flight, or null. getDistrictList kills any earlier one before
     * starting a new one, and both of its callbacks clear this field when done.
     */
    private JSRQ requestJ = null;
    /**
     * The ClearCart request in flight. While it is non-null, clearCart returns at once, so
     * repeated confirmations send only one request.
     */
    private JSRQ cartJ = null;
    /**
     * District picked while the cart still held items. It is kept here until ClearCart succeeds
     * and is then passed to the listener.
     */
    private JSONObject holdingDistrict = null;

    /**
     * Code of the district to mark as chosen. It is copied into each new adapter so the matching
     * row loads selected, and it is set when the user confirms a cart clear.
     */
    public String selectedDistrictCode = "";

    public void setOnDistrictSelectListener(OnDistrictSelectListener districtSelectListener) {
        this.districtSelectListener = districtSelectListener;
    }

    /**
     * Optional. When it is null, a selection still updates the screen and pops, but no one is
     * told.
     */
    private OnDistrictSelectListener districtSelectListener = null;

    public StoreSelectDistrictFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_select_district, container, false);

        districtListView = rootView.findViewById(R.id.ds_list);
        // A list loaded for an earlier view is shown again, as onResume does not reload it.
        if (dsAdapter != null) districtListView.setAdapter(dsAdapter);
        districtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows hold the raw district JSONObjects, so the item comes straight back from the
                // adapter.
                final JSONObject district = (JSONObject)parent.getItemAtPosition(position);

                if (currentCartCount > 0) {
                    // If count is greater than 0, prompt to clear the cart. Otherwise just go to next screen.
                    Helpers.OkayCancelListener listener = new Helpers.OkayCancelListener() {
                        @Override
                        public void OkayCancelSelected(boolean okay) {
                            if (okay) {
                                // The row is marked and the code stored before the cart clear
                                // starts, so the choice shows while the request runs.
                                showSelection(position);
                                try {
                                    selectedDistrictCode = district.getString("DistrictCode");
                                } catch (JSONException e) {
                                    Log.w("JSON", e.getLocalizedMessage());
                                }

                                holdingDistrict = district;
                                clearCart();
                            }
                        }
                    };
                    // Cancel does nothing: no row is marked and the district is not delivered.
                    Helpers.StandardYesNoPrompt(getContext(), "Clear Cart", "To change districts you must first empty your cart. Would you like to empty the cart and change districts?", "Clear Cart", "Cancel", listener);
                }
                else {
                    showSelection(position);
                    // With an empty cart the district is delivered at once, without any request.
                    if (districtSelectListener != null) districtSelectListener.DistrictSelected(district);
                    ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (cartJ != null) {
            cartJ.kill();
            cartJ = null;
        }
        // A list request cut short here leaves the list unloaded, so onResume starts it again.
        if (requestJ != null) {
            requestJ.kill();
            requestJ = null;
        }
    }

    private void clearCart() {
        // Guard against a second clear while one is in flight.
        if (cartJ != null) return;
        // ClearCart sends an empty JSONObject as its body. The progress bar stays up until either
        // callback hides it.
        cartJ = new JSRQ(getContext(), "ClearCart", new JSONObject());
        getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);

        cartJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getView().findViewById(R.id.progress).setVisibility(View.GONE);
                    }
                });

                try {
                    // Unlike the district list, whose status sits under a Status object, this
                    // reply is read with StatusID and StatusText at the top level.
                    int statusID = responseObject.getInt("StatusID");
                    if (statusID == 0) {
                        // Cleared here before the posted work runs and again at the end, so the
                        // field is null once the callback returns and a later clear can start.
                        cartJ = null;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Order: the stored count goes to zero, the held district goes to
                                // the listener, the shown count is updated, and then the screen
                                // pops.
                                saveNewCartNumber(0);
                                if (districtSelectListener != null) districtSelectListener.DistrictSelected(holdingDistrict);
                                updateCartNumber(0);
                                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                            }
                        });
                    }
                    else {
                        String statusText = responseObject.getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(), "District Select", "Failed to clear the cart. " + statusText);
                    }
                }
                catch (JSONException e) {
                    // A reply with no StatusID, or a non-zero one without StatusText, ends here.
                    Helpers.StandardErrorMessage(getContext(), "District Select", "Failed to clear the cart. Please try again");
                }

                cartJ = null;

            }

            @Override
            public void onFailure(String failureMessage, String responseString) {
                // A connection failure leaves the held district and the marked row as they are, so
                // tapping again repeats the prompt.
                Helpers.StandardErrorMessage(getContext(), "District Select", "Failed to clear the cart due to a connection error. Please try again");
                cartJ = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getView().findViewById(R.id.progress).setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Marks only the container at position as selected and clears the rest, so a single row shows
     * as chosen. Only the rows on screen exist as children, the first of them at the first visible
     * position.
     */
    private void showSelection(final int position) {
        // Example: with the first visible position at 5 and position 7 tapped, child 2 is selected
        // and every other visible child is cleared.
        for (int i = 0; i < districtListView.getChildCount(); i++) {
            View holder = districtListView.getChildAt(i);
            View container = holder.findViewById(R.id.ad_container);
            container.setSelected(position == districtListView.getFirstVisiblePosition() + i);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view is dropped. dsAdapter survives, which lets onCreateView reattach the
        // loaded list.
        districtListView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A list that loaded but came back empty is fetched again on each resume.
        if (dsAdapter == null || dsAdapter.getCount() == 0) {
            getDistrictList();
        }
    }

    public interface OnDistrictSelectListener {
        void DistrictSelected(JSONObject district);
    }

    /**
     * Public so a caller can force a reload. The view must exist, because the progress bar is
     * looked up through getView.
     */
    public void getDistrictList() {
        if (requestJ != null) {
            requestJ.kill();
            requestJ = null;
        }

        JSONObject request = new JSONObject();
        try {
            JSONObject search = new JSONObject();
            // The request body is {"search":{"LinkedOnly":true}}.
            search.put("LinkedOnly", true);
            request.put("search", search);
        }
        catch (JSONException e) {
            Log.w("JSON", "JSON error creating district search object. " + e.getLocalizedMessage());
            // If the body fails to build, no request is sent and the progress bar is never shown.
            return;
        }

        requestJ = new JSRQ(getContext(), "GetDistrictList", request);

        ProgressBar progressBar = getView().findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        requestJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                try {
                    JSONObject status = responseObject.getJSONObject("Status");
                    int statusCode = status.getInt("StatusID");

                    if (statusCode == 0) {
                        JSONArray districts = responseObject.getJSONArray("DistrictList");
                        ArrayList<JSONObject> districtList = new ArrayList<>();
                        for (int i = 0; i < districts.length(); i++) {
                            // A non-object element throws ClassCastException. That lands in the
                            // generic catch below, and dsAdapter is left as it was.
                            JSONObject dist = (JSONObject)districts.get(i);
                            districtList.add(dist);

                            // Each district's name is saved under its code as the list is read. A
                            // district missing either key aborts the loop through the
                            // JSONException catch, and names saved before it are kept.
                            Helpers.SaveDistrictName(getContext(), dist.getString("DistrictCode"), dist.getString("Name"));
                        }

                        // The resource id -1 is handed to BasicJSONListAdapter; getView below
                        // inflates its own row layout.
                        dsAdapter = new DistrictAdapter(getContext(), -1, districtList);
                        // Set before the adapter is attached, so the first drawn rows already show
                        // the stored selection.
                        dsAdapter.districtID = selectedDistrictCode;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                districtListView.setAdapter(dsAdapter);
                            }
                        });
                    }
                    else {
                        String statusMessage = responseObject.getJSONObject("Status").getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(), "District Search", statusMessage);
                    }
                }
                catch (JSONException e) {
                    Helpers.StandardErrorMessage(getContext(), "District Search", "Failed to search, could not read important data JSON object");
                }
                catch (Exception e) {
                    Helpers.StandardErrorMessage(getContext(), "District Search", "Failed to search, there was an error processing the data.");
                    Log.e("DS", e.getLocalizedMessage());
                }

                // Runs after success and after each caught error, so the bar is hidden on every
                // path through onSuccess.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar progressBar = getView().findViewById(R.id.progress);
                        progressBar.setVisibility(View.GONE);
                    }
                });

                requestJ = null;
            }

            @Override
            public void onFailure(String failureMessage, String responseString) {
                Helpers.StandardErrorMessage(getContext(), "District Search Error", "Connection failed when trying to search for districts.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar progressBar = getView().findViewById(R.id.progress);
                        progressBar.setVisibility(View.GONE);
                    }
                });

                requestJ = null;
            }
        });
    }

    @Override
    public String getNavTitle() {
        return "Select Store District";
    }

    private class DistrictAdapter extends BasicJSONListAdapter {
        /**
         * Compared with each row's DistrictCode to decide which row is drawn selected.
         */
        private String districtID = "";

        DistrictAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Assign the view we are converting to a local variable
            View v = convertView;

            // First check to see if the view is null. if it is, we have to inflate it.
            if (v == null) {
                // A row is inflated only when there is no recycled view to reuse.
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_district_select, parent, false);
            }

            String dName = "<Missing District Name>";
            String addr = "";
            String city = "";
            String state = "";
            String zip = "";

            JSONObject dist = jsonObjects.get(position);

            // Set the text views to the proper values
            TextView districtNameText = v.findViewById(R.id.ds_district_text);
            TextView districtAddressText = v.findViewById(R.id.ds_district_address);

            try {
                // Keys are read in order. The first missing one throws, which leaves it and every
                // later value at its default.
                dName = dist.getString("Name");

                city = dist.getString("City");
                state = dist.getString("State");
                zip = dist.getString("ZipCode");

                View selector = v.findViewById(R.id.ad_container);
                selector.setSelected(districtID.equals(dist.getString("DistrictCode")));
            }
            catch (JSONException e) {
                Log.w("JSON", e.getLocalizedMessage());
            }

            districtNameText.setText(dName);

            // Example: City Springfield, State IL and ZipCode 62701 give "Springfield, IL 62701".
            addr = String.format("%s, %s %s", city, state, zip);
            districtAddressText.setText(addr);

            return v;
        }

        @Override
        public int getCount() {
            // Counts the entries in jsonObjects, the list handed in at construction.
            return jsonObjects.size();
        }
    }
}
