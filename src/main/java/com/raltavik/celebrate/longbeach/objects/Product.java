/*
 * A product with prices, images, slides, shop, stock, purchase limit and Integer flags.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable {
    private static final long serialVersionUID = -5720822195690254229L;

    public Integer pid;
    public String name;

    public String description;
    public Integer category_id;
    public String category_name;
    public Float ori_price;
    public Float sale_price;
    public String url_m;

    public String url_d;
    /**
     * The category appears both as category_id and category_name and as a nested ProductCategory
     * object; these fields are independent and any may be null.
     */
    public ProductCategory category;

    public List<Slide> slider;

    public String shop;

    public Integer can_deliver;

    public Integer max_buy;

    public Integer is_new;

    public Integer stock;
}
