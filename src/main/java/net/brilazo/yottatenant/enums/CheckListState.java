/*
 * Lists checklist states, each pairing a numeric index with a string resource; DRAFT through
 * APPROVED run 0 to 3, so each index equals the constant's ordinal.
 */
package net.brilazo.yottatenant.enums;

import net.brilazo.yottatenant.R;

public enum CheckListState {
    DRAFT(0, R.string.drafts_indicator),
    PENDING(1, R.string.pending_indicator),
    COMPLETED(2, R.string.completed_indicator),
    APPROVED(3, R.string.approved_indicator);

    private final int mIndex;
    private final int mStringId;

    private CheckListState(int index, int stringId) {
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
