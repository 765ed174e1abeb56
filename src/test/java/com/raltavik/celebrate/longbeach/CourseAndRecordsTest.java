/*
 * Robolectric tests that drive MainActivity through the Booking section's courses tab and the
 * account's booking records, logged in as the resident or the neighbour. A typical path logs in,
 * opens the course grid or list, taps a course, sets fee counts with the plus and minus buttons,
 * submits to the preview, pays at the venue or online, then reads the rows of the records list.
 * Screens fill from server replies, so the helpers wait for fragments and for adapters to hold
 * items, and read rows by binding fresh views from the adapter. Some tests first call the server
 * as the neighbour to change what the app will see. The last tests check that replies arriving
 * after a screen is left open nothing.
 */
package com.raltavik.celebrate.longbeach;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltavik.celebrate.longbeach.objects.Record;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingCompletedDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingFullDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.AsiapayFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.BookingRecordsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.bookingCourseFragments.BookingCourseFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.bookingCourseFragments.PreviewBookingCourseFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.AccountFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.BookingFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.bookingFragments.CoursesFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.recordsFragments.RecordBookingCourseFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.recordsFragments.RecordBookingVenueFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Course and booking-record jobs: courses, applications and their payment, the booking records. */
public class CourseAndRecordsTest extends AppTestBase {

    /**
     * Positions of the three courses in the course grid and list; tapping YOGA leads to the
     * full-course dialog instead of the course page.
     */
    private static final int SWIM = 0, YOGA = 1, TENNIS = 2;

    @Test
    public void browseCoursesInGridOrList() {
        MainActivity main = loginToMain("resident", "resident123");
        // The grid cell is bound afresh from the adapter to read its title, so the check does not
        // depend on which cells are laid out.
        AdapterView<?> grid = courseList(main, R.id.general_gridview);
        assertEquals(3, grid.getCount());
        assertEquals("Junior Swimming Class", text(grid.getAdapter().getView(SWIM, null, grid), R.id.txt_general_grid_item));

        // The list-view menu item swaps the grid for a list, so the list is looked up by its own
        // id and awaited again rather than reusing the grid.
        menu(main, R.id.menu_list_view);
        AdapterView<?> list = courseList(main, R.id.general_listview);
        assertEquals(3, list.getCount());
        tapItem(list, SWIM);
        assertEquals("Junior Swimming Class", text(waitForFragment(main, BookingCourseFragment.class).getView(), R.id.txt_course_name));
    }

    @Test
    public void fullCourseShowsBookingFullDialog() {
        MainActivity main = loginToMain("resident", "resident123");
        tapItem(courseList(main, R.id.general_gridview), YOGA);
        waitForFragment(main, BookingFullDialog.class);
        // The full dialog takes the place of opening the course, so no course page is created at
        // all.
        assertNull(findFragment(main, BookingCourseFragment.class));
    }

    @Test
    public void courseShowsItsDetailsAndFeeCountsStayWithinMinAndMax() {
        MainActivity main = loginToMain("resident", "resident123");
        View page = openCourse(main, SWIM).getView();
        // Expected dates are worked out from today in Hong Kong time, so they match on any run
        // day: the course runs from 21 to 70 days ahead, and applications are taken from 7 days
        // ago to 14 days ahead.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Hong_Kong"));
        assertEquals("10:00 - 11:00", text(page, R.id.txt_course_time));
        assertEquals(today.plusDays(21) + " to " + today.plusDays(70), text(page, R.id.txt_course_date));
        assertEquals(today.minusDays(7) + " to " + today.plusDays(14), text(page, R.id.txt_course_application_period));
        assertEquals("Outdoor Pool", text(page, R.id.txt_course_venue));
        assertEquals("Member: HK$800.00\nGuest: HK$1000.00", text(page, R.id.txt_course_fee));

        // Each fee row of this course starts at 1; the untouched swimming preview in another test
        // totals HK$1800.00, that is 1 × 800 + 1 × 1000. Row 0 (member) will not go below 1 and
        // stops at 3: minus gives 1, three pluses give 2, 3, 3, then minus gives 2.
        assertEquals("1", clickFee(page, 0, R.id.btn_course_fee_item_minus));
        for (String expected : new String[]{"2", "3", "3"}) {
            assertEquals(expected, clickFee(page, 0, R.id.btn_course_fee_item_plus));
        }
        assertEquals("2", clickFee(page, 0, R.id.btn_course_fee_item_minus));
        // Row 1 (guest) goes from 1 to 2 on the first plus and then stays at 2 on the next.
        assertEquals("2", clickFee(page, 1, R.id.btn_course_fee_item_plus));
        assertEquals("2", clickFee(page, 1, R.id.btn_course_fee_item_plus));
    }

