/*
 * Lets the user pick a date and a time on two pages of a ViewSwitcher, with the date page at index
 * 0 and the time page at index 1, and two buttons to flip between them. A Calendar holds the
 * chosen value and is read through getField. The picker callbacks and the setters each overwrite
 * only their own part, date or time, and carry the other part over from the Calendar.
 * updateCalendar copies both pickers into the Calendar in one step.
 */
package com.pririlix.sunsurveyorlite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.pririlix.sunsurveyorlite.R;

import java.util.Calendar;

public class DateTimePicker extends RelativeLayout implements View.OnClickListener,
        DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    private Calendar calendar;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private ViewSwitcher switcher;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * The main layout is inflated into this view so findViewById can find the switcher and
     * buttons. The two pages are inflated detached and added to the switcher at fixed indices,
     * which onClick depends on.
     */
    public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater from = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        from.inflate(R.layout.datetimepicker, this, true);
        LinearLayout layout = (LinearLayout) from.inflate(R.layout.datepicker, null);
        LinearLayout layout2 = (LinearLayout) from.inflate(R.layout.timepicker, null);
        this.calendar = Calendar.getInstance();
        this.switcher = (ViewSwitcher) findViewById(R.id.DateTimePickerVS);
        this.datePicker = (DatePicker) layout.findViewById(R.id.DatePicker);
        // Starts the date picker at the Calendar's current YEAR, MONTH (0-based) and DAY_OF_MONTH,
        // and registers this view so onDateChanged keeps the Calendar in step.
        this.datePicker.init(this.calendar.get(1), this.calendar.get(2), this.calendar.get(5), this);
        this.timePicker = (TimePicker) layout2.findViewById(R.id.TimePicker);
        this.timePicker.setOnTimeChangedListener(this);
        ((Button) findViewById(R.id.SwitchToTime)).setOnClickListener(this);
        ((Button) findViewById(R.id.SwitchToDate)).setOnClickListener(this);
        this.switcher.addView(layout, 0);
        this.switcher.addView(layout2, 1);
    }

    /**
     * field is a Calendar constant; for example, Calendar.HOUR_OF_DAY returns 0-23.
     */
    public final int getField(int field) {
        return this.calendar.get(field);
    }

    public final void updateCalendar() {
        // Clearing focus first makes a value still being typed into a picker field get committed
        // before the getters read it.
        this.datePicker.clearFocus();
        this.timePicker.clearFocus();
        // The five-argument set leaves seconds and milliseconds unchanged.
        this.calendar.set(this.datePicker.getYear(), this.datePicker.getMonth(),
                this.datePicker.getDayOfMonth(), this.timePicker.getCurrentHour().intValue(),
                this.timePicker.getCurrentMinute().intValue());
    }

    public final void setTime(int hour, int minute) {
        this.timePicker.setCurrentHour(hour);
        this.timePicker.setCurrentMinute(minute);
        // Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, so the date is kept and only hour
        // and minute change.
        this.calendar.set(this.calendar.get(1), this.calendar.get(2), this.calendar.get(5), hour, minute);
    }

    public final void setDate(int year, int month, int dayOfMonth) {
        this.datePicker.updateDate(year, month, dayOfMonth);
        // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, so the time is kept; month is 0-based, with
        // 0 meaning January.
        this.calendar.set(year, month, dayOfMonth, this.calendar.get(11), this.calendar.get(12));
    }

    public final void set24HourView(boolean is24HourView) {
        this.timePicker.setIs24HourView(is24HourView);
    }

    @Override
    public void onClick(View view) {
        // Each button disables itself and enables the other, so only the button leading to the
        // hidden page can be pressed. With two children, showNext goes from index 0 to the time
        // page, and showPrevious goes back to the date page.
        switch (view.getId()) {
            case R.id.SwitchToDate:
                view.setEnabled(false);
                findViewById(R.id.SwitchToTime).setEnabled(true);
                this.switcher.showPrevious();
                return;
            case R.id.SwitchToTime:
                view.setEnabled(false);
                findViewById(R.id.SwitchToDate).setEnabled(true);
                this.switcher.showNext();
                return;
            default:
                return;
        }
    }

    @Override
    public void onDateChanged(DatePicker picker, int year, int month, int dayOfMonth) {
        this.calendar.set(year, month, dayOfMonth, this.calendar.get(11), this.calendar.get(12));
    }

    @Override
    public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
        // hourOfDay is 0-23 even when the picker shows 12-hour time, so 3 PM is stored as 15.
        this.calendar.set(this.calendar.get(1), this.calendar.get(2), this.calendar.get(5), hourOfDay, minute);
    }
}
