/*
 * Shows a work order's before and after videos and lets the tenant add before videos by recording
 * or gallery pick while the order is NEW. Saving a returned video happens off the main thread:
 * onActivityResult shows a saving dialog and sends the content Uri in a SAVE_VIDEO message to a
 * handler on a HandlerThread created in onAttach and quit in onDetach. That handler creates a
 * video file, passes the Uri and path to processFileSelected, then posts savedMedia to the main
 * looper, which adds a BEFORE Video to the before grid. videoPath is the state shared between the
 * background handler and that runnable, and multi-select delete works as for images on the before
 * grid.
 */
package net.brilazo.yottatenant.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.activities.VideoActivity;
import net.brilazo.yottatenant.adapters.WorkOrderMediaDetailsGridAdapter;
import net.brilazo.yottatenant.enums.MediaState;
import net.brilazo.yottatenant.enums.MediaType;
import net.brilazo.yottatenant.enums.WorkOrderState;
import net.brilazo.yottatenant.model.Video;
import net.brilazo.yottatenant.model.WorkOrder;
import net.brilazo.yottatenant.utils.MediaUtils;
import net.brilazo.yottatenant.utils.YLog;

public class WorkOrderVideoFrament extends MediaBaseFragment implements View.OnClickListener, GridView.MultiChoiceModeListener, ChooseMediaFragment.MediaListener {
    private static final int CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE = 1000;
    private static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 1001;

    /**
     * EXTRA_DURATION_LIMIT is in seconds, so recordings stop at two minutes; EXTRA_SIZE_LIMIT is
     * in bytes, here 50 × 1024 × 1024 = 52,428,800.
     */
    private static final int VIDEO_CAPTURE_DURATION_LIMIT = 120;
    private static final int VIDEO_CAPTURE_FILE_SIZE = 50 * 1024 * 1024;
    public static final String TAG = WorkOrderVideoFrament.class.getSimpleName();

