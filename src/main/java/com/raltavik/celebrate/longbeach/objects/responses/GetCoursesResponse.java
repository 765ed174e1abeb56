/*
 * Holds a list of Course under data.courses, next to the inherited success flag and errors.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Course;

import java.io.Serializable;
import java.util.List;

public class GetCoursesResponse extends ApiResponse {

	private static final long serialVersionUID = -8041637883242379960L;

	public Data data;

	/**
	 * Data is an inner class, so creating one needs an enclosing GetCoursesResponse instance.
	 */
	public class Data implements Serializable {
		private static final long serialVersionUID = 2040670538880697715L;
		public List<Course> courses;
	}
}
