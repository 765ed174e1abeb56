/*
 * Robolectric tests for the News & Info section (tab colours, estate cover slides, info pages with
 * their links, the shopping tile), its photo gallery (categories, photo grid, full-screen photos)
 * and the notices (tabs, rows, detail, and the attachment opened in the MuPDF viewer). Most tests
 * log in as the resident, open a section and wait for the server's data to be drawn, since lists
 * and images fill after replies. Other tests stop the server to get network errors, rebind rows to
 * check that no earlier image lands on them, and time replies against leaving a section or sending
 * the app to the background. Helpers reach pager pages through their adapters and read laid-out
 * rows with getChildAt, so they first wait for layout.
 */
package com.raltavik.celebrate.longbeach;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;
import com.raltavik.celebrate.longbeach.objects.GalleryCategory;
import com.raltavik.celebrate.longbeach.objects.Notice;
import com.raltavik.celebrate.longbeach.objects.others.GeneralListItem;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.GeneralListFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.ImageFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.PhotoFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.PropertyInfoFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.GalleryContainerFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.MainFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.galleryFragments.GalleryFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.galleryFragments.PhotosFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.InfoAndNewsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.NoticesFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.ShoppingFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.bookingFragments.VenuesFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.infoAndNewsFragments.GalleryCategoryFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.infoAndNewsFragments.InformationFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.noticesFragments.NoticeFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.noticesFragments.NoticeListFragment;
import com.raltavik.celebrate.longbeach.views.SlidingTabLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News & Info, gallery and notices. */
public class NewsAndNoticesTest extends AppTestBase {

    /**
     * Text colour of the selected tab; the unselected colour comes from the tab_menu_unselected
     * resource.
     */
    private static final int THEME = Color.parseColor("#1E6FA8");

    @Test
    public void newsAndInfoShowsNewsAndGalleryTabsInThemeColour() {
        MainActivity main = openNews();
        InfoAndNewsFragment news = findFragment(main, InfoAndNewsFragment.class);

        // The sliding tab layout's first child is the strip holding one TextView per tab.
        ViewGroup strip = (ViewGroup) ((SlidingTabLayout) news.getView().findViewById(R.id.sliding_tabs_info)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        TextView newsTab = (TextView) strip.getChildAt(0);
        TextView galleryTab = (TextView) strip.getChildAt(1);
        assertEquals(string(R.string.menu_news), newsTab.getText().toString());
        assertEquals(string(R.string.menu_gallery), galleryTab.getText().toString());
        // The News tab is selected on opening, so only it carries the theme colour.
        assertEquals(THEME, newsTab.getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.tab_menu_unselected), galleryTab.getCurrentTextColor());
    }

    @Test
    public void newsTabShowsTheEstateCoversAsSwipeableSlides() {
        MainActivity main = openNews();
        InformationFragment info = waitForFragment(main, InformationFragment.class);
        ViewPager pager = info.getView().findViewById(R.id.pager_info_images);
        CircleIndicator indicator = info.getView().findViewById(R.id.indicator_info_images);

        // Two estate covers: the pager and the indicator, which has one dot per page, both count
        // two.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, indicator.getChildCount());
        // After moving to the second slide, both slides' image fragments must end up holding a
        // drawable.
        pager.setCurrentItem(1);
        waitFor("both covers loaded", () -> loadedImages(info) == 2);
    }

