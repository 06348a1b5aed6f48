/*
 * Base for the app's AppCompat screens. Its onCreate locks the orientation from the tablet_ui
 * flag, inflates the subclass layout from getLayoutResource, and installs the toolbar from
 * getToolbarResource as the support action bar. Subclasses must therefore return valid ids and
 * call super.onCreate before they use toolbar or context. It also provides shared helpers for
 * fonts loaded from assets, toasts, fragment swaps into two fixed containers, runtime permissions,
 * a blocking progress dialog and signing out. getApp gives access to the shared session state held
 * by the application object.
 */
package net.brilazo.yottatenant.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.controller.MoveInController;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.utils.PrefManager;

public abstract class AppCompactBaseActivity extends AppCompatActivity{
    private static final String TAG = AppCompactBaseActivity.class.getSimpleName();


    /**
     * Set to this in onCreate and null before that.
     */
    protected Context context;
    /**
     * boolean to check the pause state of the activity.
     */
    protected boolean isActivityPaused = false;

    /**
     * method to set up the action bar, shows the back button
     */
    protected void setupActionBar() {
        // Null when the theme provides no action bar and setToolbar found no toolbar, in which
        // case the back button is not shown.
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Does nothing when no toolbar was found in the layout.
     */
    protected void setTitles(String mainTitle, String subTitle){
        if(null != toolbar){
            toolbar.setTitle(mainTitle);
            toolbar.setSubtitle(subTitle);
        }
    }

    /**
     * Takes string resource ids and, like the String overload, does nothing without a toolbar.
     */
    protected void setTitles(int mainTitleId, int subTitleId){
        if(null != toolbar){
            toolbar.setTitle(mainTitleId);
            toolbar.setSubtitle(subTitleId);
        }
    }

    /**
     * Requires setToolbar to have found a toolbar, because toolbar is dereferenced without a
     * check.
     */
    protected void setActionBarIcon(int iconRes){
        this.toolbar.setNavigationIcon(iconRes);
    }

    /**
     * Abstract method to be implemented in derived activity to return the layout resource to be used
     * @return resource id of the layout file that is inflated in the activity
     */
    protected abstract int getLayoutResource();

    /**
     * Abstract method to be implemented in derived activity to return the ToolBar resource to be used
     * @return resource id of the toolbar view in the activity layout
     */
    protected abstract int getToolbarResource();

    /** ToolBar of the Activity*/
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tablet_ui is a resource boolean that the resource system resolves for the current device
        // configuration. When true the screen is locked to landscape, otherwise to portrait.
        if (getResources().getBoolean(R.bool.tablet_ui)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout must be set before setToolbar, because findViewById searches only the
        // inflated content.
        setContentView(getLayoutResource());
        context = this;
        setToolbar(getToolbarResource());

    }

    protected void setToolbar(int toolBarResource){
        // An id of 0 or less means the screen has no toolbar. In that case toolbar stays null and
        // the theme's own action bar, if any, remains.
        if(toolBarResource> 0) {
            toolbar = (Toolbar) findViewById(toolBarResource);
            if (null != toolbar) {
                setSupportActionBar(toolbar);
            }
        }
    }
    public YottaApplication getApp(){
        return (YottaApplication) getApplication();
    }
    /**
     * Each call loads a new Typeface from the assets with no caching. If loading throws, the error
     * is logged and null is returned, so callers must handle null.
     */
    public Typeface getOpenSansLightTypeFace(){
        Typeface openSansLight = null;
        try {
            openSansLight = Typeface.createFromAsset(getResources().getAssets(), "fonts/OpenSans-Light.ttf");
        }catch (Exception ex){
            Log.e(TAG, "Exception in getOpenSansLightTypeFace"+ex.getMessage());
        }
        return  openSansLight;
    }

    /**
     * Same pattern as getOpenSansLightTypeFace: it returns null after logging if the asset cannot
     * be loaded.
     */
    public Typeface getRobotoLightTypeFace(){
        Typeface robotoLight = null;
        try {
            robotoLight = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Light.ttf");
        }catch (Exception ex){
            Log.e(TAG, "Exception in getOpenSansLightTypeFace"+ex.getMessage());
        }
        return  robotoLight;
    }

    /**
     * Same pattern as the other font loaders: it returns null after logging on failure.
     */
    public Typeface getOpenSansSemiBoldTypeFace(){
        Typeface openSansSemiBold = null;
        try {
            openSansSemiBold = Typeface.createFromAsset(getResources().getAssets(), "fonts/OpenSans-Semibold.ttf");
        }catch (Exception ex){
            Log.e(TAG, "Exception in getOpenSansLightTypeFace"+ex.getMessage());
        }
        return  openSansSemiBold;
    }

    /**
     * Walks the view tree depth first. EditText and Button both extend TextView, so the first test
     * amounts to an instanceof TextView check. Any other ViewGroup is descended into, and views
     * that are neither are skipped.
     */
    public void setFont(ViewGroup group, Typeface font) {
        int count = group.getChildCount();
        View v;
        for(int i = 0; i < count; i++) {
            v = group.getChildAt(i);
            if(v instanceof TextView || v instanceof EditText || v instanceof Button) {
                ((TextView)v).setTypeface(font);
            }else if(v instanceof ViewGroup)
                setFont((ViewGroup)v, font);
        }
    }

    /**
     * Toasts use the application context so the toast keeps no reference to this activity.
     */
    protected void shortToast(int msgId){
        Toast.makeText(getApplicationContext(),getString(msgId), Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int msgId){
        Toast.makeText(getApplicationContext(),getString(msgId), Toast.LENGTH_LONG).show();
    }

    protected void shortToast(String msg){
        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(String msg){
        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
    }


    /**
     * Replaces whatever fragment is in home_container, so the current layout must contain that id.
     * With addToBackStack, Back pops back to the previous fragment under the given tag; without
     * it, the replaced fragment is dropped. commit runs asynchronously and throws if called after
     * the activity state has been saved.
     */
    public void navigateFragment(Fragment fragment, String tag, Bundle args, boolean addToBackStack){
        if(null != args){
            fragment.setArguments(args);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.replace(R.id.home_container, fragment);
        if(addToBackStack)
            fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    /**
     * Same as navigateFragment but targets the container view and keeps the default transition,
     * for screens whose layout uses that id.
     */
    protected void navigateMoveInFragment(Fragment fragment, String tag, Bundle args, boolean addToBackStack){
        if(null != args){
            fragment.setArguments(args);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        if(addToBackStack)
            fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    /**
     * Below API 23 nothing is requested and no result callback arrives, since permissions are then
     * granted at install time.
     */
    protected void requestPermissionAccess(String permissionToRequest, int requestCode){
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            requestPermissions(new String[]{permissionToRequest}, requestCode);
        }
    }

    /**
     * checks whether the given context has been granted the permission, using {@link ContextCompat#checkSelfPermission}
     * @return integer representing Status of Permission access
     * @see android.content.pm.PackageManager#PERMISSION_DENIED
     * @see android.content.pm.PackageManager#PERMISSION_GRANTED
     */
    public int checkPermission(Context context, String permission){
        return  ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Builds the dialog from fragment_progress and shows it before returning. Because it is not
     * cancelable, Back and outside taps do not close it, and the caller must dismiss the returned
     * dialog.
     */
    protected  AlertDialog getProgressDialog(String dailogmessage){
        AlertDialog alertDialog = null;
        AlertDialog.Builder dialog =  new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_progress, null);
        dialog.setCancelable(false);
        TextView progressMessage = dialogView.findViewById(R.id.progress_text);
        progressMessage.setText(dailogmessage);
        dialog.setView(dialogView);
        alertDialog = dialog.create();
        alertDialog.show();
        return  alertDialog;
    }

    /**
     * Signs out in this order: delete the stored move-in, clear the login details, reset the login
     * flag, user id and token preferences, and cancel all notifications. It then finishes and
     * starts LoginActivity in a new, cleared task so no earlier screen stays on the back stack. If
     * any step throws, the rest are skipped and the activity only finishes.
     */
    public void cleanUpAndRelogin() {
        try {
            MoveInController controller = new MoveInController(this);
            controller.deleteMoveIn(controller.getUserMoveIn());
            new ProfileController(this).cleanLoginDetails();
            PrefManager.saveBool(this, "IS_LOGGED_IN", false);
            PrefManager.saveString(this, "USERID", "");
            PrefManager.saveString(this, "TOKEN", "");
            NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(nManager != null){
                nManager.cancelAll();
            }
            finish();
            startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

}
