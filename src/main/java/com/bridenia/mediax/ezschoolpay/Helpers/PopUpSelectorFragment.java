/*
 * Shows a frameless dialog listing strings and reports which row the user tapped. The caller
 * supplies the rows with setItems and a listener before showing it. onCreate restores the rows
 * after a rebuild, onSaveInstanceState stores them under "Items", and onCreateView binds them to
 * the list through PopUpAdapter. A tap passes the row's zero-based position to the listener and
 * closes the dialog.
 */
package com.bridenia.mediax.ezschoolpay.Helpers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bridenia.mediax.ezschoolpay.R;

import java.util.ArrayList;

public class PopUpSelectorFragment extends DialogFragment {

    /**
     * Rows in display order; the index reported to the listener points into this list.
     */
    private ArrayList<String> items;
    private OnOptionSelectedListener listener = null;

    public void setOnOptionSelectedListener(OnOptionSelectedListener newListener) {
        listener = newListener;
    }

    public void setItems(ArrayList<String> newItems) {
        items = newItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system rebuilds, after a rotation for example, gets its rows back.
        if (savedInstanceState != null)
            items = savedInstanceState.getStringArrayList("Items");

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("Items", items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View rv = inflater.inflate(R.layout.fragment_pop_up_selector, container, false);

        ListView mainList = rv.findViewById(R.id.selector_list);
        // The resource id -1 is never used, because PopUpAdapter overrides getView and inflates
        // its own row layout.
        mainList.setAdapter(new PopUpAdapter(getContext(), -1, items));

        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener a tap does nothing and the dialog stays open; with one, the
                // listener runs before dismiss.
                if (listener != null) {
                    listener.onOptionSelected(position);
                    dismiss();
                }
            }
        });

        return rv;
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(int optionIndex);
    }

    /**
     * Adapter that draws each string in a list_pop_up_selector row, reusing convertView when the
     * list offers one.
     */
    private class PopUpAdapter extends ArrayAdapter<String> {
        private Context context;
        private ArrayList<String> allItems;

        public PopUpAdapter(Context ctx, int resource, ArrayList<String> items) {
            super(ctx, resource, items);
            context = ctx;
            allItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = allItems.get(position);
            View rv = convertView;
            if (rv == null) {
                LayoutInflater lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rv = lInflater.inflate(R.layout.list_pop_up_selector, parent, false);
            }

            // Only the text changes per row; a recycled row keeps its layout and just gets the new
            // label.
            TextView label = rv.findViewById(R.id.textView);
            label.setText(item);

            return rv;
        }
    }
}
