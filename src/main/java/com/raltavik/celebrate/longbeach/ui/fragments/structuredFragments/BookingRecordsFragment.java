/*
 * Shows the signed-in user's booking records as two swipeable tabs, venue records and course
 * records, and fetches them from the server each time the view is created. onCreate restores or
 * creates the two lists and reads the theme colour. onViewCreated styles the toolbar and tabs,
 * attaches the pager adapter and starts loadBookingRecords. The Ion reply reaches
 * GetBookingRecordsCallback, which refills the shared lists in place and rebuilds the adapter so
 * both tab pages are created again from the new contents. Failures show a Snackbar on the base
 * container.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Record;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetBookingRecordsRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetBookingRecordsResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.recordsFragments.RecordsFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class BookingRecordsFragment extends Fragment {
    private static final String TAG = BookingRecordsFragment.class.getSimpleName();

    /**
     * Replaces whatever is in containerId with a new instance tagged TAG, optionally on the back
     * stack. commit only schedules the transaction, so the returned fragment is not yet attached
     * when this returns.
     */
    public static BookingRecordsFragment newInstance(FragmentManager fragmentManager, int containerId, boolean isAddToBackStack) {

        BookingRecordsFragment fragment = new BookingRecordsFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, TAG);
        if (isAddToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();

        return fragment;
    }

    /**
     * Bundle keys for the two record lists across recreation; onCreate reads them and
     * onSaveInstanceState writes them.
     */
    private static final String EXTRA_STATE_VENUE_RECORDS = "ExtraVenueRecords";
    private static final String EXTRA_STATE_COURSE_RECORDS = "ExtraCourseRecords";

    /**
     * Shared with the adapter's pages and the callback; once onCreate has run they are never null
     * and are always ArrayList instances, which the ArrayList casts elsewhere rely on.
     */
    private List<Record.VenueRecord> mVenueRecords;
    private List<Record.CourseRecord> mCourseRecords;

    /**
     * The child manager, so the pager's record pages belong to this fragment and not to the
     * activity.
     */
    private android.support.v4.app.FragmentManager mSelfFragmentManager;

    /**
     * Theme colour applied to the back icon, tab indicator and selected or pressed tab text.
     */
    private int mColor;
    private Toolbar mToolbarBookingRecords;
    private ViewPager mPager;
    private SlidingTabLayout mTabLayout;
    private BookingRecordsFragmentAdapter mAdapter;
    private SharedPreferences mPreferences;
    private Gson mGson;

    private LinearLayout mBookingRecordsBaseContainer;
    private Snackbar mSnackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records restored here are shown at once, before the new request started in onViewCreated
        // returns.
        if(savedInstanceState != null){
            mVenueRecords = (ArrayList<Record.VenueRecord>) savedInstanceState.getSerializable(EXTRA_STATE_VENUE_RECORDS);
            mCourseRecords = (ArrayList<Record.CourseRecord>) savedInstanceState.getSerializable(EXTRA_STATE_COURSE_RECORDS);
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mGson = new Gson();

        mSelfFragmentManager = getChildFragmentManager();

        // Empty lists on first creation, or when nothing was saved, so clear and addAll in the
        // callback never meet null.
        if(mVenueRecords == null){
            mVenueRecords = new ArrayList<Record.VenueRecord>();
        }
        if(mCourseRecords == null){
            mCourseRecords = new ArrayList<Record.CourseRecord>();
        }

        // Built before a view exists; onViewCreated attaches it to the pager.
        mAdapter = new BookingRecordsFragmentAdapter(mSelfFragmentManager);
        setHasOptionsMenu(false);
        // Color.parseColor throws IllegalArgumentException if the stored string is not a valid
        // colour; the resource default is used only when no "ThemeColor" entry exists.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_booking_records, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBookingRecordsBaseContainer = (LinearLayout) view.findViewById(R.id.booking_records_base_container);

        mPager = (ViewPager) view.findViewById(R.id.pager_booking_record);
        mTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs_booking_record);
        mToolbarBookingRecords = (Toolbar) view.findViewById(R.id.toolbar_booking_records);

        // Change the color of the indicator and unselected text color
        final int[][] states = new int[][] {new int[] { android.R.attr.state_selected },
                new int[] { android.R.attr.state_pressed },
                new int[] { }};
        // colors for each state
        final int[] colors = new int[] { mColor, mColor, getResources().getColor(R.color.tab_menu_unselected)};

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbarBookingRecords);
        View.OnClickListener onBackClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        };

        // mutate gives this drawable its own state, so the colour filter does not tint other uses
        // of the same resource.
        Drawable b = getResources().getDrawable(R.drawable.btn_back);
        if (b != null) {
            b.mutate();
            b.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        mToolbarBookingRecords.setTitle(getString(R.string.title_booking_records));
        mToolbarBookingRecords.setNavigationIcon(b);
        mToolbarBookingRecords.setNavigationOnClickListener(onBackClick);
        final ColorStateList csl = new ColorStateList(states, colors);
        mTabLayout.setSelectedIndicatorColors(mColor);
        mTabLayout.setCustomTextColor(csl);
        // The adapter must be set on the pager before setViewPager, because the tab strip builds
        // its tabs from the pager's adapter.
        mPager.setAdapter(mAdapter);
        mTabLayout.setDistributeEvenly(true);
        mTabLayout.setViewPager(mPager);

        // Runs every time the view is created, so coming back from the back stack fetches the
        // records again.
        loadBookingRecords();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The casts hold because every value these fields ever get is an ArrayList, which is
        // Serializable.
        outState.putSerializable(EXTRA_STATE_VENUE_RECORDS, (ArrayList<Record.VenueRecord>) mVenueRecords);
        outState.putSerializable(EXTRA_STATE_COURSE_RECORDS, (ArrayList<Record.CourseRecord>) mCourseRecords);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the request from the saved username, token and display language (empty strings when
     * missing) and posts it as JSON through Ion, with MainActivity's progress dialog shown while
     * it runs.
     */
    private void loadBookingRecords(){
        try {
            GetBookingRecordsRequest request = new GetBookingRecordsRequest();
            request.username = mPreferences.getString("Username", new String());
            request.token = mPreferences.getString("Token", new String());
            request.language_id = mPreferences.getString("DisplayLanguage", new String());
            request.from = "android";

            // Gets the same URL and request object that are sent, so the callback can log them if
            // the reply cannot be parsed.
            GetBookingRecordsCallback callback = new GetBookingRecordsCallback(getContext(), Api.getApi(Api.GET_BOOKING_RECORDS), request);
            Ion.with(getContext()).load(Api.getApi(Api.GET_BOOKING_RECORDS))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject()).asJsonObject().withResponse()
                    .setCallback(callback);
        } catch (Exception e){
            // Any failure while the request is being built or sent ends here, for example when the
            // activity is not a MainActivity. It is logged and shown only while the fragment is
            // attached and has its container.
            Log.e(TAG, e.getMessage(), e);

            if(!isAdded()){
                return;
            }
            if(mBookingRecordsBaseContainer == null || mBookingRecordsBaseContainer.getContext() == null){
                return;
            }
            // Only one Snackbar is kept; a visible one is dismissed before the new one is shown.
            if(mSnackbar != null && mSnackbar.isShown()){
                mSnackbar.dismiss();
            }
            mSnackbar = Snackbar.make(mBookingRecordsBaseContainer, e.getMessage(), Snackbar.LENGTH_LONG);
            mSnackbar.show();
        }
    }

    private class GetBookingRecordsCallback extends ApiCallback {

        GetBookingRecordsCallback(Context context, String url, ApiRequest request){
            super(context, url, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            // mObject, mErrorString, mApi and mRequest, used below, are fields inherited from
            // ApiCallback and not declared here.
            super.onCompleted(e, result);

            // The response can arrive after the fragment is detached or its view is gone; the
            // records load again when the view is created anew.
            if(!isAdded() || getView() == null) {
                return;
            }

            GetBookingRecordsResponse response = null;
            // With no body, or a body that does not parse, response stays null and the code goes
            // to the error branch.
            if(mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<GetBookingRecordsResponse>() {
                    }.getType());
                } catch (Exception parseException) {
                    // Logs the endpoint, HTTP status code, request JSON and raw body together, so
                    // one log line shows the failing exchange.
                    Log.e(mApi, BookingRecordsFragment.this.getString(R.string.format_error_log_api_response_code_request_response,
                            mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, parseException.getMessage(), parseException);
                    response = null;
                }
            }
            // Counts as success only when the flag is true and data is present. Both lists are
            // cleared first, so repeated loads replace the old records and do not add to them. A
            // null sub-list leaves that tab empty.
            if(response != null && response.success && response.data != null) {
                mVenueRecords.clear();
                mCourseRecords.clear();
                if(response.data.venue_records != null) {
                    mVenueRecords.addAll(response.data.venue_records);
                }
                if(response.data.course_records != null) {
                    mCourseRecords.addAll(response.data.course_records);
                }

                // The lists are refilled in place, but pages that already exist keep their old
                // content. Swapping in a new adapter makes the pager ask getItem again, so both
                // pages are built from the refilled lists. The tab strip is then bound again to
                // the new adapter.
                mPager.setAdapter(null);
                mAdapter = new BookingRecordsFragmentAdapter(mSelfFragmentManager);
                mPager.setAdapter(mAdapter);
                mTabLayout.setViewPager(mPager);
            } else if(mErrorString.isEmpty()) {
                mErrorString = BookingRecordsFragment.this.getString(R.string.error_network_error);
            }
            // On success with no message set, nothing is shown. If mErrorString is not empty even
            // after a successful refill, the Snackbar still appears.
            if(mErrorString.isEmpty()) {
                return;
            }
            if(mBookingRecordsBaseContainer != null && mBookingRecordsBaseContainer.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }
                mSnackbar = Snackbar.make(mBookingRecordsBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Fixed two-page adapter: position 0 shows venue records and position 1 shows course records.
     * Each page gets the current list at the moment getItem runs.
     */
    private class BookingRecordsFragmentAdapter extends FragmentStatePagerAdapter {

        BookingRecordsFragmentAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = RecordsFragment.newInstance((ArrayList<Record.VenueRecord>) mVenueRecords);
                    break;
                case 1:
                    fragment = RecordsFragment.newInstance((ArrayList<Record.CourseRecord>) mCourseRecords);
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The label stays empty for any position other than 0 or 1.
            String tabLabel = new String();
            switch (position) {
                case 0:
                    tabLabel = BookingRecordsFragment.this.getString(R.string.record_venue);
                    break;
                case 1:
                    tabLabel = BookingRecordsFragment.this.getString(R.string.record_course);

                    break;
            }
            return tabLabel;
        }

        @Override
        public int getCount() {
            // Must match the two cases in getItem and getPageTitle.
            return 2;
        }
    }

}
