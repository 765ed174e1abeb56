/*
 * A payment transaction with property, device, type, method, reference id, amount, related
 * bookings and applications as strings, and audit timestamps and users.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;

public class Transaction implements Serializable {

    private static final long serialVersionUID = -6162548855686558033L;

    /**
     * Constants for the method and type fields; only one value of each is named here.
     */
    public static final String METHOD_CASH = "cash";

    public static final String TYPE_VENUE = "venue";

    public Integer pid;
    public String property;
    public String device;
    public String type;
    public String method;
    public Integer reference_id;
    public Float amount;
    public String related_bookings;
    public String related_applications;
    public String created_at;
    public String created_by;
    public String updated_at;
    public String updated_by;

}
