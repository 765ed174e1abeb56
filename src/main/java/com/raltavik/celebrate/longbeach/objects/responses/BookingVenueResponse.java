/*
 * Wraps the inherited success and error fields with a Data holder carrying a list of Integer
 * booking_ids, which may be null.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import java.io.Serializable;
import java.util.List;

public class BookingVenueResponse extends ApiResponse {

	private static final long serialVersionUID = 3474002301063625974L;

	public Data data;

	public static class Data implements Serializable {

		private static final long serialVersionUID = -8709169326861143300L;
		public List<Integer> booking_ids;
	}
}
