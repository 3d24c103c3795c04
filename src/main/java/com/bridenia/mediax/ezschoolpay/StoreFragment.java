/*
 * Shows the school store as a scrolling list and opens the item or district screen the user taps.
 * Each list load sends one "GetStoreList" request through JSRQ with the current district and any
 * search text, then swaps in a freshly built StoreListAdapter. The rows are a search bar, an
 * optional district row, then either the items or a single loading or empty placeholder. District
 * names are fetched with a separate "GetDistrictList" request, kept through Helpers and refreshed
 * at most once a day. Both requests are tracked in fields so that only one of each runs, and both
 * are killed when the fragment stops.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.bridenia.mediax.ezschoolpay.Helpers.RemoteImageView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends NavFragment {

    /**
     * Replaced by a new instance on every finished load, reload or failed load rather than updated
     * in place, so each swap must be followed by setAdapter on the list view.
     */
    StoreListAdapter storeListAdapter = null;
    ListView storeListView = null;
    /**
     * Raw item array from the last successful load; onItemClick and onResume only test it for null
     * or empty.
     */
    JSONArray storeList = null;
    /**
     * Set false when a load starts or a district is picked, and true only after a load returns
     * StatusID 0. onResume and onCreateView read it to decide whether to reload or to reuse the
     * adapter.
     */
    boolean hasLoaded = false;

    boolean isSearching = false;

    /**
     * In-flight store list request, or null when none runs. getStoreList refuses to start while it
     * is set, and both of its callbacks clear it.
     */
    JSRQ requestJ = null;
    /**
     * In-flight district list request; loadDistricts kills any earlier one before starting, so at
     * most one is live.
     */
    JSRQ districtJ = null;

    /**
     * Sent as "districtCode" and overwritten by the code the server returns. It is saved as
     * "StoreDistrict" and restored from there in onResume when empty.
     */
    String currentDistrictCode= "";

    /**
     * Returns true only when a new search request was started, and the search row shows its
     * spinner only then. An empty string, or a request that is still loading, leaves everything as
     * it is and returns false.
     */
    private boolean updateSearch(String newSearchString) {
        // the user has updated the desired search string
        if (newSearchString == null || newSearchString.length() == 0)
            return false; // set to search, but no string, do nothing

        // A request still held after loading has finished is killed and dropped so that the new
        // search can start.
        if (requestJ != null && hasLoaded) {
            requestJ.kill();
            requestJ = null;
        }

        if (requestJ != null)
            return false; // is currently searching, do nothing

        getStoreList(newSearchString);
        return true;
    }

    /**
     * Like updateSearch but loads the full list with no search text. It does nothing while a load
     * is still running.
     */
    private void restartSearch() {
        if (requestJ != null && hasLoaded) {
            requestJ.kill();
            requestJ = null;
        }
        else if (requestJ != null) {
            return; // is currently searching
        }

        getStoreList(null);
    }

    // View is being created, load the store page
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store, container, false);

        storeListView = view.findViewById(R.id.store_list_view);

        // Reuses the adapter only when a load has finished. Otherwise a new empty adapter, whose
        // isLoading starts true, shows the loading row until the request answers.
        if (storeListAdapter == null || !hasLoaded) {
            storeListAdapter = new StoreListAdapter(getContext(), -1, new ArrayList<JSONObject>());
        }
        storeListView.setAdapter(storeListAdapter);

        storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // search
                    return;
                }

                // With no items, the only row after the header and the district row is the
                // loading or empty placeholder, which has nothing to open. The district row still
                // opens the picker, so the user can leave a district with nothing to show.
                if ((storeList == null || storeList.length() == 0) && !(storeListAdapter.showMultipleDistricts && position == 1)) {
                    // nothing loaded, nothing to open
                    return;
                }

                // With several districts, row 1 is the district row. The picker writes its choice
                // back here and clears hasLoaded, so onResume reloads the list for the new
                // district when this fragment shows again.
                if (storeListAdapter.showMultipleDistricts && position == 1) {
                    // district
                    StoreSelectDistrictFragment storeSelectDistrictFragment = new StoreSelectDistrictFragment();
                    storeSelectDistrictFragment.selectedDistrictCode = currentDistrictCode;
                    storeSelectDistrictFragment.setOnDistrictSelectListener(new StoreSelectDistrictFragment.OnDistrictSelectListener() {
                        @Override
                        public void DistrictSelected(JSONObject district) {
                            try {
                                currentDistrictCode = district.getString("DistrictCode");
                                storeListAdapter.districtName = district.getString("Name");
                                storeListAdapter.notifyDataSetChanged();
                                // Without this, onResume would keep the old district's items after
                                // the picker closes.
                                hasLoaded = false;
                            } catch (JSONException e) {
                                Log.e("JSON", e.getLocalizedMessage());
                            }
                        }
                    });
                    ((MainActivity) getActivity()).pushToCurrentFragmentStack(storeSelectDistrictFragment);
                    return;
                }

                // Undo the search row and any district row. For example, with a district row,
                // tapped position 3 gives list index 1.
                int listPosition = position - 1;
                if (storeListAdapter.showMultipleDistricts)
                    listPosition--;

                JSONObject storeItem = storeListAdapter.getItem(listPosition);

                if (storeItem == null)
                    return;
                StoreItemFragment storeItemFragment = new StoreItemFragment();

                storeItemFragment.initialItemInfo = storeItem;
                storeItemFragment.districtCode = currentDistrictCode;
                ((MainActivity)getActivity()).pushToCurrentFragmentStack(storeItemFragment);
            }
        });

        return view;
    }

    /**
     * Loads the list when nothing has loaded yet and falls back to the saved district. It also
     * refetches district names when more than 86,400,000 ms (one day) have passed since
     * "LastDistrictUpdate"; the default of 0 makes the first run always fetch.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Either test is enough: a district pick clears hasLoaded while storeList still holds the
        // old items.
        if (!hasLoaded || storeList == null) {
            // GET STORE
            if (currentDistrictCode == null || currentDistrictCode.equals(""))
                currentDistrictCode = prefs.getString("StoreDistrict","");

            getStoreList(null);
        }

        // Get districts if needed
        if ((new Date().getTime() - prefs.getLong("LastDistrictUpdate", 0)) > (1000 * 60 * 60 * 24)) {
                // refresh
                loadDistricts();
        }
    }

    /**
     * Killing both requests here keeps their answers from updating a list that is no longer on
     * screen; each callback also returns early when the fragment has no activity.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (requestJ != null) {
            requestJ.kill();
            requestJ = null;
        }

        if (districtJ != null) {
            districtJ.kill();
            districtJ = null;
        }
    }

    /**
     * Builds the request and, on success, fills a new adapter and sets it on the list on the UI
     * thread. A null or empty search omits "searchText", so the server returns the full list.
     */
    private void getStoreList (final String search) {
        // Refusing rather than restarting keeps one request at a time. The callers kill a finished
        // one first.
        if (requestJ != null) {
            // a request is already running, don't start another one
            return;
        }

        // Cleared up front so that the block after the try below can tell a failed answer from a
        // good one.
        hasLoaded = false;

        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("districtCode", currentDistrictCode);
            if (search != null && search.length() > 0)
                sendObject.put("searchText", search);
            requestJ = new JSRQ(getContext(), "GetStoreList", sendObject);
            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // An answer that comes as the user leaves the store has no screen to fill.
                    if (getActivity() == null) return;
                    try {
                        JSONObject status = jsonObject.getJSONObject("Status");

                        // Zero is the only status read as success; any other value shows the
                        // server's StatusText as an error.
                        if (status.getInt("StatusID") == 0) {
                            // handle it
                            JSONArray storeItems = jsonObject.getJSONArray("ItemList");
                            StoreFragment.this.storeList = storeItems;
                            ArrayList<JSONObject> list = new ArrayList<JSONObject>();

                            for (int i = 0; i < StoreFragment.this.storeList.length(); i++) {
                                list.add((JSONObject)StoreFragment.this.storeList.get(i));
                            }

                            // The new adapter keeps the search text, so the search bar is rebuilt
                            // showing what was searched and its clear button.
                            storeListAdapter = new StoreListAdapter(getContext(), -1, list);
                            storeListAdapter.searchText = search == null ? "" : search;

                            storeListAdapter.showMultipleDistricts = jsonObject.getBoolean("IsMultiDistrict");
                            storeListAdapter.isLoading = false;
                            // The server's code replaces the one sent, so an empty code from a
                            // first run is filled in here and saved below.
                            currentDistrictCode = jsonObject.getString("DistrictCode");

                            // Check the district thing
                            String saveDistrict = Helpers.GetDistrictName(getContext(), currentDistrictCode);
                            // When the district name is not cached yet, the row shows a
                            // placeholder and loadDistricts runs after the adapter is set. Its
                            // answer then replaces that text.
                            boolean loadDistrict = false;
                            if (!saveDistrict.equals("")) {
                                // have saved district
                                storeListAdapter.districtName = saveDistrict;
                            } else {
                                // load district from internet
                                storeListAdapter.districtName = "Getting District Info...";
                                loadDistrict = true;
                            }

                            // save district to save settings
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            // Saved so that onResume can restore the district after the fragment
                            // is rebuilt.
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("StoreDistrict", currentDistrictCode);
                            edit.apply();

                            // Set before requestJ is cleared below, so the fallback block is
                            // skipped on success.
                            hasLoaded = true;
                            final boolean final_district = loadDistrict;
                            // Adapter changes touch the list view, so they are posted to the UI
                            // thread. loadDistricts is started after setAdapter so that its name
                            // update lands on this new adapter.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    storeListView.setAdapter(storeListAdapter);
                                    if (final_district)
                                        loadDistricts();
                                }
                            });
                        } else {
                            // Non-zero status: hasLoaded stays false, so the block below replaces
                            // the list with the empty "No Store Items" view.
                            Log.e("STOLIST", "Failed to get store list " +jsonObject.getJSONObject("Status").getString("StatusText"));
                            Helpers.StandardErrorMessage(getContext(), "Store Error", status.getString("StatusText"));
                        }
                    } catch (JSONException e) {
                         Log.e("STOLIST", "Failed to request, could not read important data JSON object");
                        Helpers.StandardErrorMessage(getContext(), "Store Error", "Could not read store contents. Please try again");
                    } catch (Exception e) {
                        Log.e("STOLIST", "Failed to request, some other random exception");
                        e.printStackTrace();
                    }

                    // Cleared on every success path, including errors, so that a later search or
                    // reload can start.
                    requestJ = null;
                    // Any failure after the answer arrives ends with an adapter that is not
                    // loading and has no items, so the loading row turns into the no-items row
                    // instead of spinning forever.
                    if (!hasLoaded) {
                        storeListAdapter = new StoreListAdapter(getContext(), -1, new ArrayList<JSONObject>());
                        storeListAdapter.searchText = "";
                        storeListAdapter.showMultipleDistricts = false;
                        storeListAdapter.isLoading = false;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                storeListView.setAdapter(storeListAdapter);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(String errorMessage, String errorDetail) {
                    // Failed, this needs to be set to null
                    Log.e("STOLIST", "We have failed to gather the store list: " +errorDetail);
                    // Only the request slot is cleared here; the adapter on screen stays as it
                    // was.
                    requestJ = null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the district list, caches every code-to-name pair through Helpers.SaveDistrictName
     * and updates the district row when the current code appears. Any error puts "Error Getting
     * District" in that row.
     */
    public void loadDistricts () {
        if (districtJ != null) {
            districtJ.kill();
            districtJ = null;
        }
        JSONObject districtRequestFilter = new JSONObject();

        try {
            JSONObject search = new JSONObject();
            // Sent as {"search":{"LinkedOnly":true}}. If building it fails, no request is made.
            search.put("LinkedOnly", true);
            districtRequestFilter.put("search", search);
        } catch (JSONException e) {
            Log.w("JSON", "JSON error creating district search object. " +e.getLocalizedMessage());
            return;
        }
        districtJ = new JSRQ(getContext(), "GetDistrictList", districtRequestFilter);

        districtJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // An answer that comes as the user leaves the store has no screen to fill.
                if (getActivity() == null) return;
                try {
                    JSONObject status = jsonObject.getJSONObject("Status");
                    // The refresh time is stored only on this success path, so a failed fetch is
                    // retried on the next onResume.
                    if (status.getInt("StatusID") == 0) {
                        JSONArray districtList = jsonObject.getJSONArray("DistrictList");
                        for (int i = 0; i < districtList.length(); i++) {
                            JSONObject districtJSONObject = (JSONObject)districtList.get(i);
                            Helpers.SaveDistrictName(getContext(), districtJSONObject.getString("DistrictCode"), districtJSONObject.getString("Name"));
                            // Every district is cached, but only the one matching
                            // currentDistrictCode changes the visible row.
                            if (districtJSONObject.getString("DistrictCode").equals(currentDistrictCode)) {
                                String dsName = districtJSONObject.getString("Name");
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        storeListAdapter.districtName = dsName;
                                        storeListAdapter.notifyDataSetChanged();
                                    }
                                });

                            }



                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = prefs.edit();
                        // onResume compares against this timestamp to wait a day before fetching
                        // again.
                        edit.putLong("LastDistrictUpdate", (new Date()).getTime());
                        edit.apply();
                    } else {
                        // no data, give an error?
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                storeListAdapter.districtName = "Error Getting District";
                                storeListAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                } catch (JSONException e) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            storeListAdapter.districtName = "Error Getting District";
                            storeListAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            storeListAdapter.districtName = "Error Getting District";
                            storeListAdapter.notifyDataSetChanged();
                        }
                    });
                    Log.e("DS", e.getLocalizedMessage());
                }

                districtJ = null;
            }

            @Override
            public void onFailure(String errorMessage, String errorDetail) {
                // Same early return as in onSuccess, so a failure after the fragment leaves
                // touches no view.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        storeListAdapter.districtName = "Error Getting District";
                        storeListAdapter.notifyDataSetChanged();
                    }
                });
                districtJ = null;
            }
        });
    }

    /**
     * Reload shows the loading row at once and drops the search text, then fetches the full list.
     * While a load runs, the tap is swallowed. Every menu item is reported as handled.
     */
    @Override
    public boolean menuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reload_store) {
            if (requestJ != null) {
                // there is a request being run, don't try to reload it
                return true;
            } else {
                storeListAdapter = new StoreListAdapter(getContext(), -1, new ArrayList<JSONObject>());
                storeListAdapter.searchText = "";
                storeListAdapter.showMultipleDistricts = false;
                // True makes the placeholder row the loading view instead of the no-items view
                // until the answer replaces this adapter.
                storeListAdapter.isLoading = true;
                storeListView.setAdapter(storeListAdapter);
                getStoreList(null);
            }
        }
        return true;
    }

    @Override
    public int getMenuLayout() {
        return R.menu.store_options;
    }

    @Override
    public String getNavTitle() {
        return "Store";
    }

    /**
     * Adds a search row at position 0, an optional district row at 1 and a single placeholder when
     * there are no items to the JSON rows of BasicJSONListAdapter. The view type of each position
     * decides both its layout and whether it can be tapped.
     */
    private class StoreListAdapter extends BasicJSONListAdapter {
        public String districtName = "";
        public String searchText = "";
        public boolean showMultipleDistricts = false;
        /**
         * Chooses which placeholder an empty list shows: true gives the loading row (type 3),
         * false the no-items row (type 4).
         */
        public boolean isLoading = true;


        public StoreListAdapter(Context context, int resource, ArrayList<JSONObject> jsonObjects) {
            super(context, resource, jsonObjects);
        }

        /**
         * Types are 0 for the search row, 1 for an item, 2 for the district row, 3 for loading and
         * 4 for no items. For example, with a district row and no items, position 2 is 3 or 4
         * depending on isLoading.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return 0;
            if (position == 1 && showMultipleDistricts)
                return 2;

            // Any position past the header rows is an item once the list has any entries; getCount
            // keeps the position in range.
            if (jsonObjects.size() > 0)
                return 1;

            if (isLoading)
                return 3;
            return 4;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            int type = getItemViewType(position);
            // A recycled search row already has its text watcher.
            final boolean isNewRow = convertView == null;

            // A recycled view is always of the same type, because ListView passes views back by
            // getItemViewType, so only new rows are inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                if (type == 0)
                    convertView = inflater.inflate(R.layout.list_store_search, parent, false);
                else if (type == 1)
                    convertView = inflater.inflate(R.layout.list_store, parent, false);
                else if (type == 2)
                    convertView = inflater.inflate(R.layout.list_store_district, parent, false);
                else if (type == 4)
                    convertView = inflater.inflate(R.layout.list_store_noitems, parent, false);
                else if (type == 3)
                    convertView = inflater.inflate(R.layout.list_store_loading, parent, false);
            }



            if (type == 0) {
                // Search bar
                final EditText searchText = convertView.findViewById(R.id.search_field);
                final View rootView = convertView;
                // addTextChangedListener adds a listener each time it is called, while the key and
                // click listeners below replace the old one. That is why only the watcher is
                // guarded.
                if (isNewRow) searchText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        rootView.findViewById(R.id.search_button).setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.GONE);
                    }
                });
                // Setting the text fires the watcher, which shows the search button for any
                // non-empty text.
                searchText.setText(this.searchText);

                // Enter starts a search exactly as the search button does. The key is consumed
                // even when updateSearch refuses, so Enter never reaches the field.
                searchText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            // Enter pressed, start the search

                            if (updateSearch(((EditText)v).getText().toString())) {
                                rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.search_button).setVisibility(View.GONE);
                            }

                            return true;
                        }
                        return false;
                    }
                });

                Button searchButton = convertView.findViewById(R.id.search_button);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText searchField = rootView.findViewById(R.id.search_field);
                        if (updateSearch(searchField.getText().toString())) {
                            rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.search_button).setVisibility(View.GONE);
                        }
                    }
                });
                // Set after setText as well, so that the button's state does not depend on whether
                // a watcher is attached yet.
                searchButton.setVisibility(this.searchText.length() == 0 ? View.GONE : View.VISIBLE);

                // Killsearch
                Button killSearch = convertView.findViewById(R.id.killsearch_button);
                // The clear button appears only while the list shows search results.
                killSearch.setVisibility(this.searchText.equals("") ? View.GONE : View.VISIBLE);
                killSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.search_button).setVisibility(View.GONE);
                        v.setVisibility(View.GONE);

                        EditText searchField = rootView.findViewById(R.id.search_field);
                        searchField.setText("");

                        // Kill the real search and display all stores
                        restartSearch();
                    }
                });
            }

            else if (type == 2) {
                // display district
                TextView districtText = convertView.findViewById(R.id.district_name_text);
                districtText.setText(districtName);
            }
            else if (type == 4) { // no items
                // While a search is active, the layout's own text is left in place.
                if (this.searchText.equals("")) {
                    TextView matchesText = convertView.findViewById(R.id.matches_text);
                    TextView subText = convertView.findViewById(R.id.sub_text);

                    matchesText.setText("No Store Items");
                    subText.setText("No items were found in the store.");
                }
            }

            else if (type == 1) { // Store item
                // get object then use it
                JSONObject storeItem = jsonObjects.get(
                        position
                                // compensate for the search bar at index 0
                                - 1
                                // compensate for the district is shown
                                - (this.showMultipleDistricts ? 1 : 0)
                );

                // The index skips the header rows: with a district row, position 2 reads
                // jsonObjects index 0; without one, position 1 does.
                View divider = convertView.findViewById(R.id.accentUnderline);
                TextView itemName = convertView.findViewById(R.id.itemNameText);
                TextView itemCode = convertView.findViewById(R.id.itemCodeText);
                TextView itemPrice = convertView.findViewById(R.id.itemPriceText);
                RemoteImageView image = convertView.findViewById(R.id.storeImageView);

                // Fallback text for a missing key. The fields are read in order, so a missing
                // "PriceText" keeps the name already read but leaves the price and the code at
                // these defaults.
                String name = "<Missing Item Name>";
                String price = "$0.00";
                String code = "ITEM CODE";
                try {
                    image.setImage(3, storeItem.getString("ItemCode"));
                    name = storeItem.getString("ItemName");
                    price = storeItem.getString("PriceText");
                    code = storeItem.getString("ItemCodeLabel");

                } catch (JSONException e) {
                    Log.w("JSON", "Error retrieving name and balance from a student!");
                }
                itemName.setText(name);
                itemCode.setText(code);
                itemPrice.setText(price);
                // Only the first item row, right below the search row and any district row.
                divider.setVisibility(position == 1 + (this.showMultipleDistricts ? 1 : 0) ? View.VISIBLE : View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * The search row and both placeholders cannot be tapped, so onItemClick only sees item
         * rows and the district row.
         */
        @Override
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            if (type == 0 || type == 4 || type == 3) {
                return false;
            }
            return super.isEnabled(position);
        }

        /**
         * Must be at least one more than the highest type from getItemViewType (4), or ListView's
         * recycling breaks.
         */
        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * One search row, then the items or one placeholder, then the district row when shown. For
         * example, 3 items with a district row give 5 rows, and no items without one give 2.
         */
        @Override
        public int getCount() {
            return 1 + (this.jsonObjects.size() == 0 ? 1 : this.jsonObjects.size()) + (this.showMultipleDistricts ? 1 : 0);
        }
    }
}
