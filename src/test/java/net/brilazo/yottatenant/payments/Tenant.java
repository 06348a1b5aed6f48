package net.brilazo.yottatenant.payments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.api.result.MasterTable;
import net.brilazo.yottatenant.db.DbController;
import net.brilazo.yottatenant.db.DbStoreHelper;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.stub.TenantStore;
import net.brilazo.yottatenant.utils.PrefManager;

/** Signs Jane in and drives the payment screens, as a tenant would. */
final class Tenant {

    static final String JANE = "jane.doe@example.com", MARK = "mark.smith@example.com";

    private Tenant() {
    }

    static ResidentHomeActivity jane() {
        return TestEnv.home(JANE, "Tenant#2024", -1);
    }

    /** The server's record of the signed-in tenancy. */
    static TenantStore.Tenancy tenancy(Activity a) {
        return TestEnv.server().store().sessions.get(PrefManager.getString(a, "TOKEN", "")).tenancy;
    }

    /** On the Payments screen: the other amount, the method (R.id.creditCard or R.id.eCheck), then Make payment. */
    static View payments(ResidentHomeActivity home, int method, String amount) {
        return choose(TestEnv.open(home, NavigationDrawerOptions.PAYMENTS).getView(), method, amount);
    }

    static View choose(View v, int method, String amount) {
        TestEnv.waitFor(() -> text(v, R.id.payment_range).length() > 0);
        v.findViewById(method).performClick();
        v.findViewById(R.id.other_amount_radio).performClick();
        ((EditText) v.findViewById(R.id.other_payment)).setText(amount);
        v.findViewById(R.id.makePayment).performClick();
        return v;
    }

    /** Starts the activity that one started, as the system would; the intent stays readable for its result. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** The latest dialog once it shows a view with this id. */
    static Dialog dialog(int id) {
        return TestEnv.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(id) != null ? d : null;
        });
    }

    /** Picks month (1-12) and year in the open month picker and confirms. */
    static void pickMonth(int month, int year) {
        androidx.appcompat.app.AlertDialog d = TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                ? (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog() : null);
        List<NumberPicker> pickers = new ArrayList<>();
        find(d.getWindow().getDecorView(), pickers);
        pickers.get(0).setValue(month - 1);
        pickers.get(1).setValue(year);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> true);
    }

    private static void find(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) out.add((NumberPicker) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), out);
    }

    /** Confirms the payment confirmation dialog. */
    static void proceed() {
        dialog(R.id.proceed_payment).findViewById(R.id.proceed_payment).performClick();
    }

    /** Runs the action while the API answers 404 to everything (a server that fails). */
    static void serverDown(Runnable action) {
        String url = TestEnv.server().baseUrl();
        System.setProperty("yotta.api.url", url + "down/");
        try {
            action.run();
        } finally {
            System.setProperty("yotta.api.url", url);
        }
    }

    /** Error pages of a broken server: an HTML page, an empty body, and (null) no answer at all. */
    static final String[] BROKEN = {"<html><body><h1>502 Bad Gateway</h1></body></html>", "", null};

    /** Runs the action while the API answers everything with a 502 and this body, or (null) refuses the connection. */
    static void broken(String page, Runnable action) {
        String url = TestEnv.server().baseUrl();
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.createContext("/", x -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(502, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        System.setProperty("yotta.api.url", "http://" + s.getAddress().getHostString() + ":" + s.getAddress().getPort() + "/");
        if (page == null) s.stop(0);
        try {
            action.run();
        } finally {
            if (page != null) s.stop(0);
            System.setProperty("yotta.api.url", url);
        }
    }

    /** On an e-check screen: pays and, past the recent e-checks question, meets each broken server, which shows the general error. */
    static void payPastRecentEchecksAgainstBrokenServers(Activity screen) {
        for (String page : BROKEN) {
            screen.findViewById(R.id.make_payment).performClick();
            proceed();
            View recent = dialog(R.id.echeck_message).findViewById(R.id.proceed_payment);
            ShadowToast.reset();
            broken(page, () -> {
                recent.performClick();
                TestEnv.waitFor(() -> screen.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
            });
        }
    }

    /** Drops the stored master table, as before its first download has arrived. */
    static void noMasterTable(Activity a) {
        DbStoreHelper.getInstance(new DbController(a).getDefaultDbPath()).getDbService().delete(MasterTable.class);
    }
}
