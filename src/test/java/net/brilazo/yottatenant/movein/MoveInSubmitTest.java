/*
 * Drives the move-in checklist submit flow under Robolectric against the stub server. The helpers
 * open the submit dialog, sign on the signature pad activity and hand its result back, set the
 * agreement box, press submit, and then run the transmit service by hand while waiting on the
 * locally stored checklist. Each test logs in a different seeded account: one submits a checklist
 * with media, one views an already-submitted checklist read-only, and one goes through each
 * refusal before a transmission that the server rejects. The results are checked in the stub
 * server's store, in its S3 map, in toasts and in the posted notification.
 */
package net.brilazo.yottatenant.movein;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.controller.MoveInController;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.fragments.movein.ImageGalleryFragment;
import net.brilazo.yottatenant.fragments.movein.MoveInVideoFragment;
import net.brilazo.yottatenant.model.movein.ImageAttachments;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;
import net.brilazo.yottatenant.service.MoveInTransmitService;
import net.brilazo.yottatenant.stub.TenantStore;
import net.brilazo.yottatenant.utils.PrefManager;

/**
 * Jobs 4-5: sign and submit (lucy submits hers), view a submitted checklist (omar's is seeded as
 * submitted); the submit dialog's checks and a refused transmission (jane's stays unsent).
 */
@RunWith(RobolectricTestRunner.class)
public class MoveInSubmitTest {

    /**
     * Clicks the checklist's submit button and waits until the platform fragment manager holds the
     * fragment tagged "SubmitMoveinFragment", then returns that fragment's dialog; the caller's
     * activity must still show submit_form.
     */
    static AlertDialog submitDialog(Activity checklist) {
        checklist.findViewById(R.id.submit_form).performClick();
        return (AlertDialog) TestEnv.waitFor(() -> (DialogFragment) checklist.getFragmentManager().findFragmentByTag("SubmitMoveinFragment")).getDialog();
    }

