/*
 * Carries a list of Order at data.orders. The inner Data class needs an enclosing
 * GetOrderRecordsResponse before it can be constructed.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Order;

import java.io.Serializable;
import java.util.List;

public class GetOrderRecordsResponse extends ApiResponse {

	private static final long serialVersionUID = 5334003411704989874L;

	public Data data;

	public class Data implements Serializable {
		private static final long serialVersionUID = 2144313095503452303L;

		public List<Order> orders;
	}
}