    @Test
    public void submitNeedsACountAboveZeroAndPreviewShowsTheServersTotal() {
        MainActivity main = loginToMain("resident", "resident123");
        // On the tennis course every count starts at 0, so submit begins disabled; it is enabled
        // while any row is above 0.
        View page = openCourse(main, TENNIS).getView();
        View submit = page.findViewById(R.id.btn_submit);
        assertFalse(submit.isEnabled());
        clickFee(page, 0, R.id.btn_course_fee_item_plus);
        assertTrue(submit.isEnabled());
        clickFee(page, 1, R.id.btn_course_fee_item_plus);
        clickFee(page, 1, R.id.btn_course_fee_item_plus);
        // Row 0 drops back to 0 but row 1 still holds 2, so submit stays enabled; a second minus
        // leaves row 0 at 0 rather than going below it.
        assertEquals("0", clickFee(page, 0, R.id.btn_course_fee_item_minus));
        assertTrue(submit.isEnabled());
        assertEquals("0", clickFee(page, 0, R.id.btn_course_fee_item_minus));
        clickFee(page, 1, R.id.btn_course_fee_item_minus);
        // Row 1 goes 2, 1, 0; with both rows at 0 submit is disabled again.
        assertEquals("0", clickFee(page, 1, R.id.btn_course_fee_item_minus));
        assertFalse(submit.isEnabled());

        // One child place only, so the preview should list a single fee line, and that line and
        // the total both read HK$150.00.
        clickFee(page, 1, R.id.btn_course_fee_item_plus);
        submit.performClick();
        View preview = waitForFragment(main, PreviewBookingCourseFragment.class).getView();
        ListView fees = preview.findViewById(R.id.list_course_preview_fee);
        // The preview's fee list has two rows besides the fee lines, so a count of 3 means one fee
        // line, which sits at position 1.
        assertEquals(1, fees.getAdapter().getCount() - 2);
        View line = fees.getAdapter().getView(1, null, fees);
        assertEquals("Child x 1", text(line, R.id.txt_title_course_fee_item));
        assertEquals("HK$150.00", text(line, R.id.txt_course_fee_item));
        assertEquals("HK$150.00", text(preview, R.id.txt_total_cost));
    }

    @Test
    public void applyAndPayAtTheVenueThenSeeTheApplicationInTheRecords() {
        MainActivity main = loginToMain("resident", "resident123");
        View preview = preview(main, SWIM);
        // Default counts of one member and one guest: 800 + 1000 gives HK$1800.00.
        assertEquals("HK$1800.00", text(preview, R.id.txt_total_cost));
        preview.findViewById(R.id.btn_pay_cash).performClick();
        BookingCompletedDialog done = waitForFragment(main, BookingCompletedDialog.class);
        // Paying at the venue leaves the application unpaid, so the dialog uses the
        // almost-complete title and the record below shows pending with the cash_octopus method
        // text.
        assertEquals(string(R.string.title_booking_almost_complete), text(done.getView(), R.id.txt_title_booking_completed));

        done.getView().findViewById(R.id.btn_go_to_records).performClick();
        // Row 0 of the course tab as name, time, course start date (today + 21 in Hong Kong),
        // cost, status and method.
        assertArrayEquals(new String[]{"Junior Swimming Class", "10:00:00 - 11:00:00",
                        LocalDate.now(ZoneId.of("Asia/Hong_Kong")).plusDays(21).toString(), "HK$1800.00",
                        string(R.string.status_pending), string(R.string.payment_method_cash_octopus)},
                row(recordList(main, 1), 0));
    }

