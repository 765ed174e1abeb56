// Replacement of the app's REST server, used for development and tests (not part of the app).
// Shapes of stubs/server/seed.json, read by Gson; the same objects hold the live in-memory state.
package replacement;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

final class Seed {

    JsonObject property;
    List<JsonObject> shops;
    List<String> covers;
    Map<String, Page> pages;
    List<Member> members;
    List<Venue> venues;
    List<Booking> bookings;
    List<Course> courses;
    List<Application> applications;
    Map<String, List<String>> shop_sliders;
    List<Category> categories;
    List<Product> products;
    List<Coupon> coupons;
    List<Notice> notices;
    List<Gallery> galleries;

    static final class Page {
        String text;
        List<String> cover;
    }

    static final class Member {
        String username;
        String password;
        String given_name;
        String surname;
        String email;
        String tel;
        String block_name;
        String floor;
        String flat;
        String delivery_address;
        String octopus_number;
        String preference_language_id;
        int can_viewreport;
        int can_book;
        int can_purchase;
        int receive_push;
        int receive_reminder;
        int is_first_login;
        int force_reset_password;
        String push_token;
    }

    static final class Venue {
        int pid;
        String name;
        String desc;
        String image;
        List<String> covers;
        int booking_days;
        int can_backup;
        boolean can_octopus;
        List<Purpose> purposes;
        List<Room> rooms;
        List<Slot> slots;
    }

    static final class Purpose {
        int purpose_id;
        String name;
        int c_limit;
        int m_limit;
    }

    static final class Room {
        int pid;
        String name;
    }

    static final class Slot {
        int pid;
        String start_time;
        String end_time;
        double cost;
        int is_internet_payment;
    }

    /** One booking holds one or more slots of one room on one date. */
    static final class Booking {
        int id;
        String member;
        int venue_id;
        int purpose_id;
        int room_id;
        List<Integer> slot_ids;
        int day;
        transient LocalDate date;
        String method;
        String status;
        double cost;
        String created_at;
        String updated_at;
        String checked_in_at;
    }

    static final class Course {
        int pid;
        String name;
        String venue;
        String lesson;
        String date_remarks;
        String remarks;
        String image;
        List<String> covers;
        int start_day;
        int end_day;
        int booking_from_day;
        int booking_to_day;
        String start_time;
        String end_time;
        int capacity;
        int is_internet_booking;
        List<Fee> fees;
    }

    static final class Fee {
        int pid;
        String name;
        double cost;
        int min;
        int max;
    }

    /** counts: fee pid (as text) to number of places. */
    static final class Application {
        int id;
        String member;
        int course_id;
        Map<String, Integer> counts;
        String method;
        String status;
        double total;
        String created_at;
        String updated_at;
    }

    static final class Category {
        int pid;
        String shop;
        String name;
    }

    static final class Product {
        int pid;
        String shop;
        int category_id;
        String name;
        String description;
        double ori_price;
        double sale_price;
        String image;
        List<String> slider;
        int stock;
        Integer max_buy;
        int can_deliver;
        int is_new;
    }

    static final class Coupon {
        String code;
        double discount;
    }

    static final class Notice {
        int pid;
        String type;
        int days_ago;
        String time;
        String content;
        String detail;
        String file_url;
    }

    static final class Gallery {
        int pid;
        String name;
        String cover;
        List<Photo> photos;
    }

    static final class Photo {
        String name;
        String image;
        String caption;
    }
}
