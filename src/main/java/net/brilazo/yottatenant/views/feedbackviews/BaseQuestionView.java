/*
 * Shared base for the feedback question views: it holds the TemplateQuestion a subclass renders
 * and fills in the common header of the subclass's layout. A subclass inflates its own layout,
 * then passes it to setQuestionString. That call sets the question text, shows the required marker
 * and, when the question has help text, attaches the help Snackbar to the question text.
 */
package net.brilazo.yottatenant.views.feedbackviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.feedback.TemplateQuestion;

public abstract class BaseQuestionView extends LinearLayout {

    protected TemplateQuestion question;
    protected TextView questionTxt;
    protected boolean isEditable = true;
    protected Context mContext;
    /**
     * Shows the help text in a Snackbar that stays until closed. The id check limits the listener
     * to the question text, so the same listener can serve as the close action without opening
     * another Snackbar.
     */
    private View.OnClickListener helpTextListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.wo_question) {
                Snackbar.make(v, question.helpText, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.close,
                                helpTextListener).show();
            }
        }
    };

    public BaseQuestionView(Context context) {
        super(context);
    }

    public BaseQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseQuestionView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public BaseQuestionView(Context c, TemplateQuestion templateQuestion) {
        super(c);
        this.question = templateQuestion;
        this.mContext = c;
    }

    public TemplateQuestion getQuestion() {
        return question;
    }

    /**
     * Needs question to be set first. If the layout has no wo_question view, none of the header is
     * filled, including the required marker.
     */
    protected void setQuestionString(LinearLayout view) {

        questionTxt = view.findViewById(R.id.wo_question);
        if (questionTxt != null) {
            questionTxt.setText(question.questionName);
            questionTxt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            if (question.isRequired)
                view.findViewById(R.id.question_isrequired_icon).setVisibility(VISIBLE);
            setQuestionHelpText(questionTxt);
        }
    }

    /**
     * Adds the tap handler and a leading help icon only when helpText is non-empty; otherwise the
     * question text stays plain.
     */
    protected void setQuestionHelpText(TextView txt) {
        if (!TextUtils.isEmpty(question.helpText)) {
            txt.setOnClickListener(helpTextListener);
            txt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_question_help, 0, 0, 0);
        }
    }

}
