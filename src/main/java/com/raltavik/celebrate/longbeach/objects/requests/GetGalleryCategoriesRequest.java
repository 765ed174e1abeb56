/*
 * Adds a nullable property_id to the base fields for gallery categories.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetGalleryCategoriesRequest extends ApiRequest {
    private static final long serialVersionUID = 1268865313600917661L;

    public Integer property_id;
}
