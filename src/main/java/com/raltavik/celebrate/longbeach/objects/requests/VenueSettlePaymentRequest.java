/*
 * Settles payment for several venue bookings, whose ids are listed in booking_ids.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

import java.util.List;

public class VenueSettlePaymentRequest extends SettlePaymentRequest {
    private static final long serialVersionUID = -9101888893256465029L;

    public List<Integer> booking_ids;
}
