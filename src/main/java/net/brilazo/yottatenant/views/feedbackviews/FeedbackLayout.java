/*
 * Builds a feedback form. setFeedback takes a Feedback and appends one question view per
 * TemplateQuestion, in list order, picking the view class from the question's questionTypeId. Each
 * view receives the question object itself, so the views here that record answers change the
 * Feedback's own questions. The views are built with mContext, so init must have run outside edit
 * mode.
 */
package net.brilazo.yottatenant.views.feedbackviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import net.brilazo.yottatenant.enums.QuestionTypes;
import net.brilazo.yottatenant.model.feedback.Feedback;
import net.brilazo.yottatenant.model.feedback.TemplateQuestion;
import net.brilazo.yottatenant.utils.SaveFeedbackListener;

public class FeedbackLayout extends LinearLayout implements SaveFeedbackListener {

    private Feedback feedback;

    private LayoutInflater inflater;
    private Context mContext;

    public FeedbackLayout(Context context){
        super(context);
        init(context);
    }

    public FeedbackLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public FeedbackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        // In the layout editor preview, mContext and inflater stay null.
        if (isInEditMode()) {
            return;
        }else {
            mContext = context;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * Each call appends views for the given questions after any children already present; existing
     * children are not removed.
     */
    public void setFeedback(Feedback f){
        feedback=f;
        setFeedbackContent();
        invalidate();
    }

    private void setFeedbackContent(){
        for(TemplateQuestion question: this.feedback.questions){
            BaseQuestionView v =null;
            // Every question is made editable before its view is built, because the views read
            // isEditable while they are being constructed.
            question.isEditable=true;

            if(question.questionTypeId== QuestionTypes.TEXT.getQuestionTypeId())
                v = new TextQuestionView(mContext,question);
            else if(question.questionTypeId==QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId())
                v = new RadioBoxQuestionView(mContext,question);
            else if(question.questionTypeId==QuestionTypes.CHECK_BOXES.getQuestionTypeId())
                v= new CheckBoxQuestionView(mContext,question);
            else if(question.questionTypeId==QuestionTypes.SPINNER.getQuestionTypeId())
                v = new SpinnerQuestion(mContext,question);
            else if(question.questionTypeId==QuestionTypes.SCALE.getQuestionTypeId())
                v= new ScaleQuestionView(mContext,question);
            else if(question.questionTypeId==QuestionTypes.DATE.getQuestionTypeId())
                v = new DateQuestionView(mContext,question);
            else if(question.questionTypeId==QuestionTypes.TIME.getQuestionTypeId())
                v = new TimeQuestionView(mContext,question);
            else if(question.questionTypeId==QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId())
                v = new ParagraphQuestionView(mContext, question);
            else if(question.questionTypeId==QuestionTypes.RATING.getQuestionTypeId())
                v = new RatingQuestionView(mContext, question);

            // A questionTypeId that matches no known type yields no view, and that question is
            // skipped.
            if(v!=null)
                addView(v);
        }
    }

    @Override
    public void saveFeedback() {

    }
}
