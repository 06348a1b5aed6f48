/*
 * Presents a question's possible answers in a drop-down and keeps the answer flags in step with
 * the chosen item. The adapter is built directly over question.possibleAnswers, so spinner
 * positions equal list indexes, which onItemSelected relies on. The initial selection is the
 * answer whose value flag is set. On selection, the question's text answer becomes the item's name
 * and the flag is set only on answers with the same id.
 */
package net.brilazo.yottatenant.views.feedbackviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.feedback.PossibleAnswer;
import net.brilazo.yottatenant.model.feedback.TemplateQuestion;

public class SpinnerQuestion extends BaseQuestionView implements AdapterView.OnItemSelectedListener {
    private LinearLayout spinnerQuestionView;
    private Spinner spinner;
    private ArrayAdapter<PossibleAnswer> adapter;

    public SpinnerQuestion(Context context) {
        super(context);
        init();
    }

    public SpinnerQuestion(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpinnerQuestion(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SpinnerQuestion(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    public SpinnerQuestion(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    public void init() {
        spinnerQuestionView = (LinearLayout) inflate(mContext, R.layout.question_spinner, this);
        spinner = (Spinner) spinnerQuestionView.findViewById(R.id.wo_dropdown_options);
        setQuestionString(spinnerQuestionView);
        setSpinnerPossibleAnswers(mContext);
    }

    private void setSpinnerPossibleAnswers(Context context) {
        // ArrayAdapter renders each PossibleAnswer through its toString() in a simple_list_item_1
        // row.
        adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, question.possibleAnswers);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(findSelectedAnswer(question.possibleAnswers)));

        // Non-editable questions get a disabled spinner and no listener, so their flags are never
        // rewritten here.
        if (question.isEditable) {
            spinner.setOnItemSelectedListener(this);
        } else {
            spinner.setEnabled(false);
        }
    }

    private PossibleAnswer findSelectedAnswer(List<PossibleAnswer> possibleAnswers) {
        PossibleAnswer selected = null;
        // Scans the whole list, so if several answers are flagged the last one wins; with none
        // flagged it returns null.
        for (int i = 0; i < possibleAnswers.size(); i++) {
            if (possibleAnswers.get(i).value) {
                selected = possibleAnswers.get(i);
            }
        }
        return selected;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes straight into the same list the adapter wraps.
        PossibleAnswer answer = question.possibleAnswers.get(position);
        int answerId = answer.managementFeedbackPossibleAnswerId;
        question.answer = answer.possibleAnswerName;
        for (PossibleAnswer possibleAnswer : question.possibleAnswers) {
            // Ids are compared, so every answer sharing the chosen id is flagged and all others
            // are cleared.
            possibleAnswer.value = answerId == possibleAnswer.managementFeedbackPossibleAnswerId;
            question.isAnswered = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
