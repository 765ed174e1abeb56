/*
 * Declares no payload; only the inherited success flag and error list apply.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

public class LogoutResponse extends ApiResponse {

	private static final long serialVersionUID = 639530846305565013L;

}
