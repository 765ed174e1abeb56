/*
 * Declares no payload, so callers read only the inherited success flag and error list.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

public class ChangePasswordResponse extends ApiResponse {

	private static final long serialVersionUID = -5731932269644842194L;
	
}
