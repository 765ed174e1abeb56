/*
 * Carries a list of Venue at data.venues, held in an inner Data class that needs an enclosing
 * response to construct.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Venue;

import java.io.Serializable;
import java.util.List;

public class GetVenuesResponse extends ApiResponse {

	private static final long serialVersionUID = -8041637883242379960L;

	public Data data;

	public class Data implements Serializable {

		private static final long serialVersionUID = -3015115962552535120L;

		public List<Venue> venues;

	}
}
