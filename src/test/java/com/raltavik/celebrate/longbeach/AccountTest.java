/*
 * Drives the account section of the app under Robolectric against the per-test server from
 * AppTestBase, checking each outcome both on screen and through direct calls to that server. The
 * helpers chain into each other: openAccount logs in on first use and keeps the main screen in
 * mMain, and openProfile, openPasswordDialog and openSettings each start from it. Notices are
 * checked by walking a window's view tree for a Snackbar with the exact text. Server state, such
 * as passwords, tokens, language and push flags, is read back by logging in or calling endpoints
 * outside the app.
 */
package com.raltavik.celebrate.longbeach;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.JsonObject;
import com.raltavik.celebrate.longbeach.objects.barcodeTracker.BarcodeTracker;
import com.raltavik.celebrate.longbeach.ui.BarcodeCaptureActivity;
import com.raltavik.celebrate.longbeach.ui.LoginActivity;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.SplashActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.ListPickerDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.UpdatePasswordDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.PropertyInfoFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.BookingRecordsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.MainFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.OrderRecordsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.accountFragments.AccountDisplayFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.accountFragments.SettingsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.AccountFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.BookingFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.ShoppingFragment;
import com.raltavik.celebrate.longbeach.utilities.ApplicationLifecycleHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account and settings: the account hub, profile, password, logout, policies, check-in, settings. */
public class AccountTest extends AppTestBase {

    /**
     * Main screen of the running test; JUnit makes a new instance per test, so it starts null, and
     * openAccount, bookStudyRoomNow or loginToMain must set it before any helper that uses it.
     */
    private MainActivity mMain;

    // ---- the account hub ----

    @Test
    public void accountHubOpensRecordsAccountAndSettings() {
        AccountFragment account = openAccount();
        click(account, R.id.btn_my_account);
        // Waiting for a non-empty name shows the profile reply has been handled before the test
        // goes back.
        AccountDisplayFragment display = waitForFragment(mMain, AccountDisplayFragment.class);
        waitFor("the profile", () -> !text(display, R.id.field_name).isEmpty());
        mMain.onBackPressed();
        // The account fragment is looked up again after each back, so the click goes to the
        // instance shown at that point.
        click(waitForFragment(mMain, AccountFragment.class), R.id.btn_booking_records);
        assertNotNull(waitForFragment(mMain, BookingRecordsFragment.class));
        mMain.onBackPressed();
        click(waitForFragment(mMain, AccountFragment.class), R.id.btn_purchase_records);
        assertNotNull(waitForFragment(mMain, OrderRecordsFragment.class));
        mMain.onBackPressed();
        openSettings();
    }

    @Test
    public void profileShowsTheMember() {
        AccountDisplayFragment display = openProfile();
        waitFor("the profile", () -> !text(display, R.id.field_name).isEmpty());
        // The expected values are what the replacement server returns for the resident member.
        assertEquals("Tai Man Chan", text(display, R.id.field_name));
        assertEquals("resident@seaview.example", text(display, R.id.field_email));
        assertEquals("91234567", text(display, R.id.field_tel));
        assertEquals("Flat A, 12/F, Tower 1", text(display, R.id.field_address));
    }

    // ---- password ----

    @Test
    public void changedPasswordReplacesTheOldOneAtLoginAndAtTheNextStart() {
        UpdatePasswordDialog dialog = openPasswordDialog();
        submitPassword(dialog, "newSecret9", "newSecret9");
        // The success notice appears inside the dialog's own window, so the search starts from the
        // dialog's decor view, not the activity's.
        waitForSnackbar(window(dialog), string(R.string.message_success));
        waitFor("the password dialog to close", () -> !dialog.isAdded());

        // The server is asked directly, so the check does not depend on what the app stored.
        assertFalse(call("login", "username", "resident", "password", "resident123").get("success").getAsBoolean());
        assertTrue(call("login", "username", "resident", "password", "newSecret9").get("success").getAsBoolean());
        // the next start logs in by itself with the stored password
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash logs in with the stored password, so reaching MainActivity shows that the app
        // replaced the stored password with the new one.
        assertEquals(MainActivity.class.getName(), waitForStartedActivity(splash).getComponent().getClassName());
    }

