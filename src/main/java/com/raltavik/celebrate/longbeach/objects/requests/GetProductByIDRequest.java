/*
 * Adds a nullable product_id to the base fields for one product.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetProductByIDRequest extends ApiRequest {
    private static final long serialVersionUID = -1766301663681977865L;
    public Integer product_id;
}
