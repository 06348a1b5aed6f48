package net.brilazo.yottatenant.home;

import android.content.Context;
import android.content.DialogInterface;

import org.robolectric.shadows.ShadowAlertDialog;

import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.stub.TenantStore;
import net.brilazo.yottatenant.utils.PrefManager;

/** Answers alerts and reads the server's session of the signed-in tenant. */
final class Home {

    private Home() {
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
