/*
 * Uploads a stored move-in inspection and its media, then submits it to the server. It runs as a
 * started service whose work happens on a background HandlerThread. Each start command becomes a
 * message carrying its start id. The handler either flags the move-in for later when offline, or
 * loads the user's profile, builds an S3 uploader from it and walks every room attribute,
 * uploading voice, video and image files and then the signature. Uploaded local files are deleted
 * and their paths replaced by returned URLs, and the move-in is posted through Retrofit only when
 * no room media remain pending.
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

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.aws.AwsS3Provider;
import net.brilazo.yottatenant.controller.MoveInController;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.movein.ImageAttachments;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInInfo;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;
import net.brilazo.yottatenant.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoveInTransmitService extends Service {

    private static final String TAG = MoveInTransmitService.class.getSimpleName();
    /**
     * Used for both startForeground and notify, so every update replaces the same status bar
     * notification.
     */
    private int notificationId = 10002;
    /**
     * Start id of the message now being handled; overwritten by each message and read by
     * stopThisService.
     */
    private int serviceId;
    private ServiceHandler mServiceHandler;
    private AwsS3Provider s3Uploader;
    /**
     * Shared by all helpers and reloaded on each start; wherever moveIn is set, controller has
     * been set with it, which saveAndNotifyFailedSubmission relies on.
     */
    private MoveIn moveIn;
    private MoveInController controller;
    /**
     * Both are set only by showStatusbarNotification, so it must run before completeAndNotify,
     * failedNotify or the upload loop touch them.
     */
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // remember the start id before the work so that stopThisService() stops this start
            serviceId = msg.arg1;
            handleSubmitMoveIn();
        }
    }

    /**
     * stopSelf(int) stops the service only if this id is the most recent start, so a start that
     * arrived later keeps it alive.
     */
    private void stopThisService(){
        stopSelf(serviceId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work doesn't disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which waits until the thread's looper has
        // been prepared.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread; queuing the start id hands the work to the background looper,
        // which handles one start at a time.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // If the process is killed, the service is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    private void handleSubmitMoveIn() {

        // Connectivity is checked here and again before each attribute, image, signature and the
        // final request, since it can drop mid-run.
        if(Utils.isConnectedToNetwork(getApplicationContext())) {
            submitMoveIn();
        }else{
            controller = new MoveInController(getApplicationContext());
            moveIn = controller.getUserMoveIn();
            // Offline, the move-in is only flagged ready to transmit and saved. The failure path
            // instead sets this flag to false. With no move-in stored there is nothing to flag.
            if (moveIn != null) {
                moveIn.isReadyToTransmit = true;
                controller.saveMoveIn(moveIn);
            }
            // Without an id, this stops the service even if later starts are queued.
            stopSelf();
        }
    }

    private void submitMoveIn(){
        // Shown first so the builder exists before any failure path calls failedNotify.
        showStatusbarNotification();
        String id = PrefManager.getString(this, "USERID", "0");
        ProfileController profileController = new ProfileController(this);
        Profile profile = profileController.getProfile(id);
        // Without a profile or its application essentials no uploader can be built; at this point
        // moveIn is only non-null if a previous start loaded it.
        if(profile == null || profile.applicationEssentials == null){
            saveAndNotifyFailedSubmission();
            stopSelf();
            return;
        }

        s3Uploader = new AwsS3Provider(1, profile);

        //load Move In data
        controller = new MoveInController(this);
        moveIn = controller.getUserMoveIn();
        //if move in data valid start data transmit process
        if(moveIn!= null){

            transferImageAndVoice();

        }else{
            // Nothing is stored to transmit, so this start ends here.
            stopThisService();
        }
    }

    private void showStatusbarNotification() {

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this, "submit_request");

        mBuilder.setContentTitle(getString(R.string.move_in_transmit))
                .setContentText(getString(R.string.transmiting_mo_data))
                .setSmallIcon(R.drawable.ic_launcher);
        // Zero max with indeterminate true shows a spinning bar while the size of the work is
        // unknown.
        mBuilder.setProgress(0, 0, true);
        // Displays the progress bar for the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(notificationId, mBuilder.build());
        } else {
            mNotifyManager.notify(notificationId, mBuilder.build());
        }
    }

    private void completeAndNotify(){
        completeMo();
        mBuilder.setContentText(getString(R.string.mo_transmit_complete))
                .setProgress(100, 100, false);
        mNotifyManager.notify(notificationId, mBuilder.build());
    }

    private void failedNotify(String message){
        saveAndNotifyFailedSubmission();
        mBuilder.setContentText(message)
                .setProgress(100, 100, false);
        mNotifyManager.notify(notificationId, mBuilder.build());
    }

    private void transferImageAndVoice(){
        try {
            // loop through the rooms types and upload all images and voices
            for (MoveInRoomType room : moveIn.roomTypes) {
                for (MoveInRoomTypeAttributes att : room.attributes) {
                    //if network is available and there is voice file then upload file
                    if (Utils.isConnectedToNetwork(getApplicationContext())) {

                        if (s3Uploader != null) {

                            // Uploads only media that has a local path, is not flagged and has no
                            // URL, so a partly finished move-in resumes without re-uploading.
                            if (att.voiceCommetPath != null && !att.isVoiceTransmitted && att.awsVoiceUrl == null) {
                                att.awsVoiceUrl = uploadVoice(att.voiceCommetPath);
                                // The local file is deleted and the path cleared right after
                                // upload; a cleared path is what stops allMediaSubmitted counting
                                // it as pending.
                                deleteContentFile(att.voiceCommetPath);
                                att.voiceCommetPath = null;
                                YLog.d(TAG, "AWS Voice Path" + att.awsVoiceUrl);
                                att.isVoiceTransmitted = true;
                            }

                            if (att.videoCommentPath != null && !att.isVideoTransmitted && att.awsVideoUrl== null) {
                                att.awsVideoUrl = uploadVideo(att.videoCommentPath);
                                deleteContentFile(att.videoCommentPath);
                                att.videoCommentPath = null;
                                YLog.d(TAG, "AWS Voice Path" + att.awsVideoUrl);
                                att.isVideoTransmitted = true;
                            }

                            //if network is available and there is image path then upload the image
                            if(att.imageAttachments != null){
                                for (ImageAttachments image: att.imageAttachments){
                                    if (Utils.isConnectedToNetwork(getApplicationContext()) && !image.isUploaded) {
                                        uploadImage(image);
                                    }
                                }
                            }

                            // Re-posting the notification after each attribute keeps it current;
                            // on API 26+ it goes through startForeground again.
                            mBuilder.setProgress(0, 0, true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForeground(notificationId, mBuilder.build());
                            } else {
                                mNotifyManager.notify(notificationId, mBuilder.build());
                            }

                            // Saving after each attribute records the new URLs, because their
                            // local files are already deleted and a later failure would otherwise
                            // leave nothing to resend.
                            controller.saveMoveIn(moveIn);
                        }
                    }
                }
            }


            // Runs after every room, whatever the room uploads achieved; the check below covers
            // room media only.
            uploadSignature();

            //once all the image and voices are uploaded and there is no image and voice left to be transmitted
            // then the complete moveIn data to server
            if (allMediaSubmitted(moveIn)) {
                transmitData();
            }else{
                //save moveIn data
                failedNotify(getString(R.string.error));
                stopThisService();
            }

        }catch (Exception e){
            e.printStackTrace();
            failedNotify(getString(R.string.error));
            stopThisService();
        }
    }

    private void uploadSignature(){
        if(Utils.isConnectedToNetwork(this)) {

            if (s3Uploader != null) {

                if (moveIn.residentSignature != null) {

                    YLog.d(TAG,"Sign Path"+moveIn.residentSignature);
                    File file = new File(moveIn.residentSignature);
                    String path = getNameForPath(moveIn.residentSignature);
                    YLog.d(TAG, "path "+path);
                    // A missing signature file leaves residentSignature set and tenantSignature
                    // unchanged.
                    if (file.exists()) {
                        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());

                        moveIn.tenantSignature = s3Uploader.uploadSignature(bm, path);
                        deleteContentFile(moveIn.residentSignature);
                        moveIn.residentSignature = null;
                        YLog.d(TAG, "AWS Sign path " + moveIn.tenantSignature);
                    }
                }
            }
        }
    }

    /**
     * An item counts as pending only if it still has a local path, is not flagged as sent and has
     * no URL; one pending voice, video or image returns false at once.
     */
    private boolean allMediaSubmitted(MoveIn moveIn) {
        for (MoveInRoomType roomType : moveIn.roomTypes) {
            for (MoveInRoomTypeAttributes attribute : roomType.attributes) {
                if (attribute.voiceCommetPath != null && !attribute.isVoiceTransmitted && attribute.awsVoiceUrl == null) {
                    return false;
                }
                if (attribute.videoCommentPath != null && !attribute.isVideoTransmitted && attribute.awsVideoUrl == null) {
                    return false;
                }
                if (attribute.imageAttachments != null) {
                    for(ImageAttachments image: attribute.imageAttachments){
                        if (image.attributeImagePath != null && !image.isUploaded && image.awsImageUrl == null) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private void uploadImage(ImageAttachments image){
        if(image != null){
            // Images that already have a URL or have no path are skipped; a null image is ignored.
            if(image.attributeImagePath!= null && image.awsImageUrl == null) {

                YLog.d(TAG,"Image Path"+image.attributeImagePath);
                File file = new File(image.attributeImagePath);
                String path = getNameForPath(image.attributeImagePath);
                YLog.d(TAG, "path "+path);
                if (file.exists()) {
                    // The whole file is decoded into a Bitmap, which the uploader receives instead
                    // of the path.
                    Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());

                    image.awsImageUrl = s3Uploader.uploadImageFile(bm, path);
                    deleteContentFile(image.attributeImagePath);
                    image.attributeImagePath = null;
                    YLog.d(TAG, "AWS path " + image.awsImageUrl);
                    image.isUploaded = true;
                }
            }
        }
    }

    private String uploadVoice(String voiceMessagePath) {
        YLog.d(TAG,"Voice Path"+voiceMessagePath);
        // The remote key comes from getNameForPath, so each upload gets a fresh name.
        return s3Uploader.uploadAudioFile(voiceMessagePath, getNameForPath(voiceMessagePath));
    }

    private String uploadVideo(String videoPath) {
        YLog.d(TAG,"Voice Path"+videoPath);
        return s3Uploader.uploadVideoFile(videoPath, getNameForPath(videoPath));
    }


    /**
     * Builds a remote name from the local path plus the current milliseconds, e.g. "/data/a.jpg"
     * at 12345 ms becomes "_data_a_jpg12345".
     */
    private String getNameForPath(String path){
        YLog.d(TAG,"PATH BEFORE REPLACE "+path);
        return path.replace("/", "_").replace(".", "_") + System.currentTimeMillis();
    }

    private void completeMo(){
        //delete from local storage
        controller.deleteMoveIn(moveIn);
    }

    /**
     * Marks the move-in as not ready, the opposite of the offline path, and broadcasts even when
     * there is no move-in to save.
     */
    private void saveAndNotifyFailedSubmission(){
        if (moveIn != null) {
            moveIn.isReadyToTransmit = false;
            //save moveIn to local storage
            controller.saveMoveIn(moveIn);
        }

        //notify listeners of the update
        Intent intent = new Intent("UPDATE_RECEIVER");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The same broadcast as the failure path, so listeners reload stored state either way.
     */
    private void notifyCompleteTransmission(){
        //notify listeners of the update
        Intent intent = new Intent("UPDATE_RECEIVER");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void transmitData(){

        if(Utils.isConnectedToNetwork(this)) {
            //submit move in data
            MoveInInfo moveInInfo = new MoveInInfo();
            moveInInfo.moveInInfo = moveIn;

            //get authorization
            String auth = PrefManager.getString(this, "TOKEN", "");
            // The Authorization header is "bearer " followed by the stored TOKEN preference.
            Call<MoveIn> call = APIUtils.getAPIService().submitMovein(String.format("bearer %s", auth), "application/json", moveInInfo);
            // enqueue returns at once, so handleMessage finishes before the response; these
            // callbacks, not the handler, stop the service.
            call.enqueue(new Callback<MoveIn>() {
                @Override
                public void onResponse(Call<MoveIn> call, Response<MoveIn> response) {
                    // A successful status with an empty body is treated as a failure.
                    if (response.isSuccessful() && response.body() != null) {
                        //delete movein from local storage
                        controller.deleteMoveIn(moveIn);
                        completeAndNotify();
                        notifyCompleteTransmission();
                        stopThisService();
                    } else {
                        failedNotify(getString(R.string.mo_transmit_failed));
                        stopThisService();
                    }
                }

                @Override
                public void onFailure(Call<MoveIn> call, Throwable t) {
                    failedNotify(getString(R.string.mo_transmit_failed));
                    stopThisService();
                }
            });
        }else{
            //notify connection failed
            stopSelf();
            // The service is stopped before the failure is saved and shown, so the notification
            // update follows the stop request.
            failedNotify(getString(R.string.no_internet_connection_error));
        }
    }

    /**
     * Scans every running service and compares class names; getCanonicalName matches the
     * registered name because this is a top-level class.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(MoveInTransmitService.class.getCanonicalName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result of delete is ignored; a file that cannot be deleted is left in place.
     */
    private void deleteContentFile(String path){
        File file = new File(path);
        if(file.exists())
            file.delete();
    }
}
