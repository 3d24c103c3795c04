/*
 * Lets the user search for school districts and pick one from a list. A search is started either
 * by the search button or, in the embedded layout, automatically on start with no criteria and
 * LinkedOnly set. It sends a GetDistrictList request through JSRQ, and a successful reply replaces
 * the list adapter on the UI thread with one holding the returned district objects. Tapping a row
 * stores its DistrictCode in selectedDistrictCode, moves the highlight and hands the row's JSON
 * object to the registered DistrictSelectionListener. At most one request is referenced at a time
 * in refreshJ: a new search or onStop kills the current one, and the callbacks clear it when they
 * finish. shouldEmbedView must be set before the view is created, since it picks the layout and
 * decides whether onStart searches.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.BasicJSONListAdapter;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictSelector extends NavFragment {
    /**
     * DistrictCode of the chosen district. Set it before the view is created so the first adapter
     * highlights that row; each later search copies it into the new adapter, and each tap
     * overwrites it.
     */
    public String selectedDistrictCode = "";
    
    /* Adapter for ListView */
    private DistrictSelectorAdapter dsAdapter = null;
    private ListView districtListView = null;
    private EditText districtNameField = null, cityField = null;
    private EditText stateField = null, zipField = null;
    private Button searchButt = null;
    private DistrictSelectionListener dsListener = null;
    /**
     * Request in flight, or null when there is none. A new search, onStop and both callbacks reset
     * it, and onStart reads null as permission to start the default search.
     */
    private JSRQ refreshJ = null;
    /**
     * Shown while a request is pending; it is hidden at creation and again by both callbacks.
     */
    private View progress = null;

    /**
     * When true, the embedded layout is used, the search form is hidden behind a show-more button,
     * and onStart searches for linked districts. It is read in onCreateView, onStart and the
     * success callback, so set it before the fragment is shown.
     */
    public boolean shouldEmbedView = false;

    /**
     * Only one listener is kept, so a later call replaces it; with null, taps still move the
     * highlight but nobody is told.
     */
    public void SetDistrictSelectListener(DistrictSelectionListener listener) {
        this.dsListener = listener;
    }

    /**
     * Highlights the row whose "DistrictCode" equals districtID. districtID is set when the
     * adapter is built, so each search result gets a fresh copy of selectedDistrictCode, and
     * again when a row is tapped.
     */
    private class DistrictSelectorAdapter extends BasicJSONListAdapter {
        /**
         * Compared with equals against each row's DistrictCode; rows without that key read as null
         * and never match.
         */
        private String districtID = "";
        DistrictSelectorAdapter(Context ctx, int resID, ArrayList<JSONObject> items) {
            super(ctx, resID, items);
        }
        
        @Override
        public int getCount() {
            // Reports the size of the inherited jsonObjects list, which getView indexes by
            // position.
            return this.jsonObjects.size();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // These are the fallbacks shown if a read below throws. Fields read before the failing
            // one keep their values, so a row without ZipCode still shows its name, city and
            // state, with an empty zip.
            String distName = "<Missing District Name>";
            String distCity = "";
            String distState = "";
            String distZip = "";
            
            LayoutInflater vi = 
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated only when the ListView has no recycled view to hand in.
            if (v == null)
                v = vi.inflate(R.layout.list_district_select, parent, false);
            
            JSONObject item = this.jsonObjects.get(position);
            TextView distTextView = v.findViewById(R.id.ds_district_text);
            TextView distAddressView = v.findViewById(R.id.ds_district_address);
            
            //This string compare compares entire strings, not substrings
            //Don't make the wrong assumption that it does
            String itemDistrictCode = item.optString("DistrictCode", null);
            // The highlight is set on every call, so a recycled row never keeps the highlight of
            // the district it showed before.
            v.findViewById(R.id.ad_container).setSelected(districtID.equals(itemDistrictCode));
            try {
                distName = item.getString("Name");
                distCity = item.getString("City");
                distState = item.getString("State");
                distZip = item.getString("ZipCode");
            }
            catch (JSONException ex) {
                Log.w("JSON", ex.getLocalizedMessage());
            }
            distTextView.setText(distName);
            // For example, City "Springfield", State "IL" and ZipCode "62701" give "Springfield,
            // IL 62701"; if all three are empty, the line is just a comma and spaces.
            String cityText = String.format("%s, %s %s", distCity, distState, distZip);
            distAddressView.setText(cityText);
            
            return v;
        }
    }
    
    /**
     * Updates the highlight on rows already on screen without rebuilding them. Child i shows
     * adapter position firstVisible + i, so with rows 10 to 15 visible and position 12 tapped,
     * child 2 is selected and the others are cleared. Rows scrolled in later take their state from
     * the adapter's districtID in getView.
     */
    private void showSelection(int position) {
        // Only the visible rows exist as child views
        int firstVisible = districtListView.getFirstVisiblePosition();
        for (int i = 0; i < districtListView.getChildCount(); i++) {
            View child = districtListView.getChildAt(i);
            child.findViewById(R.id.ad_container).setSelected(position == firstVisible + i);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The default search starts only in embedded mode and only when nothing is pending.
        // Because onStop clears refreshJ, each return to the foreground searches again.
        if (refreshJ == null && shouldEmbedView)
            findDefaultDistricts();
    } 
    
    @Override
    public void onStop() {
        super.onStop();

        // Clearing refreshJ here is what lets the next onStart begin a fresh search.
        if (this.refreshJ != null) {
            refreshJ.kill();
            refreshJ = null;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Both layouts must contain every view id looked up below. search_group_layout and
        // search_show_more_button are only read when embedded.
        if (this.shouldEmbedView)
            rootView = inflater.inflate(R.layout.fragment_district_selector_embedded, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_district_selector, container, false);
        
        // Starting with an empty adapter that carries the preset selectedDistrictCode gives the
        // ListView a working adapter before the first search replies.
        this.dsAdapter = new DistrictSelectorAdapter(this.getContext(), -1, new ArrayList<JSONObject>());
        this.dsAdapter.districtID = this.selectedDistrictCode;
        this.districtListView = rootView.findViewById(R.id.ds_list);
        this.districtListView.setAdapter(dsAdapter);
        this.districtNameField = rootView.findViewById(R.id.ds_district_name);
        this.cityField = rootView.findViewById(R.id.ds_form_city);
        this.stateField = rootView.findViewById(R.id.ds_form_state);
        this.zipField = rootView.findViewById(R.id.ds_form_zip);
        this.progress = rootView.findViewById(R.id.progress_view);
        this.progress.setVisibility(View.GONE);
        this.searchButt = rootView.findViewById(R.id.ds_search_button);
        this.searchButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch(false);
            }
        });

        // Captured so the click listener reaches the fragment's current dsAdapter, which each
        // successful search replaces.
        final DistrictSelector ds = this;
        this.districtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // dsAdapter is read at click time, and it is the adapter currently attached, so
                // position i matches the tapped row.
                JSONObject item = ds.dsAdapter.getItem(i);
                // Rows drawn later, when the list scrolls, highlight the tapped district too.
                selectedDistrictCode = item.optString("DistrictCode");
                ds.dsAdapter.districtID = selectedDistrictCode;
                // Runs after districtID is updated, so the visible rows and any rows drawn later
                // agree on the highlight.
                showSelection(i);
                // The listener receives the row's raw JSON object with whatever keys the server
                // sent.
                if (dsListener != null)
                    dsListener.DistrictSelected(ds, item);
            }
        });

        // In embedded mode the search form starts hidden. The show-more button reveals the form
        // and hides itself, and the success callback may also show either one.
        if (this.shouldEmbedView) {
            rootView.findViewById(R.id.search_group_layout).setVisibility(View.GONE);
            Button showMoreButt = rootView.findViewById(R.id.search_show_more_button);
            showMoreButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View rootView = getView();
                    // getView() is null once the view is destroyed; the click then does nothing.
                    if (rootView != null) {
                        rootView.findViewById(R.id.search_group_layout).setVisibility(View.VISIBLE);
                        view.setVisibility(View.GONE);
                    }
                }
            });
        }

        return rootView;
    }

    private void findDefaultDistricts() {
        /* Perform a search */
        this.performSearch(true);
    }

    /**
     * Builds {"search": {...}}. A user search sends Name, City, State and ZipCode from the form
     * with LinkedOnly false, while a default search sends only LinkedOnly true. Any pending
     * request is killed first. The search button stays disabled and the progress view visible
     * until a callback posts the reset to the UI thread.
     */
    private void performSearch(final boolean findDefault) {
        if (this.refreshJ != null) {
            this.refreshJ.kill();
            this.refreshJ = null;
        }
        JSONObject jsObj = new JSONObject();
        try {
            JSONObject searchObj = new JSONObject();
            if (!findDefault) {
                searchObj.put("Name", this.districtNameField.getText().toString());
                searchObj.put("City", this.cityField.getText().toString());
                searchObj.put("State", this.stateField.getText().toString());
                searchObj.put("ZipCode", this.zipField.getText().toString());
            }
            searchObj.put("LinkedOnly", findDefault);
            jsObj.put("search", searchObj);
        } catch (JSONException ex) {
            Log.w("JSON", "JSON error creating district search object. " + ex.getLocalizedMessage());
            // Returns before the button is disabled, so a failed build leaves the form usable.
            return;
        }
        this.refreshJ = new JSRQ(this.getContext(), "GetDistrictList", jsObj);
        this.searchButt.setEnabled(false);
        this.progress.setVisibility(View.VISIBLE);
        this.refreshJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                try {
                    // StatusID 0 means success. Any other value shows the server's StatusText as
                    // an error, and the list keeps its old rows.
                    int statusCode = responseObject.getJSONObject("Status").getInt("StatusID");
                    if (statusCode == 0) {
                        JSONArray districtArr = responseObject.getJSONArray("DistrictList");
                        final ArrayList<JSONObject> districtData = new ArrayList<JSONObject>();

                        for (int i = 0; i < districtArr.length(); i++) {
                            // An element that is not an object throws here; the general catch
                            // below reports it and the list stays unchanged.
                            JSONObject districtObj = (JSONObject) districtArr.get(i);
                            districtData.add(districtObj);
                        }

                        // The adapter is built on the callback's thread, but it becomes dsAdapter
                        // and is attached to the ListView only on the UI thread, so a tap always
                        // reads the rows shown.
                        final DistrictSelectorAdapter newAdapter = new DistrictSelectorAdapter(getContext(), -1, districtData);
                        newAdapter.districtID = selectedDistrictCode;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View rootView = getView();
                                dsAdapter = newAdapter;
                                districtListView.setAdapter(dsAdapter);
                                // When embedded, an empty result opens the search form so the user
                                // can search by hand. Otherwise, if the form is still hidden, the
                                // show-more button appears.
                                if (rootView != null && shouldEmbedView) {
                                    if (districtArr.length() <= 0)
                                        rootView.findViewById(R.id.search_group_layout).setVisibility(View.VISIBLE);
                                    else if (rootView.findViewById(R.id.search_group_layout).getVisibility() == View.GONE) {
                                        View more = rootView.findViewById(R.id.search_show_more_button);
                                        more.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    } else {
                        String statusErr = responseObject.getJSONObject("Status").getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(), "District Search", statusErr);
                    }
                } catch (JSONException ex) {
                    Helpers.StandardErrorMessage(getContext(), "District Search", "Failed to search, could not read important data JSON object");
                }
                catch (Exception ex) {
                    Helpers.StandardErrorMessage(getContext(), "District Search", "Failed to search, there was an error processing the data.");
                    Log.e("DS", ex.getLocalizedMessage());
                }
                // Runs after success, a non-zero status and caught exceptions alike, re-enabling
                // the search button and hiding the progress view.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //re-enable the button and kill on the main thread
                        searchButt.setEnabled(true);
                        progress.setVisibility(View.GONE);
                    }
                });
                // Cleared so the next search has nothing to kill and the next embedded onStart
                // searches again.
                refreshJ = null;
            }

            @Override
            public void onFailure(String errMessage, String rawString) {
                // A fixed message is shown; errMessage and rawString are not displayed.
                Helpers.StandardErrorMessage(getContext(), "District Search Error", "Connection failed when trying to search for districts.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //re-enable the button and kill on the main thread
                        searchButt.setEnabled(true);
                        progress.setVisibility(View.GONE);
                    }
                });
                refreshJ = null;
            }
        });
    }

    /**
     * Called on each tap with the fragment that raised it and the tapped row's JSON object.
     */
    public interface DistrictSelectionListener {
        void DistrictSelected(DistrictSelector selector, JSONObject selectedObject);
    }

    @Override
    public String getNavTitle() {
        return "Select District";
    }
}
