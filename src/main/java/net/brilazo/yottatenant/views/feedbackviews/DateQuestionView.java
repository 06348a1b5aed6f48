/*
 * Lets the user pick a date, and optionally a time, for a question and stores it as the question's
 * first PossibleAnswer. Only the TemplateQuestion constructor runs init, which inflates the
 * layout, shows the year and time fields when the question asks for them, and displays the stored
 * answer. Tapping the update icon opens a DatePickerDialog; onDateSet either chains to a
 * TimePickerDialog or saves at once. Saving writes a "MM/dd/yyyy HH:mm" string, then redraws the
 * fields from it.
 */
package net.brilazo.yottatenant.views.feedbackviews;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.feedback.PossibleAnswer;
import net.brilazo.yottatenant.model.feedback.TemplateQuestion;
import net.brilazo.yottatenant.utils.Utils;

public class DateQuestionView extends BaseQuestionView implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    TextView dayText, monthText, yearText, yearTextSeperator, hoursText, minutesText;
    /**
     * The picked date and time, carried from the picker callbacks into addAnswerToQuestion; the
     * date starts at today in init, while hours and minutes start at 0.
     */
    int mDay, mMonth, mYear, mHours, mMinutes;
    /**
     * Reset to 0 each time the date picker opens and raised after the first onDateSet, so any
     * further onDateSet for that dialog is ignored.
     */
    int dialogCount = 0;
    /**
     * Reused list that replaces question.possibleAnswers on each save and holds only the one
     * current answer.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();


    public DateQuestionView(Context context) {
        super(context);
    }

    public DateQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DateQuestionView(Context c, TemplateQuestion templateQuestion) {
        super(c, templateQuestion);
        init(templateQuestion);
    }

    public void init(TemplateQuestion templateQuestion) {
        LinearLayout dateQuestionView = (LinearLayout) inflate(mContext, R.layout.question_date, this);
        LinearLayout dateContainer = (LinearLayout) dateQuestionView.findViewById(R.id.dateContainer);
        dayText = (TextView) dateContainer.findViewById(R.id.day_text);
        monthText = (TextView) dateContainer.findViewById(R.id.month_text);
        yearText = (TextView) dateContainer.findViewById(R.id.year_text);
        yearTextSeperator = (TextView) dateContainer.findViewById(R.id.year_text_seperator);
        ImageView updateDate = (ImageView) dateContainer.findViewById(R.id.update_date);

        LinearLayout timeContainer = (LinearLayout) dateContainer.findViewById(R.id.datetimeContainer);
        hoursText = (TextView) timeContainer.findViewById(R.id.hours_text);
        minutesText = (TextView) timeContainer.findViewById(R.id.minutes_text);

        // Today's date seeds the date picker; the displayed fields come from the stored answer
        // instead.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        setQuestionString(dateQuestionView);
        if (templateQuestion.isIncludeYear) {
            yearTextSeperator.setVisibility(VISIBLE);
            yearText.setVisibility(VISIBLE);
        }

        if (templateQuestion.isIncludeTime) {
            timeContainer.setVisibility(VISIBLE);
        }

        updateDateText();

        // A read-only question gets a disabled icon with no listener, so no picker can open.
        if (templateQuestion.isEditable)
            updateDate.setOnClickListener(this);
        else {
            updateDate.setClickable(false);
            updateDate.setEnabled(false);
        }

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.update_date)
            showDatePickerDialog();
    }

    private void showDatePickerDialog() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext,
                this, mYear, mMonth, mDay);
        dialogCount = 0;
        datePickerDialog.show();
    }

    private void showTimePickerDialog() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, this, mHours, mMinutes, true);
        timePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (dialogCount == 0) {
            this.mDay = dayOfMonth;
            this.mMonth = monthOfYear;
            this.mYear = year;

            // With time included, the answer is saved only once onTimeSet fires; if the time
            // picker is closed without a choice, the stored answer is unchanged.
            if (question.isIncludeTime)
                showTimePickerDialog();
            else
                saveAndUpdateAnswer();
            dialogCount++;
        }

    }

    private void saveAndUpdateAnswer() {
        addAnswerToQuestion();
        updateDateText();
    }

    /**
     * Does nothing when there is no answer. The parse pattern follows the question flags, but
     * parse reads only a leading match: a saved "03/15/2024 14:30" parsed with "MM/dd" gives March
     * 15 and ignores the rest. A null or unparseable answer throws, is caught, and today's date is
     * shown.
     */
    private void updateDateText() {
        if (question.possibleAnswers.size() > 0) {
            PossibleAnswer p = question.possibleAnswers.get(0);
            SimpleDateFormat sdfDate = question.isIncludeTime ? new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH) :
                    question.isIncludeYear ? new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH) : new SimpleDateFormat("MM/dd", Locale.ENGLISH);
            Date date;
            try {
                date = sdfDate.parse(p.answer);
            } catch (Exception e) {
                date = new Date();
                e.printStackTrace();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date != null ? date : new Date());
            dayText.setText(String.format(Locale.ENGLISH, "%d", calendar.get(Calendar.DAY_OF_MONTH)));
            // Calendar months run 0 to 11, so 1 is added before display: a stored March (2) shows
            // as month 3.
            monthText.setText(Utils.twoDigitString(calendar.get(Calendar.MONTH) + 1));

            if (question.isIncludeYear)
                yearText.setText(String.format(Locale.ENGLISH, "%d", calendar.get(Calendar.YEAR)));

            if (question.isIncludeTime) {
                hoursText.setText(String.format(Locale.ENGLISH, "%d", calendar.get(Calendar.HOUR_OF_DAY)));
                minutesText.setText(String.format(Locale.ENGLISH, "%d", calendar.get(Calendar.MINUTE)));
            }

        }
    }

    private void addAnswerToQuestion() {
        PossibleAnswer p = question.possibleAnswers != null && question.possibleAnswers.size() > 0 ? question.possibleAnswers.get(0) : null;
        // question.possibleAnswers may be this same list, so clear it only after reading the existing answer
        answers.clear();
        Calendar calendar = Calendar.getInstance();
        // Starting from epoch zero means the seconds and milliseconds, which set(...) does not
        // touch, come from there rather than from the current time.
        calendar.setTimeInMillis(0l);

        if (question.isIncludeTime)
            calendar.set(mYear, mMonth, mDay, mHours, mMinutes);
        else
            calendar.set(mYear, mMonth, mDay);

        Date date = calendar.getTime();
        // The stored string always has the full date and time pattern whatever the flags: year
        // 2024, mMonth 2, day 15, 14:30 gives "03/15/2024 14:30".
        SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
        String formattedDate = sdfDate.format(date);
        // Reusing the first existing PossibleAnswer keeps its other fields; a new one is made only
        // when the list is null or empty.
        if (p == null) {
            p = new PossibleAnswer();
        }
        p.answer = formattedDate;
        p.value = true;
        answers.add(p);
        question.isAnswered = true;

        question.possibleAnswers = answers;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Completes the date-then-time sequence started in onDateSet and saves both together.
        this.mHours = hourOfDay;
        this.mMinutes = minute;
        saveAndUpdateAnswer();
    }
}
