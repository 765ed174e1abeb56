/*
 * Extends the course preview request with remarks and a payment method string.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class BookingCourseRequest extends PreviewBookingCourseRequest {
    private static final long serialVersionUID = 9151237921953320780L;

    public String remarks;
    public String method;
}
