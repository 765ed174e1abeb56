/*
 * Booking screen with two swipeable tabs, venues then courses, shown in a ViewPager whose pages
 * live in this fragment's child fragment manager. onCreate builds the adapter and reads the
 * Property from MainActivity. onViewCreated then uses that Property's theme color, when present,
 * for the tab indicator and the selected tab text, and binds the tab strip to the pager.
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
import android.view.View;
import android.view.ViewGroup;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.bookingFragments.CoursesFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.bookingFragments.VenuesFragment;
import com.raltavik.celebrate.longbeach.views.SlidingTabLayout;

public class BookingFragment extends Fragment {
    private static final String TAG = BookingFragment.class.getSimpleName();
    /**
     * Child fragment manager, so the pager's pages are owned by this fragment rather than by the
     * activity.
     */
    private FragmentManager mSelfFragmentManager;

    private ViewPager mPager;
    private BookingFragmentAdapter mAdapter;
    private SlidingTabLayout mTabLayout;

    /**
     * Read once in onCreate, so a theme change after creation only shows once the fragment is
     * created again.
     */
    private Property mProperty;


    /**
     * Same replace-and-commit helper as the other main fragments: the new instance is tagged TAG
     * and optionally added to the back stack, and the commit is scheduled rather than run at once.
     */
    public static BookingFragment newInstance(FragmentManager fragmentManager, int containerId, boolean addToBackStack) {
        BookingFragment fragment = new BookingFragment();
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
        mAdapter = new BookingFragmentAdapter(mSelfFragmentManager);

        // The cast requires the host to be MainActivity. A null Property is allowed and leaves the
        // tabs in the text_title color.
        mProperty = ((MainActivity)getActivity()).getProperty();

        // This fragment contributes no options menu items of its own.
        setHasOptionsMenu(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_bookings,container,false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        super.onViewCreated(view, savedInstanceState);

        mPager = (ViewPager) view.findViewById(R.id.pager_booking);
        mTabLayout = (SlidingTabLayout)view.findViewById(R.id.sliding_tabs_booking);



        // try to set theme color first
        int color = getResources().getColor(R.color.text_title);
        if (mProperty != null && mProperty.theme_color != null) {
            // parseColor throws IllegalArgumentException if theme_color is not a valid color
            // string.
            color = Color.parseColor(mProperty.theme_color);
        }

        // ColorStateList uses the first state set that matches, so the empty set, which matches
        // every state, must come last. Selected or pressed tabs get the theme color and all others
        // get tab_menu_unselected.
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

        ColorStateList colorStateList = new ColorStateList(states,colors);

        mTabLayout.setSelectedIndicatorColors(color);
        mTabLayout.setCustomTextColor(colorStateList);

        mPager.setAdapter(mAdapter);

        mTabLayout.setDistributeEvenly(true);
        mTabLayout.setViewPager(mPager);

    }


    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }


    /**
     * Serves two pages by position. FragmentStatePagerAdapter may destroy off-screen pages and
     * later ask getItem again, so each call returns a new instance.
     */
    private class BookingFragmentAdapter extends FragmentStatePagerAdapter {
        BookingFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return VenuesFragment.newInstance();
                case 1:
                    return CoursesFragment.newInstance();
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
                    result = getString(R.string.booking_venue);
                    break;
                case 1:
                    result = getString(R.string.booking_course);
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
