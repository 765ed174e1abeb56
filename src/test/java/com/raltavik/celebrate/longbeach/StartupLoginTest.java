/*
 * Drives the app's start-up and login flow under Robolectric, one scenario per test, using the
 * preferences, the server in mServer and the polling helpers from AppTestBase. Tests either launch
 * SplashActivity directly or reach LoginActivity and MainActivity by taking the intent a previous
 * screen started and building that activity from it, so each screen change is checked through its
 * started intent. Several tests point the system property longbeach.remote.config at a temporary
 * properties file to control the remote configuration the splash reads. Asynchronous work is
 * awaited by polling, except where a fixed idle period proves nothing more happens.
 */
package com.raltavik.celebrate.longbeach;

import android.content.DialogInterface;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Looper;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.raltavik.celebrate.longbeach.ui.LoginActivity;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.SplashActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.RequestApplicationUpdateDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.UpdatePasswordDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.PropertyInfoFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.AccountFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.BookingFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.InfoAndNewsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.NoticesFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.ShoppingFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up and login: language, forced update, auto-login, the login form, session expiry, the drawer. */
public class StartupLoginTest extends AppTestBase {

    @After
    public void clearRemoteConfig() {
        // Several tests set this property, and clearing it after every test keeps a later test
        // from reading a stale file path.
        System.clearProperty("longbeach.remote.config");
    }

    /**
     * Passes an empty username and password to startFromSplash and expects it to lead to
     * LoginActivity, then builds that screen from the returned intent so the form is created and
     * resumed.
     */
    private static LoginActivity openLoginScreen() {
        Intent toLogin = startFromSplash("", "", LoginActivity.class);
        return Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
    }

