/*
 * Renders one cart entry from a JSON object: name, a caller-given subline, price, a quantity tag
 * and a nested list of option rows. It can come from XML through the AttributeSet constructor,
 * from code through the JSON constructor that inflates list_purchases into itself, or from
 * GeneratePurchaseListView, which inflates a layout whose root is this class. Each of the last two
 * paths ends in build, which may be called again to refill the same view. Callers wire the public
 * edit and remove buttons after build has looked them up.
 */
package com.bridenia.mediax.ezschoolpay.Helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseListView extends LinearLayout {
    public Button editButton;
    public Button removeButton;

    public PurchaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PurchaseListView(Context context, JSONObject data, String subTitle) {
        super(context);
        // Built in code, so it takes the children of list_purchases before build looks them up.
        LayoutInflater.from(context).inflate(R.layout.list_purchases, this, true);
        build(context, data, subTitle);
    }

    /**
     * The cast requires layoutID's root element to be a PurchaseListView; the result is not
     * attached to parent, which only supplies layout parameters.
     */
    public static PurchaseListView GeneratePurchaseListView(Context context, int layoutID, ViewGroup parent, JSONObject cartItem, String subline) {
        LayoutInflater inflater = LayoutInflater.from(context);
        PurchaseListView rv = (PurchaseListView) inflater.inflate(layoutID, parent, false);

        rv.build(context, cartItem, subline);
        return rv;
    }

    public static PurchaseListView GeneratePurchaseListView(Context context, ViewGroup parent, JSONObject cartItem, String subline) {
        return GeneratePurchaseListView(context, R.layout.list_purchases, parent, cartItem, subline);
    }

    public void build(Context context, JSONObject data, String subline) {
        LayoutInflater inflater = LayoutInflater.from(context);
        TextView mainText = findViewById(R.id.purchase_text);
        TextView subtext = findViewById(R.id.purchase_subtext);
        TextView amountText = findViewById(R.id.purchase_amount_text);
        TextView quantityText = findViewById(R.id.purchase_quantity_text);
        ViewGroup popUpLayout = findViewById(R.id.inner_purchase_layout);
        // Clearing the option rows first keeps a repeated build from stacking old rows under new
        // ones.
        popUpLayout.removeAllViews();
        editButton = findViewById(R.id.edit_button);
        removeButton = findViewById(R.id.remove_button);

        try {
            mainText.setText(data.getString("ItemName"));
            subtext.setText(subline);
            // A price of 4.5 shows as "$4.50"; Locale.US keeps the decimal point whatever the
            // device language.
            amountText.setText(String.format(Locale.US, "$%.2f", data.getDouble("Price")));

            int quantity = data.getInt("Quantity");
            // Quantity 3 shows "(3X)"; a quantity of 1 or less hides the tag.
            if (quantity > 1) {
                quantityText.setVisibility(VISIBLE);
                quantityText.setText(String.format(Locale.getDefault(), "(%dX)", quantity));
            }
            else {
                quantityText.setVisibility(GONE);
            }

            JSONArray options = data.getJSONArray("OptionSummaryList");
            for (int optionIndex = 0; optionIndex < options.length(); optionIndex++) {
                JSONObject currentOption = options.getJSONObject(optionIndex);
                View oview = inflater.inflate(R.layout.list_purchase, popUpLayout, false);

                TextView optText = oview.findViewById(R.id.purchase_text);
                TextView optAmt = oview.findViewById(R.id.purchase_amount_text);

                optText.setText(currentOption.getString("OptionText"));
                optAmt.setText(String.format(Locale.US, "$%.2f", currentOption.getDouble("Amount")));
                // Options costing under a tenth of a cent, such as 0.0, show their text with no
                // amount.
                if (currentOption.getDouble("Amount") < 0.001)
                    optAmt.setVisibility(View.GONE);

                popUpLayout.addView(oview);
            }
            if (options.length() <= 0){
                View expandList = findViewById(R.id.inner_purchase_container);
                expandList.setVisibility(GONE);
            } else {
                // Shown again, as an earlier build of this view may have hidden it.
                findViewById(R.id.inner_purchase_container).setVisibility(VISIBLE);
            }

        } catch(JSONException jerr) {
            // A missing or mistyped key stops the fill at that point, so later views keep whatever
            // they held before.
            Log.d("PLV", jerr.getLocalizedMessage());
        }

    }
}
