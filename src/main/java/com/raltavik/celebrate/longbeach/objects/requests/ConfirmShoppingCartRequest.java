/*
 * Adds a coupon code string to the inherited base request fields.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class ConfirmShoppingCartRequest extends ApiRequest {
    private static final long serialVersionUID = -1257780204801951902L;
    public String coupon_code;
}
