/*
 * Runs a navigation drawer whose list items each open a fragment in the home container. On startup
 * it also fetches the master table from the API when the controller returns none. onCreate builds
 * the UI through initUi, which wires the adapter, the click listener and the drawer toggle.
 * onPostCreate, onConfigurationChanged and onOptionsItemSelected all forward to that same toggle,
 * so mDrawerToggle must exist before those callbacks run. A fetched table is handed to the
 * controller inside an asynchronous callback, and the local table field is not updated there.
 */
package net.brilazo.yottatenant.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.NavigationDrawerAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.MasterTable;
import net.brilazo.yottatenant.controller.MasterTableController;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.utils.PrefManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private NavigationDrawerAdapter navigationAdapter;
    private DrawerLayout mDrawerLayout;
    private ListView leftNavogationDrawer;
    private ActionBarDrawerToggle mDrawerToggle;

    private FrameLayout mainContainer;
    private MasterTableController masterController;
    /**
     * Holds the table read from the controller in onCreate; a null result is what triggers
     * getMasterDetails.
     */
    private MasterTable table;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        initUi();

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        masterController = new MasterTableController(this);
        table = masterController.getMasterTable();
        if (table == null) {
            getMasterDetails();
        }
    }

    private void initUi() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftNavogationDrawer = (ListView) findViewById(R.id.navigation_drawer);

        navigationAdapter = new NavigationDrawerAdapter(this);
        // Single choice mode lets setItemChecked in onItemClick keep exactly one drawer row
        // highlighted.
        leftNavogationDrawer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        leftNavogationDrawer.setAdapter(navigationAdapter);

        mainContainer = (FrameLayout) findViewById(R.id.home_container);

        leftNavogationDrawer.setOnItemClickListener(this);
        loadDefaultFragment();

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        if(getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }

        // The toggle is built around mDrawerLayout, so this call must come after the layout lookup
        // and before the drawer listener is set, or that listener would be null.
        setActionBarToggle();

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void setActionBarToggle() {
        // Ties the drawer to the action bar home button, using the drawer icon and the open and
        // close strings; opening the drawer resets the title to the app name.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close){
            @Override
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(getString(R.string.app_name));
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        };

    }

    private void loadDefaultFragment() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle recompute its indicator after rotation or other configuration changes.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home button taps to open or close the drawer; all other items fall
        // through and return false.
        if (mDrawerToggle.onOptionsItemSelected(item)){
            return true;
        }
        switch(item.getItemId()) {
        }

        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after state restore so the indicator matches whether the drawer was left open.
        mDrawerToggle.syncState();
    }

    @Override
    public void navigateFragment(Fragment fragment, String fragmentName, Bundle bundle, boolean isAddToBackStack) {
        if(bundle != null) {
            fragment.setArguments(bundle);
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.home_container, fragment);
        if (isAddToBackStack) {
            transaction.addToBackStack(fragmentName);
        }
        transaction.commit();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NavigationDrawerOptions item = navigationAdapter.getItem(position);
        try {
            // newInstance needs an accessible no-argument constructor. If reflection fails, the
            // exception is printed and the remaining steps in the try are skipped, so the drawer
            // stays open and the selection is unchanged.
            navigateFragment((Fragment) item.getFragmentClass().newInstance(), item.getFragmentClass().getSimpleName(), null, false);
            leftNavogationDrawer.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(leftNavogationDrawer);
            navigationAdapter.setSelection(position);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void getMasterDetails() {
        // The stored token is sent as "bearer <token>" in the argument to getMasterTableDetails.
        String token = PrefManager.getString(this, "TOKEN", "");
        APIUtils.getAPIService().getMasterTableDetails(String.format("bearer %s", token)).enqueue(new Callback<MasterTable>() {
            @Override
            public void onResponse(Call<MasterTable> call, Response<MasterTable> response) {
                // Only a successful response with a non-null body is saved. Any other outcome
                // stores nothing, so the next onCreate fetches again.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        masterController.saveMasterTable(response.body());
                    }
                }
            }

            @Override
            public void onFailure(Call<MasterTable> call, Throwable t) {

            }
        });
    }
}
