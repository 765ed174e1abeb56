/*
 * Base of every request class here. Gson writes these public fields as JSON keys of the same
 * names, as ApiCallback does when logging, and null fields are left out by default.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

import java.io.Serializable;

public class ApiRequest implements Serializable {
    public static final String FROM_ANDROID = "android";
    private static final long serialVersionUID = -347718489474037902L;
    public static final String BOOKING_VENUE_METHOD_CASH = "cash_octopus";
    public static final String BOOKING_VENUE_METHOD_ASIAPAY = "asia_pay";

    public String username;
    public String from;
    public String token;
    public String language_id;
}
