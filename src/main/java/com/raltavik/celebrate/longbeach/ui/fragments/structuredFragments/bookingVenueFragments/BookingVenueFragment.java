/*
 * Shows one venue's details and walks the user through choosing a purpose, a date, one or more
 * time slots and a room, then asks the server for a booking preview and opens the preview screen.
 * The venue arrives in the fragment arguments or saved state and is drawn by displayVenue from
 * onViewCreated. It is fetched again on each onResume, where VenueCallback swaps in the server
 * copy, keeps its booking token and draws it again. One shared click listener routes the rows: the
 * time row requests slots for the chosen purpose and date, and TimeSlotsCallback opens the time
 * picker and preselects a room; the room row opens the room picker; submit runs
 * previewBookingSubmission. The overflow menu adds a recent availability view and a stand-by path
 * whose picker sets purpose, slots and room in one step and marks the selection as stand-by. The
 * selection fields are shared by these dialogs and callbacks, and submit is enabled only once
 * purpose, date, a non-empty slot list and a room are all set.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.bookingVenueFragments;

import android.app.DatePickerDialog;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.Venue;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.others.ImageViewPagerAdapter;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetRecentAvailabilityRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetRecentBookingsRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetTimeSlotsRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetVenueByIdRequest;
import com.raltavik.celebrate.longbeach.objects.requests.PreviewBookingVenueRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetTimeSlotsResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetVenueBackupsResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetVenueByIdResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetVenueRecentAvailabilityResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetVenueRecentBookingsResponse;
import com.raltavik.celebrate.longbeach.objects.responses.PreviewBookingVenueResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingFullDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingRoomPickerDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingTimePickerDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.ListPickerDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.RecentAvailabilityDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.RecentBookingTimeDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.VenueMoreDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.VenueStandByTimePickerDialog;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

/**
 * onCreate, onViewCreated, onResume and every request cast getActivity() to MainActivity for the
 * property, the action bar or the progress dialog, so the fragment works only in that host.
 */
public class BookingVenueFragment extends Fragment {
    /**
     * Serves both as the log tag and as the tag under which newInstance places the fragment in its
     * container.
     */
    private static final String TAG = BookingVenueFragment.class.getSimpleName();
    /**
     * Key for the venue in saved state. onCreate reads it instead of the arguments whenever a
     * saved bundle exists, so a recreated fragment keeps the venue last refreshed from the server.
     */
    private static final String EXTRA_STATE_VENUE = "ExtraVenue";
    /**
     * Key for the venue passed in by newInstance; it is read only on a first creation, when there
     * is no saved state.
     */
    private static final String ARGUMENT_KEY_VENUE = "ArgumentVenue";

    /**
     * Taken from the host activity in onCreate and used only to tint the overflow icon; onResume
     * asks the activity again for the property it sends.
     */
    private Property mProperty;
    private Venue mVenue;

    /**
     * Set when the menu is inflated and null until then, which onPrepareOptionsMenu checks before
     * tinting its icon.
     */
    private MenuItem mMenuItemMore;

    private FrameLayout mCoverContainer;
    /**
     * Anchor for every Snackbar here. Each error path checks isAdded() and that this view and its
     * context exist, so a response arriving after the view is gone shows nothing.
     */
    private LinearLayout mBookingBaseContainer;

    private TextView mTxtVenueName;
    private TextView mTxtVenueDescription;
    private TextView mTxtVenueAvailableDate;
    private TextView mTxtVenueAvailableTime;
    private TextView mTxtVenueFee;
    private TextView mTxtVenueUseFor;
    private TextView mTxtVenueDate;
    private TextView mTxtVenueSelectTime;
    private TextView mTxtVenueSelectRoom;

    private LinearLayout mBtnVenueUseFor;
    private LinearLayout mBtnVenueDate;
    private LinearLayout mBtnVenueTime;
    private LinearLayout mBtnVenueRoom;

    private ImageView mImgVenueSelectTime;
    private ImageView mImgVenueSelectRoom;

    private Button mBtnSubmit;

    private Toolbar mToolbarBookingVenue;

    private ViewPager mPager;
    private ImageViewPagerAdapter mAdapter;
    private CircleIndicator mIndicator;

    /**
     * The child fragment manager, used as host for the purpose, time, room and full-venue dialogs
     * so they are attached to this fragment rather than directly to the activity.
     */
    private FragmentManager mSelfFragmentManager;

    /**
     * The chosen purpose: the first of the venue's purposes at creation, then replaced by the
     * purpose picker or the stand-by picker. Its purpose_id goes into the time-slot and preview
     * requests, and its m_limit is the minimum slot count for stand-by selections.
     */
    private Venue.Purpose mSelectedPurpose;
    private Venue.Room mSelectedRoom;
    /**
     * The chosen day, held in DefaultValues.TIMEZONE. displayVenue resets it to the first booking
     * date, the date picker changes only year, month and day, and a stand-by choice sets it to the
     * current moment.
     */
    private Calendar mSelectedDate;
    /**
     * Parses and formats the server's date strings, such as booking_dates and request dates;
     * mTimeFormat does the same for the venue's start and end times. Both patterns come from
     * string resources.
     */
    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;

    /**
     * The chosen slots. The time and stand-by pickers clear and refill this same list, while a new
     * date and displayVenue swap in a new empty list; an empty list means no time is chosen and
     * keeps submit disabled.
     */
    private ArrayList<Venue.TimeSlot> mSelectedTimeSlots;

    /**
     * The last time-slot response, stamped with its request date. Its m_limit is the minimum
     * number of slots for a normal, non stand-by submission.
     */
    private Venue.BookingDate mBookingDate;

    /**
     * Position of mSelectedPurpose in the purpose list, passed to the list picker as the current
     * choice; 0 matches the first purpose chosen in onCreate.
     */
    private int mSelectedPurposeIndex = 0;
    /**
     * True once the stand-by picker supplied a complete selection, false again after any
     * successful time-slot response; previewBookingSubmission uses it to choose which m_limit
     * applies.
     */
    private boolean mIsStandByItem = false;

    private SharedPreferences mPreferences;
    private Gson mGson;
    /**
     * The Snackbar last shown. Each new message first dismisses it if it is still shown.
     */
    private Snackbar mSnackbar;
    /**
     * Token from the latest successful venue refresh, handed unchanged to the preview screen; null
     * until VenueCallback succeeds.
     */
    private String mBookingToken;

