/*
 * Serializable snapshot of a shopping cart: coupon code, line items and those short of stock,
 * delivery flag and fee, discount, recipient and address, and three totals.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;
import java.util.List;

public class Cart implements Serializable {
    private static final long serialVersionUID = -7598253737647540980L;

    public String coupon_code;

    public List<CartItem> stock_not_enough;
    public Boolean can_deliver;
    public Float deliver_fee;
    public Float discount;
    public List<CartItem> items;
    public String recipient;
    public String delivery_address;

    public Float ori_total;
    public Float total;
    public Float deliver_total;
}
