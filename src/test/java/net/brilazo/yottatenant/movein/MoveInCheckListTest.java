/*
 * Robolectric tests of the resident's move-in checklist. They cover opening it from the home
 * screen, rating and commenting on area items, attaching photos, video and voice notes, and the
 * cases where the checklist must not open or must not submit. Each helper clicks a control and
 * uses TestEnv.next or TestEnv.waitFor to return the screen, list, row or dialog once it is
 * filled, so a test chains checklist, area and comment to go from home down to one item. Results
 * are checked on screen and in the move-in that MoveInController reads back from the local
 * database, which keeps them between visits to the screen.
 */
package net.brilazo.yottatenant.movein;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.activities.movein.MoveInDetailsFragmentActivity;
import net.brilazo.yottatenant.activities.movein.MoveInMediaActivity;
import net.brilazo.yottatenant.controller.MoveInController;
import net.brilazo.yottatenant.fragments.movein.ImageGalleryFragment;
import net.brilazo.yottatenant.fragments.movein.MoveInAudioFragment;
import net.brilazo.yottatenant.fragments.movein.MoveInVideoFragment;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;
import net.brilazo.yottatenant.views.CheckableLayout;

/** Jobs 1-3 of the move-in checklist (jane never submits hers): open, rate and comment, attach media. */
@RunWith(RobolectricTestRunner.class)
public class MoveInCheckListTest {

    /**
     * Sign-in details for the seeded resident, the same account the lease tests call JANE.
     */
    static final String JANE = "jane.doe@example.com", JANE_PASSWORD = "Tenant#2024";

    /** Signs in with the storage and audio grants the app asks for; Picasso's provider as the system installs it. */
    static ResidentHomeActivity home(String email, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(PicassoProvider.class);
        return TestEnv.home(email, password, -1);
    }

    /**
     * Switches the shadow ConnectivityManager between a connected Wi-Fi network and none; with
     * none, the app shows its no-connection toast.
     */
    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Taps the entry and returns the checklist's area list once it has rows. */
    static ListView checklist(Activity home, View entry) {
        entry.performClick();
        Activity checklist = TestEnv.next(home);
        // The list is in the layout at once but gets its adapter only after the areas load;
        // returning null keeps waitFor polling.
        return TestEnv.waitFor(() -> {
            ListView list = checklist.findViewById(R.id.moveout_arealist);
            return list.getAdapter() != null ? list : null;
        });
    }

