/*
 * Lists statement entries, showing each row's description and a formatted date. A tap on a row's
 * attachment view is passed to a download listener with that row's billing period id. setList
 * swaps in a new list and redraws. The listener can be set at any time, because it is read only
 * when a tap happens.
 */
package net.brilazo.yottatenant.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.interfaces.DownloadYubsStatmentListener;
import net.brilazo.yottatenant.model.YubsDetails;
import net.brilazo.yottatenant.utils.Utils;

public class YubsDetailsAdapter extends BaseAdapter {

	private List<YubsDetails> list;
	private LayoutInflater inflater;
	private Context mContext;
	private DownloadYubsStatmentListener listener;
	private ProgressDialog pd;

	public YubsDetailsAdapter(Context context, List<YubsDetails> list) {
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
	}

	public void setDownloadListener(DownloadYubsStatmentListener listener) {
		this.listener = listener;
	}

	public void setList(ArrayList<YubsDetails> list){
		this.list = list;

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public YubsDetails getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View v, ViewGroup parent) {

		final YubsDetails item = getItem(position);
		View row = v;
		if (row == null) {
			row = inflater.inflate(R.layout.yubs_details_list_item, parent, false);
		}
		TextView txtAccDesc = (TextView) row.findViewById(R.id.account_desc);
		txtAccDesc.setText(item.description);


		TextView txtDate = (TextView) row.findViewById(R.id.date);
		// Both date patterns are handed to Utils.getFormatedDate, and the result is shown as
		// "<date label> : <value>".
		String formattedDate = Utils.getFormatedDate(item.statementDate, "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss");
		txtDate.setText(String.format("%s : %s", mContext.getString(R.string.date), formattedDate));

		View attachFile = row.findViewById(R.id.attach_file);
		// A new listener is attached on every bind, so a recycled row downloads the period of the
		// item it shows now rather than the one it showed before.
		attachFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps made before setDownloadListener is called do nothing.
				if (listener != null)
					listener.downloadStatement(item.dBABillingPeriodId);

			}
		});

		return row;
	}
}
