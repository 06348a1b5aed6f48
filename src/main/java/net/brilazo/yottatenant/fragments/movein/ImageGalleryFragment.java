/*
 * Shows and manages the photos attached to one attribute of one move-in area. The fragment
 * arguments name the attribute and area, and init resolves the area from the move-in held by the
 * application. imageList is normally the attribute's own imageAttachments list, so adding or
 * removing entries changes the move-in model, which is then saved with saveCurrentMoveIn. New
 * photos come from the camera or, when the profile allows mobile uploads, a chooser that also
 * offers the gallery; each result adds an attachment, rebuilds the grid adapter and opens
 * ImageEditActivity. In preview mode the capture button is hidden and multi-select delete is off,
 * while tapping an image still opens ImagePreviewActivity.
 */
package net.brilazo.yottatenant.fragments.movein;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.ImageEditActivity;
import net.brilazo.yottatenant.activities.ImagePreviewActivity;
import net.brilazo.yottatenant.adapters.movein.MoveInGalleryAdapter;
import net.brilazo.yottatenant.enums.MediaType;
import net.brilazo.yottatenant.fragments.BaseFragment;
import net.brilazo.yottatenant.fragments.ChooseMediaFragment;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.movein.ImageAttachments;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;
import net.brilazo.yottatenant.utils.MediaUtils;
import net.brilazo.yottatenant.utils.YLog;

