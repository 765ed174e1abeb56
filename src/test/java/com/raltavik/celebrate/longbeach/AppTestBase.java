package com.raltavik.celebrate.longbeach;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.SplashActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.AsiapayFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.bookingFragments.CoursesFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.bookingFragments.VenuesFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh replacement server for each test and points the app at it, with helpers that run
 * the main looper while the app's calls complete (Ion posts its callbacks there).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ReplacementServer mServer;

    @Before
    public void startServer() {
        mServer = ReplacementServer.start(0);
        System.setProperty("longbeach.server", mServer.getBaseUrl());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, moving its clock on, until the condition holds; fails after 15 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits until the activity starts another one and returns that intent. */
    protected static Intent waitForStartedActivity(Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor("an activity to be started", () -> {
            started[0] = shadowOf(activity).getNextStartedActivity();
            return started[0] != null;
        });
        return started[0];
    }

    /** Runs the splash with the given stored login and returns the activity it opens, checked by class. */
    protected static Intent startFromSplash(String username, String password, Class<?> expected) {
        preferences().edit().putString("Username", username).putString("Password", password).apply();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitForStartedActivity(splash);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Logs the member in through the splash, as a member who stays logged in, and opens the main screen once
     * its Booking pages have their venues and courses: a test that then stops the server or leaves the
     * section must not race their replies.
     */
    protected static MainActivity loginToMain(String username, String password) {
        Intent next = startFromSplash(username, password, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor("the venues and courses", () -> filled(main, VenuesFragment.class) && filled(main, CoursesFragment.class));
        return main;
    }

    private static boolean filled(MainActivity main, Class<? extends Fragment> page) {
        Fragment fragment = findFragment(main, page);
        View grid = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.general_gridview);
        return grid != null && ((AdapterView<?>) grid).getCount() > 0;
    }

    /** Picks the given section in the main screen's drawer. */
    protected static void openSection(MainActivity main, int section) {
        NavigationView navigation = main.findViewById(R.id.list_view_navigation);
        navigation.getMenu().performIdentifierAction(section, 0);
    }

    /** The fragment of the given class shown anywhere in the activity, or null. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T findFragment(FragmentActivity activity, Class<T> type) {
        return (T) findFragment(activity.getSupportFragmentManager(), type);
    }

    private static Fragment findFragment(FragmentManager manager, Class<?> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment == null || !fragment.isAdded()) {
                continue;
            }
            if (type.isInstance(fragment)) {
                return fragment;
            }
            Fragment child = findFragment(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Waits for a fragment of the given class and returns it. */
    protected static <T extends Fragment> T waitForFragment(FragmentActivity activity, Class<T> type) {
        waitFor(type.getSimpleName(), () -> findFragment(activity, type) != null
                && findFragment(activity, type).getView() != null);
        return findFragment(activity, type);
    }

    /** The text of the Snackbar shown in the activity, or null. */
    protected static String snackbarText(Activity activity) {
        View text = findById(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    protected static String waitForSnackbar(Activity activity) {
        waitFor("a Snackbar", () -> snackbarText(activity) != null);
        return snackbarText(activity);
    }

    private static View findById(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findById(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The message of the latest dialog when it is an AlertDialog that shows one, else null. */
    protected static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Fragment fragment, int id) {
        return text(fragment.getView(), id);
    }

    /** Takes the activity through pause, stop and destroy, as when the member leaves the app. */
    protected static void leaveApp(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
    }

    /**
     * Runs the main looper for a second and a half of real time, and on until the wait dialog is gone, so
     * that replies still on their way, to pages that may be gone, are handled.
     */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor("the replies", () -> System.currentTimeMillis() > end && !waiting());
    }

    /** True while the app's wait dialog (a ProgressDialog) is showing. */
    protected static boolean waiting() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Hands the payment page's WebViewClient the URL that the page sends at its end. */
    protected static void hand(AsiapayFragment page, String url) {
        WebView web = page.getView().findViewById(R.id.webview_asiapay);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the server, reached directly as another device or as AsiaPay's datafeed ----

    private static final Map<String, String> PASSWORDS = Map.of("resident", "resident123", "neighbour", "neighbour1");

    /** A reply of the server: its HTTP status and text. */
    protected static final class Reply {
        final int status;
        final String text;

        Reply(int status, String text) {
            this.status = status;
            this.text = text;
        }
    }

    /** Posts the body to the server, the path relative to its base URL. */
    protected Reply post(String path, String type, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(mServer.getBaseUrl() + path).openConnection();
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", type);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = http.getResponseCode();
            try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
                return new Reply(status, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts the keys and values as JSON to api/app/endpoint; the reply gets its HTTP status as "status". */
    protected JsonObject call(String endpoint, Object... keysAndValues) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = post("api/app/" + endpoint, "application/json", new Gson().toJson(body));
        JsonObject json = new JsonParser().parse(reply.text).getAsJsonObject();
        json.addProperty("status", reply.status);
        return json;
    }

    /** Calls the endpoint as the member, logged in from another device, and checks that it succeeds. */
    protected JsonObject callAs(String user, String endpoint, Object... keysAndValues) {
        String token = call("login", "username", user, "password", PASSWORDS.get(user), "from", "android")
                .getAsJsonObject("data").get("token").getAsString();
        List<Object> fields = new ArrayList<>(List.of("username", user, "token", token));
        fields.addAll(Arrays.asList(keysAndValues));
        JsonObject reply = call(endpoint, fields.toArray());
        assertTrue(endpoint + ": " + reply, reply.get("status").getAsInt() == 200 && reply.get("success").getAsBoolean());
        return reply;
    }

    /** Reports the payment as paid, as AsiaPay's datafeed would. */
    protected void payByDatafeed(String orderRef) {
        assertEquals(200, post("asiapay/datafeed", "application/x-www-form-urlencoded", "Ref=" + orderRef + "&successcode=0").status);
    }
}
