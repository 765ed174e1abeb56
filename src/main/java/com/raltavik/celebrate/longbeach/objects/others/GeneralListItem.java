package com.raltavik.celebrate.longbeach.objects.others;

import java.io.Serializable;

/**
 * One cell of the general grid and list screens: a title under an image. Serializable because
 * the lists are put in fragment arguments and saved state.
 */
public class GeneralListItem implements Serializable {
    private static final String TAG = GeneralListItem.class.getSimpleName();
    private static final long serialVersionUID = 1L;

    private String mTitle;
    private String mImageUrl;

    public GeneralListItem(String title, String imageUrl) {
        mTitle = title;
        mImageUrl = imageUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
