/*
 * Renders a feedback question as a radio group with one inflated button per possible answer, and
 * writes the user's choice back into the shared question object. init inflates the layout, binds
 * the question text through the base class, then builds the buttons. The change listener is
 * attached only after the stored selection is checked, so restoring it does not run the
 * write-back. Each button carries its PossibleAnswer as a tag, which onCheckedChanged reads to
 * flag the answers whose id matches.
 */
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

public class RadioBoxQuestionView extends BaseQuestionView implements RadioGroup.OnCheckedChangeListener {
    private LayoutInflater inflater;
    private LinearLayout radioQuestionView;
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
        radioQuestionView = (LinearLayout) inflate(mContext, R.layout.question_radiobutton, this);
        possibleAnswersHolder = (RadioGroup) radioQuestionView.findViewById(R.id.wo_radio_question_options);
        setQuestionString(radioQuestionView);
        setRadioButtonPossibleAnswers();
    }

    private void setRadioButtonPossibleAnswers() {
        RadioButton answerButton;
        // Button ids start at 1000 and rise by one per answer in list order, so the third answer
        // gets id 1002; selectedAnswerPositon holds such an id, not a list index.
        int possibleAnswerPosition = 1000;
        for (PossibleAnswer possibleAnswer : question.possibleAnswers) {
            // Inflated with attachToRoot false so the button gets RadioGroup layout params, while
            // addView below does the attaching.
            answerButton = (RadioButton) inflater.inflate(R.layout.radio_button, possibleAnswersHolder, false);
            answerButton.setText(possibleAnswer.possibleAnswerName);
            answerButton.setId(possibleAnswerPosition);
            answerButton.setTag(possibleAnswer);
            answerButton.setChecked(possibleAnswer.value);
            possibleAnswerPosition++;
            if (!question.isEditable) {
                answerButton.setEnabled(false);
            }
            possibleAnswersHolder.addView(answerButton);
        }
        // The stored id is checked only if a button with it exists; for example, a stored 1005
        // with three answers (ids 1000 to 1002) leaves nothing checked.
        if (possibleAnswersHolder.findViewById(question.selectedAnswerPositon) != null) {
            possibleAnswersHolder.check(question.selectedAnswerPositon);
        }
        if (isEditable) {
            possibleAnswersHolder.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton button = ((RadioButton) group.findViewById(checkedId));
        // Stores the 1000-based view id, the same numbering used when the buttons were built.
        question.selectedAnswerPositon = checkedId;
        question.answer = button != null ? button.getText().toString() : "";
        PossibleAnswer checkedAnswer = (PossibleAnswer) button.getTag();
        for (PossibleAnswer possibleAnswer : question.possibleAnswers) {
            // Ids are compared rather than object identity, so every answer sharing the chosen id
            // is flagged and all others are cleared.
            possibleAnswer.value = checkedAnswer.managementFeedbackPossibleAnswerId == possibleAnswer.managementFeedbackPossibleAnswerId;
            question.isAnswered = true;
        }
    }
}