    /**
     * One listener for every tappable row and the submit button, dispatched on view id.
     * displayVenue attaches it to the time, room and submit views on every call, and to the date
     * and purpose rows only when there is more than one choice.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The label and its row both open the purpose list, so tapping either behaves the
                // same; the date case below does likewise.
                case R.id.txt_venue_use_for:
                case R.id.btn_venue_use_for:
                    // The current index marks the chosen row in the list; the click listener is
                    // attached only after the dialog is created.
                    final ListPickerDialog pickerDialog = ListPickerDialog.newInstance(
                            mSelfFragmentManager,
                            (ArrayList<Venue.Purpose>)mVenue.purposes,
                            mSelectedPurposeIndex
                    );

                    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // An item that is not a Purpose changes nothing, but the dialog still
                            // closes. A chosen purpose updates the index, the field and the label
                            // together, so the next opening marks the same row.
                            Object object = parent.getItemAtPosition(position);
                            if(object instanceof Venue.Purpose) {
                                mSelectedPurposeIndex = position;
                                mSelectedPurpose = (Venue.Purpose) object;
                                mTxtVenueUseFor.setText(mSelectedPurpose.name);
                            }
                            pickerDialog.dismiss();
                        }
                    };

                    pickerDialog.setOnItemClickListener(onItemClickListener);
                    break;

                case R.id.txt_venue_date:
                case R.id.btn_venue_date:
                    try {

                        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Only year, month and day change; the time of day already held in
                                // mSelectedDate stays. Month is zero-based in both DatePicker and
                                // Calendar, so it passes through unchanged.
                                mSelectedDate.set(year, month, dayOfMonth);
                                mTxtVenueDate.setText(getString(R.string.format_venue_date, mSelectedDate));

                                // Submit is disabled because the slot list is now empty; choosing
                                // times again re-enables it once a room is also set.
                                mSelectedTimeSlots = new ArrayList<>();
                                mBtnSubmit.setEnabled(false);
                            }
                        };

                        // The picker's range runs from the first to the last entry of
                        // booking_dates, so that list is read as ordered from earliest to latest.
                        // Example: entries for the 3rd and the 20th allow any day from the 3rd to
                        // the 20th, including days not in the list.
                        Calendar minDate = GregorianCalendar.getInstance();
                        Calendar maxDate = GregorianCalendar.getInstance();

                        minDate.setTimeZone(DefaultValues.TIMEZONE);
                        maxDate.setTimeZone(DefaultValues.TIMEZONE);

                        // A booking date that does not match mDateFormat throws a ParseException
                        // here, which the catch below turns into a logged error and a Snackbar,
                        // and no dialog opens.
                        minDate.setTime(mDateFormat.parse(mVenue.booking_dates.get(0)));
                        maxDate.setTime(mDateFormat.parse(mVenue.booking_dates.get(mVenue.booking_dates.size() - 1)));

                        DatePickerDialog dialog = new DatePickerDialog(
                                getContext(),
                                onDateSetListener,
                                mSelectedDate.get(Calendar.YEAR),
                                mSelectedDate.get(Calendar.MONTH),
                                mSelectedDate.get(Calendar.DAY_OF_MONTH)
                        );

                        // The picker limits are the epoch milliseconds of the parsed first and
                        // last booking dates.
                        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                        dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                        dialog.getDatePicker().setCalendarViewShown(true);
                        dialog.show();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        if(isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                            if(mSnackbar != null && mSnackbar.isShown())
                                mSnackbar.dismiss();

                            mSnackbar = Snackbar.make(mBookingBaseContainer, e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                            mSnackbar.show();
                        }
                    }
                    break;

                // Slots are requested from the server on each tap; nothing from an earlier
                // response is reused to open the picker.
                case R.id.btn_venue_time:
                    loadTimeSlots(mSelectedPurpose, mSelectedDate);
                    break;

                case R.id.btn_venue_room:
                    final BookingRoomPickerDialog.OnRoomSelectedListener onRoomSelectedListener = new BookingRoomPickerDialog.OnRoomSelectedListener() {
                        @Override
                        public void OnRoomSelected(Venue.Room room) {
                            // A null room from the picker keeps the previous choice, so the row
                            // text and the submit button change only when some room is set.
                            if(room != null)
                                mSelectedRoom = room;

                            if(mSelectedRoom != null) {
                                mTxtVenueSelectRoom.setText(mSelectedRoom.name);
                                mTxtVenueSelectRoom.setVisibility(View.VISIBLE);
                                mImgVenueSelectRoom.setVisibility(View.GONE);
                            }

                            // This check only enables submit; nothing in this listener disables it
                            // when a condition is missing.
                            if(mSelectedPurpose != null && mSelectedDate != null && mSelectedTimeSlots != null && !mSelectedTimeSlots.isEmpty() && mSelectedRoom != null)
                                mBtnSubmit.setEnabled(true);
                        }
                    };

                    // The list is guarded before it is read; with no slots chosen the room picker
                    // is not opened at all.
                    if(mSelectedTimeSlots == null)
                        mSelectedTimeSlots = new ArrayList<>();

                    if(!mSelectedTimeSlots.isEmpty()) {

                        // Preselects the first room of the first chosen slot when none is chosen
                        // yet, so the picker opens with a marked room.
                        if(mSelectedRoom == null && mSelectedTimeSlots.get(0).rooms != null && !mSelectedTimeSlots.get(0).rooms.isEmpty())
                            mSelectedRoom = mSelectedTimeSlots.get(0).rooms.get(0);

                        // The picker gets every chosen slot and the current room as its starting
                        // choice; the answer comes back through onRoomSelectedListener.
                        BookingRoomPickerDialog
                                .newInstance(
                                        mSelfFragmentManager,
                                        mSelectedTimeSlots,
                                        mSelectedRoom
                                )
                                .setOnRoomSelectedListener(onRoomSelectedListener);
                    }
                    break;

                // Submit passes the current selection; the room is read from mSelectedRoom inside
                // previewBookingSubmission.
                case R.id.btn_submit:
                    previewBookingSubmission(mSelectedPurpose, mSelectedDate, mSelectedTimeSlots);
                    break;
            }
        }
    };

    /**
     * Creates the fragment with the venue in its arguments and replaces whatever is in
     * containerId, tagged with TAG. The transaction is committed before returning, and commit only
     * schedules it, so the fragment is not yet attached when the caller gets it back.
     */
    public static BookingVenueFragment newInstance(FragmentManager fragmentManager, int containerId, boolean addToBackStack, Venue venue) {
        Bundle arguments = new Bundle();
        // putSerializable needs Venue to be Serializable; the same object type is written to saved
        // state in onSaveInstanceState.
        arguments.putSerializable(ARGUMENT_KEY_VENUE, venue);

        BookingVenueFragment fragment = new BookingVenueFragment();
        fragment.setArguments(arguments);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, TAG);

