/*
 * Shows a preview of a venue booking built from the request, preview response, venue and booking
 * token passed in as arguments, and lets the user submit it by paying online or by cash. Both pay
 * buttons start disabled, and the timeslot loop in onViewCreated enables them based on whether a
 * slot falls today, the response's can_octopus flag and each slot's is_internet_payment value. A
 * tap posts a BookingVenueRequest through Ion. BookingVenueCallback then either completes the
 * booking as "UNPAID" for "cash_octopus", or, for "asia_pay", posts a settle-payment request whose
 * callback opens AsiapayFragment and completes as "PAID" on success. The four input values survive
 * recreation through the saved state bundle.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.bookingVenueFragments;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Venue;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.BookingVenueRequest;
import com.raltavik.celebrate.longbeach.objects.requests.PreviewBookingVenueRequest;
import com.raltavik.celebrate.longbeach.objects.requests.SettlePaymentRequest;
import com.raltavik.celebrate.longbeach.objects.requests.VenueSettlePaymentRequest;
import com.raltavik.celebrate.longbeach.objects.responses.BookingVenueResponse;
import com.raltavik.celebrate.longbeach.objects.responses.PreviewBookingVenueResponse;
import com.raltavik.celebrate.longbeach.objects.responses.SettlePaymentResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingCompletedDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.AsiapayFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.BookingRecordsFragment;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class PreviewBookingVenueFragment extends Fragment {
    private static final String TAG = PreviewBookingVenueFragment.class.getSimpleName();
    /**
     * The state keys are read back in onCreate only after recreation, and the argument keys only
     * on first creation, so each pair must match what onSaveInstanceState and newInstance write.
     */
    private static final String EXTRA_STATE_RESPONSE = "ExtraResponse";
    private static final String EXTRA_STATE_REQUEST = "ExtraRequest";
    private static final String EXTRA_STATE_VENUE = "ExtraVenue";
    private static final String EXTRA_STATE_BOOKING_TOKEN = "ExtraBookingToken";
    private static final String ARGUMENT_KEY_REQUEST = "ArgumentRequest";
    private static final String ARGUMENT_KEY_RESPONSE = "ArgumentResponse";
    private static final String ARGUMENT_KEY_VENUE = "ArgumentVenue";
    private static final String ARGUMENT_KEY_BOOKING_TOKEN = "ArgumentBookingToken";
    private Snackbar mSnackbar;
    private SharedPreferences mPreferences;
    private int mColor;
    private Gson mGson;
    private Toolbar mToolbarPreviewBookingVenue;
    private LinearLayout mPreviewBookingVenueBasicContainer;
    private TextView mTxtVenueName;
    private TextView mTxtVenueFee;
    private TextView mTxtVenueUseFor;
    private TextView mTxtVenueDate;
    private TextView mTxtVenueTime;
    private TextView mTxtVenueRoom;
    private Button mBtnPayNow;
    private LinearLayout mBtnPayCash;
    private TextView mTxtPayCashRemarks;
    /**
     * mRequest supplies the identity and timeslot fields copied into both outgoing requests.
     * mResponse.data.total is both the displayed fee and the amount charged. mBookingToken is
     * forwarded as booking_token.
     */
    private PreviewBookingVenueRequest mRequest;
    private PreviewBookingVenueResponse mResponse;
    private Venue mVenue;
    private String mBookingToken;

    /**
     * Set to true in onViewCreated once any timeslot's date equals today; bookingComplete passes
     * it to BookingCompletedDialog.
     */
    private boolean mIsStandBy = false;

    public PreviewBookingVenueFragment() {

    }

    /**
     * Creates the fragment and also commits a replace transaction into container under TAG, so one
     * call both builds and shows it. addToBackStack decides whether Back returns to the previous
     * screen.
     */
    public static PreviewBookingVenueFragment newInstance(FragmentManager fm, int container, boolean addToBackStack, PreviewBookingVenueRequest request, PreviewBookingVenueResponse response, Venue venue, String bookingToken) {

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_REQUEST, request);
        args.putSerializable(ARGUMENT_KEY_RESPONSE, response);
        args.putSerializable(ARGUMENT_KEY_VENUE, venue);
        args.putString(ARGUMENT_KEY_BOOKING_TOKEN, bookingToken);

        PreviewBookingVenueFragment previewBookingVenueFragment = new PreviewBookingVenueFragment();
        previewBookingVenueFragment.setArguments(args);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(container, previewBookingVenueFragment, TAG);
        if (addToBackStack) ft.addToBackStack(null);
        ft.commit();

        return previewBookingVenueFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means first creation, so the arguments are used; otherwise saved state
        // wins. If the arguments are null, all four fields stay null and onViewCreated skips
        // filling the labels.
        if (savedInstanceState == null) {
            Bundle args = getArguments();

            if (args != null) {
                mRequest = (PreviewBookingVenueRequest) args.getSerializable(ARGUMENT_KEY_REQUEST);
                mResponse = (PreviewBookingVenueResponse) args.getSerializable(ARGUMENT_KEY_RESPONSE);
                mVenue = (Venue) args.getSerializable(ARGUMENT_KEY_VENUE);
                mBookingToken = args.getString(ARGUMENT_KEY_BOOKING_TOKEN);
            }
        } else {
            mRequest = (PreviewBookingVenueRequest) savedInstanceState.getSerializable(EXTRA_STATE_REQUEST);
            mResponse = (PreviewBookingVenueResponse) savedInstanceState.getSerializable(EXTRA_STATE_RESPONSE);
            mVenue = (Venue) savedInstanceState.getSerializable(EXTRA_STATE_VENUE);
            mBookingToken = savedInstanceState.getString(EXTRA_STATE_BOOKING_TOKEN);
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mGson = new Gson();

        // Falls back to the resource default when no "ThemeColor" is stored; Color.parseColor
        // throws IllegalArgumentException if the stored string is not a valid color.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview_booking_venue, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbarPreviewBookingVenue = (Toolbar) view.findViewById(R.id.toolbar_preview_booking_venue);
        mPreviewBookingVenueBasicContainer = (LinearLayout) view.findViewById(R.id.preview_booking_venue_basic_container);
        mTxtVenueUseFor = (TextView) view.findViewById(R.id.txt_venue_use_for);
        mTxtVenueName = (TextView) view.findViewById(R.id.txt_venue_name);
        mTxtVenueTime = (TextView) view.findViewById(R.id.txt_venue_time);
        mTxtVenueDate = (TextView) view.findViewById(R.id.txt_venue_date);
        mTxtVenueRoom = (TextView) view.findViewById(R.id.txt_venue_room);
        mTxtVenueFee = (TextView) view.findViewById(R.id.txt_venue_fee);
        mBtnPayNow = (Button) view.findViewById(R.id.btn_pay_now);
        mBtnPayCash = (LinearLayout) view.findViewById(R.id.btn_pay_cash);
        mTxtPayCashRemarks = (TextView) view.findViewById(R.id.txt_pay_cash_remarks);

        // Only the timeslot loop below enables these, so with no timeslots or a failed parse both
        // buttons stay disabled.
        mBtnPayNow.setEnabled(false);
        mBtnPayCash.setEnabled(false);

        View.OnClickListener navigationIconOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        };

        // mutate() keeps the color filter from spreading to other users of the same resource
        // drawable, which share its constant state.
        Drawable navigationIcon = getResources().getDrawable(R.drawable.btn_back);

        if (navigationIcon != null) {
            navigationIcon.mutate();
            navigationIcon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        mToolbarPreviewBookingVenue.setNavigationIcon(navigationIcon);
        mToolbarPreviewBookingVenue.setNavigationOnClickListener(navigationIconOnClickListener);
        mToolbarPreviewBookingVenue.setTitle(getString(R.string.booking_venue));

        // A StateListDrawable uses the first entry that matches. A disabled button matches entry 0
        // and gets the grey color. An enabled, unpressed button matches entry 1, and the empty set
        // catches the rest. For an enabled, pressed button, entries 0 and 1 fail and entry 2 gives
        // mColor.
        int[][] buttonState = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{-android.R.attr.state_pressed}, new int[]{}};

        StateListDrawable payNowButtonBackground = new StateListDrawable();
        payNowButtonBackground.addState(buttonState[0], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
        payNowButtonBackground.addState(buttonState[1], new ColorDrawable(mColor));
        payNowButtonBackground.addState(buttonState[2], new ColorDrawable(mColor));

        StateListDrawable payCashButtonBackground = new StateListDrawable();
        payCashButtonBackground.addState(buttonState[0], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
        payCashButtonBackground.addState(buttonState[1], new ColorDrawable(mColor));
        payCashButtonBackground.addState(buttonState[2], new ColorDrawable(mColor));

        mBtnPayNow.setBackground(payNowButtonBackground);
        mBtnPayCash.setBackground(payCashButtonBackground);

        mBtnPayNow.setOnClickListener(mOnClickListener);
        mBtnPayCash.setOnClickListener(mOnClickListener);

        // Only the year, month and day-of-year fields of this calendar are compared later, all in
        // DefaultValues.TIMEZONE.
        Calendar todayCal = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);


        // The loop body also dereferences mVenue, mVenue.room and mResponse.data.total without
        // further checks.
        if (mResponse != null && mResponse.data != null && mResponse.data.timeslots != null && !mResponse.data.timeslots.isEmpty()) {
            StringBuilder timeRangeBuilder = new StringBuilder();
            String datetimeStringFinal = new String();

            // The purpose, name, fee and room labels are rewritten on every pass, so the last
            // slot's purpose is what stays shown. The times accumulate into one string, and the
            // date label ends up with the last successfully parsed slot's date.
            for (int i = 0; i < mResponse.data.timeslots.size(); i++) {
                Venue.TimeSlot timeslot = mResponse.data.timeslots.get(i);
                mTxtVenueUseFor.setText(timeslot.purpose);

                mTxtVenueName.setText(mVenue.name);
                mTxtVenueFee.setText(getString(R.string.format_booking_cost, mResponse.data.total.floatValue()));
                mTxtVenueRoom.setText(mVenue.room.name);

                Calendar dateCal = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
                Calendar startTimeCal = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
                Calendar endTimeCal = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);

                SimpleDateFormat serverTimeFormat = new SimpleDateFormat(getString(R.string.format_server_time), Locale.getDefault());
                SimpleDateFormat serverDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());
                // Parsed in DefaultValues.TIMEZONE, the zone of the calendars the results are read
                // through.
                serverTimeFormat.setTimeZone(DefaultValues.TIMEZONE);
                serverDateFormat.setTimeZone(DefaultValues.TIMEZONE);

                try {
                    // The date and the times come from separate strings and formats. Each time
                    // parses onto the format's default day and is moved onto the slot's day below.
                    Date dateValue = serverDateFormat.parse(timeslot.date);
                    Date startTimeValue = serverTimeFormat.parse(timeslot.start_time);
                    Date endTimeValue = serverTimeFormat.parse(timeslot.end_time);

                    dateCal.setTime(dateValue);
                    startTimeCal.setTime(startTimeValue);
                    endTimeCal.setTime(endTimeValue);

                    // dateCal only feeds the date format and the today comparison, both of which
                    // read its day fields.
                    dateCal.set(Calendar.HOUR_OF_DAY, 0);
                    dateCal.set(Calendar.MINUTE, 0);
                    dateCal.set(Calendar.SECOND, 1);
                    dateCal.set(Calendar.MILLISECOND, 0);

                    // set(year, month, day) replaces only the date fields and keeps the parsed
                    // hour and minute. For example, a start time of 09:30 on slot day D becomes D
                    // 09:30 before being formatted.
                    startTimeCal.set(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH));
                    endTimeCal.set(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH));

                    datetimeStringFinal = getString(R.string.format_venue_date, dateCal);
                    timeRangeBuilder.append(getString(R.string.format_booking_time, startTimeCal, endTimeCal));

                    // A separator goes only between entries, so three slots give two line breaks.
                    if (i < mResponse.data.timeslots.size() - 1) {
                        timeRangeBuilder.append(getString(R.string.line_break));
                    }

                    // The default remark is restored on each pass, and the today branch overrides
                    // it.
                    mTxtPayCashRemarks.setText(R.string.btn_pay_cash_sub);

                    //Checking if the date selected is today if yes, enable Pay Cash button and display Pay Cash Today Remarks
                    if (dateCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)
                            && dateCal.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH)
                            && dateCal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR)) {
                        // A today slot enables only Pay Cash, never Pay Now. Another slot on a
                        // different day can still enable Pay Now, because nothing in the loop
                        // disables a button once enabled.
                        mTxtPayCashRemarks.setText(R.string.txt_pay_cash_remarks_today);
                        mBtnPayCash.setEnabled(true);
                        mIsStandBy = true;
                    } else {
                        //Pay Cash Button
                        if (mResponse.data.can_octopus != null && mResponse.data.can_octopus) {
                            mBtnPayCash.setEnabled(true);
                        }

                        //Check if timeslot is allowed to do payment online
                        if (timeslot.is_internet_payment != null && timeslot.is_internet_payment > 0) {
                            mBtnPayNow.setEnabled(true);
                        }
                    }
                } catch (ParseException e) {
                    // The loop continues with the next slot. This slot adds no time line and no
                    // separator, and the button state it would have set is skipped.
                    Log.e(TAG, e.getMessage(), e);

                    // The fragment must be attached and the container present before making a
                    // Snackbar. Any visible one is dismissed first, so only one shows at a time.
                    if (isAdded() && mPreviewBookingVenueBasicContainer != null && mPreviewBookingVenueBasicContainer.getContext() != null) {
                        if (mSnackbar != null && mSnackbar.isShown()) {
                            mSnackbar.dismiss();
                        }

                        mSnackbar = Snackbar.make(mPreviewBookingVenueBasicContainer, e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                        mSnackbar.show();
                    }
                }
            }

            // If every slot failed to parse, both labels get empty strings.
            mTxtVenueDate.setText(datetimeStringFinal);
            mTxtVenueTime.setText(timeRangeBuilder.toString());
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
        // These are the values onCreate restores under the EXTRA_STATE keys.
        outState.putSerializable(EXTRA_STATE_REQUEST, mRequest);
        outState.putSerializable(EXTRA_STATE_RESPONSE, mResponse);
        outState.putSerializable(EXTRA_STATE_VENUE, mVenue);
        outState.putSerializable(EXTRA_STATE_BOOKING_TOKEN, mBookingToken);
    }

    /**
     * One listener serves both buttons and dispatches on the clicked view's id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.btn_pay_now:
                    Log.d(TAG, "btn_pay_now");
                    // Online payment needs confirmation: only the positive button submits with
                    // "asia_pay", and both buttons dismiss the dialog.
                    AlertDialog.Builder msgBuilder = new AlertDialog.Builder(getActivity());
                    msgBuilder.setMessage(R.string.asiapay_warning);

                    DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                bookingVenue(mRequest, "asia_pay");
                            }

                            dialog.dismiss();
                        }
                    };

                    msgBuilder.setPositiveButton(R.string.btn_ok, dialogOnClick);
                    msgBuilder.setNegativeButton(R.string.btn_cancel, dialogOnClick);

                    msgBuilder.create().show();

                    break;
                case R.id.btn_pay_cash:
                    Log.d(TAG, "btn_pay_cash");
                    // Cash payment submits at once, without a confirmation dialog.
                    bookingVenue(mRequest, "cash_octopus");
                    break;
            }
        }
    };

    /**
     * Returns silently when detached or given null input. It copies the preview request's fields,
     * adds method and mBookingToken, and posts the Gson-serialized body to Api.VENUE_BOOKING while
     * Ion shows MainActivity's progress dialog. The cast to MainActivity, like any other failure
     * here, lands in the catch below.
     */
    private void bookingVenue(PreviewBookingVenueRequest request, String method) {
        if (getActivity() == null || request == null || method == null) return;

        try {
            BookingVenueRequest bookingVenueRequest = new BookingVenueRequest();
            bookingVenueRequest.username = request.username;
            bookingVenueRequest.token = request.token;
            bookingVenueRequest.venue_id = request.venue_id;
            bookingVenueRequest.property_id = request.property_id;
            bookingVenueRequest.timeslots = request.timeslots;
            bookingVenueRequest.language_id = request.language_id;
            bookingVenueRequest.from = request.from;
            bookingVenueRequest.remarks = new String();
            bookingVenueRequest.method = method;
            bookingVenueRequest.v = 123;
            bookingVenueRequest.booking_token = mBookingToken;

            String api = Api.getApi(Api.VENUE_BOOKING);

            // The callback gets the built request, used by its error logging, plus method and the
            // original preview request, which it reuses to build the settle request.
            BookingVenueCallback callback = new BookingVenueCallback(getContext(), api, bookingVenueRequest, method, request);

            Ion.with(getActivity())
                    .load(api)
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(bookingVenueRequest).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);

            // Building or sending failures are reported with the exception's message in a Snackbar
            // over the preview container.
            if (isAdded() && mPreviewBookingVenueBasicContainer != null && mPreviewBookingVenueBasicContainer.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }

                mSnackbar = Snackbar.make(mPreviewBookingVenueBasicContainer, e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Shows BookingCompletedDialog through the activity's fragment manager with the payment status
     * and mIsStandBy. Dismissing it opens BookingRecordsFragment in the main container, added to
     * the back stack. The activity is captured first so the later dismiss callback can still reach
     * it; getActivity() must be non-null when this runs.
     */
    private void bookingComplete(String paymentStatus) {
        final MainActivity activity = (MainActivity) getActivity();
        BookingCompletedDialog dialog = BookingCompletedDialog.newInstance(getActivity().getSupportFragmentManager(), paymentStatus, mIsStandBy);
        dialog.setOnBookingCompletedDialogDismissListener(new BookingCompletedDialog.OnBookingCompletedDialogDismissListener() {
            @Override
            public void onDismiss() {
                BookingRecordsFragment.newInstance(activity.getSupportFragmentManager(), R.id.main_activity_container, true);
            }
        });
    }

    /**
     * Reads mObject, mErrorString, mRequest and mApi from ApiCallback after super.onCompleted
     * fills them.
     */
    private class BookingVenueCallback extends ApiCallback {
        private String mMethod;
        private PreviewBookingVenueRequest mPreviewRequest;

        BookingVenueCallback(Context context, String api, ApiRequest request, String method, PreviewBookingVenueRequest previewRequest) {
            super(context, api, request);
            mMethod = method;
            mPreviewRequest = previewRequest;
            // Keeps the progress dialog up after the response, so onCompleted dismisses it itself
            // on the parse-failure, cash and failure paths. On the "asia_pay" path it stays up
            // while the settle request runs.
            setIsDismissProgressDialog(false);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            // Starts from a fresh response, so a null body or a parse failure still reaches the
            // success check below.
            BookingVenueResponse response = new BookingVenueResponse();

            MainActivity activity = (MainActivity) getActivity();

            if (mObject != null) {
                try {
                    Type type = new TypeToken<BookingVenueResponse>() {
                    }.getType();
                    response = mGson.fromJson(mObject, type);
                } catch (Exception ex) {
                    if (activity != null) {
                        activity.dismissProgressDialog();
                    }

                    // The log line includes the API, the HTTP status code, the request JSON and
                    // the raw body.
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            if (response != null && response.success && response.data != null) {
                // mMethod comes from the clicked button: "cash_octopus" completes directly, and
                // "asia_pay" goes on to settle payment for the returned booking ids.
                switch (mMethod) {
                    case "cash_octopus":
                        if (activity != null) {
                            activity.dismissProgressDialog();
                        }
                        bookingComplete("UNPAID");
                        break;
                    case "asia_pay":
                        settleVenuePayment(response.data.booking_ids, mPreviewRequest);
                        break;
                }
            } else {
                if (activity != null) {
                    activity.dismissProgressDialog();
                }
                // Gives a generic network message when ApiCallback supplied none.
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }

            // Errors from the booking call appear in an AlertDialog. Any visible Snackbar is
            // dismissed first so the two do not overlap.
            if (!mErrorString.isEmpty() && isAdded() && mPreviewBookingVenueBasicContainer != null && mPreviewBookingVenueBasicContainer.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }

                AlertDialog.Builder msgBuilder = new AlertDialog.Builder(getActivity());
                msgBuilder.setMessage(mErrorString);

                msgBuilder.create().show();
            }
        }
    }

    /**
     * Returns without a request when no booking ids came back. It builds a
     * VenueSettlePaymentRequest from the preview request's identity fields, charges
     * mResponse.data.total as a venue payment by "asia_pay", and posts it to
     * Api.SETTLE_VENUE_PAYMENT with the same progress dialog. Failures here are only logged.
     */
    private void settleVenuePayment(List<Integer> bookingIds, PreviewBookingVenueRequest request) {
        if (bookingIds == null || bookingIds.isEmpty()) return;

        try {
            VenueSettlePaymentRequest settlePaymentRequest = new VenueSettlePaymentRequest();
            settlePaymentRequest.username = request.username;
            settlePaymentRequest.token = request.token;
            settlePaymentRequest.from = request.from;
            settlePaymentRequest.language_id = request.language_id;

            settlePaymentRequest.member_id = new String();
            settlePaymentRequest.booking_ids = bookingIds;
            settlePaymentRequest.amount = mResponse.data.total;
            settlePaymentRequest.type = SettlePaymentRequest.Type.venue;
            settlePaymentRequest.remarks = new String();
            settlePaymentRequest.reference = new String();
            settlePaymentRequest.method = "asia_pay";

            String api = Api.getApi(Api.SETTLE_VENUE_PAYMENT);

            SettleVenuePaymentCallback callback = new SettleVenuePaymentCallback(getContext(), api, settlePaymentRequest);

            Ion.with(getContext())
                    .load(api)
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(settlePaymentRequest).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The second step of online payment: turns a successful settle response into an
     * AsiapayFragment.
     */
    private class SettleVenuePaymentCallback extends ApiCallback {

        SettleVenuePaymentCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, final Response<JsonObject> result) {
            super.onCompleted(e, result);

            // Starts from a fresh response so the success check below runs even when the body is
            // missing or fails to parse.
            SettlePaymentResponse response = new SettlePaymentResponse();

            if (mObject != null) {
                try {
                    Type type = new TypeToken<SettlePaymentResponse>() {
                    }.getType();
                    response = mGson.fromJson(mObject, type);
                } catch (Exception ex) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            if (response != null && response.success && response.data != null) {
                // The order reference combines the returned transaction_id and verify value
                // through a format resource.
                String orderRef = getString(R.string.format_asiapay_ordref, response.data.transaction_id, String.valueOf(response.data.verify));

                AsiapayFragment.OnPaymentSuccessListener listener = new AsiapayFragment.OnPaymentSuccessListener() {
                    @Override
                    public void onPaymentSuccess() {
                        bookingComplete("PAID");
                    }
                };

                // Replaces the main container without adding to the back stack and hands over the
                // total and order reference. Completion as "PAID" happens only through the success
                // listener.
                AsiapayFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, false, mResponse.data.total, orderRef).setOnPaymentSuccessListener(listener);
            } else if (mErrorString.isEmpty()) {
                mErrorString = getString(R.string.error_network_error);
            }

            // Unlike the booking callback, errors from this step appear in a Snackbar over the
            // preview container.
            if (!mErrorString.isEmpty() && isAdded() && mPreviewBookingVenueBasicContainer != null && mPreviewBookingVenueBasicContainer.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }

                mSnackbar = Snackbar.make(mPreviewBookingVenueBasicContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

}
