/*
 * Adds no fields; the result is only the inherited success flag and errors.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

public class RemoveProductFromCartResponse extends ApiResponse {

	private static final long serialVersionUID = 8651870731419151606L;
	
}
