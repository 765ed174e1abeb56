/*
 * Carries a list of Product at data.products. Readers should null-check data before the list,
 * because both start as null.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Product;

import java.io.Serializable;
import java.util.List;

public class GetProductsResponse extends ApiResponse {

	private static final long serialVersionUID = -777254147152792227L;
	public Data data;

	public class Data implements Serializable {

		private static final long serialVersionUID = 735998603397316781L;
		public List<Product> products;
	}
}
