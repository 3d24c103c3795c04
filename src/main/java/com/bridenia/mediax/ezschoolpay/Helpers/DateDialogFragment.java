/*
 * Shows a frameless calendar dialog and reports the picked day to a listener when the save button
 * is pressed. Callers set the public millisecond fields before the view is created, and a zero in
 * currentDate or latestDate is replaced by a default there. Taps on the calendar only update
 * currentDate. The listener receives that value on save, and then the dialog closes.
 */
package com.bridenia.mediax.ezschoolpay.Helpers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;

import androidx.fragment.app.DialogFragment;

import com.bridenia.mediax.ezschoolpay.R;

import java.util.Calendar;
import java.util.Date;

public class DateDialogFragment extends DialogFragment
{
    private OnDateSelectListener dateSelectListener;

    public void setOnDateSelectedListener(OnDateSelectListener listener)
    {
        dateSelectListener = listener;
    }

    /**
     * Millisecond timestamps, where 0 means the caller did not set a value.
     */
    public long currentDate;
    public long earliestDate;
    public long latestDate;

    public interface OnDateSelectListener
    {
        void OnDateSelected(long dateInMilliseconds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_FRAME, theme = android.R.style.Theme_Holo_Light_Dialog;
        setStyle(style, theme);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_date_dialog, container, false);

        Button btnSave = view.findViewById(R.id.save_button);
        Date now = new Date();
        // Defaults are filled here rather than in onCreate, so values assigned any time before the
        // view is inflated are honoured.
        if (latestDate == 0)
        {
            latestDate = now.getTime() + 31104000000L; // 360 days from now, in ms
        }
        if (currentDate == 0)
        {
            currentDate = now.getTime();
        }

        CalendarView calendar = view.findViewById(R.id.calendarView);
        calendar.setMaxDate(latestDate);
        calendar.setDate(currentDate, true, true);
        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                Calendar cal1 = Calendar.getInstance();
                // month is zero-based as CalendarView delivers it. Hour and minute are set to
                // midnight, but seconds and milliseconds keep the current time.
                cal1.set(year, month, dayOfMonth, 0, 0);
                currentDate = cal1.getTimeInMillis();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Without a listener the save button just closes the dialog.
                if (dateSelectListener != null)
                {
                    dateSelectListener.OnDateSelected(currentDate);
                }
                // Dismiss the dialog
                DateDialogFragment.this.dismiss();
            }

        });
        return view;
    }
}
