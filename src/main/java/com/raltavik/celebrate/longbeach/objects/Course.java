/*
 * Serializable course with booking window, dates, times, venue, images, total and cover slides,
 * plus nested Fee entries giving per-fee cost, count and min and max bounds.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;
import java.util.List;

public class Course implements Serializable {

    private static final long serialVersionUID = 6624419789357548427L;

    public Integer pid;
    public String name;
    /**
     * Flags are boxed Integers and may be null, so check for null before unboxing or compare with
     * equals.
     */
    public Integer is_active;
    public Integer is_full;
    public Integer is_internet_booking;
    public String booking_from;
    public String booking_to;
    public String start_date;
    public String end_date;
    public String start_time;
    public String end_time;
    public String date_remarks;
    public String venue;
    public String lesson;
    public String image_path_m;
    public String image_path_d;
    public Float total;

    /**
     * fee and fees are separate lists of the same Fee type; nothing here fills one from the other,
     * and either may be null.
     */
    public List<Fee> fee;
    public List<Fee> fees;

    public String remarks;

    public List<Slide> cover;

    public static class Fee implements Serializable {
        private static final long serialVersionUID = -5532748528878630821L;

        public Integer pid;
        public Integer fee_id;
        public String name;
        public Float cost;
        public Float sub_total;
        public Integer count;
        public Float cost_each;
        public Integer min;
        public Integer max;
    }
}
