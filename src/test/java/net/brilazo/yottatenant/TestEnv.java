package net.brilazo.yottatenant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.activities.SplashActivity;
import net.brilazo.yottatenant.api.RetrofitClient;
import net.brilazo.yottatenant.controller.MasterTableController;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.stub.TenantApiServer;

/**
 * The host's part for tests and the start runner: one stand-in server a JVM with the app's
 * settings pointed at it, waiting on the main looper, and what a screen shows.
 */
public final class TestEnv {

    private static TenantApiServer server;

    private TestEnv() {
    }

    /**
     * Also empties FileProvider's static cache of roots: each test has its own files directory.
     */
    public static synchronized TenantApiServer server() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (server == null) {
            server = TenantApiServer.start();
            System.setProperty("yotta.api.url", server.baseUrl());
            System.setProperty("yotta.s3.url", server.s3Url());
        }
        return server;
    }

    /**
     * Idles the main looper until the supplier gives a non-null value other than false.
     */
    public static <T> T waitFor(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /**
     * Waits until the app's API client has no request under way and its answers have been
     * delivered, so none is left to reach a later test.
     */
    public static void answered() {
        OkHttpClient client = (OkHttpClient) RetrofitClient.getClient(System.getProperty("yotta.api.url")).callFactory();
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity that the given activity started last, the way the system would.
     */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the app at its launcher and signs in on the login screen it opens; returns that screen
     * with the sign-in sent (the caller waits for what follows).
     */
    public static Activity signIn(String email, String password) {
        server();
        Activity login = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        ((EditText) login.findViewById(R.id.login_layout_login_txt)).setText(email);
        ((EditText) login.findViewById(R.id.login_layout_password_txt)).setText(password);
        login.findViewById(R.id.login_layout_login_btn).performClick();
        return login;
    }

    /**
     * Signs in (unit: its row in the unit dialog, or -1 for one unit) and starts the home screen the
     * login opens.
     */
    public static ActivityController<ResidentHomeActivity> start(String email, String password, int unit) {
        Activity login = signIn(email, password);
        if (unit >= 0) {
            shadowOf(waitFor(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d == null ? null : (ListView) d.findViewById(R.id.user_multi_unit_list);
            })).performItemClick(unit);
        }
        return Robolectric.buildActivity(ResidentHomeActivity.class, waitFor(() -> shadowOf(login).getNextStartedActivity())).setup();
    }

    /**
     * As start, then waits until the dashboard has the profile and the master table is stored.
     */
    public static ResidentHomeActivity home(String email, String password, int unit) {
        ResidentHomeActivity home = start(email, password, unit).get();
        waitFor(() -> ((YottaApplication) home.getApplication()).getProfile() != null
                && new MasterTableController(home).getMasterTable() != null);
        return home;
    }

    /**
     * Taps the home screen's drawer entry for the option and returns its fragment once shown.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(ResidentHomeActivity home, NavigationDrawerOptions option) {
        ListView list = home.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == option) shadowOf(list).performItemClick(i);
        }
        return waitFor(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.home_container);
            return option.getFragmentClass().isInstance(f) && f.getView() != null ? (T) f : null;
        });
    }

    /**
     * The texts and hints of the shown text views under the activity's window.
     */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence value = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (value != null && value.length() > 0) {
                texts.add(value.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static HttpServer gateway;

    /**
     * The base URL of a gateway on a loopback port that answers every request with its own error
     * page (502, HTML), as one in front of the API does when the API is down.
     */
    public static synchronized String gateway() {
        if (gateway == null) {
            try {
                gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            gateway.createContext("/", x -> {
                x.getRequestBody().readAllBytes();
                byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().set("Content-Type", "text/html");
                x.sendResponseHeaders(502, page.length);
                x.getResponseBody().write(page);
                x.close();
            });
            gateway.start();
        }
        return "http://" + gateway.getAddress().getHostString() + ":" + gateway.getAddress().getPort() + "/";
    }
}
