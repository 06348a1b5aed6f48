package net.brilazo.yottatenant.activities.movein;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.AppCompactBaseActivity;
import net.brilazo.yottatenant.activities.ImageEditActivity;
import net.brilazo.yottatenant.enums.MediaType;
import net.brilazo.yottatenant.fragments.movein.MoveInAreaDetailsFragment;
import net.brilazo.yottatenant.interfaces.AttributeImageSelectedListener;
import net.brilazo.yottatenant.model.movein.ImageAttachments;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;
import net.brilazo.yottatenant.utils.MediaUtils;

/**
 * Shows the details of the application's current unit area and captures photos for its attributes.
 */
public class MoveInRoomDetailsActivity extends AppCompactBaseActivity implements AttributeImageSelectedListener {

    private boolean isFirstTime = true;
    private static FragmentManager staticFragmentmanager;
    private static YottaApplication application;
    private String roomTypeId;

    private ProgressBar pb;

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.empty_framelayout;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.movein_checklist);
        }
        // The id passes through to the fragment under the same key it arrived with.
        roomTypeId = getIntent().getStringExtra("moveOutAreaUnitId");
        // A recreated screen gets back the path the camera is writing to.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        staticFragmentmanager = getSupportFragmentManager();
        application = (YottaApplication) getApplication();
        pb=findViewById(R.id.move_out_fragment_activity_progress);
        // The layout must contain this progress view, because it is used without a null check.
        pb.setVisibility(View.GONE);
        navigateToDetailsFragment();
    }

    private void navigateToDetailsFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("moveOutAreaUnitId", roomTypeId);
        MoveInAreaDetailsFragment fragment = new MoveInAreaDetailsFragment();
        fragment.setArguments(bundle);
        // The fragment is committed before the area is checked. With no current area the activity
        // finishes, otherwise the area description becomes the title.
        navigateMoveInFragment(fragment, MoveInAreaDetailsFragment.class.getSimpleName(), null, false);
        MoveInRoomType moveInRoomType = application.getCurrentMOUnitArea();
        if(moveInRoomType!=null)
            getSupportActionBar().setTitle(moveInRoomType.description);
        else
        finish();
    }

    @Override
    public void navigateImageGallery(String attributeId) {

    }

    /**
     * Keeps the attribute across the camera round trip. It is static so the static lookup can read
     * it.
     */
    private static String MOVE_IN_AREA_UNIT_ATTRIBUTE_ID;

    @Override
    public void takeImagePicture(String moveInAreaUnitId, String moveInAreaAttributeId) {
        MOVE_IN_AREA_UNIT_ATTRIBUTE_ID = moveInAreaAttributeId;
        dispatchTakePictureIntent(REQUEST_TAKE_PHOTO, moveInAreaUnitId, moveInAreaAttributeId);

    }

    @Override
    public void onPictureSelected(String mCurrentPhotoPath) {
        insertAttribueImaePath(mCurrentPhotoPath);

        Intent intent = new Intent(MoveInRoomDetailsActivity.this,
                ImageEditActivity.class);
        intent.putExtra("IMAGE_PATH", mCurrentPhotoPath);
        intent.putExtra("IMAGE_WARTER_MARK_DETAILS",
                new String[]{application.getCurrentMOUnitArea().description,
                        getCurrentAttributeName()
                });
        startActivity(intent);
    }

    private static MoveInRoomTypeAttributes getCurrentAttribute() {
        for (MoveInRoomTypeAttributes attributes : application.getCurrentMOUnitArea().attributes) {
            if (attributes.attributeId.equalsIgnoreCase(MOVE_IN_AREA_UNIT_ATTRIBUTE_ID)) {
                return attributes;
            }
        }
        return null;
    }

    private String getCurrentAttributeName() {
        for (MoveInRoomTypeAttributes attributes : application.getCurrentMOUnitArea().attributes) {
            if (attributes.attributeId.equalsIgnoreCase(MOVE_IN_AREA_UNIT_ATTRIBUTE_ID)) {
                return attributes.description;
            }
        }
        return "";
    }

    /**
     * With no camera app nothing happens. A failure creating the file shows its message as a
     * toast.
     */
    protected void dispatchTakePictureIntent(int requestCode, String areaUnitId, String attributeId) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            String message = null;
            try {
                photoFile = createImageFile(areaUnitId, attributeId);
            } catch (IOException ex) {
                // Error occurred while creating the File
                message = ex.getLocalizedMessage();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = getContentUriFromFilePath(photoFile);
                grantPermissionForIntent(takePictureIntent, photoURI);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            } else if (message != null) {
                Toast.makeText(MoveInRoomDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void grantPermissionForIntent(Intent takePictureIntent, Uri photoURI) {
        // Let every app that can handle the capture intent read and write the target URI
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;

            grantUriPermission(packageName, photoURI,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }


    protected static final int REQUEST_TAKE_PHOTO = 1;
    protected String mCurrentPhotoPath;

    private Uri getContentUriFromFilePath(File photoFile) {
        return FileProvider.getUriForFile(this, "com.yottareal.android", photoFile);
    }

    /**
     * The file from MediaUtils is used directly as the camera output, and its path is recorded for
     * onActivityResult.
     */
    private File createImageFile(String areaUnitId, String attributeId) throws IOException {
        File imageFile = MediaUtils.createFile(this,MediaType.PICTURE);
        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = imageFile.getAbsolutePath();
        Log.d(MoveInDetailsFragmentActivity.class.getSimpleName(), mCurrentPhotoPath);
        return imageFile;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // Only a successful capture records an attachment.
                if (resultCode == RESULT_OK) {
                    onPictureSelected(mCurrentPhotoPath);
                }
        }
    }

    private Uri getContentUriForFile(File photoFile) {
        return FileProvider.getUriForFile(this, "com.yottareal.android", photoFile);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This depends on the attribute id recorded in takeImagePicture.
     */
    private void insertAttribueImaePath(String attributeImaePath) {
        for (MoveInRoomTypeAttributes attributes : application.getCurrentMOUnitArea().attributes) {
            if (attributes.attributeId == getCurrentAttribute().attributeId) {
                if (attributes.imageAttachments == null)
                    attributes.imageAttachments = new ArrayList<>();
                ImageAttachments imageAttachments = new ImageAttachments();
                imageAttachments.attributeImagePath = attributeImaePath;
                imageAttachments.isUploaded = false;
                attributes.imageAttachments.add(imageAttachments);
            }

        }
        saveMo();
    }

    private void saveMo() {
    }

    /**
     * This uses the fragment manager from the most recent onCreate. commitAllowingStateLoss lets
     * the replace run after state is saved, but that transaction can be lost when the activity is
     * restored. The container is replaced, and a back stack entry is added only when asked.
     */
    public static class YottaBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }

        protected void navigateBroadcastFragment(Fragment fragment, String tagName,
                                                 Bundle args, boolean isAddToBackStack) {
            if (args != null)
                fragment.setArguments(args);
            FragmentTransaction ft = staticFragmentmanager.beginTransaction();
            ft.replace(R.id.container, fragment);
            if (isAddToBackStack)
                ft.addToBackStack(tagName);
            ft.commitAllowingStateLoss();
        }
    }


}
