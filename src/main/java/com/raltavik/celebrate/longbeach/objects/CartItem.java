/*
 * One cart line: product id, name, count, price, sub_total, two image paths and an Integer
 * can_deliver flag, where Cart uses a Boolean.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;

public class CartItem implements Serializable {
    private static final long serialVersionUID = 4675371150074930681L;

    public Integer count;
    public String url_d;
    public String url_m;
    public String name;
    public Float new_price;
    public Integer can_deliver;
    public Float sub_total;
    public Integer product_id;
}
