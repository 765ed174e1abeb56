/*
 * Drives the resident's venue booking flow through the real MainActivity under Robolectric, from
 * the venue grid through preview and payment to the booking records, asserting on views, dialogs
 * and fragments. Each test starts from openVenues, which logs in once and waits for the three
 * venues. It then chains helpers that click or tap a view and either run the main looper
 * (shadowIdle) or wait for the app's wait dialog to close (waitForCalls) before the next step.
 * Dates and slot times are reckoned in Hong Kong time, and position i in a time grid is the hour
 * starting at 08:00 plus i hours, so position 8 is 16:00 - 17:00. The only state shared between
 * helpers is mMain.
 */
package com.raltavik.celebrate.longbeach;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.objects.Record;
import com.raltavik.celebrate.longbeach.objects.others.GeneralListItem;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingCompletedDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingFullDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingRoomPickerDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingTimePickerDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.ListPickerDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.RecentAvailabilityDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.VenueMoreDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.VenueStandByTimePickerDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.AsiapayFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.GeneralListFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.BookingRecordsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.MainFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.bookingVenueFragments.BookingVenueFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.bookingVenueFragments.PreviewBookingVenueFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.bookingFragments.VenuesFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.recordsFragments.RecordsFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Venue jobs: browse the venues, open one, pick purpose, date, slots and room, preview, book and pay
 * at the venue or online, stand-by booking and recent availability.
 */
public class VenueBookingTest extends AppTestBase {

    /**
     * Zone for every "today" and "tomorrow" the tests compute, so expected dates agree with the
     * app's even when the JVM default zone differs, as the Los Angeles test checks.
     */
    private static final ZoneId HONG_KONG = ZoneId.of("Asia/Hong_Kong");
    /**
     * Positions of the venues in the venue grid and list; the first test confirms the titles at
     * positions 0 and 2.
     */
    private static final int HALL = 0, KARAOKE = 1, STUDY = 2;

    /**
     * Null at the start of each test, since JUnit 4 makes a new instance per test method;
     * openVenues sets it on first use.
     */
    private MainActivity mMain;