    @Test
    public void passwordDialogRefusesEmptyAndMismatchedEntriesAndReportsCancel() {
        UpdatePasswordDialog dialog = openPasswordDialog();
        // Each pair trips a different check: empty password first, then empty confirmation, then
        // two entries that differ.
        submitPassword(dialog, "", "abc");
        waitForSnackbar(window(dialog), string(R.string.error_password_empty));
        submitPassword(dialog, "abc", "");
        waitForSnackbar(window(dialog), string(R.string.error_confirm_password_empty));
        submitPassword(dialog, "abc", "abd");
        waitForSnackbar(window(dialog), string(R.string.error_confirm_password_not_match));
        // The old password still works, so none of the refused entries reached the server.
        assertTrue(call("login", "username", "resident", "password", "resident123").get("success").getAsBoolean());

        dialog.getView().findViewById(R.id.btn_cancel).performClick();
        // Once cancelled, the dialog is gone and its notice is looked for in the main screen's
        // window.
        waitForSnackbar(window(mMain), string(R.string.error_cannot_update_password));
    }

    @Test
    public void serverRefusalOfTheOldPasswordIsShownAndTheDialogStays() {
        UpdatePasswordDialog dialog = openPasswordDialog();
        // With the stored password blanked, what the app sends as the current password no longer
        // matches, and the server's own message must show in the dialog verbatim.
        preferences().edit().putString("Password", "").apply(); // "stay logged in" was off at login
        submitPassword(dialog, "newSecret9", "newSecret9");
        waitForSnackbar(window(dialog), "The current password is wrong");
        assertTrue(dialog.isAdded());
    }

    // ---- logout ----

