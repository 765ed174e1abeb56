/*
 * Hosts a navigation-drawer screen that swaps one of five section fragments into its own child
 * container. newInstance commits the fragment into a parent container with a serialized Property
 * argument. onCreate restores the property and the selected section id from the arguments or the
 * saved state, and reads a theme colour from the default shared preferences. onViewCreated wires
 * the toolbar, the drawer and the drawer toggle, and onViewStateRestored then tints the menu icon
 * and shows the saved section. Drawer selections replace the section with a back stack entry on
 * the child manager, which onBackPressed pops when it reports whether it consumed the event.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.AccountFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.BookingFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.InfoAndNewsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.NoticesFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.ShoppingFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.utilities.Utilities;

public class MainFragment extends Fragment {
    private static final String ARGUMENT_KEY_PROPERTY = "ArgumentProperty";
    private static final String EXTRA_STATE_PROPERTY = "ExtraProperty";
    private static final String EXTRA_STATE_CURRENT_NAVIGATION_ID = "ExtraCurrentNavigationId";
    /**
     * Menu item id of the section in the child container; 0 until onCreate runs, and set to the
     * booking item when nothing was saved.
     */
    private int mCurrentNavigationId = 0;

    private static final String TAG = MainFragment.class.getSimpleName();

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mListViewNavigation;
    private NavigationDrawerToggle mDrawerToggle;
    private SharedPreferences mPreferences;
    private FragmentManager mSelfFragmentManager;
    private FragmentManager mActivityFragmentManager;
    private Property mProperty;
    /**
     * Theme colour read once in onCreate, then used for the drawer item background and for every
     * navigation icon tint.
     */
    private int mColor;

    /**
     * Builds the fragment, stores the property under the argument key, and replaces whatever is in
     * containerViewId under TAG. A null back stack name is used when addToBackStack is set.
     * commit() only schedules the transaction, so the returned fragment has not run onCreate yet.
     */
    public static MainFragment newInstance(FragmentManager fragmentManager, int containerViewId,
                                           boolean addToBackStack, Property property) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENT_KEY_PROPERTY, property);
        MainFragment fragment = new MainFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerViewId, fragment, TAG);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        return fragment;
    }

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the arguments supply the property. On recreation the saved state is
        // read instead, so the saved section id wins over the booking default.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey(ARGUMENT_KEY_PROPERTY)) {
                    mProperty = (Property) bundle.getSerializable(ARGUMENT_KEY_PROPERTY);
                }
            }
            mCurrentNavigationId = R.id.navigation_booking;
        } else {
            if (savedInstanceState.containsKey(EXTRA_STATE_PROPERTY)) {
                mProperty = (Property) savedInstanceState.getSerializable(EXTRA_STATE_PROPERTY);
            }
            // The booking item is the fallback when the id key is missing from the saved bundle.
            mCurrentNavigationId = savedInstanceState.
                    getInt(EXTRA_STATE_CURRENT_NAVIGATION_ID, R.id.navigation_booking);
        }
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mActivityFragmentManager = getActivity().getSupportFragmentManager();
        mSelfFragmentManager = getChildFragmentManager();
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. The
        // stored "ThemeColor" value, or the resource default, must be a form like "#FF0000", which
        // gives opaque red.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor",
                getString(R.string.default_theme_color)));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_main_fragment);
        // The logo is requested only when a property exists. A null property skips the load
        // entirely.
        if (mProperty != null) {
            String url = Utilities.getServerResourceUrl(mProperty.main_logo);
            Ion.with(getContext()).load(url).asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap bitmap) {
                            // The load completes asynchronously and may finish after the fragment
                            // is detached, when getActivity() would be null, so the result is
                            // dropped.
                            if (!isAdded()) {
                                return;
                            }
                            if (bitmap != null) {
                                ActionBar actionBar = ((MainActivity) getActivity()).
                                        getSupportActionBar();
                            }
                        }
                    });
        }
        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.main_fragment_drawer_layout);
        mListViewNavigation = (NavigationView) view.findViewById(R.id.list_view_navigation);
        // Every drawer item gets the same solid theme-colour background.
        mListViewNavigation.setItemBackground(new ColorDrawable(mColor));
        mListViewNavigation.setNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
        mDrawerToggle = new NavigationDrawerToggle(
                getActivity(), mDrawerLayout, mToolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // Registering the toggle as a drawer listener is what delivers state changes to
        // onDrawerStateChanged, which re-tints the icon.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The id is re-read on recreation. On first creation the bundle is null and the value set
        // in onCreate stays.
        if (savedInstanceState != null) {
            mCurrentNavigationId = savedInstanceState.
                    getInt(EXTRA_STATE_CURRENT_NAVIGATION_ID, R.id.navigation_booking);
        }
        // Sync first, then install the menu drawable, so the tinted custom icon is what remains on
        // the toolbar.
        mDrawerToggle.syncState();
        mToolbar.setNavigationIcon(R.drawable.btn_menu);
        try {
            Drawable drawable = mToolbar.getNavigationIcon();
            if (drawable != null) {
                // mutate() gives this icon its own state, so the colour filter does not tint other
                // users of the same drawable resource.
                drawable.mutate();
                // SRC_ATOP keeps the icon's alpha shape and paints it in the theme colour.
                drawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            }
            mToolbar.setNavigationIcon(drawable);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // A section the child container still holds, when this view is rebuilt, stays shown.
        if (mSelfFragmentManager.findFragmentById(R.id.main_fragment_container) != null) {
            return;
        }
        // An id matching no case, such as 0, leaves the container empty. Each case also checks the
        // matching drawer item, so the listener's isChecked test later skips reselecting the shown
        // section. These replacements use no back stack, so the first section is never popped by
        // onBackPressed.
        switch (mCurrentNavigationId) {
            case R.id.navigation_account:
                mListViewNavigation.setCheckedItem(R.id.navigation_account);
                AccountFragment.newInstance(mSelfFragmentManager, R.id.main_fragment_container, false);
                break;
            case R.id.navigation_booking:
                mListViewNavigation.setCheckedItem(R.id.navigation_booking);
                BookingFragment.newInstance(mSelfFragmentManager, R.id.main_fragment_container, false);
                break;
            case R.id.navigation_celebrate:
                mListViewNavigation.setCheckedItem(R.id.navigation_celebrate);
                ShoppingFragment.newInstance(mSelfFragmentManager, R.id.main_fragment_container, false);
                break;
            case R.id.navigation_news_and_info:
                mListViewNavigation.setCheckedItem(R.id.navigation_news_and_info);
                InfoAndNewsFragment.newInstance(mSelfFragmentManager, R.id.main_fragment_container, false);
                break;
            case R.id.navigation_notice:
                mListViewNavigation.setCheckedItem(R.id.navigation_notice);
                NoticesFragment.newInstance(mSelfFragmentManager, R.id.main_fragment_container, false);
                break;
        }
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The property and the section id are saved under their own keys. The id goes in as a
        // boxed Integer, which getInt in onCreate and onViewStateRestored reads back.
        outState.putSerializable(EXTRA_STATE_PROPERTY, mProperty);
        outState.putSerializable(EXTRA_STATE_CURRENT_NAVIGATION_ID, mCurrentNavigationId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarding the configuration change lets the toggle refresh its indicator for the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private NavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener =
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    // The drawer closes for every selection, including ids the switch does not
                    // handle.
                    mDrawerLayout.closeDrawers();
                    switch (menuItem.getItemId()) {
                        case R.id.navigation_account:
                            // Tapping the already-checked section does nothing but still returns
                            // true, so no duplicate fragment or back stack entry is added.
                            if (!menuItem.isChecked()) {
                                menuItem.setChecked(true);
                                // Each switch adds a child back stack entry. For example, booking,
                                // then account, then notice leaves two entries, and one back press
                                // returns to account.
                                AccountFragment.newInstance(mSelfFragmentManager, R.id.main_fragment_container, true);
                                mCurrentNavigationId = menuItem.getItemId();
                            }
                            return true;
                        case R.id.navigation_news_and_info:
                            if (!menuItem.isChecked()) {
                                menuItem.setChecked(true);
                                InfoAndNewsFragment.newInstance(mSelfFragmentManager, R.id.main_fragment_container, true);
                                mCurrentNavigationId = menuItem.getItemId();
                            }
                            return true;
                        case R.id.navigation_booking:
                            if (!menuItem.isChecked()) {
                                menuItem.setChecked(true);
                                BookingFragment.newInstance(mSelfFragmentManager, R.id.main_fragment_container, true);
                                mCurrentNavigationId = menuItem.getItemId();
                            }
                            return true;
                        case R.id.navigation_celebrate:
                            if (!menuItem.isChecked()) {
                                menuItem.setChecked(true);
                                ShoppingFragment.newInstance(mSelfFragmentManager, R.id.main_fragment_container, true);
                                mCurrentNavigationId = menuItem.getItemId();
                            }
                            return true;
                        case R.id.navigation_notice:
                            if (!menuItem.isChecked()) {
                                menuItem.setChecked(true);
                                NoticesFragment.newInstance(mSelfFragmentManager, R.id.main_fragment_container, true);
                                mCurrentNavigationId = menuItem.getItemId();
                            }
                            return true;
                    }
                    // Returning false for an unhandled id tells NavigationView not to show that
                    // item as selected.
                    return false;
                }
            };

    /**
     * Drawer toggle that re-tints the toolbar navigation icon whenever the drawer state changes.
     */
    private class NavigationDrawerToggle extends ActionBarDrawerToggle {

        private NavigationDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, @StringRes int openResId, @StringRes int closeResId) {
            super(activity, drawerLayout, toolbar, openResId, closeResId);
        }

        /**
         * Runs for every drawer state (idle, dragging, settling) and repeats the tint steps from
         * onViewStateRestored, so the toolbar keeps the theme-coloured menu icon.
         */
        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            mToolbar.setNavigationIcon(R.drawable.btn_menu);
            try {
                Drawable drawable = mToolbar.getNavigationIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
                }
                mToolbar.setNavigationIcon(drawable);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Returns null when the fragment was created without a property argument or saved state.
     */
    public Property getProperty() {
        return mProperty;
    }

    /**
     * 若自己容器的返回栈不为空，则弹出一项
     * @return 是否处理了返回事件
     */
    public boolean onBackPressed() {
        boolean hasHandled = false;
        try {
            // Pending commits are run first, so a section switch committed just before the back
            // press is already counted in the back stack size.
            mSelfFragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        try {
            int selfBackStackEntryCount = mSelfFragmentManager.getBackStackEntryCount();
            Log.d(TAG, "onBackPressed, selfBackStack: " + selfBackStackEntryCount);
            // popBackStack() is asynchronous, so true is returned before the pop completes. With
            // two entries one is popped and true is returned. With zero entries the result is
            // false and the caller handles the back press itself.
            if (selfBackStackEntryCount > 0) {
                mSelfFragmentManager.popBackStack();
                hasHandled = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return hasHandled;
    }
}