    /** Taps an area and returns its attribute rows (built a second after the screen resumes). */
    static LinearLayout area(ListView areas, int position) {
        // Clicks through the ListView shadow so the item-click listener fires as it would on a
        // real tap.
        shadowOf(areas).performItemClick(position);
        Activity details = TestEnv.next((Activity) areas.getContext());
        // Robolectric's main looper does not advance time by itself, so without moving the clock
        // ahead the delayed row building never runs and the wait below would find no rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return TestEnv.waitFor(() -> {
            LinearLayout rows = details.findViewById(R.id.move_out_area_attribute_holder);
            return rows.getChildCount() > 0 ? rows : null;
        });
    }

    /**
     * Opens the item's comment dialog and finds it by the tag "dialog" in the details activity's
     * support fragment manager.
     */
    static DialogFragment comment(View row) {
        row.findViewById(R.id.move_out_area_detail_add_comment).performClick();
        // The row's context is the details activity that holds the dialog.
        FragmentActivity details = (FragmentActivity) row.getContext();
        return TestEnv.waitFor(() -> (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /**
     * Returns the first fragment of the given type whose view already exists, since the pager can
     * hold pages whose views are not yet created.
     */
    static Fragment page(FragmentActivity media, Class<? extends Fragment> type) {
        return TestEnv.waitFor(() -> {
            for (Fragment f : media.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) return f;
            }
            return null;
        });
    }

    /** Picks camera (0) or gallery (1) in the media chooser. */
    static void choose(FragmentActivity media, int item) {
        // Waits for the chooser tagged "Choose Media", then clicks a row in the list of its
        // androidx AlertDialog through the list's shadow.
        DialogFragment chooser = TestEnv.waitFor(() -> (DialogFragment) media.getSupportFragmentManager().findFragmentByTag("Choose Media"));
        shadowOf(((androidx.appcompat.app.AlertDialog) chooser.getDialog()).getListView()).performItemClick(item);
    }

    /**
     * Reads one of the rating radio buttons in an attribute row.
     */
    static boolean checked(View row, int id) {
        return ((RadioButton) row.findViewById(id)).isChecked();
    }

    /**
     * The first opening, online, builds the areas from the server's room types and stores them
     * locally with every attribute in state 1, the state shown as Good. Opened again offline, the
     * same four areas appear, read from the local database.
     */
    @Test
    public void checklistIsBuiltFromTheRoomTypesThenFromTheLocalDatabase() {
        ResidentHomeActivity home = home(JANE, JANE_PASSWORD);
        ListView areas = checklist(home, home.findViewById(R.id.movein_checkList));
        // The visible texts run from the title to Submit, so the four areas sit at indices 1 to 4.
        assertEquals(Arrays.asList("Move-in checklist", "Kitchen", "Living Room", "Bathroom", "Bedroom", "Submit"),
                TestEnv.visibleTexts((Activity) areas.getContext()));
        MoveIn stored = new MoveInController(home).getUserMoveIn();
        assertEquals(4, stored.roomTypes.size());
        for (MoveInRoomType room : stored.roomTypes) {
            for (MoveInRoomTypeAttributes a : room.attributes) assertEquals(1, a.state);
        }

        network(false);
        ListView again = checklist(home, home.findViewById(R.id.movein_checkList));
        // subList(1, 5) takes indices 1 to 4, the four area names, and leaves out the title and
        // anything after the areas.
        assertEquals(Arrays.asList("Kitchen", "Living Room", "Bathroom", "Bedroom"),
                TestEnv.visibleTexts((Activity) again.getContext()).subList(1, 5));
    }

    /**
     * Reporting a problem on the first kitchen item sets its state to 2 and marks the area
     * incomplete (its state false); adding a comment makes the area complete again. After
     * reopening, both the rating and the comment are shown, and the comment text is found in the
     * database file on disk.
     */
    @Test
    public void ratingsAndCommentsAreSavedAndSurviveLeaving() throws Exception {
        ResidentHomeActivity home = home(JANE, JANE_PASSWORD);
        View fridge = area(checklist(home, home.findViewById(R.id.movein_checkList)), 0).getChildAt(0);
        assertTrue(checked(fridge, R.id.move_out_area_detail_item_good));
        fridge.findViewById(R.id.move_out_area_detail_item_report_problem).performClick();
        // Fetched once; the waits below poll the area state of this instance.
        MoveIn moveIn = new MoveInController(home).getUserMoveIn();
        TestEnv.waitFor(() -> !moveIn.roomTypes.get(0).state);
        assertEquals(2, moveIn.roomTypes.get(0).attributes.get(0).state);

        DialogFragment dialog = comment(fridge);
        ((EditText) dialog.getDialog().findViewById(R.id.tennant_comments)).setText("Door seal is torn");
        dialog.getDialog().findViewById(R.id.add_comment_submit_btn).performClick();
        TestEnv.waitFor(() -> moveIn.roomTypes.get(0).state);

        View again = area(checklist(home, home.findViewById(R.id.movein_checkList)), 0).getChildAt(0);
        assertTrue(checked(again, R.id.move_out_area_detail_item_report_problem));
        assertEquals("Door seal is torn", ((EditText) comment(again).getDialog().findViewById(R.id.tennant_comments)).getText().toString());
        // Reads the raw FORMILIZE.db40 file from the app's private "data" directory with the
        // platform charset, which is enough to find an ASCII comment among binary bytes.
        String db = new String(Files.readAllBytes(new File(home.getDir("data", Context.MODE_PRIVATE), "FORMILIZE.db40").toPath()));
        assertTrue(db.contains("Door seal is torn"));
    }

    /**
     * Attaches one item of each media type to the second kitchen attribute. The photo comes from
     * the camera, survives the screen being recreated and is saved through the edit screen. The
     * video is picked from the gallery and plays back through a readable URI. Recording a voice
     * note hides the record button. Each path is then read back from the stored attribute, and
     * recreating the screen with no move-in in memory must close it.
     */
    @Test
    public void photosVideoAndVoiceAreAttached() throws Exception {
        ResidentHomeActivity home = home(JANE, JANE_PASSWORD);
        LinearLayout rows = area(checklist(home, home.findViewById(R.id.movein_checkList)), 0);
        rows.getChildAt(1).findViewById(R.id.move_out_area_detail_add_image).performClick();
        // The media activity is built from the intent the details screen started, through an
        // ActivityController so the test can recreate it later.
        ActivityController<MoveInMediaActivity> screen = Robolectric.buildActivity(MoveInMediaActivity.class,
                TestEnv.waitFor(() -> shadowOf((Activity) rows.getContext()).getNextStartedActivity())).setup();
        FragmentActivity media = screen.get();
        assertEquals(Arrays.asList("Media", "Photos", "Videos", "Voice"), TestEnv.visibleTexts(media).subList(0, 4));
        // A camera activity is registered for ACTION_IMAGE_CAPTURE with the default category, so
        // the app's capture intent resolves to a handler.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager pm = shadowOf(media.getPackageManager());
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);

        page(media, ImageGalleryFragment.class).getView().findViewById(R.id.capture_picture).performClick();
        choose(media, 0);
        // The photo's file name comes from the EXTRA_OUTPUT URI the app passed; writing a real
        // 64x48 JPEG there plays the part of the camera.
        ShadowActivity.IntentForResult capture = shadowOf(media).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(media.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The screen is recreated (turned, say) while the camera is open.
        media = screen.recreate().get();
        // The result goes to the recreated activity, so the capture's target must have been kept
        // across recreation. The null data intent matches a camera that only writes to
        // EXTRA_OUTPUT.
        shadowOf(media).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        Activity edit = TestEnv.next(media);
        assertEquals(photo.getAbsolutePath(), edit.getIntent().getStringExtra("IMAGE_PATH"));
        assertArrayEquals(new String[]{"204, Kitchen", "Stove and oven"}, edit.getIntent().getStringArrayExtra("IMAGE_WARTER_MARK_DETAILS"));
        edit.findViewById(R.id.image_edit_save).performClick();
        assertTrue(edit.isFinishing());
        GridView grid = page(media, ImageGalleryFragment.class).getView().findViewById(R.id.move_out_gallery_grid);
        TestEnv.waitFor(() -> grid.getChildCount() == 1);
        // Checking the grid item must show in its CheckableLayout row, so the row follows the
        // grid's checked state.
        grid.setItemChecked(0, true);
        TestEnv.waitFor(() -> ((CheckableLayout) grid.getChildAt(0)).isChecked());

        // The strip's first child holds one view per tab in the order Photos, Videos, Voice, so
        // children 1 and 2 open the video and voice pages.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) media.findViewById(R.id.pager_title_strip)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        page(media, MoveInVideoFragment.class).getView().findViewById(R.id.capture_picture).performClick();
        choose(media, 1);
        Intent pick = shadowOf(media).getNextStartedActivityForResult().intent;
        File clip = new File(media.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The picked file is returned for the same intent the gallery choice started, so the
        // result reaches the request that launched it.
        shadowOf(media).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        shadowOf((GridView) page(media, MoveInVideoFragment.class).getView().findViewById(R.id.move_out_gallery_grid)).performItemClick(0);
        Intent play = shadowOf(media).getNextStartedActivity();
        // The mask requires read-URI permission without fixing any of the other flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Playback must give back exactly the clip's bytes; the content is only compared, never
        // decoded.
        try (InputStream video = media.getContentResolver().openInputStream(play.getData())) {
            assertArrayEquals(Files.readAllBytes(clip.toPath()), video.readAllBytes());
        }

        tabs.getChildAt(2).performClick();
        Fragment voice = page(media, MoveInAudioFragment.class);
        voice.getView().findViewById(R.id.capture_picture).performClick();
        // The record button starts an activity for a result; that result carries the note's path
        // in VOICE_PATH.
        Intent record = shadowOf(media).getNextStartedActivityForResult().intent;
        File note = new File(media.getCacheDir(), "note.m4a");
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        shadowOf(media).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("VOICE_PATH", note.getAbsolutePath()));
        // Once a note exists, the record button is set to INVISIBLE rather than removed from the
        // layout.
        assertEquals(View.INVISIBLE, voice.getView().findViewById(R.id.capture_picture).getVisibility());

        // Read back from the local database, attribute 1 of the kitchen holds the photo's path, a
        // video file whose bytes match the clip, and the note's path unchanged.
        MoveInRoomTypeAttributes stove = new MoveInController(home).getUserMoveIn().roomTypes.get(0).attributes.get(1);
        assertEquals(photo.getAbsolutePath(), stove.imageAttachments.get(0).attributeImagePath);
        assertTrue(Arrays.equals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(stove.videoCommentPath).toPath())));
        assertEquals(note.getAbsolutePath(), stove.voiceCommetPath);

        // Restored with no move-in in memory (after the process was killed), the screen closes with a notice.
        ((YottaApplication) home.getApplication()).setCurrentMoveIn(null);
        ((YottaApplication) home.getApplication()).setCurrentMoveInArea(null);
        assertTrue(screen.recreate().get().isFinishing());
        assertEquals(home.getString(R.string.unknown_app_state), ShadowToast.getTextOfLatestToast());
    }

    /**
     * On a tablet-width configuration, the details activity is started, set up and destroyed while
     * the test holds the store's lock, so the server cannot reply until the screen is gone. Once
     * TestEnv.answered returns, the late answer must not have stored a move-in.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletChecklistClosedBeforeTheRoomsArriveIgnoresThem() {
        ResidentHomeActivity home = home(JANE, JANE_PASSWORD);
        synchronized (TestEnv.server().store()) { // the stand-in answers once the screen is gone
            home.findViewById(R.id.movein_checkList).performClick();
            Robolectric.buildActivity(MoveInDetailsFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().pause().stop().destroy();
        }
        TestEnv.answered();
        assertNull(new MoveInController(home).getUserMoveIn());
    }

    /**
     * Offline, the checklist opens with no adapter, stores nothing, and Submit reports it as
     * incomplete. Online but with storage reads denied, a dialog's neutral button requests the
     * permission with code 101; denying it shows the denial toast and closes the screen.
     */
    @Test
    public void withoutNetworkOrStorageTheChecklistDoesNotOpen() {
        ResidentHomeActivity home = home(JANE, JANE_PASSWORD);
        network(false);
        home.findViewById(R.id.movein_checkList).performClick();
        Activity offline = TestEnv.next(home);
        TestEnv.waitFor(() -> true);
        assertEquals(home.getString(R.string.no_internet_connection_error), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) offline.findViewById(R.id.moveout_arealist)).getAdapter());
        assertNull(new MoveInController(home).getUserMoveIn());
        offline.findViewById(R.id.submit_form).performClick();
        assertEquals(home.getString(R.string.in_complete_move_in), ShadowToast.getTextOfLatestToast());

        network(true);
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        home.findViewById(R.id.movein_checkList).performClick();
        Activity checklist = TestEnv.next(home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestEnv.waitFor(() -> true);
        assertEquals(101, shadowOf(checklist).getLastRequestedPermission().requestCode);
        // The denial is fed back with the same request code the screen used, so its own result
        // handler runs.
        checklist.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(home.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(checklist.isFinishing());
    }

    /**
     * A problem reported on the bathroom's first item with no comment leaves that area incomplete,
     * so Submit only shows a toast and no SubmitMoveinFragment is added. On reopening, the kitchen
     * at position 0 shows its complete marker and the bathroom at position 2 does not.
     */
    @Test
    public void aProblemWithoutANoteKeepsTheChecklistFromBeingSubmitted() {
        ResidentHomeActivity home = home(JANE, JANE_PASSWORD);
        ListView areas = checklist(home, home.findViewById(R.id.movein_checkList));
        View sink = area(areas, 2).getChildAt(0);
        sink.findViewById(R.id.move_out_area_detail_item_report_problem).performClick();
        MoveIn moveIn = new MoveInController(home).getUserMoveIn();
        TestEnv.waitFor(() -> !moveIn.roomTypes.get(2).state);
        ((Activity) areas.getContext()).findViewById(R.id.submit_form).performClick();
        assertEquals(home.getString(R.string.in_complete_move_in), ShadowToast.getTextOfLatestToast());
        assertNull(((Activity) areas.getContext()).getFragmentManager().findFragmentByTag("SubmitMoveinFragment"));
        ListView again = checklist(home, home.findViewById(R.id.movein_checkList));
        assertEquals(View.VISIBLE, again.getChildAt(0).findViewById(R.id.mo_unit_area_complete_status).getVisibility());
        assertEquals(View.INVISIBLE, again.getChildAt(2).findViewById(R.id.mo_unit_area_complete_status).getVisibility());
    }
}
