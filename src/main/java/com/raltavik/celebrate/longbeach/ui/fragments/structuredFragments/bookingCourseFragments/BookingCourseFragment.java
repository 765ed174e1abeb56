/*
 * Shows one course's details with a quantity picker for each fee item, and sends a preview-booking
 * request built from the picked quantities. The Course arrives as a serializable argument, or from
 * saved state after recreation. onCreate normalises null fee and cover lists and null counts, and
 * onViewCreated binds the header, the fee list and the submit button. The fee adapter changes the
 * Fee objects inside mCourse.fee directly, so the picked counts live in the same list that is
 * saved in onSaveInstanceState, sent in the request and handed to the next screen. On a successful
 * response the callback opens PreviewBookingCourseFragment; failures are shown in a Snackbar.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.bookingCourseFragments;

import android.content.Context;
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
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Course;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.others.ImageViewPagerAdapter;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.PreviewBookingCourseRequest;
import com.raltavik.celebrate.longbeach.objects.responses.PreviewBookingCourseResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

public class BookingCourseFragment extends Fragment {
    private static final String TAG = BookingCourseFragment.class.getSimpleName();
    /**
     * Saved-state key for the course. It is separate from the argument key below so onCreate can
     * tell restored state from a first launch.
     */
    private static final String EXTRA_STATE_COURSE = "ExtraCourse";
    private static final String ARGUMENT_KEY_COURSE = "ArgumentCourse";

    private LinearLayout mBookingBaseContainer;
    private Toolbar mToolbarBookingCourse;

    private ViewPager mPager;
    private CircleIndicator mIndicator;
    private TextView mTxtCourseName;
    private TextView mTxtCourseTime;
    private TextView mTxtCourseDate;
    private TextView mTxtCourseDateRemarks;
    private TextView mTxtCourseLesson;
    private TextView mTxtCourseFee;
    private TextView mTxtCourseVenue;
    private TextView mTxtCourseApplicationPeriod;
    private TextView mTxtCourseRemarks;
    private ListView mListCourseFee;

    private Button mBtnSumbit;

    private SharedPreferences mPreferences;
    private FragmentManager mSelfFragmentManager;
    private Snackbar mSnackbar;

    private Course mCourse;
    private ImageViewPagerAdapter mImageViewPagerAdapter;
    private FeeItemAdapter mFeeItemAdapter;
    private Gson mGson;

    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;

    private int mColor;

    /**
     * Registered only on the submit button. It sends the current course, including the counts
     * picked in the fee list.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    previewBookingSubmission(mCourse);
                    break;
            }
        }
    };

    /**
     * Creates the fragment with the course as an argument and commits a replace into containerId,
     * tagged with TAG, so the returned fragment is already scheduled. When addToBackStack is true
     * an unnamed back-stack entry is pushed, so Back restores the content that was replaced.
     */
    public static BookingCourseFragment newInstance(FragmentManager fragmentManager, int containerId, boolean addToBackStack, Course course) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_KEY_COURSE, course);

        BookingCourseFragment fragment = new BookingCourseFragment();
        fragment.setArguments(arguments);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, TAG);
        if (addToBackStack == true) {
            transaction.addToBackStack(null);
        }
        transaction.commit();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments because the saved course carries the counts the user
        // changed, while the arguments still hold the original course.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();

            if (arguments != null) {
                mCourse = (Course) arguments.getSerializable(BookingCourseFragment.ARGUMENT_KEY_COURSE);
            }
        } else {
            mCourse = (Course) savedInstanceState.getSerializable(BookingCourseFragment.EXTRA_STATE_COURSE);
        }

        mSelfFragmentManager = getChildFragmentManager();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());
        mTimeFormat = new SimpleDateFormat(getString(R.string.format_server_time), Locale.getDefault());
        mGson = new Gson();

        // A null fee list becomes empty so that later loops, including the ones in onViewCreated
        // and previewBookingSubmission, can call size() without null checks.
        if (mCourse != null) {
            if (mCourse.fee == null) {
                mCourse.fee = new ArrayList<>();
            }
        }

        if (mCourse != null) {
            if (mCourse.fee != null) {
                // Null counts become 0 so the adapter can display and compare them. set() writes
                // back the same object, so the list's contents stay unchanged.
                for (int index = 0; index < mCourse.fee.size(); index++) {
                    Course.Fee fee = mCourse.fee.get(index);
                    if (fee.count == null) {
                        fee.count = 0;
                    }
                    mCourse.fee.set(index, fee);
                }
                // The adapter wraps the course's own list, so every plus or minus click changes
                // the same Fee objects that are later saved and submitted.
                mFeeItemAdapter = new FeeItemAdapter(getContext(), (ArrayList<Course.Fee>)mCourse.fee);
            }
        }

        if (mCourse != null) {
            if (mCourse.cover == null) {
                mCourse.cover = new ArrayList<>();
            }
        }

        if (mCourse != null) {
            if (mCourse.cover != null) {
                // Because cover was normalised above, this adapter exists whenever a course is
                // present, even with no images. Visibility is decided later from cover.isEmpty().
                mImageViewPagerAdapter = new ImageViewPagerAdapter(getChildFragmentManager(), mCourse.cover);
            }
        }

        // The theme colour string comes from preferences, with the resource default as fallback.
        // It tints the back icon, the enabled submit background, the fee text and the plus/minus
        // icons.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_course_booking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBookingBaseContainer = (LinearLayout) view.findViewById(R.id.booking_base_container);
        mToolbarBookingCourse = (Toolbar) view.findViewById(R.id.toolbar_booking_course);
        mListCourseFee = (ListView) view.findViewById(R.id.list_course_fee);
        mBtnSumbit = (Button) view.findViewById(R.id.btn_submit);

        ((MainActivity) getActivity()).setSupportActionBar(mToolbarBookingCourse);

        View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) { getActivity().onBackPressed(); }
        };

        Drawable drawable = getResources().getDrawable(R.drawable.btn_back);

        if (drawable != null) {
            // mutate() gives this drawable its own state, so the colour filter does not tint other
            // uses of the same back-icon resource.
            drawable.mutate();
            drawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        mToolbarBookingCourse.setTitle(R.string.booking_course);
        mToolbarBookingCourse.setNavigationIcon(drawable);
        mToolbarBookingCourse.setNavigationOnClickListener(backClickListener);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The course details are inflated as a ListView header so they scroll together with the
        // fee rows instead of sitting in a fixed area.
        View courseDetailsHeader = inflater.inflate(R.layout.header_course_details, null);

        mPager = (ViewPager) courseDetailsHeader.findViewById(R.id.pager_course_images);
        mIndicator = (CircleIndicator) courseDetailsHeader.findViewById(R.id.indicator_course_images);
        mTxtCourseName = (TextView) courseDetailsHeader.findViewById(R.id.txt_course_name);
        mTxtCourseTime = (TextView) courseDetailsHeader.findViewById(R.id.txt_course_time);
        mTxtCourseDate = (TextView) courseDetailsHeader.findViewById(R.id.txt_course_date);
        mTxtCourseDateRemarks = (TextView) courseDetailsHeader.findViewById(R.id.txt_course_date_remarks);
        mTxtCourseLesson = (TextView) courseDetailsHeader.findViewById(R.id.txt_course_lesson);
        mTxtCourseFee = (TextView) courseDetailsHeader.findViewById(R.id.txt_course_fee);
        mTxtCourseVenue = (TextView) courseDetailsHeader.findViewById(R.id.txt_course_venue);
        mTxtCourseApplicationPeriod = (TextView) courseDetailsHeader.findViewById(R.id.txt_course_application_period);
        mTxtCourseRemarks = (TextView) courseDetailsHeader.findViewById(R.id.txt_course_remarks);

        // The header is added before setAdapter, an order that older platform versions require.
        mListCourseFee.addHeaderView(courseDetailsHeader);
        mListCourseFee.setAdapter(mFeeItemAdapter);

        // StateListDrawable uses the first entry whose states match, so disabled is checked before
        // pressed and the empty set acts as the catch-all. A disabled button that is pressed
        // therefore shows the disabled colour.
        int[][] states = new int[][] {
                new int[]{-android.R.attr.state_enabled},    // disabled
                new int[]{android.R.attr.state_pressed},  // pressed
                new int[] {}  // enabled
        };

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(states[0],new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
        stateListDrawable.addState(states[1],new ColorDrawable(getResources().getColor(R.color.main_background)));
        stateListDrawable.addState(states[2],new ColorDrawable(mColor));

        mBtnSumbit.setBackground(stateListDrawable);
        mBtnSumbit.setOnClickListener(mOnClickListener);

        // Submit is enabled only if at least one fee count is above zero. For example, counts [0,
        // 2] enable it, while [0, 0] or an empty fee list disable it. The same rule is recomputed
        // after each minus click.
        boolean disableCheckout = true;

        if (mCourse != null) {
            for (int index = 0; index < mCourse.fee.size(); index++) {
                Course.Fee fee = mCourse.fee.get(index);
                if (fee.count != null && fee.count > 0) {
                    disableCheckout = false;
                }
            }
        }

        if (disableCheckout == true) {
            mBtnSumbit.setEnabled(false);
        } else {
            mBtnSumbit.setEnabled(true);
        }

        if (mCourse != null) {
            mTxtCourseName.setText(mCourse.name);
            
            try {
                // Server date and time strings are parsed with the server formats and then
                // reformatted through string resources. One failed parse skips the remaining lines
                // of this block: a bad start_time leaves the time, date and application period all
                // unset.
                mTxtCourseTime.setText(getString(R.string.format_booking_time, mTimeFormat.parse(mCourse.start_time), mTimeFormat.parse(mCourse.end_time)));
                mTxtCourseDate.setText(getString(R.string.format_course_date, mDateFormat.parse(mCourse.start_date), mDateFormat.parse(mCourse.end_date)));
                mTxtCourseApplicationPeriod.setText(getString(R.string.format_course_date, mDateFormat.parse(mCourse.booking_from), mDateFormat.parse(mCourse.booking_to)));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // The Snackbar is shown only while the fragment is attached and the container
                // exists. A visible one is dismissed first so messages do not stack.
                if (isAdded() == true && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                    if (mSnackbar != null && mSnackbar.isShown() == true) mSnackbar.dismiss();
                    mSnackbar = Snackbar.make(mBookingBaseContainer, e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }

            mTxtCourseDateRemarks.setText(mCourse.date_remarks);

            mTxtCourseLesson.setText(String.valueOf(mCourse.lesson));

            // Builds one line per fee, separated by the line_break resource, and shows a null cost
            // as 0. Two fees give "format(cost1, name1)", a break, then "format(cost2, name2)".
            // With no fees the view keeps its layout text.
            if (mCourse.fee != null && mCourse.fee.isEmpty() == false) {
                StringBuilder fee = new StringBuilder();
                for (int index = 0; index < mCourse.fee.size(); index++) {
                    if (index > 0) fee.append(getString(R.string.line_break));

                    Course.Fee item = mCourse.fee.get(index);
                    fee.append(getString(R.string.format_course_fee, item.cost == null ? 0 : item.cost, item.name));
                }

                mTxtCourseFee.setText(fee.toString());
            }

            mTxtCourseVenue.setText(mCourse.venue);

            if (mCourse.remarks != null) {
                mTxtCourseRemarks.setText(mCourse.remarks);
            }

            // The pager and indicator are hidden by default and shown only when there is an image
            // adapter and at least one cover image.
            mPager.setVisibility(View.GONE);
            mIndicator.setVisibility(View.GONE);

            if (mImageViewPagerAdapter != null) {
                mPager.setAdapter(mImageViewPagerAdapter);
                mIndicator.setViewPager(mPager);

                if (mCourse.cover.isEmpty() == false) {
                    mPager.setVisibility(View.VISIBLE);
                    mIndicator.setVisibility(View.VISIBLE);
                }
            }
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

        // Saves the course together with the user's picked counts, which onCreate restores in
        // preference to the arguments.
        outState.putSerializable(BookingCourseFragment.EXTRA_STATE_COURSE, mCourse);
    }

    /**
     * Credentials and language come from preferences, with an empty string when a value is absent.
     * The request carries the whole fee list as apply, including items whose count is 0.
     */
    private void previewBookingSubmission(Course course) {
        PreviewBookingCourseRequest request = new PreviewBookingCourseRequest();

        request.username = mPreferences.getString("Username", new String());
        request.token = mPreferences.getString("Token", new String());
        request.language_id = mPreferences.getString("DisplayLanguage", new String());
        request.from = "android";
        request.course_id = course.pid;

        for (int index = 0; index < course.fee.size(); index++) {
            Course.Fee fee = course.fee.get(index);
            // Each fee's pid is copied into fee_id before sending. This changes the shared Fee
            // objects, so the course later passed to the preview screen has fee_id set too.
            fee.fee_id = fee.pid;
            course.fee.set(index, fee);
        }

        request.apply = course.fee;

        String api = Api.getApi(Api.PREVIEW_COURSE_APPLICATION);
        PreviewBookingCallback callback = new PreviewBookingCallback(getContext(), api, request);

        // The request is serialised by Gson into the JSON body. The activity's progress dialog is
        // shown while the call runs, and the response is delivered to the callback.
        Ion.with(getContext())
                .load(api)
                .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                .asJsonObject().withResponse().setCallback(callback);
    }

    /**
     * Caches one row's subviews in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        LinearLayout courseFeeContainer;
        TextView txtCourseFeeItemName;
        ImageButton btnCourseFeeItemMinus;
        ImageButton btnCourseFeeItemPlus;
        TextView txtCourseFeeItemCount;
    }

    /**
     * Shows each fee with its count and minus/plus buttons. Clicks change the Fee objects in
     * mCourse.fee and refresh the list.
     */
    private class FeeItemAdapter extends ArrayAdapter<Course.Fee> {
        private LayoutInflater mInflater;

        FeeItemAdapter(Context context, ArrayList<Course.Fee> feeList) {
            super(context, R.layout.layout_course_fee, feeList);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated and given a holder only when no recycled view is offered;
            // otherwise the holder comes from the recycled view's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_course_fee, parent, false);

                holder = new ViewHolder();
                holder.courseFeeContainer = (LinearLayout) convertView.findViewById(R.id.course_fee_container);
                holder.txtCourseFeeItemName = (TextView) convertView.findViewById(R.id.txt_course_fee_item_name);
                holder.btnCourseFeeItemMinus = (ImageButton) convertView.findViewById(R.id.btn_course_fee_item_minus);
                holder.btnCourseFeeItemPlus = (ImageButton) convertView.findViewById(R.id.btn_course_fee_item_plus);
                holder.txtCourseFeeItemCount = (TextView) convertView.findViewById(R.id.txt_course_fee_item_count);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows alternate colours: position 0 uses the secondary background, position 1 the
            // primary, position 2 the secondary, and so on.
            if (position % 2 != 1) {
                holder.courseFeeContainer.setBackgroundColor(getResources().getColor(R.color.linear_background_secondary));
            } else {
                holder.courseFeeContainer.setBackgroundColor(getResources().getColor(R.color.linear_background_primary));
            }

            holder.txtCourseFeeItemName.setTextColor(mColor);
            holder.txtCourseFeeItemCount.setTextColor(mColor);

            // Each button gets separate default and pressed drawables. Only the default ones are
            // mutated and tinted, so pressing shows the icon without the theme tint.
            Drawable minusDefaultDrawable = getResources().getDrawable(R.drawable.btn_minus);
            Drawable minusPressedDrawable = getResources().getDrawable(R.drawable.btn_minus);

            Drawable plusDefaultDrawable = getResources().getDrawable(R.drawable.btn_plus);
            Drawable plusPressedDrawable = getResources().getDrawable(R.drawable.btn_plus);

            if (minusDefaultDrawable != null) {
                minusDefaultDrawable.mutate();
                minusDefaultDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            }

            if (plusDefaultDrawable != null) {
                plusDefaultDrawable.mutate();
                plusDefaultDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            }

            // The pressed state is added first because the first matching entry wins; the empty
            // set is the fallback for every other state.
            StateListDrawable minusStateDrawable = new StateListDrawable();
            minusStateDrawable.addState(new int[] {android.R.attr.state_pressed} , minusPressedDrawable);
            minusStateDrawable.addState(new int[] {} , minusDefaultDrawable);

            StateListDrawable plusStateDrawable = new StateListDrawable();
            plusStateDrawable.addState(new int[] {android.R.attr.state_pressed} , plusPressedDrawable);
            plusStateDrawable.addState(new int[] {} , plusDefaultDrawable);

            holder.btnCourseFeeItemMinus.setImageDrawable(minusStateDrawable);
            holder.btnCourseFeeItemPlus.setImageDrawable(plusStateDrawable);

            // A new listener is made on each bind and captures this row's fee, so a recycled view
            // always acts on the item it currently shows.
            final Course.Fee fee = getItem(position);
            if (fee != null) {
                holder.txtCourseFeeItemName.setText(fee.name);
                holder.txtCourseFeeItemCount.setText(String.valueOf(fee.count));

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.btn_course_fee_item_minus:
                                if (fee.count == null) fee.count = 0;

                                // Decreases only while the count is above both zero and min. With
                                // min 1 and count 1 nothing changes; with min 0 and count 2 the
                                // count becomes 1. After a change, submit enablement is rescanned
                                // over all fees.
                                if (fee.count > 0 && fee.count > fee.min) {
                                    fee.count = fee.count - 1;
                                    mFeeItemAdapter.notifyDataSetChanged();

                                    boolean disableCheckout = true;

                                    if (mCourse != null) {
                                        for (int index = 0; index < mCourse.fee.size(); index++) {
                                            Course.Fee courseFee = mCourse.fee.get(index);
                                            if (courseFee.count != null && courseFee.count > 0) {
                                                disableCheckout = false;
                                            }
                                        }
                                    }

                                    if (disableCheckout == true) {
                                        mBtnSumbit.setEnabled(false);
                                    } else {
                                        mBtnSumbit.setEnabled(true);
                                    }
                                }
                                break;
                            case R.id.btn_course_fee_item_plus:
                                if (fee.count == null) fee.count = 0;

                                // Increases only while the count is below max: with max 3, a count
                                // of 3 stays 3. Any increase leaves a count of at least 1, so
                                // submit can be enabled without a rescan.
                                if (fee.count < fee.max) {
                                    fee.count = fee.count + 1;
                                    mFeeItemAdapter.notifyDataSetChanged();

                                    if (mBtnSumbit.isEnabled() == false) {
                                        mBtnSumbit.setEnabled(true);
                                    }
                                }
                                break;
                        }
                    }
                };

                holder.btnCourseFeeItemMinus.setOnClickListener(onClickListener);
                holder.btnCourseFeeItemPlus.setOnClickListener(onClickListener);
            }

            return convertView;
        }
    }

    /**
     * Handles the preview response using the inherited mObject, mErrorString, mApi and mRequest,
     * after the base class's onCompleted has run.
     */
    private class PreviewBookingCallback extends ApiCallback {

        PreviewBookingCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            PreviewBookingCourseResponse previewBookingResponse = null;

            if (mObject != null) {
                try {
                    // On a parse failure, the API, the HTTP code, the request JSON and the raw
                    // body are logged. The response stays null, so the code falls into the error
                    // branch below.
                    previewBookingResponse = mGson.fromJson(mObject, new TypeToken<PreviewBookingCourseResponse>(){}.getType());
                } catch (Exception ex) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            // The call counts as failed if there is no parsed response, success is false, or data
            // or its course is missing. If no error text is set yet, the generic network error is
            // used.
            if (previewBookingResponse == null || previewBookingResponse.success == false || previewBookingResponse.data == null || previewBookingResponse.data.course == null) {
                if (mErrorString.isEmpty() == true) mErrorString = getString(R.string.error_network_error);
            } else {
                // Navigates through the parent fragment's child manager into fragment_container,
                // with a back-stack entry. It passes the sent request, the response and the course
                // with its picked counts.
                PreviewBookingCourseFragment.newInstance(getParentFragment().getChildFragmentManager(), R.id.fragment_container, true, (PreviewBookingCourseRequest)mRequest, previewBookingResponse, mCourse);
            }

            // Shows the Snackbar whenever mErrorString is non-empty, whichever branch ran above,
            // under the same attached-view checks used in onViewCreated.
            if (mErrorString.isEmpty() == false) {
                if (isAdded() == true && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                    if (mSnackbar != null && mSnackbar.isShown() == true) mSnackbar.dismiss();
                    mSnackbar = Snackbar.make(mBookingBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }
        }
    }
}
