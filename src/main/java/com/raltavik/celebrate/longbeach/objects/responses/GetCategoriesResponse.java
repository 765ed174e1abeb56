/*
 * Puts an Offer object straight in data, with no extra Data wrapper.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Offer;

public class GetCategoriesResponse extends ApiResponse {

	private static final long serialVersionUID = -9176059340367807934L;

	public Offer data;

}
