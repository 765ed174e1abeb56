/*
 * News-and-gallery screen with two tabs, information then gallery categories, held in a ViewPager
 * whose pages live in the child fragment manager. It reads MainActivity's Property again on every
 * onResume, recolors the tabs with its theme color, and binds the tab strip to the pager once
 * more. As a result, a theme color that changed while the screen was paused shows on return. It
 * also empties the options menu so no items from other screens appear.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.infoAndNewsFragments.GalleryCategoryFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.infoAndNewsFragments.InformationFragment;
import com.raltavik.celebrate.longbeach.views.SlidingTabLayout;

public class InfoAndNewsFragment extends Fragment {
    private static final String TAG = InfoAndNewsFragment.class.getSimpleName();
    private FragmentManager mSelfFragmentManager;

    private ViewPager mPager;
    private InfoAndGalleryFragmentAdapter mAdapter;
    private SlidingTabLayout mTabLayout;

    /**
     * Refreshed on every onResume rather than once at creation.
     */
    private Property mProperty;


    public static InfoAndNewsFragment newInstance(FragmentManager fragmentManager, int containerId, boolean addToBackStack) {
        InfoAndNewsFragment fragment = new InfoAndNewsFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, TAG);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelfFragmentManager = getChildFragmentManager();
        mAdapter = new InfoAndGalleryFragmentAdapter(mSelfFragmentManager);

        // Enabled only so that onPrepareOptionsMenu is called and can empty the menu.
        setHasOptionsMenu(true);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Runs after super, so this screen shows no options items at all, including any added by
        // other fragments such as the account screen's settings item.
        menu.clear();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_infos_and_news,container,false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        super.onViewCreated(view, savedInstanceState);

        mPager = (ViewPager) view.findViewById(R.id.pager_info);
        mTabLayout = (SlidingTabLayout)view.findViewById(R.id.sliding_tabs_info);

        // The first binding happens before any theme color is applied; onResume follows, sets the
        // colors and binds again.
        mPager.setAdapter(mAdapter);

        mTabLayout.setDistributeEvenly(true);
        mTabLayout.setViewPager(mPager);

    }


    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        // try to set theme color first
        int color = getResources().getColor(R.color.text_title);
        // Fetched each time the fragment resumes. The cast requires a MainActivity host, and a
        // null Property keeps the text_title color.
        mProperty = ((MainActivity)getActivity()).getProperty();

        if (mProperty != null && mProperty.theme_color != null) {
            // parseColor throws IllegalArgumentException if theme_color is not a valid color
            // string.
            color = Color.parseColor(mProperty.theme_color);
        }

        // The first matching state set wins, so the catch-all empty set stays last: selected or
        // pressed tabs take the theme color, the rest take tab_menu_unselected.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected}, // active
                new int[] { android.R.attr.state_pressed}, // active
                new int[] {} //default
        };
        int[] colors = new int[] {
                color,
                color,
                getResources().getColor(R.color.tab_menu_unselected)
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        mTabLayout.setSelectedIndicatorColors(color);
        mTabLayout.setCustomTextColor(colorStateList);

        // Clearing the pager and setting it again after the colors change makes the tab strip bind
        // to the pager anew on each resume.
        mTabLayout.setViewPager(null);
        mTabLayout.setViewPager(mPager);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    /**
     * Same two-page pattern as the booking pager. getItem returns a new InformationFragment for
     * position 0 or a new GalleryCategoryFragment for position 1, so pages the adapter has
     * destroyed can be created again.
     */
    private class InfoAndGalleryFragmentAdapter extends FragmentStatePagerAdapter {
        public InfoAndGalleryFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return InformationFragment.newInstance();
                case 1:
                    return GalleryCategoryFragment.newInstance();
                default:
                    // Not reached while getCount returns 2.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
            String result = new String();

            switch (position) {
                case 0:
                    result = getString(R.string.menu_news);
                    break;
                case 1:
                    result = getString(R.string.menu_gallery);
                    break;
            }

            return result;
        }

        @Override
        public int getCount() {
            // Must agree with the cases in getItem and getPageTitle.
            return 2;
        }
    }
}
