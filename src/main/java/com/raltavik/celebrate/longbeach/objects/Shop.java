/*
 * A shop's names in three languages, its property id and a pid held as a String, not an Integer.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;

public class Shop implements Serializable {
    private static final long serialVersionUID = -2451425425492063796L;

    public String name_en;
    public String name_tc;
    public String name_sc;
    public String pid;
    public Integer property_id;
}
