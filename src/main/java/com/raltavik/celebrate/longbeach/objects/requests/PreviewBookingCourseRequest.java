/*
 * Names a course by id together with the Course.Fee entries applied for, which Gson writes as a
 * JSON array.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

import com.raltavik.celebrate.longbeach.objects.Course;

import java.util.List;

public class PreviewBookingCourseRequest extends ApiRequest {
    private static final long serialVersionUID = 9151237921953320780L;

    public int course_id;
    public List<Course.Fee> apply;
}
