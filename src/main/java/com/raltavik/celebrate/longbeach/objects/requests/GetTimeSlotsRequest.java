/*
 * Asks for the time slots of a venue and a purpose on a date given as a string.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetTimeSlotsRequest extends ApiRequest {
    private static final long serialVersionUID = -802526561921585790L;

    public int venue_id;
    public int purpose_id;
    public String date;
}
