/*
 * A product category with id and name holding its Product list, while Product refers back through
 * its category field.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;
import java.util.List;

public class ProductCategory implements Serializable {
    private static final long serialVersionUID = -3221111713768985604L;

    public Integer pid;
    public String name;

    public List<Product> products;
}
