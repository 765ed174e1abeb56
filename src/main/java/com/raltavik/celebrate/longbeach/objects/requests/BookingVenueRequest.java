package com.raltavik.celebrate.longbeach.objects.requests;

/**
 * Adds remarks, method, v and booking_token to the venue preview fields.
 */
public class BookingVenueRequest extends PreviewBookingVenueRequest {
    private static final long serialVersionUID = 9151237921953320780L;

    public String remarks;
    public String method;
    public int v;
    public String booking_token;
}
