/*
 * A composite view that lets the user pick a date and a time on two pages of a ViewSwitcher,
 * keeping one Calendar in step with both pickers. User edits arrive through onDateChanged and
 * onTimeChanged, which write into the calendar and raise the modified flag. setDate, setTime and
 * resetToNow push values into the pickers and the calendar together. Callers read the result
 * through getCalendarField or getDateTimeMillis, and can call commitPickersToCalendar first to
 * copy whatever the pickers currently show. The date page sits at switcher index 0 and the time
 * page at index 1, so showNext moves to time and showPrevious moves back to date.
 */
package com.dorrevan.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.pririlix.sunsurveyorlite.R;

import java.util.Calendar;

public class DateTimePicker extends RelativeLayout implements View.OnClickListener,
                                                                   DatePicker.OnDateChangedListener,
                                                                   TimePicker.OnTimeChangedListener {
    /**
     * Holds the picked instant. Seconds and milliseconds keep the values from its creation,
     * because every set call in this class writes only year, month, day, hour and minute.
     */
    private Calendar calendar;

    private DatePicker datePicker;
    private TimePicker timePicker;

    private ViewSwitcher viewSwitcher;
    /**
     * Starts true because the date page is added at index 0, which is the child the switcher
     * displays first.
     */
    private boolean dateShown = true;
    /**
     * Raised by the picker callbacks and cleared only when a caller passes false to setModified.
     */
    private boolean modified = false;

    public DateTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.datetimepicker_view_layout_material, this, true);
        // Both pages are inflated without a parent so they can be attached to the switcher at the
        // end of the constructor.
        LinearLayout dayPage = (LinearLayout) inflater.inflate(R.layout.datepicker, null);
        LinearLayout timePage = (LinearLayout) inflater.inflate(R.layout.timepicker, null);

        calendar = Calendar.getInstance();

        viewSwitcher = findViewById(R.id.DateTimePickerVS);

        datePicker = (DatePicker) dayPage.findViewById(R.id.DatePicker);
        // init sets the date picker to today and registers this view as its listener at the same
        // time. Month is zero-based in both Calendar and DatePicker, so March is 2.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);

        timePicker = (TimePicker) timePage.findViewById(R.id.TimePicker);
        timePicker.setOnTimeChangedListener(this);

        findViewById(R.id.SwitchToTime).setOnClickListener(this);
        findViewById(R.id.SwitchToDate).setOnClickListener(this);

        // This order fixes the indexes that showNext and showPrevious rely on.
        viewSwitcher.addView(dayPage, 0);
        viewSwitcher.addView(timePage, 1);
    }

    public void commitPickersToCalendar() {
        // Clearing focus first lets a picker commit a value still being typed in its text field,
        // so the reads below see that value.
        datePicker.clearFocus();
        timePicker.clearFocus();
        // getCurrentHour returns 0 to 23 whether or not the 24-hour view is on, which matches the
        // hourOfDay slot of Calendar.set.
        calendar.set(
                datePicker.getYear(), datePicker.getMonth(),
                datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                timePicker.getCurrentMinute()
        );
    }

    public int getCalendarField(int calendarField) {
        return calendar.get(calendarField);
    }

    public boolean is24HourView() {
        return timePicker.is24HourView();
    }

    public boolean isDateShown() {
            return dateShown;
    }

    public boolean isModified() {
        return modified;
    }

    public void resetToNow() {
        Calendar now = Calendar.getInstance();

        // setDate and setTime already write the calendar, and the final set repeats the same
        // values in one call. The modified flag is not cleared here, so a caller that wants a
        // clean state calls setModified(false) afterwards.
        setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
        setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));

        calendar.set(
                now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE)
        );
    }

    public void showDatePage() {
        // The guard matters because the switcher wraps around: with two pages, showPrevious on the
        // date page would move to the time page.
        if (! dateShown) {
            findViewById(R.id.SwitchToDate).setEnabled(false);
            findViewById(R.id.SwitchToTime).setEnabled(true);
            viewSwitcher.showPrevious();
            dateShown = true;
        }
    }

    public long getDateTimeMillis() {
        return calendar.getTimeInMillis();
    }

    public void showTimePage() {
        if (dateShown) {
            findViewById(R.id.SwitchToDate).setEnabled(true);
            findViewById(R.id.SwitchToTime).setEnabled(false);
            viewSwitcher.showNext();
            dateShown = false;
        }
    }

    public void setDate(int year, int month, int day) {
        datePicker.updateDate(year, month, day);
        // Hour and minute are read from the calendar before set runs, so changing the date keeps
        // the time. For example, 14:30 stays 14:30 on the new day.
        calendar.set(
                year, month, day, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)
        );
    }

    public void setTime(int hour_of_day, int minute) {
        timePicker.setCurrentHour(hour_of_day);
        timePicker.setCurrentMinute(minute);
        calendar.set(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), hour_of_day, minute
        );
    }

    @Override
    public void onClick(View view) {
        // Each branch does what showDatePage or showTimePage does: it disables the clicked button,
        // enables the other one and flips the page.
        switch (view.getId()) {
            case R.id.SwitchToDate:
                view.setEnabled(false);
                findViewById(R.id.SwitchToTime).setEnabled(true);
                viewSwitcher.showPrevious();
                dateShown = true;
                break;
            case R.id.SwitchToTime:
                view.setEnabled(false);
                findViewById(R.id.SwitchToDate).setEnabled(true);
                viewSwitcher.showNext();
                dateShown = false;
                break;
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        // Any date the picker reports marks the view as modified. The calendar keeps its current
        // hour and minute.
        setModified(true);
        calendar.set(
                year, month, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)
        );
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Any time the picker reports marks the view as modified. The calendar keeps its current
        // year, month and day.
        setModified(true);
        calendar.set(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute
        );
    }

    public void setIs24HourView(boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }

    public void setModified(boolean value) {
        modified = value;
    }
}