    /** Taps the signature box, draws a stroke on the pad (or clears it and only taps), saves, and hands its result back. */
    static void sign(Activity checklist, AlertDialog dialog, boolean draw) {
        dialog.findViewById(R.id.inspection_signature).performClick();
        // The signature box click starts the pad activity, which TestEnv.next hands back as a live
        // activity so its views can be touched.
        Activity pad = TestEnv.next(checklist);
        // The drawing surface is the first child of the signature_pad container, so the touch
        // events go to it and not to the container.
        View view = ((ViewGroup) pad.findViewById(R.id.signature_pad)).getChildAt(0);
        // All events share one timestamp, so only the coordinates matter: a press at (10,10) and a
        // move to (80,40) make a stroke.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 80, 40, 0));
        // With draw false, the stroke is cleared and replaced by a bare tap with no movement,
        // which the submit checks treat as no signature (the third test expects
        // incharge_signature_missing after this).
        if (!draw) {
            pad.findViewById(R.id.signature_clear).performClick();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        pad.findViewById(R.id.signature_save).performClick();
        // Robolectric does not route a finished activity's result back on its own, so the pad's
        // result code and intent are delivered to the checklist for the intent it started; without
        // this the dialog never gets the signature.
        shadowOf(checklist).receiveResult(shadowOf(checklist).getNextStartedActivityForResult().intent,
                shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
    }

    static void submit(AlertDialog dialog, boolean agree) {
        ((CheckBox) dialog.findViewById(R.id.agree_submit)).setChecked(agree);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> true);
    }

    /** Runs the service the dialog started, as the system would, until the local copy is gone or marked unsent. */
    static void transmit(Activity checklist) {
        // Robolectric only records started services, so the intent is taken from the application
        // shadow and its target is checked before anything runs.
        Intent service = shadowOf(checklist.getApplication()).getNextStartedService();
        assertEquals(MoveInTransmitService.class.getName(), service.getComponent().getClassName());
        // Runs the service with the same intent as the system would: create, then startCommand
        // with flags 0 and start id 1.
        Robolectric.buildService(MoveInTransmitService.class, service).create().startCommand(0, 1);
        MoveInController local = new MoveInController(checklist);
        // The two end states the tests expect are a deleted local copy (success) or a stored copy
        // whose isReadyToTransmit flag was cleared (refusal).
        TestEnv.waitFor(() -> local.getUserMoveIn() == null || !local.getUserMoveIn().isReadyToTransmit);
    }

    static String notice(Context context) {
        // Reads the notification with id 10002 from the shadow notification manager; if none was
        // posted the lookup yields nothing and the next line throws.
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10002);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static TenantStore.Tenancy tenancy(Context context) {
        // Maps the TOKEN preference to its session in the stub store and returns that session's
        // tenancy, so a replaced token finds a different or no session.
        return TestEnv.server().store().sessions.get(PrefManager.getString(context, "TOKEN", "")).tenancy;
    }

    static byte[] s3(String url) {
        // Every uploaded URL must start with the stub's S3 base; the rest of the URL is the key in
        // the store's S3 map, and a missing key returns null.
        assertTrue(url, url.startsWith(TestEnv.server().s3Url()));
        return TestEnv.server().store().s3.get(url.substring(TestEnv.server().s3Url().length()));
    }

    @Test
    public void signedChecklistIsUploadedAndSubmitted() throws Exception {
        ResidentHomeActivity home = MoveInCheckListTest.home("lucy.grant@example.com", "Checklist#2024");
        Activity checklist = (Activity) MoveInCheckListTest.checklist(home, home.findViewById(R.id.movein_checkList)).getContext();
        // A reported problem with a photo, a video and a voice note, stored the way the media screens store them.
        MoveIn moveIn = ((YottaApplication) home.getApplication()).getCurrentMoveIn();
        // The first attribute of the first room type; the server-side copy is read back from the
        // same indexes.
        MoveInRoomTypeAttributes walls = moveIn.roomTypes.get(0).attributes.get(0);
        File photo = new File(home.getCacheDir(), "walls.jpg"), clip = new File(home.getCacheDir(), "walls.mp4"),
                note = new File(home.getCacheDir(), "walls.m4a");
        // The photo is a real encoded JPEG, but only a non-empty upload is checked for it later,
        // while the clip and note bytes are compared exactly.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        walls.state = 2;
        walls.comments = "Crack above the window";
        walls.imageAttachments = new ArrayList<>();
        walls.imageAttachments.add(new ImageAttachments());
        walls.imageAttachments.get(0).attributeImagePath = photo.getAbsolutePath();
        walls.videoCommentPath = clip.getAbsolutePath();
        walls.voiceCommetPath = note.getAbsolutePath();
        // Saved through the controller so the stored copy, which the transmit service reads,
        // carries the state, comment and media paths.
        new MoveInController(home).saveMoveIn(moveIn);

        AlertDialog dialog = submitDialog(checklist);
        sign(checklist, dialog, true);
        submit(dialog, true);
        // A successful submit finishes the checklist screen before the upload has run.
        assertTrue(checklist.isFinishing());
        transmit(checklist);

        assertNull(new MoveInController(home).getUserMoveIn());
        // A successful transmission deletes the stored checklist and also the local photo, clip
        // and voice files.
        assertFalse(photo.exists() || clip.exists() || note.exists());
        assertEquals(home.getString(R.string.mo_transmit_complete), notice(home));
        TenantStore.Tenancy lucy = tenancy(home);
        MoveInRoomTypeAttributes sent = lucy.moveIn.roomTypes.get(0).attributes.get(0);
        assertEquals(2, sent.state);
        assertEquals("Crack above the window", sent.comments);
        assertTrue(s3(sent.imageAttachments.get(0).awsImageUrl).length > 0);
        assertArrayEquals(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, s3(sent.awsVideoUrl));
        assertArrayEquals(new byte[]{1, 2, 3}, s3(sent.awsVoiceUrl));
        assertTrue(s3(lucy.moveIn.tenantSignature).length > 0);
        // Once the checklist is submitted, the server view stops asking for one and the home
        // screen hides its checklist entry.
        assertFalse(TestEnv.server().store().view(lucy).createMoveInCheckList);
        TestEnv.waitFor(() -> home.findViewById(R.id.movein_checkList).getVisibility() == View.GONE);

        // Started again with nothing stored, online or offline, the service stops itself.
        for (boolean online : new boolean[]{true, false}) {
            MoveInCheckListTest.network(online);
            // Built with no intent, get() returns the service instance, and the wait ends only
            // when it has called stopSelf.
            MoveInTransmitService again = Robolectric.buildService(MoveInTransmitService.class).create().startCommand(0, 1).get();
            TestEnv.waitFor(() -> shadowOf(again).isStoppedBySelf());
        }
    }

    @Test
    public void submittedChecklistIsShownReadOnlyFromTheProfile() {
        ResidentHomeActivity home = MoveInCheckListTest.home("omar.reed@example.com", "Submitted#2024");
        TestEnv.open(home, NavigationDrawerOptions.PROFILE);
        // The profile loads its checklist entry inside home_container, so the wait returns the
        // view only once it exists there and is visible.
        View entry = TestEnv.waitFor(() -> {
            View v = home.findViewById(R.id.home_container).findViewById(R.id.movein_checkList);
            return v != null && v.getVisibility() == View.VISIBLE ? v : null;
        });
        ListView areas = MoveInCheckListTest.checklist(home, entry);
        Activity checklist = (Activity) areas.getContext();
        // Read-only mode shows the status line and hides the submit button.
        assertEquals(View.VISIBLE, checklist.findViewById(R.id.checkList_status).getVisibility());
        assertEquals(View.GONE, checklist.findViewById(R.id.submit_form).getVisibility());

        LinearLayout rows = MoveInCheckListTest.area(areas, 0);
        View walls = rows.getChildAt(0);
        assertTrue(MoveInCheckListTest.checked(walls, R.id.move_out_area_detail_item_report_problem));
        // The stored answer stays checked, and the other answer is disabled so it cannot be
        // changed.
        assertFalse(walls.findViewById(R.id.move_out_area_detail_item_good).isEnabled());
        androidx.fragment.app.DialogFragment comment = MoveInCheckListTest.comment(walls);
        assertEquals("Scuff marks by the door", ((EditText) comment.getDialog().findViewById(R.id.tennant_comments)).getText().toString());
        assertEquals("Will be repainted", ((EditText) comment.getDialog().findViewById(R.id.approver_comments)).getText().toString());
        // The comment dialog shows both the tenant and the approver text, but without its submit
        // button.
        assertEquals(View.GONE, comment.getDialog().findViewById(R.id.add_comment_submit_btn).getVisibility());
        comment.dismiss();

        walls.findViewById(R.id.move_out_area_detail_add_image).performClick();
        // The add-image button opens a media activity whose pages are looked up by fragment class.
        FragmentActivity media = (FragmentActivity) TestEnv.next((Activity) rows.getContext());
        Fragment photos = MoveInCheckListTest.page(media, ImageGalleryFragment.class);
        assertEquals(1, ((GridView) photos.getView().findViewById(R.id.move_out_gallery_grid)).getAdapter().getCount());
        // The gallery lists the one seeded photo, and its capture button is INVISIBLE, so no new
        // media can be added.
        assertEquals(View.INVISIBLE, photos.getView().findViewById(R.id.capture_picture).getVisibility());
        Fragment video = MoveInCheckListTest.page(media, MoveInVideoFragment.class);
        GridView clips = video.getView().findViewById(R.id.move_out_gallery_grid);
        // The video item is the seeded remote path, not a local file.
        assertTrue(((String) clips.getAdapter().getItem(0)).endsWith("/moveins/android/video/seed-7005-51.mp4"));
        assertEquals(View.INVISIBLE, video.getView().findViewById(R.id.capture_picture).getVisibility());
    }

    @Test
    public void submitAsksForSignatureAgreementAndNetworkAndKeepsARefusedChecklist() {
        ResidentHomeActivity home = MoveInCheckListTest.home(MoveInCheckListTest.JANE, MoveInCheckListTest.JANE_PASSWORD);
        Activity checklist = (Activity) MoveInCheckListTest.checklist(home, home.findViewById(R.id.movein_checkList)).getContext();
        AlertDialog dialog = submitDialog(checklist);
        sign(checklist, dialog, false);
        submit(dialog, true);
        // A cleared pad counts as unsigned even with the agreement box ticked.
        assertEquals(home.getString(R.string.incharge_signature_missing), ShadowToast.getTextOfLatestToast());

        dialog = submitDialog(checklist);
        sign(checklist, dialog, true);
        submit(dialog, false);
        assertEquals(home.getString(R.string.agree_not_selected), ShadowToast.getTextOfLatestToast());
        MoveIn local = new MoveInController(home).getUserMoveIn();
        // After the agreement refusal the signature is already saved as a local file, whose path
        // is stored in residentSignature.
        assertTrue(new File(local.residentSignature).exists());

        MoveInCheckListTest.network(false);
        submit(submitDialog(checklist), true);
        // Offline, submit is refused with a toast and no service is started.
        assertEquals(home.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
        assertFalse(local.isReadyToTransmit);
        assertNull(shadowOf(home.getApplication()).getNextStartedService());

        MoveInCheckListTest.network(true);
        submit(submitDialog(checklist), true);
        // The token is replaced after submit but before the service runs, so the server refuses
        // the transmission.
        PrefManager.saveString(home, "TOKEN", "expired");
        transmit(checklist);
        assertEquals(home.getString(R.string.mo_transmit_failed), notice(home));
        MoveIn kept = new MoveInController(home).getUserMoveIn();
        assertFalse(kept.isReadyToTransmit);
        // The refused checklist stays stored with its flag cleared, yet its signature had already
        // been uploaded to the stub's S3 map.
        assertTrue(s3(kept.tenantSignature).length > 0);
    }
}
