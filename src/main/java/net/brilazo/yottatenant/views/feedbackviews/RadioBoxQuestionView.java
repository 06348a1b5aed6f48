package net.brilazo.yottatenant.views.feedbackviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.feedback.PossibleAnswer;
import net.brilazo.yottatenant.model.feedback.TemplateQuestion;

/**
 * Single-choice question shown as a radio group with one button per possible answer. The checked
 * button is written back into the question.
 */
public class RadioBoxQuestionView extends BaseQuestionView implements RadioGroup.OnCheckedChangeListener {
    private LayoutInflater inflater;
    private LinearLayout checkboxQuestionView;
    private RadioGroup possibleAnswersHolder;

    public RadioBoxQuestionView(Context context) {
        super(context);
        init();
    }

    public RadioBoxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadioBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RadioBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public RadioBoxQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    public void init() {
        inflater = LayoutInflater.from(mContext);
        checkboxQuestionView = (LinearLayout) inflate(mContext, R.layout.question_radiobutton, this);
        possibleAnswersHolder = (RadioGroup) checkboxQuestionView.findViewById(R.id.wo_radio_question_options);
        setQuestionString(checkboxQuestionView);
        setRadioButtonPossibleAnswers();
    }

    private void setRadioButtonPossibleAnswers() {
        RadioButton poosibleAnswer;
        // Button ids start at 1000 and rise by one per answer, so the third answer gets id 1002.
        // selectedAnswerPositon holds such an id, not a list index.
        int possibleAnswerPosition = 1000;
        for (PossibleAnswer post : question.possibleAnswers) {
            poosibleAnswer = (RadioButton) inflater.inflate(R.layout.radio_button, possibleAnswersHolder, false);
            poosibleAnswer.setText(post.possibleAnswerName);
            poosibleAnswer.setId(possibleAnswerPosition);
            // The tag carries the PossibleAnswer, so onCheckedChanged can map the checked button
            // back to its model entry.
            poosibleAnswer.setTag(post);
            poosibleAnswer.setChecked(post.value);
            possibleAnswerPosition++;
            if (!question.isEditable) {
                poosibleAnswer.setEnabled(false);
            }
            possibleAnswersHolder.addView(poosibleAnswer);
        }
        // The saved id is checked only when a button with that id exists. Otherwise nothing beyond
        // the value flags is preselected.
        if (possibleAnswersHolder.findViewById(question.selectedAnswerPositon) != null) {
            possibleAnswersHolder.check(question.selectedAnswerPositon);
        }
        // The listener is attached after the initial check, so restoring the saved choice does not
        // write back into the question.
        if (isEditable) {
            possibleAnswersHolder.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton button = ((RadioButton) group.findViewById(checkedId));
        question.selectedAnswerPositon = checkedId;
        question.answer = button != null ? button.getText().toString() : "";
        PossibleAnswer post = (PossibleAnswer) button.getTag();
        // Only answers sharing the checked button's id keep value true, and all others are
        // cleared.
        for (PossibleAnswer possbleAnswer : question.possibleAnswers) {
            possbleAnswer.value = post.managementFeedbackPossibleAnswerId == possbleAnswer.managementFeedbackPossibleAnswerId;
            question.isAnswered = true;
        }
    }
}
