/*
 * A placed order with ids, recipient and address fields, totals, coupon, delivery flag, status and
 * timestamps, plus Detail lines each giving a product name, price, count and sub_total.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;
import java.util.List;

public class Order implements Serializable {

    private static final long serialVersionUID = -488527113598006324L;

    public Integer pid;
    public Integer order_id;
    public List<Detail> detail;
    public String recipient;
    public String tel;
    public String address;
    public String block_name;
    public String floor;
    public String flat;
    public Float ori_total;
    public String coupon_code;
    public Float amount;
    public Integer is_delivery;
    public String status;
    public Integer is_active;
    public String delivered_at;
    public String updated_at;
    public String created_at;
    public String given_name;
    public String surname;
    /**
     * transaction_id is an Integer here while Checkout stores it as a String, so the two are not
     * directly assignable.
     */
    public Integer transaction_id;

    public static class Detail implements Serializable {
        private static final long serialVersionUID = 8228935330455475263L;

        public String name;
        public Float new_price;
        public Integer count;
        public Float sub_total;
    }
}
