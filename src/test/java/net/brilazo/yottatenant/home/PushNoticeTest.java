/*
 * Tests of ResidentPushMessageListener: how it handles tokens, and how a received data message
 * becomes a notification on "message_channel" whose tap intent opens a screen chosen by
 * notification_type. The push helper builds a RemoteMessage from key/value pairs, delivers it to
 * the service, and returns the intent saved in the content intent of the notification with the
 * given id. The first test follows a notice through PushReceiverActivity into the single-top home
 * activity. The second checks the intents and extras for feedback and password notices.
 */
package net.brilazo.yottatenant.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.ChangePasswordActivity;
import net.brilazo.yottatenant.activities.FeedbackActivity;
import net.brilazo.yottatenant.activities.PushReceiverActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.activities.SplashActivity;
import net.brilazo.yottatenant.fragments.ProfileFragment;
import net.brilazo.yottatenant.gcm.ResidentPushMessageListener;
import net.brilazo.yottatenant.utils.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notices = app.getSystemService(NotificationManager.class);
    /**
     * The service is built once per test instance, and its callbacks are called on it directly
     * instead of through messaging.
     */
    private final ResidentPushMessageListener service = Robolectric.setupService(ResidentPushMessageListener.class);

    /**
     * data alternates key and value. For example, push(100004, "message", "x",
     * "notification_type", "3") adds two pairs. An odd count throws at data[i + 1].
     */
    private Intent push(int id, String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("tenant@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        service.onMessageReceived(message.build());
        // The lookup is by the id the service posts under, so the caller must pass the id that
        // this message type uses.
        Notification notice = shadowOf(notices).getNotification(id);
        assertEquals("message_channel", notice.getChannelId());
        // The intent that was saved is returned without being fired, so its target and extras can
        // be inspected.
        return shadowOf(notice.contentIntent).getSavedIntent();
    }

    @Test
    public void tokenIsPostedAtSignInAndANoticeRoutesTheHomeScreenToItsSection() throws Exception {
        service.onNewToken("push-device");
        service.onMessageReceived(new RemoteMessage.Builder("tenant@fcm.googleapis.com").addData("message", "Signed out").build());
        // A message received before sign-in posts no notification.
        assertEquals(0, shadowOf(notices).size());

        ActivityController<ResidentHomeActivity> controller = TestEnv.start("jane.doe@example.com", "Tenant#2024", -1);
        // The poll continues until the application holds a non-null profile.
        TestEnv.waitFor(() -> ((YottaApplication) app).getProfile());
        TestEnv.waitFor(() -> Home.session(app).tenancy.devices.stream().anyMatch(d -> d.deviceToken.equals("push-device")));
        // The submit_request channel is registered by the time the profile is loaded.
        assertNotNull(notices.getNotificationChannel("submit_request"));

        // A notification_type of "2" routes to the profile section, as the wait below confirms.
        Intent tap = push(100003, "message", "Your profile was updated", "title", "Profile", "notification_type", "2");
        Activity notice = Robolectric.buildActivity(PushReceiverActivity.class, tap).setup().get();
        assertTrue(TestEnv.visibleTexts(notice).containsAll(java.util.Arrays.asList("Profile", "Your profile was updated")));
        notice.findViewById(R.id.push_result).performClick();
        Intent home = shadowOf(notice).getNextStartedActivity();
        ActivityInfo info = app.getPackageManager().getActivityInfo(home.getComponent(), PackageManager.GET_META_DATA);
        // The home activity is declared single-top, so the tap is delivered with newIntent to the
        // running instance instead of building a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);

        controller.newIntent(home);
        TestEnv.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof ProfileFragment);

        service.onNewToken("push-device-renewed"); // while signed in; the next app start sends it
        // A new splash start is what sends the renewed token, as the poll below waits for.
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestEnv.waitFor(() -> Home.session(app).tenancy.devices.stream().anyMatch(d -> d.deviceToken.equals("push-device-renewed")));
    }

    @Test
    public void feedbackAndPasswordNoticesOpenTheirScreens() {
        PrefManager.saveBool(app, "IS_LOGGED_IN", true);

        // The feedback payload is a JSON string. Its managementFeedbackModelId and referenceId
        // come back as template and reference extras.
        Intent feedback = push(100004, "message", "Tell us how we did", "notification_type", "3",
                "feedback", "{\"managementFeedbackModelId\":\"1\",\"referenceId\":\"GEN-7001\",\"feedbackSurveyTypeId\":\"1\"}");
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("1", feedback.getStringExtra("feedback_template_id"));
        assertEquals("GEN-7001", feedback.getStringExtra("feedback_reference_id"));
        // The same id 100004 replaces the earlier notification, so push reads the newer intent.
        Intent newer = push(100004, "message", "Tell us about the move-in", "notification_type", "3",
                "feedback", "{\"managementFeedbackModelId\":\"3\",\"referenceId\":\"MI-7001\",\"feedbackSurveyTypeId\":\"2\"}");
        assertEquals("MI-7001", newer.getStringExtra("feedback_reference_id")); // a tap on the shade's notice opens the newest push

        // A notification_type of "15" opens ChangePasswordActivity. The string "3" is passed on as
        // an int extra.
        Intent password = push(100005, "message", "Your password has expired", "notification_type", "15",
                "passwordComplexity", "3", "passwordComplexityMessage", "At least 8 characters");
        assertEquals(ChangePasswordActivity.class.getName(), password.getComponent().getClassName());
        assertEquals(3, password.getIntExtra("passwordComplexity", 0));
        assertEquals("At least 8 characters", password.getStringExtra("passwordComplexityMessage"));
    }
}
