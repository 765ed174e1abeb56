/*
 * Carries the current and new password, and ApiCallback strips both before logging.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class ChangePasswordRequest extends ApiRequest {
    private static final long serialVersionUID = -4808822022820938707L;

    public String password;
    public String new_password;
}