public class ImageGalleryFragment extends BaseFragment implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener,
        ChooseMediaFragment.MediaListener {
    private static final String TAG = ImageGalleryFragment.class.getSimpleName();
    /**
     * Attribute whose images are shown; compared with attribute ids ignoring case.
     */
    private String attributeId;
    private YottaApplication application;
    private MoveInRoomType currentArea;
    private List<ImageAttachments> imageList;
    private GridView mGrid;
    /**
     * Set from the arguments, then replaced in init by whether the current move-in is editable.
     */
    private boolean isInPreview;
    private Profile profile;

    /**
     * Path of the file the latest camera capture or gallery pick is written to; onActivityResult
     * reads it back.
     */
    private String imagePath;
    /**
     * Request codes that tell apart the camera and gallery results in onActivityResult.
     */
    private static final int CAPTURE_IMAGE_CODE = 1000;
    private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 1001;
    private MoveInGalleryAdapter adapter;
    private String areaId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_gallery_layout, container, false);
        // The argument keys say moveOut, but they carry this move-in screen's attribute and area
        // ids.
        if (getArguments() != null) {
            attributeId = getArguments().getString("moveOutAreaUnitAttributeId");
            areaId = getArguments().getString("moveOutAreaUnitId");
            isInPreview = getArguments().getBoolean("IS_IN_PREVIEW_MODE");
        }
        // The capture path comes back when the screen was recreated while the camera was open.
        if (savedInstanceState != null)
            imagePath = savedInstanceState.getString("imagePath");
        // The profile decides what the capture button does.
        profile = getApplication().getProfile();

        // init has to run before getAttribiteImages because it sets currentArea; if init finds no
        // usable move-in, currentArea can stay null, hence the guard.
        init();

        if (currentArea != null)
            getAttribiteImages();

        TextView captureView = view.findViewById(R.id.capture_picture);
        if (isInPreview) {
            captureView.setVisibility(View.INVISIBLE);
        } else {
            captureView.setVisibility(View.VISIBLE);
            captureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With mobile uploads allowed, a chooser offers camera or gallery and answers
                    // through selectedMedia; otherwise the camera opens directly.
                    if (profile.allowMobileUploads) {
                        showMediaChooseFragment();
                    } else {
                        captureImage();
                    }
                }
            });
        }

        mGrid = view.findViewById(R.id.move_out_gallery_grid);
        // imageList stays null here when no attribute matched attributeId.
        adapter = new MoveInGalleryAdapter(requireActivity(), imageList);
        mGrid.setAdapter(adapter);
        // Multi-choice modal mode starts the delete action mode on long press, so it is turned on
        // only when editing is allowed.
        if (!isInPreview) {
            mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            mGrid.setMultiChoiceModeListener(this);
        }
        // Tapping an image opens the preview in every mode, including preview mode.
        mGrid.setOnItemClickListener(this);
        return view;
    }

    /**
     * Starts from the application's current area, then switches to the move-in room type whose id
     * equals areaId ignoring case and records it as the current area; if several match, the last
     * one wins, and if none match, the application's area is kept.
     */
    private void init() {
        application = (YottaApplication)requireActivity().getApplication();
        MoveIn currentMoveIn = application.getCurrentMoveIn();
        currentArea = application.getCurrentMOUnitArea();
        if (currentMoveIn != null && currentMoveIn.roomTypes != null && currentArea != null) {
            isInPreview = !currentMoveIn.isDataEditable;
            for (MoveInRoomType area : currentMoveIn.roomTypes) {
                if (area.roomTypeId.equalsIgnoreCase(areaId)) {
                    currentArea = area;
                    application.setCurrentMoveInArea(area);
                }
            }
        } else {
            // Without a current move-in, its room types or a current area the screen has nothing
            // to show, so the user is told and the host activity is finished.
            shortToast(getString(R.string.unknown_app_state));
            requireActivity().finish();
        }
    }

    private void captureImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture only starts when some app can handle it; otherwise nothing happens and
        // imagePath is left as it was.
        if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            File photoFile = MediaUtils.createFile(getActivity(), MediaType.PICTURE);
            // The camera writes to the EXTRA_OUTPUT file, so the path is kept in a field, and in
            // the saved state, for onActivityResult.
            imagePath = photoFile.getAbsolutePath();
            // The camera app is given a content URI for the new file from FileProvider, with the
            // package name as the authority.
            Uri fileURI = FileProvider.getUriForFile(requireActivity(), requireActivity().getPackageName(), photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileURI);
            startActivityForResult(takePictureIntent, CAPTURE_IMAGE_CODE);
        }
    }

    /**
     * Points imageList at the attachment list of the attribute matching attributeId (the last
     * match if several); when none match, imageList keeps its previous value.
     */
    private void getAttribiteImages() {
        for (MoveInRoomTypeAttributes currentAttribute : currentArea.attributes) {
            if (currentAttribute.attributeId.equalsIgnoreCase(attributeId)) {
                imageList = currentAttribute.imageAttachments;
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The subtitle starts at one item because the action mode opens with the first
        // long-pressed item already checked.
        mode.setTitle("Select Items");
        mode.setSubtitle(getString(R.string.one_item_selected));
        requireActivity().getMenuInflater().inflate(R.menu.gallery_view_options_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.item_delete) {
            // Finishing the mode after the delete triggers onDestroyActionMode, which clears the
            // adapter's selection.
            deleteAttributeImages(adapter.getSelection());
            mode.finish();
            shortToast("Deleted");
        }
        return true;
    }

    /**
     * For each selected entry, scans imageList for attachments whose path equals the selected path
     * ignoring case, removes them and deletes the image file if it exists. Any exception is logged
     * and the steps after the try still run: the list is saved, the selection cleared, the list
     * reloaded and a new adapter set.
     */
    private void deleteAttributeImages(HashMap<Integer, ImageAttachments> selection) {

        try {
            Iterator<Map.Entry<Integer, ImageAttachments>> it = selection.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, ImageAttachments> pair = it.next();
                int index = pair.getKey();
                String selectedPath = pair.getValue().attributeImagePath;
                Log.d("Path", "Position  " + index);

                for (int position = 0; position <= imageList.size() - 1; position++) {
                    String path = imageList.get(position).attributeImagePath;
                    if (path.equalsIgnoreCase(selectedPath)) {
                        Log.d("Path", selectedPath);
                        imageList.remove(position);
                        File imageFile = new File(path);
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "updateAttributeImages() :: " + e.toString());
        }

        setAtributeImages(imageList);
        // The removals go straight into the attribute's list, so saving the move-in here stores
        // them.
        application.saveCurrentMoveIn();
        adapter.clearSelection();
        getAttribiteImages();
        // A new adapter is built rather than notifying the old one, so the grid is bound to the
        // list just reloaded.
        adapter = new MoveInGalleryAdapter(requireActivity(), imageList);
        mGrid.setAdapter(adapter);
    }

    /**
     * For each attribute matching attributeId, assigns the given list to imageList and saves the
     * move-in; with no match nothing happens.
     */
    private void setAtributeImages(List<ImageAttachments> images) {
        for (MoveInRoomTypeAttributes currentAttribute : currentArea.attributes) {
            if (currentAttribute.attributeId.equalsIgnoreCase(attributeId)) {
                imageList = images;
                application.saveCurrentMoveIn();
            }
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, after a delete or on back, so no stale selection carries
        // over.
        adapter.clearSelection();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The grid's checked count already includes the change being reported; checking a third
        // item gives a subtitle of "3 " followed by the items_selected text.
        int selectCount = mGrid.getCheckedItemCount();
        if (checked) {
            // The adapter keeps the selection as position-to-attachment pairs, which
            // deleteAttributeImages later reads.
            adapter.setNewSelection(position, imageList.get(position));
        } else {
            adapter.removeSelection(position);
        }
        if (selectCount == 1) {
            mode.setSubtitle(getString(R.string.one_item_selected));
        } else {
            mode.setSubtitle(String.format("%s %s", selectCount, getString(R.string.items_selected)));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The preview opens at the tapped position and finds the same attribute through the shared
        // argument key.
        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        intent.putExtra("PREVIEW_PAGE", position);
        intent.putExtra("MEDIA_MODE", "MEDIA_BEFORE");
        intent.putExtra("MOVEIN_IMAGES", true);
        intent.putExtra("moveOutAreaUnitAttributeId", attributeId);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up navigation pops this fragment off the back stack.
                getFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the capture path so a camera result can still be matched to its file after the
        // fragment is recreated.
        outState.putString("imagePath", imagePath);
    }

    @Override
    public void onResume() {
        // The grid is redrawn each time the fragment resumes, including on return from the camera,
        // editor or preview.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK adds an image; a cancel is just logged, and any other result code is
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAPTURE_IMAGE_CODE:
                    // The camera has already written to the file at imagePath, so only the
                    // attachment entry is added.
                    insertAttribueImaePath(imagePath);
                    updateUI();
                    editImage();
                    break;
                case PICK_IMAGE_ACTIVITY_REQUEST_CODE:
                    // A fresh target file replaces the path set in pickImagesFromGallery, and the
                    // picked content URI and this path are passed to processFileSelected before
                    // the entry is added.
                    File imageFile = MediaUtils.createFile(requireActivity(), MediaType.PICTURE);
                    imagePath = imageFile.getAbsolutePath();
                    processFileSelected(data.getData(), imagePath);
                    insertAttribueImaePath(imagePath);
                    updateUI();
                    editImage();
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        }
    }

    /**
     * Reloads imageList from the current area and binds a new adapter to it.
     */
    private void updateUI() {
        getAttribiteImages();
        adapter = new MoveInGalleryAdapter(requireActivity(), imageList);
        mGrid.setAdapter(adapter);
    }

    /**
     * Uses the application's current area, not the currentArea field, creates the attachment list
     * if it is null, and appends an entry marked as not uploaded to each matching attribute before
     * saving the move-in.
     */
    private void insertAttribueImaePath(String path) {
        for (MoveInRoomTypeAttributes currentAttribute : getApplication().getCurrentMOUnitArea().attributes) {
            if (currentAttribute.attributeId.equalsIgnoreCase(attributeId)) {
                if (currentAttribute.imageAttachments == null) {
                    currentAttribute.imageAttachments = new ArrayList<>();
                }
                ImageAttachments image = new ImageAttachments();
                image.attributeImagePath = path;
                image.isUploaded = false;
                currentAttribute.imageAttachments.add(image);
                imageList = currentAttribute.imageAttachments;
            }
        }
        saveMo();
    }

    private void saveMo() {
        getApplication().saveCurrentMoveIn();
    }

    /**
     * Opens the editor on the image just added, since imagePath still points at it.
     */
    private void editImage() {
        Intent intent = new Intent(getActivity(), ImageEditActivity.class);
        intent.putExtra("IMAGE_PATH", imagePath);
        // Watermark is two lines: "unit number, area description" and the attribute name. For example,
        // unit 12B with area Kitchen gives "12B, Kitchen". Locale.ENGLISH keeps the format the
        // same on every device.
        intent.putExtra("IMAGE_WARTER_MARK_DETAILS",
                new String[] { String.format(Locale.ENGLISH, "%s, %s", getApplication().getProfile().unitNumber, currentArea.description),
                        getCurrentAttributeName() });
        startActivity(intent);
    }

    /**
     * Returns the description of the attribute matching attributeId, or an empty string when none
     * matches, which leaves the watermark's second line blank.
     */
    private String getCurrentAttributeName() {
        for (MoveInRoomTypeAttributes currentAttribute : currentArea.attributes) {
            if (currentAttribute.attributeId.equalsIgnoreCase(attributeId)) {
                return currentAttribute.description;
            }
        }
        return "";
    }

    /**
     * Shows a chooser over ACTION_PICK apps for any image type; the path set here is replaced when
     * the result arrives.
     */
    private void pickImagesFromGallery() {
        File imageFile = MediaUtils.createFile(requireActivity(), MediaType.PICTURE);
        imagePath = imageFile.getAbsolutePath();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Called by ChooseMediaFragment; any source value other than 1 or 2 does nothing.
     */
    @Override
    public void selectedMedia(int source) {
        // 1: take a picture with the camera, 2: pick one from the gallery
        if (source == 1) {
            captureImage();
        } else if (source == 2) {
            pickImagesFromGallery();
        }
    }

    private void showMediaChooseFragment() {
        ChooseMediaFragment dialog = ChooseMediaFragment.newInstance();
        // Registering this fragment as the listener sends the user's choice to selectedMedia.
        dialog.setChooseMediaListener(this);
        dialog.show(requireActivity().getSupportFragmentManager(), "Choose Media");
    }
}
