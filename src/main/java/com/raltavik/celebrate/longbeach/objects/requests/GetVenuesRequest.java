/*
 * Lists venues for property_id, a primitive int that defaults to 0.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetVenuesRequest extends ApiRequest {
    private static final long serialVersionUID = 5910085521055217363L;

    public int property_id;
}
