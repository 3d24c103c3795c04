package com.bridenia.mediax.ezschoolpay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

/**
 * Edits a single piece of free text. Save hands the text to the listener and closes the screen;
 * Cancel closes it without reporting anything. Set the text, title and listener before pushing.
 */
public class EnterTextFragment extends NavFragment {

    private String text = "";
    private String title = "";
    private OnTextSavedListener listener = null;

    private EditText textField = null;

    public EnterTextFragment() {
        // Required empty public constructor
    }

    public void setText(String newText) {
        text = newText == null ? "" : newText;
        if (textField != null) {
            textField.setText(text);
        }
    }

    /**
     * The nav title is read when the fragment is pushed, so set this before pushing.
     */
    public void setTitle(String newTitle) {
        title = newTitle == null ? "" : newTitle;
    }

    public void setOnTextSavedListener(OnTextSavedListener newListener) {
        listener = newListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_enter_text, container, false);

        textField = v.findViewById(R.id.enter_text_field);
        textField.setText(text);
        textField.setSelection(textField.getText().length());

        Button saveButton = v.findViewById(R.id.save_button);
        Button cancelButton = v.findViewById(R.id.cancel_button);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                text = textField.getText().toString();
                if (listener != null) {
                    listener.textSaved(text);
                }
                closeEditor();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeEditor();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        textField = null;
    }

    @Override
    public String getNavTitle() {
        return title;
    }

    /**
     * Pops this screen. When there is no parent stack, the host activity must be MainActivity.
     */
    private void closeEditor() {
        clearFocus();
        // the stack method was used
        if (getParentStack() != null)
            getParentStack().defaultPopFragment();
            // the regular method was used
        else
            ((MainActivity) getActivity()).defaultPopFromCurrentStack();
    }

    public interface OnTextSavedListener {
        void textSaved(String newText);
    }
}
