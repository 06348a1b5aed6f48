/*
 * Lets the user pick a time of day for a question through a 24-hour TimePickerDialog and shows the
 * stored time as separate hour and minute labels. The picker opens at the last time set, starting
 * from the current clock time. Each confirmed pick writes "H:M" into the first possible answer and
 * replaces question.possibleAnswers with this view's list. The labels are refreshed from that
 * stored answer rather than from the picked fields, so they show what was saved.
 */
package net.brilazo.yottatenant.views.feedbackviews;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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

public class TimeQuestionView extends BaseQuestionView implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    private LinearLayout timeQuestion, timeContainer;
    private ImageView updateTime;
    TextView hoursText, minutesText;
    /**
     * Hour (0 to 23) and minute that the picker opens on; init seeds them with the current time
     * and onTimeSet overwrites them.
     */
    int mHours, mMinutes;
    private ArrayList<PossibleAnswer>answers = new ArrayList<>();

    public TimeQuestionView(Context context) {
        super(context);
        init();
    }

    public TimeQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TimeQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    public void init() {
        timeQuestion = (LinearLayout) inflate(mContext, R.layout.question_time, this);
        Calendar cal = Calendar.getInstance();
        mHours = cal.get(Calendar.HOUR_OF_DAY);
        mMinutes = cal.get(Calendar.MINUTE);

        timeContainer = (LinearLayout) timeQuestion.findViewById(R.id.timeContainer);
        hoursText = (TextView) timeContainer.findViewById(R.id.hours_text);
        minutesText = (TextView) timeContainer.findViewById(R.id.minutes_text);
        updateTime = (ImageView) timeContainer.findViewById(R.id.update_time);
        // When the question is not editable, the icon is disabled and gets no click listener, so
        // the picker cannot open.
        if (question.isEditable) {
            updateTime.setOnClickListener(this);
        }else{
            updateTime.setEnabled(false);
        }
        setQuestionString(timeQuestion);
        updateTimeText();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_time) {
            showTimePickerDialog();
        }
    }

    private void showTimePickerDialog() {
        // true requests 24-hour mode, matching the HH:mm parsing in updateTimeText.
        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, this, mHours, mMinutes, true);
        timePickerDialog.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.mHours = hourOfDay;
        this.mMinutes = minute;
        // The answer is written before the labels refresh, because updateTimeText reads the stored
        // answer.
        addAnswerToQuestion();
        updateTimeText();
    }

    private void updateTimeText() {
        if (question.possibleAnswers.size() > 0) {
            PossibleAnswer ans = question.possibleAnswers.get(0);
            // Only a non-empty stored answer updates the labels; otherwise they keep their current
            // text.
            if (ans != null && ans.answer.length() > 0) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                Date d = new Date();
                try {
                    // If parsing fails, d keeps the current date and time, so the labels show the
                    // time now.
                    d = simpleDateFormat.parse(ans.answer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                // Plain %d drops leading zeros, so 09:05 shows as 9 and 5.
                hoursText.setText(String.format("%d", cal.get(Calendar.HOUR_OF_DAY)));
                minutesText.setText(String.format("%d", cal.get(Calendar.MINUTE)));
            }
        }
    }

    private void addAnswerToQuestion() {
        PossibleAnswer answer;
        if (question.possibleAnswers == null || question.possibleAnswers.size() <= 0) {
            answer = new PossibleAnswer();
        } else {
            answer = question.possibleAnswers.get(0);
        }
        // question.possibleAnswers may be this same list, so clear it only after reading the existing answer
        answers.clear();
        // There is no zero padding, so 9:05 is stored as "9:5", which the HH:mm parse in
        // updateTimeText still reads back as 9 and 5.
        answer.answer = String.format("%d:%d", mHours, mMinutes);
        answers.add(answer);
        answer.value = true;
        question.isAnswered = true;
        question.possibleAnswers = answers;
    }
}
