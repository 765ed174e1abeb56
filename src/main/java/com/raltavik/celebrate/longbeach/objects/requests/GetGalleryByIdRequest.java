/*
 * Selects gallery entries by property and category ids, both nullable Integers.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetGalleryByIdRequest extends ApiRequest {
    private static final long serialVersionUID = 2304010759638311740L;

    public Integer property_id;
    public Integer cat_id;
}
