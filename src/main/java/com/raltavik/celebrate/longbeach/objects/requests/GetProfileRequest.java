/*
 * Adds no fields beyond the inherited username, from, token and language_id.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetProfileRequest extends ApiRequest {
    private static final long serialVersionUID = 7713530058142467111L;
}
