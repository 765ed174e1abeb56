/*
 * course_id is a primitive int, so Gson always writes it, as 0 if unset.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetCourseByIdRequest extends ApiRequest {
    private static final long serialVersionUID = -972248347757785829L;

    public int course_id;
}
