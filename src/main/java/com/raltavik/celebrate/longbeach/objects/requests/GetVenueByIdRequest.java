/*
 * Identifies one venue within a property by two primitive int ids.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetVenueByIdRequest extends ApiRequest {
    private static final long serialVersionUID = -972248347757785829L;

    public int venue_id;
    public int property_id;
}
