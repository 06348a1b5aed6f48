package net.brilazo.yottatenant;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.brilazo.yottatenant.activities.SplashActivity;

/**
 * The app's start (README): starts the API stand-in, launches the launcher activity in
 * Robolectric, lets the app go to its first screen and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        TestEnv.server();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity screen = TestEnv.next(splash);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Title: " + screen.getTitle());
        for (String text : TestEnv.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
    }
}
