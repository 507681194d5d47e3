package com.fentaro.wict.vp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fentaro.wict.vp.ui.MainActivity;
import com.fentaro.wict.vp.ui.login.LoginActivity;
import com.fentaro.wict.vp.utils.AppGlobals;
import com.fentaro.wict.vp.utils.CommonDialog;
import com.fentaro.wict.vp.utils.DeviceUUIDUtil;
import com.fentaro.wict.vp.utils.NetUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.StandInServer;

/**
 * The tests' shared setup: one server stand-in for the whole run, with the app's gateway pointed
 * at it; a session stored as the login screen stores it; the app started from its launcher; and
 * waiting while the main looper runs what the network callbacks posted.
 */
final class Screens {
    static final String GATEWAY;
    static StandInServer server;
    /** What threads other than the tests' own threw and nobody caught: on a phone, each ends the app. */
    static final List<Throwable> CRASHES = new CopyOnWriteArrayList<>();
    private static String errorPage;

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> CRASHES.add(e));
        try {
            if (System.getProperty("vp.gateway") == null) {
                server = new StandInServer(Paths.get("stubs/server/seed.json"));
                int port = server.start(0);
                System.setProperty("vp.gateway", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
            }
            GATEWAY = System.getProperty("vp.gateway");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Screens() {
    }

    /** Robolectric gives each test a new Application; AppGlobals must not keep the last one. */
    static Application app() {
        try {
            Field field = AppGlobals.class.getDeclaredField("application");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as Android does, from the manifest's launcher. */
    static LoginActivity launch() {
        Application app = app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /** Signs the phone in at the stand-in, registering it first if it is new, and stores the session as LoginActivity does. */
    static void session(String mobile) {
        JsonObject code = call("/bench-token/bff/tenant/user/d-password?mobile=" + mobile, "{}");
        if ("not_found_user".equals(code.get("code").getAsString())) {
            String registerCode = call("/vp-manager/bff/customer/send-verification-code?mobile=" + mobile, null).get("data").getAsString();
            call("/vp-manager/bff/customer/register", "{\"mobile\":\"" + mobile + "\",\"verificationCode\":\"" + registerCode + "\"}");
            code = call("/bench-token/bff/tenant/user/d-password?mobile=" + mobile, "{}");
        }
        JsonObject login = call("/bench-token/bff/tenant/mobile?mobile=" + mobile + "&password="
                + code.get("data").getAsString() + "&terminal=mobile", "{}").getAsJsonObject("data");
        Application app = app();
        app.getSharedPreferences("data", 0).edit().putString("TOKEN", login.get("token").getAsString())
                .putString("userUUID", login.get("userUUID").getAsString()).commit();
        DeviceUUIDUtil.generateDeviceUUID(app);
    }

    /**
     * With a session stored, the launcher hands on to MainActivity: this starts it, on a phone
     * whose user granted the permissions asked for and whose Bluetooth is on.
     */
    static MainActivity startMain(String mobile) {
        session(mobile);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return next(launch(), MainActivity.class);
    }

    /** Starts the activity of type cls that from asked for. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, waitForStart(from, cls)).setup().get();
    }

    /** Waits until from asks for an activity of type cls, past other requests such as the system's. */
    static Intent waitForStart(Activity from, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor("start of " + cls.getSimpleName(), () -> {
            for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next activity that from started, past the system's permission request. */
    static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, as the app goes on after a step. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time", () -> System.currentTimeMillis() > end);
    }

    /** Runs steps with the app's gateway at url: no server, or one that answers with an error page. */
    static void withGateway(String url, Runnable steps) {
        try {
            Field baseUrl = NetUtil.class.getDeclaredField("baseUrl");
            baseUrl.setAccessible(true);
            Object gateway = baseUrl.get(null);
            baseUrl.set(null, url);
            try {
                steps.run();
            } finally {
                baseUrl.set(null, gateway);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A gateway whose server behind it is down: every request gets its HTML error page. */
    static synchronized String errorPage() throws IOException {
        if (errorPage == null) {
            HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            gateway.createContext("/", exchange -> {
                byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(502, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            });
            gateway.start();
            errorPage = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + gateway.getAddress().getPort();
        }
        return errorPage;
    }

    /**
     * Runs steps while the stand-in holds back every reply, as on a slow network: it answers one
     * request at a time, under its own lock. The replies come once steps are done.
     */
    static void holdingReplies(Runnable steps) {
        synchronized (server) {
            steps.run();
        }
    }

    static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for a CommonDialog with the message, and returns it. */
    static CommonDialog waitForDialog(String message) {
        CommonDialog[] found = new CommonDialog[1];
        waitFor("dialog " + message, () -> {
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof CommonDialog && dialog.isShowing()
                        && message.equals(text(dialog.findViewById(R.id.tv_dialog_message)))) {
                    found[0] = (CommonDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static String text(View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((android.widget.EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks the shown view whose text is text, once the looper has laid it out. */
    static void clickText(View root, String text) {
        View[] found = new View[1];
        waitFor("view " + text, () -> (found[0] = find(root, text)) != null);
        found[0].performClick();
    }

    static View find(View view, String text) {
        if (view.isShown() && view instanceof android.widget.TextView && text.equals(text(view))) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Chooses the entry of the popup list that was shown last. */
    static void choose(String entry) {
        android.widget.ListView list = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail("no entry " + entry);
    }

    /** Calls the stand-in directly, as setup outside the app. */
    static JsonObject call(String path, String json) {
        Request.Builder request = new Request.Builder().url(GATEWAY + path);
        if (json != null) {
            request.post(RequestBody.create(json, okhttp3.MediaType.parse("application/json")));
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new Gson().fromJson(response.body().string(), JsonObject.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
