/*
 * Checkout fields: address, recipient, coupon, amount and an Integer delivery flag. method is a
 * plain string, and the nested Method enum lists asia_pay.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class CartCheckoutRequest extends ApiRequest {
    private static final long serialVersionUID = -134377931332442082L;

    public enum Method {
        asia_pay,
    }

    public String address;
    public String recipient;
    public String coupon_code;
    public String method;
    public Float amount;
    public Integer is_delivery;
}