    @Test
    public void browseVenuesAsGridOrList() {
        VenuesFragment venues = openVenues();
        assertEquals("Multi-purpose Hall", ((GeneralListItem) venueGrid(venues).getAdapter().getItem(0)).getTitle());

        // Switching to the list view is expected to put a GeneralListFragment in place of the
        // grid, with the same three venues in the same order.
        menu(R.id.toolbar_main_fragment, R.id.menu_list_view);
        ListView list = waitForFragment(mMain, GeneralListFragment.class).getView().findViewById(R.id.general_listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Study Room", ((GeneralListItem) list.getAdapter().getItem(STUDY)).getTitle());

        menu(R.id.toolbar_main_fragment, R.id.menu_grid_view);
        // Going back to the grid removes the GeneralListFragment, and the VenuesFragment's grid
        // holds the three venues again.
        waitFor("the grid again", () -> findFragment(mMain, GeneralListFragment.class) == null);
        assertEquals(3, venueGrid(findFragment(mMain, VenuesFragment.class)).getAdapter().getCount());
    }

    @Test
    public void openVenueShowsItsDetails() {
        BookingVenueFragment venue = openVenue(HALL);
        LocalDate today = LocalDate.now(HONG_KONG);
        assertEquals("Multi-purpose Hall", text(venue, R.id.txt_venue_name));
        assertEquals("Indoor hall with three courts for badminton and table tennis.", text(venue, R.id.txt_venue_desc));
        // The bookable window is today plus 13 days, 14 days in all, matching the 14 day rows of
        // recent availability.
        assertEquals(today + " to " + today.plusDays(13), text(venue, R.id.txt_venue_available_date));
        // Opening hours of 08:00 - 22:00 give 14 one-hour slots, grid positions 0 to 13.
        assertEquals("08:00 - 22:00", text(venue, R.id.txt_venue_available_time));
        assertEquals("HK$50.00 - HK$80.00", text(venue, R.id.txt_venue_fee));
        // The chosen date defaults to today until pickDate changes it.
        assertEquals(today.toString(), text(venue, R.id.txt_venue_date));
        assertEquals(2, ((ViewPager) venue.getView().findViewById(R.id.pager_venue_images)).getAdapter().getCount());
        assertNull(findFragment(mMain, BookingFullDialog.class));
    }

    @Test
    public void fullVenueShowsTheFullNoticeInstead() {
        // Karaoke is expected to be full, so tapping it shows the full notice and no venue page is
        // opened.
        tap(venueGrid(openVenues()), KARAOKE);
        waitForCalls();
        waitForFragment(mMain, BookingFullDialog.class);
        assertNull(findFragment(mMain, BookingVenueFragment.class));
    }

    @Test
    public void pickPurposeDateSlotsAndRoom() {
        BookingVenueFragment venue = openVenue(HALL);
        click(venue, R.id.btn_venue_use_for);
        ListView purposes = waitForFragment(mMain, ListPickerDialog.class).getView().findViewById(R.id.list_picker);
        // Position 1 of the purpose list is Table Tennis; position 0, the default, is Badminton.
        tap(purposes, 1);
        assertEquals("Table Tennis", text(venue, R.id.txt_venue_use_for));

        pickDate(venue, tomorrow());
        assertEquals(tomorrow().toString(), text(venue, R.id.txt_venue_date));
        pickSlots(venue, 0, 1);
        assertEquals("08:00:00 - 09:00:00\n09:00:00 - 10:00:00", text(venue, R.id.txt_venue_select_time));
        // Once slots are chosen, a room is filled in without opening the room picker, here Court
        // A.
        assertEquals("Court A", text(venue, R.id.txt_venue_select_room));

        click(venue, R.id.btn_venue_room);
        BookingRoomPickerDialog rooms = waitForFragment(mMain, BookingRoomPickerDialog.class);
        // The room picker reuses the booking-time grid id; position 1 is Court B.
        tap(rooms.getView().findViewById(R.id.grid_booking_time), 1);
        click(rooms, R.id.btn_submit);
        assertEquals("Court B", text(venue, R.id.txt_venue_select_room));
        assertTrue(enabled(venue, R.id.btn_submit));
    }

    @Test
    public void slotsStayContiguousWithinTheLimitAndANewDateClearsThem() {
        BookingVenueFragment venue = openVenue(HALL);
        pickDate(venue, tomorrow());
        // Badminton: at most 2 slots. A slot apart from the choice, or one past the limit, starts anew.
        pickSlots(venue, 0, 2, 3, 4, 5);
        // Trace with a limit of 2: 0 is chosen; 2 is not next to it, so the choice becomes {2}; 3
        // gives {2, 3}; 4 would be a third slot, so the choice becomes {4}; 5 gives {4, 5}, shown
        // as 12:00 - 14:00.
        assertEquals("12:00:00 - 13:00:00\n13:00:00 - 14:00:00", text(venue, R.id.txt_venue_select_time));
        assertTrue(enabled(venue, R.id.btn_submit));

        // Changing the date clears the chosen slots, so submit is disabled again.
        pickDate(venue, tomorrow().plusDays(1));
        assertFalse(enabled(venue, R.id.btn_submit));
        click(venue, R.id.btn_venue_room); // with no slots left, there is no room to pick
        assertNull(findFragment(mMain, BookingRoomPickerDialog.class));
    }

    @Test
    public void aReopenedTimePickerDropsATappedChosenSlot() {
        BookingVenueFragment venue = openVenue(HALL);
        pickDate(venue, tomorrow());
        pickSlots(venue, 8, 9);
        // The picker reopens with 8 and 9 still chosen; tapping 9 drops it and leaves only 8.
        pickSlots(venue, 9);
        assertEquals("16:00:00 - 17:00:00", text(venue, R.id.txt_venue_select_time));
    }

    @Test
    public void backFromThePreviewResetsTheDateAndDropsTheChoice() {
        BookingVenueFragment venue = openVenue(HALL);
        pickDate(venue, tomorrow().plusDays(1));
        pickSlots(venue, 4, 5);
        submit(venue);
        // Back from the preview returns to the venue page, which is expected to reset to today
        // with no slots chosen.
        mMain.onBackPressed();
        venue = waitForFragment(mMain, BookingVenueFragment.class);
        waitForCalls();
        assertEquals(LocalDate.now(HONG_KONG).toString(), text(venue, R.id.txt_venue_date));
        assertFalse(enabled(venue, R.id.btn_submit));
    }

    @Test
    public void previewShowsTheServerTotalAndBothWaysToPay() {
        BookingVenueFragment venue = openVenue(HALL);
        pickDate(venue, tomorrow());
        pickSlots(venue, 8, 9);
        PreviewBookingVenueFragment preview = submit(venue);
        assertEquals("Badminton", text(preview, R.id.txt_venue_use_for));
        assertEquals(tomorrow().toString(), text(preview, R.id.txt_venue_date));
        assertEquals("16:00 - 17:00\n17:00 - 18:00", text(preview, R.id.txt_venue_time));
        assertEquals("Court A", text(preview, R.id.txt_venue_room));
        // The fee is the total the server returns for these two slots; bookForCash's two morning
        // slots come to HK$100, so the price depends on the hours.
        assertEquals("HK$130.00", text(preview, R.id.txt_venue_fee));
        assertTrue(enabled(preview, R.id.btn_pay_cash));
        assertTrue(enabled(preview, R.id.btn_pay_now));
    }

    @Test
    public void previewRefusesFewerSlotsThanTheMinimumAndOffersNoCashWithoutOctopus() {
        BookingVenueFragment venue = tableTennisTomorrow();
        // Table Tennis needs at least 2 slots, so one slot passes the picker but is refused on
        // submit.
        pickSlots(venue, 0);
        click(venue, R.id.btn_submit);
        // The snackbar text is error_m_limit formatted with the minimum of 2, and no preview is
        // opened.
        assertEquals(string(R.string.error_m_limit, 2), waitForSnackbar(mMain));
        assertNull(findFragment(mMain, PreviewBookingVenueFragment.class));

        mMain.onBackPressed();
        venue = openVenue(STUDY);
        pickDate(venue, tomorrow());
        // Position 2 is the 10:00 - 11:00 slot.
        pickSlots(venue, 2);
        // For the study room the room shown is the venue's own name.
        assertEquals("Study Room", text(venue, R.id.txt_venue_select_room));
        PreviewBookingVenueFragment preview = submit(venue);
        // The study room offers no pay-at-venue option, only online payment.
        assertFalse(enabled(preview, R.id.btn_pay_cash));
        assertTrue(enabled(preview, R.id.btn_pay_now));
    }

    @Test
    public void bookAndPayAtTheVenue() {
        bookForCash();
        BookingCompletedDialog done = waitForFragment(mMain, BookingCompletedDialog.class);
        // Paying at the venue ends in the "almost complete" title and subtitle, not the success
        // title of online payment.
        assertEquals(string(R.string.title_booking_almost_complete), text(done, R.id.txt_title_booking_completed));
        assertEquals(string(R.string.subtitle_booking_almost_complete), text(done, R.id.txt_subtitle_booking_completed));
        click(done, R.id.btn_go_to_records);
        View row = firstVenueRecord();
        assertEquals("Multi-purpose Hall (Badminton)", text(row, R.id.txt_record_name));
        assertEquals(tomorrow().toString(), text(row, R.id.txt_record_date));
        assertEquals(string(R.string.status_pending), text(row, R.id.txt_record_status));
        // The record is expected to be pending with the cash/Octopus method until paid at the
        // venue.
        assertEquals(string(R.string.payment_method_cash_octopus), text(row, R.id.txt_record_method));
    }

    @Test
    public void bookedSlotsAreTakenAndBookingThemAgainIsRefused() {
        PreviewBookingVenueFragment preview = bookForCash();
        // Cancelling the completion dialog leaves the preview in place, so pressing pay-cash again
        // resubmits the same, now booked, slots.
        waitForFragment(mMain, BookingCompletedDialog.class).getDialog().cancel();
        preview.getView().findViewById(R.id.btn_pay_cash).performClick();
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal names the first clashing slot and room; the message is given to the
        // assertion so a failure shows the whole text.
        assertTrue(message(refused), message(refused).contains("08:00:00 - 09:00:00 of Court A is already booked"));
        // The wait dialog must be closed after the refusal so the screen is usable again.
        assertFalse("the wait dialog is closed", waiting());
        refused.dismiss();

        mMain.onBackPressed();
        BookingVenueFragment venue = waitForFragment(mMain, BookingVenueFragment.class);
        waitForCalls();
        pickDate(venue, tomorrow());
        pickSlots(venue, 0);
        // With Court A taken at 08:00, the default room for that slot becomes Court B.
        assertEquals("Court B", text(venue, R.id.txt_venue_select_room));
        click(venue, R.id.btn_venue_room);
        GridView rooms = waitForFragment(mMain, BookingRoomPickerDialog.class).getView().findViewById(R.id.grid_booking_time);
        // In the room picker, Court A at position 0 is disabled and Court B at position 1 is
        // enabled.
        assertFalse(rooms.getAdapter().isEnabled(0));
        assertTrue(rooms.getAdapter().isEnabled(1));
    }

    @Test
    public void bookAndPayOnline() {
        AsiapayFragment page = bookOnline();
        // The order reference the payment page was opened with is passed to payByDatafeed before
        // the return link is handed to the page.
        String orderRef = page.getArguments().getString("OrdRef");
        // Two slots, 17:00 to 19:00, total 160; with a top fee of HK$80, each slot costs 80.
        assertEquals(160f, page.getArguments().getFloat("Amount"), 0.001f);
        payByDatafeed(orderRef);

        hand(page, "thelongbeach://asiapay/success");
        BookingCompletedDialog done = waitForFragment(mMain, BookingCompletedDialog.class);
        assertEquals(string(R.string.title_booking_success), text(done, R.id.txt_title_booking_completed));
        click(done, R.id.btn_go_to_records);
        View row = firstVenueRecord();
        // The record shows the two slots as one range, 17:00:00 - 19:00:00, and as paid.
        assertEquals("17:00:00 - 19:00:00", text(row, R.id.txt_record_time));
        assertEquals(string(R.string.status_paid), text(row, R.id.txt_record_status));
    }

    @Test
    public void failedOnlinePaymentGoesBackWithoutCompletion() {
        AsiapayFragment page = bookOnline();
        // A failure return link goes back to the main fragment in the activity container, and no
        // completion dialog is shown.
        hand(page, "thelongbeach://asiapay/failure");
        assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.main_activity_container) instanceof MainFragment);
        assertNull(findFragment(mMain, BookingCompletedDialog.class));
    }

    @Test
    public void standByBookingForToday() {
        BookingVenueFragment venue = openVenue(HALL);
        // The more dialog's stand-by action must be visible for the hall.
        TextView backups = more(venue).getDialog().findViewById(R.id.action_venue_backups);
        assertEquals(View.VISIBLE, backups.getVisibility());
        backups.performClick();
        waitForCalls();
        VenueStandByTimePickerDialog standBy = waitForFragment(mMain, VenueStandByTimePickerDialog.class);
        ViewPager pager = standBy.getView().findViewById(R.id.pager_venue_stand_by);
        // The stand-by picker has one page per purpose, the same tabs as recent availability.
        assertPurposeTabs(pager);
        GridView grid = pager.getChildAt(0).findViewById(R.id.grid_booking_time);
        // Today's slots from 08:00 on the hour: only those not yet started can be chosen.
        int firstFree = Math.max(0, LocalTime.now(HONG_KONG).getHour() - 7);
        // Example: at 10:30 the hour is 10, so firstFree is 3; positions 0 to 2 (08:00 to 11:00)
        // are disabled and 11:00 onward enabled. Before 08:00, max keeps it at 0. From 21:00
        // firstFree is 14, equal to the slot count, and the test stops below.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertEquals("slot " + i, i >= firstFree, grid.getAdapter().isEnabled(i));
        }
        if (firstFree >= grid.getAdapter().getCount()) {
            return; // the hall has closed for today: nothing is left to book on stand-by
        }
        tap(grid, firstFree);
        click(standBy, R.id.btn_submit);
        // The room list appears in an alert dialog; item 2 is expected to be Court C.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        shadowIdle();
        assertEquals("Court C", text(venue, R.id.txt_venue_select_room));
        // A stand-by booking is for today's date.
        assertEquals(LocalDate.now(HONG_KONG).toString(), text(venue, R.id.txt_venue_date));

        PreviewBookingVenueFragment preview = submit(venue);
        assertTrue(enabled(preview, R.id.btn_pay_cash));
        // A stand-by booking can only be paid at the venue.
        assertFalse(enabled(preview, R.id.btn_pay_now));
        click(preview, R.id.btn_pay_cash);
        BookingCompletedDialog done = waitForFragment(mMain, BookingCompletedDialog.class);
        // The subtitle differs from a booking on a later day.
        assertEquals(string(R.string.subtitle_booking_almost_complete_today), text(done, R.id.txt_subtitle_booking_completed));
    }

    @Test
    public void standByIsOfferedOnlyWhereTheVenueAllowsIt() {
        BookingVenueFragment venue = openVenue(STUDY);
        // The study room's more dialog hides the stand-by action entirely.
        assertEquals(View.GONE, more(venue).getDialog().findViewById(R.id.action_venue_backups).getVisibility());
    }

    @Test
    public void recentAvailabilityHasATabPerPurpose() {
        BookingVenueFragment venue = openVenue(HALL);
        more(venue).getDialog().findViewById(R.id.action_venue_recent_bookings).performClick();
        waitForCalls();
        RecentAvailabilityDialog recent = waitForFragment(mMain, RecentAvailabilityDialog.class);
        ViewPager pager = recent.getView().findViewById(R.id.pager_venue_availability);
        assertPurposeTabs(pager);
        RecyclerView days = pager.getChildAt(0).findViewById(R.id.recycler_availability);
        // One row per bookable day, 14 in all, starting today.
        assertEquals(14, days.getAdapter().getItemCount());
        View today = days.getLayoutManager().findViewByPosition(0);
        assertEquals(LocalDate.now(HONG_KONG).toString(), text(today, R.id.header_availability_day));
        // Each day row lists the 14 hourly slots.
        assertEquals(14, ((GridView) today.findViewById(R.id.grid_availability_time)).getAdapter().getCount());
    }

    @Test
    public void aChosenSlotInsideTheRangeStartsANewChoice() {
        BookingVenueFragment venue = tableTennisTomorrow();
        // Table Tennis allows 2 to 3 slots: 0, 1, 2 make {0, 1, 2}; tapping 1, already inside that
        // range, starts a new choice {1}, shown as 09:00 - 10:00.
        pickSlots(venue, 0, 1, 2, 1);
        assertEquals("09:00:00 - 10:00:00", text(venue, R.id.txt_venue_select_time));
    }

    @Test
    public void slotTimesStayInHongKongTimeOnADeviceInAnotherZone() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is moved far from Hong Kong; finally restores it so later tests keep
        // the real default.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            BookingVenueFragment venue = openVenue(HALL);
            pickDate(venue, tomorrow());
            click(venue, R.id.btn_venue_time);
            BookingTimePickerDialog picker = waitForFragment(mMain, BookingTimePickerDialog.class);
            assertEquals(tomorrow().toString(), text(picker, R.id.header_booking_time));
            GridView grid = picker.getView().findViewById(R.id.grid_booking_time);
            // Position 8 is built through the adapter directly, so its label can be read whether
            // or not it is on screen.
            assertEquals("16:00 - 17:00", text(grid.getAdapter().getView(8, null, grid), R.id.booking_time_item_time));
            tap(grid, 8);
            tap(grid, 9);
            click(picker, R.id.btn_submit);
            PreviewBookingVenueFragment preview = submit(venue);
            assertEquals(tomorrow().toString(), text(preview, R.id.txt_venue_date));
            assertEquals("16:00 - 17:00\n17:00 - 18:00", text(preview, R.id.txt_venue_time));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void standByDeselectingTheOnlySlotLeavesNothingToSubmit() {
        VenueStandByTimePickerDialog standBy = hallMore(R.id.action_venue_backups, VenueStandByTimePickerDialog.class);
        ViewPager pager = standBy.getView().findViewById(R.id.pager_venue_stand_by);
        pager.getAdapter().destroyItem(pager, 1, pager.getChildAt(1)); // as the pager does with a page far off
        // Page 0, the Badminton grid, is still present after page 1 is gone.
        GridView grid = pager.getChildAt(0).findViewById(R.id.grid_booking_time);
        // Same first-free slot rule as in standByBookingForToday.
        int firstFree = Math.max(0, LocalTime.now(HONG_KONG).getHour() - 7);
        if (firstFree >= grid.getAdapter().getCount()) {
            return; // the hall has closed for today
        }
        tap(grid, firstFree);
        assertTrue(enabled(standBy, R.id.btn_submit));
        // Tapping the only chosen slot again deselects it, leaving nothing to submit.
        tap(grid, firstFree);
        assertFalse(enabled(standBy, R.id.btn_submit));
    }

    @Test
    public void aRecreatedAvailabilityDialogKeepsItsTabs() {
        RecentAvailabilityDialog recent = hallMore(R.id.action_venue_recent_bookings, RecentAvailabilityDialog.class);
        ViewPager pager = recent.getView().findViewById(R.id.pager_venue_availability);
        pager.getAdapter().destroyItem(pager, 1, pager.getChildAt(1)); // as the pager does with a page far off

        FragmentManager manager = recent.getFragmentManager();
        // The dialog's state is saved, it is dismissed, and a new one is shown with the same
        // arguments and that saved state, as the system does when it recreates a fragment.
        Fragment.SavedState state = manager.saveFragmentInstanceState(recent);
        recent.dismiss();
        RecentAvailabilityDialog again = new RecentAvailabilityDialog();
        again.setArguments(recent.getArguments());
        again.setInitialSavedState(state);
        again.show(manager, "again");
        shadowIdle();
        assertPurposeTabs(again.getView().findViewById(R.id.pager_venue_availability));
    }

    @Test
    public void backFromTheRecordsShowsTheVenuePreviewAgain() {
        bookForCash();
        click(waitForFragment(mMain, BookingCompletedDialog.class), R.id.btn_go_to_records);
        waitForFragment(mMain, BookingRecordsFragment.class);
        waitForCalls();
        mMain.onBackPressed();
        waitForFragment(mMain, PreviewBookingVenueFragment.class);
        // Back from the records goes to the preview, with no venue page stacked above it.
        assertNull(findFragment(mMain, BookingVenueFragment.class));
    }

    @Test
    public void aVenueReplyAfterLeavingTheAppOpensNothing() {
        venueGrid(openVenues()).performItemClick(null, HALL, HALL); // its reply waits for the main looper
        // The pending reply is then processed after the user has left the app; no venue page may
        // be opened.
        leaveApp(mMain);
        settle();
        assertNull(findFragment(mMain, BookingVenueFragment.class));
    }

    @Test
    public void aVenueReplyAfterTheAppWentToTheBackgroundStillOpensTheVenue() {
        venueGrid(openVenues()).performItemClick(null, HALL, HALL); // its reply waits for the main looper
        // The activity has now saved its state; the reply is still expected to open the venue
        // page.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(mMain, new Bundle());
        waitForFragment(mMain, BookingVenueFragment.class);
    }

    // ---- helpers ----

    private static void assertPurposeTabs(ViewPager pager) {
        // Two pages, Badminton then Table Tennis, the hall's purposes in list-picker order.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Badminton", pager.getAdapter().getPageTitle(0));
        assertEquals("Table Tennis", pager.getAdapter().getPageTitle(1));
    }

    private static LocalDate tomorrow() {
        return LocalDate.now(HONG_KONG).plusDays(1);
    }

    private VenuesFragment openVenues() {
        // The first call in a test logs in and keeps the activity; later calls reuse it.
        if (mMain == null) {
            mMain = loginToMain("resident", "resident123");
        }
        VenuesFragment venues = waitForFragment(mMain, VenuesFragment.class);
        // Both conditions are needed because the adapter can be missing or still empty before the
        // venue list arrives.
        waitFor("the venues", () -> venueGrid(venues).getAdapter() != null && venueGrid(venues).getAdapter().getCount() == 3);
        return venues;
    }

    private static GridView venueGrid(VenuesFragment venues) {
        return venues.getView().findViewById(R.id.general_gridview);
    }

    private BookingVenueFragment openVenue(int position) {
        // Two waits: one for the call the tap starts, and one for any calls the venue page makes
        // once shown.
        tap(venueGrid(openVenues()), position);
        waitForCalls();
        BookingVenueFragment venue = waitForFragment(mMain, BookingVenueFragment.class);
        waitForCalls();
        return venue;
    }

    /** Opens the venue page's "more" dialog from its toolbar menu. */
    private VenueMoreDialog more(BookingVenueFragment venue) {
        // The "more" entry sits on the venue page's own toolbar, not the main fragment's.
        menu(R.id.toolbar_booking_venue, R.id.action_venue_more);
        waitFor("the more dialog", () -> findFragment(mMain, VenueMoreDialog.class) != null);
        return findFragment(mMain, VenueMoreDialog.class);
    }

    /** Opens the hall for Table Tennis (2 to 3 slots in a row) on tomorrow's date. */
    private BookingVenueFragment tableTennisTomorrow() {
        BookingVenueFragment venue = openVenue(HALL);
        click(venue, R.id.btn_venue_use_for);
        // Position 1 of the purpose list is Table Tennis.
        tap(waitForFragment(mMain, ListPickerDialog.class).getView().findViewById(R.id.list_picker), 1);
        pickDate(venue, tomorrow());
        return venue;
    }

    /** Opens the hall, then the dialog of the given action of its "more" dialog. */
    private <T extends Fragment> T hallMore(int action, Class<T> dialog) {
        // The hall is opened fresh in this test, then the chosen action of its more dialog is
        // clicked.
        more(openVenue(HALL)).getDialog().findViewById(action).performClick();
        waitForCalls();
        return waitForFragment(mMain, dialog);
    }

    private void menu(int toolbarId, int itemId) {
        // The looper is run before the action so pending UI work is done, and after it so the
        // action's effects are applied before returning.
        shadowIdle();
        Toolbar toolbar = mMain.findViewById(toolbarId);
        // Fails the test if the menu item is missing or the action is not handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        shadowIdle();
    }

    private void pickDate(BookingVenueFragment venue, LocalDate date) {
        click(venue, R.id.btn_venue_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0 while LocalDate months count from 1, so March (3)
        // is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowIdle();
    }

    private void pickSlots(BookingVenueFragment venue, int... positions) {
        // The picker is reopened on each call, so it starts with any slots chosen earlier for the
        // same date.
        click(venue, R.id.btn_venue_time);
        BookingTimePickerDialog picker = waitForFragment(mMain, BookingTimePickerDialog.class);
        GridView grid = picker.getView().findViewById(R.id.grid_booking_time);
        for (int position : positions) {
            tap(grid, position);
        }
        click(picker, R.id.btn_submit);
    }

    private PreviewBookingVenueFragment submit(BookingVenueFragment venue) {
        // Checked before clicking so a test fails here, not on a preview that never appears.
        assertTrue(enabled(venue, R.id.btn_submit));
        click(venue, R.id.btn_submit);
        return waitForFragment(mMain, PreviewBookingVenueFragment.class);
    }

    /** Books the hall's first two slots of tomorrow (Badminton, Court A), to pay at the venue. */
    private PreviewBookingVenueFragment bookForCash() {
        BookingVenueFragment venue = openVenue(HALL);
        pickDate(venue, tomorrow());
        pickSlots(venue, 0, 1);
        PreviewBookingVenueFragment preview = submit(venue);
        // Guards the precondition the callers rely on: the two 08:00 slots cost HK$100.
        assertEquals("HK$100.00", text(preview, R.id.txt_venue_fee));
        click(preview, R.id.btn_pay_cash);
        return preview;
    }

    /** Books the hall's 17:00 and 18:00 slots of tomorrow and pays online: returns the payment page. */
    private AsiapayFragment bookOnline() {
        BookingVenueFragment venue = openVenue(HALL);
        pickDate(venue, tomorrow());
        // Positions 9 and 10 are the 17:00 and 18:00 slots.
        pickSlots(venue, 9, 10);
        PreviewBookingVenueFragment preview = submit(venue);
        click(preview, R.id.btn_pay_now);
        // Pay-now first shows a warning dialog; the payment page opens only after its positive
        // button is pressed.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.asiapay_warning), message(warning));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCalls();
        return waitForFragment(mMain, AsiapayFragment.class);
    }

    private View firstVenueRecord() {
        BookingRecordsFragment records = waitForFragment(mMain, BookingRecordsFragment.class);
        waitForCalls();
        // The records screen holds pages as child fragments; only pages whose views exist can be
        // searched.
        for (Fragment page : records.getChildFragmentManager().getFragments()) {
            if (page instanceof RecordsFragment && page.getView() != null) {
                ListView list = page.getView().findViewById(R.id.general_listview);
                // A page counts only if its first item is a venue record, so other kinds of
                // records are skipped.
                if (list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof Record.VenueRecord) {
                    return list.getAdapter().getView(0, null, list);
                }
            }
        }
        // Reached when no page starts with a venue record.
        throw new AssertionError("no venue record");
    }

    private static void tap(AbsListView view, int position) {
        // Every tap asserts the position is enabled, so a test cannot quietly select a disabled
        // slot or room.
        assertTrue("position " + position + " can be chosen", ((ListAdapter) view.getAdapter()).isEnabled(position));
        // No item view is passed; the row id is the position itself.
        view.performItemClick(null, position, position);
        shadowIdle();
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        // Every click waits for the wait dialog to close, so calls it starts have finished before
        // the next step.
        waitForCalls();
    }

    private static boolean enabled(Fragment fragment, int id) {
        return fragment.getView().findViewById(id).isEnabled();
    }

    private static String message(AlertDialog dialog) {
        // Reads the text of the dialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void shadowIdle() {
        // Runs the tasks queued on Robolectric's main looper before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits until the app's wait dialog has closed again. */
    private static void waitForCalls() {
        waitFor("the calls to end", () -> !waiting());
    }
}
