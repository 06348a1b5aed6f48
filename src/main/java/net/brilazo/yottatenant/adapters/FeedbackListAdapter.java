/*
 * BaseAdapter over FeedbackEssentials items that fills feedback_list_item rows and reuses recycled
 * ones. Each bind resets every field, so a reused row carries nothing over from its previous item.
 * The survey type label is found by matching the item's type id against the FeedbackSurveyType
 * values.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.enums.FeedbackSurveyType;
import net.brilazo.yottatenant.model.feedback.FeedbackEssentials;
import net.brilazo.yottatenant.utils.Utils;

/**
 * Pending feedback rows: title, survey type, the work order when there is one, and closed date.
 */
public class FeedbackListAdapter extends BaseAdapter {

    private Context mContext;
    private List<FeedbackEssentials> list;

    public FeedbackListAdapter(Context context, List<FeedbackEssentials> list) {
        mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FeedbackEssentials getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is refilled rather than inflated again.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.feedback_list_item, parent, false);
        }
        FeedbackEssentials item = getItem(position);
        ((TextView) view.findViewById(R.id.feedback_item_title)).setText(item.title);

        TextView surveyType = view.findViewById(R.id.feedback_survey_type);
        // Cleared first, so a recycled row with no matching type shows nothing instead of its old
        // label.
        surveyType.setText("");
        // Matches when the type's index, written as decimal text, equals feedbackSurveyTypeId. For
        // example, index 2 matches "2" but not "02". If several match, the last one wins.
        for (FeedbackSurveyType type : FeedbackSurveyType.values()) {
            if (String.valueOf(type.getIndex()).equals(item.feedbackSurveyTypeId)) {
                surveyType.setText(type.getStringId());
            }
        }

        TextView workOrder = view.findViewById(R.id.feedback_work_order);
        TextView description = view.findViewById(R.id.feedback_work_order_description);
        // Each work order field is hidden when its value is null. Its text is still set, so a
        // reused row never keeps the previous item's text.
        workOrder.setVisibility(item.workOrderNumber != null ? View.VISIBLE : View.GONE);
        workOrder.setText(mContext.getString(R.string.wo_no) + item.workOrderNumber);
        description.setVisibility(item.workOrderDescription != null ? View.VISIBLE : View.GONE);
        description.setText(item.workOrderDescription);

        ((TextView) view.findViewById(R.id.feedback_closed_date)).setText(Utils.getFormatedDate(item.closedDate, "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss"));
        return view;
    }
}
