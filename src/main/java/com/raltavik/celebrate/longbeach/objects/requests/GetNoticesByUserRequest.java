/*
 * Adds a nullable property_id to the inherited user and token fields.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetNoticesByUserRequest extends ApiRequest {
    private static final long serialVersionUID = 2725786822504967994L;

    public Integer property_id;
}
