/*
 * Fills a month grid of date cells, colouring each by the DayDetails entry whose day of month
 * matches and showing that entry's total renewal rent as a price. Cells from other months, and
 * days with no entry, are drawn disabled; selected days use the selected colour, blocked days and
 * the renewal date the blocked colour, and other days the available colour. The helper methods
 * search the shared day list in its own order to find, select or clear days, and the changed
 * isSelected flags show the next time getView draws the cells.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.renewal.DayDetails;

public class CalenderGripAdapter extends ArrayAdapter {

    private final static String TAG = CalenderGripAdapter.class.getSimpleName();

    private Context mContext;

    private List<Date> monthlyDates;

    private Calendar currentDate;

    private List<DayDetails> allEvents;

    private LayoutInflater mInflater;
    /**
     * Month and year the grid shows, compared with each cell's Calendar fields, so the month uses
     * Calendar numbering where January is 0.
     */
    private int currentMonth,currentYear;



    /**
     * Compared with DayDetails.calendarDate; only positive values count as a renewal date.
     */
    private long renewalDate;

    public CalenderGripAdapter(Context context, List<Date> monthlyDates, int currentMonth, int currentYear, List<DayDetails> dayDetails, long renewalDate) {
        super(context, R.layout.single_cell_layout);
        this.mContext = context;
        this.monthlyDates = monthlyDates;
        this.currentMonth = currentMonth;
        this.currentYear = currentYear;
        this.allEvents = dayDetails;
        this.renewalDate = renewalDate;

        mInflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Date date = monthlyDates.get(position);
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);
        int day = dateCal.get(Calendar.DAY_OF_MONTH);
        int displayMonth = dateCal.get(Calendar.MONTH);
        int displayYear = dateCal.get(Calendar.YEAR);

        if (view == null) {
            view = mInflater.inflate(R.layout.single_cell_layout, parent, false);
        }

        TextView day_number = (TextView) view.findViewById(R.id.calendar_date_id);
        day_number.setText(String.valueOf(day));

        TextView event_number = (TextView) view.findViewById(R.id.event_id);
        // A reused cell may still hold another day's price or its hidden state.
        event_number.setVisibility(View.VISIBLE);
        event_number.setText("");


        DayDetails selectedDate = null;

        // Lookups are done only for cells in the shown month, because entries are matched by day
        // of month alone and a 3rd of another month would otherwise take the 3rd's price.
        if (displayMonth == currentMonth && displayYear == (currentYear)) {

            selectedDate = getSelectedDayForDate(day,false);
            if (selectedDate != null) {

                if (selectedDate.isSelected) {

                    // A selected day that is also the renewal date keeps the selected colour but
                    // hides its price; INVISIBLE keeps the cell's layout space.
                    if (this.renewalDate > 0 && this.renewalDate == selectedDate.calendarDate) {
                        event_number.setVisibility(View.INVISIBLE);

                    } else {
                        // Locale.ENGLISH keeps a dot as decimal mark, e.g. 1234.5 shows as
                        // $1234.50.
                        event_number.setText(String.format(Locale.ENGLISH, "$%.2f", selectedDate.totalRenewalRentIncludeAmenities));
                        event_number.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                    }


                    day_number.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                    view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lease_selected));



                } else {
                    // Unselected blocked days and the renewal date get the blocked colour and no
                    // price.
                    if (selectedDate.isBlocked || (renewalDate > 0 && renewalDate == selectedDate.calendarDate)) {

                        day_number.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                        event_number.setText("");
                        view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lease_blocked));

                    } else {
                        event_number.setText(String.format(Locale.ENGLISH, "$%.2f", selectedDate.totalRenewalRentIncludeAmenities));
                        day_number.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                        event_number.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                        view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lease_available));
                    }


                }

            } else {
                day_number.setTextColor(ContextCompat.getColor(mContext, R.color.black_gray));
                event_number.setTextColor(ContextCompat.getColor(mContext, R.color.black_gray));
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lease_dissable));
            }



        } else {
                day_number.setTextColor(ContextCompat.getColor(mContext, R.color.black_gray));
                event_number.setTextColor(ContextCompat.getColor(mContext, R.color.black_gray));
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lease_dissable));
        }


        return view;
    }

    @Override
    public int getCount() {
        return monthlyDates.size();
    }

    @Override
    public Date getItem(int position) {
        return monthlyDates.get(position);
    }

    @Override
    public int getPosition(Object item) {
        return monthlyDates.indexOf(item);
    }


    /**
     * Returns the last entry whose monthDay equals day, or null. With isFromRenew false it only
     * searches; with true it also marks that entry selected unless blocked and clears isSelected
     * on every other entry, e.g. a blocked day 5 leaves all other days cleared and day 5
     * unchanged.
     */
    public DayDetails getSelectedDayForDate(int day, boolean isFromRenew){
        DayDetails selectedDate = null;
        for (DayDetails dayDetails : allEvents){


            if(dayDetails.monthDay == day){
                selectedDate = dayDetails;

                if(isFromRenew && !selectedDate.isBlocked)
                selectedDate.isSelected = true;

            } else {
               if(isFromRenew)
                dayDetails.isSelected = false;
            }
        }

        return  selectedDate;
    }

    /**
     * Like the renew lookup but marks the match selected even when blocked; every other entry is
     * cleared and the last match, or null, is returned.
     */
    public DayDetails setDaySelectedInCalendar(int day){

        DayDetails selectedDate = null;


        for (DayDetails dayDetails : allEvents){
            if(dayDetails.monthDay == day){
               selectedDate = dayDetails;
                    dayDetails.isSelected = true;

            } else {
                    dayDetails.isSelected = false;
            }
        }
        return  selectedDate;
    }

    /**
     * Returns the monthDay of the first unblocked entry, in list order, whose total renewal rent
     * equals rent exactly as a double, or -1 when none does; nothing is marked selected.
     */
    public int selectFirstDayForRent(double rent){

        int selectDay = -1;
        for(DayDetails details: allEvents){
            if(!details.isBlocked && details.totalRenewalRentIncludeAmenities == rent){
                selectDay = details.monthDay;
                break;
            }
        }
        return selectDay;
    }

    /**
     * Returns the monthDay of the first unblocked entry in list order, or -1 when all are blocked
     * or the list is empty.
     */
    public int selectFirstSelectableDay(){

        int selectDay = -1;
        for(DayDetails details: allEvents){
            if(!details.isBlocked ){
                selectDay = details.monthDay;
                break;
            }
        }
        return selectDay;
    }
}
