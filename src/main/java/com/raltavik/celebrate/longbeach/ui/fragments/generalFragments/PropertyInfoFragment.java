/*
 * Displays a property's info page: a swipeable pager of cover images with a circle indicator, and
 * HTML text with clickable links, under a toolbar that becomes the activity's action bar.
 * newInstance packs the Info into the arguments and replaces the given container with the fragment
 * straight away. onCreate takes the Info from the arguments or, on re-creation, from saved state,
 * reads the theme colour, and builds the pager adapter on the child fragment manager.
 * onViewCreated then connects the views to that adapter and tints the back icon, and the options
 * menu is cleared so this screen shows no menu items.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.generalFragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Info;
import com.raltavik.celebrate.longbeach.objects.others.ImageViewPagerAdapter;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class PropertyInfoFragment extends Fragment {

    private final static String TAG = PropertyInfoFragment.class.getSimpleName();

    private final static String ARGUMENTS_KEY_PROPERTY_INFO = "ArgumentPropertyInfo";
    private final static String EXTRA_STATE_PROPERTY_INFO = "ExtraPropertyInfo";

    // Creates the fragment and puts it into the given container
    public static PropertyInfoFragment newInstance(FragmentManager fragmentManager, int containerId, boolean addToBackStack, Info info) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENTS_KEY_PROPERTY_INFO, info);
        PropertyInfoFragment fragment = new PropertyInfoFragment();
        fragment.setArguments(args);

        // Replace removes whatever fragment the container held; with addToBackStack, a back press
        // undoes the replace and brings that fragment back.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerId, fragment, TAG);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        // commitAllowingStateLoss commits even after the activity has saved its state, but this
        // transaction may then be missing if that state is later restored.
        fragmentTransaction.commitAllowingStateLoss();

        return fragment;
    }

    private Info mInfo;
    /**
     * The child manager owns the pager's page fragments, so they live and are restored with this
     * fragment rather than with the activity.
     */
    private FragmentManager mSelfFragmentManager;

    private ImageViewPagerAdapter mImageViewPagerAdapter;

    private SharedPreferences mPreferences;
    private int mColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true);

        if (savedInstanceState == null) {
            // firstLoad
            Bundle args = getArguments();
            if (args != null) {
                mInfo = (Info) args.getSerializable(ARGUMENTS_KEY_PROPERTY_INFO);
            }
        } else {
            // reCreate
            mInfo = (Info) savedInstanceState.getSerializable(EXTRA_STATE_PROPERTY_INFO);
        }
        mSelfFragmentManager = getChildFragmentManager();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));

        if (mInfo != null) {
            // A missing cover list is replaced by an empty one, so the adapter always gets a list
            // and onViewCreated can test isEmpty to hide the pager.
            if (mInfo.cover == null) {
                mInfo.cover = new ArrayList<>();
            }
            mImageViewPagerAdapter = new ImageViewPagerAdapter(mSelfFragmentManager, mInfo.cover);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_property_info, container, false);
    }

    private LinearLayout mInfoBaseContainer;
    private Toolbar mToolbarPropertyInfo;
    private FrameLayout mPagerContainer;
    private ViewPager mPager;
    private CircleIndicator mIndicator;
    private TextView mTxtPropertyInfo;

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        mInfoBaseContainer = (LinearLayout) fragmentView.findViewById(R.id.property_info_container);
        mToolbarPropertyInfo = (Toolbar) fragmentView.findViewById(R.id.toolbar_property_info);
        mPagerContainer = (FrameLayout) fragmentView.findViewById(R.id.pager_property_info_images_container);
        mPager = (ViewPager) fragmentView.findViewById(R.id.pager_property_info_images);
        mIndicator = (CircleIndicator) fragmentView.findViewById(R.id.indicator_property_info_images);
        mTxtPropertyInfo = (TextView) fragmentView.findViewById(R.id.txt_property_info);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbarPropertyInfo);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().onBackPressed();
            }
        };
        // mutate gives this drawable its own state, so the colour filter does not tint other users
        // of the same back-button resource.
        Drawable homeAsUpIndicator = getResources().getDrawable(R.drawable.btn_back);
        if (homeAsUpIndicator != null) {
            homeAsUpIndicator.mutate();
            homeAsUpIndicator.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        mToolbarPropertyInfo.setNavigationIcon(homeAsUpIndicator);
        // The navigation icon acts as a back button by passing the press to the activity.
        mToolbarPropertyInfo.setNavigationOnClickListener(onClickListener);

        if (mImageViewPagerAdapter != null) {
            mPager.setAdapter(mImageViewPagerAdapter);
            mIndicator.setViewPager(mPager);
        }
        // When the cover list is empty, as after the null replacement in onCreate, the pager
        // container is set GONE so it takes no space.
        if (mInfo.cover.isEmpty()) {
            mPagerContainer.setVisibility(View.GONE);
        } else {
            mPagerContainer.setVisibility(View.VISIBLE);
        }
        // Html.fromHtml turns the HTML into styled text with link spans; LinkMovementMethod on the
        // next line makes those spans respond to taps.
        mTxtPropertyInfo.setText(Html.fromHtml(mInfo.text.text));

        mTxtPropertyInfo.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing drops items that the activity or other fragments added, so this toolbar shows
        // no options.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // we can now replace or modify the menu inflated already
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState == null) {
            outState = new Bundle();
        }
        // Saved under the state key that onCreate reads when the fragment is re-created.
        outState.putSerializable(EXTRA_STATE_PROPERTY_INFO, mInfo);
    }
}
