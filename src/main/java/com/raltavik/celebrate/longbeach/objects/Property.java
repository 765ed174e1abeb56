/*
 * Property-wide settings: contact details, coordinates, logo, delivery minimum and fee, info and
 * news links, theme and font colours, plus its venues and courses.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;
import java.util.List;

public class Property implements Serializable {
    private static final long serialVersionUID = -3565894911249863992L;

    public Integer property_id;
    public String name;
    public String address;
    public String self_pick_address;
    public String tel;
    public String email;
    /**
     * Coordinates use Double while money fields use Float.
     */
    public Double latitude;
    public Double longitude;
    public String main_logo;
    public Float min_to_deliver;
    public Float deliver_fee;
    public String news_url;
    public String weather_url;
    public String traffic_info_url;
    public String theme_color;
    public String font_color;

    public String cover_desc;

    public List<Venue> venues;
    public List<Course> courses;

    public String other_info;
}