    /**
     * Background handler and its thread, plus a main-thread handler used to bring results back to
     * the UI.
     */
    private ServiceHandler mServiceHandler;
    private HandlerThread thread;
    private Handler mainHandler;
    /**
     * Written by the background handler before it posts savedMedia, then read by savedMedia on the
     * main thread.
     */
    private String videoPath;
    private GridView before;
    private WorkOrderMediaDetailsGridAdapter beforeAdapter;
    private WorkOrderMediaDetailsGridAdapter afterAdapter;
    private ActionMode contextActionMode;
    /**
     * Saving dialog shown in onActivityResult and closed in cancelProgress.
     */
    private AlertDialog pd;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new thread is started on each attach. Its looper backs ServiceHandler, while
        // mainHandler is bound to the main looper for UI work.
        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(serviceLooper);
        mainHandler = new Handler(requireActivity().getMainLooper());
    }

    @Override
    public void onDetach() {
        // Quitting the looper ends the thread, and any SAVE_VIDEO message still queued is dropped.
        thread.quit();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.work_order_video_detail_layout, container, false);
        WorkOrder workOrder = getApplication().getCurrentWorkOrder();
        profile = getApplication().getProfile();
        if (workOrder == null) {
            shortToast(getString(R.string.unknown_app_state));
            requireActivity().finish();
            return view;
        }


        TextView addVideo = (TextView) view.findViewById(R.id.add_video_before);
        addVideo.setOnClickListener(this);

        before = view.findViewById(R.id.work_order_media_before);
        // A null video list leaves beforeAdapter null and the grid without an adapter; the same
        // holds for the after list below.
        if (workOrder.media.videos.beforeVideos != null)
            beforeAdapter = new WorkOrderMediaDetailsGridAdapter(requireActivity(), workOrder.media.videos.beforeVideos);

        before.setAdapter(beforeAdapter);
        before.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are cast to Video so playVideo can reach awsPath.
                Video video = (Video) beforeAdapter.getItem(position);
                playVideo(video);
            }
        });

        // Same layout rule as the photo page: non-NEW orders show the after grid and hide the add
        // button, while NEW orders hide the after section and enable long-press multi-select on
        // the before grid.
        if (workOrder.state != WorkOrderState.NEW) {
            addVideo.setVisibility(View.GONE);
            GridView after = view.findViewById(R.id.work_order_media_after);
            if (workOrder.media.videos.afterVideos != null)
                afterAdapter = new WorkOrderMediaDetailsGridAdapter(requireActivity(), workOrder.media.videos.afterVideos);
            after.setAdapter(afterAdapter);
            after.setOnItemClickListener(new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Video video = (Video) afterAdapter.getItem(position);
                    playVideo(video);
                }
            });
        } else {
            view.findViewById(R.id.media_before_text).setVisibility(View.GONE);
            before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            before.setMultiChoiceModeListener(this);
            view.findViewById(R.id.after_video_holder).setVisibility(View.GONE);
        }

        return view;
    }

    private void playVideo(Video video) {
        String path;
        // Prefers the local file; if localPath is null or "" the remote awsPath is played instead.
        if (!TextUtils.isEmpty(video.localPath)) {
            path = video.localPath;
        } else {
            path = video.awsPath;
        }
        Intent intent = new Intent(requireActivity(), VideoActivity.class);
        intent.putExtra("VIDEO_PATH", path);
        startActivity(intent);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.add_video_before:
                // The chooser dialog when mobile uploads are allowed, otherwise straight to
                // recording.
                if (profile.allowMobileUploads) {
                    showMediaChooseFragment();
                } else {
                    takeVideo();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on each resume so a video added while the fragment was away shows up; the null
        // checks cover lists that were never given an adapter.
        if (beforeAdapter != null)
            beforeAdapter.notifyDataSetChanged();
        if (afterAdapter != null)
            afterAdapter.notifyDataSetChanged();
    }


    private void takeVideo() {

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Without a recorder app nothing happens. No EXTRA_OUTPUT is set, so the recorder picks
        // the location and returns its Uri in the result intent.
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_CAPTURE_DURATION_LIMIT);
            // MediaStore defines quality 0 as low quality.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_CAPTURE_FILE_SIZE);
            startActivityForResult(intent, CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE);
        }
    }

    private void cancelProgress() {
        // Dismisses only when a dialog exists, the fragment is visible and the activity is not
        // finishing.
        if (isVisible() && (pd != null)) {
            if (!requireActivity().isFinishing())
                pd.dismiss();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Recorded and picked videos follow the same path: show the saving dialog, then queue
            // the returned Uri for the background handler.
            if (requestCode == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
                pd = getProgressDialog(requireActivity(), getString(R.string.saving));
                pd.show();
                Message msg = mServiceHandler.obtainMessage();
                msg.obj = data.getData();
                msg.what = ServiceHandler.SAVE_VIDEO;
                mServiceHandler.sendMessage(msg);
            } else if (requestCode == PICK_VIDEO_ACTIVITY_REQUEST_CODE) {
                pd = getProgressDialog(requireActivity(), getString(R.string.saving));
                pd.show();
                Message msg = mServiceHandler.obtainMessage();
                msg.obj = data.getData();
                msg.what = ServiceHandler.SAVE_VIDEO;
                mServiceHandler.sendMessage(msg);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        contextActionMode = mode;
        mode.setTitle(getString(R.string.select_items));
        // Starts with a generic subtitle until onItemCheckedStateChanged sets the count.
        mode.setSubtitle(getString(R.string.item_selected));
        MenuInflater menuInflater = requireActivity().getMenuInflater();
        menuInflater.inflate(R.menu.media_multiselect_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the selection whenever the bar closes, including after a delete.
        beforeAdapter.clearSelection();
        contextActionMode = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        // The GridView count includes checked videos without a localPath, which the adapter
        // refuses to select, so the subtitle can show more than will be deleted.
        final int checkedCount = before.getCheckedItemCount();

        if (checked) {
            if (beforeAdapter.getCount() > 0) {
                if (beforeAdapter.getItem(position).localPath != null)
                    beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
                else
                    beforeAdapter.removeSelection(position);
            }
        } else {
            beforeAdapter.removeSelection(position);
        }

        // One gives the singular text; every other count uses the plural form, such as "2 " and
        // items_selected.
        switch (checkedCount) {
            case 1:
                mode.setSubtitle(getString(R.string.one_item_selected));
                break;
            default:
                mode.setSubtitle("" + checkedCount + " " + getString(R.string.items_selected));
                break;
        }

    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.item_delete) {
            // finish() after deleting leads to onDestroyActionMode, which clears the selection.
            deleteMedia(beforeAdapter.getSelection(), beforeAdapter);
            mode.finish();
            shortToast(getString(R.string.deleted));
        }
        return true;
    }

    /**
     * Used when the page is hidden or shown so a stale selection and open bar never carry over.
     */
    private void clearContxtualActionBar() {
        if (beforeAdapter != null)
            beforeAdapter.clearSelection();
        if (afterAdapter != null)
            afterAdapter.clearSelection();
        if (contextActionMode != null)
            contextActionMode.finish();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            clearContxtualActionBar();
        }
    }

    @Override
    public void onPauseFragment() {
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }

    /**
     * Inner, non-static class so it can reach videoPath, mainHandler and the fragment's helpers
     * while running on the background looper.
     */
    private final class ServiceHandler extends Handler {
        static final int SAVE_VIDEO = 1;

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The order matters: videoPath is set and the file is filled before savedMedia is
            // posted, so the runnable reads a complete path, and the dialog is closed last.
            if (msg.what == SAVE_VIDEO) {
                File videoFile = MediaUtils.createFile(requireActivity(), MediaType.VIDEO);
                videoPath = videoFile.getAbsolutePath();
                processFileSelected((Uri) msg.obj, videoPath);
                mainHandler.post(savedMedia);
                cancelProgress();
            }
        }
    }

    private Runnable savedMedia = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread via mainHandler because it changes the grid's adapter.
            Video video = new Video(MediaState.BEFORE);
            video.localPath = videoPath;
            beforeAdapter.add(video);
        }
    };

    private void pickVideoFromGallery() {

        // No file is made here; the background handler creates one once the picked Uri arrives.
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Video"), PICK_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void selectedMedia(int choosenMedia) {
        // 1: record a video, 2: pick one from the gallery
        if (choosenMedia == 1) {
            takeVideo();
        } else if (choosenMedia == 2) {
            pickVideoFromGallery();
        }
    }

    private void showMediaChooseFragment() {
        // The chooser reports back through selectedMedia because this fragment is set as its
        // listener.
        ChooseMediaFragment dialog = ChooseMediaFragment.newInstance();
        dialog.setChooseMediaListener(this);
        dialog.show(requireActivity().getSupportFragmentManager(), "Choose Media");
    }
}
