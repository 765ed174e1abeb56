/*
 * Adds a nullable notice_id to the base fields to fetch one notice.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetNoticeByIdRequest extends ApiRequest {
    private static final long serialVersionUID = 2725786822504967994L;

    public Integer notice_id;
}
