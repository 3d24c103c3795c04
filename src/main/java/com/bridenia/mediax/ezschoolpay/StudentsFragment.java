/*
 * Shows the student (patron) list with each student's name, balance and picture, fetched by a
 * GetPatronList request. getStudentList runs one request at a time, using requestJ as the guard. A
 * successful reply goes to setStudentList, which copies the array into adapterStudentList, the
 * list behind the adapter. onResume loads the data when it is missing or stale and schedules
 * updateRunnable every two minutes; onPause cancels that schedule and onStop kills any pending
 * request. Tapping a row opens StudentInfoFragment, and its unlink callback calls removeStudent.
 * The add button and the add_student menu item both open a district chooser and then a student
 * finder, whose result replaces the whole list.
 */
package com.bridenia.mediax.ezschoolpay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mediax.ezschoolpay.Communication.ImageCache;
import com.bridenia.mediax.ezschoolpay.Communication.JSRQ;
import com.bridenia.mediax.ezschoolpay.Helpers.BasicJSONListAdapter;
import com.bridenia.mediax.ezschoolpay.Helpers.Helpers;
import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;
import com.bridenia.mediax.ezschoolpay.Helpers.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentsFragment extends NavFragment {
    /**
     * Set in onCreateView; the adapter's getView uses it to get the layout inflater.
     */
    private Context context = null;
    /**
     * Kept across view re-creation so that returning to this screen shows the rows already loaded
     * without a new fetch.
     */
    StudentsListAdapter studentListAdapter = null;
    ListView studentListView = null;
    View loadingView = null, noItemsView = null;
    /**
     * Raw array from the server; its order matches adapterStudentList index for index, which
     * removeStudent depends on.
     */
    JSONArray studentList = null;
    /**
     * setStudentList rebuilds this copy of studentList in the same order; the adapter reads its
     * rows from here.
     */
    ArrayList<JSONObject> adapterStudentList = new ArrayList<>();
    /**
     * True only after a reply with StatusID 0; it gates the empty-state message and whether
     * onResume must fetch.
     */
    boolean hasLoaded = false;
    /**
     * Non-null while a request is pending, which blocks getStudentList from starting a second one.
     */
    JSRQ requestJ = null;
    /**
     * Wall-clock milliseconds at which the last fetched list was applied on the UI thread.
     */
    long lastRefreshTime = 0;

    /**
     * Created in onResume and nulled in onPause; the periodic runnable checks it before
     * rescheduling itself.
     */
    Handler updateHandler = null;
    Runnable updateRunnable = null;



	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View thisView =  inflater.inflate(R.layout.fragment_students, container, false);
        context = this.getContext();
        studentListView = thisView.findViewById(R.id.students_list_view);
        // A freshly built adapter is not attached here; onResume attaches it once the list view
        // exists.
        if (studentListAdapter != null)
        {
            studentListView.setAdapter(studentListAdapter);
        }
        else
        {
            studentListAdapter = new StudentsListAdapter(getContext(), -1, adapterStudentList);
        }
        studentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole record goes to the detail screen along with its PatronID; if PatronID
                // is missing, the exception is logged and nothing opens.
                JSONObject selectedPatron = studentListAdapter.getItem(position);
                if (selectedPatron != null)
                {
                    try {
                        int id_int = selectedPatron.getInt("PatronID");
                        StudentInfoFragment sif = new StudentInfoFragment();
                        sif.setStudentID(id_int);
                        sif.studentInfo = selectedPatron;
                        // Unlinking on the detail screen removes the row here directly, so no
                        // refetch is needed.
                        sif.setOnUnlinkedListener(new StudentInfoFragment.OnStudentUnlinkedListener() {
                            @Override
                            public void OnStudentUnlinked(int studentID) {
                                removeStudent(studentID);
                            }
                        });
                        ((MainActivity)StudentsFragment.this.getActivity()).pushToCurrentFragmentStack(sif);


                    } catch (JSONException je) {
                        Log.e("JSON", "JSON error getting student info");
                    }
                }
            }
        });
        loadingView = thisView.findViewById(R.id.progress_view);
        noItemsView = thisView.findViewById(R.id.noitems_view);
        // The empty-state message shows only after a successful load returned zero students;
        // before the first load it stays hidden.
        noItemsView.setVisibility(hasLoaded && studentList != null && studentList.length() == 0 ? View.VISIBLE : View.GONE);

        Button addStudentButton = thisView.findViewById(R.id.add_student_button);
        addStudentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding takes two steps: pick a district, then search within it. The finder's
                // reply replaces the whole student list.
                final DistrictSelector districtSelectFrag = new DistrictSelector();
                districtSelectFrag.shouldEmbedView = true;
                districtSelectFrag.SetDistrictSelectListener(new DistrictSelector.DistrictSelectionListener() {
                    @Override
                    public void DistrictSelected(DistrictSelector districtSelector, JSONObject selectedDistrict) {
                        StudentFinderFragment sff = new StudentFinderFragment();
                        try {
                            // optBoolean falls back to false when BirthDateLink is absent, while a
                            // missing DistrictCode or Name throws before the added-listener is
                            // attached; the finder is still pushed in both cases.
                            sff.allowBirthDate = selectedDistrict.optBoolean("BirthDateLink");
                            sff.districtCode = selectedDistrict.getString("DistrictCode");
                            sff.districtName = selectedDistrict.getString("Name");
                            sff.SetOnStudentAddedListener(new StudentFinderFragment.StudentFinderListener() {
                                @Override
                                public void onStudentAdded(JSONArray newStudentList, int studentRecordID) {
                                    setStudentList(newStudentList);
                                }
                            });
                        } catch (JSONException jsone) {
                            Log.w("DSFIND", "DistrictCode or Name not accessible in district info...");

                        }
                        ((MainActivity)districtSelector.getActivity()).pushToCurrentFragmentStack(sff);


                    }
                });
                ((MainActivity)getActivity()).pushToCurrentFragmentStack(districtSelectFrag);





            }
        });

        return thisView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Refetches every 120000 ms (two minutes). It reschedules itself only while the fragment
        // has a context and updateHandler is non-null, so nulling the handler in onPause ends the
        // chain.
        updateRunnable =  new Runnable() {

            @Override
            public void run() {
                if (StudentsFragment.this.getContext() != null)
                {
                    StudentsFragment.this.getStudentList();
                    if (updateHandler != null) {
                        updateHandler.postDelayed(updateRunnable, 120000);
                    }
                }
            }
        };

    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume always fetches. Later resumes refetch only if more than 60000 ms have
        // passed since the last applied list; for example, returning after 45 seconds reuses the
        // rows already shown.
        if (!hasLoaded) {
            getStudentList();
        } else {
            //try to keep records up to date
            long dateNow = (new Date()).getTime();
            if (dateNow - lastRefreshTime > 60000) {
                getStudentList();
            }
        }
        // This attaches the adapter that onCreateView built but did not attach.
        if (studentListView != null && studentListAdapter != null) {
            studentListView.setAdapter(studentListAdapter);
        }
        if (updateHandler == null)
        {
            updateHandler = new Handler();
        }
        // Each resume starts a fresh two-minute cycle, after onPause has removed the previous one.
        updateHandler.postDelayed(updateRunnable, 120000);


    }

    @Override
    public void onStop() {
        super.onStop();
        // Killing the request and clearing the guard lets the next getStudentList call start a new
        // request.
        if (requestJ != null) {
            requestJ.kill();
            requestJ = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // removeCallbacks drops a pending run; nulling the handler also stops a run already in
        // progress from posting another.
        updateHandler.removeCallbacks(updateRunnable);
        updateHandler = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // showLoading does nothing while these are null, so late network callbacks do not touch
        // the released views.
        studentListView = null;
        loadingView = null;
    }

    /**
     * True hides the list and shows the spinner. False shows the list, plus the empty message only
     * when a successful load returned an empty array.
     */
    public void showLoading(boolean shouldShow) {
        if (studentListView != null && loadingView != null && noItemsView != null) {
            studentListView.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
            loadingView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            noItemsView.setVisibility(!shouldShow && hasLoaded && studentList != null && studentList.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Scans studentList for the first record whose PatronID equals withID and removes that index
     * from both lists, relying on their shared order. A record without PatronID is logged and
     * skipped, and the scan goes on.
     */
    public void removeStudent(int withID) {

        if (studentList != null)
        {
            for (int i = 0; i < studentList.length(); i++)
            {
                try {
                    JSONObject student = studentList.getJSONObject(i);
                    int stID = student.getInt("PatronID");
                    if (stID == withID)
                    {
                        studentList.remove(i);
                        adapterStudentList.remove(i);
                        studentListAdapter.notifyDataSetChanged();
                        if (studentListView != null)
                        {
                            studentListView.invalidate();
                        }
                        break;
                    }
                }
                catch (JSONException je)
                {
                    Log.w("JSON", je.getLocalizedMessage());
                }
            }

        }

    }

    /**
     * Inflates a new list_student row for every position rather than reusing convertView.
     */
    private class StudentsListAdapter extends BasicJSONListAdapter {



        StudentsListAdapter(Context context, int resource, ArrayList<JSONObject> jsonObjects)
        {
            super(context, resource, jsonObjects);


        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject jsonItem = jsonObjects.get(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView  = inflater.inflate(R.layout.list_student, parent, false);
            View accentView = convertView.findViewById(R.id.accentUnderline);
            TextView studentName = convertView.findViewById(R.id.studentNameTitle);
            TextView studentBalance = convertView.findViewById(R.id.studentBalanceTitle);
            RoundedImageView studentImage = convertView.findViewById(R.id.studentImageView);
            String stName = "<Missing Name>";
            double stBalance = 0;
            try {
                // All three lookups share one try block, so if PatronID is missing, the name and
                // balance are not read either and the row shows the defaults "<Missing Name>" and
                // 0.
                studentImage.setImage(1, jsonItem.getString("PatronID"));
                stName = jsonItem.getString("PatronName");
                stBalance = jsonItem.getDouble("Balance");
            } catch (JSONException je) {
                Log.w("JSON", "Error retrieving name and balance from a student!");
            }
            studentName.setText(stName);
            // Two decimals after a dollar sign; for example, a balance of 12.5 shows as "$12.50".
            studentBalance.setText(String.format("$%.2f", stBalance));
            // Only the first row shows the accent underline; the others keep its space but hide
            // it.
            accentView.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }

    }

    /**
     * Returns true for every item, including ids not handled below.
     */
    @Override
    public boolean menuItemSelected(MenuItem item) {
        switch (item.getItemId())
        {

            case R.id.add_student:
                final DistrictSelector districtSelectFrag = new DistrictSelector();
                districtSelectFrag.shouldEmbedView = true;

                districtSelectFrag.SetDistrictSelectListener(new DistrictSelector.DistrictSelectionListener() {
                    @Override
                    public void DistrictSelected(DistrictSelector districtSelector, JSONObject selectedDistrict) {
                        StudentFinderFragment sff = new StudentFinderFragment();
                        try {
                            sff.allowBirthDate = selectedDistrict.optBoolean("BirthDateLink");
                            sff.districtCode = selectedDistrict.getString("DistrictCode");
                            sff.districtName = selectedDistrict.getString("Name");
                            sff.SetOnStudentAddedListener(new StudentFinderFragment.StudentFinderListener() {
                                @Override
                                public void onStudentAdded(JSONArray newStudentList, int studentRecordID) {
                                    setStudentList(newStudentList);
                                }
                            });
                        } catch (JSONException jsone) {
                            Log.w("DSFIND", "DistrictCode or Name not accessible in district info...");

                        }
                        ((MainActivity)districtSelector.getActivity()).pushToCurrentFragmentStack(sff);

                    }
                });
                ((MainActivity)getActivity()).pushToCurrentFragmentStack(districtSelectFrag);
                break;
            case R.id.reload:
                // Ignored while a request is pending. Otherwise it clears the cached images and
                // empties the list first, so that getStudentList sees length 0 and shows the
                // spinner for the reload.
                if (requestJ == null)
                {
                    hasLoaded = false;
                    ImageCache.removeAllImages(getContext());
                    setStudentList(new JSONArray());
                    getStudentList();
                }
                break;

        }
        return true;
    }

    @Override
    public int getMenuLayout() {
        return R.menu.studentlist_options;
    }

    @Override
    public String getNavTitle() {
        return "Students";
    }

    /**
     * Does nothing while a request is pending. The spinner appears only when no rows are shown, so
     * timed refreshes keep the current list visible until the new one arrives.
     */
    private void getStudentList()
    {
        if (requestJ != null) return;
        try {
            if (studentList == null || studentList.length() == 0) {
                showLoading(true);
            }
            // The request body is JSON stored as a string resource.
            JSONObject tokenCall = new JSONObject(getString(R.string.request_student_list));

            requestJ = new JSRQ(this.getContext(), "GetPatronList", tokenCall);

            requestJ.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject object) {
                    try {
                        JSONObject statusInfo = object.getJSONObject("Status");
                        // StatusID 0 means success; any other value shows the server's StatusText.
                        if (statusInfo.getInt("StatusID") == 0) {
                            final JSONArray sList = object.getJSONArray("PatronList");
                            // The flag is set on the callback thread, before the list is applied
                            // on the UI thread.
                            hasLoaded = true;
                            StudentsFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setStudentList(sList);
                                    lastRefreshTime = (new Date()).getTime();
                                }
                            });

                        } else {
                            Helpers.StandardErrorMessage(StudentsFragment.this.getContext(), "Students Error", "Error getting student list: " + statusInfo.getString("StatusText"));
                        }
                    } catch (JSONException je) {
                        Helpers.StandardErrorMessage(StudentsFragment.this.getContext(), "Students Error", "Error loading student information due to missing information from the server.");
                    } catch (Exception e) {
                        Helpers.StandardErrorMessage(StudentsFragment.this.getContext(), "Students Error", "Error getting student information due to an unexpected error");
                        e.printStackTrace();
                    }
                    // The guard is cleared after every success-path outcome, including errors, so
                    // later refreshes can run.
                    requestJ = null;
                    StudentsFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StudentsFragment.this.showLoading(false);
                        }
                    });

                }

                @Override
                public void onFailure(String error, String content) {
                    requestJ = null;
                    Helpers.StandardErrorMessage(StudentsFragment.this.getContext(), "Students Error", "Error getting student information due to a connection error");
                    StudentsFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StudentsFragment.this.showLoading(false);
                        }
                    });
                }
            });
        }
        catch (Exception ex)
        {

            ex.printStackTrace();
            requestJ = null;
        }

    }
    /**
     * Replaces the raw array and rebuilds the adapter's copy; if an element fails to read, copying
     * stops at that element.
     */
    private void setStudentList(JSONArray newList) {
        studentList = newList;
        adapterStudentList.clear();

        try {
            for (int i = 0; i < studentList.length(); i++) {
                JSONObject si = (JSONObject) studentList.get(i);
                adapterStudentList.add(si);
            }
        } catch (JSONException e) {
            Log.w("SLIST", "JSON error reading an object in student list");
        }
        studentListAdapter.notifyDataSetChanged();

        // Unlike showLoading, this ignores hasLoaded, so any empty array, including the one set by
        // reload, shows the empty message at once.
        noItemsView.setVisibility(studentList.length() == 0 ? View.VISIBLE : View.GONE);
    }
}
