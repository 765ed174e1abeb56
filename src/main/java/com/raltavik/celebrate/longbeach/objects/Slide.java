/*
 * One image in a slider or cover list, with a resource id, an order value and two image paths.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;

public class Slide implements Serializable {
    private static final long serialVersionUID = -6187911000151958754L;

    public Integer resource_id;
    public Integer order;
    public String url_m;
    public String url_d;
}
