/*
 * Adds a nullable Integer receive value for the push setting.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class SetReceivePushRequest extends ApiRequest {
    private static final long serialVersionUID = -2065434190124319522L;

    public Integer receive;
}
