/*
 * Shows a work order's before and after photos in two grids, and lets the tenant add before photos
 * by camera or gallery while the order is still NEW. The current work order and profile come from
 * the application object, and each grid's adapter is built over the order's own before or after
 * image list. A new photo passes through imagePath: the path is set before the camera or picker is
 * launched, and onActivityResult then turns it into a BEFORE Image in the before grid and opens
 * the image editor on it. Long-press multi-select with delete is wired only to the before grid,
 * and only for NEW orders.
 */
package net.brilazo.yottatenant.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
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

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.activities.ImageEditActivity;
import net.brilazo.yottatenant.activities.ImagePreviewActivity;
import net.brilazo.yottatenant.adapters.WorkOrderMediaDetailsGridAdapter;
import net.brilazo.yottatenant.enums.MediaState;
import net.brilazo.yottatenant.enums.MediaType;
import net.brilazo.yottatenant.enums.WorkOrderState;
import net.brilazo.yottatenant.model.Image;
import net.brilazo.yottatenant.model.WorkOrder;
import net.brilazo.yottatenant.utils.MediaUtils;
import net.brilazo.yottatenant.utils.Utils;
import net.brilazo.yottatenant.utils.YLog;

public class WorkOrderImageFrament extends MediaBaseFragment implements View.OnClickListener, GridView.MultiChoiceModeListener, ChooseMediaFragment.MediaListener{
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a camera return from a gallery return.
     */
    private static final int CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE = 1000;
    private static final int CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE = 1001;
    private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 1002;

