/*
 * Holds one Course nested as data.course, so readers must check both data and course for null
 * before using it.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Course;

import java.io.Serializable;

public class GetCourseByIdResponse extends ApiResponse {

	private static final long serialVersionUID = -780189797726553182L;

	public Data data;

	public static class Data implements Serializable {
		private static final long serialVersionUID = 2028150630683193569L;

		public Course course;

	}
}