    @Test
    public void applyAndPayOnlineThenThePaidApplicationIsInTheRecords() {
        MainActivity main = loginToMain("resident", "resident123");
        preview(main, SWIM).findViewById(R.id.btn_pay_now).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Pay now first asks for confirmation in an AlertDialog; its positive button opens the pay
        // page, whose arguments carry the amount 1800 and an order reference of digits, a dash and
        // word characters.
        AsiapayFragment payPage = waitForFragment(main, AsiapayFragment.class);
        assertEquals(1800f, payPage.getArguments().getFloat("Amount"), 0.001f);
        String orderRef = payPage.getArguments().getString("OrdRef");
        assertTrue(orderRef, orderRef.matches("\\d+-\\w+"));
        // The order is paid through the datafeed before the success URL reaches the pay page; the
        // dialog then shows the success title and the record reads paid.
        payByDatafeed(orderRef);
        hand(payPage, "thelongbeach://asiapay/success");

        BookingCompletedDialog done = waitForFragment(main, BookingCompletedDialog.class);
        assertEquals(string(R.string.title_booking_success), text(done.getView(), R.id.txt_title_booking_completed));
        done.getView().findViewById(R.id.btn_go_to_records).performClick();
        String[] record = row(recordList(main, 1), 0);
        assertEquals("Junior Swimming Class", record[0]);
        assertEquals(string(R.string.status_paid), record[4]);
    }

    @Test
    public void applicationForACourseThatBecameFullIsRefused() {
        MainActivity main = loginToMain("resident", "resident123");
        // The preview is open before the neighbour applies, so the course fills between showing
        // the price and paying.
        View preview = preview(main, SWIM);
        // Each of the first two applications takes 3 + 2 = 5 places and the third takes 2, making
        // 12 places in all.
        Object fivePlaces = List.of(Map.of("fee_id", 1, "count", 3), Map.of("fee_id", 2, "count", 2));
        for (Object apply : List.of(fivePlaces, fivePlaces, List.of(Map.of("fee_id", 1, "count", 2)))) {
            applyAsNeighbour(1, apply);
        }

        preview.findViewById(R.id.btn_pay_cash).performClick();
        // The refusal comes back as a Snackbar with the server's message, and no completion dialog
        // opens.
        assertEquals("This course is full", waitForSnackbar(main));
        assertNull(findFragment(main, BookingCompletedDialog.class));
    }

    @Test
    public void bookingRecordsListVenueBookingsAndCourseApplications() {
        // The neighbour account already holds two venue bookings and two course applications.
        MainActivity main = openRecordsFromAccount("neighbour", "neighbour1");
        String today = LocalDate.now(ZoneId.of("Asia/Hong_Kong")).toString();
        ListView venues = recordList(main, 0);
        // Row 1 of the venue tab is a pending karaoke booking for today, 10:00 to 18:00, at
        // HK$600.00, paid at the venue.
        assertEquals(2, venues.getCount());
        assertArrayEquals(new String[]{"Karaoke Room (Karaoke)", "10:00:00 - 18:00:00", today, "HK$600.00",
                string(R.string.status_pending), string(R.string.payment_method_cash_octopus)}, row(venues, 1));
        ListView courses = recordList(main, 1);
        assertEquals(2, courses.getCount());
        assertEquals("Yoga for Beginners", row(courses, 0)[0]);
        assertEquals(string(R.string.status_paid), row(courses, 0)[4]);
    }

    @Test
    public void sortRecordsByStatusOrByDate() {
        // An extra pending application is made for the neighbour before login, so the course tab
        // holds three records with a pending one first.
        applyAsNeighbour(1, List.of(Map.of("fee_id", 1, "count", 1)));
        MainActivity main = openRecordsFromAccount("neighbour", "neighbour1");
        ListView courses = recordList(main, 1);
        assertEquals(string(R.string.status_pending), row(courses, 0)[4]);

        // Sorting by status puts a paid record first and the Junior Swimming application at row 2;
        // sorting by date puts Junior Swimming first and Yoga last.
        menu(main, R.id.action_sorting_status);
        assertEquals(string(R.string.status_paid), row(courses, 0)[4]);
        assertEquals("Junior Swimming Class", row(courses, 2)[0]);
        menu(main, R.id.action_sorting_date);
        assertEquals("Junior Swimming Class", row(courses, 0)[0]);
        assertEquals("Yoga for Beginners", row(courses, 2)[0]);
    }

