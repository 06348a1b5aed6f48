/*
 * BaseAdapter over a list of Document that inflates row_document only when no recycled row is
 * given. Each bind fills the title, type and upload date, and wires the attachment button to the
 * DocumentSelectedListener passed in at construction.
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
import net.brilazo.yottatenant.model.Document;
import net.brilazo.yottatenant.utils.Utils;

/**
 * Lists uploaded documents. Tapping a row's attachment passes its documentPath to the listener.
 */
public class DocumentsListAdapter extends BaseAdapter {

	/**
	 * Kept by reference and read on every call, so changes show after notifyDataSetChanged.
	 */
	private List<Document> list;
	private LayoutInflater inflater;
	private Context mContext;
	private DocumentSelectedListener listener;

	public DocumentsListAdapter(Context context, List<Document> list, DocumentSelectedListener listener) {
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Document getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View v, ViewGroup parent) {

		final Document item = getItem(position);
		View row = v;
		// A recycled row is refilled rather than inflated again.
		if (row == null) {
			row = inflater.inflate(R.layout.row_document, parent, false);
		}
		((TextView) row.findViewById(R.id.document_title)).setText(item.documentTitle);
		((TextView) row.findViewById(R.id.document_type)).setText(item.documentType);
		((TextView) row.findViewById(R.id.date)).setText(String.format("%s : %s", mContext.getString(R.string.date), Utils.getDateFromTicks(item.uploadedDate, true)));

		// A new listener on each bind replaces the recycled row's old one, so a reused row always
		// reports its current item's documentPath.
		row.findViewById(R.id.attach_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onDocumentSelected(item.documentPath);
			}
		});

		return row;
	}

	/**
	 * Implemented by the host screen, which receives the path of the tapped document.
	 */
	public interface DocumentSelectedListener {
		void onDocumentSelected(String documentPath);
	}
}
