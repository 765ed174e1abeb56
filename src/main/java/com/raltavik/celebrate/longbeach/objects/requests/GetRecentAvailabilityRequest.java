/*
 * Adds venue_id, a primitive int that is serialized as 0 when unset.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetRecentAvailabilityRequest extends ApiRequest {
    private static final long serialVersionUID = -1531985854897952630L;

    public int venue_id;
}
