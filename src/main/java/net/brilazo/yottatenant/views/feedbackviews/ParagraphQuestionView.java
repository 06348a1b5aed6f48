/*
 * A free-text question: an EditText inside a TextInputLayout whose content is stored as the first
 * PossibleAnswer when the field loses focus. init fills the shared header and pre-fills any saved
 * answer and hint. For an editable question it also attaches the focus listener that saves and a
 * watcher that clears any shown error on each edit.
 */
package net.brilazo.yottatenant.views.feedbackviews;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.feedback.PossibleAnswer;
import net.brilazo.yottatenant.model.feedback.TemplateQuestion;

public class ParagraphQuestionView extends BaseQuestionView implements View.OnFocusChangeListener {

    private EditText answerTxt;
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();
    private LinearLayout mainHolder;
    private TextInputLayout textContainer;
    private TextWatcher answerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Clears the container's error after every edit, so a message disappears as soon as the
        // user types.
        @Override
        public void afterTextChanged(Editable s) {
            if (textContainer != null)
                textContainer.setError(null);
        }
    };

    public ParagraphQuestionView(Context context) {
        super(context);
        init(null);
    }

    public ParagraphQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    public ParagraphQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(null);
    }

    public ParagraphQuestionView(Context c, TemplateQuestion templateQuestion) {
        super(c, templateQuestion);
        init(templateQuestion);
    }

    /**
     * Builds nothing without a question. Only the TemplateQuestion constructor supplies one and
     * sets mContext.
     */
    public void init(TemplateQuestion templateQuestion) {
        if (templateQuestion == null) return;
        mainHolder = (LinearLayout) inflate(mContext, R.layout.question_paragraph, this);
        textContainer = mainHolder.findViewById(R.id.wo_paragraph_container);
        answerTxt = (EditText) mainHolder.findViewById(R.id.wo_text_answer);
        // Turns the error area on with no message, so a later setError has room to show and the
        // watcher can clear it.
        textContainer.setErrorEnabled(true);
        textContainer.setError(null);
        if (templateQuestion.isEditable) {
            answerTxt.setOnFocusChangeListener(this);
            answerTxt.addTextChangedListener(answerWatcher);
        } else
            answerTxt.setEnabled(false);

        answerTxt.setFocusableInTouchMode(true);
        answerTxt.setFocusable(true);

        if (templateQuestion.answer != null)
            answerTxt.setText(templateQuestion.answer);

        // A saved answer marks the question answered only when it is non-empty; an empty or null
        // one leaves isAnswered as it was.
        if (!TextUtils.isEmpty(templateQuestion.answer))
            templateQuestion.isAnswered = true;

        if (!TextUtils.isEmpty(templateQuestion.hint))
            answerTxt.setHint(templateQuestion.hint);

        setQuestionString(mainHolder);
    }


    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Saves only on focus loss, not on each keystroke. Both branches call addAnswerToQuestion,
        // which sets isAnswered from the text itself.
        if (!hasFocus) {
            String text = answerTxt.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                addAnswerToQuestion(text);
            } else {
                question.isAnswered = false;
                addAnswerToQuestion(text);
            }
        }

    }

    /**
     * Stores even an empty string, with value true, but isAnswered follows the text: "ok" marks
     * the question answered, and "" marks it unanswered. The first existing PossibleAnswer is
     * reused, so its other fields are kept.
     */
    private void addAnswerToQuestion(String answer) {

        PossibleAnswer p = question.possibleAnswers != null && question.possibleAnswers.size() > 0 ? question.possibleAnswers.get(0) : new PossibleAnswer();
        p.answer = answer;
        p.value = true;

        // p was read before the clear, so it is kept even when question.possibleAnswers is already
        // this answers list.
        answers.clear();
        answers.add(p);
        if (!TextUtils.isEmpty(answer)) {
            question.isAnswered = true;
        } else {
            question.isAnswered = false;
        }
        question.possibleAnswers = answers;
    }
}