        // With addToBackStack, Back pops this transaction and restores the previous fragment.
        if(addToBackStack)
            transaction.addToBackStack(null);

        transaction.commit();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and the overflow actions would never run for this
        // fragment.
        setHasOptionsMenu(true);
        mSelfFragmentManager = getChildFragmentManager();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mGson = new Gson();
        // The property is read once here; a later change in the activity is not seen by
        // onPrepareOptionsMenu.
        mProperty = ((MainActivity)getActivity()).getProperty();

        // Saved state wins over arguments: after recreation the venue is the copy last stored in
        // onSaveInstanceState, which may already be the server's refreshed version.
        if(savedInstanceState == null) {
            Bundle arguments = getArguments();

            if(arguments != null)
                mVenue = (Venue) arguments.getSerializable(ARGUMENT_KEY_VENUE);
        } else
            mVenue = (Venue) savedInstanceState.getSerializable(EXTRA_STATE_VENUE);

        // The default purpose is the first one; with no purposes it stays null, and the time row
        // then shows the empty selection message instead of requesting slots.
        if(mVenue != null && mVenue.purposes != null && !mVenue.purposes.isEmpty())
            mSelectedPurpose = mVenue.purposes.get(0);

        // An empty covers list lets the adapter be created for any venue; displayVenue then keeps
        // the pager hidden while the list is empty.
        if(mVenue != null && mVenue.covers == null)
            mVenue.covers = new ArrayList<>();

        if(mVenue != null && mVenue.covers != null)
            mAdapter = new ImageViewPagerAdapter(getChildFragmentManager(), mVenue.covers);

        // Starts as now in the app time zone; displayVenue moves it to the first booking date when
        // the venue has any.
        mSelectedDate = GregorianCalendar.getInstance();
        mSelectedDate.setTimeZone(DefaultValues.TIMEZONE);

