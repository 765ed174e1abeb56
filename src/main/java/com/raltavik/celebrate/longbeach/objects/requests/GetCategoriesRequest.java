/*
 * Adds a shop string to the inherited base fields to select categories.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetCategoriesRequest extends ApiRequest {
    private static final long serialVersionUID = -3843780679776967412L;

    public String shop;
}
