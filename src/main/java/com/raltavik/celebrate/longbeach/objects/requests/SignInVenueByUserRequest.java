/*
 * Adds a qr string to the inherited base fields for venue sign-in.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class SignInVenueByUserRequest extends ApiRequest {
    private static final long serialVersionUID = -5147973048614252426L;
    public String qr;
}
