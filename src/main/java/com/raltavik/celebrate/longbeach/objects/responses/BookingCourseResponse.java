/*
 * Wraps the inherited success and error fields with a Data holder whose only value is an Integer
 * apply_id, which may be null.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import java.io.Serializable;

public class BookingCourseResponse extends ApiResponse {

	private static final long serialVersionUID = 3474002301063625974L;

	public Data data;

	public static class Data implements Serializable {

		private static final long serialVersionUID = -8709169326861143300L;
		public Integer apply_id;
	}
}
