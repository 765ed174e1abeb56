/*
 * Carries a single Order at data.order. Data is an inner class bound to its enclosing response
 * instance.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Order;

import java.io.Serializable;

public class GetOrderRecordResponse extends ApiResponse {

	private static final long serialVersionUID = 5334003411704989874L;

	public Data data;

	public class Data implements Serializable {
		private static final long serialVersionUID = 2144313095503452303L;

		public Order order;
	}
}
