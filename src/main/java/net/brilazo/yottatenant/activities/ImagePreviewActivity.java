/*
 * Collects one display path per image into a list, taken either from the app's current move-in
 * area or from the current work order as the intent extras choose. It then pages through that list
 * with one ImagePreviewFragment per entry. The list is filled completely in onCreate before the
 * adapter that reads it by position is attached.
 */
package net.brilazo.yottatenant.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.fragments.ImagePreviewFragment;
import net.brilazo.yottatenant.model.Image;
import net.brilazo.yottatenant.model.WorkOrderImage;
import net.brilazo.yottatenant.model.movein.ImageAttachments;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;

/**
 * Pages through images full screen, opening at "PREVIEW_PAGE": the current work order's before or
 * after images ("MEDIA_MODE"), or with "MOVEIN_IMAGES" the images of the current move-in area's
 * attribute "moveOutAreaUnitAttributeId". Paths are picked as the grids that start it pick them.
 */
public class ImagePreviewActivity extends AppCompactBaseActivity {

    /**
     * Filled only in onCreate, before the pager asks for its count. A pager position is an index
     * into this list.
     */
    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        if (getIntent().getBooleanExtra("MOVEIN_IMAGES", false)) {
            String attributeId = getIntent().getStringExtra("moveOutAreaUnitAttributeId");
            List<ImageAttachments> images = new ArrayList<>();
            // Every attribute is checked with no early exit, so with duplicate ids the last match
            // wins. With no match the list stays empty and the pager shows no pages.
            for (MoveInRoomTypeAttributes attribute : getApp().getCurrentMOUnitArea().attributes) {
                if (attribute.attributeId.equalsIgnoreCase(attributeId)) {
                    images = attribute.imageAttachments;
                }
            }
            for (ImageAttachments image : images) {
                // The uploaded URL comes first. The local path is used only when awsImageUrl is
                // null or empty.
                paths.add(TextUtils.isEmpty(image.awsImageUrl) ? image.attributeImagePath : image.awsImageUrl);
            }
        } else {
            WorkOrderImage images = getApp().getCurrentWorkOrder().media.images;
            // Any MEDIA_MODE other than exactly "MEDIA_AFTER", including a missing one, shows the
            // before images.
            for (Image image : "MEDIA_AFTER".equals(getIntent().getStringExtra("MEDIA_MODE"))
                    ? images.afterImages : images.beforeImages) {
                // The preference is the reverse of the move-in case: the local file first, and
                // awsPath only when localPath is null or empty.
                paths.add(TextUtils.isEmpty(image.localPath) ? image.awsPath : image.localPath);
            }
        }
        ViewPager pager = findViewById(R.id.image_preview_pager);
        // The state adapter keeps fragments only for pages near the current one and rebuilds the
        // others from their paths when they come back.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ImagePreviewFragment.create(paths.get(position));
            }

            @Override
            public int getCount() {
                return paths.size();
            }
        });
        // ViewPager clamps a page number past either end, so an out-of-range PREVIEW_PAGE opens
        // the first or last image.
        pager.setCurrentItem(getIntent().getIntExtra("PREVIEW_PAGE", 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_image_preview;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }
}
