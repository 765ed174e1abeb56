/*
 * A bookable venue and the nested types describing its rooms, purposes, dates and timeslots. A
 * Venue lists Purpose entries, each carrying timeslots grouped either as
 * RecentAvailabilityTimeslot by date or as BookingDate, and every group holds TimeSlot entries
 * with cost, status flags and rooms. RecentBookings and StandByItem are separate shapes built from
 * the same parts.
 */
package com.raltavik.celebrate.longbeach.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Venue implements Serializable {

    private static final long serialVersionUID = -4656613395159042532L;

    public Integer pid;
    public String name;
    public String desc;
    public List<Purpose> purposes;
    public List<String> booking_dates;
    public List<Slide> covers;
    public Room room;
    public String image_path_m;
    public String image_path_d;
    public Integer booking_from_day;
    public Integer booking_to_day;
    public Float min_cost;
    public Float max_cost;

    public String start_time;
    public String end_time;

    public Integer is_full;

    public Integer can_backup;

    public static class Room implements Serializable {
        private static final long serialVersionUID = -5522869991788405100L;

        public String name;
        public Integer pid;
        public Integer is_full;

    }

    public static class Purpose implements Serializable {
        private static final long serialVersionUID = 8788425951652565551L;

        /**
         * purpose_id is a primitive int, so a missing value reads as 0 rather than null.
         */
        public int purpose_id;
        /**
         * The JSON key timeslots binds to this field under Gson, not to a field named timeslots.
         */
        @SerializedName("timeslots")
        public List<RecentAvailabilityTimeslot> recentAvailabilityTimeslot;
        /**
         * Has no annotation, so Gson binds it by its Java name unless a naming policy is set.
         */
        public List<BookingDate> bookingDates;
        public String name;
        public Integer c_limit;
        public Integer m_limit;
        public Integer vacancy;
    }

    /**
     * Has no serialVersionUID, so Java derives one from the class shape and any field change
     * alters it.
     */
    public static class RecentAvailabilityTimeslot implements  Serializable {
        public String date;
        /**
         * The singular JSON key timeslot fills this plural field.
         */
        @SerializedName("timeslot")
        public List<TimeSlot> timeslots;
    }

    public static class BookingDate implements Serializable {
        private static final long serialVersionUID = 612148132321202295L;

        public List<TimeSlot> timeslots;
        public String date;
        public Integer c_limit;
        public Integer m_limit;
        /**
         * Integer flags such as is_hoilday may be null, so unbox only after a null check.
         */
        public Integer is_hoilday;
    }

    public static class TimeSlot implements Serializable {
        private static final long serialVersionUID = 5199779239724569266L;

        public Integer is_internet_booking;
        public Integer is_internet_payment;
        public Integer is_reserved;
        public Integer index;
        public Integer pid;
        public String purpose;
        public Integer room_id;
        /**
         * A timeslot may list several rooms as well as a single room_id.
         */
        public List<Room> rooms;
        public Float cost;
        public Integer is_full;
        public String start_time;
        public String end_time;
        public String date;
        public Integer timeslot_id;
        public Integer purpose_id;

    }

    public static class RecentBookings implements Serializable {
        private static final long serialVersionUID = 1589155860326099326L;

        public Integer display_booking_from;
        public Integer display_booking_to;
        public List<RecentBookingsItem> bookings;
    }

    public static class RecentBookingsItem implements Serializable {
        private static final long serialVersionUID = 2562949785732659498L;

        public String date;
        public String start_time;
        public String end_time;
        public String venue_name;
        public String room_name;
        public String purpose_name;
    }

    /**
     * Pairs one Purpose with a list of TimeSlots.
     */
    public static class StandByItem implements Serializable {
        private static final long serialVersionUID = 2054345521141253893L;

        public Purpose purpose;
        public List<TimeSlot> timeslots;
    }

}
