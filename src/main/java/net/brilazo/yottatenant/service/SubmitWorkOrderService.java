/*
 * Uploads the current work order's image, audio and video files through the S3 provider, then
 * sends the work order to the API, reporting progress in a single notification. onStartCommand
 * hands each start id to a handler on a background thread, which runs handleWorkOrderSubmission.
 * That method builds the provider from the stored profile, takes the work order from the
 * application, shows progress, uploads media while adding one attachment record per file, and then
 * enqueues the submit call. The response callback either shows completion and sends a local
 * broadcast, or shows a failure; each outcome stops the service with the stored start id.
 */
package net.brilazo.yottatenant.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.UUID;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.aws.AwsS3Provider;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.enums.WorkOrderAttachmentState;
import net.brilazo.yottatenant.enums.WorkOrderAttachmentType;
import net.brilazo.yottatenant.fragments.WorkOrderFragment;
import net.brilazo.yottatenant.model.APIError;
import net.brilazo.yottatenant.model.Audio;
import net.brilazo.yottatenant.model.Image;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.Video;
import net.brilazo.yottatenant.model.WorkOrder;
import net.brilazo.yottatenant.model.WorkOrderAttachments;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;
import net.brilazo.yottatenant.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubmitWorkOrderService extends Service {

    private static final String TAG = SubmitWorkOrderService.class.getSimpleName();

    /**
     * Bound to the looper of the thread started in onCreate, so each submission runs off the main
     * thread, one start message at a time.
     */
    private ServiceHandler mServiceHandler;
    /**
     * Built for each submission from the stored profile; it stays null when the profile or its
     * applicationEssentials is missing, which routes handleWorkOrderSubmission to the failure
     * notification.
     */
    private AwsS3Provider s3Uploader;
    /**
     * Read from the application on each start, but only overwritten when the application holds a
     * work order, so a start without one keeps the previous value. getAttachmentForData reads this
     * field rather than a parameter.
     */
    private WorkOrder workOrder;
    /**
     * Start id of the most recent message handled. Every stopSelf call in this class passes it, so
     * Android stops the service only if it matches the latest id given to onStartCommand.
     */
    private int startId;

    // Notification
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * One fixed id serves the progress, completion and failure notifications, so each update
     * replaces the one before it.
     */
    private int notificationId = 10001;

    /**
     * Steps run in a set order: provider, work order, notification, upload, submit. The builder is
     * created before any notification helper runs. When no work order is available, the method
     * returns without a notification or a stop call.
     */
    private void handleWorkOrderSubmission() {

        // Initialising AWS API
        String logInId = PrefManager.getString(this, "USERID", "0");
        ProfileController controller = new ProfileController(this);
        Profile profile = controller.getProfile(logInId);

        if (profile != null && profile.applicationEssentials != null) {
            s3Uploader = new AwsS3Provider(2, profile);
        }

        // Setting up Work Order
        YottaApplication application = (YottaApplication) getApplication();
        if (application != null) {

            if (application.getCurrentWorkOrder() != null) {
                workOrder = application.getCurrentWorkOrder();
            }
        }

        try {
            if (workOrder != null) {

                // Initialising notification
                mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(this, "submit_request");
                mBuilder.setContentTitle(getString(R.string.submitting_work_order))
                        .setSmallIcon(R.drawable.icn_yotta_notification);
                // Indeterminate, ongoing progress; on O and later this call also puts the service
                // in the foreground.
                showNotification(true, getString(R.string.upload_inprogress));


                if (s3Uploader != null) {
                    // Runs synchronously on this thread. A failing upload throws into the catch
                    // below, which shows the generic retry message, so the submit call is not
                    // made.
                    uploadContentToAws(workOrder);
                    // With indeterminate false and a max of 0, the bar is hidden and the
                    // notification becomes dismissable while the submit request is pending.
                    showNotification(false, getString(R.string.upload_complete));
                    // Enqueues the request and returns at once; the callback is what ends the
                    // service.
                    submitWorkOrder(workOrder);

                } else {
                    failedNotification(getString(R.string.unknown_error_retry));
                    stopSelf();
                }
            }
        } catch (Exception e) {
            failedNotification(getString(R.string.unknown_error_retry));
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {

        // Dedicated looper thread at background priority. getLooper has to follow start, since it
        // returns null for a thread that is not alive.
        HandlerThread mHandlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        Looper mServiceLooper = mHandlerThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        super.onCreate();
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Records the start id before the work, so the stop calls along the submission path
            // refer to this request.
            startId = msg.arg1;
            handleWorkOrderSubmission();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread, so the work is handed to the background handler.
        // Messages queue there and run in arrival order.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // If the process is killed, the service is not recreated and pending starts are not
        // redelivered.
        return START_NOT_STICKY;
    }

    private void submitWorkOrder(WorkOrder workOrder) {
        // Without connectivity, the request is not attempted and the offline message is shown
        // instead.
        if (Utils.isConnectedToNetwork(this)) {
            final String authorizationToken = PrefManager.getString(this, "TOKEN", "");

            // The token from preferences goes into a "bearer <token>" header; a missing token
            // yields "bearer " with nothing after it. The body is the work order with the
            // attachments added by uploadContentToAws.
            Call<WorkOrder> workOrderCall =
                    APIUtils.getAPIService().submitWorkOrder(String.format("bearer %s", authorizationToken),
                            "application/json", workOrder);

            workOrderCall.enqueue(new Callback<WorkOrder>() {
                @Override
                public void onResponse(Call<WorkOrder> call, Response<WorkOrder> response) {
                    // isSuccessful covers HTTP codes 200 to 299.
                    if (response.isSuccessful()) {

                        stopNotification();

                        sendWOSubmittedMessage();
                        stopSelf(startId);

                    } else {
                        // The error body is parsed as APIError and its Message becomes the failure
                        // text; a body that gives none shows the generic error. failedNotification
                        // then stops the service.
                        if (response.errorBody() != null) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<APIError>() {
                            }.getType();
                            try {
                                APIError serviceError = gson.fromJson(response.errorBody().charStream(), type);
                                if (serviceError != null && serviceError.Message != null) {
                                    failedNotification(serviceError.Message);
                                } else {
                                    failedNotification(getString(R.string.unknown_error_retry));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                failedNotification(getString(R.string.unknown_error_retry));
                            }
                        } else {
                            // An unsuccessful response without a body stops the request without
                            // changing the notification text.
                            stopSelf(startId);
                        }
                    }
                }

                @Override
                public void onFailure(Call<WorkOrder> call, Throwable t) {
                    // A network failure is shown, and failedNotification stops the service.
                    failedNotification(getString(R.string.error));
                }
            });

        } else {
            failedNotification(getString(R.string.no_internet_connection_error));
        }
    }

    private void showNotification(boolean isRunning, String message) {
        // Indeterminate while running; when not running, a max of 0 hides the bar.
        mBuilder.setProgress(0, 0, isRunning);
        mBuilder.setContentText(message);
        mBuilder.setOngoing(isRunning);

        // From O, startForeground both posts the update and keeps the service in the foreground,
        // and repeated calls with the same id replace the notification. Earlier versions just post
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(notificationId, mBuilder.build());
        } else {
            mNotifyManager.notify(notificationId, mBuilder.build());
        }
    }

    private void deleteContentFile(String filePath) {
        // A missing file is skipped; the boolean from delete is discarded.
        File file = new File(filePath);
        if (file.exists())
            file.delete();
    }

    /**
     * Uploads every item of the six media lists that has a local path and no awsPath yet, so items
     * already uploaded are skipped. Connectivity is checked before each upload and again after it.
     * Each upload adds its attachment, as a later run skips the item; the local file is deleted
     * only if the device is still connected. A failed upload throws.
     * Type ids: images 1, audio 2, video 3. Status ids: 1 for the before lists, 2 for the after
     * lists; e.g. an after video gives (3, 2).
     */
    private void uploadContentToAws(WorkOrder workOrder) {

        for (Image image : workOrder.media.images.beforeImages) {
            // Concatenating with "" logs a null path as the text null.
            YLog.i(TAG, "" + image.localPath);
            if (Utils.isConnectedToNetwork(this) && TextUtils.isEmpty(image.awsPath)) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    image.awsPath = uploadImage(image.localPath);
                    workOrder.workOrderAttachments.add(getAttachmentForData(image.awsPath, WorkOrderAttachmentType.IMAGE, WorkOrderAttachmentState.BEFORE));
                    if (Utils.isConnectedToNetwork(this)) {
                        deleteContentFile(image.localPath);
                        image.localPath = null;
                    }
                }
            }
        }

        for (Image image : workOrder.media.images.afterImages) {
            YLog.i(TAG, "" + image.localPath);
            if (Utils.isConnectedToNetwork(this) && TextUtils.isEmpty(image.awsPath)) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    image.awsPath = uploadImage(image.localPath);
                    workOrder.workOrderAttachments.add(getAttachmentForData(image.awsPath, WorkOrderAttachmentType.IMAGE, WorkOrderAttachmentState.AFTER));
                    if (Utils.isConnectedToNetwork(this)) {
                        deleteContentFile(image.localPath);
                        image.localPath = null;
                    }
                }
            }
        }

        // Audio and video names come from a random UUID, not from the local path as image names
        // do.
        for (Audio audio : workOrder.media.audios.beforeAudios) {
            YLog.i(TAG, "" + audio.localPath);
            if (Utils.isConnectedToNetwork(this) && TextUtils.isEmpty(audio.awsPath)) {
                if (!TextUtils.isEmpty(audio.localPath)) {
                    audio.awsPath = uploadVoice(audio.localPath);
                    workOrder.workOrderAttachments.add(getAttachmentForData(audio.awsPath, WorkOrderAttachmentType.AUDIO, WorkOrderAttachmentState.BEFORE));
                    if (Utils.isConnectedToNetwork(this)) {
                        deleteContentFile(audio.localPath);
                        audio.localPath = null;
                    }
                }
            }
        }

        for (Audio audio : workOrder.media.audios.afterAudios) {
            YLog.i(TAG, "" + audio.localPath);
            if (Utils.isConnectedToNetwork(this) && TextUtils.isEmpty(audio.awsPath)) {
                if (!TextUtils.isEmpty(audio.localPath)) {
                    audio.awsPath = uploadVoice(audio.localPath);
                    workOrder.workOrderAttachments.add(getAttachmentForData(audio.awsPath, WorkOrderAttachmentType.AUDIO, WorkOrderAttachmentState.AFTER));
                    if (Utils.isConnectedToNetwork(this)) {
                        deleteContentFile(audio.localPath);
                        audio.localPath = null;
                    }
                }
            }
        }

        for (Video video : workOrder.media.videos.beforeVideos) {
            YLog.i(TAG, "" + video.localPath);
            if (Utils.isConnectedToNetwork(this) && TextUtils.isEmpty(video.awsPath)) {

                if (!TextUtils.isEmpty(video.localPath)) {
                    video.awsPath = uploadVideo(video.localPath);
                    workOrder.workOrderAttachments.add(getAttachmentForData(video.awsPath, WorkOrderAttachmentType.VIDEO, WorkOrderAttachmentState.BEFORE));
                    if (Utils.isConnectedToNetwork(this)) {
                        deleteContentFile(video.localPath);
                        video.localPath = null;
                    }
                }
            }
        }

        for (Video video : workOrder.media.videos.afterVideos) {
            YLog.i(TAG, "" + video.localPath);
            if (Utils.isConnectedToNetwork(this) && TextUtils.isEmpty(video.awsPath)) {

                if (!TextUtils.isEmpty(video.localPath)) {
                    video.awsPath = uploadVideo(video.localPath);
                    workOrder.workOrderAttachments.add(getAttachmentForData(video.awsPath, WorkOrderAttachmentType.VIDEO, WorkOrderAttachmentState.AFTER));
                    if (Utils.isConnectedToNetwork(this)) {
                        deleteContentFile(video.localPath);
                        video.localPath = null;
                    }
                }
            }
        }
    }

    private String uploadImage(String imagePath) {

        // Decodes the whole file into an in-memory bitmap before upload. decodeFile returns null
        // for a file it cannot decode, and that null is passed on to the provider.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        String fileName = getNameForPath(imagePath);

        return s3Uploader.uploadImageFile(bitmap, fileName);
    }

    private String uploadVoice(String audioPath) {

        // A random UUID followed by the current milliseconds, with no extension.
        String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();

        return s3Uploader.uploadAudioFile(audioPath, fileName);
    }

    private String uploadVideo(String videoPath) {

        String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();

        return s3Uploader.uploadVideoFile(videoPath, fileName);
    }

    /*
     Get name for path
    */
    private String getNameForPath(String path) {

        // Flattens the path into one token, so "/data/a/p.jpg" becomes "_data_a_p_jpg". Appending
        // the current milliseconds then gives the same path a different name on each upload.
        String name = path.replace("/", "_");
        name = name.replace(".", "_") + System.currentTimeMillis();

        return name;

    }

    private WorkOrderAttachments getAttachmentForData(String awsFilePath, int attachmentType, int attachmentStatus) {

        WorkOrderAttachments attachment = new WorkOrderAttachments();

        // Every attachment built here carries the same fixed id 111.
        attachment.workOrderAttachmentId = 111;
        // Reads the workOrder field, which is the object being uploaded, since
        // handleWorkOrderSubmission passes the field itself.
        attachment.workOrderId = workOrder.workOrderId;
        attachment.uploadedAttachment = awsFilePath;
        attachment.workOrderAttachmentTypeId = attachmentType;
        attachment.workOrderAttachmentStatusId = attachmentStatus;
        attachment.uploadedDate = Utils.getCurrentTime();
        attachment.uploadedBy = workOrder.createdBy;

        return attachment;
    }

    /**
     * Shows a full bar and the completion text under the same notification id. The title is left
     * unchanged. On O and later the notification is detached from the service, because stopping a
     * foreground service removes its notification.
     */
    private void stopNotification() {
            mBuilder.setContentText(getString(R.string.submit_wo_completed))
                    .setProgress(100, 100, false);
            mNotifyManager.notify(notificationId, mBuilder.build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(STOP_FOREGROUND_DETACH);
            }
    }

    /**
     * Retitles the notification as failed, fills the bar, makes it dismissable, detaches it from
     * the service as stopNotification does, then stops this start request.
     */
    private void failedNotification(String cause) {
        mBuilder.setContentTitle(getString(R.string.submit_wo_failed));
        mBuilder.setProgress(100, 100, false);
        mBuilder.setOngoing(false);
        mBuilder.setContentText(cause);
        mNotifyManager.notify(notificationId, mBuilder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(STOP_FOREGROUND_DETACH);
        }
        //Stopping the service
        stopSelf(startId);
    }

    private void sendWOSubmittedMessage() {

        // The intent carries only the action, with no extras; only receivers registered with
        // LocalBroadcastManager in this process get it.
        Intent intent = new Intent(WorkOrderFragment.WORKORDER_RECEIVER);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static boolean isServiceRunning(Context context) {

        // On O and later, getRunningServices returns only the caller's own services, which still
        // covers this class.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Canonical and binary names match for this top-level class, so comparing against
                // the component class name works.
                if (SubmitWorkOrderService.class.getCanonicalName().equals(service.service.getClassName()))
                    return true;
            }
        }
        return false;
    }
}
