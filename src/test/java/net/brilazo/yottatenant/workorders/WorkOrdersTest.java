/*
 * Robolectric tests of the service request screens for a seeded tenant. signIn() registers camera
 * activities, grants storage and microphone permissions, signs in, and waits for the home screen
 * and the stored master table. Tests drive the request list, NewWorkOrderActivity, the media
 * screen's photo, video and voice tabs, the feedback screen and SubmitWorkOrderService. The tests
 * play the camera, gallery and recorder apps by writing files and delivering their results.
 * Outcomes are checked against the test server's store (work orders, S3 objects, submitted
 * feedback) and against the notification the service leaves. The helpers fall into three groups:
 * the user's steps, the system's part (running the service, reading its notification, making
 * files), and lookups in the store.
 */
package net.brilazo.yottatenant.workorders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.NewWorkOrderActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.activities.WorkOrderMediaActivity;
import net.brilazo.yottatenant.controller.MasterTableController;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.documents.DocumentsTest;
import net.brilazo.yottatenant.fragments.WorkOrderAudioFrament;
import net.brilazo.yottatenant.fragments.WorkOrderImageFrament;
import net.brilazo.yottatenant.fragments.WorkOrderVideoFrament;
import net.brilazo.yottatenant.model.Media;
import net.brilazo.yottatenant.model.WorkOrder;
import net.brilazo.yottatenant.model.WorkOrderAttachments;
import net.brilazo.yottatenant.model.feedback.Feedback;
import net.brilazo.yottatenant.service.SubmitWorkOrderService;
import net.brilazo.yottatenant.stub.TenantStore;

