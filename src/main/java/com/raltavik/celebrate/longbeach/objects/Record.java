/*
 * A booking record shared by venue bookings and course applications, with schedule, cost, status,
 * flat address, payment method and a nested Transaction; VenueRecord and CourseRecord extend it.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;

public class Record implements Serializable {

    private static final long serialVersionUID = 3965640153259574576L;

    /**
     * Lower-case status strings; status_code is held separately as an Integer and nothing here
     * ties the two together.
     */
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_CANCELLED = "cancelled";
    public static final String STATUS_PAID = "paid";
    public static final String STATUS_HIRED = "hired";
    public static final String STATUS_EXPIRED = "expired";

    /**
     * Known values for the method field, compared as exact strings.
     */
    public static final String PAYMENT_METHOD_ASIAPAY = "asia_pay";
    public static final String PAYMENT_METHOD_CASH_OR_OCTOPUS = "cash_octopus";

    public String device;
    public String name;
    public String venue;
    public String date;
    public String time;
    public String remarks;
    public Float cost;
    public Integer status_code;
    public String status;
    public String updated_at;
    public String created_at;
    public String block;
    public String floor;
    public String flat;
    /**
     * The nested Transaction may be null; its own method field uses Transaction.METHOD_CASH, which
     * is not one of the two method values named here.
     */
    public Transaction transaction;
    public String method;

    /**
     * The subclasses add their own id, a booking_id or an application_id, and CourseRecord the
     * course name. Every shared field stays on Record.
     */
    public static class VenueRecord extends Record {
        private static final long serialVersionUID = -6436891778541045190L;

        public Integer booking_id;
    }

    public static class CourseRecord extends Record {
        private static final long serialVersionUID = -6436891778541045190L;

        public String course;
        public Integer application_id;
    }
}
