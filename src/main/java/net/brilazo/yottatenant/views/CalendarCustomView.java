/*
 * Draws a month of renewal days as a grid and tracks the day the user picked. setSelectedMonth
 * builds the dates, creates a new CalenderGripAdapter, picks the first day through that adapter
 * and keeps the result in selectedEvent. After that, a tap on the grid goes through the same
 * adapter, replaces selectedEvent and then tells the LeaseTermListener. Callers read the current
 * choice with getSelectedEvent.
 */
package net.brilazo.yottatenant.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.CalenderGripAdapter;
import net.brilazo.yottatenant.model.renewal.DayDetails;
import net.brilazo.yottatenant.model.renewal.MonthDetails;

/**
 * Month grid of renewal days (six weeks from the Sunday before the 1st). setDaySelectedInCalendar
 * and setUserRenewalDay take effect on the next setSelectedMonth; with no day given the first
 * day at the month's lowest rent, else the first unblocked day, is selected.
 */
public class CalendarCustomView extends LinearLayout {

    /**
     * Six rows of seven days; a month that starts on the Saturday with 31 days needs all six
     * weeks.
     */
    private static final int MAX_CALENDAR_COLUMN = 42;

    private GridView calendarGridView;
    /**
     * Replaced on every setSelectedMonth; the click listener reads this field, so it always uses
     * the adapter for the month on screen.
     */
    private CalenderGripAdapter mAdapter;
    private MonthDetails selectedMonth;
    private DayDetails selectedEvent;
    /**
     * -1 means no day was preset, so setSelectedMonth lets the adapter choose one.
     */
    private int selectedDay = -1;
    private long renewalDate;
    private LeaseTermListener listener;

    public CalendarCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.calendar_view, this);
        calendarGridView = findViewById(R.id.calendar_grid);
        calendarGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mAdapter.getItem(position));
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH counts from 0 while MonthDetails.month counts from 1, hence the
                // +1; taps on days that belong to the months before or after, or on blocked days,
                // change nothing.
                if (calendar.get(Calendar.MONTH) + 1 == selectedMonth.month
                        && calendar.get(Calendar.YEAR) == selectedMonth.year
                        && isDayAvailable(day, selectedMonth)) {
                    selectedEvent = mAdapter.getSelectedDayForDate(day, true);
                    mAdapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.updateLeaseTerm();
                    }
                }
            }
        });
    }

    public void setLeaseTermListener(LeaseTermListener listener) {
        this.listener = listener;
    }

    public DayDetails getSelectedEvent() {
        return selectedEvent;
    }

    /**
     * True when month has an unblocked entry for day.
     */
    public boolean isDayAvailable(int day, MonthDetails month) {
        // A null monthData gives false; with duplicate entries for a day, one unblocked entry is
        // enough.
        if (month.monthData != null) {
            for (DayDetails details : month.monthData) {
                if (details.monthDay == day && !details.isBlocked) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setDaySelectedInCalendar(int day) {
        selectedDay = day;
    }

    public void setUserRenewalDay(long ticks) {
        renewalDate = ticks;
    }

    public void setSelectedMonth(MonthDetails month) {
        selectedMonth = month;
        List<DayDetails> days = month.monthData != null ? month.monthData : new ArrayList<DayDetails>();
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so every date in the grid is at midnight.
        calendar.clear();
        calendar.set(month.year, month.month - 1, 1);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. If the 1st is a Wednesday (4),
        // this adds -3 and lands on the Sunday before; if it is a Sunday, it adds 0.
        calendar.add(Calendar.DAY_OF_MONTH, 1 - calendar.get(Calendar.DAY_OF_WEEK));
        List<Date> dates = new ArrayList<>();
        while (dates.size() < MAX_CALENDAR_COLUMN) {
            dates.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The adapter takes the 0-based month, the same one used for the Calendar above.
        mAdapter = new CalenderGripAdapter(getContext(), dates, month.month - 1, month.year, days, renewalDate);
        int day = selectedDay;
        if (day == -1) {
            day = mAdapter.selectFirstDayForRent(month.minNetLeaseRentIncludeAmenities);
        }
        // Runs only when no day was preset and the lowest-rent search found nothing.
        if (day == -1) {
            day = mAdapter.selectFirstSelectableDay();
        }
        // selectedDay is never reset here, so a preset day applies to every later month until it
        // is set again.
        selectedEvent = mAdapter.setDaySelectedInCalendar(day);
        // The adapter is attached only after the selection is made, so the grid's first draw
        // already shows the chosen day.
        calendarGridView.setAdapter(mAdapter);
    }

    public interface LeaseTermListener {
        void updateLeaseTerm();
    }
}
