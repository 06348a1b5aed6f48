/*
 * Maps a question's scaleFromValue to scaleToValue range onto a SeekBar whose progress starts at
 * 0, shifting by scaleFromValue in both directions. Stored answers are read from the first
 * possible answer as absolute numbers and converted to offsets for the bar. Every progress change
 * converts back, updates the "Scale: x/y" label and rewrites that answer. The written answer
 * replaces question.possibleAnswers with this view's one-element list.
 */
package net.brilazo.yottatenant.views.feedbackviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.feedback.PossibleAnswer;
import net.brilazo.yottatenant.model.feedback.TemplateQuestion;

public class ScaleQuestionView extends BaseQuestionView implements SeekBar.OnSeekBarChangeListener {

    /**
     * Its progress is an offset from scaleFromValue, not the absolute scale value.
     */
    private SeekBar scaleBar;
    private ArrayList<PossibleAnswer> answers;
    private TextView ratingText;
    private LinearLayout scaleQuestionView;
    private LayoutInflater inflater;

    public ScaleQuestionView(Context context) {
        super(context);
        answers = new ArrayList<>();
        init();
    }

    public ScaleQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        answers = new ArrayList<>();
        init();
    }

    public ScaleQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        answers = new ArrayList<>();
        init();
    }

    public ScaleQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        answers = new ArrayList<>();
        init();
    }

    public ScaleQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        answers = new ArrayList<>();
        init();
    }

    public void init() {
        // The context and XML constructors give no question, so the view stays empty.
        if (question == null) return;
        scaleQuestionView = (LinearLayout) inflate(mContext, R.layout.question_scale, this);
        scaleBar = (SeekBar) scaleQuestionView.findViewById(R.id.wo_scale_answer);
        ratingText = (TextView) scaleQuestionView.findViewById(R.id.rating_text);
        setQuestionString(scaleQuestionView);
        setScaleProgress();
        // Progress spans the width of the range; with from 1 and to 10 the max is 9, and progress
        // 9 maps back to 10.
        scaleBar.setMax(question.scaleToValue - question.scaleFromValue);
        if (question.isEditable) {
            // Attached after setScaleProgress has run, so the initial setProgress does not write
            // an answer.
            scaleBar.setOnSeekBarChangeListener(this);
        } else {
            scaleBar.setEnabled(false);
        }
    }

    private void setScaleProgress() {
        int answer = 0;
        List<PossibleAnswer> possibleAnswers = question.possibleAnswers;
        if (possibleAnswers != null && possibleAnswers.size() > 0) {
            String ans = possibleAnswers.get(0).answer;
            if (ans != null && ans.length() > 0) {
                // The stored answer is absolute, the progress an offset from scaleFromValue.
                answer = Integer.parseInt(ans) - question.scaleFromValue;
            }
        }
        // A stored "7" with scaleFromValue 3 gives offset 4 here; the label is set from the same
        // offset, so it shows 7.
        scaleBar.setProgress(answer);
        setScaling(answer);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so the label and stored answer follow any progress change once
        // the listener is attached.
        setScaling(progress);
        addAnswerToQuestion(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setScaling(int progress) {
        // Shows the absolute value over the upper bound; progress 4 with range 3 to 10 reads
        // "Scale: 7/10".
        ratingText.setText(String.format("Scale: %d/%d", progress + question.scaleFromValue, question.scaleToValue));
    }

    private void addAnswerToQuestion(int progress) {
        PossibleAnswer answer;
        if (question.possibleAnswers == null || question.possibleAnswers.size() <= 0) {
            answer = new PossibleAnswer();
        } else {
            answer = question.possibleAnswers.get(0);
        }
        // Stores the absolute value, the form that setScaleProgress parses back.
        answer.answer = String.format("%d", progress + question.scaleFromValue);
        answers.clear();
        answers.add(answer);
        answer.value = true;
        question.isAnswered = true;
        question.possibleAnswers = answers;
    }
}
