/*
 * Adds a password, which ApiCallback removes from the logged request JSON.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class LoginRequest extends ApiRequest {

    private static final long serialVersionUID = 7319417155197285111L;
    public String password;
}
