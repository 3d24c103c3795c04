/*
 * Searches for a student in the given district and hands the match to a StudentFinderListener,
 * using one of two forms: last name with student number, or first and last name with a birth date.
 * A shared text watcher, the mode toggles and the date dialog all call validateForm, which enables
 * the search button only once the current form is filled in. The search posts a
 * LinkPatronGetPatronList request. A zero status delivers the PatronList and RecordID and pops to
 * the stack root, while status 90 asks for a link lock code and sends the same search again with
 * it. districtName and allowBirthDate are read only in onCreateView, and districtCode only when a
 * search is built.
 */
package com.bridenia.mediax.ezschoolpay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentFinderFragment extends NavFragment {
    private EditText firstNameField = null;
    private EditText lastNameField = null;
    private EditText studentIDField = null;
    private EditText nameField = null;
    private Button addButton = null;
    private Button dateButton = null;
    private LinearLayout studentIDLayout = null;
    private LinearLayout studentDateLayout = null;
    private Button studentIDButton = null;
    private Button studentDateButton = null;

    /**
     * The search in flight. While it is non-null, tryAddStudent does nothing; both callbacks and
     * onStop clear it.
     */
    private JSRQ refreshJ = null;

    private StudentFinderListener listener = null;

    /**
     * 0 shows the student-number form and 1 the birth-date form. The mode picks both the
     * validation rules and the request fields.
     */
    private int viewMode = 0;
    /**
     * Null until a date is confirmed with OK, and the birth-date form cannot validate without it.
     */
    private Date selectedDate = null;

    /**
     * When false, the form toggle is hidden, so only the student-number form can be used.
     */
    public boolean allowBirthDate = true;
    public String districtCode = "";
    public String districtName = "";

    public void SetOnStudentAddedListener(StudentFinderListener listener) {
        this.listener = listener;
    }

    /**
     * studentRecordID comes from the RecordID in the reply's Status object.
     */
    interface StudentFinderListener {
        void onStudentAdded(JSONArray studentListJSON, int studentRecordID);
    }

    public StudentFinderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStop() {
        super.onStop();
        if (refreshJ != null) {
            refreshJ.kill();
            refreshJ = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_student_finder, container, false);

        TextView t = v.findViewById(R.id.district_name_text);
        t.setText(districtName);

        // The view starts in mode 0, with the ID group shown, the date group hidden and the ID
        // toggle selected.
        studentIDLayout = v.findViewById(R.id.student_id_group_layout);
        studentDateLayout = v.findViewById(R.id.student_date_group_layout);
        studentDateLayout.setVisibility(View.GONE);

        addButton = v.findViewById(R.id.search_button);
        dateButton = v.findViewById(R.id.date_select_button);

        studentIDButton = v.findViewById(R.id.student_id_button);
        studentDateButton = v.findViewById(R.id.student_date_button);

        studentIDButton.setSelected(true);

        firstNameField = v.findViewById(R.id.student_first_name_field);
        lastNameField = v.findViewById(R.id.student_last_name_field);
        studentIDField = v.findViewById(R.id.student_id_field);
        nameField = v.findViewById(R.id.student_name_field);

        // All fields start empty, so the button stays disabled until validateForm passes.
        addButton.setEnabled(false);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first attempt carries no link lock code.
                tryAddStudent(null);
            }
        });

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptForDate();
            }
        });

        studentIDButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swapViews clears the other toggle; the clicked one is selected here, even when
                // the mode is unchanged.
                swapViews(0);
                studentIDButton.setSelected(true);
            }
        });

        studentDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapViews(1);
                studentDateButton.setSelected(true);
            }
        });

        // One watcher serves all four fields. Only afterTextChanged does any work, rechecking the
        // whole form.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateForm();
            }
        };

        studentIDField.addTextChangedListener(textWatcher);

        firstNameField.addTextChangedListener(textWatcher);
        lastNameField.addTextChangedListener(textWatcher);
        nameField.addTextChangedListener(textWatcher);


        if (!allowBirthDate) {
            View tb = v.findViewById(R.id.student_finder_toggle);
            tb.setVisibility(View.GONE);
        }

        Button cancel = v.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).defaultPopToRootOnCurrentStack();
            }
        });

        return v;
    }

    private void swapViews(final int viewIndex) {
        // Returns early for the current mode, so nothing is hidden or re-validated.
        if (viewMode == viewIndex) return;

        if (viewIndex == 1) {
            studentIDButton.setSelected(false);
            studentIDLayout.setVisibility(View.GONE);
            studentDateLayout.setVisibility(View.VISIBLE);
        }
        else {
            studentDateButton.setSelected(false);
            studentIDLayout.setVisibility(View.VISIBLE);
            studentDateLayout.setVisibility(View.GONE);
        }

        viewMode = viewIndex;
        // The rules differ by mode, so the button state is recomputed for the newly shown fields.
        validateForm();
    }

    private void validateForm() {
        boolean isValid = true;
        if (viewMode == 0) {
            // Example in mode 0: name "Li" with ID "7" passes, but "L" with any ID fails, because
            // the name needs two or more characters and the ID one or more.
            isValid = nameField.getText().length() > 1;
            isValid = isValid && (studentIDField.getText().length() >= 1);
        }
        else {
            // Mode 1 needs a confirmed date plus at least two characters in each name field.
            // Fields of the hidden form are ignored.
            isValid = selectedDate != null;
            isValid = isValid && lastNameField.getText().length() > 1;
            isValid = isValid && firstNameField.getText().length() > 1;
        }

        addButton.setEnabled(isValid);
    }

    private void tryAddStudent(String linkLockCode) {
        // Ignores taps while a search runs; the button is also disabled below.
        if (refreshJ != null) return;

        JSONObject request = new JSONObject();
        try {
            JSONObject studentObj = new JSONObject();
            studentObj.put("DistrictCode", districtCode);

            if (viewMode == 0) {
                studentObj.put("LastName", nameField.getText().toString());
                studentObj.put("StudentNumber", studentIDField.getText().toString());
            }
            else {
                // Locale.US keeps the digits in ASCII form. For example, 5 March 2010 is sent as
                // "2010-03-05", with the time of day dropped.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                studentObj.put("LastName", lastNameField.getText().toString());
                studentObj.put("FirstName", firstNameField.getText().toString());
                studentObj.put("BirthDate", dateFormatter.format(selectedDate));
            }

            // Added only on the retry made from promptForLinkCode.
            if (linkLockCode != null) studentObj.put("LinkLockCode", linkLockCode);
            request.put("search", studentObj);

        }
        catch (JSONException e) {
            // A build error is only logged; the request below is still sent with whatever had been
            // put.
            Log.w("JSON", "JSON error creating link patron object. " + e.getLocalizedMessage());
        }

        refreshJ = new JSRQ(getContext(), "LinkPatronGetPatronList", request);
        addButton.setEnabled(false);

        refreshJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                try {
                    JSONObject status = responseObject.getJSONObject("Status");
                    int statusCode = status.getInt("StatusID");
                    if (statusCode == 0) {
                        final JSONArray studentList = responseObject.getJSONArray("PatronList");
                        // RecordID is read from Status, not from the top level of the reply.
                        final int studentRecordID = status.getInt("RecordID");

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (StudentFinderFragment.this.listener != null)
                                    StudentFinderFragment.this.listener.onStudentAdded(studentList, studentRecordID);
                                ((MainActivity)getActivity()).defaultPopToRootOnCurrentStack();
                            }
                        });
                    }
                    else if (status.getInt("StatusID") == 90) {
                        // Status 90 shows no error. Instead the user is asked for a link lock
                        // code, and OK resends the search with it.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                promptForLinkCode();
                            }
                        });
                    }
                    else {
                        String statusText = responseObject.getJSONObject("Status").getString("StatusText");
                        Helpers.StandardErrorMessage(getContext(), "Add Student Error", statusText);
                    }
                }
                catch (JSONException e) {
                    Helpers.StandardErrorMessage(getContext(), "Add Student Error", "Failed to add the new student, could not read important data JSON object");
                } catch (Exception e) {
                    Helpers.StandardErrorMessage(getContext(), "Add Student Error", "Failed to add the new student, there was an error processing the data.");
                    Log.e("EMAIL", e.getMessage());
                }

                // Re-enabled after every outcome, including a zero status whose screen is being
                // popped.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addButton.setEnabled(true);
                    }
                });

                refreshJ = null;
            }

            @Override
            public void onFailure(String failureMessage, String responseString) {
                Helpers.StandardErrorMessage(getContext(), "Add Student Error", "Connection failed when trying to add the new student.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addButton.setEnabled(true);
                    }
                });

                refreshJ = null;
            }
        });
    }

    private void promptForLinkCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Enter Code");
        builder.setMessage("Please enter the Link Lock Code provided to add this student to your account.");

        // Set up the input
        final EditText input = new EditText(getContext());
        // The password variation masks the code as it is typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed text is sent as entered, with no check before the retry.
                tryAddStudent(input.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling drops the search; the button was already re-enabled after the first
                // reply.
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void promptForDate() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle("Select Birth Date");

        DatePicker datePicker = new DatePicker(getContext());
        // The calendar view is hidden.
        datePicker.setCalendarViewShown(false);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Starts at today's date. The listener tracks every change, so pickedDate always follows
        // the picker; selectedDate takes it only on OK, and back keeps the earlier choice.
        final Date[] pickedDate = new Date[1];
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                pickedDate[0] = getDateFromPicker(view);
            }
        });

        b.setView(datePicker);

        // Seeds the value so that OK on an untouched picker takes today's date rather than null.
        pickedDate[0] = getDateFromPicker(datePicker);

        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The date replaces any earlier choice, and the button shows it in the device's
                // medium date format before validation reruns.
                selectedDate = pickedDate[0];
                if (selectedDate != null) {
                    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

                    dateButton.setText(df.format(selectedDate));
                }

                validateForm();
                dialog.cancel();
            }
        });

        b.show();

    }

    private Date getDateFromPicker(DatePicker datePicker) {
        // getMonth is zero-based, as Calendar.set expects, so it passes straight through: a picked
        // March gives month 2.
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set. Hours, minutes and seconds keep the current time,
        // which the yyyy-MM-dd format later drops.
        cal.set(year, month, day);

        return cal.getTime();
    }

    @Override
    public String getNavTitle() {
        return "Add Student";
    }
}