    @Test
    public void tappingARecordOpensItsDetails() {
        MainActivity main = openRecordsFromAccount("neighbour", "neighbour1");
        // Row 1 of the venue tab opens the venue record page, which shows the same values as that
        // list row.
        tapItem(recordList(main, 0), 1);
        View venue = waitForFragment(main, RecordBookingVenueFragment.class).getView();
        assertEquals("Karaoke Room (Karaoke)", text(venue, R.id.txt_venue_name));
        assertEquals("10:00:00 - 18:00:00", text(venue, R.id.txt_venue_available_time));
        assertEquals("HK$600.00", text(venue, R.id.txt_venue_fee));
        assertEquals(string(R.string.status_pending), text(venue, R.id.txt_venue_status));
        assertEquals(string(R.string.payment_method_cash_octopus), text(venue, R.id.txt_venue_payment_method));

        // Back returns to the records, where the course tab's first record opens the course record
        // page.
        main.onBackPressed();
        tapItem(recordList(main, 1), 0);
        View course = waitForFragment(main, RecordBookingCourseFragment.class).getView();
        // The course name view is awaited before it is read, since it is not yet found right after
        // the page's view exists.
        waitFor("the record's header", () -> course.findViewById(R.id.txt_course_name) != null);
        assertEquals("Yoga for Beginners", text(course, R.id.txt_course_name));
        assertEquals("Yoga Room", text(course, R.id.txt_course_venue));
        assertEquals("HK$1200.00", text(course, R.id.txt_total_cost));
        assertEquals(string(R.string.status_paid), text(course, R.id.txt_course_status));
    }

    // ---- helpers ----

    /** The course grid or list of the Booking section's second tab, once filled. */
    private static AdapterView<?> courseList(MainActivity main, int id) {
        // Page 1 of the Booking pager is the courses tab. The supplier looks the view up again on
        // every poll because the grid or list may not exist yet.
        BookingFragment booking = waitForFragment(main, BookingFragment.class);
        ((ViewPager) booking.getView().findViewById(R.id.pager_booking)).setCurrentItem(1);
        CoursesFragment courses = waitForFragment(main, CoursesFragment.class);
        return waitForItems(() -> courses.getView().findViewById(id));
    }

    /**
     * Taps the course at the grid position and returns its course page once shown.
     */
    private static BookingCourseFragment openCourse(MainActivity main, int position) {
        tapItem(courseList(main, R.id.general_gridview), position);
        return waitForFragment(main, BookingCourseFragment.class);
    }

    private static View preview(MainActivity main, int position) {
        // Submits the course with its starting counts and returns the preview page's view.
        openCourse(main, position).getView().findViewById(R.id.btn_submit).performClick();
        return waitForFragment(main, PreviewBookingCourseFragment.class).getView();
    }

    /** Clicks a fee row's button and returns the row's count as then drawn. */
    private static String clickFee(View page, int fee, int button) {
        // Position 0 of the fee list is not a fee row, so fee index n sits at position n + 1. The
        // clicked row is a view bound only for this click; the count is read from a second, fresh
        // binding, which reflects the click.
        ListView list = page.findViewById(R.id.list_course_fee);
        list.getAdapter().getView(fee + 1, null, list).findViewById(button).performClick();
        return text(list.getAdapter().getView(fee + 1, null, list), R.id.txt_course_fee_item_count);
    }

    private static MainActivity openRecordsFromAccount(String username, String password) {
        // Waiting for the Booking section first makes sure login has landed on the main sections
        // before the account tab is opened.
        MainActivity main = loginToMain(username, password);
        waitForFragment(main, BookingFragment.class);
        openSection(main, R.id.navigation_account);
        waitForFragment(main, AccountFragment.class).getView().findViewById(R.id.btn_booking_records).performClick();
        return main;
    }

