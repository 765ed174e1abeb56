/*
 * Places a Venue.RecentBookings value directly in data, without an extra wrapper.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Venue;

public class GetVenueRecentBookingsResponse extends ApiResponse {

	private static final long serialVersionUID = -4066856395508354876L;
	public Venue.RecentBookings data;

}
