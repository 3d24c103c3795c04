package com.bridenia.mediax.ezschoolpay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bridenia.mediax.ezschoolpay.Helpers.Navstack;

/**
 * Full-screen dialog holding the account settings. It keeps its own nested navstack on its child
 * fragment manager, with a new AccountFragment as the root, so the account screens push and pop
 * inside the dialog through NavFragment.getParentStack(). AccountFragment closes the dialog by
 * dismissing its parent fragment, this container.
 */
public class AccountContainerFragment extends DialogFragment {

    private Navstack navstack = null;
    private CallbackListener callbackListener = null;

    /**
     * The listener is told once, when the dialog closes.
     */
    public void setCallbackListener(CallbackListener listener) {
        callbackListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme without a title bar that fills the screen turns the dialog into a full page.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_NoActionBar);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is shown as an embedded view rather than as a
        // dialog. Otherwise the window is widened and resizes for the keyboard.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rv = inflater.inflate(R.layout.fragment_account_container, container, false);

        // The stack uses the child fragment manager, so AccountFragment's parent fragment is this
        // dialog. It is built once; a recreated view keeps the existing stack.
        if (navstack == null) {
            navstack = new Navstack(this, R.id.account_frag_container);
            navstack.pushFragment(new AccountFragment());
        }

        return rv;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (callbackListener != null) {
            callbackListener.DialogWillClose();
        }
        super.onDismiss(dialog);
    }

    public interface CallbackListener {
        void DialogWillClose();
    }
}
