/*
 * Adds no fields, so only the inherited base fields are serialized.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetOrderRecordsRequest extends ApiRequest {
    private static final long serialVersionUID = 7714417904139244827L;
}
