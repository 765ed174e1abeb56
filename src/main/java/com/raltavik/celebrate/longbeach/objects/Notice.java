/*
 * A notice with id, push type, time, content, detail and file URL.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;

public class Notice implements Serializable {
    private static final long serialVersionUID = -6291311328318222451L;

    /**
     * Known push_type values; they match the TYPE_MANAGEMENT and TYPE_CLUBHOUSE strings in
     * PushData.
     */
    public static final String PUSH_TYPE_MANAGEMENT = "MANAGEMENT";
    public static final String PUSH_TYPE_CLUBHOUSE = "CLUBHOUSE";

    public Integer pid;
    public String push_type;
    public String push_time;
    public String content;
    public String detail;
    public String file_url;
}
