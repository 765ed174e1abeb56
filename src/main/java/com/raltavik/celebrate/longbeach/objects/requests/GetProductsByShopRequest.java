/*
 * Adds a shop string to the base fields to list products.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetProductsByShopRequest extends ApiRequest {
    private static final long serialVersionUID = 3745648119954861656L;

    public String shop;
}