    public static final String TAG = WorkOrderImageFrament.class.getSimpleName();
    private WorkOrder workOrder;
    /**
     * afterAdapter stays null for a NEW order, and both adapters stay null when there is no
     * current work order, which is why later code null-checks them.
     */
    private WorkOrderMediaDetailsGridAdapter beforeAdapter;
    private WorkOrderMediaDetailsGridAdapter afterAdapter;
    /**
     * This is the local file that the camera or gallery copy writes to. It is set before the
     * result arrives and read back when it does; it is kept in the saved state, so a fragment
     * recreated meanwhile still has it.
     */
    private String imagePath;
    private GridView before;
    private GridView after;
    /**
     * Held from onCreateActionMode until onDestroyActionMode so clearContxtualActionBar can close
     * the selection bar from outside the callbacks.
     */
    private ActionMode contextActionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.work_order_picture_detail_layout, container, false);
        // Restored first because a camera result can reach a recreated fragment, and
        // onActivityResult reads imagePath to find the captured file.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("IMAGE_PATH");
        }
        workOrder = getApplication().getCurrentWorkOrder();
        profile = getApplication().getProfile();
        // With no current work order there is nothing to show, so the activity is closed and the
        // bare view is returned with grids and adapters left unset.
        if (workOrder == null) {
            shortToast(getString(R.string.unknown_app_state));
            requireActivity().finish();
            return view;
        }
        before = view.findViewById(R.id.work_order_media_before);
        TextView addPicture = (TextView) view.findViewById(R.id.add_picture_before);
        addPicture.setOnClickListener(this);
        beforeAdapter = new WorkOrderMediaDetailsGridAdapter(requireActivity(), workOrder.media.images.beforeImages);
        before.setAdapter(beforeAdapter);
        before.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showImages("MEDIA_BEFORE", position);
            }
        });


        // Non-NEW orders hide the add button and show the after grid. NEW orders hide the after
        // section and its heading and put the before grid in modal multi-choice mode, so a
        // long-press starts the action mode handled below.
        if (workOrder.state != WorkOrderState.NEW) {
            addPicture.setVisibility(View.GONE);
            after = view.findViewById(R.id.work_order_media_after);
            afterAdapter = new WorkOrderMediaDetailsGridAdapter(requireActivity(), workOrder.media.images.afterImages);
            after.setAdapter(afterAdapter);
            after.setOnItemClickListener(new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showImages("MEDIA_AFTER", position);
                }
            });
        } else {
            view.findViewById(R.id.media_before_text).setVisibility(View.GONE);
            view.findViewById(R.id.after_picture_holder).setVisibility(View.GONE);
            before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            before.setMultiChoiceModeListener(this);
        }

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("IMAGE_PATH", imagePath);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the grids on every resume, for example after coming back from the editor or
        // preview activity; the null checks cover the NEW-order and no-work-order cases.
        if (beforeAdapter != null)
            beforeAdapter.notifyDataSetChanged();
        if (afterAdapter != null)
            afterAdapter.notifyDataSetChanged();
    }

    /**
     * The mode string tells ImagePreviewActivity which list to page through, and page is the one
     * it opens on.
     */
    private void showImages(String mode, int page) {
        Intent intent = new Intent(requireActivity(), ImagePreviewActivity.class);
        intent.putExtra("PREVIEW_PAGE", page);
        intent.putExtra("MEDIA_MODE", mode);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.add_picture_before:
                // When mobile uploads are allowed, a dialog lets the user choose camera or gallery
                // and the answer arrives in selectedMedia; otherwise the camera opens directly.
                if (profile.allowMobileUploads) {
                    showMediaChooseFragment();
                } else {
                    takePicture(CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
                break;
        }
    }

    private void takePicture(int requestCode) {
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result means no app can handle image capture, so nothing is launched and
        // imagePath keeps its old value.
        if (takePicture.resolveActivity(requireActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = MediaUtils.createFile(requireActivity(), MediaType.PICTURE);
            // The camera writes into the file given by EXTRA_OUTPUT and returns no path, so the
            // path must be saved here; the FileProvider authority used is the package name.
            imagePath = photoFile.getAbsolutePath();
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireActivity(), requireActivity().getPackageName(), photoFile));
            startActivityForResult(takePicture, requestCode);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code is ignored, and a cancel is only logged.
        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE)) {
                // Camera path: the photo is already at imagePath, so it is added as a BEFORE image
                // and edited with a watermark (freeImage false).
                Image image = new Image(MediaState.BEFORE);
                image.localPath = imagePath;
                beforeAdapter.add(image);
                editImage(imagePath, false);
            } else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {
               // Gallery path: a fresh file is created and processFileSelected is given the picked
               // Uri and that path; the image is then added and edited with freeImage true, so no
               // watermark details are sent.
               imagePath =  MediaUtils.createFile(requireActivity(), MediaType.PICTURE).getAbsolutePath();
                processFileSelected(data.getData(), imagePath);
                Image image = new Image(MediaState.BEFORE);
                image.localPath = imagePath;
                beforeAdapter.add(image);
                editImage(imagePath,true);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        }

    }


    /**
     * Sends a null watermark when freeImage is true or there is no profile; otherwise it sends a
     * two-item array of the profile's dBAName and unitNumber.
     */
    private void editImage(String path, boolean freeImage) {
        String[] watermarkDetails = null;

        if (profile != null && !freeImage) {
            watermarkDetails = new String[]{
                    profile.dBAName,
                    profile.unitNumber
            };
        }

        Intent intent = new Intent(requireActivity(), ImageEditActivity.class);
        intent.putExtra("IMAGE_PATH", path);
        intent.putExtra("IMAGE_WARTER_MARK_DETAILS", watermarkDetails);
        startActivity(intent);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        contextActionMode = mode;
        mode.setTitle(getString(R.string.select_items));
        mode.setSubtitle(getString(R.string.item_selected));
        MenuInflater menuInflater = requireActivity().getMenuInflater();
        menuInflater.inflate(R.menu.media_multiselect_menu, menu);
        // Returning true lets the action mode start.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the bar closes, whether by delete, back or clearContxtualActionBar, so the
        // adapter selection never outlives the bar.
        beforeAdapter.clearSelection();
        contextActionMode = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        // The count comes from the GridView and covers every checked cell, but the adapter only
        // keeps cells whose image has a localPath, so a checked remote image is counted here yet
        // left out of the delete.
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


        // Exactly one item gets the singular text; any other count uses the plural, for example 3
        // gives "3 " followed by the items_selected string.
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

        // Deletes the adapter's selection, then finish() triggers onDestroyActionMode, which
        // clears the selection. Returning true marks every click as handled.
        if (item.getItemId() == R.id.item_delete) {
            deleteMedia(beforeAdapter.getSelection(), beforeAdapter);
            mode.finish();
            shortToast(getString(R.string.deleted));
        }
        return true;
    }


    /**
     * Clears both grids' selections and closes the bar if one is open.
     */
    protected void clearContxtualActionBar() {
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
        // Hiding the page drops any selection so the bar does not stay open over another page.
        if (!isVisibleToUser) {
            clearContxtualActionBar();
        }
    }


    @Override
    public void onPauseFragment() {
        // Both the pause and resume hooks clear the selection, so the page always appears with
        // nothing selected.
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }

    private void pickImagesFromGallery() {
        imagePath = MediaUtils.createFile(requireActivity(), MediaType.PICTURE).getAbsolutePath();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // The picker is wrapped in a system chooser, and its result returns with
        // PICK_IMAGE_ACTIVITY_REQUEST_CODE.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void selectedMedia(int choosenMedia) {
        // 1: take a photo, 2: pick one from the gallery
        if (choosenMedia == 1) {
            takePicture(CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE);
        } else if (choosenMedia == 2) {
            pickImagesFromGallery();
        }
    }

    private void showMediaChooseFragment() {
        ChooseMediaFragment dialog = ChooseMediaFragment.newInstance();
        // Registering this fragment as listener routes the user's choice back to selectedMedia.
        dialog.setChooseMediaListener(this);
        dialog.show(requireActivity().getSupportFragmentManager(), "Choose Media");
    }

    private void processPhotoCaptured(String path) {
        // A new destination file is always created and imagePath moved to it, even when path is
        // null or the source is missing; a failed copy only shows a toast.
        imagePath = MediaUtils.createFile(requireActivity(), MediaType.PICTURE).getAbsolutePath();
        if (path != null) {
            File destinationFile = new File(imagePath);
            File sourcefile = new File(path);
            if (sourcefile.exists()) {
                try {
                    Utils.copyFile(sourcefile, destinationFile);
                } catch (IOException e) {
                    shortToast("File Permission Problem");
                }
            } else {
                shortToast(getString(R.string.not_local_file));
            }
        }
    }

}
