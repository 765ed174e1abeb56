/*
 * Adds the product id and the quantity, as nullable Integers, to the cart request.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class AddProductToCartRequest extends ApiRequest {
    private static final long serialVersionUID = 8085966022129687603L;

    public Integer product_id;
    public Integer count;
}
