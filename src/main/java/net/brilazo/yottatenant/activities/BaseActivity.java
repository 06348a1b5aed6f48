/*
 * Base for screens built on the framework Activity rather than AppCompat. onCreate locks the
 * orientation from tablet_ui, and the class offers the same asset-font, toast and permission
 * helpers as AppCompactBaseActivity. It adds postGCMTokenToServer, which sends the device's stored
 * push token to the backend. It has no layout or toolbar handling, so subclasses set their own
 * content view.
 */
package net.brilazo.yottatenant.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.model.DeviceTokenModel;
import net.brilazo.yottatenant.utils.PrefManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseActivity extends Activity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getResources().getBoolean(R.bool.tablet_ui)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected void navigateFragment(Fragment fragment, String tag, Bundle args, boolean addToBackStack){

    }

    public YottaApplication getApp(){
      return (YottaApplication) getApplication();
    }

    /**
     * Loads a new Typeface on each call and returns null after logging if the asset cannot be
     * read.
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
     * Same pattern as the other loaders: callers get null when loading fails.
     */
    public Typeface getRobotoRegularTypeFace(){
        Typeface robotoRegular = null;
        try {
            robotoRegular = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Regular.ttf");
        }catch (Exception ex){
            Log.e(TAG, "Exception in getOpenSansLightTypeFace"+ex.getMessage());
        }
        return  robotoRegular;
    }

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
     * Recursive walk: any TextView subclass gets the font, and any other ViewGroup is searched for
     * more.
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
     * Uses the application context so a toast shown while finishing keeps no reference to this
     * activity.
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
     * Reads the push token and the API token from preferences and does nothing when no push token
     * is stored. The request is sent with a header of the form "bearer <token>", so an empty TOKEN
     * produces "bearer " alone. The call is queued asynchronously. A successful response marks
     * sentTokenToServer true, while a failure or an unsuccessful status leaves the flag unchanged.
     */
    public void postGCMTokenToServer(){
        String gcmToken = PrefManager.getString(this, "gcm_token", null);
        String token = PrefManager.getString(this, "TOKEN", "");
        if(gcmToken != null){
            DeviceTokenModel deviceToken = new DeviceTokenModel();
            deviceToken.deviceToken = gcmToken;
            deviceToken.platformId = 1;

            APIUtils.getAPIService().insertUserDevice(String.format("bearer %s", token), "application/json", deviceToken).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if(response.isSuccessful()){
                        // Uses the application context because the callback can arrive after this
                        // activity has finished.
                        PrefManager.saveBool(getApplicationContext(), "sentTokenToServer", true);
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {

                }
            });
        }

    }

    /**
     * Below API 23 this does nothing, because permissions are granted at install and no request
     * dialog or callback follows.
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
}
