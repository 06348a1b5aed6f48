/*
 * Shows the current work order's audio clips in "before" and "after" grids and lets the user play,
 * record and delete them. The work order comes from the application. In state NEW only the before
 * grid is shown, with its add button and multi-select deletion. In any other state both grids are
 * shown without add buttons or selection. Tapping a clip opens VoicePlayerFragment. Recording goes
 * through VoiceRecorderActivity, and onActivityResult appends the returned clip to the matching
 * adapter. Selection lives in the before adapter and is cleared whenever the action mode ends or
 * the fragment stops being visible.
 */
package net.brilazo.yottatenant.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.activities.VoiceRecorderActivity;
import net.brilazo.yottatenant.adapters.WorkOrderMediaDetailsGridAdapter;
import net.brilazo.yottatenant.enums.MediaState;
import net.brilazo.yottatenant.enums.WorkOrderState;
import net.brilazo.yottatenant.model.Audio;
import net.brilazo.yottatenant.model.Media;
import net.brilazo.yottatenant.model.WorkOrder;
import net.brilazo.yottatenant.utils.YLog;

/**
 * A simple {@link Fragment} subclass.
 */
public class WorkOrderAudioFrament extends MediaBaseFragment implements View.OnClickListener, AbsListView.MultiChoiceModeListener {

	public static final String TAG = WorkOrderAudioFrament.class.getSimpleName();
	public static final int AUDIO_RECORD_REQUEST = 0;
	public static final int AUDIO_PLAY_REQUEST = 1;

