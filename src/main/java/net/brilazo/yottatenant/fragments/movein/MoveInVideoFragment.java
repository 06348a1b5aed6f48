/*
 * Shows the videos saved for one attribute of a move-in area in a grid, and lets the tenant play
 * them, record or pick a new one, and delete selected ones. onCreateView reads the area and
 * attribute ids from its arguments. init resolves the area from the application's current move-in,
 * and getAttributeVideos turns that area's matching attributes into contentList, which backs the
 * adapter. New videos come back through onActivityResult into saveVideo, which records the new
 * file's path on the attribute and rebuilds the grid. Deletions go through the contextual action
 * mode into deleteAttributeVideos, and every change is persisted with
 * application.saveCurrentMoveIn().
 */
package net.brilazo.yottatenant.fragments.movein;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.adapters.movein.MoveInVideoAdapter;
import net.brilazo.yottatenant.enums.MediaType;
import net.brilazo.yottatenant.fragments.BaseFragment;
import net.brilazo.yottatenant.fragments.ChooseMediaFragment;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;
import net.brilazo.yottatenant.utils.MediaUtils;
import net.brilazo.yottatenant.utils.YLog;

/**
 * This fragment presents the grid view for the selected attribute
 * to view all the saved videos of that particular attribute.
 */
public class MoveInVideoFragment extends BaseFragment implements AbsListView.MultiChoiceModeListener,
        AdapterView.OnItemClickListener, ChooseMediaFragment.MediaListener {

    private static final String TAG = MoveInVideoFragment.class.getSimpleName();
    private GridView mGrid;
    private String areaId;
    private String attributeId;
    /**
     * Read-only flag. It starts from the IS_IN_PREVIEW_MODE argument, but init replaces it with
     * the inverse of the move-in's isDataEditable whenever a current move-in exists; when true,
     * the grid has no multi-select and the capture button stays hidden.
     */
    private boolean isInPreview;
    private TextView captureView;
    private MoveInRoomType currentArea;
    private MoveInVideoAdapter adapter;
    /**
     * Paths or URLs shown in the grid, rebuilt by getAttributeVideos; grid positions index
     * straight into this list, so the adapter must be built on the current instance.
     */
    private List<String> contentList;
    private YottaApplication application;
    private Profile profile;


    /**
     * Passed as MediaStore.EXTRA_DURATION_LIMIT, which the camera app reads in seconds.
     */
    private static final int VIDEO_CAPTURE_DURATION_LIMIT = 120;                        // 2 Minutes in seconds
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, passed as MediaStore.EXTRA_SIZE_LIMIT.
     */
    private static final int VIDEO_CAPTURE_FILE_SIZE = (16 * 1024 * 1024);              // 16 Megabytes
    private static final int CAPTURE_VIDEO_CODE = 1001;
    private static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 1003;

    /**
     * Absolute path of the file most recently created by saveVideo.
     */
    private String videoPath;

    public MoveInVideoFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_gallery_layout, container, false);

        // Without arguments the ids stay null; a null areaId then matches no room type in init,
        // and a null attributeId matches no attribute, because equalsIgnoreCase(null) is false.
        if (getArguments() != null) {
            isInPreview = getArguments().getBoolean("IS_IN_PREVIEW_MODE");
            attributeId = getArguments().getString("moveOutAreaUnitAttributeId");
            areaId = getArguments().getString("moveOutAreaUnitId");
        }

        profile = getApplication().getProfile();

        captureView = v.findViewById(R.id.capture_picture);
        captureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With mobile uploads allowed, the tenant chooses between camera and gallery
                // through ChooseMediaFragment, which calls back selectedMedia; otherwise the
                // camera opens directly.
                if (profile.allowMobileUploads) {
                    showMediaChooseFragment();
                } else {
                    captureVideo();
                }
            }
        });

        // init() must run before getAttributeVideos() because it sets currentArea. captureView
        // must already be found because the list build sets its visibility.
        init();
        if (currentArea != null) {
            getAttributeVideos();
        }

        mGrid = v.findViewById(R.id.move_out_gallery_grid);
        // The adapter holds this contentList instance; later rebuilds create a new list and so
        // replace the adapter as well.
        adapter = new MoveInVideoAdapter(requireActivity(), contentList);
        mGrid.setAdapter(adapter);

        // Multi-select, and with it deletion, exists only when editing is allowed; tapping an item
        // still plays it in preview.
        if (!isInPreview) {
            mGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            mGrid.setMultiChoiceModeListener(this);
        }
        mGrid.setOnItemClickListener(this);
        return v;
    }

    /**
     * Resolves currentArea. It uses the application's current area if one is set, otherwise the
     * current move-in's room type whose roomTypeId equals areaId ignoring case, which is then
     * stored back on the application. With several matches the last one wins, because the loop
     * does not stop.
     */
    private void init() {
        application = (YottaApplication) requireActivity().getApplication();
        MoveInRoomType selectedRoomType = application.getCurrentMOUnitArea();
        currentArea = selectedRoomType;

        MoveIn moveIn = application.getCurrentMoveIn();
        if (moveIn != null) {

            isInPreview = !moveIn.isDataEditable;

            if (selectedRoomType == null) {
                for (MoveInRoomType moveInRoomType : moveIn.roomTypes) {
                    if (moveInRoomType.roomTypeId.equalsIgnoreCase(areaId)) {
                        currentArea = moveInRoomType;
                        application.setCurrentMoveInArea(currentArea);
                    }
                }
            }
        } else {
            // Without a current move-in the screen has nothing to show, so the user is told and
            // the host activity is closed.
            shortToast(getString(R.string.unknown_app_state));
            requireActivity().finish();
        }
    }

    private void captureVideo() {
        takeVideo();
    }

    /**
     * Collects one entry per attribute whose id equals attributeId ignoring case: the local
     * videoCommentPath when non-empty, else the uploaded awsVideoUrl, else nothing. For example,
     * an attribute with both a local path and a URL contributes only the local path.
     */
    private void getAttributeVideos() {

        contentList = new ArrayList<>();
        for (MoveInRoomTypeAttributes moveInRoomAttributes : currentArea.attributes) {
            if (moveInRoomAttributes.attributeId.equalsIgnoreCase(attributeId)) {

                if (!TextUtils.isEmpty(moveInRoomAttributes.videoCommentPath)) {
                    contentList.add(moveInRoomAttributes.videoCommentPath);
                } else {
                    if (!TextUtils.isEmpty(moveInRoomAttributes.awsVideoUrl)) {
                        contentList.add(moveInRoomAttributes.awsVideoUrl);
                    }
                }
            }
        }

        // The capture button shows only when the list is empty and editing is allowed, so through
        // this screen a new video can be added only while none is listed.
        if (contentList.size() > 0) {
            captureView.setVisibility(View.INVISIBLE);
        } else {
            if (!isInPreview) {
                captureView.setVisibility(View.VISIBLE);
            } else {
                captureView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.setTitle("Select Items");
        actionMode.setSubtitle(requireActivity().getString(R.string.one_item_selected));
        requireActivity().getMenuInflater().inflate(R.menu.gallery_view_options_menu, menu);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Only the delete item acts; the selection comes from the adapter, which
        // onItemCheckedStateChanged fills.
        if (menuItem.getItemId() == R.id.item_delete) {
            deleteAttributeVideos(adapter.getSelection());
            actionMode.finish();
            shortToast("Deleted");
        }
        return true;
    }

    // To update the videos loop all items and get path of selected video and compare with contentList
    private void deleteAttributeVideos(HashMap<Integer, String> selection) {

        try {
            // Each selected path is removed from contentList wherever it matches ignoring case.
            // When it names an existing local file, that file is deleted too; a URL names no local
            // file, so only its list entry goes.
            for (Map.Entry<Integer, String> entry : selection.entrySet()) {
                int position = entry.getKey();
                String path = entry.getValue();
                Log.d("Path", "Position  " + position);

                for (int i = 0; i <= contentList.size() - 1; i++) {
                    String content = contentList.get(i);
                    if (content.equalsIgnoreCase(path)) {
                        Log.d("Path", path);
                        contentList.remove(i);
                        File video = new File(content);
                        if (video.exists()) {
                            video.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateAttributeImages() :: " + e.toString());
        }

        // Clears videoCommentPath on the matching attribute whatever was selected; when that
        // attribute also has an awsVideoUrl, the rebuild below lists the URL in place of the
        // deleted local video.
        deleteVideoComment();
        application.saveCurrentMoveIn();

        adapter.clearSelection();
        getAttributeVideos();

        // getAttributeVideos() replaced contentList, so a new adapter is needed; the old one still
        // holds the previous list.
        adapter = new MoveInVideoAdapter(requireActivity(), contentList);
        mGrid.setAdapter(adapter);
    }

    private void deleteVideoComment() {
        for (MoveInRoomTypeAttributes moveInRoomAttributes : currentArea.attributes) {
            if (moveInRoomAttributes.attributeId.equalsIgnoreCase(attributeId)) {
                moveInRoomAttributes.videoCommentPath = null;
                application.saveCurrentMoveIn();
            }
        }
    }


    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        adapter.clearSelection();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        final int checkedCount = mGrid.getCheckedItemCount();
        if (checked) {
            // The adapter keeps position-to-path pairs, and deleteAttributeVideos() receives them.
            adapter.setNewSelection(position, contentList.get(position));
        } else {
            adapter.removeSelection(position);
        }
        // The subtitle count comes from the grid. One checked item gives the one_item_selected
        // text; three give "3 " followed by the items_selected text.
        if (checkedCount == 1) {
            actionMode.setSubtitle(requireActivity().getString(R.string.one_item_selected));
        } else {
            actionMode.setSubtitle(String.format("%s %s", checkedCount, requireActivity().getString(R.string.items_selected)));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Plays the tapped entry in an external player; the grid position indexes contentList
        // directly.
        playVideo(contentList.get(position));

    }

    private void playVideo(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)) {
            // A local file is shared through the app's FileProvider with a read grant; an uploaded
            // video opens by its URL.
            Uri uri = videoPath.startsWith("/") ? FileProvider.getUriForFile(requireActivity(), requireActivity().getPackageName(),
                    new File(videoPath)) : Uri.parse(videoPath);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setDataAndType(uri, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar up button pops this fragment off the back stack rather than finishing the
        // activity.
        if (id == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Redraws the grid from the same list when returning, for example from the player or
        // camera.
        adapter.notifyDataSetChanged();
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera capture and gallery pick both end in saveVideo; a cancel is only logged with its
        // request code.
        if (resultCode == Activity.RESULT_OK) {
            // save data
            if (requestCode == CAPTURE_VIDEO_CODE) {
                saveVideo(data);
            } else if (requestCode == PICK_VIDEO_ACTIVITY_REQUEST_CODE) {
                saveVideo(data);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // User cancelled the video capture
            YLog.w(TAG, "Request Cancelled" + requestCode);
        }
    }

    /**
     * Stores path as the videoCommentPath of every attribute matching attributeId, replacing any
     * earlier local path and saving after each match; the earlier file itself is not deleted here.
     */
    private void insertVideoComment(final String path) {

        for (MoveInRoomTypeAttributes moveInAttributte : currentArea.attributes) {
            if (moveInAttributte.attributeId.equalsIgnoreCase(attributeId)) {
                moveInAttributte.videoCommentPath = path;
                application.saveCurrentMoveIn();
            }
        }
    }

    /**
     * Used after a new video is saved; it repeats the rebuild that ends deleteAttributeVideos.
     */
    private void updateUI() {
        getAttributeVideos();

        adapter = new MoveInVideoAdapter(requireActivity(), contentList);
        mGrid.setAdapter(adapter);
    }

    /**
     * Opens intent for video from the camera
     */
    private void takeVideo() {

        Intent videoTaker = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // When no app can handle video capture, nothing happens and the user gets no message.
        if (videoTaker.resolveActivity(requireActivity().getPackageManager()) != null) {
            videoTaker.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_CAPTURE_DURATION_LIMIT);
            videoTaker.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_CAPTURE_FILE_SIZE);
            startActivityForResult(videoTaker, CAPTURE_VIDEO_CODE);
        }
    }

    private void showMediaChooseFragment() {
        ChooseMediaFragment chooseMediaFragment = ChooseMediaFragment.newInstance();
        chooseMediaFragment.setChooseMediaListener(this);
        chooseMediaFragment.show(requireActivity().getSupportFragmentManager(), "Choose Media");
    }

    private void pickVideoFromGallery() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_PICK);

        // Wrapped in a chooser so the user picks which gallery app answers; the result returns
        // under PICK_VIDEO_ACTIVITY_REQUEST_CODE.
        startActivityForResult(Intent.createChooser(intent, "Select Video"), PICK_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void selectedMedia(int selectedOption) {
        // Option 1 records with the camera and 2 opens the gallery; any other value does nothing.
        if (selectedOption == 1) {
            captureVideo();
        } else if (selectedOption == 2) {
            pickVideoFromGallery();
        }
    }

    /**
     * Needs a content URI in the result. A new video file is created, and the source URI is handed
     * with the new path to processFileSelected; the path is then recorded on the attribute and the
     * grid rebuilt. Results without a URI are ignored.
     */
    private void saveVideo(Intent data) {

        if (data.getData() != null) {
            File file = MediaUtils.createFile(requireActivity(), MediaType.VIDEO);
            videoPath = file.getAbsolutePath();
            processFileSelected(data.getData(), videoPath);
            insertVideoComment(videoPath);
            updateUI();
        }
    }
}
