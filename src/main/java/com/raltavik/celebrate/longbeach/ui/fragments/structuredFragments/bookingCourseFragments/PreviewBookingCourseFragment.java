/*
 * Shows a preview of a course booking (course details plus a fee breakdown taken from a preview
 * response) and lets the user book the course either by cash or by online payment. newInstance
 * packs the preview request, preview response and course into arguments and swaps the fragment
 * into a container. onCreate restores these objects, and onViewCreated builds a themed toolbar,
 * the two pay buttons and a fee list with a header and a footer. A pay click leads to
 * bookingCourse, whose callback either finishes the booking as UNPAID or moves on to
 * settleCoursePayment. That callback opens AsiapayFragment and finishes as PAID on success, and
 * bookingComplete then shows a dialog and, when it is dismissed, opens the booking records screen.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.bookingCourseFragments;

import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.BookingCourseRequest;
import com.raltavik.celebrate.longbeach.objects.requests.CourseSettlePaymentRequest;
import com.raltavik.celebrate.longbeach.objects.requests.PreviewBookingCourseRequest;
import com.raltavik.celebrate.longbeach.objects.requests.SettlePaymentRequest;
import com.raltavik.celebrate.longbeach.objects.responses.BookingCourseResponse;
import com.raltavik.celebrate.longbeach.objects.responses.PreviewBookingCourseResponse;
import com.raltavik.celebrate.longbeach.objects.responses.SettlePaymentResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingCompletedDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.AsiapayFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.BookingRecordsFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PreviewBookingCourseFragment extends Fragment {
    /**
     * Serves both as the tag of the fragment transaction in newInstance and as the log tag.
     */
    private static final String TAG = PreviewBookingCourseFragment.class.getSimpleName();

    /**
     * Keys for the arguments bundle that newInstance fills; onCreate reads them only on first
     * creation.
     */
    private static final String ARGUMENT_KEY_REQUEST = "ArgumentRequest";
    private static final String ARGUMENT_KEY_RESPONSE = "ArgumentResponse";
    private static final String ARGUMENT_KEY_COURSE = "ArgumentCourse";

    /**
     * Keys for saved instance state; they must match between onSaveInstanceState and the restore
     * branch in onCreate.
     */
    private static final String EXTRA_STATE_REQUEST = "ExtraRequest";
    private static final String EXTRA_STATE_RESPONSE = "ExtraResponse";
    private static final String EXTRA_STATE_COURSE = "ExtraCourse";

    private TextView mTxtCourseDate;
    private SimpleDateFormat mDateFormat;
    private TextView mTxtCourseTime;
    private SimpleDateFormat mTimeFormat;
    private TextView mTxtCourseName;
    private TextView mTxtCourseDateRemarks;
    private Toolbar mToolbarBookingCourse;
    private Snackbar mSnackbar;
    private FragmentManager mSelfFragmentManager;
    private LinearLayout mPreviewBookingCourseBaseContainer;
    private SharedPreferences mPreferences;
    /**
     * Theme colour parsed from preferences in onCreate; it tints the back icon, the enabled pay
     * buttons, the footer separator and the total texts.
     */
    private int mColor;
    private TextView mTxtCourseLesson;
    private TextView mTxtCourseVenue;
    private TextView mTxtCourseRemarks;
    private ListView mListCoursePreviewFee;
    /**
     * Preview request; its credentials, course id and language are copied into the booking request
     * and the settlement request.
     */
    private PreviewBookingCourseRequest mRequest;
    /**
     * Preview response; it supplies the name, dates, fees and total on screen, and its total is
     * also the amount sent for settlement and handed to the payment fragment.
     */
    private PreviewBookingCourseResponse mResponse;
    private Course mCourse;
    private Gson mGson;
    private TextView mTxtTotalCost;
    private TextView mTxtTitleTotal;
    private LinearLayout mCourseFeePreviewSeparator;
    /**
     * Bound to the fee list of the response; it is created in onCreate only when the response
     * carries a course.
     */
    private PreviewFeeItemAdapter mAdapter;
    private Button mBtnPayNow;
    /**
     * The cash button is a LinearLayout rather than a Button; both pay controls share
     * mOnClickListener, which tells them apart by view id.
     */
    private LinearLayout mBtnPayCash;

    /**
     * Creates the fragment, stores the three objects as Serializable arguments and commits a
     * replace into containerViewId, adding to the back stack only when asked. The returned
     * instance has no views yet, because commit only schedules the transaction.
     */
    public static PreviewBookingCourseFragment newInstance(
            FragmentManager fragmentManager,
            int containerViewId,
            boolean isAddToBackStack,
            PreviewBookingCourseRequest previewBookingCourseRequest,
            PreviewBookingCourseResponse previewBookingCourseResponse,
            Course course) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_REQUEST, previewBookingCourseRequest);
        args.putSerializable(ARGUMENT_KEY_RESPONSE, previewBookingCourseResponse);
        args.putSerializable(ARGUMENT_KEY_COURSE, course);

        PreviewBookingCourseFragment fragment = new PreviewBookingCourseFragment();
        fragment.setArguments(args);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(containerViewId, fragment, TAG);
        if (isAddToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the objects come from the arguments; after recreation they come from
        // the state saved in onSaveInstanceState, so both paths yield the same three fields.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                mRequest = (PreviewBookingCourseRequest) args.getSerializable(ARGUMENT_KEY_REQUEST);
                mResponse = (PreviewBookingCourseResponse) args.getSerializable(ARGUMENT_KEY_RESPONSE);
                mCourse = (Course) args.getSerializable(ARGUMENT_KEY_COURSE);
            }
        } else {
            mRequest = (PreviewBookingCourseRequest) savedInstanceState.getSerializable(EXTRA_STATE_REQUEST);
            mResponse = (PreviewBookingCourseResponse) savedInstanceState.getSerializable(EXTRA_STATE_RESPONSE);
            mCourse = (Course) savedInstanceState.getSerializable(EXTRA_STATE_COURSE);
        }

        mSelfFragmentManager = getChildFragmentManager();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The two formats come from string resources and are used in onViewCreated to parse the
        // server's date and time strings into Date objects.
        mDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());
        mTimeFormat = new SimpleDateFormat(getString(R.string.format_server_time), Locale.getDefault());
        mGson = new Gson();

        // A missing fee list is replaced by an empty one so the adapter always has a list; the
        // cast below needs fees to be an ArrayList at runtime, otherwise it throws
        // ClassCastException.
        if (mResponse.data.course != null) {
            if (mResponse.data.course.fees == null) {
                mResponse.data.course.fees = new ArrayList<Course.Fee>();
            }
        }
        if (mResponse.data.course != null) {
            mAdapter = new PreviewFeeItemAdapter(getContext(), (ArrayList<Course.Fee>) mResponse.data.course.fees);
        }

        // Falls back to the default colour resource when the ThemeColor preference is absent;
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview_booking_course, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPreviewBookingCourseBaseContainer = (LinearLayout) view.findViewById(R.id.preview_booking_course_basic_container);
        mToolbarBookingCourse = (Toolbar) view.findViewById(R.id.toolbar_preview_booking_course);
        mListCoursePreviewFee = (ListView) view.findViewById(R.id.list_course_preview_fee);
        mBtnPayNow = (Button) view.findViewById(R.id.btn_pay_now);
        mBtnPayCash = (LinearLayout) view.findViewById(R.id.btn_pay_cash);

        // Set for toolbar back operation
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        };

        // mutate gives this drawable its own state, so the colour filter does not tint other users
        // of the same resource; SRC_ATOP paints mColor over the icon's opaque pixels only.
        Drawable drawable = getResources().getDrawable(R.drawable.btn_back);
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        mToolbarBookingCourse.setNavigationIcon(drawable);
        mToolbarBookingCourse.setNavigationOnClickListener(onClickListener);
        mToolbarBookingCourse.setTitle(getString(R.string.booking_course));

        // The first set matches a disabled view and the empty second set matches any state. A
        // StateListDrawable takes the first match, so this order matters: with the empty set
        // first, the disabled colour would never show.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };

        // Each button gets its own StateListDrawable instance, because one drawable cannot serve
        // as the background of two views at once.
        StateListDrawable colorDrawablePayNow = new StateListDrawable();
        colorDrawablePayNow.addState(states[0], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
        colorDrawablePayNow.addState(states[1], new ColorDrawable(mColor));

        StateListDrawable colorDrawablePayCash = new StateListDrawable();
        colorDrawablePayCash.addState(states[0], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
        colorDrawablePayCash.addState(states[1], new ColorDrawable(mColor));

        mBtnPayNow.setBackground(colorDrawablePayNow);
        mBtnPayCash.setBackground(colorDrawablePayCash);
        // Both buttons start enabled, so they show mColor rather than the disabled colour.
        mBtnPayNow.setEnabled(true);
        mBtnPayCash.setEnabled(true);
        mBtnPayNow.setOnClickListener(mOnClickListener);
        mBtnPayCash.setOnClickListener(mOnClickListener);

        // The header and footer are inflated with no parent because the ListView attaches them
        // itself.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        View viewHeader = inflater.inflate(R.layout.header_course_preview_details, null);
        mTxtCourseName = (TextView) viewHeader.findViewById(R.id.txt_course_name);
        mTxtCourseTime = (TextView) viewHeader.findViewById(R.id.txt_course_time);
        mTxtCourseDate = (TextView) viewHeader.findViewById(R.id.txt_course_date);
        mTxtCourseDateRemarks = (TextView) viewHeader.findViewById(R.id.txt_course_date_remarks);
        mTxtCourseLesson = (TextView) viewHeader.findViewById(R.id.txt_course_lesson);
        mTxtCourseVenue = (TextView) viewHeader.findViewById(R.id.txt_course_venue);
        mTxtCourseRemarks = (TextView) viewHeader.findViewById(R.id.txt_course_remarks);

        View viewFooter = inflater.inflate(R.layout.footer_course_preview_details, null);
        mCourseFeePreviewSeparator = (LinearLayout) viewFooter.findViewById(R.id.course_fee_preview_separator);
        mTxtTitleTotal = (TextView) viewFooter.findViewById(R.id.txt_title_total);
        mTxtTotalCost = (TextView) viewFooter.findViewById(R.id.txt_total_cost);

        mCourseFeePreviewSeparator.setBackgroundColor(mColor);
        mTxtTitleTotal.setTextColor(mColor);
        mTxtTotalCost.setTextColor(mColor);

        // The footer shows the overall course total through the same cost format that each fee row
        // uses.
        mTxtTotalCost.setText(getString(R.string.format_booking_cost, mResponse.data.course.total));

        // The header and footer are added before setAdapter, which older platform versions
        // require; the ListView then wraps the fee adapter with them.
        mListCoursePreviewFee.addHeaderView(viewHeader);
        mListCoursePreviewFee.addFooterView(viewFooter);
        mListCoursePreviewFee.setAdapter(mAdapter);

        if (mResponse.data.course != null) {
            mTxtCourseName.setText(mResponse.data.course.name);
            // Each string is parsed into a Date for the format specifiers in the string resource.
            // Both calls share one try block, so if start_time fails to parse, neither the time
            // nor the date is set; the snackbar shows the parse error, and the remarks, lesson and
            // venue below are still filled in.
            try {
                mTxtCourseTime.setText(getString(R.string.format_booking_time, mTimeFormat.parse(mResponse.data.course.start_time), mTimeFormat.parse(mResponse.data.course.end_time)));
                mTxtCourseDate.setText(getString(R.string.format_course_date, mDateFormat.parse(mResponse.data.course.start_date), mDateFormat.parse(mResponse.data.course.end_date)));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // The snackbar is shown only while the fragment is attached and the container
                // exists; any visible snackbar is dismissed first, so only one shows at a time.
                if (isAdded() && mPreviewBookingCourseBaseContainer != null && mPreviewBookingCourseBaseContainer.getContext() != null) {
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.dismiss();
                    }
                    mSnackbar = Snackbar.make(mPreviewBookingCourseBaseContainer, e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }
            mTxtCourseDateRemarks.setText(mResponse.data.course.date_remarks);
            // String.valueOf turns the value into text; a numeric value passed straight to setText
            // would be taken as a string resource id.
            mTxtCourseLesson.setText(String.valueOf(mResponse.data.course.lesson));
            mTxtCourseVenue.setText(mResponse.data.course.venue);
            // A null remarks value leaves whatever text the header layout already holds.
            if (mResponse.data.course.remarks != null) {
                mTxtCourseRemarks.setText(mResponse.data.course.remarks);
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

    /**
     * Saves the three objects under the EXTRA keys that onCreate reads back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_STATE_REQUEST, mRequest);
        outState.putSerializable(EXTRA_STATE_RESPONSE, mResponse);
        outState.putSerializable(EXTRA_STATE_COURSE, mCourse);
    }

    /**
     * Pay now first shows a warning dialog and books with "asia_pay" only if the positive button
     * is pressed; both dialog buttons dismiss it. Pay cash books at once with "cash_octopus".
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_pay_now:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.asiapay_warning);
                    DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                bookingCourse(mRequest, "asia_pay");
                            }
                            dialog.dismiss();
                        }
                    };
                    builder.setPositiveButton(R.string.btn_ok, dialogButtonClickListener);
                    builder.setNegativeButton(R.string.btn_cancel, dialogButtonClickListener);
                    builder.create().show();
                    break;
                case R.id.btn_pay_cash:
                    bookingCourse(mRequest, "cash_octopus");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Copies the username, token, course id, apply, language and origin from the preview request
     * into a booking request, adds the payment method and posts it as JSON to the course-apply
     * endpoint. The activity's progress dialog is shown while the request runs. A null request or
     * method does nothing, and any exception thrown while setting up the request is logged and
     * shown in a snackbar.
     */
    private void bookingCourse(PreviewBookingCourseRequest request, String method) {

        if (request == null || method == null) {
            return;
        }

        try {

            BookingCourseRequest bookingCourseRequest = new BookingCourseRequest();
            bookingCourseRequest.username = request.username;
            bookingCourseRequest.token = request.token;
            bookingCourseRequest.course_id = request.course_id;
            bookingCourseRequest.apply = request.apply;
            bookingCourseRequest.language_id = request.language_id;
            bookingCourseRequest.from = request.from;

            // An empty string rather than null, so the field is sent as "" instead of being
            // dropped by Gson, which leaves out null fields by default.
            bookingCourseRequest.remarks = new String();
            bookingCourseRequest.method = method;

            // The callback is handed the method and the original preview request so it can pick
            // the next step and build the settlement request from the same credentials.
            BookingCourseCallback bookingCourseCallback = new BookingCourseCallback(getContext(), Api.getApi(Api.COURSE_APPLY), bookingCourseRequest, method, request);
            Ion.with(getContext())
                    .load(Api.getApi(Api.COURSE_APPLY))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(bookingCourseRequest).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(bookingCourseCallback);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (isAdded() && mPreviewBookingCourseBaseContainer != null && mPreviewBookingCourseBaseContainer.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }
                mSnackbar = Snackbar.make(mPreviewBookingCourseBaseContainer, e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Handles the course-apply response: it finishes cash bookings directly and hands online
     * bookings on to settlement.
     */
    private class BookingCourseCallback extends ApiCallback {
        private String mMethod;
        private PreviewBookingCourseRequest mPreviewRequest;

        BookingCourseCallback(Context context, String api, ApiRequest request, String method, PreviewBookingCourseRequest previewRequest) {
            super(context, api, request);
            mMethod = method;
            mPreviewRequest = previewRequest;
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            // Runs the base handling first; the code below reads the inherited mObject,
            // mErrorString, mApi and mRequest afterwards.
            super.onCompleted(e, result);

            BookingCourseResponse bookingCourseResponse = null;
            if (mObject != null) {
                try {
                    // If the body does not map to BookingCourseResponse, the API, HTTP status
                    // code, request JSON and raw body are logged, and the response stays null, so
                    // the error branch below is taken.
                    bookingCourseResponse = mGson.fromJson(mObject, new TypeToken<BookingCourseResponse>() {
                    }.getType());
                } catch (Exception e1) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response,
                            mApi,
                            result.getHeaders().code(),
                            mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
                            mObject.toString()
                    ));
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }

            // A missing, unsuccessful or data-less response counts as a failure; the generic
            // network error is used only when no error text has been set yet.
            if (bookingCourseResponse == null || !bookingCourseResponse.success || bookingCourseResponse.data == null) {
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }
            else {
                // Only the cash branch dismisses the progress dialog here. The asia_pay branch
                // starts a second request with the returned apply_id, and that request is given
                // the same activity progress dialog.
                switch (mMethod) {
                    case "cash_octopus":
                        ((MainActivity) getActivity()).dismissProgressDialog();
                        bookingComplete("UNPAID");
                        break;
                    case "asia_pay":
                        settleCoursePayment(bookingCourseResponse.data.apply_id, mPreviewRequest);
                        break;
                    default:
                        break;

                }
            }

            // Any non-empty error text, from the base handling or from the branch above, is shown
            // in a snackbar under the same attachment guard.
            if (!mErrorString.isEmpty()) {
                if (isAdded() && mPreviewBookingCourseBaseContainer != null && mPreviewBookingCourseBaseContainer.getContext() != null) {
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.dismiss();
                    }
                    mSnackbar = Snackbar.make(mPreviewBookingCourseBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }
        }
    }

    /**
     * Builds the settlement request from the preview request's credentials and the application id
     * returned by the booking call, with the preview's course total as the amount. A null, zero or
     * negative id sends nothing, for example an apply_id of 0 returns at once. Exceptions here are
     * only logged, not shown.
     */
    private void settleCoursePayment(Integer applicationId, PreviewBookingCourseRequest request) {
        if (applicationId == null || applicationId <= 0) {
            return;
        }

        try {

            CourseSettlePaymentRequest courseSettlePaymentRequest = new CourseSettlePaymentRequest();
            courseSettlePaymentRequest.username = request.username;
            courseSettlePaymentRequest.token = request.token;
            courseSettlePaymentRequest.from = request.from;
            courseSettlePaymentRequest.language_id = request.language_id;

            // The member id, remarks and reference are sent as empty strings, not null, so Gson
            // still writes them.
            courseSettlePaymentRequest.member_id = new String();
            courseSettlePaymentRequest.application_id = applicationId;
            courseSettlePaymentRequest.amount = mResponse.data.course.total;
            courseSettlePaymentRequest.type = SettlePaymentRequest.Type.course;
            courseSettlePaymentRequest.remarks = new String();
            courseSettlePaymentRequest.reference = new String();
            courseSettlePaymentRequest.method = "asia_pay";

            SettleCoursePaymentCallback settleCoursePaymentCallback = new SettleCoursePaymentCallback(getContext(), Api.getApi(Api.SETTLE_COURSE_PAYMENT), courseSettlePaymentRequest);
            Ion.with(getContext())
                    .load(Api.getApi(Api.SETTLE_COURSE_PAYMENT))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(courseSettlePaymentRequest).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(settleCoursePaymentCallback);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Handles the settlement response by opening the payment screen with an order reference built
     * from the returned transaction data.
     */
    private class SettleCoursePaymentCallback extends ApiCallback {
        SettleCoursePaymentCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            // Starts from a fresh object rather than null; if mObject is null or parsing throws,
            // that object stays in place and the success check below decides the outcome.
            SettlePaymentResponse settlePaymentResponse = new SettlePaymentResponse();
            if (mObject != null) {
                try {
                    settlePaymentResponse = mGson.fromJson(mObject, new TypeToken<SettlePaymentResponse>() {
                    }.getType());
                } catch (Exception e1) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response,
                            mApi,
                            result.getHeaders().code(),
                            mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
                            mObject.toString()
                    ));
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }

            if (settlePaymentResponse != null && settlePaymentResponse.success && settlePaymentResponse.data != null) {
                // The order reference joins transaction_id and verify through a format resource.
                // The payment fragment then replaces the main activity container without a back
                // stack entry, receiving the course total, and a successful payment finishes the
                // booking as PAID.
                String ordref = getString(R.string.format_asiapay_ordref, settlePaymentResponse.data.transaction_id, String.valueOf(settlePaymentResponse.data.verify));
                AsiapayFragment.OnPaymentSuccessListener onPaymentSuccessListener = new AsiapayFragment.OnPaymentSuccessListener() {
                    @Override
                    public void onPaymentSuccess() {
                        bookingComplete("PAID");
                    }
                };
                AsiapayFragment asiapayFragment = AsiapayFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, false, mResponse.data.course.total, ordref);
                asiapayFragment.setOnPaymentSuccessListener(onPaymentSuccessListener);
            } else {
                // When settlement fails, the generic network error is used only if no other error
                // text has been set.
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }

            if (!mErrorString.isEmpty()) {
                if (isAdded() && mPreviewBookingCourseBaseContainer != null && mPreviewBookingCourseBaseContainer.getContext() != null) {
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.dismiss();
                    }
                    mSnackbar = Snackbar.make(mPreviewBookingCourseBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }
        }
    }

    /**
     * Shows the completion dialog with the given status (UNPAID for cash, PAID after online
     * payment). The activity is captured up front because getActivity returns null once the
     * fragment is detached, which can happen by dismissal time after the payment fragment has
     * replaced it. Dismissing the dialog opens the booking records in the main container with a
     * back stack entry.
     */
    private void bookingComplete(String status) {
        final MainActivity activity = ((MainActivity) getActivity());
        BookingCompletedDialog bookingCompletedDialog = BookingCompletedDialog.newInstance(getActivity().getSupportFragmentManager(), status);
        bookingCompletedDialog.setOnBookingCompletedDialogDismissListener(new BookingCompletedDialog.OnBookingCompletedDialogDismissListener() {
            @Override
            public void onDismiss() {
                BookingRecordsFragment.newInstance(activity.getSupportFragmentManager(), R.id.main_activity_container, true);
            }
        });
    }

    /**
     * Turns each fee into a row whose title joins the fee name and count, and whose amount is the
     * fee's sub_total in the booking cost format.
     */
    private class PreviewFeeItemAdapter extends ArrayAdapter<Course.Fee> {
        private LayoutInflater mInflater;

        PreviewFeeItemAdapter(Context context, ArrayList<Course.Fee> fees) {
            super(context, R.layout.layout_course_preview_fee, fees);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Rows are inflated only when no recycled view is passed in; the ViewHolder kept in
            // the view's tag avoids repeating findViewById on reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_course_preview_fee, parent, false);
                holder = new ViewHolder();
                holder.txtTitleCourseFeeItem = (TextView) convertView.findViewById(R.id.txt_title_course_fee_item);
                holder.txtCourseFeeItem = (TextView) convertView.findViewById(R.id.txt_course_fee_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Course.Fee fee = getItem(position);
            // A null item leaves the recycled row's old texts unchanged.
            if (fee != null) {
                holder.txtTitleCourseFeeItem.setText(getString(R.string.format_course_preview_fee_name, fee.name, fee.count));
                holder.txtCourseFeeItem.setText(getString(R.string.format_booking_cost, fee.sub_total));
            }

            return convertView;
        }
    }

    /**
     * Caches the two text views of a fee row and is stored as the row view's tag.
     */
    private class ViewHolder {
        TextView txtTitleCourseFeeItem;
        TextView txtCourseFeeItem;
    }
}
