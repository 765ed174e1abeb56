/*
 * A gallery category with its name and two cover image paths, holding a list of Photo entries,
 * each with its own name, two image paths and caption.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;
import java.util.List;

public class GalleryCategory implements Serializable {
    private static final long serialVersionUID = -647231205894304565L;

    public Integer pid;
    public String name;
    public String cover_url_m;
    public String cover_url_d;

    public List<Photo> photo;

    public static class Photo implements Serializable {
        private static final long serialVersionUID = -7352281714840328551L;

        public String name;
        public String image_url_m;
        public String image_url_d;
        public String caption;
    }
}
