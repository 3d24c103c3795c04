/*
 * Shows a full-screen dialog with a name, the barcode text and a BarcodeView drawing the same
 * value. The caller sets the public name and barcode fields before showing it. Both fields go into
 * the saved state and are read back in onCreate, and Done dismisses the dialog.
 */
package com.bridenia.mediax.ezschoolpay;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bridenia.mediax.ezschoolpay.Helpers.BarcodeView;

public class BarcodeFragment extends DialogFragment {

    /**
     * Must be set before the dialog is shown; onCreateView reads it once.
     */
    public String name;
    public String barcode;

    public interface OnDateSelectListener {
        void OnDateSelected(long date);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system rebuilds, after a rotation for example, gets its fields back.
        if (savedInstanceState != null) {
            name = savedInstanceState.getString("Name");
            barcode = savedInstanceState.getString("Barcode");
        }
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_NoTitleBar_Fullscreen);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Name", name);
        outState.putString("Barcode", barcode);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Backs the full-screen theme set in onCreate by stretching the dialog window to match
            // its parent in both directions.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vw = inflater.inflate(R.layout.fragment_barcode, container, false);
        Button doneButton = vw.findViewById(R.id.done_button);
        ((TextView)vw.findViewById(R.id.student_name_text)).setText(name);
        ((TextView)vw.findViewById(R.id.bacode_text)).setText(String.format(" %s ", barcode));
        ((BarcodeView)vw.findViewById(R.id.barcodeView)).setValue(barcode);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return vw;
    }
}
