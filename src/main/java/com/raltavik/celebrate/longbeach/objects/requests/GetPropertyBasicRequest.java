/*
 * Adds property_id, a primitive int serialized as 0 when left unset.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetPropertyBasicRequest extends ApiRequest {
    private static final long serialVersionUID = 7937801099810807164L;

    public int property_id;
}
