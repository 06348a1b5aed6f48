/*
 * Lists work order states with a numeric index and a label string. Indexes 100 to 104 sit apart
 * from 1 to 5, and CLOSED (3) follows CANCELLED (4), so index and ordinal differ.
 */
package net.brilazo.yottatenant.enums;

import net.brilazo.yottatenant.R;

public enum WorkOrderState {

    CREATED(100, R.string.unknown_workorders),
    NEW(101, R.string.new_workorders),
    /**
     * VIEW reuses the in-progress label.
     */
    VIEW(102, R.string.inprogress_workorders),
    EDITED(103, R.string.edited_workorders),
    SUBMITTED(104, R.string.submitted_workorders),
    PENDING(1, R.string.pending_workorders),
    INPROGRESS(2, R.string.inprogress_workorders),
    CANCELLED(4, R.string.cancelled_workorders),
    CLOSED(3, R.string.closed_workorders),
    ASSIGNED(5, R.string.assigned_workorders);

    private final int mIndex;
    private final int mStringId;

    private WorkOrderState(int index, int stringId) {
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
