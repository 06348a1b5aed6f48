package net.brilazo.yottatenant.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.stub.TenantStore;
import net.brilazo.yottatenant.utils.PrefManager;

/** Signs in through the app's screens, keeps the home screen's controller, opens drawer entries. */
final class Home {

    private Home() {
    }

    /** Signs in (unit: its row in the unit dialog, or -1 for one unit) and starts the home screen the login opens. */
    static ActivityController<ResidentHomeActivity> start(String email, String password, int unit) {
        Activity login = TestEnv.signIn(email, password);
        if (unit >= 0) {
            shadowOf(TestEnv.waitFor(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d == null ? null : (ListView) d.findViewById(R.id.user_multi_unit_list);
            })).performItemClick(unit);
        }
        Intent intent = TestEnv.waitFor(() -> shadowOf(login).getNextStartedActivity());
        return Robolectric.buildActivity(ResidentHomeActivity.class, intent).setup();
    }

    /** As start, then waits for the dashboard's profile. */
    static ResidentHomeActivity home(String email, String password, int unit) {
        ResidentHomeActivity home = start(email, password, unit).get();
        TestEnv.waitFor(() -> ((YottaApplication) home.getApplication()).getProfile());
        return home;
    }

    /** Taps the drawer entry and returns what home_container shows then. */
    static Fragment open(ResidentHomeActivity home, NavigationDrawerOptions option) {
        ListView drawer = home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItem(i) == option) shadowOf(drawer).performItemClick(i);
        }
        TestEnv.waitFor(() -> true);
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    /** Answers the latest alert with its positive button and lets its handler run. */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> true);
    }

    /** The server's record of the session the app holds. */
    static TenantStore.Session session(Context context) {
        TenantStore store = TestEnv.server().store();
        synchronized (store) {
            return store.sessions.get(PrefManager.getString(context, "TOKEN", ""));
        }
    }
}
