/*
 * Drives the app's shop, product, cart, checkout, payment and order-record screens under
 * Robolectric against the test server, checking what each page shows and what the server's cart
 * holds afterwards. Helpers log in, open the celebrate section, wait for both shop pages, then
 * find rows by item name to tap or read them. Server state is prepared directly with callAs, as
 * the resident or another member. Several tests put a local HttpServer proxy between app and
 * server, named by the longbeach.server system property, to hold, fail or edit chosen replies
 * while pages are left, re-created or sent to the background. mMain holds the current main screen
 * and mGate the proxy that stopGate shuts down after every test.
 */
package com.raltavik.celebrate.longbeach;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltavik.celebrate.longbeach.objects.CartItem;
import com.raltavik.celebrate.longbeach.objects.Product;
import com.raltavik.celebrate.longbeach.objects.ProductCategory;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.PayCompletedDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.AsiapayFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.OrderRecordFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.OrderRecordsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.ProductFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.ProductsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.ShoppingContainerFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.AccountFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.ShoppingFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.bookingFragments.CoursesFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.infoAndNewsFragments.InformationFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.shoppingFragments.ShopFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.shoppingFragments.CheckoutFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.shoppingFragments.ShoppingCartFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shopping, cart, checkout and orders. */
public class ShoppingTest extends AppTestBase {

    /**
     * Main screen of the latest login, set by login() or loginWithController(); the helpers look
     * fragments up in it.
     */
    private MainActivity mMain;

    /**
     * Every test that needs a screen starts here or in loginWithController, so mMain always refers
     * to a fresh main activity.
     */
    private void login() {
        mMain = loginToMain("resident", "resident123");
    }

    /**
     * Logs in, opens the celebrate tab and returns the shopping page once both shop tabs have
     * loaded.
     */
    private ShoppingFragment openShopping() {
        login();
        openSection(mMain, R.id.navigation_celebrate);
        return waitForShops();
    }

    /**
     * Ready only when both the EXCLUSIVE and the JLL page report loaded and waiting() is false, so
     * later taps never land on a half-built grid.
     */
    private ShoppingFragment waitForShops() {
        ShoppingFragment shopping = waitForFragment(mMain, ShoppingFragment.class);
        waitFor("both shops loaded", () -> loaded(shop("EXCLUSIVE")) && loaded(shop("JLL")) && !waiting());
        return shopping;
    }

    /**
     * A shop counts as loaded when it is attached, its grid has an adapter holding at least one
     * Product, and the slider in the grid's first row is visible.
     */
    private static boolean loaded(ShopFragment shop) {
        return shop != null && grid(shop).getAdapter() != null && products(grid(shop)) > 0
                && row(grid(shop), 0).findViewById(R.id.pager_shop_slider).getVisibility() == View.VISIBLE;
    }

    /**
     * Scans the shopping page's child fragments for the added ShopFragment with a view whose
     * ArgumentOfferName argument equals the name; returns null while that page is not yet built or
     * is detached.
     */
    private ShopFragment shop(String name) {
        for (Fragment page : findFragment(mMain, ShoppingFragment.class).getChildFragmentManager().getFragments()) {
            if (page instanceof ShopFragment && page.isAdded() && page.getView() != null
                    && name.equals(page.getArguments().getString("ArgumentOfferName"))) {
                return (ShopFragment) page;
            }
        }
        return null;
    }

    /**
     * The grid mixes a header row (holding the slider and categories) with product rows, so
     * callers must not assume every position is a Product.
     */
    private static AdapterView<?> grid(ShopFragment shop) {
        return shop.getView().findViewById(R.id.list_shop_products);
    }

    /**
     * Counts only Product items, so header rows are not counted; 0 means no products have arrived
     * yet.
     */
    private static int products(AdapterView<?> grid) {
        int count = 0;
        for (int i = 0; i < grid.getCount(); i++) {
            count += grid.getItemAtPosition(i) instanceof Product ? 1 : 0;
        }
        return count;
    }