	/**
	 * Kept so clearContxtualActionBar can finish the mode from outside. It is null when no mode is
	 * active.
	 */
	private ActionMode contextActionMode;
	private ImageButton beforeVoice, afterVoice;
	private GridView before, after;
	private WorkOrder workOrder;
	private WorkOrderMediaDetailsGridAdapter beforeAdapter, afterAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_order_voice_detail_layout, container, false);
		workOrder = getApplication().getCurrentWorkOrder();

		// With no current work order the activity is closed and the bare view returned. The
		// adapters stay null, hence the null checks in onResume and clearContxtualActionBar.
		if (workOrder == null) {
			shortToast(getString(R.string.unknown_app_state));
			getActivity().finish();
			return view;
		}

		beforeVoice = (ImageButton) view.findViewById(R.id.add_voice_before);
		afterVoice = (ImageButton) view.findViewById(R.id.add_voice_after);

		before = (GridView) view.findViewById(R.id.work_order_media_before);
		beforeAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.audios.beforeAudios);
		before.setAdapter(beforeAdapter);
		beforeVoice.setOnClickListener(this);
		before.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Media media = beforeAdapter.getItem(position);
				// The local file is preferred, and awsPath is used only when localPath is null or
				// empty.
				playVoice(TextUtils.isEmpty(media.localPath) ? media.awsPath : media.localPath);

			}
		});

		if (workOrder.state != WorkOrderState.NEW) {
			beforeVoice.setVisibility(View.GONE);
			afterVoice.setVisibility(View.GONE);
			after = (GridView) view.findViewById(R.id.work_order_media_after);
			afterAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.audios.afterAudios);
			after.setAdapter(afterAdapter);

			after.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Media media = afterAdapter.getItem(position);
					playVoice(TextUtils.isEmpty(media.localPath) ? media.awsPath : media.localPath);

				}
			});
		} else {
			view.findViewById(R.id.media_before_text).setVisibility(View.GONE);
			// Modal multiple choice starts an action mode on long press and routes its events to
			// this fragment's MultiChoiceModeListener methods.
			before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
			before.setMultiChoiceModeListener(this);
			view.findViewById(R.id.after_audio_holder).setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the grids when the fragment comes back, for example after recording.
		if (beforeAdapter != null) {
			beforeAdapter.notifyDataSetChanged();
		}
		if (afterAdapter != null) {
			afterAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.add_voice_before) {
			// Request codes 9 and 10 are what onActivityResult uses to pick the before or the
			// after adapter.
			recordVoice(9);
		} else if (view.getId() == R.id.add_voice_after) {
			recordVoice(10);
		}
	}

	private void recordVoice(int requestCode) {
		Intent intent = new Intent(getActivity(), VoiceRecorderActivity.class);
		// The mode extra is always AUDIO_RECORD_REQUEST, whichever grid the recording is for.
		intent.putExtra("VOICE_OPERATION_MODE", AUDIO_RECORD_REQUEST);
		startActivityForResult(intent, requestCode);
	}

	private void playVoice(String path) {
		YLog.i(TAG, "voice Path " + path);
		VoicePlayerFragment.newInstance(path).show(getActivity().getFragmentManager(), "voicePlay");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// The recorder returns the file path under "VOICE_PATH". Each result becomes a new
			// Audio with only localPath set, tagged BEFORE or AFTER, and any other request code is
			// ignored.
			final String voicePath = data.getStringExtra("VOICE_PATH");

			if (requestCode == 9) {
				YLog.i(TAG, "onActivityResult() :: VOICE_BEFORE " + requestCode + " " + requestCode + " " + data + " ");
				Audio audio = new Audio(MediaState.BEFORE);
				audio.localPath = voicePath;
				beforeAdapter.add(audio);
			} else if (requestCode == 10) {
				YLog.i(TAG, "onActivityResult() :: VOICE_AFTER " + requestCode + " " + requestCode + " " + data + " ");
				Audio audio = new Audio(MediaState.AFTER);
				audio.localPath = voicePath;
				afterAdapter.add(audio);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			YLog.w(TAG, "Request Cancelled" + requestCode);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		contextActionMode = mode;
		mode.setTitle(getString(R.string.select_items));
		mode.setSubtitle(getString(R.string.item_selected));
		getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed after creation.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Every way of ending the mode clears the adapter's selection, so the next mode starts
		// empty.
		beforeAdapter.clearSelection();
		contextActionMode = null;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

		// This is the grid's count, which includes items the adapter refuses below. Checking one
		// clip with a localPath and one without shows "2 items selected" while the adapter holds
		// one.
		int selectCount = before.getCheckedItemCount();

		if (checked) {
			if (beforeAdapter.getCount() > 0) {
				// Only clips with a localPath enter the adapter's selection, so deleteMedia never
				// receives the others.
				if (beforeAdapter.getItem(position).localPath != null) {
					beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
				} else {
					beforeAdapter.removeSelection(position);
				}
			}
		} else {
			beforeAdapter.removeSelection(position);
		}

		// One item uses the singular string. Any other count, for example 3, shows "3" followed by
		// the plural string.
		switch (selectCount) {
		case 1:
			mode.setSubtitle(getString(R.string.one_item_selected));
			break;
		default:
			mode.setSubtitle(String.format("%s %s", selectCount, getString(R.string.items_selected)));
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		if (item.getItemId() == R.id.item_delete) {
			// deleteMedia runs before mode.finish because finishing calls onDestroyActionMode,
			// which clears the selection this call reads.
			deleteMedia(beforeAdapter.getSelection(), beforeAdapter);
			mode.finish();
			shortToast(getString(R.string.deleted));
		}
		return true;
	}

	protected void clearContxtualActionBar() {
		if (beforeAdapter != null) {
			beforeAdapter.clearSelection();
		}
		if (afterAdapter != null) {
			afterAdapter.clearSelection();
		}
		if (contextActionMode != null) {
			contextActionMode.finish();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Hiding the fragment ends any action mode and selection, so none survives a switch away.
		if (!isVisibleToUser) {
			clearContxtualActionBar();
		}
	}

	@Override
	public void onPauseFragment() {
		// Both pager callbacks update the visibility hint and clear selection, so the fragment
		// always shows with no action mode.
		setUserVisibleHint(false);
		clearContxtualActionBar();
	}

	@Override
	public void onResumeFragment() {
		setUserVisibleHint(true);
		clearContxtualActionBar();
	}
}
