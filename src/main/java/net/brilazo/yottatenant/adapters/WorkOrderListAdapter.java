/*
 * Lists work orders with description, number, creation time and a status label with icon, and
 * supports inserting or removing single entries. getView fills each row and passes the status id
 * to setWorkOrderState, which picks icon, color and label by comparing the id with WorkOrderState
 * indexes. remove and insert edit the backing list in place and then refresh the list view.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.enums.WorkOrderState;
import net.brilazo.yottatenant.model.WorkOrder;
import net.brilazo.yottatenant.utils.Utils;

public class WorkOrderListAdapter extends BaseAdapter {
    private List<WorkOrder> list;
    private Context mContext;
    /**
     * Left null when the adapter is built with a null context; getView inflates through it, so
     * such an adapter cannot draw rows.
     */
    private LayoutInflater inflater;

    public WorkOrderListAdapter(Context context, List<WorkOrder> list) {
        mContext = context;
        if (mContext != null) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        this.list = list;
    }

    /**
     * Changes the caller's list, since the adapter keeps no copy; position must be within
     * 0..size-1.
     */
    public void remove(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Position may range over 0..size; with 3 items, insert(3, w) appends.
     */
    public void insert(int position, WorkOrder workOrder) {
        list.add(position, workOrder);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrder getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.work_order_list_item_updated, parent, false);
        }

        TextView description = view.findViewById(R.id.wo_description);
        TextView timeStamp = view.findViewById(R.id.wo_timeStamp);
        TextView id = view.findViewById(R.id.wo_id);

        WorkOrder workOrder = getItem(position);
        description.setText(workOrder.description);
        id.setText(workOrder.workOrderNumber);
        // createdDate holds digits parsed as a long tick count; a non-numeric value throws
        // NumberFormatException.
        timeStamp.setText(Utils.getDateFromTicks(Long.parseLong(workOrder.createdDate), true));

        // The status text view and the icon view are passed separately; setWorkOrderState casts
        // each to its expected type.
        setWorkOrderState(view.findViewById(R.id.wo_status), view.findViewById(R.id.wo_state_container), workOrder.workOrderstatusId);

        return view;
    }

    /**
     * Sets the status text, color and icon from workOrderState. stateIcon must be an ImageView.
     * An id that matches none of the listed states shows the pending icon and color with the
     * drafts label.
     */
    private void setWorkOrderState(final View statusView, final View stateIcon, int workOrderState) {
        // statusView must be a TextView, or this cast throws ClassCastException.
        TextView status = (TextView) statusView;
        // Compared by index rather than by enum, because the model stores the status as an int.
        if (workOrderState == WorkOrderState.PENDING.getIndex()) {
            ((ImageView) stateIcon).setImageResource(R.drawable.ic_request_pending);
            status.setTextColor(ContextCompat.getColor(mContext, R.color.pending));
            status.setText(R.string.pending);
        } else if (workOrderState == WorkOrderState.CANCELLED.getIndex()) {
            ((ImageView) stateIcon).setImageResource(R.drawable.ic_cancel_request);
            status.setTextColor(ContextCompat.getColor(mContext, R.color.gray));
            status.setText(R.string.cancelled);
        } else if (workOrderState == WorkOrderState.INPROGRESS.getIndex()) {
            ((ImageView) stateIcon).setImageResource(R.drawable.ic_request_inprogress);
            status.setTextColor(ContextCompat.getColor(mContext, R.color.inprogress));
            status.setText(R.string.inprogress);
        } else if (workOrderState == WorkOrderState.ASSIGNED.getIndex()) {
            ((ImageView) stateIcon).setImageResource(R.drawable.ic_approved);
            // Assigned work orders are shown with the approved icon, color and label.
            status.setTextColor(ContextCompat.getColor(mContext, R.color.approved));
            status.setText(R.string.approved);
        } else if (workOrderState == WorkOrderState.CLOSED.getIndex()) {
            ((ImageView) stateIcon).setImageResource(R.drawable.ic_request_completed);
            status.setTextColor(ContextCompat.getColor(mContext, R.color.closed));
            status.setText(R.string.closed);
        } else {
            ((ImageView) stateIcon).setImageResource(R.drawable.ic_request_pending);
            status.setTextColor(ContextCompat.getColor(mContext, R.color.pending));
            status.setText(R.string.drafts);
        }
    }
}
