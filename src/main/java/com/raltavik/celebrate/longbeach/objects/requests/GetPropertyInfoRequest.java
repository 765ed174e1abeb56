/*
 * Chooses which property text to request through type, a plain String meant to hold one of the
 * TYPE_ constants below. The class does not check the value, so Gson writes whatever string is
 * set.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetPropertyInfoRequest extends ApiRequest {
    private static final long serialVersionUID = -2325506078309461895L;

    public static final String TYPE_INFO = "info";
    public static final String TYPE_BOOKING_POLICY = "booking_policy";
    public static final String TYPE_CONCIERGE = "concierge";
    public static final String TYPE_ABOUT_US = "about_us";
    public static final String TYPE_ASIA_PAY = "asia_pay";
    public static final String TYPE_REFUND = "refund";
    public static final String TYPE_CONTACT_US = "contact_us";

    public String type;
}
