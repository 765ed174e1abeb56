/*
 * Bundles three lists, slides, product categories and products, any of which may be null.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;
import java.util.List;

public class Offer implements Serializable {
    private static final long serialVersionUID = -2451425425492063796L;

    public List<Slide> slider;
    public List<ProductCategory> cats;

    public List<Product> products;
}
