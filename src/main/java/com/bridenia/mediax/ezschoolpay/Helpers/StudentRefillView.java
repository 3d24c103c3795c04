/*
 * Lets the user pick a refill amount for one student from four preset buttons (10, 25, 50, 100) or
 * a typed custom amount. onFinishInflate looks up the children and wires their handlers, so the
 * view must come from XML before setValue or any handler runs. Each user choice goes into amount
 * and, when vcListener is set, is reported with studentID. setValue shows a given amount without
 * notifying, except in the custom case, which reports through the text watcher. The preset buttons
 * act as a radio group that can also be cleared to zero.
 */
package com.bridenia.mediax.ezschoolpay.Helpers;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.R;
import com.bridenia.mediax.ezschoolpay.StoreItemFragment;

import java.util.Locale;

public class StudentRefillView extends LinearLayout {

    public StudentRefillView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StudentRefillView(Context context, AttributeSet attrs, float preWeight[]) {
        super (context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        butt1 = findViewById(R.id.amount_1_button);
        butt2 = findViewById(R.id.amount_2_button);
        butt3 = findViewById(R.id.amount_3_button);
        butt4 = findViewById(R.id.amount_4_button);
        otherAmountButt = findViewById(R.id.other_amount_button);
        otherText = findViewById(R.id.refill_field);

        otherVG = findViewById(R.id.other_amount_layout);
        // The custom field starts hidden; only the other-amount button or a non-preset setValue
        // opens it.
        otherVG.setVisibility(GONE);

        otherAmountButt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while the field is open does nothing, so the typed value is not
                // reset.
                if (otherVG.getVisibility() == GONE) {
                    butt1.setSelected(false);
                    butt2.setSelected(false);
                    butt3.setSelected(false);
                    butt4.setSelected(false);
                    setOtherAmountShowing(true);
                    // Seeding the field with the current amount, e.g. 25.0 as "25.00", fires the
                    // text watcher, which parses it back and notifies vcListener.
                    otherText.setText(String.format(Locale.US, "%.2f", amount));
                    otherText.requestFocus();
                    Context c = StudentRefillView.this.getContext();
                    if (c != null) {
                        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) imm.showSoftInput(otherText, InputMethodManager.SHOW_IMPLICIT);
                    }
                    // Selecting all lets the first keystroke replace the seeded value.
                    otherText.selectAll();
                }
            }
        });
        otherText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text, such as a cleared field, counts as 0.0 rather
                    // than leaving the last amount in place.
                    amount = Double.valueOf(s.toString());
                } catch (NumberFormatException ne) {
                    amount = 0.0;
                }
                if (vcListener != null)
                    vcListener.ValueChanged(studentID, amount);
            }
        });

        butt1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selected preset clears it and sets 0.0; tapping another selects it,
                // and the lines below deselect the rest and hide the custom field either way.
                if (v.isSelected()) {
                    v.setSelected(false);
                    amount = 0.0;
                }
                else {
                    butt1.setSelected(true);
                    amount = 10.0;
                }
                butt2.setSelected(false);
                butt3.setSelected(false);
                butt4.setSelected(false);
                setOtherAmountShowing(false);
                if (vcListener != null)
                    vcListener.ValueChanged(studentID, amount);
            }
        });
        butt2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the first preset, with 25.0.
                if (v.isSelected()) {
                    v.setSelected(false);
                    amount = 0.0;
                }
                else {
                    butt2.setSelected(true);
                    amount = 25.0;
                }
                butt1.setSelected(false);
                butt3.setSelected(false);
                butt4.setSelected(false);
                setOtherAmountShowing(false);
                if (vcListener != null)
                    vcListener.ValueChanged(studentID, amount);
            }
        });
        butt3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the first preset, with 50.0.
                if (v.isSelected()) {
                    v.setSelected(false);
                    amount = 0.0;
                }
                else {
                    butt3.setSelected(true);
                    amount = 50.0;
                }
                butt1.setSelected(false);
                butt2.setSelected(false);
                butt4.setSelected(false);
                setOtherAmountShowing(false);
                if (vcListener != null)
                    vcListener.ValueChanged(studentID, amount);
            }
        });
        butt4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the first preset, with 100.0.
                if (v.isSelected()) {
                    v.setSelected(false);
                    amount = 0.0;
                }
                else {
                    butt4.setSelected(true);
                    amount = 100.0;
                }
                butt1.setSelected(false);
                butt2.setSelected(false);
                butt3.setSelected(false);
                setOtherAmountShowing(false);
                if (vcListener != null)
                    vcListener.ValueChanged(studentID, amount);
            }
        });
    }

    /**
     * These references are null until onFinishInflate runs.
     */
    Button butt1;
    Button butt2;
    Button butt3;
    Button butt4;
    EditText otherText;
    ViewGroup otherVG;
    Button otherAmountButt;

    /**
     * Current refill amount, the value reported to vcListener; 0.0 means none chosen.
     */
    double amount = 0.0;
    /**
     * Sent with each change, which lets a listener shared by several of these views tell which
     * student changed.
     */
    int studentID = 0;

    public StoreItemFragment.ValueChangedListener vcListener = null;

    private void setOtherAmountShowing(boolean shouldShow) {
        otherVG.setVisibility(shouldShow ? VISIBLE : GONE);
    }

    public void setSeparatorVisible(boolean visible) {
        View separator = findViewById(R.id.underline);
        separator.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setName(String name) {
        TextView tv = findViewById(R.id.student_name_text);
        tv.setText(name);
    }
    public void setStudentID(int sid) {
        studentID = sid;
        RemoteImageView riv = findViewById(R.id.student_image_view);
        // Loads the student's picture with image type 1, keyed by the ID in decimal, e.g. 42 as
        // "42".
        riv.setImage(1, String.format(Locale.getDefault(), "%d", studentID));
    }

    public void setValue(double val) {
        amount = val;
        // A preset or zero closes a field left open; the last branch opens it again.
        setOtherAmountShowing(false);

        // The comparisons are exact, so only these four values light a preset: 25.0 selects the
        // second button while 25.01 opens the custom field.
        if (val == 10.0) {
            butt1.setSelected(true);
            butt2.setSelected(false);
            butt3.setSelected(false);
            butt4.setSelected(false);
        }
        else if (val == 25.0) {
            butt1.setSelected(false);
            butt2.setSelected(true);
            butt3.setSelected(false);
            butt4.setSelected(false);
        }
        else if (val == 50.0) {
            butt1.setSelected(false);
            butt2.setSelected(false);
            butt3.setSelected(true);
            butt4.setSelected(false);
        }
        else if (val == 100.0) {
            butt1.setSelected(false);
            butt2.setSelected(false);
            butt3.setSelected(false);
            butt4.setSelected(true);
        }
        else if (val == 0.0) {
            butt1.setSelected(false);
            butt2.setSelected(false);
            butt3.setSelected(false);
            butt4.setSelected(false);
            setOtherAmountShowing(false);
        }
        else {
            butt1.setSelected(false);
            butt2.setSelected(false);
            butt3.setSelected(false);
            butt4.setSelected(false);
            setOtherAmountShowing(true);
            // Setting the text, e.g. 12.5 as "12.50", fires the text watcher, so this branch alone
            // notifies vcListener.
            otherText.setText(String.format(Locale.US, "%.2f", val));
        }
    }
}
