/*
 * Names a property and a venue by primitive int ids, plus the chosen Venue.TimeSlot list, which
 * Gson writes as a JSON array; BookingVenueRequest extends this class.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

import com.raltavik.celebrate.longbeach.objects.Venue;

import java.util.List;

public class PreviewBookingVenueRequest extends ApiRequest {
    private static final long serialVersionUID = 9151237921953320780L;

    public int property_id;
    public int venue_id;
    public List<Venue.TimeSlot> timeslots;
}
