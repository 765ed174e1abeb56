/*
 * An info page: pid, a list of cover slides and a Text wrapper around one string.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;
import java.util.List;

public class Info implements Serializable {
    private static final long serialVersionUID = 769850531627240458L;

    public Integer pid;
    public Text text;
    public List<Slide> cover;

    /**
     * Reading the body takes info.text.text, so both levels need a null check.
     */
    public static class Text implements Serializable {
        private static final long serialVersionUID = -5788884681697006577L;

        public String text;
    }
}
