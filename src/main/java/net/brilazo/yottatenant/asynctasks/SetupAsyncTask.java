/*
 * Runs an empty background step, then tells the splash screen to move on through goToNextScreen.
 */
package net.brilazo.yottatenant.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import net.brilazo.yottatenant.activities.SplashActivity;

public class SetupAsyncTask extends AsyncTask<Void, Void, Void> {

    private SplashActivity mSplashScreen;
    private Context mContext;

    public SetupAsyncTask(SplashActivity splashScreen) {
        super();
        this.mSplashScreen = splashScreen;
        this.mContext = splashScreen.getApplicationContext();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // AsyncTask calls onPostExecute on the main thread, so the screen change happens there
        // after doInBackground returns.
        mSplashScreen.goToNextScreen();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }
}
