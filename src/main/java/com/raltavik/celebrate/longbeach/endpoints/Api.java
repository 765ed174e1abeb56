/*
 * Keeps relative server endpoint paths as string constants and turns one into a full request
 * address with getApi, which prefixes the base returned by DefaultValues.SERVER_API_BASE().
 * Because the base is read on each call, the constants never hold a host, and changing a path here
 * changes the address getApi builds from it.
 */
package com.raltavik.celebrate.longbeach.endpoints;

import android.net.Uri;

import com.raltavik.celebrate.longbeach.utilities.DefaultValues;

public class Api {

    /**
     * Each path is relative with no leading slash; getApi adds no separator, so the base string is
     * joined to it exactly as returned.
     */
    public static final String LOGIN = "api/app/login";
    public static final String LOGOUT = "api/app/logout";
    public static final String GET_RECENT_BOOKINGS = "api/app/getRecentBookings";
    public static final String GET_RECENT_AVAILABILITY = "api/app/getRecentAvailability";
    public static final String GET_BOOKING_RECORDS = "api/app/getBookingRecords";
    public static final String GET_ORDER_RECORDS = "api/app/getOrdersByMemberId";
    public static final String GET_ORDER_BY_ID = "api/app/getOrderById";
    public static final String GET_VENUE_BACKUP = "api/app/getVenueBackups";
    public static final String GET_VENUE_BY_ID = "api/app/getVenueById";
    public static final String GET_TIME_SLOTS = "api/app/getTimeslots";
    public static final String PREVIEW_VENUE_BOOKING = "api/app/previewVenueBooking";
    public static final String VENUE_BOOKING = "api/app/venueBooking";
    public static final String SETTLE_VENUE_PAYMENT = "api/app/venueSettlePayment";
    public static final String GET_COURSES = "api/app/getCourses";
    public static final String GET_COURSE_BY_ID = "api/app/getCourseById";
    public static final String COURSE_APPLY = "api/app/courseApply";
    public static final String PREVIEW_COURSE_APPLICATION = "api/app/previewCourseApplication";
    public static final String SETTLE_COURSE_PAYMENT = "api/app/courseSettlePayment";
    public static final String GET_CATEGORIES = "api/app/getCategories";
    public static final String GET_PRODUCTS_BY_CATEGORY = "api/app/getProductsByCategory";
    public static final String GET_PRODUCT_BY_ID = "api/app/getProductById";
    public static final String ADD_PRODUCT_TO_CART = "api/app/addProductToCart";
    public static final String CART_CHECKOUT = "api/app/cartCheckout";
    public static final String PREVIEW_SHOPPING_CART_CHECKOUT = "api/app/previewCartCheckout";
    public static final String CONFIRM_SHOPPING_CART_CHECKOUT = "api/app/confirmCartCheckout";
    public static final String REMOVE_PRODUCT_FROM_CART = "api/app/removeFromCart";
    public static final String GET_NOTICES_BY_USER = "api/app/getNoticesByUser";
    public static final String GET_NOTICE_BY_ID = "api/app/getNoticeById";
    public static final String CHANGE_PASSWORD = "api/app/changePassword";
    public static final String SET_PUSH_TOKEN = "api/app/setPushToken";
    public static final String SET_RECEIVE_PUSH = "api/app/setReceivePush";
    public static final String SET_RECEIVE_REMINDER = "api/app/setReceiveReminder";
    public static final String SET_PREFERENCE_LANGUAGE = "api/app/setPreferenceLanguage";
    public static final String GET_GALLERY_CATEGORIES = "api/app/getGalleryCategories";
    public static final String GET_GALLERY_BY_ID = "api/app/getGalleryById";
    public static final String GET_PROPERTY_BASIC = "api/app/getPropertyBasic";
    public static final String GET_PROPERTY_INFO = "api/app/getPropertyInfo";
    public static final String GET_COVER_SLIDER = "api/app/getCoverSlider";
    public static final String SIGN_IN_VENUE_BY_USER = "api/app/signInVenueByUser";
    public static final String GET_PROFILE = "api/app/getProfile";
    public static final String GET_VENUES = "api/app/getVenues";
    public static final String GET_PRODUCTS_BY_SHOP = "api/app/getProductsByShop";
    public static final String GET_CART_BY_MEMBER_ID = "api/app/getCartByMemberId";

    /**
     * Returns the full address for a relative path, or an empty string when the path is null, so
     * callers never receive null.
     */
    public static String getApi(String api) {
        String result = null;
        if (api != null) {
            // The base is fetched on every call rather than stored, so a change to what
            // SERVER_API_BASE() returns applies to the next address built; for a base B and LOGIN
            // the result is B followed by api/app/login, since Uri.parse keeps the string and
            // toString gives it back unchanged.
            result = Uri.parse(DefaultValues.SERVER_API_BASE() + api).toString();
        }
        // Uri.parse does not return null for a non-null string, so the empty-string fallback is
        // reached only for a null path.
        return result != null ? result : "";
    }


}
