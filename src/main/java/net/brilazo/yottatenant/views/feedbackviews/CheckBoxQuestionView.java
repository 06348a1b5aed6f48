/*
 * Renders a question as a list of check boxes, one per PossibleAnswer, and writes each toggle
 * straight back into that answer. Every constructor runs init, which inflates the layout into this
 * view, fills the shared header, then builds the boxes. Each box carries its PossibleAnswer as its
 * tag, which is how onCheckedChanged finds the answer to update.
 */
package net.brilazo.yottatenant.views.feedbackviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.feedback.PossibleAnswer;
import net.brilazo.yottatenant.model.feedback.TemplateQuestion;

public class CheckBoxQuestionView extends BaseQuestionView implements CompoundButton.OnCheckedChangeListener {

    private LinearLayout checkboxQuestionView, possibleAnswersHolder;
    private LayoutInflater inflater;

    public CheckBoxQuestionView(Context context) {
        super(context);
        init();
    }

    public CheckBoxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckBoxQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CheckBoxQuestionView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public CheckBoxQuestionView(Context c, TemplateQuestion templateQuestion) {
        super(c, templateQuestion);
        init();
    }

    public void init() {
        inflater = LayoutInflater.from(mContext);
        // Inflating with this as root attaches the layout and returns this view itself, so
        // checkboxQuestionView is this LinearLayout.
        checkboxQuestionView = (LinearLayout) inflate(mContext, R.layout.question_checkbox, this);
        possibleAnswersHolder = checkboxQuestionView.findViewById(R.id.wo_checkbox_question_options);
        setQuestionString(checkboxQuestionView);
        setCheckBoxPossibleAnswers();
    }

    private void setCheckBoxPossibleAnswers() {
        for (PossibleAnswer p : question.possibleAnswers) {
            CheckBox cb = (CheckBox) inflater.inflate(R.layout.check_box, possibleAnswersHolder, false);
            cb.setText(p.possibleAnswerName);
            // The stored value is applied before the listener is attached, so restoring it does
            // not fire onCheckedChanged or change isAnswered. A box for a non-editable question is
            // disabled and gets no listener.
            cb.setChecked(p.value);
            if (question.isEditable)
                cb.setOnCheckedChangeListener(this);
            else
                cb.setEnabled(false);
            cb.setTag(p);
            possibleAnswersHolder.addView(cb);
        }
    }

    /**
     * The question counts as answered while at least one box is checked.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        PossibleAnswer answer = (PossibleAnswer) compoundButton.getTag();
        answer.value = isChecked;
        // isAnswered is recomputed from all answers, not just the toggled one: with A checked and
        // B unchecked, unchecking A leaves no true value, so isAnswered ends false.
        question.isAnswered = false;
        for (PossibleAnswer p : question.possibleAnswers) {
            if (p.value) question.isAnswered = true;
        }
    }
}
