/*
 * Places a Cart directly in data, with no wrapper class around it.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Cart;

public class PreviewShoppingCartCheckoutResponse extends ApiResponse {

	private static final long serialVersionUID = -3100312153889505966L;
	
	public Cart data;
	
}
