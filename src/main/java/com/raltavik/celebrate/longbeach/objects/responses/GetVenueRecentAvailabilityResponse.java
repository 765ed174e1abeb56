/*
 * Reuses the full Venue type as its data payload, with no wrapper around it.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Venue;

public class GetVenueRecentAvailabilityResponse extends ApiResponse {

	private static final long serialVersionUID = -4860186547745268607L;
	public Venue data;

}
