/*
 * Shows one venue booking record read-only, built the same way as the course record screen.
 * newInstance passes the record through the arguments bundle and swaps the fragment into a
 * container. onCreate restores the record from saved state or those arguments and reads the theme
 * colour. onViewCreated tints the toolbar and writes the record's fields into the layout's
 * TextViews; mVenue is the only state carried across recreation, saved in onSaveInstanceState.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.recordsFragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Record;

public class RecordBookingVenueFragment extends Fragment {

    /**
     * Used as the fragment tag in the transaction, so findFragmentByTag can locate this screen.
     */
    private static final String TAG = RecordBookingVenueFragment.class.getSimpleName();

    private static final String ARGUMENT_KEY_VENUE = "ArgumentVenue";
    private static final String EXTRA_STATE_VENUE = "ExtraVenue";

    private FragmentManager mSelfFragmentManager;
    private Gson mGson;

    private SharedPreferences mPreferences;
    private int mColor;
    private StateListDrawable mStateListDrawable;

    private Snackbar mSnackbar;

    private Toolbar mToolbarRecordBookingVenue;
    private LinearLayout mRecordBookingVenueBasicContainer;

    private TextView mTxtVenueUseFor;
    private TextView mTxtVenueName;
    private TextView mTxtVenueTime;
    private TextView mTxtVenueDate;
    private TextView mTxtVenueFee;
    private TextView mTxtVenuePaymentMethod;
    private TextView mTxtVenueStatus;

    private Record.VenueRecord mVenue;

    /**
     * Replaces whatever fragment holds containerIdToAdd and, if asked, records the change on the
     * back stack so Back returns to the previous screen. commit is scheduled, not immediate, so
     * the fragment is returned before it attaches.
     */
    public static RecordBookingVenueFragment newInstance(FragmentManager fragmentManager, int containerIdToAdd, boolean addToBackStack, Record.VenueRecord venue) {

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENT_KEY_VENUE, venue);

        RecordBookingVenueFragment fragment = new RecordBookingVenueFragment();
        fragment.setArguments(bundle);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(containerIdToAdd, fragment, TAG);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over arguments; if neither supplies a record, mVenue is null
        // and the fields keep their layout text.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mVenue = (Record.VenueRecord) bundle.getSerializable(ARGUMENT_KEY_VENUE);
            }
        } else {
            mVenue = (Record.VenueRecord) savedInstanceState.getSerializable(EXTRA_STATE_VENUE);

        }

        mSelfFragmentManager = getChildFragmentManager();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mGson = new Gson();

        // Color.parseColor throws IllegalArgumentException on a stored value it cannot read, so a
        // malformed ThemeColor preference stops onCreate.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{} // enabled
        };
        // Order matters here: the empty state set matches any state, so the disabled entry is
        // listed first to get a chance to match.
        mStateListDrawable = new StateListDrawable();
        mStateListDrawable.addState(states[0], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
        mStateListDrawable.addState(states[1], new ColorDrawable(mColor));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record_booking_venue, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbarRecordBookingVenue = (Toolbar) view.findViewById(R.id.toolbar_record_booking_venue);
        mRecordBookingVenueBasicContainer = (LinearLayout) view.findViewById(R.id.record_booking_venue_basic_container);

        mTxtVenueUseFor = (TextView) view.findViewById(R.id.txt_venue_use_for);
        mTxtVenueName = (TextView) view.findViewById(R.id.txt_venue_name);
        mTxtVenueTime = (TextView) view.findViewById(R.id.txt_venue_available_time);
        mTxtVenueDate = (TextView) view.findViewById(R.id.txt_venue_date);
        mTxtVenueFee = (TextView) view.findViewById(R.id.txt_venue_fee);
        mTxtVenuePaymentMethod = (TextView) view.findViewById(R.id.txt_venue_payment_method);
        mTxtVenueStatus = (TextView) view.findViewById(R.id.txt_venue_status);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the arrow behaves like the system Back key.
                getActivity().onBackPressed();
            }
        };

        // mutate keeps the colour filter from spreading to other drawables loaded from the same
        // back-button resource.
        Drawable nav_back = getResources().getDrawable(R.drawable.btn_back);
        if (nav_back != null) {
            nav_back.mutate();
            nav_back.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        mToolbarRecordBookingVenue.setNavigationIcon(nav_back);
        mToolbarRecordBookingVenue.setNavigationOnClickListener(onClickListener);
        mToolbarRecordBookingVenue.setTitle(getString(R.string.booking_venue));

        // The venue fee uses the same cost format string as the course screen, and the method and
        // status labels come from RecordsFragment's shared helpers. Without a record, none of
        // these views is touched.
        if (mVenue != null) {
            mTxtVenueName.setText(mVenue.name);
            mTxtVenueDate.setText(mVenue.date);
            mTxtVenueTime.setText(mVenue.time);
            mTxtVenueFee.setText(getString(R.string.format_booking_cost, mVenue.cost));
            mTxtVenuePaymentMethod.setText(RecordsFragment.methodLabel(getContext(), mVenue.method));
            mTxtVenueStatus.setText(RecordsFragment.statusLabel(getContext(), mVenue.status));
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

        // Saves the record, null included, under the key that onCreate reads when saved state
        // exists.
        outState.putSerializable(EXTRA_STATE_VENUE, mVenue);
    }
}
