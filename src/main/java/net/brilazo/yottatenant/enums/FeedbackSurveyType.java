/*
 * Lists feedback survey kinds, each with a numeric index and a string resource for its label;
 * indexes start at 1, so each is its ordinal plus one (GENERAL 1, WORKORDER 5).
 */
package net.brilazo.yottatenant.enums;

import net.brilazo.yottatenant.R;

public enum FeedbackSurveyType {

    GENERAL(1, R.string.general_feedback),
    MOVEIN(2, R.string.movein_feedback),
    MOVEOUT(3, R.string.moveout_feedback),
    PROPERTY(4, R.string.property_feedback),
    WORKORDER(5, R.string.workorder_feedback);

    private final int mIndex;
    private final int mStringId;

    private FeedbackSurveyType(int index, int stringId) {
        mIndex = index;
        mStringId = stringId;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getStringId() {
        return mStringId;
    }

}
