/*
 * Adds a nullable cat_id to the base fields to list products.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetProductsByCategoryRequest extends ApiRequest {
    private static final long serialVersionUID = 3745648119954861656L;

    public Integer cat_id;
}
