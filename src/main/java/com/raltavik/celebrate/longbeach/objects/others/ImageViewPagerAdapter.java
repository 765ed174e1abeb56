/*
 * Feeds a ViewPager one ImageFragment per Slide, in list order, with the page count taken from the
 * list size; FragmentStatePagerAdapter creates each fragment on demand from its position.
 */
package com.raltavik.celebrate.longbeach.objects.others;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.raltavik.celebrate.longbeach.objects.Slide;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.ImageFragment;
import com.raltavik.celebrate.longbeach.utilities.Utilities;

import java.util.List;

public class ImageViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<Slide> mSlides;

    public ImageViewPagerAdapter(FragmentManager fragmentManager, List<Slide> slides) {
        super(fragmentManager);

        mSlides = slides;
    }

    @Override
    public Fragment getItem(int position) {
        Slide slide = mSlides.get(position);
        // A slide with url_m shows that path resolved to a server URL with an empty second
        // argument; otherwise resource_id must be non-null, since intValue would throw.
        if (slide.url_m != null)
            return ImageFragment.newInstance(Utilities.getServerResourceUrl(slide.url_m), new String());
        else
            return ImageFragment.newInstance(slide.resource_id.intValue());

    }

    @Override
    public int getCount() {
        return mSlides.size();
    }
}
