/*
 * Payload of a push message: a type, body text, target id and booking type, with constants for the
 * known type and booking-type strings.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;

public class PushData implements Serializable {
    private static final long serialVersionUID = 7228837188130283336L;

    public static final String TYPE_REMINDER = "REMINDER";
    public static final String TYPE_MANAGEMENT = "MANAGEMENT";
    public static final String TYPE_CLUBHOUSE = "CLUBHOUSE";

    /**
     * One-letter codes for booking_type.
     */
    public static final String BOOKING_TYPE_VENUE = "v";
    public static final String BOOKING_TYPE_COURSE = "c";

    public String type;
    public String body;
    public String target_id;
    public String booking_type;

}
