/*
 * Launches the app from SplashActivity under Robolectric against the test API server and checks
 * the first screen it opens: the login screen with nothing stored, and the home screen when a
 * sign-in is already saved.
 */
package net.brilazo.yottatenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import net.brilazo.yottatenant.activities.LoginActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.activities.SplashActivity;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.model.Login;
import net.brilazo.yottatenant.utils.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The server has to be up before the launch; TestEnv.next waits for the activity the splash
     * starts and then creates it.
     */
    private Activity start() {
        TestEnv.server();
        return TestEnv.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    @Test
    public void freshInstallReachesTheLoginScreen() {
        Activity screen = start();
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(screen.findViewById(R.id.login_layout_login_btn).isShown());
    }

    @Test
    public void storedSignInReachesTheHomeScreen() throws IOException {
        TestEnv.server();
        // Gets a real token from the server so the saved sign-in is one the server accepts.
        Login login = APIUtils.getAPIService().generateToken("jane.doe@example.com", "Tenant#2024", "password", 0,
                "application/x-www-form-urlencoded", "utf-8").execute().body();
        // Used only as a Context for writing the preferences and the database.
        Activity app = Robolectric.setupActivity(Activity.class);
        PrefManager.saveBool(app, "IS_LOGGED_IN", true);
        PrefManager.saveString(app, "TOKEN", login.access_token);
        new ProfileController(app).saveTokenDetails(login);

        Activity screen = start();
        assertEquals(ResidentHomeActivity.class, screen.getClass());
        // The profile name arrives after a request, so the test waits for it.
        TestEnv.waitFor(() -> TestEnv.visibleTexts(screen).contains("Jane Doe"));
    }
}
