/*
 * Turns incoming Firebase data messages into notifications the user can tap to open a screen, and
 * keeps the device's push token in preferences. onMessageReceived reads string fields from the
 * data map and parses an optional feedback JSON with Gson. Only for a logged-in user does it hand
 * everything to sendNotification. sendNotification picks the screen to open: FeedbackActivity when
 * feedback is present, ChangePasswordActivity for type 15, otherwise PushReceiverActivity.
 * getNotificationId maps the type to a notification id, so each type has one slot.
 */
package net.brilazo.yottatenant.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.activities.ChangePasswordActivity;
import net.brilazo.yottatenant.activities.FeedbackActivity;
import net.brilazo.yottatenant.activities.PushReceiverActivity;
import net.brilazo.yottatenant.model.feedback.FeedbackEssentials;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.YLog;

public class ResidentPushMessageListener extends FirebaseMessagingService {
    private static final String TAG = "Resident-Message-Receiver";

    /**
     * Keys read from the data payload of each message.
     */
    private static final String PUSH_MESSAGE = "message";
    private static final String PUSH_PAYLOAD = "json_payload";
    private static final String PUSH_TITLE = "title";
    private static final String PUSH_NOTIFICATION_TYPE = "notification_type";
    private static final String FEEDBACK_DETAILS = "feedback";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Stores the refreshed token and clears sentTokenToServer, so the stored token counts as
        // unsent.
        PrefManager.saveString(ResidentPushMessageListener.this, "gcm_token", token);
        PrefManager.saveBool(ResidentPushMessageListener.this, "sentTokenToServer", false);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data map is read; every value is a string, and any absent key yields null.
        Map<String, String> data = remoteMessage.getData();

        String message = data.get(PUSH_MESSAGE);
        String title = data.get(PUSH_TITLE);
        String notificationType = data.get(PUSH_NOTIFICATION_TYPE);
        String feedBackData = data.get(FEEDBACK_DETAILS);
        String passwordComplexity = data.get("passwordComplexity");
        String passwordComplexityMessage = data.get("passwordComplexityMessage");

        // The feedback JSON is parsed even when logged out; this flag only gates posting.
        boolean isUserLogIn = PrefManager.getBool(ResidentPushMessageListener.this, "IS_LOGGED_IN", false);
        FeedbackEssentials feedbackEssentials = null;
        if (feedBackData != null) {
            Gson gson = new Gson();
            feedbackEssentials = gson.fromJson(feedBackData, FeedbackEssentials.class);
        }
        // A message without message text is dropped, whatever else it carries.
        if (message != null && isUserLogIn) {
            sendNotification(title, message, notificationType, passwordComplexity, passwordComplexityMessage, feedbackEssentials);
        }
    }

    private void sendNotification(String title, String message, String notificationType, String passwordComplexity, String passwordComplexityMessage, FeedbackEssentials feedbackEssentials) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "message_channel");
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        // A title under 15 characters is shown as sent. A null title, or one of 15 or more
        // characters (say 20), falls back to the app name in both the collapsed and expanded
        // views.
        if (title != null && title.length() < 15) {
            mBuilder.setContentTitle(title);
            style.setBigContentTitle(title);
        } else {
            mBuilder.setContentTitle(getString(R.string.app_name));
            style.setBigContentTitle(getString(R.string.app_name));
        }
        mBuilder.setSmallIcon(R.drawable.icn_yotta_notification);
        style.bigText(message);
        mBuilder.setContentText(message);
        mBuilder.setStyle(style);
        Intent resultIntent = null;
        // Default id, kept only when there is no feedback and no type.
        int notificationId = 100001;

        if (feedbackEssentials != null) {
            resultIntent = new Intent(this, FeedbackActivity.class);
            // Formatting with %s turns each id into its string form, so these two extras are
            // strings.
            resultIntent.putExtra("feedback_template_id", String.format(Locale.ENGLISH, "%s", feedbackEssentials.managementFeedbackModelId));
            resultIntent.putExtra("feedback_reference_id", String.format(Locale.ENGLISH, "%s", feedbackEssentials.referenceId));
            resultIntent.putExtra("feedback_survey_id", feedbackEssentials.feedbackSurveyTypeId);
            // The description is added only together with a work order number.
            if (feedbackEssentials.workOrderNumber != null) {
                resultIntent.putExtra("feedback_workorder_id", feedbackEssentials.workOrderNumber);
                if (feedbackEssentials.workOrderDescription != null) {
                    resultIntent.putExtra("feedback_workorder_description", feedbackEssentials.workOrderDescription);
                }
            }
            // With feedback, the id still comes from the type; for example, type 2 gives 100003.
            notificationId = getNotificationId(Integer.parseInt(notificationType));
        } else {
            // Type 15 opens the password change screen, passing the complexity as an int parsed
            // from its string, along with its message.
            if (notificationType!=null && Integer.parseInt(notificationType) == 15) {
                resultIntent = new Intent(this, ChangePasswordActivity.class);
                resultIntent.putExtra("passwordComplexity",Integer.parseInt(passwordComplexity));
                resultIntent.putExtra("passwordComplexityMessage",passwordComplexityMessage);
            } else {
                resultIntent = new Intent(this, PushReceiverActivity.class);
                resultIntent.putExtra("push_title", title);
                resultIntent.putExtra("push_message", message);
            }

            // The type goes to the opened screen as an int and also picks the id: type 15 ends at
            // 100005, type 7 at 100004.
            if (notificationType != null) {
                YLog.d(TAG, " data " + notificationType);
                resultIntent.putExtra("push_type", Integer.parseInt(notificationType));
                notificationId = getNotificationId(Integer.parseInt(notificationType));
            }
        }


        // The notification id is also the request code, so each type gets its own PendingIntent,
        // and FLAG_ONE_SHOT lets it fire once. A new push of the same type replaces the earlier
        // notification, and FLAG_UPDATE_CURRENT gives its PendingIntent the new push's extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // The notification is dismissed once tapped.
        mBuilder.setAutoCancel(true);
        // Posting with an id already showing replaces that notification.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Maps type 1 to 100002, 2 to 100003 and 15 to 100005; any other type, such as 3, gets 100004.
     */
    private int getNotificationId(int notificationType) {
        switch (notificationType) {
            case 1:
                return 100002;
            case 2:
                return 100003;
            case 15:
                return 100005;
        }
        return 100004;
    }

    private int getNextInt() {
        return new Random().nextInt() % 10;
    }
}
