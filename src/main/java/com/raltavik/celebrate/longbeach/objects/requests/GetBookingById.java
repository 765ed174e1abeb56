/*
 * Adds a nullable booking_id to the inherited base request fields.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetBookingById extends ApiRequest {
    private static final long serialVersionUID = -6514354447883196192L;
    public Integer booking_id;
}
