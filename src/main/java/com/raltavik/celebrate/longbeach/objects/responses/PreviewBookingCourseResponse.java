/*
 * Carries a Course at data.course, the same shape as GetCourseByIdResponse but a distinct type.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Course;

import java.io.Serializable;

public class PreviewBookingCourseResponse extends ApiResponse {

	private static final long serialVersionUID = 5987466358711379661L;
	public Data data;

	public static class Data implements Serializable {

		private static final long serialVersionUID = -6156725826449017667L;
		public Course course;
	}
}
