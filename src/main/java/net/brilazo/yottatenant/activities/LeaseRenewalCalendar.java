/*
 * Lets the resident pick a renewal start day and see its lease term. The lease calendar is fetched
 * for the profile's lease and the current start date. The months are filtered and placed in a
 * spinner, and each spinner selection pushes that month and an optional preselected day into
 * CalendarCustomView. The calendar reports term changes back through updateLeaseTerm. For
 * month-to-month leases, the start date can be changed through a bounded date picker, which
 * fetches the calendar again. Next stores the calendar's selected event in the app and opens
 * LeaseDetailsActivity with the chosen start date.
 */
package net.brilazo.yottatenant.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.LeaseCalenderMonthAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.LeaseCalenderResult;
import net.brilazo.yottatenant.enums.ProfileStatusType;
import net.brilazo.yottatenant.model.APIError;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.renewal.LeaseDetails;
import net.brilazo.yottatenant.model.renewal.MonthDetails;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;
import net.brilazo.yottatenant.utils.YLog;
import net.brilazo.yottatenant.views.CalendarCustomView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LeaseRenewalCalendar extends AppCompactBaseActivity implements
        AdapterView.OnItemSelectedListener, View.OnClickListener, CalendarCustomView.LeaseTermListener {

    /**
     * Intent extra holding a preselected day in ticks. -1 means none.
     */
    public static final String SELECTED_DATE = "selected_date";
    private final int LEASE_DETAILS_REQUEST = 12345;
    private Spinner monthsData;
    private LeaseCalenderMonthAdapter adapter;
    /**
     * initialDay and initialMonth are -1 when nothing is preselected. initialMonth is 1-based so
     * it can be compared with MonthDetails.month. initialDay is cleared after its first use in
     * onItemSelected.
     */
    private int initialDay = -1, initialMonth = -1, initialYear;
    /**
     * selectedLeaseStartDate is in ticks and is sent with every calendar request. It starts as the
     * profile's renewal start and is replaced by a date-picker choice.
     */
    private long selectedDate = -1, selectedLeaseStartDate;
    /**
     * Last accepted spinner position, restored when a selection is refused.
     */
    private int selectedMonthPosition = 0;
    private CalendarCustomView calendarView;
    /**
     * False until the first onItemSelected, so the initial programmatic selection is never
     * refused.
     */
    private boolean checkSelection;
    private TextView leaseTermText;
    private ProgressDialog pd;
    private Profile profile;
    /**
     * Stays 0 unless the lease status is PENDING_RENEWAL. It is handed to the calendar on every
     * month selection.
     */
    private long leaseRenewalDate;
    private String leaseId;

    /**
     * Set when the picker opens and cleared in onDateSet, so repeat onDateSet calls for one
     * opening are ignored.
     */
    private boolean dateOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.lease_renewal);
        }

        // Clears any previously chosen lease event before this screen picks a new one.
        getApp().setSelectedLease(null);

        profile = getApp().getProfile();
        selectedDate = getIntent().getLongExtra(SELECTED_DATE, -1);
        leaseId = profile.leaseId;
        // leaseStatusId is a String, and Integer.parseInt throws NumberFormatException if it is
        // not numeric.
        if(Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.PENDING_RENEWAL) {
            leaseRenewalDate = profile.renewalEndDate;
        }

        monthsData = findViewById(R.id.month_tab_spinner);
        calendarView = findViewById(R.id.custom_calendar);
        calendarView.setLeaseTermListener(this);

        TextView unitText = findViewById(R.id.unit);
        TextView leaseStartDate = findViewById(R.id.lease_start_date);
        leaseTermText = findViewById(R.id.lease_term);

        leaseStartDate.setText(String.format(Locale.ENGLISH, "%s", Utils.getDateFromTicks(profile.renewalStartDate, true)));
        selectedLeaseStartDate = profile.renewalStartDate;
        // Only month-to-month leases get the tappable start date with an arrow. Other statuses
        // keep the read-only text set just above.
        if(Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.MTM) {
            leaseStartDate.setText(Utils.getDateFromTicks(profile.renewalStartDate));
            leaseStartDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_arrow_right, 0);
            leaseStartDate.setOnClickListener(this);
        }

        unitText.setText(String.format(Locale.ENGLISH, "%s", profile.unitDetails));
        getLeaseCalendarData();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_lease_renewal_calendar;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    /**
     * Turns selectedDate ticks into a string and parses it as MM/dd/yyyy. If parsing throws,
     * parsedDate keeps the current date. Calendar.MONTH is 0-based, so index 2 gives initialMonth
     * 3.
     */
    private void updateSpinner(LeaseDetails spinnerData) {

        if (selectedDate != -1) {
            String date = Utils.getDateFromTicks(selectedDate, true);
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            Date parsedDate = new Date();
            try {
                parsedDate = formatter.parse(date);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsedDate);
            initialDay = calendar.get(Calendar.DATE);
            initialMonth = calendar.get(Calendar.MONTH) + 1;
            initialYear = calendar.get(Calendar.YEAR);
        }

        // Must run after initialMonth is set, because the filter keeps the preselected month by
        // that value.
        removeBlankMonths(spinnerData);
        adapter = new LeaseCalenderMonthAdapter(this, spinnerData.tabData);

        monthsData.setAdapter(adapter);
        monthsData.setOnItemSelectedListener(this);
        // When the preselected month is not found (-1), the first month is selected. setSelection
        // then triggers onItemSelected.
        int position = adapter.getSelectedDatePosition(initialMonth, initialYear);

        if (position != -1) {
            monthsData.setSelection(position);
        } else {
            monthsData.setSelection(0);
        }
        // Next becomes clickable only after the calendar data has loaded.
        findViewById(R.id.lease_next).setOnClickListener(this);
    }

    /**
     * Keeps months with valid days plus the preselected month even when it has none, matching on
     * month only, not year. For example, with initialMonth 3 and validDays of 0, 10 and 0 for
     * months 3, 4 and 5, months 3 and 4 remain. tabData is replaced on the passed object.
     */
    private void removeBlankMonths(LeaseDetails details) {
        ArrayList<MonthDetails> filteredMonths = new ArrayList<>();
        for(MonthDetails month : details.tabData) {
            if(month.validDays > 0 || initialMonth == month.month) {
                filteredMonths.add(month);
            }
        }
        details.tabData = filteredMonths;
    }

    private void getLeaseCalendarData() {
        // The dialog is indeterminate and not cancelable, so the user waits until the response or
        // the failure.
        pd = ProgressDialog.show(this, "", getString(R.string
                .loading), true, false);
        APIUtils.getAPIService().getLeaseCalendar(String.format("bearer %s",
                PrefManager.getString(this,
                        "TOKEN", "")), leaseId, selectedLeaseStartDate).enqueue(new Callback<LeaseCalenderResult>() {
            @Override
            public void onResponse(Call<LeaseCalenderResult> call, Response<LeaseCalenderResult>
                    response) {
                cancelProgress();
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        LeaseCalenderResult result = response.body();
                        updateSpinner(result.data);
                    }
                } else {
                    if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<APIError>() {
                        }.getType();
                        try {
                            APIError apiError =
                                    gson.fromJson(response.errorBody().charStream(), type);
                            if (apiError != null) {
                                longToast(apiError.Message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shortToast(R.string.error);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<LeaseCalenderResult> call, Throwable t) {
                // A network failure only dismisses the dialog, and the spinner keeps its previous
                // contents.
                cancelProgress();
            }
        });
    }

    private void cancelProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        MonthDetails month = adapter.getItem(position);
        // After the first selection, choosing the kept-but-empty preselected month is refused. The
        // previous position is restored and initialDay is taken from the calendar's current event,
        // when a day is selected.
        if (checkSelection && initialMonth == month.month && month.validDays <= 0) {
            // This reselection calls onItemSelected again for the old month. The day captured
            // below is then reselected there, because initialMonth still matches that month.
            monthsData.setSelection(selectedMonthPosition);
            if (calendarView.getSelectedEvent() != null) {
                initialDay = calendarView.getSelectedEvent().monthDay;
            }
            Toast.makeText(this, R.string.month_selection_fail, Toast.LENGTH_LONG).show();
            return;
        }
        // A preselected day is applied only to its own month and only when the calendar reports it
        // available. Otherwise any selection is cleared with -1.
        if (initialDay > 0 && initialMonth == month.month) {
            if (calendarView.isDayAvailable(initialDay, month)) {
                calendarView.setDaySelectedInCalendar(initialDay);
            } else {
                calendarView.setDaySelectedInCalendar(-1);
            }
        } else {
            calendarView.setDaySelectedInCalendar(-1);
        }

        // The renewal date and the day are set before setSelectedMonth applies the new month.
        calendarView.setUserRenewalDay(leaseRenewalDate);
        // Clearing here means the preselected day is used once, and later month changes start with
        // no day.
        if (initialDay > 0) {
            initialDay = -1;
        }
        calendarView.setSelectedMonth(month);
        // The term text is left unchanged when no event is selected.
        if (calendarView.getSelectedEvent() != null) {
            leaseTermText.setText(String.format(Locale.ENGLISH, "%d",
                    calendarView.getSelectedEvent().leaseTermInMonths));
        }
        checkSelection = true;
        selectedMonthPosition = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the chosen start in ticks as LEASE_START and finishes, so going back does not return
     * here.
     */
    private void showLeaseDetailsScreen() {
        Intent intent = new Intent(this, LeaseDetailsActivity.class);
        intent.putExtra("LEASE_START", selectedLeaseStartDate);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes RESULT_OK to this activity's caller and closes when the matching request
        // succeeds.
        if (requestCode == LEASE_DETAILS_REQUEST && resultCode == RESULT_OK) {
            YLog.d("Result", "Achieved");
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.lease_start_date) {
            showDatePicker();
        } else if(view.getId() == R.id.lease_next) {
            // The selected event may be null when no day is chosen, and it is stored as is.
            getApp().setSelectedLease(calendarView.getSelectedEvent());
            showLeaseDetailsScreen();
        }
    }

    @Override
    public void updateLeaseTerm() {
        // A null event or a term of zero or less keeps the previous term text.
        if (calendarView.getSelectedEvent() != null && calendarView.getSelectedEvent().leaseTermInMonths > 0) {
            leaseTermText.setText(String.format(Locale.ENGLISH, "%d",
                    calendarView.getSelectedEvent().leaseTermInMonths));
        }
    }

    /**
     * The picker opens at today's date, bounded from the profile's renewal start to the first day
     * of the following month.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        dateOpened = true;

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                if(!dateOpened) {
                    return;
                }
                Calendar pickedDate = Calendar.getInstance();
                // Clearing to epoch zeroes the milliseconds, which set() below does not touch. The
                // UTC zone makes the result midnight UTC of the picked day.
                pickedDate.setTimeInMillis(0);
                pickedDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                pickedDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

                // The new start is converted to ticks and then sent by the calendar reload below.
                selectedLeaseStartDate = Utils.getTicksFromMilli(pickedDate.getTime().getTime());
                TextView leaseStartDate = findViewById(R.id.lease_start_date);

                leaseStartDate.setText(Utils.getDateFromTicks(selectedLeaseStartDate));

                dateOpened = false;

                getLeaseCalendarData();
            }
        }, year, month, dayOfMonth);

        Date renewStartDate = Utils.getDate(profile.renewalStartDate);
        Calendar tempStartDate = Calendar.getInstance();
        tempStartDate.setTime(renewStartDate);
        Date selectedStartDate = tempStartDate.getTime();

        datePickerDialog.getDatePicker().setMinDate(selectedStartDate.getTime());

        tempStartDate.add(Calendar.MONTH, 1);
        // For the today-based calendar, getActualMinimum(DATE) is 1, so the maximum is the first
        // day of the month after the renewal start.
        tempStartDate.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        Date selectedEndDate = tempStartDate.getTime();

        datePickerDialog.getDatePicker().setMaxDate(selectedEndDate.getTime());
        datePickerDialog.show();
    }
}
