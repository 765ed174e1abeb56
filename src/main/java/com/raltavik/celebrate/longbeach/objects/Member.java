/*
 * A member's profile fields, including contact, flat and delivery address, octopus_number, and
 * permission and notification flags held as nullable Integers rather than booleans.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;

public class Member implements Serializable {
    private static final long serialVersionUID = 8539890212087757749L;

    public String username;
    public String given_name;
    public String surname;
    public String email;
    public String tel;
    public String block_name;
    public String floor;
    public String flat;
    public String delivery_address;
    public String octopus_number;
    public Integer can_viewreport;

    public Integer can_book;

    public Integer can_purchase;

    public Integer receive_push;

    public Integer receive_reminder;
}
