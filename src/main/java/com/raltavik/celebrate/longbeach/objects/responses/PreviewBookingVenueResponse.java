/*
 * Carries a preview in Data: a list of Venue.TimeSlot, a Float total and a Boolean can_octopus
 * flag, each boxed and so possibly null.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Venue;

import java.io.Serializable;
import java.util.List;

public class PreviewBookingVenueResponse extends ApiResponse {

	private static final long serialVersionUID = 5987466358711379661L;
	public Data data;

	public static class Data implements Serializable {

		private static final long serialVersionUID = -6156725826449017667L;
		public List<Venue.TimeSlot> timeslots;
		public Float total;
		public Boolean can_octopus;
	}
}
