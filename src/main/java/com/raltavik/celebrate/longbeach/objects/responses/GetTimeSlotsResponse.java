/*
 * Places a Venue.BookingDate directly in data, without a separate Data wrapper class.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Venue;

public class GetTimeSlotsResponse extends ApiResponse {

	private static final long serialVersionUID = 2788782130639400260L;

	public Venue.BookingDate data;
}
