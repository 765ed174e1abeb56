/*
 * One slide image for a product, keyed by product_pid, with two image path variants.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;

public class ProductSlide implements Serializable {
    private static final long serialVersionUID = -5350757008607102202L;
    public Integer product_pid;
    public String image_path_m;
    public String image_path_d;
}
