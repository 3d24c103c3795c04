/*
 * Shows the terms of service in a WebView and passes the user's accept or decline tap to a
 * listener set by the caller.
 */
package com.bridenia.mediax.ezschoolpay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

public class TOSFragment extends NavFragment {

    /**
     * While this is null, both buttons do nothing.
     */
    private TOSListener listener = null;

    public TOSFragment() {
        // Required empty public constructor

    }
    public void setTOSCompleteListener(TOSListener toslistener) {
        listener = toslistener;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_to, container, false);
        WebView tosWebView = v.findViewById(R.id.tos_webview);
        // Demonstration mode loads the demonstration site's terms page; otherwise the live site's
        // page loads.
        if (JSRQ.isDemonsrationMode()) {
            tosWebView.loadUrl("https://demonstration.payportal.example/Pages/General/TermsMobile.aspx");
        } else {
            tosWebView.loadUrl("https://www.payportal.example/Pages/General/TermsMobile.aspx");
        }
        Button acceptButton = v.findViewById(R.id.accept_tos_button);
        Button declineButton = v.findViewById(R.id.decline_tos_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.TOSAccepted();
                }
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.TOSDeclined();
                }

            }
        });

        return v;
    }

    /**
     * One callback per button; the caller decides what accepting or declining leads to.
     */
    public interface TOSListener {
        void TOSAccepted();
        void TOSDeclined();
    }
}
