/*
 * Adds a nullable product_id naming the product to take out of the cart.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class RemoveProductFromCartRequest extends ApiRequest {
    private static final long serialVersionUID = -6926475897503060160L;
    public Integer product_id;
}
