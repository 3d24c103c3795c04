/*
 * Runs a sequence of a terms screen followed by message screens inside one frameless dialog.
 * Callers set showTOS, messageCodes and TOSVersion before the view is created, since onCreateView
 * picks the first screen from them. Accepting the terms stores TOSVersion in default shared
 * preferences. Then each code in messageCodes is shown in order as a MODFragment and removed from
 * the list as it appears, and the dialog closes after the last one. Declining the terms logs out
 * through the host MainActivity.
 */
package com.bridenia.mediax.ezschoolpay.Helpers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.bridenia.mediax.ezschoolpay.MODFragment;
import com.bridenia.mediax.ezschoolpay.MainActivity;
import com.bridenia.mediax.ezschoolpay.R;
import com.bridenia.mediax.ezschoolpay.TOSFragment;

import java.util.ArrayList;

public class TOSDialogFragment extends DialogFragment {

    private Navstack navstack;

    public boolean showTOS = true;
    public ArrayList<String> messageCodes = new ArrayList<>();
    public String TOSVersion = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View rv = inflater.inflate(R.layout.fragment_tosdialog, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        // The dialog asks for at least 80% of screen height and 90% of width: a 1080 by 2000 pixel
        // screen gives 972 by 1600.
        int TOSHeight = (int)(screenHeight * 0.8f);
        int TOSWidth = (int)(screenWidth * 0.9f);
        rv.setMinimumHeight(TOSHeight);
        rv.setMinimumWidth(TOSWidth);

        navstack = new Navstack(this, R.id.sub_frag_container);

        // With no message codes the terms screen shows even when showTOS is false, so the dialog
        // is never left empty.
        if (showTOS || messageCodes.size() == 0) {
            TOSFragment f = new TOSFragment();
            f.setTOSCompleteListener(new TOSFragment.TOSListener() {
                @Override
                public void TOSAccepted() {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    editor.putString("TOSVersion", TOSVersion);
                    editor.apply();

                    if (messageCodes.size() > 0) {
                        showNextMessage();
                    }
                    else dismiss();
                }

                @Override
                public void TOSDeclined() {
                    // The cast requires the dialog to be hosted by MainActivity.
                    MainActivity ma = (MainActivity)getActivity();
                    ma.logOut();
                    dismiss();
                }
            });
            navstack.pushFragment(f);
        }
        else {
            if (messageCodes.size() > 0)
                showNextMessage();
        }

        return rv;
    }

    /**
     * Precondition: messageCodes is not empty; each call consumes the first code, so the callbacks
     * chain through the list until it runs out.
     */
    private void showNextMessage() {
        String mCode = messageCodes.get(0);
        messageCodes.remove(0);

        MODFragment f = new MODFragment();
        f.messageCode = mCode;
        f.setMODCompleteListener(new MODFragment.MODListener() {
            @Override
            public void MODAccepted() {
                if (messageCodes.size() > 0) showNextMessage();
                else dismiss();
            }
        });
        navstack.pushFragment(f);
    }
}