    /** Position of the product, cart item or category of that name, or -1. */
    private static int position(AdapterView<?> view, String name) {
        // Returns the first match in adapter order; items of any other type compare against null
        // and never match, so a header row is skipped.
        for (int i = 0; i < view.getCount(); i++) {
            Object item = view.getItemAtPosition(i);
            if (name.equals(item instanceof Product ? ((Product) item).name : item instanceof CartItem ? ((CartItem) item).name
                    : item instanceof ProductCategory ? ((ProductCategory) item).name : null)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a fresh row view with no convertView, bound to the adapter's current data rather than
     * the one on screen, so reads reflect the latest data even if the list has not been laid out.
     */
    private static View row(AdapterView<?> view, int position) {
        return view.getAdapter().getView(position, null, view);
    }

    /**
     * The last position; in the cart and checkout lists this is the totals footer, e.g. position 3
     * of the four-row cart.
     */
    private static View footer(ListView list) {
        return row(list, list.getCount() - 1);
    }

    /**
     * Fails the test with "<name> listed" when the name is absent, instead of clicking position
     * -1.
     */
    private static void tap(AdapterView<?> view, String name) {
        int position = position(view, name);
        assertTrue(name + " listed", position >= 0);
        view.performItemClick(row(view, position), position, view.getItemIdAtPosition(position));
    }

    /**
     * Waits for the product page itself and then for waiting() to clear, since the page's own
     * fetch runs after it is shown.
     */
    private View openProduct(String shop, String name) {
        openShopping();
        tap(grid(shop(shop)), name);
        ProductFragment product = waitForFragment(mMain, ProductFragment.class);
        waitFor("product shown", () -> !waiting());
        return product.getView();
    }

    /** Fills the member's cart (product id, count, ...) and opens it from the shops' cart menu. */
    private ListView openCart(int... productCounts) {
        // Arguments come in pairs of product id and count, so the array must hold an even number
        // of values; e.g. (1, 1, 5, 2) adds one of product 1 and two of product 5.
        for (int i = 0; i < productCounts.length; i += 2) {
            callAs("resident", "addProductToCart", "product_id", productCounts[i], "count", productCounts[i + 1]);
        }
        // Opens the cart through the shopping page's menu item, the same path as the toolbar icon.
        openShopping().onOptionsItemSelected(new RoboMenuItem(R.id.menu_cart));
        return waitForCart(-1);
    }

    /** Waits for the cart page to show its reply (with that many list rows, unless -1). */
    private ListView waitForCart(int rows) {
        // With -1 the wait ends once the list holds more than two rows, i.e. at least one row
        // besides the coupon header and the total footer.
        waitForFragment(mMain, ShoppingCartFragment.class);
        waitFor("cart loaded", () -> findFragment(mMain, ShoppingCartFragment.class) != null && !waiting()
                && (rows < 0 ? cartList().getCount() > 2 : cartList().getCount() == rows));
        return cartList();
    }

    private ListView cartList() {
        return findFragment(mMain, ShoppingCartFragment.class).getView().findViewById(R.id.list_shopping_cart_item);
    }

    /**
     * Fills the cart like openCart, presses check out and returns the checkout page once its list
     * has more than a header and a footer.
     */
    private CheckoutFragment openCheckout(int... productCounts) {
        openCart(productCounts);
        findFragment(mMain, ShoppingCartFragment.class).getView().findViewById(R.id.btn_check_out).performClick();
        // The delivery-terms alert only appears below the delivery minimum; accepting it continues
        // to checkout, and without an alert checkout opens directly.
        if (shown(AlertDialog.class) != null) {
            shown(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        CheckoutFragment checkout = waitForFragment(mMain, CheckoutFragment.class);
        waitFor("checkout loaded", () -> !waiting() && checkoutList(checkout).getCount() > 2);
        return checkout;
    }

    private static ListView checkoutList(CheckoutFragment checkout) {
        return checkout.getView().findViewById(R.id.list_check_out);
    }

    /**
     * Formats through the app's own price string so the assertions match whatever the format
     * resource produces.
     */
    private static String price(float amount) {
        return string(R.string.format_product_price, amount);
    }

    /**
     * Walks every dialog Robolectric has seen shown; the loop keeps overwriting, so the last one
     * of the type that is still showing wins, and null means none is open.
     */
    private static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            found = type.isInstance(dialog) && dialog.isShowing() ? type.cast(dialog) : found;
        }
        return found;
    }

    private static String alertText() {
        AlertDialog alert = shown(AlertDialog.class);
        // Reads the standard android message view of the latest open AlertDialog; null when no
        // alert is showing.
        return alert == null ? null : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    // ---- the member's cart, changed from another device ----

    /** The member orders count of a product for self pick-up, unpaid: returns the payment's order reference. */
    private String buy(String user, int productId, int count) {
        // Server-side only: adds to the user's cart, asks the server for the total, then checks
        // out for self pick-up (is_delivery 0) with exactly that amount so the server accepts it.
        callAs(user, "addProductToCart", "product_id", productId, "count", count);
        // The amount sent next must match this total, so it is read from confirmCartCheckout
        // rather than computed here.
        float total = callAs(user, "confirmCartCheckout", "coupon_code", "").getAsJsonObject("data").get("total").getAsFloat();
        JsonObject payment = callAs(user, "cartCheckout", "coupon_code", "", "amount", total, "is_delivery", 0, "method", "asia_pay")
                .getAsJsonObject("data");
        // Joins transaction_id and verify with a dash; payByDatafeed takes this string, the same
        // as the payment page's OrdRef argument.
        return payment.get("transaction_id").getAsString() + "-" + payment.get("verify").getAsString();
    }

    /**
     * The server's preview of the user's cart; its items array and total are what the tests
     * compare against.
     */
    private JsonObject cartOf(String user) {
        return callAs(user, "previewCartCheckout", "coupon_code", "").getAsJsonObject("data");
    }

    /**
     * Tab titles are read from the adapter on each call, so switching DisplayLanguage to sc
     * changes the second title without rebuilding the page; each shop's banner slider holds one
     * page.
     */
    @Test
    public void openShoppingShowsTwoShopTabsWithBanners() {
        login();
        preferences().edit().putString("DisplayLanguage", "tc").apply();
        openSection(mMain, R.id.navigation_celebrate);
        ViewPager tabs = waitForShops().getView().findViewById(R.id.pager_booking);

        assertEquals("專享優惠", tabs.getAdapter().getPageTitle(0));
        assertEquals("慶祝優惠", tabs.getAdapter().getPageTitle(1));
        preferences().edit().putString("DisplayLanguage", "sc").apply();
        assertEquals("庆祝优惠", tabs.getAdapter().getPageTitle(1));
        for (String shop : new String[] {"EXCLUSIVE", "JLL"}) {
            assertEquals(1, ((ViewPager) row(grid(shop(shop)), 0).findViewById(R.id.pager_shop_slider)).getAdapter().getCount());
        }
    }

    /**
     * Only JLL's getCategories fails; the test asserts the network-error snackbar and that
     * waiting() ends false once the held EXCLUSIVE reply is let through.
     */
    @Test
    public void failedOfferLoadClosesWaitDialog() throws Exception {
        login();
        // Lets the main screen's own requests finish before the proxy is put in place, so none of
        // them are caught by it.
        waitFor("main screen settled", () -> !waiting());
        // Between app and server: the EXCLUSIVE offer waits for the pages' products; JLL's fails (503).
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the cached pool lets the held request wait
        // without blocking the others.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.createContext("/api/app/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = new byte[0];
            // Every request except a getCategories without EXCLUSIVE in its body is forwarded;
            // JLL's category request keeps the empty reply.
            if (!path.endsWith("getCategories") || body.contains("EXCLUSIVE")) {
                try {
                    // Only EXCLUSIVE's getCategories waits, for up to 15 seconds; await with 0
                    // returns at once, so other forwarded calls pass straight through.
                    release.await(path.endsWith("getCategories") ? 15 : 0, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // Forwards to the real server through the base class's post, dropping the leading
                // slash so the path is relative to the server root.
                reply = post(path.substring(1), "application/json", body).text.getBytes(StandardCharsets.UTF_8);
            }
            // An empty reply becomes a 503 with length -1, which in com.sun.net.httpserver means
            // no body is sent.
            exchange.sendResponseHeaders(reply.length > 0 ? 200 : 503, reply.length > 0 ? reply.length : -1);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        gate.start();
        try {
            // Points the app at the proxy; requests sent after this line go through the gate.
            System.setProperty("longbeach.server", "http://127.0.0.1:" + gate.getAddress().getPort() + "/");
            openSection(mMain, R.id.navigation_celebrate);
            waitForFragment(mMain, ShoppingFragment.class);
            // Products arrive while EXCLUSIVE's categories are still held, so the error seen next
            // can only come from JLL's failed call or the released reply.
            waitFor("products", () -> shop("JLL") != null && products(grid(shop("JLL"))) > 0
                    && shop("EXCLUSIVE") != null && products(grid(shop("EXCLUSIVE"))) > 0);
            release.countDown();
            assertEquals(string(R.string.error_network_error), waitForSnackbar(mMain));
            assertFalse(waiting());
        } finally {
            // Stops the proxy even when an assertion fails, so the port is released.
            gate.stop(0);
        }
    }

    /**
     * Reached from the news page's celebrate button rather than the bottom bar; the JLL grid shows
     * three products, the diffuser with 399 original, 299 sale and the new mark, the candle set
     * without it.
     */
    @Test
    public void shopFromNewsListsProductsWithPricesAndNewMark() {
        login();
        openSection(mMain, R.id.navigation_news_and_info);
        waitForFragment(mMain, InformationFragment.class).getView().findViewById(R.id.btn_celebrate).performClick();
        waitForShops();

        AdapterView<?> grid = grid(shop("JLL"));
        assertEquals(3, products(grid));
        View diffuser = row(grid, position(grid, "Aroma Diffuser"));
        assertEquals(price(399f), text(diffuser, R.id.txt_ori_price));
        assertEquals(price(299f), text(diffuser, R.id.txt_sale_price));
        assertEquals(View.VISIBLE, diffuser.findViewById(R.id.img_is_new_flag).getVisibility());
        assertEquals(View.GONE, row(grid, position(grid, "Scented Candle Set")).findViewById(R.id.img_is_new_flag).getVisibility());
    }

    /**
     * The EXCLUSIVE header lists two categories; tapping Wellness swaps the grid to that category,
     * which holds only Spa Day Pass.
     */
    @Test
    public void tappingCategoryShowsItsProducts() {
        openShopping();
        AdapterView<?> grid = grid(shop("EXCLUSIVE"));
        AdapterView<?> categories = row(grid, 0).findViewById(R.id.list_shop_categories);
        assertEquals(2, categories.getCount());
        assertEquals("Wellness", text(row(categories, 1), R.id.txt_shop_category));

        tap(categories, "Wellness");
        // Reads the same grid object as before the tap, so the wait relies on the adapter being
        // replaced or updated in place.
        waitFor("category products", () -> !waiting() && products(grid) == 1);
        assertTrue(position(grid, "Spa Day Pass") >= 0);
    }

    /**
     * Checks the voucher page's 688 and 488 prices, stock 20, buy-max 2 shown, the undeliverable
     * note hidden, description and a one-picture slider.
     */
    @Test
    public void productPageShowsSliderPricesStockLimitAndDescription() {
        View page = openProduct("EXCLUSIVE", "Dim Sum Brunch Voucher");

        assertEquals(price(688f), text(page, R.id.txt_product_ori_price));
        assertEquals(price(488f), text(page, R.id.txt_product_sale_price));
        assertEquals(string(R.string.format_product_stock, 20), text(page, R.id.txt_product_stock));
        assertEquals(View.VISIBLE, page.findViewById(R.id.buy_max_container).getVisibility());
        assertEquals("2", text(page, R.id.txt_product_buy_max));
        assertEquals(View.GONE, page.findViewById(R.id.txt_undeliverable).getVisibility());
        assertTrue(text(page, R.id.txt_product_description).startsWith("Brunch for two"));
        assertEquals(1, ((ViewPager) page.findViewById(R.id.pager_product_slider)).getAdapter().getCount());
    }

    /**
     * The plus and minus buttons disable at the limits; the count ends at 2, the buy max shown on
     * the page, and the server cart then holds 2.
     */
    @Test
    public void addToCartWithinPurchaseLimit() {
        View page = openProduct("EXCLUSIVE", "Dim Sum Brunch Voucher");
        View minus = page.findViewById(R.id.btn_product_item_minus);
        View plus = page.findViewById(R.id.btn_product_item_plus);

        assertFalse(minus.isEnabled());
        plus.performClick();
        plus.performClick();
        assertFalse(plus.isEnabled());
        minus.performClick();
        assertFalse(minus.isEnabled());
        plus.performClick();
        assertEquals("2", text(page, R.id.txt_product_item_count));
        page.findViewById(R.id.btn_add_to_cart).performClick();

        waitFor("added dialog", () -> alertText() != null);
        assertEquals(string(R.string.dialog_add_to_cart_success, "Dim Sum Brunch Voucher"), alertText());
        assertEquals(2, cartOf("resident").getAsJsonArray("items").get(0).getAsJsonObject().get("count").getAsInt());
    }

    /**
     * The cake's buy-max box is hidden and the count stops at 5 even after six clicks; Spa Day
     * Pass starts at 0, and adding 0 starts no request and shows no alert.
     */
    @Test
    public void quantityStaysWithinStockAndOutOfStockSendsNothing() {
        View page = openProduct("JLL", "Birthday Cake (2 lb)");
        assertEquals(View.VISIBLE, page.findViewById(R.id.txt_undeliverable).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.buy_max_container).getVisibility());
        View plus = page.findViewById(R.id.btn_product_item_plus);
        for (int i = 0; i < 6; i++) {
            plus.performClick();
        }
        assertEquals("5", text(page, R.id.txt_product_item_count));
        assertFalse(plus.isEnabled());
        page.findViewById(R.id.btn_product_item_minus).performClick();
        assertTrue(plus.isEnabled());

        mMain.onBackPressed();
        waitForShops();
        tap(grid(shop("EXCLUSIVE")), "Spa Day Pass");
        waitFor("spa page", () -> findFragment(mMain, ProductFragment.class) != null && !waiting());
        View spa = findFragment(mMain, ProductFragment.class).getView();
        assertEquals("0", text(spa, R.id.txt_product_item_count));
        spa.findViewById(R.id.btn_add_to_cart).performClick();
        // Checked at once, with no wait, because no request should have been started at all.
        assertFalse(waiting());
        assertNull(alertText());
    }

    /**
     * One diffuser at 299 gives four rows: coupon header, item, a 30 delivery-fee row and the
     * total; the total footer shows 299 without the fee.
     */
    @Test
    public void cartShowsItemsDeliveryFeeAndTotal() {
        ListView list = openCart(3, 1);

        assertEquals(4, list.getCount()); // coupon header, item, delivery fee, total footer
        View item = row(list, 1);
        assertEquals("Aroma Diffuser", text(item, R.id.txt_product_name));
        assertEquals(string(R.string.format_cart_product_count, 1), text(item, R.id.txt_product_count));
        assertEquals(price(299f), text(item, R.id.txt_product_cost));
        assertEquals(price(30f), text(row(list, 2), R.id.txt_undeliverable));
        assertEquals(price(299f), text(footer(list), R.id.txt_cart_total));
    }

    /**
     * The server upper-cases the code and the footer shows a 50 discount; an unknown code sent
     * with the keyboard's Done shows the server's message, clears the field and hides the discount
     * again.
     */
    @Test
    public void couponShowsServerDiscountOrServerError() {
        // Header and footer views are built once here and read again after the replies, so the
        // page must update these same row objects.
        ListView list = openCart(1, 1);
        View header = row(list, 0);
        View footer = footer(list);
        EditText coupon = header.findViewById(R.id.field_coupon);

        coupon.setText("welcome50");
        header.findViewById(R.id.btn_coupon_enter).performClick();
        waitFor("discount", () -> !waiting() && footer.findViewById(R.id.coupon_discount_container).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.format_cart_coupon, "WELCOME50"), text(footer, R.id.txt_coupon_code));
        assertEquals(string(R.string.format_cart_coupon_discount, 50f), text(footer, R.id.txt_coupon_discount));

        coupon.setText("NOSUCHCODE");
        coupon.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("The coupon code is not valid", waitForSnackbar(mMain));
        assertEquals("", coupon.getText().toString());
        assertEquals(View.GONE, footer.findViewById(R.id.coupon_discount_container).getVisibility());
    }

    /**
     * Removal needs the confirmation alert; the list drops from 4 rows (header, two items, footer)
     * to 3 after the reload.
     */
    @Test
    public void removingItemReloadsCartWithoutIt() {
        ListView list = openCart(1, 1, 5, 2);
        assertEquals(4, list.getCount());

        row(list, position(list, "Scented Candle Set")).findViewById(R.id.btn_remove_product).performClick();
        shown(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("cart reloaded", () -> !waiting() && list.getCount() == 3);
        assertEquals(-1, position(list, "Scented Candle Set"));
        assertTrue(position(list, "Dim Sum Brunch Voucher") > 0);
    }

    /**
     * The neighbour buys and pays for one cake after the resident put five in the cart, leaving
     * too little stock.
     */
    @Test
    public void stockShortageAlertNamesEachShortItemOnce() {
        callAs("resident", "addProductToCart", "product_id", 4, "count", 5);
        payByDatafeed(buy("neighbour", 4, 1));
        // Opening the cart shows the shortage alert with the cake's name and leaves the cake out
        // of the list.
        ListView list = openCart(1, 1);
        String shortage = string(R.string.error_stock_not_enough, "Birthday Cake (2 lb)");
        assertEquals(shortage, alertText());
        assertEquals(-1, position(list, "Birthday Cake (2 lb)"));
        shown(AlertDialog.class).dismiss();

        // Pressing coupon enter with an empty field reloads the cart, and the alert text is again
        // the single-name message, not a repeated list.
        row(list, 0).findViewById(R.id.btn_coupon_enter).performClick();
        waitFor("cart reloaded", () -> !waiting() && alertText() != null);
        assertEquals(shortage, alertText());
    }

    /**
     * Aroma Diffuser alone (299) is below the 300 minimum with a 30 fee, so check out first shows
     * the delivery terms; adding product 5 lifts the cart above the minimum and check out opens
     * directly.
     */
    @Test
    public void checkOutShowsDeliveryTermsOnlyBelowMinimum() {
        openCart(3, 1);
        findFragment(mMain, ShoppingCartFragment.class).getView().findViewById(R.id.btn_check_out).performClick();
        assertEquals(string(R.string.txt_delivery_terms, 300f, 30f), alertText());
        assertNull(findFragment(mMain, CheckoutFragment.class));
        shown(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFragment(mMain, CheckoutFragment.class);
        waitFor("checkout loaded", () -> !waiting());

        // Added on the server while checkout is open, so the cart reloads on Back and
        // waitForCart(4) sees header, two items and footer.
        callAs("resident", "addProductToCart", "product_id", 5, "count", 1);
        mMain.onBackPressed();
        waitForCart(4);
        findFragment(mMain, ShoppingCartFragment.class).getView().findViewById(R.id.btn_check_out).performClick();
        assertNull(shown(AlertDialog.class));
        assertNotNull(waitForFragment(mMain, CheckoutFragment.class));
    }

    /**
     * Delivery is the default, so the total is 299 plus the 30 fee, 329; choosing self pick-up
     * hides the fee and drops the total to 299.
     */
    @Test
    public void checkoutOffersSelfPickOrDeliveryWithTotals() {
        CheckoutFragment checkout = openCheckout(3, 1);
        assertEquals("Aroma Diffuser", text(row(checkoutList(checkout), 1), R.id.txt_product_name));
        View footer = footer(checkoutList(checkout));
        assertTrue(((RadioButton) footer.findViewById(R.id.radio_delivery)).isChecked());
        assertEquals(View.VISIBLE, footer.findViewById(R.id.delivery_fee_container).getVisibility());
        assertEquals(price(329f), text(footer, R.id.txt_checkout_total_cost));
        assertEquals("Flat A, 12/F, Tower 1, Seaview Gardens", text(footer, R.id.field_checkout_transport_delivery_address));
        // The saved address stays read-only until the change-address button enables the field.
        assertFalse(footer.findViewById(R.id.field_checkout_transport_delivery_address).isEnabled());
        footer.findViewById(R.id.btn_change_address).performClick();
        assertTrue(footer.findViewById(R.id.field_checkout_transport_delivery_address).isEnabled());

        footer.findViewById(R.id.radio_self_pick).performClick();
        assertFalse(((RadioButton) footer.findViewById(R.id.radio_delivery)).isChecked());
        assertEquals(View.GONE, footer.findViewById(R.id.delivery_fee_container).getVisibility());
        assertEquals(price(299f), text(footer, R.id.txt_checkout_total_cost));
    }

    /**
     * The cake can't be delivered, so delivery is disabled, self pick-up is preselected and the
     * total is 320 with no fee.
     */
    @Test
    public void undeliverableCartIsSelfPickOnly() {
        View footer = footer(checkoutList(openCheckout(4, 1)));
        assertEquals(View.VISIBLE, footer.findViewById(R.id.txt_cart_cannot_be_deliverable).getVisibility());
        assertFalse(footer.findViewById(R.id.radio_delivery).isEnabled());
        assertTrue(((RadioButton) footer.findViewById(R.id.radio_self_pick)).isChecked());
        assertEquals(price(320f), text(footer, R.id.txt_checkout_total_cost));
    }

    /**
     * Each empty field stops payment with its own snackbar, and no payment page is opened.
     */
    @Test
    public void deliveryRefusesEmptyAddressOrRecipient() {
        CheckoutFragment checkout = openCheckout(1, 1);
        View footer = footer(checkoutList(checkout));
        footer.findViewById(R.id.btn_change_address).performClick();
        EditText address = footer.findViewById(R.id.field_checkout_transport_delivery_address);
        View pay = checkout.getView().findViewById(R.id.btn_pay);

        address.setText("");
        pay.performClick();
        assertEquals(string(R.string.error_address_empty), waitForSnackbar(mMain));
        address.setText("Flat A, 12/F, Tower 1");
        ((EditText) footer.findViewById(R.id.field_checkout_transport_recipient)).setText("");
        pay.performClick();
        // Waits on the snackbar's text, since the earlier address snackbar may still be showing.
        waitFor("recipient error", () -> string(R.string.error_recipient_empty).equals(snackbarText(mMain)));
        assertFalse(waiting());
        assertNull(findFragment(mMain, AsiapayFragment.class));
    }

    /**
     * Self pick-up of the 488 voucher passes 488 as Amount; the server is told the order is paid
     * before the page reaches the app's success URL, so the list then shows one paid order and an
     * empty cart.
     */
    @Test
    public void payingOpensAsiaPayThenCompletedDialogAndPaidOrder() {
        CheckoutFragment checkout = openCheckout(1, 1);
        footer(checkoutList(checkout)).findViewById(R.id.radio_self_pick).performClick();
        checkout.getView().findViewById(R.id.btn_pay).performClick();

        AsiapayFragment asiapay = waitForFragment(mMain, AsiapayFragment.class);
        assertEquals(488f, asiapay.getArguments().getFloat("Amount"), 0.001f);
        payByDatafeed(asiapay.getArguments().getString("OrdRef"));
        // hand feeds the page the app's own success URL, the signal that leads to the completed
        // dialog.
        hand(asiapay, "thelongbeach://asiapay/success");

        waitForFragment(mMain, PayCompletedDialog.class).getView().findViewById(R.id.btn_go_to_records).performClick();
        ListView orders = waitForFragment(mMain, OrderRecordsFragment.class).getView().findViewById(R.id.list_orders);
        waitFor("orders", () -> !waiting() && orders.getCount() == 1);
        assertEquals("paid", text(row(orders, 0), R.id.txt_order_status));
        assertEquals(0, cartOf("resident").getAsJsonArray("items").size());
    }

    /**
     * The failure URL must leave the server cart equal, as a whole JSON object, to what it was
     * before paying.
     */
    @Test
    public void unpaidPaymentLeavesTheCartAsItWas() {
        CheckoutFragment checkout = openCheckout(1, 1, 5, 2);
        JsonObject cart = cartOf("resident");
        checkout.getView().findViewById(R.id.btn_pay).performClick();
        hand(waitForFragment(mMain, AsiapayFragment.class), "thelongbeach://asiapay/failure");
        assertEquals(cart, cartOf("resident"));
    }

    /**
     * An unpaid self pick-up order made by buy appears as pending, with the pick-up place and a
     * date formatted to the second; opening it shows two diffusers totalling 598 with self pick-up
     * checked.
     */
    @Test
    public void orderHistoryFromAccountListsOrdersAndOpensOne() {
        buy("resident", 3, 2);
        login();
        openSection(mMain, R.id.navigation_account);
        waitForFragment(mMain, AccountFragment.class).getView().findViewById(R.id.btn_purchase_records).performClick();
        ListView orders = waitForFragment(mMain, OrderRecordsFragment.class).getView().findViewById(R.id.list_orders);
        waitFor("orders", () -> !waiting() && orders.getCount() == 1);
        View row = row(orders, 0);
        assertEquals(string(R.string.txt_order_transport_self_pick), text(row, R.id.txt_order_transport));
        assertEquals("Clubhouse reception, G/F, Seaview Gardens", text(row, R.id.txt_order_address));
        assertEquals("pending", text(row, R.id.txt_order_status));
        assertTrue(text(row, R.id.txt_order_date).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        orders.performItemClick(row, 0, orders.getItemIdAtPosition(0));
        ListView items = waitForFragment(mMain, OrderRecordFragment.class).getView().findViewById(R.id.list_check_out);
        assertEquals("Aroma Diffuser", text(row(items, 1), R.id.txt_product_name));
        assertEquals(string(R.string.format_cart_product_count, 2), text(row(items, 1), R.id.txt_product_count));
        assertEquals(price(598f), text(footer(items), R.id.txt_checkout_total_cost));
        assertTrue(((RadioButton) footer(items).findViewById(R.id.radio_self_pick)).isChecked());
    }

    // ---- pages left, re-created or sent to the background while a reply is on its way ----

    private HttpServer mGate;

    /**
     * Shuts down the proxy of a gate test after it ends; tests without a gate leave mGate null.
     */
    @After
    public void stopGate() {
        if (mGate != null) {
            mGate.stop(0);
        }
    }

    /**
     * Puts a proxy between app and server: the replies of the endpoints (a pattern) wait for the latch unless
     * it is null, and pass through the edit.
     */
    private void gate(String endpoints, CountDownLatch hold, Consumer<JsonObject> edit) throws IOException {
        // Stored in mGate so stopGate can shut it down; only one gate per test is expected, as a
        // second call would replace the field.
        mGate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mGate.setExecutor(Executors.newCachedThreadPool());
        // Every request is forwarded first, so the server acts on it even while its reply is being
        // held.
        mGate.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            String text = post(path, "application/json", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).text;
            // The pattern sits inside a group, so "a|b" matches either endpoint in full; other
            // paths pass through unchanged.
            if (path.matches("api/app/(" + endpoints + ")")) {
                try {
                    if (hold != null) {
                        // Waits at most 15 seconds, so a test that never counts down still gets
                        // its reply.
                        hold.await(15, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // The edit changes the parsed reply in place before it is sent back, always as
                // status 200.
                JsonObject reply = new JsonParser().parse(text).getAsJsonObject();
                edit.accept(reply);
                text = reply.toString();
            }
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mGate.start();
        System.setProperty("longbeach.server", "http://127.0.0.1:" + mGate.getAddress().getPort() + "/");
    }

    /** Logs in as login() does, keeping the main screen's controller to send the app to the background. */
    private ActivityController<MainActivity> loginWithController() {
        // Builds the activity from the splash login intent and runs it up to resumed, keeping the
        // controller so the test can pause, stop or destroy it later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                startFromSplash("resident", "resident123", MainActivity.class)).setup();
        mMain = controller.get();
        // CoursesFragment is the first page the main screen shows, so its presence and a clear
        // waiting() mark the login as settled.
        waitFor("the booking pages", () -> !waiting() && findFragment(mMain, CoursesFragment.class) != null);
        return controller;
    }

    /** Puts in the page's place a copy re-created from its saved state, as after a rotation; Back returns to the page. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T recreated(T page) {
        // saveFragmentInstanceState needs the page to be added to this manager, so callers pass a
        // page that is on screen.
        FragmentManager manager = mMain.getSupportFragmentManager();
        T copy = (T) Fragment.instantiate(mMain, page.getClass().getName(), page.getArguments());
        // The copy starts from the page's saved state, just as the system restores a fragment
        // after a configuration change.
        copy.setInitialSavedState(manager.saveFragmentInstanceState(page));
        // Added to the back stack, so the next Back removes the copy and brings the original page
        // back.
        manager.beginTransaction().replace(R.id.main_activity_container, copy).addToBackStack(null).commit();
        // Runs the transaction now so the copy's view exists when it is returned.
        manager.executePendingTransactions();
        return copy;
    }

    /** Opens the category page (no screen opens it yet) with the shop's products of those names. */
    private ProductsFragment openCategory(AdapterView<?> shop, String... names) {
        // The category exists only here, with products copied by name from the shop grid in the
        // given order.
        ProductCategory category = new ProductCategory();
        category.name = "Home";
        category.products = new ArrayList<>();
        for (String name : names) {
            category.products.add((Product) shop.getItemAtPosition(position(shop, name)));
        }
        ProductsFragment page = ProductsFragment.newInstance(mMain.getSupportFragmentManager(), R.id.main_activity_container, true, category);
        // Makes the new page's view available at once to callers that read its grid.
        mMain.getSupportFragmentManager().executePendingTransactions();
        return page;
    }

    /** Presses Back and carries it out before any reply that is on its way. */
    private void back() {
        mMain.onBackPressed();
        // Executing the pop at once means the page is gone before the main looper delivers any
        // pending reply, which is the case these tests cover.
        mMain.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * A URL on the server's own address whose path ends in asiapay/success is not taken over by
     * the app; after idling the looper no completed dialog appears and the payment page stays.
     */
    @Test
    public void paymentPageEndsOnlyAtTheAppsOwnSuccessUrl() {
        CheckoutFragment checkout = openCheckout(1, 1);
        checkout.getView().findViewById(R.id.btn_pay).performClick();
        AsiapayFragment asiapay = waitForFragment(mMain, AsiapayFragment.class);
        WebView web = asiapay.getView().findViewById(R.id.webview_asiapay);

        // a page of the payment service whose path ends in "success"
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, mServer.getBaseUrl() + "asiapay/success"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(findFragment(mMain, PayCompletedDialog.class));
        assertNotNull(findFragment(mMain, AsiapayFragment.class));
    }

    /**
     * The order's reply arrives while the app is stopped, yet the order page opens after it
     * resumes; after leaving the list with back() before the reply, no order page opens.
     */
    @Test
    public void orderOpensWhenTheAppComesBackButNotAfterTheListIsLeft() {
        buy("resident", 3, 2);
        ActivityController<MainActivity> main = loginWithController();
        openSection(mMain, R.id.navigation_account);
        waitForFragment(mMain, AccountFragment.class).getView().findViewById(R.id.btn_purchase_records).performClick();
        ListView orders = waitForFragment(mMain, OrderRecordsFragment.class).getView().findViewById(R.id.list_orders);
        waitFor("orders", () -> !waiting() && orders.getCount() == 1);

        orders.performItemClick(row(orders, 0), 0, 0);
        // Saves state before stop, as the system does when the app goes to the background.
        main.pause().saveInstanceState(new Bundle()).stop();
        waitFor("the order's reply", () -> !waiting());
        main.start().resume();
        waitForFragment(mMain, OrderRecordFragment.class);

        mMain.onBackPressed();
        ListView again = waitForFragment(mMain, OrderRecordsFragment.class).getView().findViewById(R.id.list_orders);
        waitFor("orders", () -> !waiting() && again.getCount() == 1);
        again.performItemClick(row(again, 0), 0, 0);
        back();
        waitFor("the order's reply", () -> !waiting());
        assertNull(findFragment(mMain, OrderRecordFragment.class));
    }

    /**
     * Leaving before the add-to-cart reply means no alert appears later; the re-created copy
     * fetches its product again, and after Back the original page stays, not a page opened by the
     * late reply.
     */
    @Test
    public void productPageLeftBeforeItsReplyStaysClosed() {
        View page = openProduct("EXCLUSIVE", "Dim Sum Brunch Voucher");
        page.findViewById(R.id.btn_add_to_cart).performClick();
        back();
        waitFor("the cart's reply", () -> !waiting());
        assertNull(alertText());

        tap(grid(shop("EXCLUSIVE")), "Dim Sum Brunch Voucher");
        ProductFragment product = waitForFragment(mMain, ProductFragment.class);
        waitFor("product shown", () -> !waiting());
        recreated(product); // fetches its product again
        back();
        waitFor("the product's reply", () -> !waiting());
        assertEquals(product, findFragment(mMain, ProductFragment.class));
    }

    /**
     * The re-created category page still lists its two products, since they came from the saved
     * state; leaving before the product's reply opens no product page.
     */
    @Test
    public void categoryPageKeepsItsProductsWhenRecreatedAndLeavesQuietly() {
        openShopping();
        ProductsFragment page = recreated(openCategory(grid(shop("JLL")), "Aroma Diffuser", "Scented Candle Set"));
        AdapterView<?> grid = page.getView().findViewById(R.id.grid_products);
        assertEquals(2, grid.getCount());

        tap(grid, "Aroma Diffuser");
        back();
        waitFor("the product's reply", () -> !waiting());
        assertNull(findFragment(mMain, ProductFragment.class));
    }

    /**
     * Detaching and attaching the container destroys and rebuilds its view, and the checkout it
     * held is shown again instead of the cart.
     */
    @Test
    public void cartContainerKeepsItsCheckoutWhenItsViewIsCreatedAgain() {
        openCheckout(3, 1);
        FragmentManager manager = mMain.getSupportFragmentManager();
        Fragment container = findFragment(mMain, ShoppingContainerFragment.class);
        manager.beginTransaction().detach(container).commitNow();
        manager.beginTransaction().attach(container).commitNow();
        waitFor("the page again", () -> !waiting());
        assertNotNull(findFragment(mMain, CheckoutFragment.class));
        assertNull(findFragment(mMain, ShoppingCartFragment.class));
    }

    /**
     * The proxy holds the shops' and product's replies and turns them into failures; they arrive
     * only after the activity is destroyed, and no product page is opened.
     */
    @Test
    public void shopRepliesAfterTheScreenIsGoneAreDropped() throws IOException {
        ActivityController<MainActivity> main = loginWithController();
        openSection(mMain, R.id.navigation_celebrate);
        waitForShops();
        CountDownLatch hold = new CountDownLatch(1);
        gate("getCategories|getProductById", hold, reply -> reply.addProperty("success", false));
        tap(grid(shop("JLL")), "Aroma Diffuser");
        main.pause().resume(); // the shops load again
        main.pause().stop().destroy();
        hold.countDown();
        // settle lets the released replies be handled before the check.
        settle();
        assertNull(findFragment(mMain, ProductFragment.class));
    }

    /**
     * Leaving checkout before the payment reply opens no payment page and returns to a cart with
     * items; later Back presses, executed at once, must not crash when the replies come in.
     */
    @Test
    public void leavingCheckoutOrCartBeforeItsReplyDoesNotCrash() {
        CheckoutFragment checkout = openCheckout(1, 1);
        // The cart and checkout pages live in the container's child manager, so its pending
        // transactions are run directly.
        FragmentManager pages = findFragment(mMain, ShoppingContainerFragment.class).getChildFragmentManager();
        checkout.getView().findViewById(R.id.btn_pay).performClick();
        mMain.onBackPressed();
        pages.executePendingTransactions();
        waitFor("the payment's and the cart's replies", () -> !waiting() && cartList().getCount() > 2);
        assertNull(findFragment(mMain, AsiapayFragment.class));

        findFragment(mMain, ShoppingCartFragment.class).getView().findViewById(R.id.btn_check_out).performClick();
        pages.executePendingTransactions();
        assertNotNull(findFragment(mMain, CheckoutFragment.class));

        mMain.onBackPressed();
        pages.executePendingTransactions();
        assertNotNull(findFragment(mMain, ShoppingCartFragment.class));
        back();
        waitFor("the replies", () -> !waiting() && findFragment(mMain, ShoppingFragment.class) != null);
    }

    /**
     * The removal request reaches the server at once while its reply is held; the page is left
     * first, and the shops must load with waiting() false, with one item left in the server cart.
     */
    @Test
    public void leavingCartWhileAProductIsRemovedClosesTheWaitDialog() throws IOException {
        CountDownLatch hold = new CountDownLatch(1);
        gate("removeFromCart", hold, reply -> { });
        ListView list = openCart(1, 1, 5, 2);
        row(list, position(list, "Scented Candle Set")).findViewById(R.id.btn_remove_product).performClick();
        shown(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // sends the removal
        back();
        hold.countDown();
        waitForShops();
        assertEquals(1, cartOf("resident").getAsJsonArray("items").size());
    }

    @Test
    public void checkoutWithoutSavedAddressOrDeliveryFlagOffersEmptyFields() throws IOException {
        // Drops the delivery flag, recipient and address from the checkout reply; the page still
        // shows 329, leaves both fields empty and refuses payment for the empty address.
        gate("confirmCartCheckout", null, reply -> {
            for (String field : new String[] {"can_deliver", "recipient", "delivery_address"}) {
                reply.getAsJsonObject("data").remove(field);
            }
        });
        CheckoutFragment checkout = openCheckout(3, 1);
        View footer = footer(checkoutList(checkout));
        assertEquals(price(329f), text(footer, R.id.txt_checkout_total_cost));
        assertEquals("", text(footer, R.id.field_checkout_transport_recipient));
        assertEquals("", text(footer, R.id.field_checkout_transport_delivery_address));
        checkout.getView().findViewById(R.id.btn_pay).performClick();
        assertEquals(string(R.string.error_address_empty), waitForSnackbar(mMain));
    }

    @Test
    public void cartAndCheckoutWithoutTotalStillOfferSelfPick() throws IOException {
        // Without a total in either reply, the self pick-up total is hidden and paying shows the
        // amount-changed message.
        gate("previewCartCheckout|confirmCartCheckout", null, reply -> reply.getAsJsonObject("data").remove("total"));
        CheckoutFragment checkout = openCheckout(1, 1);
        View footer = footer(checkoutList(checkout));
        footer.findViewById(R.id.radio_self_pick).performClick();
        assertEquals(View.GONE, footer.findViewById(R.id.txt_checkout_total_cost).getVisibility());
        checkout.getView().findViewById(R.id.btn_pay).performClick();
        assertEquals("The amount has changed, please check your cart again", waitForSnackbar(mMain));
    }

    /** A product picture (64 pixels wide; the placeholder is wider) that the row shows, or null. */
    private static Bitmap picture(View row) {
        // Only a 64-pixel-wide bitmap counts as a product picture, so a wider placeholder or a
        // non-bitmap drawable gives null.
        Drawable image = ((ImageView) row.findViewById(R.id.img_product)).getDrawable();
        Bitmap bitmap = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
        return bitmap != null && bitmap.getWidth() == 64 ? bitmap : null;
    }

    /**
     * Binds a row to the first item, its picture at a new address (not yet cached, so that it loads later), and
     * at once to the second, whose picture is dropped; returns the row once the first picture has loaded.
     */
    private static View rebound(AdapterView<?> list, String first, String second) {
        // Both items are changed in the adapter's own data, so rows built later use the new
        // addresses.
        Object a = list.getItemAtPosition(position(list, first));
        Object b = list.getItemAtPosition(position(list, second));
        if (a instanceof Product) {
            ((Product) a).url_m += "?" + System.nanoTime();
            ((Product) b).url_m = null;
        } else {
            ((CartItem) a).url_m += "?" + System.nanoTime();
            ((CartItem) b).url_m = null;
        }
        // A separate row for the first item whose picture load is waited on, so the wait ends only
        // when a load of that address has completed.
        View loaded = row(list, position(list, first));
        // Binds a row to the first item and at once reuses it for the second, as a scrolling list
        // recycles a row.
        View row = list.getAdapter().getView(position(list, second), row(list, position(list, first)), list);
        waitFor("the first item's picture", () -> picture(loaded) != null);
        // Lets any late picture delivery for the first item run before the recycled row is
        // returned for inspection.
        settle();
        return row;
    }

    /**
     * The recycled row must stay without a picture in the JLL grid, the category page and the
     * cart.
     */
    @Test
    public void recycledRowsShowNoPictureOfTheirEarlierProduct() {
        // Puts products 3 and 5 in the cart so the cart list later holds both names used by
        // rebound.
        callAs("resident", "addProductToCart", "product_id", 3, "count", 1);
        callAs("resident", "addProductToCart", "product_id", 5, "count", 1);
        openShopping();
        AdapterView<?> shop = grid(shop("JLL"));
        assertNull(picture(rebound(shop, "Aroma Diffuser", "Scented Candle Set")));

        ProductsFragment category = openCategory(shop, "Birthday Cake (2 lb)", "Scented Candle Set");
        assertNull(picture(rebound(category.getView().findViewById(R.id.grid_products), "Birthday Cake (2 lb)", "Scented Candle Set")));

        category.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cart));
        // Four rows here are the coupon header, the two items and the total footer.
        assertNull(picture(rebound(waitForCart(4), "Aroma Diffuser", "Scented Candle Set")));
    }
}
