/*
 * Returns two separate record lists inside Data, course_records of Record.CourseRecord and
 * venue_records of Record.VenueRecord. Either stays null unless it is set.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Record;

import java.io.Serializable;
import java.util.List;

public class GetBookingRecordsResponse extends ApiResponse {

	private static final long serialVersionUID = 3032008226781469898L;

	public Data data;

	public static class Data implements Serializable {
		private static final long serialVersionUID = -7021234351486156140L;
		public List<Record.CourseRecord> course_records;
		public List<Record.VenueRecord> venue_records;
	}
}
