/*
 * Adds a nullable order_id to the base fields to fetch one order.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetOrderRecordRequest extends ApiRequest {
    private static final long serialVersionUID = -6514354447883196192L;

    public Integer order_id;
}
