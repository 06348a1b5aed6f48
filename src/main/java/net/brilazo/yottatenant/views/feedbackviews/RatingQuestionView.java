/*
 * Shows a rating bar for a question and keeps the chosen star count as text in a single
 * PossibleAnswer. The stored value is read from the first possible answer when the view is built.
 * Each user change rewrites that answer and replaces question.possibleAnswers with this view's
 * one-element answers list. Non-editable questions get a disabled bar with no listener.
 */
package net.brilazo.yottatenant.views.feedbackviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatRatingBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.feedback.PossibleAnswer;
import net.brilazo.yottatenant.model.feedback.TemplateQuestion;

public class RatingQuestionView extends BaseQuestionView implements RatingBar.OnRatingBarChangeListener {

    /**
     * Reused list that becomes question.possibleAnswers after the first rating; it is cleared and
     * refilled on each change.
     */
    private ArrayList<PossibleAnswer> answers;
    private AppCompatRatingBar rating;

    public RatingQuestionView(Context context) {
        super(context);
        answers = new ArrayList<>();
        init();
    }

    public RatingQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        answers = new ArrayList<>();
        init();
    }

    public RatingQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        answers = new ArrayList<>();
        init();
    }

    public RatingQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        answers = new ArrayList<>();
        init();
    }

    public RatingQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        answers = new ArrayList<>();
        init();
    }

    public void init() {
        // The context and XML constructors give no question, so the view stays empty.
        if (question == null) return;
        LinearLayout ratingQuestionView = (LinearLayout) inflate(mContext, R.layout.question_rating, this);
        rating = (AppCompatRatingBar) ratingQuestionView.findViewById(R.id.wo_scale_answer);
        setQuestionString(ratingQuestionView);
        // Caps progress at 5, the scale that setRatingProgress writes the stored number into.
        rating.setMax(5);
        setRatingProgress();
        if (question.isEditable) {
            rating.setOnRatingBarChangeListener(this);
        } else {
            rating.setEnabled(false);
        }
    }

    private void setRatingProgress() {
        // Stays 0 when there is no possible answer or its text is empty; non-numeric text makes
        // parseInt throw.
        int answer = 0;
        List<PossibleAnswer> possibleAnswers = question.possibleAnswers;
        if (possibleAnswers != null && possibleAnswers.size() > 0) {
            String ans = possibleAnswers.get(0).answer;
            if (ans != null && ans.length() > 0) {
                answer = Integer.parseInt(ans);
            }
        }
        rating.setProgress(answer);
    }

    private void addAnswerToQuestion(int rating) {
        PossibleAnswer answer;
        if (question.possibleAnswers == null || question.possibleAnswers.size() <= 0) {
            answer = new PossibleAnswer();
        } else {
            answer = question.possibleAnswers.get(0);
        }
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so parseInt can read
        // them back; for example, 4 becomes "4".
        answer.answer = String.format(Locale.ENGLISH, "%d", rating);
        answers.clear();
        answers.add(answer);
        answer.value = true;
        question.isAnswered = true;
        // From here on the question's list is this view's answers list, holding only the one
        // answer.
        question.possibleAnswers = answers;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Programmatic changes, such as the setRating call below, report fromUser false and are
        // ignored, so they do not write an answer twice.
        if (fromUser) {
            // A rating of zero is raised to the minimum of one star
            if (rating == 0) {
                // (int) 0 + 1 moves the bar to one star, so the display matches the stored value
                // of 1.
                this.rating.setRating(((int) rating) + 1);
                addAnswerToQuestion(1);
            } else {
                addAnswerToQuestion(((int) rating));
            }
        }
    }
}