        // Both formats use the device locale together with the server patterns from resources.
        mDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());
        mTimeFormat = new SimpleDateFormat(getString(R.string.format_server_time), Locale.getDefault());

        // Starts empty, so submit and the room row stay off until slots are picked.
        mSelectedTimeSlots = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_venue_booking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbarBookingVenue = (Toolbar) view.findViewById(R.id.toolbar_booking_venue);
        mCoverContainer = (FrameLayout) view.findViewById(R.id.cover_container);
        mBookingBaseContainer = (LinearLayout) view.findViewById(R.id.booking_base_container);

        mPager = (ViewPager) view.findViewById(R.id.pager_venue_images);
        mIndicator = (CircleIndicator) view.findViewById(R.id.indicator_venue_images);

        mTxtVenueName = (TextView) view.findViewById(R.id.txt_venue_name);
        mTxtVenueDescription = (TextView) view.findViewById(R.id.txt_venue_desc);
        mTxtVenueAvailableDate = (TextView) view.findViewById(R.id.txt_venue_available_date);
        mTxtVenueAvailableTime = (TextView) view.findViewById(R.id.txt_venue_available_time);
        mTxtVenueFee = (TextView) view.findViewById(R.id.txt_venue_fee);
        mTxtVenueUseFor = (TextView) view.findViewById(R.id.txt_venue_use_for);
        mTxtVenueDate = (TextView) view.findViewById(R.id.txt_venue_date);
        mTxtVenueSelectTime = (TextView) view.findViewById(R.id.txt_venue_select_time);
        mImgVenueSelectTime = (ImageView) view.findViewById(R.id.img_venue_select_time);
        mTxtVenueSelectRoom = (TextView) view.findViewById(R.id.txt_venue_select_room);
        mImgVenueSelectRoom = (ImageView) view.findViewById(R.id.img_venue_select_room);

        mBtnVenueUseFor = (LinearLayout) view.findViewById(R.id.btn_venue_use_for);
        mBtnVenueDate = (LinearLayout)view.findViewById(R.id.btn_venue_date);
        mBtnVenueTime = (LinearLayout) view.findViewById(R.id.btn_venue_time);
        mBtnVenueRoom = (LinearLayout) view.findViewById(R.id.btn_venue_room);

        mBtnSubmit = (Button) view.findViewById(R.id.btn_submit);

        ((MainActivity)getActivity()).setSupportActionBar(mToolbarBookingVenue);

        // The toolbar's back arrow acts like the system Back key.
        View.OnClickListener onNavigationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        };

        Drawable icon = getResources().getDrawable(R.drawable.btn_back);
        // The theme colour comes from the stored preference, falling back to a resource default;
        // Color.parseColor throws IllegalArgumentException for a value it cannot read, and this
        // method does not catch it.
        int themeColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));

        if(icon != null) {
            // Drawables loaded from one resource share their state, so mutate() keeps this tint
            // from spreading to other users of the same back icon.
            icon.mutate();
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        }

        TextView txtVenueUseForLabel = (TextView) view.findViewById(R.id.txt_title_use_for);
        TextView txtVenueDateLabel = (TextView) view.findViewById(R.id.txt_title_date);
        TextView txtVenueSelectTimeLabel = (TextView) view.findViewById(R.id.txt_title_select_time);
        TextView txtVenueSelectRoomLabel = (TextView) view.findViewById(R.id.txt_title_select_room);

        txtVenueUseForLabel.setTextColor(themeColor);
        txtVenueDateLabel.setTextColor(themeColor);
        txtVenueSelectTimeLabel.setTextColor(themeColor);
        txtVenueSelectRoomLabel.setTextColor(themeColor);

        // A StateListDrawable uses the first state set that matches, so order matters: disabled
        // first (the minus sign means the enabled state is absent), then pressed, and the empty
        // set last as the default. Example: a disabled button being pressed gets the disabled
        // colour because that entry is checked first.
        int[][] states = {
                new int[] { -android.R.attr.state_enabled},
                new int[] { android.R.attr.state_pressed},
                new int[] {}
        };

        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(states[0], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
        listDrawable.addState(states[1], new ColorDrawable(getResources().getColor(R.color.main_background)));
        listDrawable.addState(states[2], new ColorDrawable(themeColor));

        // Submit thus shows a muted colour while disabled, the main background colour while
        // pressed and the theme colour otherwise.
        mBtnSubmit.setBackground(listDrawable);

        mToolbarBookingVenue.setNavigationIcon(icon);
        mToolbarBookingVenue.setNavigationOnClickListener(onNavigationClickListener);
        mToolbarBookingVenue.setTitle(getString(R.string.booking_venue));

        displayVenue(mVenue);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_booking_venue_more, menu);
        mMenuItemMore = menu.findItem(R.id.action_venue_more);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Tints the overflow icon with the property's theme colour rather than the stored
        // preference used in onViewCreated; nothing is tinted when the property, its colour or the
        // item is missing.
        if(mProperty != null && mProperty.theme_color != null && mMenuItemMore != null) {
            Drawable icon = mMenuItemMore.getIcon();
            if(icon != null) {
                icon.mutate();
                icon.setColorFilter(Color.parseColor(mProperty.theme_color), PorterDuff.Mode.SRC_ATOP);
            }

            mMenuItemMore.setIcon(icon);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the overflow item is handled here; every other item falls through to the default
        // handling.
        if (item.getItemId() != R.id.action_venue_more) {
            return super.onOptionsItemSelected(item);
        }

        // The two actions of the more dialog: RECENT shows recent availability and STANDBY loads
        // stand-by slots, each for the venue held when the action is chosen.
        VenueMoreDialog.OnActionSelectedListener onActionSelectedListener = new VenueMoreDialog.OnActionSelectedListener() {
            @Override
            public void onActionSelected(VenueMoreDialog.Action action) {
                switch (action) {
                    case RECENT:
                        loadRecentAvailability(mVenue);
                        break;
                    case STANDBY:
                        loadStandBy(mVenue);
                        break;
                }
            }
        };
        // Returning true marks the selection as consumed.
        VenueMoreDialog.newInstance(getChildFragmentManager(), mVenue).setOnActionSelectedListener(onActionSelectedListener);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the preview screen, so the venue, its
        // booking token and the screen are reloaded each time; displayVenue then resets the chosen
        // date, slots and room when the venue has booking dates.
        if(getActivity() != null) {
            Property property = ((MainActivity)getActivity()).getProperty();

            GetVenueByIdRequest request = new GetVenueByIdRequest();

            // Each preference falls back to an empty string when its key is missing, and the
            // request is still sent with those empty values.
            request.username = mPreferences.getString("Username", new String());
            request.token = mPreferences.getString("Token", new String());
            request.from = "android";
            request.language_id = mPreferences.getString("DisplayLanguage", new String());
            request.property_id = property.property_id;
            // A venue from the arguments or saved state is required here, as mVenue is read
            // without a null check.
            request.venue_id = mVenue.pid;

            VenueCallback callback = new VenueCallback(
                    getContext(),
                    Api.getApi(Api.GET_VENUE_BY_ID),
                    request
            );

            // Ion posts the Gson-serialised request as a JSON body and shows the activity's
            // progress dialog while loading; withResponse gives the callback the headers whose
            // status code the error log prints.
            Ion
                    .with(getActivity())
                    .load(Api.getApi(Api.GET_VENUE_BY_ID))
                    .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the venue is saved; the chosen purpose, date, slots and room are not, so a
        // recreated fragment starts again from the defaults of onCreate and displayVenue.
        outState.putSerializable(EXTRA_STATE_VENUE, mVenue);
    }

    private void loadStandBy(Venue venue) {
        try {
            // Needs a context and a venue; without them the empty selection message is shown, the
            // same one used by loadTimeSlots.
            if(getContext() != null && venue != null) {
                GetTimeSlotsRequest request = new GetTimeSlotsRequest();

                request.username = mPreferences.getString("Username", new String());
                request.token = mPreferences.getString("Token", new String());
                request.from = "android";
                request.language_id = mPreferences.getString("DisplayLanguage", new String());
                // Unlike loadTimeSlots, no purpose_id or date is set on this request.
                request.venue_id = mVenue.pid;

                // The request goes to GET_VENUE_BACKUP, and its answer is handled by
                // StandByCallback.
                StandByCallback callback = new StandByCallback(getContext(), Api.getApi(Api.GET_VENUE_BACKUP), request);

                Ion
                        .with(getContext())
                        .load(Api.getApi(Api.GET_VENUE_BACKUP))
                        .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                        .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                        .asJsonObject()
                        .withResponse()
                        .setCallback(callback);
            } else if(isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                if(mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                // Shown when the context or venue is missing and the view still exists.
                mSnackbar = Snackbar.make(mBookingBaseContainer, getString(R.string.error_empty_selected_date_or_purpose), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        } catch (Exception e) {
            // Any exception while building or sending the request is logged and, when the view
            // still exists, shown as a Snackbar instead of being thrown.
            Log.e(TAG, e.getMessage(), e);
            if(isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                if(mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mBookingBaseContainer, e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    private void loadTimeSlots(Venue.Purpose purpose, Calendar date) {
        try {
            // A null purpose or date, or no context, shows the empty selection message instead of
            // sending a request.
            if(getContext() != null && purpose != null && date != null) {
                GetTimeSlotsRequest request = new GetTimeSlotsRequest();

                request.username = mPreferences.getString("Username", new String());
                request.token = mPreferences.getString("Token", new String());
                request.from = "android";
                request.language_id = mPreferences.getString("DisplayLanguage", new String());
                request.venue_id = mVenue.pid;
                request.purpose_id = purpose.purpose_id;
                request.date = mDateFormat.format(date.getTime());

                // The callback also keeps the purpose object, into whose bookingDates list it
                // stores the result.
                TimeSlotsCallback timeSlotsCallback = new TimeSlotsCallback(getContext(), Api.getApi(Api.GET_TIME_SLOTS), request, purpose, (Calendar) date.clone());

                Ion
                        .with(getContext())
                        .load(Api.getApi(Api.GET_TIME_SLOTS))
                        .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                        .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                        .asJsonObject()
                        .withResponse()
                        .setCallback(timeSlotsCallback);
            } else if(isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                if(mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mBookingBaseContainer, getString(R.string.error_empty_selected_date_or_purpose), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if(isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                if(mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mBookingBaseContainer, e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    private void previewBookingSubmission(Venue.Purpose purpose, Calendar date, ArrayList<Venue.TimeSlot> selectedTimeslots) {
        // With a null purpose, date or slot list nothing happens, not even a message.
        if(purpose != null && date != null && selectedTimeslots != null) {
            // The minimum number of time slots comes from the booking date, or from the purpose for stand-by items
            if((!mIsStandByItem && selectedTimeslots.size() < mBookingDate.m_limit) || (mIsStandByItem && selectedTimeslots.size() < mSelectedPurpose.m_limit)) {
                if(mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mBookingBaseContainer, getString(R.string.error_m_limit, mIsStandByItem ? mSelectedPurpose.m_limit : mBookingDate.m_limit), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            } else {
                PreviewBookingVenueRequest request = new PreviewBookingVenueRequest();

                request.username = mPreferences.getString("Username", new String());
                request.token = mPreferences.getString("Token", new String());
                request.language_id = mPreferences.getString("DisplayLanguage", new String());
                request.from = "android";
                // The property id here comes from preferences with a fixed fallback, not from the
                // activity's property used in onResume.
                request.property_id = mPreferences.getInt("PropertyId", 74);
                request.venue_id = mVenue.pid;

                ArrayList<Venue.TimeSlot> submissions = new ArrayList<>();

                // Each chosen slot becomes a new TimeSlot holding only ids and the date: its pid
                // becomes timeslot_id, and every entry gets the same date string, purpose and
                // room. Example: two chosen slots give two entries that differ only in
                // timeslot_id.
                for(int i = 0 ; i < selectedTimeslots.size() ; i++) {
                    Venue.TimeSlot submission = new Venue.TimeSlot();
                    submission.timeslot_id = selectedTimeslots.get(i).pid;
                    submission.date = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault()).format(date.getTime());
                    submission.purpose_id = purpose.purpose_id;
                    // One room covers all slots. mSelectedRoom is read without a check, relying on
                    // submit being enabled only when a room is set.
                    submission.room_id = mSelectedRoom.pid;

                    submissions.add(submission);
                }

                // The request carries the new entries, not the picked slot objects, so the picked
                // slots keep their room and cost data unchanged.
                request.timeslots = new ArrayList<>();
                request.timeslots.addAll(submissions);

                // The callback keeps this request and later passes it to the preview screen.
                PreviewBookingCallback callback = new PreviewBookingCallback(
                        getContext(),
                        Api.getApi(Api.PREVIEW_VENUE_BOOKING),
                        request
                );

                Ion
                        .with(getContext())
                        .load(Api.getApi(Api.PREVIEW_VENUE_BOOKING))
                        .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                        .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                        .asJsonObject()
                        .withResponse()
                        .setCallback(callback);
            }
        }
    }

    private void loadRecentAvailability(Venue venue) {
        try {
            // Requires the host activity; a null venue sends nothing and shows nothing.
            if(getActivity() != null) {
                if(venue != null) {
                    GetRecentAvailabilityRequest request = new GetRecentAvailabilityRequest();

                    request.username = mPreferences.getString("Username", new String());
                    request.token = mPreferences.getString("Token", new String());
                    request.from = "android";
                    request.language_id = mPreferences.getString("DisplayLanguage", new String());
                    request.venue_id = mVenue.pid;

                    RecentAvailabilityCallback callback = new RecentAvailabilityCallback(
                            getActivity(),
                            Api.getApi(Api.GET_RECENT_AVAILABILITY),
                            request
                    );

                    Ion
                            .with(getActivity())
                            .load(Api.getApi(Api.GET_RECENT_AVAILABILITY))
                            .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                            .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                            .asJsonObject()
                            .withResponse()
                            .setCallback(callback);
                }
            }
        } catch (Exception e) {
            // Failures are only logged here; unlike the time-slot and stand-by loaders, no
            // Snackbar is shown.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Posts a recent bookings request for the venue, and RecentBookingsCallback shows the result
     * in RecentBookingTimeDialog. Errors are only logged, as in loadRecentAvailability.
     */
    private void loadCurrentBookingTimeSlots(Venue venue) {
        try {
            if(getActivity() != null) {
                if(venue != null) {
                    GetRecentBookingsRequest request = new GetRecentBookingsRequest();

                    request.username = mPreferences.getString("Username", new String());
                    request.token = mPreferences.getString("Token", new String());
                    request.from = "android";
                    request.language_id = mPreferences.getString("DisplayLanguage", new String());
                    request.venue_id = mVenue.pid;

                    RecentBookingsCallback callback = new RecentBookingsCallback(
                            getActivity(),
                            Api.getApi(Api.GET_RECENT_BOOKINGS),
                            request
                    );

                    Ion
                            .with(getActivity())
                            .load(Api.getApi(Api.GET_RECENT_BOOKINGS))
                            .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                            .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                            .asJsonObject()
                            .withResponse()
                            .setCallback(callback);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Fills every view from the venue and resets the selection to the first booking date. It runs
     * from onViewCreated and after each successful refresh, so it works on views that may already
     * show an earlier venue.
     */
    private void displayVenue(Venue venue){
        if(venue != null) {
            // An empty name leaves the previous text in place, while an empty description hides
            // its view.
            if (venue.name != null && !venue.name.isEmpty()) {
                mTxtVenueName.setText(venue.name);
            }

            if (venue.desc != null && !venue.desc.isEmpty())
                mTxtVenueDescription.setText(venue.desc);
            else
                mTxtVenueDescription.setVisibility(View.GONE);

            try {
                // Example: booking_dates with three entries show a range from the first to the
                // third; with one entry the range starts and ends on that same day.
                if(venue.booking_dates != null && !venue.booking_dates.isEmpty()) {
                    String strStartDate = venue.booking_dates.get(0);
                    String strEndDate = strStartDate;
                    if(venue.booking_dates.size() > 1)
                        strEndDate = venue.booking_dates.get(venue.booking_dates.size() - 1);

                    mTxtVenueAvailableDate.setText(
                            getString(
                                    R.string.format_course_date,
                                    mDateFormat.parse(strStartDate),
                                    mDateFormat.parse(strEndDate)
                            )
                    );
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                if(isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                    if(mSnackbar != null && mSnackbar.isShown())
                        mSnackbar.dismiss();

                    mSnackbar = Snackbar.make(mBookingBaseContainer, e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }

            // Each block has its own try, so a time string that fails to parse still lets the fee,
            // date and purpose rows below be filled.
            try {
                mTxtVenueAvailableTime.setText(
                        getString(
                                R.string.format_booking_time,
                                mTimeFormat.parse(venue.start_time),
                                mTimeFormat.parse(venue.end_time)
                        )
                );
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                if(isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                    if(mSnackbar != null && mSnackbar.isShown())
                        mSnackbar.dismiss();

                    mSnackbar = Snackbar.make(mBookingBaseContainer, e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }

            // The fee is shown as a range from the venue's min_cost to its max_cost.
            mTxtVenueFee.setText(getString(R.string.format_venue_fee, venue.min_cost, venue.max_cost));

            if (venue.booking_dates != null && !venue.booking_dates.isEmpty()) {
                try {
                    Date date = mDateFormat.parse(venue.booking_dates.get(0));
                    // Every call, including each refresh started from onResume, resets the
                    // selected date to the first booking date. As with a new date from the picker,
                    // slots and room chosen for another date go, and submit waits for a new choice.
                    mSelectedDate.setTime(date);
                    mSelectedTimeSlots = new ArrayList<>();
                    mSelectedRoom = null;

                    mTxtVenueDate.setText(getString(R.string.format_venue_date, mSelectedDate));

                    // The date picker is wired only when there is more than one booking date; with
                    // a single date the row is display-only.
                    if (venue.booking_dates.size() > 1) {
                        mTxtVenueDate.setOnClickListener(mOnClickListener);
                        mBtnVenueDate.setOnClickListener(mOnClickListener);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    if(isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                        if(mSnackbar != null && mSnackbar.isShown())
                            mSnackbar.dismiss();

                        mSnackbar = Snackbar.make(mBookingBaseContainer, e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                        mSnackbar.show();
                    }
                }
            }
        }

        // With a single purpose the row only shows its name; the list picker is wired only when
        // there are two or more.
        if (mSelectedPurpose != null) {
            mTxtVenueUseFor.setText(mSelectedPurpose.name);

            if(venue.purposes.size() > 1) {
                mTxtVenueUseFor.setOnClickListener(mOnClickListener);
                mBtnVenueUseFor.setOnClickListener(mOnClickListener);
            }
        }

        // After a reset the slot list is empty, so the room row hides and submit is disabled until
        // a new time selection.
        if(mSelectedPurpose != null && mSelectedDate != null && mSelectedTimeSlots != null && !mSelectedTimeSlots.isEmpty())
            mBtnVenueRoom.setVisibility(View.VISIBLE);
        else
            mBtnVenueRoom.setVisibility(View.GONE);

        if(mSelectedPurpose != null && mSelectedDate != null && mSelectedTimeSlots != null && !mSelectedTimeSlots.isEmpty() && mSelectedRoom != null)
            mBtnSubmit.setEnabled(true);
        else
            mBtnSubmit.setEnabled(false);

        // Time, room and submit are wired on every call; setting a listener again replaces the
        // earlier one.
        mBtnVenueTime.setOnClickListener(mOnClickListener);
        mBtnVenueRoom.setOnClickListener(mOnClickListener);
        mBtnSubmit.setOnClickListener(mOnClickListener);

        // The pager and its indicator start hidden and are shown only for a venue with at least
        // one cover.
        mPager.setVisibility(View.GONE);
        mIndicator.setVisibility(View.GONE);

        // The adapter is attached even for an empty covers list, so the indicator is bound to the
        // pager either way.
        if(venue != null && venue.covers != null && mAdapter != null) {
            mPager.setAdapter(mAdapter);
            mIndicator.setViewPager(mPager);

            if(!venue.covers.isEmpty()) {
                mPager.setVisibility(View.VISIBLE);
                mIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the time-slot response: stores the result as the current booking date and in the
     * purpose's list of dates, clears the room, then opens the time picker and, after a pick,
     * preselects a room that is free in every chosen slot.
     */
    private class TimeSlotsCallback extends ApiCallback {
        private Venue.Purpose mPurpose;
        /**
         * Shadows the fragment's mSelectedDate. Inside this callback the name means the date the
         * request was made for, a copy taken when it was sent. A date changed while the request was
         * in flight does not affect how the response is stamped or matched.
         */
        private Calendar mSelectedDate;

        TimeSlotsCallback(Context context, String api, ApiRequest apiRequest, Venue.Purpose purpose, Calendar date) {
            super(context, api, apiRequest);
            mSelectedDate = date;
            mPurpose = purpose;
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            GetTimeSlotsResponse response = null;

            // The JSON held in mObject after super.onCompleted is parsed here; when it is null or
            // does not parse, response stays null and the error branch below runs.
            if(mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<GetTimeSlotsResponse>() {}.getType());
                } catch (Exception e1) {
                    // The log line carries the endpoint, HTTP status, request JSON and raw body,
                    // enough to trace a response that failed to parse.
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }

            // Success needs the success flag and a data object; anything else falls to the network
            // error message unless an error text is already set.
            if(response != null && response.success && response.data != null) {
                // The stored booking date is stamped with the day it was requested for, formatted
                // like the server dates, which the matching loop below compares against.
                response.data.date = mDateFormat.format(mSelectedDate.getTime());

                // Drop time slots without a cost
                if(response.data.timeslots != null) {
                    // Removing at i shifts the next slot into i, so i-- makes the loop look at it.
                    // Example: costs null, 5, null: index 0 is removed, leaving 5, null; index 0
                    // is kept and index 1 removed, leaving only the slot costing 5.
                    for (int i = 0; i < response.data.timeslots.size(); i++)
                        if (response.data.timeslots.get(i).cost == null) {
                            response.data.timeslots.remove(i);
                            i--;
                        }
                }

                // This response now sets the minimum slot count for a normal submission.
                mBookingDate = response.data;
                mIsStandByItem = false;

                // The list lives on the purpose object held in mPurpose, so it grows with each
                // response for that purpose.
                if(mPurpose.bookingDates == null)
                    mPurpose.bookingDates = new ArrayList<>();

                // The first result for a purpose starts its list of booking dates. A later one
                // replaces the entry of its day, or is added once when there is none.
                if(mPurpose.bookingDates.isEmpty())
                    mPurpose.bookingDates.add(response.data);
                else {
                    boolean isStored = false;
                    for(int i = 0 ; i < mPurpose.bookingDates.size() ; i++) {
                        Venue.BookingDate tempDate = mPurpose.bookingDates.get(i);

                        if (tempDate.date != null) {
                            try {
                                Calendar momentDate = GregorianCalendar.getInstance();
                                momentDate.setTimeZone(DefaultValues.TIMEZONE);
                                momentDate.setTime(mDateFormat.parse(tempDate.date));

                                // Entries are matched by year and day of year in the app time
                                // zone, so two times on the same calendar day count as equal.
                                // Every matching entry is replaced; the loop does not stop at the
                                // first.
                                if (mSelectedDate.get(Calendar.YEAR) == momentDate.get(Calendar.YEAR) && mSelectedDate.get(Calendar.DAY_OF_YEAR) == momentDate.get(Calendar.DAY_OF_YEAR)) {
                                    mPurpose.bookingDates.set(i, response.data);
                                    isStored = true;
                                }
                            } catch (Exception e1) {
                                // An entry whose date cannot be parsed is skipped with a Snackbar;
                                // the remaining entries are still compared.
                                Log.e(TAG, e1.getMessage(), e1);
                                if(isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                                    if(mSnackbar != null && mSnackbar.isShown())
                                        mSnackbar.dismiss();

                                    mSnackbar = Snackbar.make(mBookingBaseContainer, e1.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                                    mSnackbar.show();
                                }
                            }
                        }
                    }
                    // Example: stored dates for the 3rd and 4th and a response for the 5th add a
                    // third entry; a response for the 4th replaces the second.
                    if(!isStored)
                        mPurpose.bookingDates.add(response.data);
                }

                // Rooms come from the slots, so a new slot response clears the room and hides its
                // row until slots are picked again.
                mSelectedRoom = null;
                mBtnVenueRoom.setVisibility(View.GONE);

                // The current slot list is passed as the picker's starting selection; its listener
                // fills that same list in place.
                BookingTimePickerDialog
                        .newInstance(
                                mSelfFragmentManager,
                                response.data,
                                mSelectedTimeSlots
                        )
                        .setOnTimeSlotsSelectedListener(
                                new BookingTimePickerDialog.OnTimeSlotsSelectedListener() {
                                    @Override
                                    public void onTimeSlotsSelected(ArrayList<Venue.TimeSlot> selectedTimeSlots) {
                                        // clear() and addAll() keep the list object the picker was
                                        // given, rather than assigning the picker's list.
                                        mSelectedTimeSlots.clear();
                                        mSelectedTimeSlots.addAll(selectedTimeSlots);

                                        // Example: slots 09:00 to 10:00 and 10:00 to 11:00 give
                                        // two lines, 09:00 - 10:00 and 10:00 - 11:00, separated by
                                        // the line_break string; nothing follows the last one.
                                        StringBuilder timeSlotDescription = new StringBuilder();

                                        for (int i = 0; i < mSelectedTimeSlots.size(); i++) {
                                            Venue.TimeSlot timeSlot = mSelectedTimeSlots.get(i);
                                            timeSlotDescription.append(timeSlot.start_time);
                                            timeSlotDescription.append(" - ");
                                            timeSlotDescription.append(timeSlot.end_time);

                                            if (i < mSelectedTimeSlots.size() - 1)
                                                timeSlotDescription.append(getString(R.string.line_break));
                                        }

                                        mTxtVenueSelectTime.setText(timeSlotDescription.toString());
                                        mTxtVenueSelectTime.setVisibility(View.VISIBLE);
                                        mImgVenueSelectTime.setVisibility(View.GONE);

                                        mBtnVenueRoom.setVisibility(View.VISIBLE);

                                        // A room is preselected only when the first chosen slot
                                        // lists rooms; otherwise the room row keeps its text and
                                        // the user picks one by hand.
                                        if (!mSelectedTimeSlots.isEmpty() && mSelectedTimeSlots.get(0).rooms != null && !mSelectedTimeSlots.get(0).rooms.isEmpty()) {
                                            mSelectedRoom = null;

                                            // The loop walks rooms while removing from validRooms,
                                            // two separate copies, so removal does not disturb the
                                            // iteration.
                                            ArrayList<Venue.Room> rooms = new ArrayList<>(mSelectedTimeSlots.get(0).rooms);
                                            // Candidates come only from the first chosen slot; a
                                            // room listed only in later slots is never offered
                                            // here.
                                            ArrayList<Venue.Room> validRooms = new ArrayList<>(mSelectedTimeSlots.get(0).rooms);

                                            // Keep only rooms that are not full in any of the selected time slots
                                            for (Venue.Room temp : rooms)
                                                for (int i = 0; i < mSelectedTimeSlots.size(); i++) {
                                                    List<Venue.Room> tempRooms = mSelectedTimeSlots.get(i).rooms;
                                                    if (tempRooms == null)
                                                        continue;

                                                    for (int j = 0; j < tempRooms.size(); j++) {
                                                        Venue.Room target = tempRooms.get(j);
                                                        // Rooms are matched across slots by pid, and a room
                                                        // is dropped as soon as any slot marks it with
                                                        // is_full above 0; break ends only the scan of that
                                                        // slot. Example: first slot rooms A and B, second
                                                        // slot marks B full: only A remains and becomes the
                                                        // choice.
                                                        if (target.pid.equals(temp.pid))
                                                            if (target.is_full != null && target.is_full > 0) {
                                                                validRooms.remove(temp);
                                                                break;
                                                            }
                                                    }
                                                }

                                            // The first room left is chosen; with none left
                                            // mSelectedRoom stays null and the row says no room is
                                            // available.
                                            if (!validRooms.isEmpty())
                                                mSelectedRoom = validRooms.get(0);

                                            if (mSelectedRoom != null) {
                                                mTxtVenueSelectRoom.setText(mSelectedRoom.name);
                                                mTxtVenueSelectRoom.setVisibility(View.VISIBLE);
                                                mImgVenueSelectRoom.setVisibility(View.GONE);
                                            } else
                                                mTxtVenueSelectRoom.setText(R.string.no_room_available);

                                            if (mSelectedPurpose != null && mSelectedDate != null && mSelectedTimeSlots != null && !mSelectedTimeSlots.isEmpty() && mSelectedRoom != null)
                                                mBtnSubmit.setEnabled(true);
                                        }

                                        if (mSelectedPurpose != null && mSelectedDate != null && mSelectedTimeSlots != null && !mSelectedTimeSlots.isEmpty() && mSelectedRoom != null)
                                            mBtnSubmit.setEnabled(true);
                                    }
                                }
                        );
            } else if(mErrorString.isEmpty())
                mErrorString = getString(R.string.error_network_error);

            // Any non-empty error text, whether set before or just above, is shown, provided the
            // view still exists.
            if(!mErrorString.isEmpty() && isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                if(mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mBookingBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Handles the stand-by list. Its picker returns a purpose, slots and a room at once and
     * replaces the whole selection with them.
     */
    private class StandByCallback extends ApiCallback {
        StandByCallback(Context context, String api, ApiRequest apiRequest) {
            super(context, api, apiRequest);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            GetVenueBackupsResponse response = null;

            if(mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<GetVenueBackupsResponse>() {
                    }.getType());
                } catch (Exception e1) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }

            if(response != null && response.success && response.data != null) {
                // The current purpose, slots and room are handed to the picker as its starting
                // choice.
                VenueStandByTimePickerDialog
                        .newInstance(
                                getChildFragmentManager(),
                                (ArrayList<Venue.StandByItem>) response.data,
                                mSelectedPurpose,
                                mSelectedTimeSlots,
                                mSelectedRoom
                        )
                        .setOnTimeSlotsSelectedListener(
                                new VenueStandByTimePickerDialog.OnTimeSlotsSelectedListener() {
                                    @Override
                                    public void onTimeSlotsSelected(Venue.Purpose purpose, ArrayList<Venue.TimeSlot> selectedTimeSlots, Venue.Room selectedRoom) {
                                        Log.d(TAG, purpose.name);
                                        // The stand-by picker returns no date, so the selected
                                        // date becomes the current moment in the app time zone,
                                        // and that day is what previewBookingSubmission sends.
                                        mSelectedDate = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
                                        mSelectedPurpose = purpose;

                                        // Filled in place as in the time picker; mBookingDate is
                                        // left untouched, and the stand-by flag below makes the
                                        // purpose's m_limit apply instead.
                                        mSelectedTimeSlots.clear();
                                        mSelectedTimeSlots.addAll(selectedTimeSlots);

                                        mSelectedRoom = selectedRoom;

                                        mTxtVenueUseFor.setText(mSelectedPurpose.name);

                                        StringBuilder timeSlotDescription = new StringBuilder();

                                        for (int i = 0; i < mSelectedTimeSlots.size(); i++) {
                                            Venue.TimeSlot timeSlot = mSelectedTimeSlots.get(i);
                                            timeSlotDescription.append(timeSlot.start_time);
                                            timeSlotDescription.append(" - ");
                                            timeSlotDescription.append(timeSlot.end_time);

                                            if (i < mSelectedTimeSlots.size() - 1)
                                                timeSlotDescription.append(getString(R.string.line_break));
                                        }

                                        // The date label shows today, matching the date just set.
                                        mTxtVenueDate.setText(
                                                getString(
                                                        R.string.format_venue_date,
                                                        mSelectedDate
                                                )
                                        );

                                        mTxtVenueSelectTime.setText(timeSlotDescription.toString());
                                        mTxtVenueSelectTime.setVisibility(View.VISIBLE);
                                        mImgVenueSelectTime.setVisibility(View.GONE);

                                        mBtnVenueRoom.setVisibility(View.VISIBLE);

                                        mTxtVenueSelectRoom.setText(mSelectedRoom.name);
                                        mTxtVenueSelectRoom.setVisibility(View.VISIBLE);
                                        mImgVenueSelectRoom.setVisibility(View.GONE);

                                        // The stand-by flag is set only with a complete selection;
                                        // a later successful time-slot response clears it again.
                                        if (mSelectedPurpose != null && mSelectedDate != null && mSelectedTimeSlots != null && !mSelectedTimeSlots.isEmpty() && mSelectedRoom != null) {
                                            mIsStandByItem = true;
                                            mBtnSubmit.setEnabled(true);
                                        }
                                    }
                                }
                        );
            } else if(mErrorString.isEmpty())
                mErrorString = getString(R.string.error_network_error);

            if(!mErrorString.isEmpty() && isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                if(mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mBookingBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Shows the venue's recent bookings in RecentBookingTimeDialog on success, otherwise an error
     * Snackbar.
     */
    private class RecentBookingsCallback extends ApiCallback {
        RecentBookingsCallback(Context context, String api, ApiRequest apiRequest) {
            super(context, api, apiRequest);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            GetVenueRecentBookingsResponse response = null;

            if(mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<GetVenueRecentBookingsResponse>() {}.getType());
                } catch (Exception e1) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }

            if(response != null && response.success && response.data != null) {
                RecentBookingTimeDialog.newInstance(getChildFragmentManager(), response.data);
            } else if(mErrorString.isEmpty())
                mErrorString = getString(R.string.error_network_error);

            if(!mErrorString.isEmpty() && isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                if(mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mBookingBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * On success passes the purposes of the response to RecentAvailabilityDialog, otherwise shows
     * an error Snackbar.
     */
    private class RecentAvailabilityCallback extends ApiCallback {
        public RecentAvailabilityCallback(Context context, String api, ApiRequest apiRequest) {
            super(context, api, apiRequest);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            GetVenueRecentAvailabilityResponse response = null;

            if(mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<GetVenueRecentAvailabilityResponse>() {}.getType());
                } catch (Exception e1) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }

            if(response != null && response.success && response.data != null) {
                RecentAvailabilityDialog.newInstance(getChildFragmentManager(), (ArrayList<Venue.Purpose>) response.data.purposes);
            } else if(mErrorString.isEmpty())
                mErrorString = getString(R.string.error_network_error);

            if(!mErrorString.isEmpty() && isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                if(mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mBookingBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Opens the preview screen once the server answers the preview request with success and data.
     */
    private class PreviewBookingCallback extends ApiCallback {
        PreviewBookingCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            PreviewBookingVenueResponse response = null;

            if(mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<PreviewBookingVenueResponse>() {}.getType());
                } catch (Exception e1) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }

            if(response != null && response.success && response.data != null) {
                // The chosen room is stored on the venue, so the preview screen receives it
                // together with the venue.
                mVenue.room = mSelectedRoom;
                // The preview replaces the content of R.id.fragment_container in the parent
                // fragment's child manager and goes on the back stack, so this fragment must be
                // nested in another fragment; Back returns here, and onResume then reloads the
                // venue.
                PreviewBookingVenueFragment.newInstance(
                        getParentFragment().getChildFragmentManager(),
                        R.id.fragment_container,
                        true,
                        (PreviewBookingVenueRequest) mRequest,
                        response,
                        mVenue,
                        mBookingToken
                );
            } else if(mErrorString.isEmpty())
                mErrorString = getString(R.string.error_network_error);

            if(!mErrorString.isEmpty() && isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                if(mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mBookingBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Handles the refresh started by onResume and rebuilds the screen from the server's venue.
     */
    private class VenueCallback extends ApiCallback {
        VenueCallback(Context context, String api, ApiRequest apiRequest) {
            super(context, api, apiRequest);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            GetVenueByIdResponse response = null;

            if(mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<GetVenueByIdResponse>() {}.getType());
                } catch (Exception e1) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }

            if(response != null && response.success && response.data != null && response.data.venue != null) {
                Venue venue = response.data.venue;
                // The token is kept for the preview screen; PreviewBookingCallback passes it on.
                mBookingToken = response.data.booking_token;
                // The server copy replaces the venue entirely and is what onSaveInstanceState
                // stores from now on.
                mVenue = venue;
                // The pager shows the covers of the refreshed venue.
                if(mVenue.covers != null)
                    mAdapter = new ImageViewPagerAdapter(getChildFragmentManager(), mVenue.covers);

                // displayVenue resets date, slots and room when the venue has booking dates, so a
                // refresh discards a choice made before it.
                displayVenue(mVenue);

                // is_full is a boxed number: null counts as not full, and only the value 1 opens
                // the full-booking dialog.
                if(venue.is_full != null && venue.is_full == 1)
                    BookingFullDialog.newInstance(mSelfFragmentManager);
            } else if(mErrorString.isEmpty())
                mErrorString = getString(R.string.error_network_error);

            if(!mErrorString.isEmpty() && isAdded() && mBookingBaseContainer != null && mBookingBaseContainer.getContext() != null) {
                if(mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mBookingBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }
}
