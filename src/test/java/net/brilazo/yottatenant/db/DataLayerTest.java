/*
 * Writes profiles, sign-in tokens, the master table and move-in data through the app's
 * controllers, and reads them back. Between each write and the read that checks it, reopen closes
 * the shared DbStoreHelper for the profile database path, so every assertion reads through a store
 * that has been closed in the meantime. Each test also closes it at the end, so the next test does
 * not start with the connection left open.
 */
package net.brilazo.yottatenant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import net.brilazo.yottatenant.api.result.MasterTable;
import net.brilazo.yottatenant.controller.MasterTableController;
import net.brilazo.yottatenant.controller.MoveInController;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.model.Login;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.State;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Robolectric's application context, used by every controller in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        reopen();
    }

    private void reopen() {
        // The helper comes from a path-keyed getInstance, so closing it here affects the same
        // store the controllers use.
        DbStoreHelper.getInstance(new ProfileController(context).getDefaultDbPath()).closeDb();
    }

    @Test
    public void profilesAndSignInSurviveAReopenAndDeletesRemoveThem() {
        Profile profile = new Profile();
        profile.userId = "u1";
        profile.name = "Ann";
        Login login = new Login();
        login.access_token = "t1";
        new ProfileController(context).saveProfile(profile);
        new ProfileController(context).saveTokenDetails(login);
        profile.name = "Ann B";
        // A second save with the same userId; the assertion below expects the later name, so the
        // save replaces the stored profile.
        new ProfileController(context).saveProfile(profile);
        reopen();

        ProfileController controller = new ProfileController(context);
        assertEquals("Ann B", controller.getProfile("u1").name);
        // getTokenDetails returns a list; the saved token must be its first entry.
        assertEquals("t1", controller.getTokenDetails().get(0).access_token);

        Profile changed = new Profile();
        changed.userId = "u1";
        changed.name = "Ann C";
        // The update uses a new object that carries only the id and the new name.
        controller.updateProfile(changed);
        reopen();
        // getProfile with no id must return the single profile that is stored.
        assertEquals("Ann C", new ProfileController(context).getProfile().name);

        new ProfileController(context).deleteProfile(changed);
        new ProfileController(context).cleanLoginDetails();
        reopen();
        assertNull(new ProfileController(context).getProfile());
        // After cleanLoginDetails the token list must be empty, not null.
        assertTrue(new ProfileController(context).getTokenDetails().isEmpty());
    }

    @Test
    public void masterTableIsReplacedAndReadBack() {
        MasterTable table = new MasterTable();
        State state = new State();
        state.state = "Texas";
        table.states = new ArrayList<>(Collections.singletonList(state));
        new MasterTableController(context).saveMasterTable(table);
        // Updating with a blank table must replace the stored one; its states read back as an
        // empty list.
        new MasterTableController(context).updateMasterTable(new MasterTable());
        reopen();
        assertTrue(new MasterTableController(context).getMasterTable().states.isEmpty());

        // Updating again with the first table must put the Texas entry back.
        new MasterTableController(context).updateMasterTable(table);
        reopen();
        assertEquals("Texas", new MasterTableController(context).getMasterTable().states.get(0).state);
    }

    @Test
    public void moveInIsKeptUntilCleared() {
        MoveIn moveIn = new MoveIn();
        moveIn.moveInId = "m1";
        MoveInRoomType room = new MoveInRoomType();
        room.roomTypeId = "kitchen";
        // The nested room type list must be stored along with the move-in.
        moveIn.roomTypes = new ArrayList<>(Collections.singletonList(room));
        new MoveInController(context).saveMoveIn(moveIn);
        reopen();

        MoveIn stored = new MoveInController(context).getUserMoveIn();
        assertEquals("kitchen", stored.roomTypes.get(0).roomTypeId);
        new MoveInController(context).clearLocalMoveIn();
        reopen();
        // After clearLocalMoveIn there is no move-in to read.
        assertNull(new MoveInController(context).getUserMoveIn());
    }
}
