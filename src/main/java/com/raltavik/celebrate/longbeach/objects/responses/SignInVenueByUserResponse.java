/*
 * Adds nothing beyond the inherited success flag and error list.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

public class SignInVenueByUserResponse extends ApiResponse {

	private static final long serialVersionUID = -3117710652311635122L;
}