    @Test
    public void infoTilesOpenTheirPagesWithSliderAndLinks() {
        MainActivity main = openNews();

        PropertyInfoFragment page = openInfoPage(main, R.id.btn_property);
        // The estate page shows its heading, one link, and a visible slider with one slide.
        assertLinks(page, "Estate information", "https://clubhouse.example/estate");
        ViewPager slider = page.getView().findViewById(R.id.pager_property_info_images);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.pager_property_info_images_container).getVisibility());
        assertEquals(1, slider.getAdapter().getCount());
        // The lambda needs an effectively final variable, and page is reassigned below.
        PropertyInfoFragment shown = page;
        waitFor("the slide", () -> loadedImages(shown) == 1);

        page = openInfoPage(main, R.id.btn_concierge);
        // Concierge has a phone link and a web link but no slider, so the slider container is
        // gone.
        assertLinks(page, "Concierge", "tel:+85220000001", "https://clubhouse.example/concierge");
        assertEquals(View.GONE, page.getView().findViewById(R.id.pager_property_info_images_container).getVisibility());

        page = openInfoPage(main, R.id.btn_contact);
        // Contact us carries a mailto link followed by a phone link, in that order.
        assertLinks(page, "Contact us", "mailto:clubhouse@seaview.example", "tel:+85220000000");
    }

    @Test
    public void shoppingTileOpensShopping() {
        MainActivity main = openNews();
        // The shopping tile replaces the News & Info section rather than adding a page over it.
        waitForFragment(main, InformationFragment.class).getView().findViewById(R.id.btn_celebrate).performClick();

        waitForFragment(main, ShoppingFragment.class);
        assertNull(findFragment(main, InfoAndNewsFragment.class));
    }

    @Test
    public void galleryTabListsTheCategories() {
        GalleryCategoryFragment gallery = openGallery(openNews());
        ListView list = gallery.getView().findViewById(R.id.list_gallery_category);

        assertEquals("Christmas Party", rowText(list, 0, R.id.txt_gallery_category));
        assertEquals("Summer BBQ", rowText(list, 1, R.id.txt_gallery_category));
        // Cover images load after the rows are drawn, so the backgrounds of both rows are awaited.
        waitFor("category covers", () -> hasImage(list.getChildAt(0).findViewById(R.id.gallery_category_background))
                && hasImage(list.getChildAt(1).findViewById(R.id.gallery_category_background)));
    }

    @Test
    public void categoryOpensItsPhotoGrid() {
        MainActivity main = openNews();
        // Category 1 has two photos. Its grid cells show only the image, with the title text
        // hidden.
        GridView grid = openCategory(main, 1);

        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.txt_general_grid_item).getVisibility());
        waitFor("thumbnails", () -> hasImage(grid.getChildAt(0).findViewById(R.id.img_general_grid_item))
                && hasImage(grid.getChildAt(1).findViewById(R.id.img_general_grid_item)));
    }

    @Test
    public void photoOpensFullScreenAtTheTappedPhotoAndATapTogglesTheTexts() {
        MainActivity main = openNews();
        GridView grid = openCategory(main, 0);
        // Tapping the second photo (index 1) opens the full-screen pager at that same index,
        // showing that photo's title and description.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));

        PhotosFragment photos = waitForFragment(main, PhotosFragment.class);
        ViewPager pager = photos.getView().findViewById(R.id.photos_view_pager);
        assertEquals(1, pager.getCurrentItem());
        View page = currentPhoto(pager).getView();
        assertEquals("Carols", text(page, R.id.txt_image_title));
        assertEquals("Carol singing by the pool", text(page, R.id.txt_image_description));
        waitFor("the photo", () -> hasImage(page.findViewById(R.id.photo_gallery)));

        View texts = page.findViewById(R.id.photo_text_container);
        View close = page.findViewById(R.id.btn_close);
        // Each single tap toggles the texts and the close button together: the first tap hides
        // both, the second shows them again.
        tapPhoto(page);
        assertEquals(View.GONE, texts.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        tapPhoto(page);
        assertEquals(View.VISIBLE, texts.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());

        // Close removes the photo pages and shows the grid again; the swap is not immediate, so it
        // is awaited.
        close.performClick();
        waitFor("the grid again", () -> findFragment(main, PhotosFragment.class) == null
                && findFragment(main, GalleryFragment.class) != null);
    }

    @Test
    public void noticesShowManagementAndClubhouseTabsWithDatesAndAttachmentMark() {
        NoticesFragment notices = openNotices(loginToMain("resident", "resident123"));

        // Tab 0 holds the management notices and tab 1 the clubhouse notices.
        ViewGroup strip = (ViewGroup) ((SlidingTabLayout) notices.getView().findViewById(R.id.sliding_tabs_notice)).getChildAt(0);
        assertEquals(string(R.string.notice_management), ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals(string(R.string.notice_clubhouse), ((TextView) strip.getChildAt(1)).getText().toString());

        ListView management = noticeList(notices, 0);
        assertEquals(2, management.getAdapter().getCount());
        assertEquals("Water supply suspension in Tower 1", rowText(management, 0, R.id.txt_notice));
        assertEquals("Annual fire drill", rowText(management, 1, R.id.txt_notice));
        // Only the first management notice has an attachment, marked by a drawable at the right of
        // its text.
        assertNotNull(attachmentMark(management, 0));
        assertNull(attachmentMark(management, 1));
        // The expected date is yesterday at 09:30 in Hong Kong, passed as a Timestamp through the
        // app's format_date_time string.
        String expected = string(R.string.format_date_time,
                Timestamp.valueOf(LocalDate.now(ZoneId.of("Asia/Hong_Kong")).minusDays(1).atTime(9, 30)));
        assertEquals(expected, rowText(management, 0, R.id.txt_notice_date));

        ListView club = noticeList(notices, 1);
        assertEquals(1, club.getAdapter().getCount());
        assertEquals("Swimming pool hours extended", rowText(club, 0, R.id.txt_notice));
    }

    @Test
    public void noticeOpensWithTimeContentAndLinkedDetail() {
        MainActivity main = loginToMain("resident", "resident123");
        NoticeFragment notice = openNotice(main, 1, 0);
        View view = notice.getView();

        assertEquals("Swimming pool hours extended", text(view, R.id.txt_content));
        // Only the end of the time text is checked, 11:15:00; the date part before it is not.
        assertTrue(text(view, R.id.txt_time).endsWith(" 11:15:00"));
        TextView detail = view.findViewById(R.id.txt_detail);
        assertTrue(detail.getText().toString().startsWith("The pool now opens until 22:00."));
        // The detail text carries a URL span and a link movement method, so the link can be
        // tapped; with no attachment the button is gone.
        assertEquals("https://clubhouse.example/pool", ((Spanned) detail.getText()).getSpans(0, detail.length(), URLSpan.class)[0].getURL());
        assertTrue(detail.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(View.GONE, view.findViewById(R.id.btn_attachment).getVisibility());
    }

    @Test
    public void noticeAttachmentIsDownloadedAndOpenedInTheViewer() throws Exception {
        MainActivity main = loginToMain("resident", "resident123");
        View attachment = openNotice(main, 0, 0).getView().findViewById(R.id.btn_attachment);
        assertEquals(View.VISIBLE, attachment.getVisibility());

        // The click downloads the attachment and then starts the MuPDF viewer on the downloaded
        // file.
        attachment.performClick();
        Intent viewer = waitForStartedActivity(main);
        assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
        File file = new File(viewer.getData().getPath());
        // The file is kept in a Notices folder of the cache dir under its server name, and its
        // bytes must equal the server's copy, read from a path relative to the working directory.
        assertEquals(new File(new File(main.getCacheDir(), "Notices"), "water-suspension-notice.pdf"), file);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/notices/water-suspension-notice.pdf")),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedCategoryAndInfoPageCallsShowTheNetworkError() {
        MainActivity main = openNews();
        ListView categories = openGallery(main).getView().findViewById(R.id.list_gallery_category);
        // Stopping the server after the categories have loaded makes only the later calls fail.
        mServer.stop();

        categories.performItemClick(categories.getChildAt(0), 0, 0);
        assertEquals(string(R.string.error_network_error), waitForSnackbar(main));
        // No gallery page opens. Waiting for the Snackbar to go keeps the next check from reading
        // this same message.
        assertNull(findFragment(main, GalleryContainerFragment.class));
        waitFor("the Snackbar to go", () -> snackbarText(main) == null);

        ((ViewPager) findFragment(main, InfoAndNewsFragment.class).getView().findViewById(R.id.pager_info)).setCurrentItem(0);
        // Back on the news tab, the concierge tile fails the same way: no info page opens and the
        // last dialog shown is no longer showing.
        findFragment(main, InformationFragment.class).getView().findViewById(R.id.btn_concierge).performClick();
        assertEquals(string(R.string.error_network_error), waitForSnackbar(main));
        assertNull(findFragment(main, PropertyInfoFragment.class));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedNoticeCallShowsTheNetworkError() {
        MainActivity main = loginToMain("resident", "resident123");
        ListView list = noticeList(openNotices(main), 0);
        mServer.stop();

        // The row tap fails with the network error, and no notice page opens.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(string(R.string.error_network_error), waitForSnackbar(main));
        assertNull(findFragment(main, NoticeFragment.class));
    }

    @Test
    public void failedAttachmentDownloadOpensNoViewer() {
        MainActivity main = loginToMain("resident", "resident123");
        View attachment = openNotice(main, 0, 0).getView().findViewById(R.id.btn_attachment);
        mServer.stop();

        // A dialog shows while the download runs and closes once it fails; no activity is started.
        attachment.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the wait dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void recycledVenueCellsAndRowsShowNoImageOfTheirEarlierVenue() {
        MainActivity main = loginToMain("resident", "resident123");
        // The venue grid holds three venues, so the added item without a picture sits at position
        // 3.
        VenuesFragment venues = findFragment(main, VenuesFragment.class);
        GridView grid = venues.getView().findViewById(R.id.general_gridview);
        ((ArrayAdapter<GeneralListItem>) grid.getAdapter()).add(new GeneralListItem("No picture", ""));
        // A row bound to venue 0 and at once rebound to the picture-less item must not show venue
        // 0's image when it arrives.
        assertNull(reboundImage(grid, 0, 3, R.id.img_general_grid_item).getDrawable());

        // The list-view menu item shows the venues in a list fragment, where the same check is
        // made on a list row.
        venues.onOptionsItemSelected(new RoboMenuItem(R.id.menu_list_view));
        ListView list = waitForFragment(main, GeneralListFragment.class).getView().findViewById(R.id.general_listview);
        assertNull(reboundImage(list, 0, 3, R.id.img_general_list_item).getDrawable());
    }

    @Test
    public void recycledCategoryRowsShowNoCoverOfTheirEarlierCategory() {
        // The added category has no cover and lands at position 2, after the two categories.
        ListView list = openGallery(openNews()).getView().findViewById(R.id.list_gallery_category);
        ((ArrayAdapter<GalleryCategory>) list.getAdapter()).add(new GalleryCategory());
        assertNull(reboundImage(list, 0, 2, R.id.gallery_category_background).getDrawable());
    }

    @Test
    public void recycledPhotoCellsShowNoPhotoOfTheirEarlierPhoto() {
        // Category 0 has two photos, so the added photo without an image is at position 2.
        GridView grid = openCategory(openNews(), 0);
        ((ArrayAdapter<GalleryCategory.Photo>) grid.getAdapter()).add(new GalleryCategory.Photo());
        assertNull(reboundImage(grid, 0, 2, R.id.img_general_grid_item).getDrawable());
    }

    @Test
    public void galleryShownAgainFromTheBackStackKeepsTheOpenPhoto() {
        // A photo is open over the grid before another page is put in front of the gallery.
        MainActivity main = openNews();
        GridView grid = openCategory(main, 0);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        waitForFragment(main, PhotosFragment.class);

        // Another page over the gallery, kept on the activity's back stack, and back again
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_container, new Fragment()).addToBackStack(null).commit();
        // The blank fragment is on the activity's back stack, so back returns to the gallery
        // container.
        waitFor("the other page", () -> findFragment(main, GalleryContainerFragment.class) == null);
        main.onBackPressed();
        waitForFragment(main, GalleryContainerFragment.class);
        // Idling the main looper lets the gallery's child pages come back before checking which
        // one is shown.
        shadowOf(Looper.getMainLooper()).idle();
        // The full-screen photos come back, not the grid underneath them.
        assertNotNull(findFragment(main, PhotosFragment.class));
        assertNull(findFragment(main, GalleryFragment.class));
    }

    @Test
    public void repliesThatComeAfterLeavingNewsAndInfoAreDropped() {
        MainActivity main = openNews();
        ListView categories = openGallery(main).getView().findViewById(R.id.list_gallery_category);
        // Both requests, for the category and for the concierge page, are in flight when the
        // section is left.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        findFragment(main, InformationFragment.class).getView().findViewById(R.id.btn_concierge).performClick();
        leave(main);

        // settle delivers both replies after the section has gone; neither page may open.
        settle();
        assertNull(findFragment(main, GalleryContainerFragment.class));
        assertNull(findFragment(main, PropertyInfoFragment.class));
    }

    @Test
    public void noticeReplyAfterLeavingTheNoticesIsDropped() {
        MainActivity main = loginToMain("resident", "resident123");
        ListView list = noticeList(openNotices(main), 0);
        // The notice request is in flight when the notices section is left, and its late reply
        // must not open the notice.
        list.performItemClick(list.getChildAt(0), 0, 0);
        leave(main);

        settle();
        assertNull(findFragment(main, NoticeFragment.class));
    }

    @Test
    public void noticeReplyWhileTheAppIsInTheBackgroundOpensTheNoticeOnReturn() {
        MainActivity main = loginToMain("resident", "resident123");
        ListView list = noticeList(openNotices(main), 0);
        // The notice request is made and its reply arrives while the activity is stopped; the
        // notice page must be shown once the activity resumes.
        inTheBackground(main, () -> list.performItemClick(list.getChildAt(0), 0, 0));

        assertEquals("Water supply suspension in Tower 1", text(waitForFragment(main, NoticeFragment.class), R.id.txt_content));
    }

    @Test
    public void newsRepliesWhileTheAppIsInTheBackgroundOpenTheirPagesOnReturn() {
        MainActivity main = openNews();
        ListView categories = openGallery(main).getView().findViewById(R.id.list_gallery_category);
        // The category at row 1 is opened in the background, and its photo grid appears on return.
        inTheBackground(main, () -> categories.performItemClick(categories.getChildAt(1), 1, 1));
        waitForFragment(main, GalleryFragment.class);

        // Back returns to the news tab, where the concierge page is opened in the background the
        // same way.
        main.onBackPressed();
        View concierge = waitForFragment(main, InformationFragment.class).getView().findViewById(R.id.btn_concierge);
        inTheBackground(main, concierge::performClick);
        assertLinks(waitForFragment(main, PropertyInfoFragment.class), "Concierge", "tel:+85220000001", "https://clubhouse.example/concierge");
    }

    @Test
    public void noticeListKeepsItsNoticesWhenRecreated() {
        MainActivity main = loginToMain("resident", "resident123");
        ViewPager pager = openNotices(main).getView().findViewById(R.id.pager_notice);
        // The first notice page is taken from the pager's adapter, and its saved state is given to
        // a new page.
        NoticeListFragment page = (NoticeListFragment) pager.getAdapter().instantiateItem(pager, 0);
        pager.getAdapter().finishUpdate(pager);
        NoticeListFragment again = new NoticeListFragment();
        again.setInitialSavedState(page.getFragmentManager().saveFragmentInstanceState(page));

        // Shown on its own, the new page still lists the two management notices from the saved
        // state.
        assertEquals(2, showNoticeList(main, again).getAdapter().getCount());
    }

    @Test
    public void noticeWithoutPushTimeShowsNoDate() {
        MainActivity main = loginToMain("resident", "resident123");
        // One notice with a push time and one without; the undated row's date must be empty.
        Notice dated = new Notice();
        dated.content = "Lift maintenance";
        dated.push_time = "2026-01-05 10:00:00";
        Notice undated = new Notice();
        undated.content = "Garden party";
        ListView list = showNoticeList(main, NoticeListFragment.newInstance(new ArrayList<>(Arrays.asList(dated, undated))));

        assertEquals("", rowText(list, 1, R.id.txt_notice_date));
        // Binding the dated row's view again to the undated notice must also clear the date it
        // showed.
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        assertEquals("", text(row, R.id.txt_notice_date));
    }

    // ---- helpers ----

    private static MainActivity openNews() {
        // Logs in as the resident, opens News & Info and waits for its fragment.
        MainActivity main = loginToMain("resident", "resident123");
        openSection(main, R.id.navigation_news_and_info);
        waitForFragment(main, InfoAndNewsFragment.class);
        return main;
    }

    /**
     * Counts child ImageFragments whose view exists and whose image view holds a drawable.
     */
    private static int loadedImages(Fragment parent) {
        int loaded = 0;
        for (Fragment page : parent.getChildFragmentManager().getFragments()) {
            if (page instanceof ImageFragment && page.getView() != null && hasImage(page.getView().findViewById(R.id.img_image))) {
                loaded++;
            }
        }
        return loaded;
    }

    private static boolean hasImage(View view) {
        // The view must be an ImageView; a null drawable means no image has been set yet.
        return ((ImageView) view).getDrawable() != null;
    }

    private static PropertyInfoFragment openInfoPage(MainActivity main, int tile) {
        // An open property page is left first, since the tiles are on the news tab underneath it.
        if (findFragment(main, PropertyInfoFragment.class) != null) {
            main.onBackPressed();
            waitFor("the news tab again", () -> findFragment(main, PropertyInfoFragment.class) == null);
        }
        waitForFragment(main, InformationFragment.class).getView().findViewById(tile).performClick();
        return waitForFragment(main, PropertyInfoFragment.class);
    }

    private static void assertLinks(PropertyInfoFragment page, String heading, String... urls) {
        // Checks the heading as a prefix, then that the URL spans are exactly the given ones in
        // the given order, and that the text's links can be tapped.
        TextView text = page.getView().findViewById(R.id.txt_property_info);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith(heading));
        List<String> found = new ArrayList<>();
        for (URLSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)) {
            found.add(span.getURL());
        }
        assertEquals(Arrays.asList(urls), found);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    }

    private static GalleryCategoryFragment openGallery(MainActivity main) {
        InfoAndNewsFragment news = findFragment(main, InfoAndNewsFragment.class);
        ((ViewPager) news.getView().findViewById(R.id.pager_info)).setCurrentItem(1);
        // The gallery is tab 1 of the News & Info pager. Both adapter items and both laid-out rows
        // are awaited, because tests read rows with getChildAt.
        GalleryCategoryFragment gallery = waitForFragment(main, GalleryCategoryFragment.class);
        ListView list = gallery.getView().findViewById(R.id.list_gallery_category);
        waitFor("gallery categories", () -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        return gallery;
    }

    private static GridView openCategory(MainActivity main, int position) {
        ListView list = openGallery(main).getView().findViewById(R.id.list_gallery_category);
        // The grid counts as ready once every adapter item has a laid-out cell.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        GridView grid = waitForFragment(main, GalleryFragment.class).getView().findViewById(R.id.gridview_gallery);
        waitFor("the photo grid", () -> grid.getChildCount() == grid.getAdapter().getCount());
        return grid;
    }

    private static PhotoFragment currentPhoto(ViewPager pager) {
        // instantiateItem returns the page fragment for the current position, and finishUpdate
        // commits the adapter's pending transaction so that fragment gets its view.
        Object item = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return (PhotoFragment) item;
    }

    /** A single tap in the middle of the photo, confirmed once the double-tap time has passed. */
    private static void tapPhoto(View page) {
        // The touch goes to the centre of the photo. Idling past the double-tap timeout plus 100
        // ms lets the single tap be confirmed rather than held for a second one.
        View photo = page.findViewById(R.id.photo_gallery);
        float x = photo.getWidth() / 2f;
        float y = photo.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    private static String rowText(ListView list, int row, int id) {
        // Reads from the laid-out child row, so the row must be on screen.
        return text(list.getChildAt(row), id);
    }

    private static NoticesFragment openNotices(MainActivity main) {
        openSection(main, R.id.navigation_notice);
        NoticesFragment notices = waitForFragment(main, NoticesFragment.class);
        // Waits until tab 0's page exists and has laid out its two rows.
        waitFor("the notices", () -> noticeList(notices, 0) != null && noticeList(notices, 0).getChildCount() == 2);
        return notices;
    }

    private static ListView noticeList(NoticesFragment notices, int tab) {
        ViewPager pager = notices.getView().findViewById(R.id.pager_notice);
        // Selects the tab, gets that tab's page from the adapter and returns its list, or null
        // while the page has no view yet.
        pager.setCurrentItem(tab);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        pager.getAdapter().finishUpdate(pager);
        return page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.listview_notice);
    }

    private static Object attachmentMark(ListView list, int row) {
        // Index 2 of the compound drawables is the right-hand one.
        return ((TextView) list.getChildAt(row).findViewById(R.id.txt_notice)).getCompoundDrawables()[2];
    }

    private static NoticeFragment openNotice(MainActivity main, int tab, int row) {
        NoticesFragment notices = openNotices(main);
        ListView list = noticeList(notices, tab);
        // Waits until the wanted row is laid out before tapping it.
        waitFor("the list rows", () -> list.getChildCount() > row);
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        return waitForFragment(main, NoticeFragment.class);
    }

    /**
     * Binds a new row to item a, whose image loads, binds that row at once to item b, whose image is missing,
     * and returns the row's image view once a's image has come.
     */
    private static ImageView reboundImage(AbsListView list, int a, int b, int imageId) {
        // This first binding serves only to see when item a's image has arrived. A second,
        // separate row is bound to a and at once rebound to b, and settle lets any late work for a
        // finish before that row's image is read.
        ImageView loaded = list.getAdapter().getView(a, null, list).findViewById(imageId);
        View row = list.getAdapter().getView(a, null, list);
        list.getAdapter().getView(b, row, list);
        waitFor("the first item's image", () -> hasImage(loaded));
        settle();
        return row.findViewById(imageId);
    }

    /** Sends the app to the background, where the action runs and its reply comes, and brings the app back. */
    private static void inTheBackground(MainActivity main, Runnable action) {
        // The activity's Robolectric controller is read from its shadow to drive its lifecycle:
        // pause, stop and save state, run the action and settle, then restart and resume.
        ActivityController<MainActivity> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        controller.pause().stop().saveInstanceState(new Bundle());
        action.run();
        settle();
        controller.restart().resume();
    }

    private static FragmentManager sections(MainActivity main) {
        // The sections live in the main fragment's child fragment manager.
        return findFragment(main, MainFragment.class).getChildFragmentManager();
    }

    /** Goes back from the current section at once, before any reply that is on its way is handled. */
    private static void leave(MainActivity main) {
        // Running the sections' pending transactions makes the back step take effect before any
        // queued reply is handled.
        main.onBackPressed();
        sections(main).executePendingTransactions();
    }

    private static ListView showNoticeList(MainActivity main, NoticeListFragment page) {
        // commitNow puts the page in place at once, and idling the looper lets it bind its list.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_container, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return page.getView().findViewById(R.id.listview_notice);
    }
}
