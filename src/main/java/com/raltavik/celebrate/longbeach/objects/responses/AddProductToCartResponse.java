/*
 * Adds no fields; only the inherited success flag and error list apply.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

public class AddProductToCartResponse extends ApiResponse {

	private static final long serialVersionUID = 8651870731419151606L;
	
}