    /**
     * Both fields are filled before the click so validation sees the given values, and empty
     * strings are passed on as they are to exercise the empty-field checks.
     */
    private static void submitLogin(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.field_username)).setText(username);
        ((EditText) login.findViewById(R.id.field_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static void restartApplication() {
        // Calling onCreate again on the existing application object reruns its start-up code,
        // which is how a changed DisplayLanguage preference takes effect without a new process.
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void storedLanguageChoosesResourcesAndUnknownFallsBackToEnglish() {
        // commit() is used rather than apply() so the value is written before the restart reads
        // it.
        preferences().edit().putString("DisplayLanguage", "tc").commit();
        restartApplication();
        assertEquals(new Locale("zh"), Locale.getDefault());
        // Checks that the stored choice reached the resources as well as the JVM default locale.
        assertEquals("設施", string(R.string.booking_venue));
        assertEquals("zh", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());

        // A code the app does not recognise must still give English resources rather than keeping
        // the previous zh setting.
        preferences().edit().putString("DisplayLanguage", "xx").commit();
        restartApplication();
        assertEquals("en", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
        assertEquals("Facilities", string(R.string.booking_venue));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void deviceLanguageIsStoredWhenNoneIsChosen() {
        // With a zh-rCN device and no stored choice, the app is expected to store sc, alongside
        // PropertyId 74 and AutoLogin true.
        assertEquals("sc", preferences().getString("DisplayLanguage", null));
        assertEquals(74, preferences().getInt("PropertyId", 0));
        assertTrue(preferences().getBoolean("AutoLogin", false));
    }

    @Test
    public void newerRequiredVersionAsksForUpdateAndDismissalClosesTheApp() throws Exception {
        // The temporary file serves as the remote configuration, and its android_version_code of 2
        // is what this test expects to trigger the update request.
        File config = File.createTempFile("remote-config", ".properties");
        Files.write(config.toPath(), "android_version_code=2\n".getBytes());
        System.setProperty("longbeach.remote.config", config.getPath());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The dialog is looked up with its simple class name as tag, so this wait depends on the
        // app showing it under that tag.
        waitFor("the update dialog", () -> splash.getSupportFragmentManager()
                .findFragmentByTag(RequestApplicationUpdateDialog.class.getSimpleName()) != null);
        RequestApplicationUpdateDialog dialog = (RequestApplicationUpdateDialog) splash.getSupportFragmentManager()
                .findFragmentByTag(RequestApplicationUpdateDialog.class.getSimpleName());

        // Pressing OK must finish the splash and start a VIEW intent whose data string contains
        // the package name.
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        waitFor("the splash to close", splash::isFinishing);
        // The started intent is read only after the finish wait so that it has already been
        // queued.
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains(splash.getPackageName()));
    }

    @Test
    public void failedRemoteConfigFetchShowsNetworkError() {
        // A relative path to a file that does not exist makes the configuration fetch fail, and
        // the splash is expected to report this as the generic network error.
        System.setProperty("longbeach.remote.config", "missing/remote-config.properties");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(string(R.string.error_network_error), waitForSnackbar(splash));
    }

    @Test
    public void autoLoginOpensMainScreenWithTheEstate() {
        // The assertions rely on the server's data for resident, giving two shops and at least one
        // cover, and on the theme colour being stored.
        MainActivity main = loginToMain("resident", "resident123");

        assertNotNull(waitForFragment(main, BookingFragment.class));
        assertEquals(2, main.getShops().size());
        assertFalse(main.getCovers().isEmpty());
        assertEquals("#1E6FA8", preferences().getString("ThemeColor", null));
    }

    @Test
    public void loginRegistersThisDeviceForPushMessages() {
        loginToMain("resident", "resident123");
        // Registration is asynchronous, so the test polls the server until it holds a token for
        // resident and then compares it with the token FirebaseInstanceId reports locally.
        waitFor("the push token", () -> mServer.getPushToken("resident") != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), mServer.getPushToken("resident"));
    }

    @Test
    public void refusedAutoLoginOpensLoginScreen() {
        // The only check is the expected class passed to startFromSplash: with a wrong password
        // the splash must hand over to LoginActivity.
        startFromSplash("resident", "wrong", LoginActivity.class);
    }

    @Test
    public void loginFormOpensMainScreenWithShopsAndCovers() {
        LoginActivity login = openLoginScreen();
        submitLogin(login, "resident", "resident123");

        // MainActivity is then built from this same intent, as the app would launch it.
        Intent toMain = waitForStartedActivity(login);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertEquals(2, main.getShops().size());
        assertFalse(main.getCovers().isEmpty());
        // A non-empty Token preference shows that the login stored a session.
        assertFalse(preferences().getString("Token", "").isEmpty());
    }

    @Test
    public void loginFormRefusesEmptyFieldsAndShowsServerError() {
        LoginActivity login = openLoginScreen();

        // Each empty field gets its own message, and the username check fires even with a password
        // present.
        submitLogin(login, "", "secret");
        assertEquals(string(R.string.error_username_empty), waitForSnackbar(login));
        submitLogin(login, "resident", "");
        assertEquals(string(R.string.error_password_empty), waitForSnackbar(login));

        submitLogin(login, "resident", "wrong");
        // Wrong credentials reach the server, so the test waits for the snackbar to change away
        // from the previous message and then rules out the network error, without fixing the
        // server's wording.
        waitFor("the server's error", () -> !string(R.string.error_password_empty).equals(snackbarText(login)));
        assertFalse(snackbarText(login).equals(string(R.string.error_network_error)));
        assertTrue(preferences().getString("Token", "").isEmpty());
        // The login button must be enabled after the refusal so another attempt is possible.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void firstLoginShowsPortalDialogAndKeepsNoToken() {
        LoginActivity login = openLoginScreen();
        submitLogin(login, "newcomer", "welcome1");

        // alertMessage reads the latest dialog, whose neutral button is expected to open the
        // portal as a VIEW intent.
        waitFor("the first-login dialog", () -> string(R.string.error_first_login).equals(alertMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        Intent portal = waitForStartedActivity(login);
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertTrue(preferences().getString("Token", "").isEmpty());
    }

    @Test
    public void forcedPasswordChangeReopensUntilChangedThenEnters() {
        LoginActivity login = openLoginScreen();
        submitLogin(login, "resetme", "temp1234");

        UpdatePasswordDialog dialog = waitForFragment(login, UpdatePasswordDialog.class);
        // Dismissing without a change must bring the dialog back and show
        // error_cannot_update_password, so the second wait finds the dialog again.
        dialog.dismiss();
        UpdatePasswordDialog again = waitForFragment(login, UpdatePasswordDialog.class);
        assertEquals(string(R.string.error_cannot_update_password), waitForSnackbar(login));

        ((EditText) again.getView().findViewById(R.id.field_password)).setText("changed99");
        ((EditText) again.getView().findViewById(R.id.field_confirm_password)).setText("changed99");
        // Both fields hold the same new value so the confirmation matches, and submitting it must
        // lead on to MainActivity.
        again.getView().findViewById(R.id.btn_submit).performClick();

        Intent toMain = waitForStartedActivity(login);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
    }

    @Test
    public void aboutUsShowsThePropertyInfoOverTheForm() {
        LoginActivity login = openLoginScreen();
        // The info button brings up PropertyInfoFragment, whose text arrives asynchronously, so
        // the test waits until it is non-empty.
        login.findViewById(R.id.btn_login_info).performClick();

        PropertyInfoFragment info = waitForFragment(login, PropertyInfoFragment.class);
        TextView text = info.getView().findViewById(R.id.txt_property_info);
        waitFor("the about-us text", () -> text.getText().length() > 0);
    }

    @Test
    public void expiredTokenLeadsToLoginScreenWithItsMessage() {
        MainActivity main = loginToMain("resident", "resident123");
        // The token is overwritten after login, and the server is expected to refuse the value
        // expired on the call made when the notices section opens.
        preferences().edit().putString("Token", "expired").commit();

        NavigationView drawer = main.findViewById(R.id.list_view_navigation);
        drawer.getMenu().performIdentifierAction(R.id.navigation_notice, 0);
        Intent toLogin = waitForStartedActivity(main);

        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // The login screen built from the intent must show error_login_token, so the message is
        // carried over to the new screen.
        assertEquals(string(R.string.error_login_token), waitForSnackbar(login));
    }

    @Test
    public void drawerOpensEachSection() {
        MainActivity main = loginToMain("resident", "resident123");
        NavigationView drawer = main.findViewById(R.id.list_view_navigation);
        int[] items = {R.id.navigation_celebrate, R.id.navigation_news_and_info, R.id.navigation_notice,
                R.id.navigation_account, R.id.navigation_booking};
        Class<?>[] sections = {ShoppingFragment.class, InfoAndNewsFragment.class, NoticesFragment.class,
                AccountFragment.class, BookingFragment.class};

        // items and sections are paired by index, and each menu action must bring up its matching
        // fragment before the next item is tried.
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            @SuppressWarnings("unchecked")
            Class<? extends Fragment> section = (Class<? extends Fragment>) sections[i];
            waitForFragment(main, section);
        }
    }

    @Test
    public void loginFormAppliesTheMembersLanguageAndARotationKeepsIt() {
        LoginActivity login = openLoginScreen();
        submitLogin(login, "neighbour", "neighbour1");
        // The member's stored language, sc for neighbour, replaces the device setting once the
        // login answer arrives.
        waitFor("the member's language", () -> "sc".equals(preferences().getString("DisplayLanguage", null)));
        assertEquals(MainActivity.class.getName(), waitForStartedActivity(login).getComponent().getClassName());
        assertFalse(preferences().getString("Token", "").isEmpty());

        // a rotation: the system hands the application the device's configuration
        Application application = RuntimeEnvironment.getApplication();
        // Copies the current configuration and sets an English locale and landscape orientation,
        // as when the system passes the device configuration on rotation.
        Configuration rotated = new Configuration(application.getResources().getConfiguration());
        rotated.locale = Locale.ENGLISH;
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        application.getResources().updateConfiguration(rotated, null);
        // The string must still come from the zh resources despite the English locale passed in,
        // so the app has to reapply the member's language on configuration change.
        application.onConfigurationChanged(rotated);
        assertEquals("设施", string(R.string.booking_venue));
    }

    @Test
    public void autoLoginWithoutAPushTokenOpensTheMainScreenOnce() throws Exception {
        // Clears FirebaseInstanceId's private mToken by reflection so no push token exists, and
        // the finally block restores the original so other tests keep theirs.
        Field token = FirebaseInstanceId.class.getDeclaredField("mToken");
        token.setAccessible(true);
        Object kept = token.get(FirebaseInstanceId.getInstance());
        token.set(FirebaseInstanceId.getInstance(), null);
        try {
            // apply() stores the credentials that the splash uses for auto-login.
            preferences().edit().putString("Username", "resident").putString("Password", "resident123").apply();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertEquals(MainActivity.class.getName(), waitForStartedActivity(splash).getComponent().getClassName());
            // Advancing the main looper four seconds gives any delayed work time to run, and no
            // second start may appear, so the main screen opens only once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            token.set(FirebaseInstanceId.getInstance(), kept);
        }
    }

    @Test
    public void rotationUnderTheUpdateDialogKeepsTheApp() throws Exception {
        // Same version-2 configuration as the update test, so the update dialog is on screen
        // before the rotation.
        File config = File.createTempFile("remote-config", ".properties");
        Files.write(config.toPath(), "android_version_code=2\n".getBytes());
        System.setProperty("longbeach.remote.config", config.getPath());

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the update dialog", () -> findFragment(controller.get(), RequestApplicationUpdateDialog.class) != null);
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        SplashActivity splash = controller.get();
        // configurationChange recreates the activity, so a different instance is expected.
        assertTrue(controller.configurationChange(landscape).get() != splash);
        // Idling the main looper lets pending work from the recreation run, after which the old
        // instance must not be finishing, so the dialog's teardown during rotation does not close
        // the app.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isFinishing());
    }
}
