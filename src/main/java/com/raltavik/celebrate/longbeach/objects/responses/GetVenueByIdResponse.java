/*
 * Carries one Venue at data.venue together with a booking_token string, both held in the same
 * inner Data object.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Venue;

import java.io.Serializable;

public class GetVenueByIdResponse extends ApiResponse {

	private static final long serialVersionUID = -8041637883242379960L;

	public Data data;

	public class Data implements Serializable {

		private static final long serialVersionUID = 6048278164692568485L;

		public Venue venue;

		public String booking_token;

	}
}