    @Test
    public void logoutOpensLoginAndEndsTheToken() {
        AccountDisplayFragment display = openProfile();
        // Read before logout, because logout blanks the stored token, as the last assertions
        // check.
        String token = preferences().getString("Token", "");
        display.getView().findViewById(R.id.btn_logout).performClick();
        Intent toLogin = waitForStartedActivity(mMain);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertTrue(mMain.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // A 401 from getProfile with the old token shows the server has ended that token.
        waitFor("the logout", () -> call("getProfile", "username", "resident", "token", token).get("status").getAsInt() == 401);
        // The latest dialog is expected to be the wait dialog the login screen shows while logout
        // completes.
        waitFor("the wait dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertEquals("", preferences().getString("Token", null));
        assertEquals("", preferences().getString("Password", null));
    }

    // ---- policies ----

    @Test
    public void policiesOpenTheirPages() {
        // The two arrays are matched by index: each button's page must begin with the title at the
        // same position.
        String[] pages = {"Online payment", "Refund policy", "Booking policy"};
        int[] buttons = {R.id.btn_policy_asia_pay, R.id.btn_policy_refund, R.id.btn_policy_booking};
        openAccount();
        for (int i = 0; i < buttons.length; i++) {
            click(waitForFragment(mMain, AccountFragment.class), buttons[i]);
            PropertyInfoFragment page = waitForFragment(mMain, PropertyInfoFragment.class);
            assertTrue(text(page, R.id.txt_property_info).startsWith(pages[i]));
            mMain.onBackPressed();
            // Without waiting for the page to leave, the next waitForFragment could return the old
            // page still held by the fragment manager.
            waitFor("the account screen", () -> findFragment(mMain, PropertyInfoFragment.class) == null);
        }
    }

    // ---- check-in ----

    @Test
    public void checkInScansAVenueCodeAndSignsIn() {
        // Check-in needs a booking that covers the current time, so one is made through the server
        // first.
        bookStudyRoomNow();
        click(openAccount(), R.id.btn_booking_check_in);
        ShadowActivity.IntentForResult scan = shadowOf(mMain).getNextStartedActivityForResult();
        // The test fixes the request code the account screen uses to start the scanner.
        assertEquals(9001, scan.requestCode);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
        // Two detections arrive, but the result carries the first code only, so the capture screen
        // must finish on the first barcode.
        new BarcodeTracker(capture).onNewItem(1, barcode("VENUE-3"));
        new BarcodeTracker(capture).onNewItem(2, barcode("VENUE-1"));
        // Idling runs the work the tracker posted to the main looper, including the finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(capture.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals("VENUE-3", ((Barcode) result.getParcelableExtra("Barcode")).displayValue);

        // Hands the scanner's result back to the main screen as the system would, which then sends
        // the check-in.
        shadowOf(mMain).receiveResult(scan.intent, shadowOf(capture).getResultCode(), result);
        waitForSnackbar(window(mMain), string(R.string.message_signin_venue_success));
    }

    @Test
    public void checkInShowsTheServerRefusalsAndFailedScans() {
        // A shop code is refused by the server as not belonging to a venue.
        scan(CommonStatusCodes.SUCCESS, "SHOP-1", "This QR code does not belong to a venue");
        // This test books nothing, so the venue code is refused for lack of a booking.
        scan(CommonStatusCodes.SUCCESS, "VENUE-3", "You have no booking at Study Room at this time");
        // A success code with no result intent gives the generic failure notice.
        scan(CommonStatusCodes.SUCCESS, null, string(R.string.barcode_failure));
        // A non-success code gives the error notice formatted with that status code's name.
        scan(CommonStatusCodes.CANCELED, null,
                string(R.string.barcode_error, CommonStatusCodes.getStatusCodeString(CommonStatusCodes.CANCELED)));
    }

    // ---- settings ----

    @Test
    public void chosenLanguageIsAppliedStoredAndKeptByTheServer() {
        SettingsFragment settings = openSettings();
        click(settings, R.id.btn_settings_language);
        ListPickerDialog picker = waitForFragment(mMain, ListPickerDialog.class);
        ListView list = picker.getView().findViewById(R.id.list_picker);
        // Clicks the item at position 1 of the picker, which must map to the "tc" language code.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        waitFor("the language", () -> "tc".equals(preferences().getString("DisplayLanguage", null)));
        // The app's string resources now resolve in the chosen language, so the locale was applied
        // to the running app.
        assertEquals("設定", string(R.string.account_settings));
        // Changing language rebuilds the screens; ApplicationLifecycleHandler then reports a
        // different MainActivity.
        waitFor("the screens to be rebuilt", () -> ApplicationLifecycleHandler.getMainActivity() != mMain);
        MainActivity rebuilt = ApplicationLifecycleHandler.getMainActivity();
        waitFor("the drawer", () -> rebuilt.findViewById(R.id.list_view_navigation) != null);
        NavigationView navView = rebuilt.findViewById(R.id.list_view_navigation);
        assertEquals("我的帳戶", navView.getMenu().findItem(R.id.navigation_account).getTitle().toString());
        JsonObject login = call("login", "username", "resident", "password", "resident123");
        // A fresh login returns the language, so the server kept the choice.
        assertEquals("tc", login.getAsJsonObject("data").get("preference_language_id").getAsString());
    }

    @Test
    public void stayLoggedInSwitchDecidesTheAutoLogin() {
        SettingsFragment settings = openSettings();
        click(settings, R.id.btn_settings_auto_login);
        assertFalse(((SwitchCompat) settings.getView().findViewById(R.id.switch_auto_login)).isChecked());
        // The default of true makes this pass only if false was actually written.
        assertFalse(preferences().getBoolean("AutoLogin", true));
        // With the switch off, the splash must send the member to LoginActivity even though
        // credentials are stored.
        startFromSplash("resident", "resident123", LoginActivity.class);
    }

    @Test
    public void notificationAndReminderSwitchesAreKeptByTheServer() {
        SettingsFragment settings = openSettings();
        click(settings, R.id.btn_settings_notifications);
        // Each click turns off one flag: push first, giving "0/1", then the reminder, giving
        // "0/0".
        waitFor("the push setting", () -> pushFlags().equals("0/1"));
        click(settings, R.id.btn_settings_booking_reminder);
        waitFor("the reminder setting", () -> pushFlags().equals("0/0"));
        assertFalse(preferences().getBoolean("Notifications", true));
        assertFalse(preferences().getBoolean("BookingReminder", true));
    }

    @Test
    public void failedSettingShowsTheErrorAndTheSwitchStays() {
        SettingsFragment settings = openSettings();
        // Stopping the server makes the next request fail at the network; stopServer in
        // AppTestBase stops it again after the test.
        mServer.stop();
        click(settings, R.id.btn_settings_booking_reminder);
        waitForSnackbar(window(mMain), string(R.string.error_network_error));
        assertFalse(((SwitchCompat) settings.getView().findViewById(R.id.switch_booking_reminder)).isChecked());
    }

    // ---- helpers ----

    private AccountFragment openAccount() {
        if (mMain == null) {
            // Logs in only once per test, so repeated calls reuse the same main screen.
            mMain = loginToMain("resident", "resident123");
        }
        // The drawer may not exist yet right after login, and openSection needs it.
        waitFor("the drawer", () -> mMain.findViewById(R.id.list_view_navigation) != null);
        openSection(mMain, R.id.navigation_account);
        return waitForFragment(mMain, AccountFragment.class);
    }

    private SettingsFragment openSettings() {
        openAccount();
        // Idling lets the toolbar menu be built before its settings item is triggered.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = mMain.findViewById(R.id.toolbar_main_fragment);
        // performIdentifierAction returns true only when the menu has the item and something
        // handled it.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0));
        return waitForFragment(mMain, SettingsFragment.class);
    }

    private AccountDisplayFragment openProfile() {
        click(openAccount(), R.id.btn_my_account);
        return waitForFragment(mMain, AccountDisplayFragment.class);
    }

    private UpdatePasswordDialog openPasswordDialog() {
        click(openProfile(), R.id.password_container);
        return waitForFragment(mMain, UpdatePasswordDialog.class);
    }

    private static void submitPassword(UpdatePasswordDialog dialog, String password, String confirm) {
        ((EditText) dialog.getView().findViewById(R.id.field_password)).setText(password);
        ((EditText) dialog.getView().findViewById(R.id.field_confirm_password)).setText(confirm);
        // The fields are filled first because the dialog checks them when submit is clicked.
        dialog.getView().findViewById(R.id.btn_submit).performClick();
    }

    private static View window(UpdatePasswordDialog dialog) {
        // A dialog fragment's Snackbar lives in the dialog's window, apart from the activity's
        // view tree.
        return dialog.getDialog().getWindow().getDecorView();
    }

    private static View window(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Waits until a Snackbar in the view tree shows the text. */
    private static void waitForSnackbar(View root, String text) {
        waitFor("a Snackbar saying " + text, () -> hasSnackbar(root, text));
    }

    /**
     * Searches the whole tree depth-first and matches on text, so an older Snackbar with other
     * text does not hide the expected one.
     */
    private static boolean hasSnackbar(View view, String text) {
        if (view.getId() == android.support.design.R.id.snackbar_text && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasSnackbar(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the check-in scan and hands MainActivity its result; the notice must say expected. */
    private void scan(int resultCode, String code, String expected) {
        click(openAccount(), R.id.btn_booking_check_in);
        Intent scan = shadowOf(mMain).getNextStartedActivityForResult().intent;
        // A null code stands for a scan that returned no result intent.
        shadowOf(mMain).receiveResult(scan, resultCode, code == null ? null : new Intent().putExtra("Barcode", barcode(code)));
        waitForSnackbar(window(mMain), expected);
    }

    private static Barcode barcode(String value) {
        // Both values are set so the code works whichever field the app reads.
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        barcode.displayValue = value;
        return barcode;
    }

    /** Books today's Study Room slot that covers now, through the server, for the logged-in member. */
    private void bookStudyRoomNow() {
        mMain = loginToMain("resident", "resident123");
        String username = preferences().getString("Username", ""), token = preferences().getString("Token", "");
        // The venue reply carries the booking token that venueBooking requires.
        JsonObject venue = call("getVenueById", "username", username, "token", token, "venue_id", 3, "property_id", 74);
        LocalDateTime now = LocalDateTime.now(ZoneId.of("Asia/Hong_Kong"));
        // Slots are four hours long and numbered from 3001; at 14:30, hour 14 gives 14 / 4 = 3, so
        // slot 3004.
        Map<String, Object> slot = Map.of("timeslot_id", 3001 + now.getHour() / 4, "date", now.toLocalDate().toString(),
                "purpose_id", 31, "room_id", 301);
        JsonObject booked = call("venueBooking", "username", username, "token", token, "venue_id", 3, "method", "cash_octopus",
                "booking_token", venue.getAsJsonObject("data").get("booking_token").getAsString(),
                "timeslots", new Object[]{slot});
        // The whole reply is the failure message, so a refused booking shows the server's reason.
        assertTrue(booked.toString(), booked.get("success").getAsBoolean());
    }

    /** The member's receive_push/receive_reminder as the next login returns them. */
    private String pushFlags() {
        JsonObject data = call("login", "username", "resident", "password", "resident123").getAsJsonObject("data");
        // Builds "push/reminder" from the two flags, for example "1/0" when push is on and
        // reminders are off.
        return data.get("receive_push").getAsInt() + "/" + data.get("receive_reminder").getAsInt();
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    @Test
    public void repliesThatArriveAfterLeavingTheirScreenAreDropped() {
        click(openSettings(), R.id.btn_settings_language);
        ListView list = waitForFragment(mMain, ListPickerDialog.class).getView().findViewById(R.id.list_picker);
        // Picking a language sends a request; the test then leaves the screen before its reply
        // arrives.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        backBeforeTheReply(); // the language
        click(waitForFragment(mMain, AccountFragment.class), R.id.btn_my_account);
        // Runs the pending transaction so the profile screen is attached and sends its request
        // before the back.
        mMain.getSupportFragmentManager().executePendingTransactions();
        backBeforeTheReply(); // the profile
        click(waitForFragment(mMain, AccountFragment.class), R.id.btn_policy_refund);
        backBeforeTheReply(); // a policy, leaving the account tab
        // The last back leaves the account tab, so neither the policy page nor the account screen
        // may remain, even after their replies arrive.
        assertNull(findFragment(mMain, PropertyInfoFragment.class));
        assertNull(findFragment(mMain, AccountFragment.class));
    }

    @Test
    public void backFromTheCelebrateSectionReturnsToTheBookingSection() {
        mMain = loginToMain("resident", "resident123");
        openSection(mMain, R.id.navigation_celebrate);
        waitForFragment(mMain, ShoppingFragment.class);
        mMain.onBackPressed();
        // Back from the celebrate section must switch to the booking section and keep the activity
        // open.
        waitForFragment(mMain, BookingFragment.class);
        assertNull(findFragment(mMain, ShoppingFragment.class));
        assertFalse(mMain.isFinishing());
    }

    /** Goes back before the reply of the request just sent, then lets the reply arrive. */
    private void backBeforeTheReply() {
        // Back, then run the pending transactions of the activity and of MainFragment's child
        // manager, so the screen is gone before the reply is handled.
        mMain.onBackPressed();
        mMain.getSupportFragmentManager().executePendingTransactions();
        findFragment(mMain, MainFragment.class).getChildFragmentManager().executePendingTransactions();
        // The wait dialog closing marks that the reply arrived and was dealt with.
        waitFor("the reply", () -> !waiting());
    }
}
