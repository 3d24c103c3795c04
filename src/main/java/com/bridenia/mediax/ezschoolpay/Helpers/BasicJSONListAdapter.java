/*
 * Serves a caller-supplied list of JSONObject rows to an ArrayAdapter. getItem and getCount read
 * that same list directly, and subclasses can reach the context and list through the protected
 * fields.
 */
package com.bridenia.mediax.ezschoolpay.Helpers;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class BasicJSONListAdapter extends ArrayAdapter<JSONObject> {
    protected final Context context;
    protected ArrayList<JSONObject> jsonObjects;

    public BasicJSONListAdapter(Context ctx, int layoutResource, ArrayList<JSONObject> jsonObjects) {
        super(ctx, layoutResource, jsonObjects);
        this.jsonObjects = jsonObjects;
        this.context = ctx;
    }

    @Override
    public JSONObject getItem(int idx) {
        // An index outside the list throws IndexOutOfBoundsException from ArrayList.get.
        return jsonObjects.get(idx);
    }

    @Override
    public int getCount() {
        return jsonObjects.size();
    }
}
