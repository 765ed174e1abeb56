/*
 * Adds no payload, so only the inherited success flag and error list carry the result.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

public class SetReceivePushResponse extends ApiResponse {

	private static final long serialVersionUID = 8619015660593081642L;

}
