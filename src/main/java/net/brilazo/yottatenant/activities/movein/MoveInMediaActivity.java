package net.brilazo.yottatenant.activities.movein;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.activities.AppCompactBaseActivity;
import net.brilazo.yottatenant.adapters.movein.MoveInMediaViewPagerAdapter;
import net.brilazo.yottatenant.views.SlidingTabLayout;

/**
 * Shows media tabs for one attribute of an area. Both ids come from the starting intent and are
 * passed to the adapter unchanged, as null if absent.
 */
public class MoveInMediaActivity extends AppCompactBaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private MoveInMediaViewPagerAdapter adapter;
    private SlidingTabLayout tabs;
    private boolean isInPreview = false;
    private String attributeId;
    private String areaId;

    int mode;
    int currentPos = 0;

    @Override
    protected int getLayoutResource() {
        return R.layout.movein_media_layout;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attributeId = getIntent().getStringExtra("moveOutAreaUnitAttributeId");
        areaId = getIntent().getStringExtra("moveOutAreaUnitId");
        isInPreview = getIntent().getBooleanExtra("IS_IN_PREVIEW_MODE", false);
        mViewPager = (ViewPager) findViewById(R.id.moveout_media_view_pager);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.work_order_media);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        checkStoragePermission();
    }

    /**
     * This runs only once storage access is settled, or directly below M. The mode extra picks the
     * starting tab and defaults to 0, the first tab.
     */
    private void updateUI() {
        String[] medias = getResources().getStringArray(R.array.medias_attached);
        mode = getIntent().getIntExtra("WORK_ORDER_MEDIA_MODE", 0);
        adapter = new MoveInMediaViewPagerAdapter(getSupportFragmentManager(), medias, attributeId, areaId, isInPreview);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(this);
        tabs = (SlidingTabLayout) findViewById(R.id.pager_title_strip);
        tabs.setDistributeEvenly(true);
        // The adapter and listener are attached before the tabs are bound and the page is chosen.
        tabs.setViewPager(mViewPager);
        // ViewPager clamps an out-of-range index to the first or last page.
        mViewPager.setCurrentItem(mode);
    }

    /**
     * Same chain as the checklist screen: read (101), then write (102), then the UI is built. A
     * denial finishes the activity before any adapter exists.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(MoveInMediaActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                updateUI();
            } else {
                if (!shouldShowRequestPermissionRationale(
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            MoveInMediaActivity.this);
                    builder.setMessage(R.string.permission_media_storage);
                    builder.setNeutralButton(R.string.yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    requestPermissionAccess(
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            101);
                                }
                            });
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    requestPermissionAccess(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            101);
                }
            }
        } else {
            updateUI();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // currentPos stays 0 until the selected page actually changes.
        currentPos = position;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty result array counts as a denial.
        if (requestCode == 101) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissionAccess(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        102);
            } else {
                Toast.makeText(MoveInMediaActivity.this,
                        R.string.permission_storage_denied,
                        Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateUI();
            } else {
                Toast.makeText(MoveInMediaActivity.this,
                        R.string.permission_storage_denied,
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
