/*
 * Adds no fields beyond the inherited base request fields.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class LogoutRequest extends ApiRequest {
    private static final long serialVersionUID = 1923660225021918050L;

}