/**
 * Service requests of Rosa Diaz (seeded for these tests): list, view with media, create, add and
 * delete media, submit through SubmitWorkOrderService to the API and S3 stand-ins, feedback.
 * Camera, gallery and video recorder are other apps: the tests answer as they would.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrdersTest {
    /**
     * Fixed bytes used as a recorded video clip. The uploaded copy must match them exactly.
     */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'i', 's', 'o', 'm'};
    /**
     * Bytes written as the voice recording. The playback and upload checks both compare against
     * them.
     */
    private static final byte[] VOICE = "m4a voice note".getBytes();
    private Application app;
    /**
     * The signed-in home screen, where list() and most steps start.
     */
    private FragmentActivity home;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // Picasso takes its context from this provider, so it must be set up before any screen
        // loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Granted by default so the media screens open without prompts. The add-media test denies
        // them again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // Without a resolvable activity for each capture action, the app would find no camera app
        // to send its photo and video requests to.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.android.camera";
            camera.activityInfo.name = action;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        home = TestEnv.home("rosa.diaz@example.com", "Repair#2024", -1);
        // Both the home screen's text and the stored master table must be ready before a test
        // acts.
        TestEnv.waitFor(() -> TestEnv.visibleTexts(home).contains("Create service request")
                && new MasterTableController(home).getMasterTable() != null);
    }

    @Test
    public void listShowsEachRequestWithItsStatus() {
        ((YottaApplication) app).setProfile(null); // as after a restart: only the stored profile is left
        // Each row reads as "number status description".
        List<String> rows = rows(list());
        assertTrue(rows.toString(), rows.contains("WO-8182 In progress Bathroom fan is noisy"));
        assertTrue(rows.toString(), rows.contains("WO-8181 Closed Dishwasher does not drain"));
        // The new request item is in the toolbar menu once a profile is known.
        assertNotNull(((Toolbar) home.findViewById(R.id.activity_main_toolbar)).getMenu().findItem(R.id.new_work_order));

        ProfileController profiles = new ProfileController(app); // nor a stored one: it is fetched
        // With the stored profile gone as well, the list must fetch one.
        profiles.deleteProfile(profiles.getProfile());
        list();
        // The lambda yields the menu item, which is null until it is added, so this waits for the
        // fetched profile to bring it back.
        TestEnv.waitFor(() -> ((Toolbar) home.findViewById(R.id.activity_main_toolbar)).getMenu().findItem(R.id.new_work_order));
    }

    @Test
    public void viewShowsBeforeAndAfterMedia() {
        // The closed request seeded on the server.
        WorkOrder closed = stored("Dishwasher does not drain");
        // Status 1 puts a file in the before grid and 2 in the after grid, as the grid counts
        // below show. Type 1 is a photo, 2 a voice note and 3 a video, matching the types asserted
        // after upload.
        attach(closed, "workorderphotos/8181-after.png", jpeg(), 1, 2);
        attach(closed, "workorderphotos/8181-before.png", jpeg(), 1, 1);
        String video = attach(closed, "workordervideo/8181-after.mp4", CLIP, 3, 2);
        String voice = attach(closed, "workorderaudio/8181-before.m4a", VOICE, 2, 1);

        // Started again on the order kept in app state, then recreated as on rotation.
        Activity request = Robolectric.buildActivity(NewWorkOrderActivity.class, open(list(), "WO-8181").getIntent()).setup().recreate().get();
        List<String> texts = TestEnv.visibleTexts(request);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("WO #WO-8181", "Dishwasher does not drain",
                "Performed by Ana Cruz", "Cleared the drain hose")));
        // A closed request opens read-only: the description cannot be edited and save is not
        // offered.
        assertFalse(request.findViewById(R.id.wo_desc).isEnabled());
        assertFalse(offered(request, R.id.save_work_order));
        Menu menu = ((Toolbar) request.findViewById(R.id.activity_main_toolbar)).getMenu();
        request.onPrepareOptionsMenu(menu); // as each time the menu is opened
        // The menu, once prepared, holds two items.
        assertEquals(2, menu.size());

        FragmentActivity media = media(request, R.id.work_order_pictures);
        WorkOrderImageFrament photos = page(media, 0, WorkOrderImageFrament.class);
        // Of the two attached photos, only one has the before status.
        assertEquals(1, grid(photos, R.id.work_order_media_before).getCount());
        grid(photos, R.id.work_order_media_after).performItemClick(null, 0, 0);
        // Tapping the after photo opens the preview, which pages over one image, the single after
        // photo.
        Activity preview = TestEnv.next(media);
        ViewPager pages = preview.findViewById(R.id.image_preview_pager);
        assertEquals(1, pages.getAdapter().getCount());
        TestEnv.waitFor(() -> { // Picasso fetches it from the S3 stand-in and hands it over in batches
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return pages.getChildCount() > 0 && ((ImageView) pages.getChildAt(0)).getDrawable() != null;
        });

        grid(page(media, 1, WorkOrderVideoFrament.class), R.id.work_order_media_after).performItemClick(null, 0, 0);
        // The video player is given the S3 URL itself, the one attach() returned.
        assertEquals(video, shadowOf((VideoView) TestEnv.next(media).findViewById(R.id.video_view)).getVideoPath());

        grid(page(media, 2, WorkOrderAudioFrament.class), R.id.work_order_media_before).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The voice player is a fragment found by its tag in the media screen's framework fragment
        // manager.
        View player = media.getFragmentManager().findFragmentByTag("voicePlay").getView();
        player.findViewById(R.id.frag_play_voice).performClick(); // the player cannot read it yet
        assertEquals("Something went wrong. Please try again.", ((TextView) player.findViewById(R.id.player_state)).getText().toString());
        // Registering a 3000 ms duration for the file's URL lets the shadowed player prepare it,
        // so the second tap starts playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
        player.findViewById(R.id.frag_play_voice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) player.findViewById(R.id.player_state)).getText().toString().startsWith("Playing"));
    }

    @Test
    public void createAsksForDescriptionAndNotesThenTheCovidQuestion() {
        home.findViewById(R.id.create_service_request).performClick();
        Activity request = TestEnv.next(home);
        assertTrue(offered(request, R.id.save_work_order));
        // Saving with both fields empty is refused with a toast.
        request.findViewById(R.id.save_workorder).performClick();
        assertEquals("Please enter the description and entry notes", ShadowToast.getTextOfLatestToast());
        // Entry notes are required too, so a description alone gets the same toast.
        fill(request, "Front door lock sticks", "");
        request.findViewById(R.id.save_workorder).performClick();
        assertEquals("Please enter the description and entry notes", ShadowToast.getTextOfLatestToast());

        fill(request, "Front door lock sticks", "The dog is friendly");
        ((Spinner) request.findViewById(R.id.wo_category)).setSelection(3);
        ((Spinner) request.findViewById(R.id.wo_entry_permission)).setSelection(1);
        // The negative button answers the COVID-19 question with no.
        submit(request, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Submitting service request…", ShadowToast.getTextOfLatestToast());
        // The screen closes once the service is started, before anything reaches the server.
        assertTrue(request.isFinishing());
        // runService() plays the system starting the service. notice() waits for the service to
        // stop and reads its notification.
        assertEquals("Submitting service request: Service request submitted", notice(runService()));

        WorkOrder created = stored("Front door lock sticks");
        assertEquals("The dog is friendly", created.entryNotes);
        assertEquals(4, created.workOrderCategoryId);
        assertEquals(2, created.workOrderPermissionId);
        assertFalse(created.IsCOVID19);
        // No media was added, so the request has no attachments.
        assertTrue(created.workOrderAttachments.isEmpty());
    }

    @Test
    public void addPhotosVideoAndVoiceAndDeleteSelected() throws IOException {
        // With permissions denied, the media screen first shows its explanation and then asks the
        // system.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        home.findViewById(R.id.create_service_request).performClick();
        ActivityController<NewWorkOrderActivity> screen = Robolectric.buildActivity(NewWorkOrderActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        FragmentActivity media = media(screen.get(), R.id.work_order_pictures);
        // Answers the explanation dialog and then two system permission requests.
        allow(media, 2);

        Activity editor = takePhoto(media);
        String shot = editor.getIntent().getStringExtra("IMAGE_PATH");
        // A camera photo is sent to the editor with watermark details, and the picked photo below
        // gets none.
        assertArrayEquals(new String[]{"Maple Court Apartments", "122"}, editor.getIntent().getStringArrayExtra("IMAGE_WARTER_MARK_DETAILS"));
        editor.findViewById(R.id.image_edit_save).performClick();
        assertTrue(editor.isFinishing());
        // 64 is the width of the bitmap jpeg() encodes, so the editor's file holds the camera's
        // image.
        assertEquals(64, BitmapFactory.decodeFile(shot).getWidth());
        Activity picked = pickPhoto(media);
        assertNull(picked.getIntent().getStringArrayExtra("IMAGE_WARTER_MARK_DETAILS"));
        assertTrue(new File(picked.getIntent().getStringExtra("IMAGE_PATH")).length() > 0);

        GridView photos = grid(page(media, 0, WorkOrderImageFrament.class), R.id.work_order_media_before);
        assertEquals(2, photos.getCount());
        // Checking an item starts the selection mode whose delete action is tapped below.
        photos.setItemChecked(0, true);
        shadowOf(Looper.getMainLooper()).idle();
        media.getWindow().getDecorView().findViewById(R.id.item_delete).performClick();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, photos.getCount());
        // Deleting the entry also deletes its file.
        assertFalse(new File(shot).exists());

        // With external storage in an unknown state, video and voice must still be added.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN); // storage goes away
        recordVideo(media);
        recordVoice(media);
        assertEquals(1, grid(page(media, 2, WorkOrderAudioFrament.class), R.id.work_order_media_before).getCount());
        // Closing the media screen and pausing and resuming the request screen lets it redraw its
        // icons.
        media.finish();
        screen.pause().resume();
        for (int[] icon : new int[][]{{R.id.work_order_pictures, R.drawable.icn_camera_enable},
                {R.id.work_order_videos, R.drawable.icn_video_enable}, {R.id.work_order_voices, R.drawable.icn_voice_enable}}) {
            // Each of the three media icons shows its enabled drawable after the resume.
            assertEquals(icon[1], shadowOf(((ImageView) screen.get().findViewById(icon[0])).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aPhotoTakenWhileTheMediaScreenIsRecreatedKeepsItsFile() throws IOException {
        home.findViewById(R.id.create_service_request).performClick();
        Activity request = TestEnv.next(home);
        request.findViewById(R.id.work_order_pictures).performClick();
        ActivityController<WorkOrderMediaActivity> screen = Robolectric.buildActivity(WorkOrderMediaActivity.class,
                shadowOf(request).getNextStartedActivity()).setup();
        // The intent sent to the camera carries the output URI the app chose before the
        // recreation.
        Intent camera = add(screen.get(), page(screen.get(), 0, WorkOrderImageFrament.class), R.id.add_picture_before, 0);
        screen.recreate(); // e.g. turned while the camera app is in front
        // The camera writes to that URI only after the screen has been recreated.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg());
        }
        // The result reaches the new activity. The editor it opens finds the 64-pixel-wide image,
        // so the file path survived the recreation.
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
        Activity editor = TestEnv.next(screen.get());
        assertEquals(64, BitmapFactory.decodeFile(editor.getIntent().getStringExtra("IMAGE_PATH")).getWidth());
    }

    @Test
    public void submitUploadsMediaToS3AndTheListShowsTheNewRequest() throws Exception {
        ListView list = list();
        // The new request is opened from the toolbar menu instead of the home screen button.
        shadowOf(home).clickMenuItem(R.id.new_work_order);
        Activity request = TestEnv.next(home);
        FragmentActivity media = media(request, R.id.work_order_pictures);
        takePhoto(media).findViewById(R.id.image_edit_save).performClick();
        recordVideo(media);
        recordVoice(media);
        media.finish();
        fill(request, "Hallway light flickers", "Knock first");
        // The positive button answers the COVID-19 question with yes, which is stored as
        // IsCOVID19.
        submit(request, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Submitting service request: Service request submitted", notice(runService()));

        WorkOrder created = stored("Hallway light flickers");
        assertTrue(created.IsCOVID19);
        List<WorkOrderAttachments> files = created.workOrderAttachments;
        // There is one attachment for each added file.
        assertEquals(3, files.size());
        byte[] photo = s3(files.get(0).uploadedAttachment);
        // JPEG data starts with the bytes FF D8, so the second byte shows that the upload holds a
        // JPEG.
        assertEquals(0xD8, photo[1] & 0xFF);
        assertArrayEquals(VOICE, s3(files.get(1).uploadedAttachment));
        assertArrayEquals(CLIP, s3(files.get(2).uploadedAttachment));
        // Attachments are in the order photo, voice, video, with types 1, 2 and 3.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(files.get(0).workOrderAttachmentTypeId,
                files.get(1).workOrderAttachmentTypeId, files.get(2).workOrderAttachmentTypeId));

        String row = created.workOrderNumber + " Pending Hallway light flickers";
        // The list refreshes after the submit, so this waits for the new request's row with status
        // Pending.
        TestEnv.waitFor(() -> rows(list).contains(row));
        FragmentActivity shown = media(open(list, created.workOrderNumber), R.id.work_order_pictures);
        GridView before = grid(page(shown, 0, WorkOrderImageFrament.class), R.id.work_order_media_before);
        // The shown media entry points at the uploaded S3 URL.
        assertEquals(files.get(0).uploadedAttachment, ((Media) before.getAdapter().getItem(0)).awsPath);

        // A document is signed with the other key pair, in the same process.
        DocumentsTest.viewer(home);
        DocumentsTest.tapDocument(DocumentsTest.documents((ResidentHomeActivity) home), "Repair Policy");
        URL link = new URL(TestEnv.waitFor(() -> shadowOf(home).getNextStartedActivity()).getDataString());
        // The link the document screen opens must answer 200 from the same server.
        assertEquals(200, ((HttpURLConnection) link.openConnection()).getResponseCode());
    }

    @Test
    public void feedbackOnAClosedRequestMarksItRated() {
        ListView list = list();
        Activity request = open(list, "WO-8181");
        // Feedback is offered on a closed request that has not been rated.
        assertTrue(offered(request, R.id.feedback));
        shadowOf(request).clickMenuItem(R.id.feedback);
        Activity feedback = TestEnv.next(request);
        TestEnv.waitFor(() -> TestEnv.visibleTexts(feedback).contains("How satisfied are you with the repair?"));
        assertTrue(TestEnv.visibleTexts(feedback).containsAll(Arrays.asList("Feedback for Service request: WO-8181", "Dishwasher does not drain")));
        ((SeekBar) feedback.findViewById(R.id.wo_scale_answer)).setProgress(4);
        shadowOf(feedback).clickMenuItem(R.id.feedback_submit);
        // Confirms the submit prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(feedback::isFinishing);

        assertTrue(stored("Dishwasher does not drain").isFeedbackSubmitted);
        Feedback sent = rosa().submittedFeedback.get(rosa().submittedFeedback.size() - 1);
        // The feedback refers to the request by its number without the prefix.
        assertEquals("8181", sent.referenceId);
        assertEquals("4", sent.questions.get(0).possibleAnswers.get(0).answer);

        // Delivers the feedback screen's result to the request screen, as the system would.
        shadowOf(request).receiveResult(feedback.getIntent(), shadowOf(feedback).getResultCode(), null);
        request.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After a rating, going back returns OK to the list.
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        // The home screen gets that result and reloads the list, after which feedback is no longer
        // offered.
        shadowOf(home).receiveResult(request.getIntent(), Activity.RESULT_OK, null);
        TestEnv.waitFor(() -> list.getAdapter() != null);
        assertFalse(offered(open(list, "WO-8181"), R.id.feedback));
    }

    @Test
    public void withoutNetworkNothingIsSentAndTheUserIsTold() {
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored later.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // No request is made, so the list never gets an adapter.
        assertNull(((ListView) home.findViewById(R.id.work_orders)).getAdapter());

        shadowOf(network).setActiveNetworkInfo(online);
        shadowOf(home).clickMenuItem(R.id.new_work_order);
        Activity request = TestEnv.next(home);
        fill(request, "Garage remote is lost", "Anytime");
        // The network drops after the form is filled, so the check happens at submit.
        shadowOf(network).setActiveNetworkInfo(null);
        submit(request, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(request.isFinishing());
        // The screen stays open and no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(network).setActiveNetworkInfo(online);
        submit(request, DialogInterface.BUTTON_NEGATIVE);
        // The service is started while online and the network drops before it runs, so the service
        // itself reports the failure.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals("Service request failed: No internet connection", notice(runService()));
        shadowOf(network).setActiveNetworkInfo(online);
        // Nothing reached the server.
        assertNull(stored("Garage remote is lost"));
    }

    @Test
    public void aServerErrorOrAFailedUploadIsShownInTheNotification() throws IOException {
        home.findViewById(R.id.create_service_request).performClick();
        Activity request = TestEnv.next(home);
        // A description of only spaces passes the screen's check, so the failure shows in the
        // service's notification.
        fill(request, "   ", "Anytime");
        submit(request, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Service request failed: Describe the problem.", notice(runService()));

        TenantStore store = TestEnv.server().store();
        // Both keys are saved so the finally block can restore them for later tests.
        String[] keys = {store.applicationEssentials.AWSAccessKey, store.yottaRealAWSAccessKey};
        // S3 does not accept this key for either field, so the upload fails and the submit with
        // it.
        store.applicationEssentials.AWSAccessKey = store.yottaRealAWSAccessKey = "AKIAREVOKEDKEY000000";
        try { // S3 refuses the app's keys
            home.findViewById(R.id.create_service_request).performClick();
            request = TestEnv.next(home);
            FragmentActivity media = media(request, R.id.work_order_pictures);
            takePhoto(media).findViewById(R.id.image_edit_save).performClick();
            media.finish();
            fill(request, "Blinds are broken", "Anytime");
            submit(request, DialogInterface.BUTTON_NEGATIVE);
            // A failed photo upload ends with the unknown-error message.
            assertEquals("Service request failed: Unknown error. Please try again.", notice(runService()));

            home.findViewById(R.id.create_service_request).performClick();
            request = TestEnv.next(home);
            media = media(request, R.id.work_order_videos);
            recordVideo(media);
            media.finish();
            fill(request, "Closet door is stuck", "Anytime");
            submit(request, DialogInterface.BUTTON_NEGATIVE);
            // A failed video upload ends the same way.
            assertEquals("Service request failed: Unknown error. Please try again.", notice(runService()));
        } finally {
            store.applicationEssentials.AWSAccessKey = keys[0];
            store.yottaRealAWSAccessKey = keys[1];
        }
        // Neither request was created on the server.
        assertNull(stored("Blinds are broken"));
        assertNull(stored("Closet door is stuck"));

        System.setProperty("yotta.api.url", TestEnv.gateway()); // answers with its error page
        try {
            home.findViewById(R.id.create_service_request).performClick();
            request = TestEnv.next(home);
            fill(request, "Doorbell is silent", "Anytime");
            submit(request, DialogInterface.BUTTON_NEGATIVE);
            assertEquals("Service request failed: Unknown error. Please try again.", notice(runService()));

            int closed; // then nothing answers
            try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                // The port is read and the socket is closed, leaving a port where nothing listens.
                closed = socket.getLocalPort();
            }
            System.setProperty("yotta.api.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed + "/");
            home.findViewById(R.id.create_service_request).performClick();
            request = TestEnv.next(home);
            fill(request, "Doorbell is silent", "Anytime");
            submit(request, DialogInterface.BUTTON_NEGATIVE);
            // A refused connection gives a different message from an error page.
            assertEquals("Service request failed: Something went wrong. Please try again.", notice(runService()));
        } finally {
            // Restored even when an assertion fails, so later tests reach the test server again.
            System.setProperty("yotta.api.url", TestEnv.server().baseUrl());
        }
    }

    // ---- the user's steps ----

    private ListView list() {
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        // Waits until the request list exists and has its adapter.
        return TestEnv.waitFor(() -> {
            ListView list = home.findViewById(R.id.work_orders);
            return list != null && list.getAdapter() != null ? list : null;
        });
    }

    /** "number status description" of every row, as the user scrolls through them. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // The loop stops early if the adapter goes away, and each row view is built fresh.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.wo_id) + " " + text(row, R.id.wo_status) + " " + text(row, R.id.wo_description));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Activity open(ListView list, String number) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // The trailing space keeps "WO-818" from matching the row of "WO-8181".
            if (rows.get(i).startsWith(number + " ")) {
                list.performItemClick(null, i, i);
                // Returns the request screen the tap started.
                return TestEnv.next(home);
            }
        }
        // Fails with the rows seen, so the message shows what was listed.
        throw new AssertionError(number + " not in " + rows);
    }

    private static FragmentActivity media(Activity request, int icon) {
        // Returns the activity the icon started.
        request.findViewById(icon).performClick();
        return (FragmentActivity) TestEnv.next(request);
    }

    /** Taps the tab and returns its page. */
    private static <T extends Fragment> T page(FragmentActivity media, int tab, Class<T> type) {
        ((ViewGroup) ((ViewGroup) media.findViewById(R.id.pager_title_strip)).getChildAt(0)).getChildAt(tab).performClick();
        // Idling lets the pager attach the tapped page's fragment before the fragments are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : media.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Fails when no fragment of that type is attached.
        throw new AssertionError(type);
    }

    private static GridView grid(Fragment page, int id) {
        return page.getView().findViewById(id);
    }

    /** Taps add and picks camera (0) or gallery (1); returns what was sent to that app. */
    private static Intent add(FragmentActivity media, Fragment page, int button, int source) {
        page.getView().findViewById(button).performClick();
        // The add button shows a choice dialog, and its list items pick the source.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the intent sent to the camera or gallery, so the test can answer it.
        return shadowOf(media).getNextStartedActivityForResult().intent;
    }

    /** The camera writes a JPEG where it is asked to; returns the editor the app opens on it. */
    private static Activity takePhoto(FragmentActivity media) throws IOException {
        Intent camera = add(media, page(media, 0, WorkOrderImageFrament.class), R.id.add_picture_before, 0);
        // Writes the JPEG to the URI the app gave the camera.
        try (OutputStream out = media.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg());
        }
        // The camera's result carries no data, so the app reads its own output file.
        shadowOf(media).receiveResult(camera, Activity.RESULT_OK, null);
        return TestEnv.next(media);
    }

    /** The gallery answers with the picked file. */
    private static Activity pickPhoto(FragmentActivity media) throws IOException {
        Intent gallery = add(media, page(media, 0, WorkOrderImageFrament.class), R.id.add_picture_before, 1);
        // The gallery's result carries the URI of a file written to the cache directory.
        shadowOf(media).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(file(media, "picked.jpg", jpeg())));
        return TestEnv.next(media);
    }

    /** The video recorder answers with the clip it recorded. */
    private static void recordVideo(FragmentActivity media) throws IOException {
        WorkOrderVideoFrament videos = page(media, 1, WorkOrderVideoFrament.class);
        Intent recorder = add(media, videos, R.id.add_video_before, 0);
        // Counts the grid before the result so the wait below can tell when the clip was added.
        int count = grid(videos, R.id.work_order_media_before).getCount();
        shadowOf(media).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(file(media, "clip.mp4", CLIP)));
        TestEnv.waitFor(() -> grid(videos, R.id.work_order_media_before).getCount() > count);
    }

    /** Records with VoiceRecorderActivity until it stops itself at 03:00; the microphone's bytes land in its file. */
    private static void recordVoice(FragmentActivity media) throws IOException {
        page(media, 2, WorkOrderAudioFrament.class).getView().findViewById(R.id.add_voice_before).performClick();
        Activity recorder = TestEnv.next(media);
        // The recorder asks only when the microphone permission is denied, as in the add-media
        // test.
        if (recorder.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            allow(recorder, 1);
        }
        // Runs 185 seconds of main looper time, 5 seconds past the point where the recorder stops
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(185));
        assertEquals("03:00", ((TextView) recorder.findViewById(R.id.record_count)).getText().toString());
        shadowOf(recorder).clickMenuItem(R.id.save_record);
        // The result intent carries the path of the recording.
        Intent result = shadowOf(recorder).getResultIntent();
        // Writes VOICE to that path so the bytes later played and uploaded are known.
        Files.write(Paths.get(result.getStringExtra("VOICE_PATH")), VOICE);
        // Hands the recorder's result back to the media screen.
        shadowOf(media).receiveResult(recorder.getIntent(), shadowOf(recorder).getResultCode(), result);
    }

    /** Taps "Yes" on the app's explanation, then allows each permission the system asks for. */
    private static void allow(Activity activity, int prompts) {
        // The explanation dialog's Yes is its neutral button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < prompts; i++) {
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            // Each request is granted and answered with a single GRANTED result.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    private static void fill(Activity request, String description, String notes) {
        ((EditText) request.findViewById(R.id.wo_desc)).setText(description);
        ((EditText) request.findViewById(R.id.wo_entry_notes)).setText(notes);
    }

    /** Taps submit and answers the COVID-19 question. */
    private static void submit(Activity request, int answer) {
        request.findViewById(R.id.save_workorder).performClick();
        // Idling lets the COVID-19 dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        // Idling again lets the answer's click run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean offered(Activity request, int item) {
        // Idling lets the screen update its menu before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) request.findViewById(R.id.activity_main_toolbar)).getMenu().findItem(item).isVisible();
    }

    // ---- the host's and the other apps' part ----

    /** Runs the service the screen started, as the system would. */
    private SubmitWorkOrderService runService() {
        // Passes flags 0 and start id 1, running the service as a system start would.
        return Robolectric.buildService(SubmitWorkOrderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** Title and text of the service's notification once it has stopped and is destroyed. */
    private String notice(SubmitWorkOrderService service) {
        TestEnv.waitFor(() -> shadowOf(service).isStoppedBySelf());
        service.onDestroy(); // as the system does with a service that stopped itself
        // Reads the notification posted under id 10001, which the service leaves behind.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10001);
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    private static byte[] jpeg() {
        // A 64 by 48 bitmap of one colour, encoded as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Uri file(Activity activity, String name, byte[] data) throws IOException {
        // Written into the activity's cache directory and returned as a file URI.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return Uri.fromFile(file);
    }

    // ---- the stand-in's records ----

    private static TenantStore.Tenancy rosa() {
        // The first unit of that account on the server.
        return TestEnv.server().store().user("rosa.diaz@example.com").units.get(0);
    }

    private static WorkOrder stored(String description) {
        for (WorkOrder w : rosa().workOrders) {
            if (description.equals(w.description)) {
                return w;
            }
        }
        // Returns null when no order has this description, which the tests use to assert that
        // nothing was created.
        return null;
    }

    private static byte[] s3(String url) {
        // Cuts the S3 base URL from the front, leaving the key under which the store holds the
        // bytes.
        return TestEnv.server().store().s3.get(url.substring(TestEnv.server().s3Url().length()));
    }

    /** Media the staff attached to a request, stored in the S3 stand-in. */
    private static String attach(WorkOrder w, String key, byte[] data, int type, int status) {
        TenantStore store = TestEnv.server().store();
        store.s3.put("yottareal-test/workorders/android/" + key, data);
        // Besides holding the bytes, the key is listed as public in the store.
        store.s3Public.add("yottareal-test/workorders/android/" + key);
        WorkOrderAttachments a = new WorkOrderAttachments();
        // The S3 base URL plus the same key, which s3() strips back off.
        a.uploadedAttachment = TestEnv.server().s3Url() + "yottareal-test/workorders/android/" + key;
        a.workOrderAttachmentTypeId = type;
        a.workOrderAttachmentStatusId = status;
        w.workOrderAttachments.add(a);
        return a.uploadedAttachment;
    }
}