    /** The records list of tab 0 (venues) or 1 (courses), once loaded. */
    private static ListView recordList(MainActivity main, int tab) {
        // The tab is set again on each poll. Venue and course pages both use general_listview, so
        // a page is chosen by whether its first item is a course record; an empty list never
        // matches and keeps the wait going.
        BookingRecordsFragment records = waitForFragment(main, BookingRecordsFragment.class);
        return (ListView) waitForItems(() -> {
            ((ViewPager) records.getView().findViewById(R.id.pager_booking_record)).setCurrentItem(tab);
            for (Fragment page : records.getChildFragmentManager().getFragments()) {
                ListView list = page.getView() == null ? null : page.getView().findViewById(R.id.general_listview);
                if (list != null && list.getCount() > 0 && (list.getItemAtPosition(0) instanceof Record.CourseRecord) == (tab == 1)) {
                    return list;
                }
            }
            return null;
        });
    }

    /** A record row's name, time, date, cost, status and method as drawn. */
    private static String[] row(ListView list, int position) {
        // Binds a fresh row for the position; the six ids follow the order of the arrays the tests
        // compare against.
        View row = list.getAdapter().getView(position, null, list);
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.txt_record_name, R.id.txt_record_time, R.id.txt_record_date, R.id.txt_record_cost,
                R.id.txt_record_status, R.id.txt_record_method}) {
            texts.add(text(row, id));
        }
        return texts.toArray(new String[0]);
    }

    private static AdapterView<?> waitForItems(Supplier<View> list) {
        // A missing view or an empty adapter both count as not ready; the supplier is called once
        // more for the return value, so the latest view is returned.
        waitFor("a list with items", () -> list.get() != null && ((AdapterView<?>) list.get()).getCount() > 0);
        return (AdapterView<?>) list.get();
    }

    private static void tapItem(AdapterView<?> list, int position) {
        // Clicks the item as a tap would, with a freshly bound view and the adapter's own id for
        // that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Selects a toolbar menu item as a tap does: the activity hands it to the fragments whose menu is shown. */
    private static void menu(MainActivity main, int id) {
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }

    /** Applies for a course as the neighbour would on another device, paying at the venue. */
    private void applyAsNeighbour(int courseId, Object apply) {
        // The call goes to the server as the neighbour with the course id, the cash_octopus method
        // and a list of fee_id/count pairs.
        callAs("neighbour", "courseApply", "course_id", courseId, "method", "cash_octopus", "apply", apply);
    }

    @Test
    public void backFromTheRecordsShowsTheCoursePreviewAgain() {
        MainActivity main = loginToMain("resident", "resident123");
        // After paying at the venue and opening the records, back should return to the preview,
        // not to the course page behind it.
        preview(main, SWIM).findViewById(R.id.btn_pay_cash).performClick();
        waitForFragment(main, BookingCompletedDialog.class).getView().findViewById(R.id.btn_go_to_records).performClick();
        // Waiting for the course records makes sure the records page is showing before going back.
        recordList(main, 1);
        main.onBackPressed();
        waitForFragment(main, PreviewBookingCourseFragment.class);
        assertNull(findFragment(main, BookingCourseFragment.class));
    }

    @Test
    public void aCourseReplyAfterLeavingTheAppOpensNothing() {
        MainActivity main = loginToMain("resident", "resident123");
        // The course tap's reply is still queued when the app is left; settle then runs it, and no
        // course page may open.
        tapItem(courseList(main, R.id.general_gridview), SWIM); // its reply waits for the main looper
        leaveApp(main);
        settle();
        assertNull(findFragment(main, BookingCourseFragment.class));
    }

    @Test
    public void aRecordsReplyAfterLeavingTheRecordsIsDropped() {
        MainActivity main = loginToMain("resident", "resident123");
        openSection(main, R.id.navigation_account);
        waitForFragment(main, AccountFragment.class).getView().findViewById(R.id.btn_booking_records).performClick();
        // Running the pending transactions creates the records page so its request goes out; back
        // is then handled before that request's reply arrives.
        main.getSupportFragmentManager().executePendingTransactions(); // the records page asks for them
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        // settle lets the reply arrive after the records page has gone; the reply must not bring
        // the page back.
        settle();
        assertNull(findFragment(main, BookingRecordsFragment.class));
    }
}
