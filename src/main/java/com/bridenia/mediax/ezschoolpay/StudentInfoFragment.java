/*
 * Builds the student screen from studentInfo and studentID, then lets the user run one
 * UnlinkPatron request at a time through JSRQ. requestJ is the shared in-flight marker:
 * unlinkStudent checks it before starting, onCreateView and the callbacks use it to set the button
 * state, and onStop clears it. The request's callbacks post their results back to the UI thread.
 * On StatusID 0 the listener is told and the screen pops; otherwise an error is shown and the
 * buttons are enabled again. The barcode opens as a separate dialog fragment on the same fragment
 * manager, filled from the name and barcode getters.
 */
package com.bridenia.mediax.ezschoolpay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.RoundedImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one linked student: photo, name and balance. The student's barcode opens in a
 * BarcodeFragment, and Unlink removes the student from the account after a confirmation.
 * Set the student ID and studentInfo (a GetPatronList row) before the view is created.
 */
public class StudentInfoFragment extends NavFragment {

    /**
     * The student's row from GetPatronList: PatronID, PatronName, Balance and Barcode are read.
     */
    public JSONObject studentInfo = null;

    /**
     * Keys the photo, is sent as patronID to UnlinkPatron and is passed to the unlink listener; it
     * stays 0 if never set.
     */
    private int studentID = 0;
    /**
     * Called on the UI thread after a successful unlink, just before this screen pops.
     */
    private OnStudentUnlinkedListener unlinkedListener = null;

    /**
     * Non-null only while the unlink request is in flight; a second unlink is ignored until then.
     */
    private JSRQ requestJ = null;

    // Element References
    private Button barcodeButton = null;
    private Button unlinkButton = null;
    /**
     * Shown only while the interface is disabled, meaning while an unlink is pending.
     */
    private View progressBar = null;

    public StudentInfoFragment() {
        // Required empty public constructor
    }

    public void setStudentID(int id) {
        studentID = id;
    }

    public void setOnUnlinkedListener(OnStudentUnlinkedListener listener) {
        unlinkedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_student_info, container, false);

        TextView studentName = v.findViewById(R.id.student_name_text);
        TextView studentBalance = v.findViewById(R.id.student_balance_text);
        RoundedImageView studentImage = v.findViewById(R.id.student_image_view);
        barcodeButton = v.findViewById(R.id.barcode_button);
        unlinkButton = v.findViewById(R.id.unlink_button);
        progressBar = v.findViewById(R.id.progress);

        studentName.setText(getStudentName());
        // A Balance of 12.5 shows as "$12.50"; a missing Balance or no studentInfo shows "$0.00".
        studentBalance.setText(String.format("$%.2f", getStudentBalance()));
        // Type 1 is the student photo, keyed by the patron ID.
        studentImage.setImage(1, Integer.toString(studentID));

        barcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBarcode();
            }
        });

        unlinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the positive button starts the unlink; Cancel just closes the prompt.
                Helpers.DestructiveYesNoPrompt(getContext(), "Unlink Student", "Are you sure that you want to unlink " + getStudentName() + " from your account?", "Unlink", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unlinkStudent();
                    }
                });
            }
        });

        // The request outlives the view, so a view recreated while an unlink is pending shows the
        // progress bar and disabled buttons at once.
        setInterfaceEnabled(requestJ == null);

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The pending request gets kill() when the fragment stops, and the reference is cleared. A
        // later view then starts enabled, and a new unlink is allowed.
        if (requestJ != null) {
            requestJ.kill();
            requestJ = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without these references, a late setInterfaceEnabled call after the view is gone skips
        // the buttons.
        barcodeButton = null;
        unlinkButton = null;
        progressBar = null;
    }

    @Override
    public String getNavTitle() {
        return "Student Info";
    }

    private String getStudentName() {
        // The isNull check is needed because optString turns a JSON null into the text "null".
        if (studentInfo == null || studentInfo.isNull("PatronName")) return "<Missing Name>";
        return studentInfo.optString("PatronName", "<Missing Name>");
    }

    private double getStudentBalance() {
        if (studentInfo == null) return 0;
        // optDouble also parses numeric strings; a missing or unparsable Balance falls back to 0.
        return studentInfo.optDouble("Balance", 0);
    }

    private String getStudentBarcode() {
        // An empty result keeps the barcode button disabled through setInterfaceEnabled.
        if (studentInfo == null || studentInfo.isNull("Barcode")) return "";
        return studentInfo.optString("Barcode", "");
    }

    private void showBarcode() {
        FragmentManager fm = getFragmentManager();
        // No fragment manager means the fragment is not attached, so no barcode dialog is shown.
        if (fm == null) return;
        FragmentTransaction ft = fm.beginTransaction();

        BarcodeFragment barcodeFragment = new BarcodeFragment();
        // The dialog reads these fields, so they are set before show().
        barcodeFragment.name = getStudentName();
        barcodeFragment.barcode = getStudentBarcode();
        barcodeFragment.show(ft, "barcode");
    }

    /**
     * Must run on the UI thread. The barcode button also stays disabled while there is no barcode
     * to show.
     */
    private void setInterfaceEnabled(boolean enabled) {
        // Even with enabled true, a student whose Barcode is missing or null leaves this button
        // disabled.
        if (barcodeButton != null) barcodeButton.setEnabled(enabled && getStudentBarcode().length() > 0);
        if (unlinkButton != null) unlinkButton.setEnabled(enabled);
        if (progressBar != null) progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private void unlinkStudent() {
        // A second confirmation while a request is pending does nothing.
        if (requestJ != null) return;
        final Activity activity = getActivity();
        final Context context = getContext();
        // Activity and context are taken once here, so the callbacks never call getActivity()
        // after a possible detach.
        if (activity == null || context == null) return;

        // The buttons are disabled before the request starts, so no second tap can reach this
        // method meanwhile.
        setInterfaceEnabled(false);

        try {
            JSONObject outbound = new JSONObject();
            outbound.put("patronID", studentID);

            requestJ = new JSRQ(context, "UnlinkPatron", outbound);
            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONObject status = response.getJSONObject("Status");

                        // Only StatusID 0 counts as success; any other value shows the server's
                        // StatusText as the error.
                        if (status.getInt("StatusID") == 0) {
                            // The marker is cleared before the UI work is posted, so a view made
                            // afterwards starts enabled.
                            requestJ = null;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (unlinkedListener != null) {
                                        unlinkedListener.OnStudentUnlinked(studentID);
                                    }
                                    closeInfo();
                                }
                            });
                            // This return skips the re-enable step below, which every other
                            // outcome of onSuccess reaches.
                            return;
                        } else {
                            Helpers.StandardErrorMessage(context, "Unlink Error", status.getString("StatusText"));
                        }
                    } catch (JSONException err) {
                        // A JSONException here means Status, StatusID or StatusText was missing
                        // from the response.
                        Helpers.StandardErrorMessage(context, "Unlink Error", "Failed to unlink the student, could not read important data from the server's response.");
                    } catch (Exception err) {
                        Helpers.StandardErrorMessage(context, "Unlink Error", "Failed to unlink the student, an unknown error occurred.");
                        err.printStackTrace();
                    }
                    // The paths that reach here are a non-zero status and both catches; each frees
                    // the marker and turns the buttons back on.
                    requestJ = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setInterfaceEnabled(true);
                        }
                    });
                }

                @Override
                public void onFailure(String errorMessage, String errorType) {
                    // A connection failure frees the marker first, so the user can try again once
                    // the buttons are enabled.
                    requestJ = null;
                    Helpers.StandardErrorMessage(context, "Unlink Error", "Failed to unlink the student due to a connection error.");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setInterfaceEnabled(true);
                        }
                    });
                }
            });
        } catch (Exception err) {
            // This catch covers a failing put, a failing JSRQ constructor or a failing doRequest.
            // It runs on the calling thread, the UI thread of the click, so the interface is
            // enabled directly without posting.
            err.printStackTrace();
            requestJ = null;
            setInterfaceEnabled(true);
        }
    }

    /**
     * Pops this screen. When there is no parent stack, the host activity must be MainActivity.
     */
    private void closeInfo() {
        // the stack method was used
        if (getParentStack() != null)
            getParentStack().defaultPopFragment();
            // the regular method was used
        else if (getActivity() != null)
            ((MainActivity) getActivity()).defaultPopFromCurrentStack();
    }

    /**
     * Receives the patron ID of the student who was just unlinked.
     */
    public interface OnStudentUnlinkedListener {
        void OnStudentUnlinked(int studentID);
    }
}
