/*
 * Carries one Product at data.product, wrapped in an inner Data class that is tied to the
 * enclosing response object.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Product;

import java.io.Serializable;

public class GetProductByIDResponse extends ApiResponse {

	private static final long serialVersionUID = -2313255762779029361L;
	public Data data;

	public class Data implements Serializable {
		private static final long serialVersionUID = -2681057215730744130L;
		public Product product;
	}
}
