/*
 * Shows the work-order media tabs in a ViewPager with a SlidingTabLayout, built only once storage
 * access is in place. If read access is already held, the pager is built at once. Otherwise read
 * access and then write access are requested through codes 101 and 102, and the pager is built
 * only after both are granted. On each page change, the page shown gets onResumeFragment and the
 * page left gets onPauseFragment, with currentPos remembering which page was left.
 */
package net.brilazo.yottatenant.activities;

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
import net.brilazo.yottatenant.adapters.WorkOrderMediaViewPagerAdapter;
import net.brilazo.yottatenant.fragments.FragmentLifeCycle;
import net.brilazo.yottatenant.views.SlidingTabLayout;

public class WorkOrderMediaActivity extends AppCompactBaseActivity implements ViewPager.OnPageChangeListener {
    private ViewPager mViewPager;
    private SlidingTabLayout tabs;
    private WorkOrderMediaViewPagerAdapter adapter;
    /**
     * Index of the page last shown, so onPageSelected knows which fragment to pause. It starts at
     * 0, the pager's first page.
     */
    int currentPos = 0;
    /**
     * Index of the first tab to show, from WORK_ORDER_MEDIA_MODE, with a default of 0.
     */
    int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewPager = (ViewPager) findViewById(R.id.work_order_media_view_pager);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.work_order_media);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The pager gets no adapter until storage access is confirmed.
        checkStoragePermission();


    }


    private void updateUI() {
        String[] medias = getResources().getStringArray(R.array.work_order_medias);
        mode = getIntent().getIntExtra("WORK_ORDER_MEDIA_MODE", 0);
        adapter = new WorkOrderMediaViewPagerAdapter(getSupportFragmentManager(), medias);
        mViewPager.setAdapter(adapter);
        // The listener is added before setCurrentItem, so jumping to the requested tab fires
        // onPageSelected and currentPos follows it.
        mViewPager.addOnPageChangeListener(this);


        tabs = (SlidingTabLayout) findViewById(R.id.pager_title_strip);
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(mViewPager);

        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The same indicator colour is used for every tab.
                return getResources().getColor(R.color.title_color);
            }
        });
        mViewPager.setCurrentItem(mode);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Show comes before hide. Both fragments are taken from the adapter by index, the new
        // position and the remembered one.
        FragmentLifeCycle fragmentToShow = adapter.getItem(position);
        FragmentLifeCycle fragmentToHide = adapter.getItem(currentPos);

        fragmentToShow.onResumeFragment();
        fragmentToHide.onPauseFragment();

        currentPos = position;

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.workorder_media_layout;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A grant of read access (101) leads to a request for write access (102), and only a grant
        // of 102 builds the pager. A denial or an empty result for either request shows a toast
        // and closes the screen.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
            } else {
                Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateUI();
            } else {
                Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /*
     *
     * Check for the Runtime permission for storage area
     * */

    private void checkStoragePermission() {
        // Below Android M, storage permissions are granted at install time, so the pager is built
        // directly. Otherwise read access is requested either directly or from a dialog whose only
        // button makes the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                updateUI();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WorkOrderMediaActivity.this);
                    builder.setMessage(R.string.permission_media_storage);
                    builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        } else {
            updateUI();
        }
    }
}
