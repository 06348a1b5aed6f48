package net.brilazo.yottatenant.activities;

import android.content.Intent;
import android.os.Bundle;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.asynctasks.SetupAsyncTask;
import net.brilazo.yottatenant.utils.PrefManager;

/**
 * Launcher screen. Runs the setup task, then opens the home screen for a logged-in user (sending a
 * push token not yet sent) or the login screen otherwise.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new SetupAsyncTask(this).execute();
    }

    public void goToNextScreen() {
        if (PrefManager.getBool(this, "IS_LOGGED_IN", false)) {
            // A push token refreshed while signed in (ResidentPushMessageListener) is sent now.
            if (!PrefManager.getBool(this, "sentTokenToServer", false)) {
                postGCMTokenToServer();
            }
            startActivity(new Intent(getApplicationContext(), ResidentHomeActivity.class));
        } else {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        }
        finish();
    }
}
