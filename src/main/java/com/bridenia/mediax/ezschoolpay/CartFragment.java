/*
 * Shows the shopping cart as one flat list of items, lets the user edit or remove each item, and
 * leads on to payment. getCartList sends a GetCartList request and tryToRemoveCartItem sends a
 * RemoveItemGetCartList request. Both replies carry the whole cart, and setCartDetails flattens it
 * into cartArray on the UI thread just before the adapter is notified. onResume decides whether to
 * fetch by comparing getCartNumber with numCartItems and by checking cartRequiresRefresh, and each
 * successful reply passes its new count to saveNewCartNumber. refreshJ and deleteJ keep requests
 * of each kind from overlapping and are killed in onStop.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.BasicJSONListAdapter;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.PurchaseListView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends NavFragment {

    /**
     * Items from every cart group in one list, each tagged with GroupName. This same instance is
     * passed to CartListAdapter's constructor, and once it exists it is only cleared and refilled,
     * never replaced.
     */
    private ArrayList<JSONObject> cartArray = null;
    private CartListAdapter cartListAdapter = null;
    private JSRQ refreshJ = null;
    private JSRQ deleteJ = null;
    private ListView cartListView = null;
    /**
     * SubtotalAmount and TotalQuantity from the last cart that was read; onResume compares
     * numCartItems with getCartNumber.
     */
    private double cartTotal = 0;
    private int numCartItems = 0;

    private Button savebutton;
    private Button cancelButton;

    private View loadingView;
    private View noItemsView;

    public CartFragment()
    {

    }

    /**
     * Reads the group list first, then the subtotal and quantity, then copies each item of each
     * group into cartArray in order, writing its group's GroupHeaderText into the item as
     * GroupName for the row label. Groups of 2 and 1 items leave 3 entries. A JSONException stops
     * the reading where it happens: a missing CartGroupList leaves the list empty and the totals
     * unchanged, and a bad group keeps the items read before it.
     */
    public void setCartDetails(JSONObject cart)
    {
        if(cartArray != null)
            cartArray.clear();
        else
            cartArray = new ArrayList<>();
        try {
            JSONArray groups = cart.getJSONArray("CartGroupList");
            cartTotal = cart.getDouble("SubtotalAmount");
            numCartItems = cart.getInt("TotalQuantity");

            for (int i = 0; i < groups.length(); i++)
            {
                JSONObject currGroup = groups.getJSONObject(i);
                JSONArray items = currGroup.getJSONArray("CartItemList");

                for (int j = 0; j < items.length(); j++)
                {
                    JSONObject currItem = items.getJSONObject(j);
                    currItem.put("GroupName", currGroup.getString("GroupHeaderText"));
                    cartArray.add(currItem);
                }
            }
        } catch (JSONException e)
        {
            Log.w("JSON", e.getLocalizedMessage());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cart, container, false);

        // The list and adapter are made only the first time, so a rebuilt view keeps the items and
        // the adapter that were already filled.
        if(cartArray == null)
            cartArray = new ArrayList<>();
        if(cartListAdapter == null)
            cartListAdapter = new CartListAdapter(getContext(), -1, cartArray);

        // Back-reference that the remove confirmation uses to call tryToRemoveCartItem.
        cartListAdapter.cartFragment = this;
        cartListView = view.findViewById(R.id.purchase_list);
        cartListView.setAdapter(cartListAdapter);

        savebutton = view.findViewById(R.id.save_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        // Cancel drops back to the root of the current stack; save pushes PaymentMethodFragment
        // onto it.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).defaultPopToRootOnCurrentStack();

            }
        });

        savebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PaymentMethodFragment pmFragment = new PaymentMethodFragment();

                ((MainActivity)getActivity()).pushToCurrentFragmentStack(pmFragment);

            }
        });

        loadingView = view.findViewById(R.id.loading_view);

        noItemsView = view.findViewById(R.id.no_items_view);
        // Shown only after a reply leaves the list empty.
        noItemsView.setVisibility(View.GONE);

        TextView totalText = view.findViewById(R.id.total_text);
        // Shows the last total read, 0 before any reply. Locale.getDefault() picks the decimal
        // separator, so 12.5 may show as $12.50 or $12,50.
        totalText.setText(String.format(Locale.getDefault(), "$%.2f", cartTotal));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        // A fetch is needed when nothing is loaded, when the count of the last reply differs from
        // getCartNumber (for example numCartItems 3 against a stored 4), or when
        // cartRequiresRefresh is set. Otherwise the cached list is shown as it is.
        if (cartArray == null || cartArray.size() == 0 || getCartNumber(getContext()) != numCartItems || cartRequiresRefresh) {
            // We need to download stuff.
            if (cartListView != null && cartListAdapter != null) {
                // Old rows are cleared before the fetch so stale items do not show while it loads.
                cartListAdapter.clear();
                cartListAdapter.notifyDataSetChanged();
                cartListView.invalidateViews();
            }
            getCartList();
        } else if (loadingView != null)
            loadingView.setVisibility(View.GONE);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Both requests are killed and cleared, so the guards in getCartList and
        // tryToRemoveCartItem accept new requests later.
        if (refreshJ != null) {
            refreshJ.kill();
            refreshJ = null;
        }

        if (deleteJ != null)
        {
            deleteJ.kill();
            deleteJ = null;
        }
    }

    /**
     * Removes one item by its CartItemID, with one removal at a time: while deleteJ is set a call
     * returns at once. The buttons of the visible rows are disabled first. On success the reply's
     * cart replaces the list. On an error status, a parse error or a connection failure the
     * adapter is only notified, so getView rebuilds every row with new buttons.
     */
    private void tryToRemoveCartItem(final JSONObject jso)
    {
        if (deleteJ != null)
            return;
        setAllCartViewsEnabled(false);
        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("cartItemID", jso.getInt("CartItemID"));

            deleteJ = new JSRQ(getContext(), "RemoveItemGetCartList",
                    sendObject);
            deleteJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getJSONObject("Status").getInt("StatusID") == 0) {
                            // Read inside the try, so a reply without TotalQuantity goes to the
                            // JSONException branch instead of the runnable.
                            final int newQuantity = response.getInt("TotalQuantity");

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The response carries the whole updated cart, so it replaces
                                    // the list directly with no extra GetCartList. The list is
                                    // refilled here, on the UI thread, right before the notify.
                                    setCartDetails(response);
                                    cartListAdapter.notifyDataSetChanged();
                                    cartListView.invalidateViews();

                                    // The empty-cart view shows when the refilled list has no
                                    // items.
                                    noItemsView.setVisibility(cartArray != null && cartArray.size() > 0 ? View.GONE : View.VISIBLE);
                                    TextView totalText = getView().findViewById(R.id.total_text);
                                    totalText.setText(String.format(Locale.getDefault(), "$%.2f", cartTotal));

                                    // Passes on the reply's TotalQuantity, the same value
                                    // setCartDetails put in numCartItems, which onResume compares
                                    // with getCartNumber.
                                    saveNewCartNumber(newQuantity);
                                }
                            });
                        } else {
                            Helpers.StandardErrorMessage(getContext(), "Cart Error", response.getJSONObject("Status").getString("StatusText"));
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cartListAdapter.notifyDataSetChanged();
                                    cartListView.invalidateViews();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Log.e("STORE", "Failed to request, could not read important data JSON object");
                        Helpers.StandardErrorMessage(getContext(), "Cart Error", "Failed to complete request, could not read important data object from cart list.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cartListAdapter.notifyDataSetChanged();
                                cartListView.invalidateViews();
                            }
                        });
                    } catch (Exception e) {
                        Log.e("STORE", "Failed to request, some other random exception");
                        Helpers.StandardErrorMessage(getContext(), "Cart Error", "Failed to complete patron request, an unknown error occurred.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cartListAdapter.notifyDataSetChanged();
                                cartListView.invalidateViews();
                            }
                        });
                    }
                    // Cleared after every reply path so that a later removal is accepted.
                    deleteJ = null;
                }

                @Override
                public void onFailure(String throwableMessage, String response) {
                    Helpers.StandardErrorMessage(getContext(), "Cart Error", "Failed to complete request due to a connection error.");
                    deleteJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cartListAdapter.notifyDataSetChanged();
                            cartListView.invalidateViews();
                        }
                    });
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
            // A failure before sending, such as a missing CartItemID, only clears deleteJ.
            deleteJ = null;
        }
    }

    /**
     * Walks the ListView's current child views, which are only the rows on screen, and toggles
     * their remove and edit buttons. Rows that getView builds later get new buttons and are not
     * affected.
     */
    private void setAllCartViewsEnabled(boolean enable)
    {
        for (int i = 0; i < cartListView.getChildCount(); i++)
        {
            PurchaseListView currView = ((PurchaseListView) cartListView.getChildAt(i));
            if (currView != null && currView.removeButton != null)
                currView.removeButton.setEnabled(enable);
            if (currView != null && currView.editButton != null)
                currView.editButton.setEnabled(enable);
        }
    }

    private void getCartList()
    {
        // If a fetch is already running, this call does nothing.
        if (refreshJ != null)
            return;
        loadingView.setVisibility(View.VISIBLE);
        noItemsView.setVisibility(View.GONE);
        setAllCartViewsEnabled(false);

        try {
            // The request body is JSON text kept in the request_cart_list string resource; a parse
            // error there lands in the outer catch.
            JSONObject sendObject = new JSONObject(getString(R.string.request_cart_list));

            refreshJ = new JSRQ(getContext(), "GetCartList",
                    sendObject);
            refreshJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getJSONObject("Status").getInt("StatusID") == 0) {
                            final int newQuantity = response.getInt("TotalQuantity");

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared only once a successful reply is applied.
                                    cartRequiresRefresh = false;
                                    // Refilled on the UI thread, right before the notify.
                                    setCartDetails(response);
                                    cartListAdapter.notifyDataSetChanged();
                                    cartListView.invalidateViews();

                                    noItemsView.setVisibility(cartArray != null && cartArray.size() > 0 ? View.GONE : View.VISIBLE);
                                    TextView totalText = getView().findViewById(R.id.total_text);
                                    totalText.setText(String.format(Locale.getDefault(), "$%.2f", cartTotal));

                                    saveNewCartNumber(newQuantity);
                                }
                            });
                        } else {
                            // An error status, an unreadable reply or any other exception shows a
                            // message and pops this screen off the current stack.
                            Helpers.StandardErrorMessage(getContext(), "Cart Error", response.getJSONObject("Status").getString("StatusText"));
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Log.e("STORE", "Failed to request, could not read important data JSON object");
                        Helpers.StandardErrorMessage(getContext(), "Cart Error", "Failed to complete request, could not read important data object from cart list.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                            }
                        });
                    } catch (Exception e) {
                        Log.e("STORE", "Failed to request, some other random exception");
                        Helpers.StandardErrorMessage(getContext(), "Cart Error", "Failed to complete patron request, an unknown error occurred.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).defaultPopFromCurrentStack();
                            }
                        });
                    }
                    // Cleared on every reply path before the loading view is hidden, so the next
                    // getCartList is not blocked.
                    refreshJ = null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onFailure(String throwableMessage, String response) {
                    // A connection failure also shows a message and pops this screen, as the error
                    // paths of onSuccess do.
                    Helpers.StandardErrorMessage(getContext(), "Cart Error", "Failed to complete request due to a connection error.");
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
            e.printStackTrace();
            // A request that cannot be built or started only clears refreshJ, so a later call can
            // try again.
            refreshJ = null;
        }
    }


    @Override
    public boolean menuItemSelected(MenuItem item) {

        // The switch has only a default case, so every menu item leads to the same action: the
        // list is cleared and fetched again.
        switch (item.getItemId()) {

            default:
                break;
        }

        cartListAdapter.clear();
        cartListAdapter.notifyDataSetChanged();
        cartListView.invalidate();
        getCartList();

        return true;
    }

    @Override
    public int getMenuLayout() {
        // Menu resource for this screen; any item from it triggers the reload in menuItemSelected.
        return R.menu.cart_options;
    }

    @Override
    public String getNavTitle() {
        return "Cart";
    }

    /**
     * Builds one row per cartArray item and wires its edit and remove buttons back to this
     * fragment.
     */
    private class CartListAdapter extends BasicJSONListAdapter
    {
        CartListAdapter(Context ctx, int resource, ArrayList<JSONObject> values)
        {
            super(ctx, resource, values);
        }

        /**
         * Set by onCreateView; the remove confirmation reaches tryToRemoveCartItem through it.
         */
        private CartFragment cartFragment = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused: every call builds a new row, and this is what restores
            // a row's buttons after a failed removal notifies the adapter.
            final JSONObject jso = jsonObjects.get(position);

            try {
                // Items whose IsDisabled is true use the disabled layout, and each row is labelled
                // with the GroupName that setCartDetails added.
                convertView = PurchaseListView.GeneratePurchaseListView(context,
                        jso.getBoolean("IsDisabled") ? R.layout.list_cart_purchases_disabled : R.layout.list_cart_purchases,
                        parent, jso, jso.getString("GroupName"));
            } catch (JSONException e) {
                Log.e("JSON", e.getLocalizedMessage());
            }

            // Either button may be missing from the chosen layout, so each is wired only if it is
            // found.
            final Button editButton = convertView.findViewById(R.id.edit_button);
            if (editButton != null)
            {
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            StoreItemFragment storeItemFragment = new StoreItemFragment();
                            // The edit screen gets the item's JSON and its CartItemID.
                            storeItemFragment.initialItemInfo = jso;
                            storeItemFragment.cartID = jso.getInt("CartItemID");
                            ((MainActivity)getActivity()).pushToCurrentFragmentStack(storeItemFragment);
                        } catch (JSONException e) {
                            Log.w("JSON", e.getLocalizedMessage());
                        }
                    }
                });
            }

            final ProgressBar progressBar = convertView.findViewById(R.id.delete_progressbar);
            final Button removeButton = convertView.findViewById(R.id.remove_button);
            if (removeButton != null)
            {
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener yesButtonClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only on the Remove choice: the row's spinner replaces its
                                // buttons before the removal request starts.
                                progressBar.setVisibility(View.VISIBLE);
                                if (editButton != null)
                                    editButton.setVisibility(View.GONE);
                                removeButton.setVisibility(View.GONE);
                                cartFragment.tryToRemoveCartItem(jso);
                            }
                        };

                        // Nothing changes until the user confirms in this prompt.
                        Helpers.DestructiveYesNoPrompt(getContext(), "Remove Cart Item", "Are you sure that you want to remove this item from the cart?", "Remove", "Cancel", yesButtonClick);
                    }
                });
            }

            return convertView;
        }
    }
}
