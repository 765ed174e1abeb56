/*
 * Declares no fields of its own; success and errors come from the base.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

public class SetPreferenceLanguageResponse extends ApiResponse {

	private static final long serialVersionUID = 8619015660593081642L;

}
