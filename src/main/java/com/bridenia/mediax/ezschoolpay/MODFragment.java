/*
 * Shows a server message chosen by messageCode in a WebView and waits for the user to accept it.
 * The page comes from the demonstration site or the live site, depending on JSRQ's demonstration
 * flag, with messageCode passed as the m query parameter. On accept, if the hide box is ticked, a
 * MarkMessageAsRead request is sent, and its outcome is only logged. The MODListener, if set, is
 * then told. messageCode must be set before the view is created.
 */
package com.bridenia.mediax.ezschoolpay;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class MODFragment extends NavFragment {
    /**
     * Appended to the page address and sent in the read notification; it is read when the view is
     * created and on accept.
     */
    public String messageCode = "";

    private MODListener listener = null;

    /**
     * Only one listener is kept; a later call replaces it, and with null, accepting sends only the
     * optional notification.
     */
    public void setMODCompleteListener(MODListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mod, container, false);
        WebView webView = view.findViewById(R.id.tos_webview);
        if (JSRQ.isDemonsrationMode())
            webView.loadUrl("https://demonstration.mealportal.example/Pages/General/MessagesMobile.aspx?m=" + this.messageCode);
        else
            webView.loadUrl("https://www.mealportal.example/Pages/General/MessagesMobile.aspx?m=" + this.messageCode);

        Button acceptButton = view.findViewById(R.id.accept_tos_button);
        final CheckBox hideCheckbox = view.findViewById(R.id.hide_message_checkbox);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification is sent without waiting for a reply, so the listener is called
                // at once whatever the server answers.
                if (hideCheckbox.isChecked()) {
                    // Send a notification to the server to dismiss
                    MODFragment.this.sendHideNotification();
                }
                if (listener != null)
                    listener.MODAccepted();
            }
        });
        return view;
    }

    /**
     * Sends {"messageCode": code} as MarkMessageAsRead; if building the object throws, a warning
     * is logged and the request is still sent.
     */
    private void sendHideNotification() {
        JSONObject messageJSON = new JSONObject();
        try {
            messageJSON.put("messageCode", this.messageCode);
        }
        catch (JSONException ex) {
            Log.w("JSON", ex.getLocalizedMessage());
        }

        // The request is kept only in this local variable, so it is never killed here; both
        // outcomes are only logged.
        JSRQ requestJ = new JSRQ(this.getContext(), "MarkMessageAsRead", messageJSON);
        requestJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                Log.d("NOTIF", "Successfully notified server of read message");
            }

            @Override
            public void onFailure(String errMessage, String rawString) {
                Log.d("NOTIF", "Failed to notify server of read message.");
            }
        });
    }

    /**
     * Called when the accept button is pressed, after any hide notification has been started but
     * not answered.
     */
    public interface MODListener {
        void MODAccepted();
    }
}
