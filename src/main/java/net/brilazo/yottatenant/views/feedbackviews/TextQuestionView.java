/*
 * Edits a free-text question answer in a field wrapped by a TextInputLayout. The existing answer
 * and hint are shown when the view is built. Typing clears any error shown on the container, and
 * the text is committed to the question only when the field loses focus. Committing stores the
 * text in the first possible answer, replaces question.possibleAnswers with this view's
 * one-element list, and sets isAnswered from whether the text is empty.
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

public class TextQuestionView extends BaseQuestionView implements View.OnFocusChangeListener {

    private LinearLayout mainHolder;
    private EditText answerTxt;
    private TextInputLayout textContainer;
    private ArrayList<PossibleAnswer> answers;
    /**
     * Only afterTextChanged acts: any edit removes a previously shown error, so it does not linger
     * while the user corrects the input.
     */
    private TextWatcher answerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (textContainer != null) {
                textContainer.setError(null);
            }
        }
    };


    public TextQuestionView(Context context) {
        super(context);
        answers = new ArrayList<>();
        init();
    }

    public TextQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        answers = new ArrayList<>();
        init();
    }

    public TextQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        answers = new ArrayList<>();
        init();
    }

    public TextQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        answers = new ArrayList<>();
        init();
    }

    public void init() {
        mainHolder = (LinearLayout) inflate(mContext, R.layout.question_text, this);
        textContainer = (TextInputLayout) mainHolder.findViewById(R.id.wo_text_container);
        answerTxt = (EditText) mainHolder.findViewById(R.id.wo_text_answer);
        // Error display is switched on here so setErrorText can show a message later; it starts
        // cleared.
        textContainer.setErrorEnabled(true);
        textContainer.setError(null);
        answerTxt.setText(question.answer);
        // The hint is applied only when the question supplies a non-empty one, so the layout's own
        // hint stays otherwise.
        if (!TextUtils.isEmpty(question.hint)) {
            answerTxt.setHint(question.hint);
        }
        if (question.isEditable) {
            answerTxt.setOnFocusChangeListener(this);
            answerTxt.addTextChangedListener(answerWatcher);
        } else {
            answerTxt.setEnabled(false);
        }

        // A pre-filled answer counts as answered before the user touches the field.
        if (!TextUtils.isEmpty(question.answer)) {
            question.isAnswered = true;
        }

        setQuestionString(mainHolder);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus commits; an empty field clears isAnswered, and the empty text is still
        // stored.
        if (!hasFocus) {
            String answer = answerTxt.getText().toString();
            if (!TextUtils.isEmpty(answer)) {
                addAnswerToQuestion(answer);
            } else {
                question.isAnswered = false;
                addAnswerToQuestion(answer);
            }
        }
    }

    private void addAnswerToQuestion(String text) {
        PossibleAnswer answer;
        if (question.possibleAnswers == null || question.possibleAnswers.size() <= 0) {
            answer = new PossibleAnswer();
        } else {
            answer = question.possibleAnswers.get(0);
        }
        answer.answer = text;
        // The value flag is set even for empty text; emptiness is carried by isAnswered below.
        answer.value = true;
        answers.clear();
        answers.add(answer);
        if (!TextUtils.isEmpty(text)) {
            question.isAnswered = true;
        }else{
            question.isAnswered = false;
        }
        // From here on the question's list is this view's answers list, holding only the one
        // answer.
        question.possibleAnswers = answers;
    }

    private void setErrorText() {
        // customErrorText wins when it is set; otherwise the message is built from two string
        // resources around the question name, joined by single spaces.
        String error = question.customErrorText != null ? question.customErrorText : String.format("%s %s %s", mContext.getResources().getString(R.string.data_provided), question.questionName, mContext.getResources().getString(R.string.not_valid));
        textContainer.setError(error);
    }
}
