/*
 * Places a Checkout object directly in data, with no wrapper holder around it.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Checkout;

public class SettlePaymentResponse extends ApiResponse {

	private static final long serialVersionUID = 2889638816532373573L;
	
	public Checkout data;
	
}
