/*
 * Data is a bare list of Venue.StandByItem rather than an object that holds the list.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Venue;

import java.util.List;

public class GetVenueBackupsResponse extends ApiResponse {

	private static final long serialVersionUID = 2358643773758750616L;

	public List<Venue.StandByItem> data;

}
