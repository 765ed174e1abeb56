/*
 * Shows one course booking record read-only. A static factory puts the record in the fragment's
 * arguments and swaps the fragment into a container. onCreate recovers the record from saved state
 * or those arguments and reads the theme colour. onViewCreated builds the toolbar and a ListView
 * whose inflated header and footer hold every course field. The record lives in mCourse, which
 * onSaveInstanceState writes back so a recreated fragment reads the same object; because the
 * adapter is empty, the screen is just the header and footer stacked inside the list.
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Record;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class RecordBookingCourseFragment extends Fragment {

    /**
     * Used as the transaction tag, so the host can find this fragment with findFragmentByTag.
     */
    private static final String TAG = RecordBookingCourseFragment.class.getSimpleName();

    /**
     * The argument key and the saved-state key differ; onCreate reads only one of them, depending
     * on whether saved state exists.
     */
    private static final String ARGUMENT_KEY_COURSE = "ArgumentCourse";
    private static final String EXTRA_STATE_COURSE = "ExtraCourse";

    private LinearLayout mRecordBookingCourseBaseContainer;

    private FragmentManager mSelfFragmentManager;
    private Gson mGson;

    private SharedPreferences mPreferences;
    private int mColor;
    private StateListDrawable mStateListDrawable;

    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;

    private Snackbar mSnackbar;

    private Toolbar mToolbarBookingCourse;

    private Record.CourseRecord mCourse;

    private ListView mListCourseRecordFee;

    private LinearLayout mCourseFeeRecordSeparator;
    private TextView mTxtTitleTotal;
    private TextView mTxtTotalCost;
    private TextView mTxtCoursePaymentMethod;
    private TextView mTxtCourseStatus;

    private TextView mTxtCourseName;
    private TextView mTxtCourseTime;
    private TextView mTxtCourseDate;
    private TextView mTxtCourseDateRemarks;
    private TextView mTxtCourseLesson;
    private TextView mTxtCourseVenue;
    private TextView mTxtCourseRemarks;

    /**
     * Builds and shows the fragment in one call. The record travels as a Serializable in the
     * arguments bundle, and replace removes whatever fragment sits in containerIdToAdd.
     * addToBackStack lets Back restore that fragment. commit schedules the transaction rather than
     * running it at once, so the returned fragment is not yet attached when this returns.
     */
    public static RecordBookingCourseFragment newInstance(FragmentManager fragmentManager, int containerIdToAdd, boolean addToBackStack, Record.CourseRecord course) {

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENT_KEY_COURSE, course);

        RecordBookingCourseFragment fragment = new RecordBookingCourseFragment();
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

        // Saved state wins over arguments, so a recreated fragment keeps the record it saved. With
        // no arguments bundle, mCourse stays null and onViewCreated leaves the fields at their
        // layout defaults.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mCourse = (Record.CourseRecord) bundle.getSerializable(ARGUMENT_KEY_COURSE);
            }
        } else {
            mCourse = (Record.CourseRecord) savedInstanceState.getSerializable(EXTRA_STATE_COURSE);

        }

        mSelfFragmentManager = getChildFragmentManager();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Both formats take their patterns from string resources with the device locale; the
        // record's date and time are shown as stored, without passing through them.
        mDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());
        mTimeFormat = new SimpleDateFormat(getString(R.string.format_server_time), Locale.getDefault());
        mGson = new Gson();

        // The theme colour is a preference string with a resource default; Color.parseColor throws
        // IllegalArgumentException if the stored value is not a colour it can read, which fails
        // onCreate.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{} // enabled
        };
        // A StateListDrawable picks the first state set that matches, and the empty set matches
        // every state, so the disabled entry must be added first or it would never be chosen.
        mStateListDrawable = new StateListDrawable();
        mStateListDrawable.addState(states[0], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
        mStateListDrawable.addState(states[1], new ColorDrawable(mColor));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record_booking_course, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecordBookingCourseBaseContainer = (LinearLayout) view.findViewById(R.id.record_booking_course_basic_container);

        mToolbarBookingCourse = (Toolbar) view.findViewById(R.id.toolbar_record_booking_course);

        mListCourseRecordFee = (ListView) view.findViewById(R.id.list_course_record_fee);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow acts like the system Back key, popping this fragment when it
                // was added to the back stack.
                getActivity().onBackPressed();
            }
        };

        // mutate gives this drawable its own state, so tinting it does not tint other users of the
        // same back-button resource.
        Drawable nav_back = getResources().getDrawable(R.drawable.btn_back);
        if (nav_back != null) {
            nav_back.mutate();
            nav_back.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        mToolbarBookingCourse.setNavigationIcon(nav_back);
        mToolbarBookingCourse.setNavigationOnClickListener(onClickListener);
        mToolbarBookingCourse.setTitle(getString(R.string.booking_course));

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        // Header and footer are inflated without a parent because the ListView adopts them; their
        // TextViews are kept in fields so the record can be written into them below.
        View headerView = layoutInflater.inflate(R.layout.header_course_preview_details, null);
        mTxtCourseName = (TextView) headerView.findViewById(R.id.txt_course_name);
        mTxtCourseTime = (TextView) headerView.findViewById(R.id.txt_course_time);
        mTxtCourseDate = (TextView) headerView.findViewById(R.id.txt_course_date);
        mTxtCourseDateRemarks = (TextView) headerView.findViewById(R.id.txt_course_date_remarks);
        mTxtCourseLesson = (TextView) headerView.findViewById(R.id.txt_course_lesson);
        mTxtCourseVenue = (TextView) headerView.findViewById(R.id.txt_course_venue);
        mTxtCourseRemarks = (TextView) headerView.findViewById(R.id.txt_course_remarks);

        View footerView = layoutInflater.inflate(R.layout.footer_course_record_details, null);
        mCourseFeeRecordSeparator = (LinearLayout) footerView.findViewById(R.id.course_fee_preview_separator);
        mTxtTitleTotal = (TextView) footerView.findViewById(R.id.txt_title_total);
        mTxtTotalCost = (TextView) footerView.findViewById(R.id.txt_total_cost);
        mTxtCoursePaymentMethod = (TextView) footerView.findViewById(R.id.txt_course_payment_method);
        mTxtCourseStatus = (TextView) footerView.findViewById(R.id.txt_course_status);

        mCourseFeeRecordSeparator.setBackgroundColor(mColor);
        mTxtTitleTotal.setTextColor(mColor);
        mTxtTotalCost.setTextColor(mColor);
        // Starts at a formatted zero so the total is never blank; the record's cost replaces it
        // when a record is present.
        mTxtTotalCost.setText(getString(R.string.format_booking_cost, 0f));

        // On older platforms ListView accepts header and footer views only before an adapter is
        // set, so these calls come first.
        mListCourseRecordFee.addHeaderView(headerView);
        mListCourseRecordFee.addFooterView(footerView);
        // The record has no fee lines; an empty adapter shows the header and footer.
        mListCourseRecordFee.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1));

        if (mCourse != null) {
            mTxtCourseName.setText(mCourse.name);
            mTxtCourseTime.setText(mCourse.time);
            mTxtCourseDate.setText(mCourse.date);
            mTxtCourseVenue.setText(mCourse.venue);
            mTxtCourseRemarks.setText(mCourse.remarks);
            mTxtTotalCost.setText(getString(R.string.format_booking_cost, mCourse.cost));
            // Payment method and status codes are turned into text by RecordsFragment's static
            // helpers, which the venue record screen also uses.
            mTxtCoursePaymentMethod.setText(RecordsFragment.methodLabel(getContext(), mCourse.method));
            mTxtCourseStatus.setText(RecordsFragment.statusLabel(getContext(), mCourse.status));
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

        // Stores the record, possibly null, under the saved-state key that onCreate reads on
        // recreation.
        outState.putSerializable(EXTRA_STATE_COURSE, mCourse);
    }

    private class ViewHolder {
        TextView txtTitleCourseFeeItem;
        TextView txtCourseFeeItem;
    }
}
