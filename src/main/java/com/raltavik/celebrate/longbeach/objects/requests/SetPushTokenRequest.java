/*
 * Adds a push_token string, kept apart from the inherited session token field.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class SetPushTokenRequest extends ApiRequest {
    private static final long serialVersionUID = -8209533576688247635L;

    public String push_token;
}
