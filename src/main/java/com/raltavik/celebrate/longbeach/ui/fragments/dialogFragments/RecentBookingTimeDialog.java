/*
 * Shows, in a dialog, the days that hold recent bookings of a venue, each day with a grid of its
 * time slots. newInstance packs the Venue.RecentBookings into the fragment arguments and shows the
 * dialog. onCreate reads them back, or reads the saved copy, turns the range from
 * display_booking_from to display_booking_to into day offsets from today, and groups the bookings
 * into RecentBookingDay entries by their parsed date. RecentBookingsAdapter binds one RecyclerView
 * row per such day, and each row gets a BookingTimeAdapter that draws that day's slots in the
 * stored theme color. Dates and times are parsed and compared in DefaultValues.TIMEZONE
 * throughout.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Venue;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class RecentBookingTimeDialog extends DialogFragment {
    private static final String TAG = RecentBookingTimeDialog.class.getSimpleName();

    /**
     * Key under which onSaveInstanceState stores the bookings; after recreation onCreate reads
     * this key instead of the arguments.
     */
    private static final String EXTRA_STATE_RECENT_BOOKINGS = "ExtraRecentBookings";

    private static final String ARGUMENT_KEY_RECENT_BOOKINGS = "ArgumentRecentBookings";

    /**
     * Source data from the arguments or the saved state. Only this is saved, and mDays is rebuilt
     * from it on each onCreate, relative to the day that call runs.
     */
    private Venue.RecentBookings mRecentBookings;

    private RecentBookingsAdapter mRecentBookingsAdapter;

    private SimpleDateFormat mDateFormat;

    private SimpleDateFormat mTimeFormat;

    /**
     * Theme color string from the default preferences under "ThemeColor". Color.parseColor is
     * applied to it at each bind and in BookingTimeAdapter, and it throws IllegalArgumentException
     * on a string it cannot read as a color.
     */
    private String mColorString;

    /**
     * Days in ascending order from display_booking_from, holding only days that matched at least
     * one booking; RecentBookingsAdapter reads it by position.
     */
    private List<RecentBookingTimeDialog.RecentBookingDay> mDays;

    public RecentBookingTimeDialog() {
        // no-op
    }

    /**
     * Creates the dialog, stores recentBookings as a Serializable argument so it survives
     * recreation, and shows it at once under TAG, so the caller gets an instance already handed to
     * fm.
     */
    public static RecentBookingTimeDialog newInstance(FragmentManager fm, Venue.RecentBookings recentBookings) {
        RecentBookingTimeDialog dialog = new RecentBookingTimeDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENT_KEY_RECENT_BOOKINGS, recentBookings);

        dialog.setArguments(bundle);

        dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);

        dialog.show(fm, TAG);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh creation reads the arguments, and a recreation uses the saved copy. With no
        // arguments mRecentBookings stays null and the list stays empty.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();

            if (bundle != null) {
                mRecentBookings = (Venue.RecentBookings) bundle.getSerializable(ARGUMENT_KEY_RECENT_BOOKINGS);
            }
        } else {
            mRecentBookings = (Venue.RecentBookings) savedInstanceState.getSerializable(EXTRA_STATE_RECENT_BOOKINGS);
        }

        mDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());
        mTimeFormat = new SimpleDateFormat(getString(R.string.format_server_time), Locale.getDefault());
        // Parsed in DefaultValues.TIMEZONE, the zone of the calendars the results are read through.
        mDateFormat.setTimeZone(DefaultValues.TIMEZONE);
        mTimeFormat.setTimeZone(DefaultValues.TIMEZONE);

        mDays = new ArrayList<>();

        // Working copy of the bookings. Matched items are removed from it, so each booking lands
        // in at most one day and later days scan fewer items.
        List<Venue.RecentBookingsItem> recentBookingsItems = new ArrayList<>();
        List<Venue.RecentBookingsItem> itemsToRemove = new ArrayList<>();


        if (mRecentBookings != null && mRecentBookings.bookings != null) {
            recentBookingsItems.addAll(mRecentBookings.bookings);
        }

        // Grouping needs both ends of the range; without either one mDays stays empty.
        if (mRecentBookings != null && mRecentBookings.display_booking_from != null && mRecentBookings.display_booking_to != null && mRecentBookings.bookings != null) {

            // days length
            int length = mRecentBookings.display_booking_to - mRecentBookings.display_booking_from;

            for (int i = 0; i < length; i++) {
                // Once every booking has been placed, the remaining days are skipped, since none
                // of them could gain an item.
                if (!recentBookingsItems.isEmpty()) {
                    Calendar calendar = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
                    calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
                    calendar.set(GregorianCalendar.MINUTE, 0);
                    calendar.set(GregorianCalendar.SECOND, 0);
                    calendar.set(GregorianCalendar.MILLISECOND, 0);
                    // Day offsets are counted from today at midnight in DefaultValues.TIMEZONE. A
                    // negative display_booking_from reaches back into past days.
                    calendar.add(GregorianCalendar.DAY_OF_YEAR, mRecentBookings.display_booking_from + i);

                    RecentBookingDay recentBookingDay = new RecentBookingDay();
                    recentBookingDay.setCalendar(calendar);

                    boolean isHaveBooking = false;

                    List<Venue.RecentBookingsItem> tmpItems = new ArrayList<>();

                    itemsToRemove.clear();
                    for (Venue.RecentBookingsItem item : recentBookingsItems) {
                        // String.valueOf turns a missing date into "null", which fails to parse and
                        // is caught below instead of throwing.
                        String bookingDate = String.valueOf(item.date);
                        try {
                            Date date = mDateFormat.parse(bookingDate);
                            Calendar reservationDate = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
                            reservationDate.setTime(date);

                            //since this is equal, then we need to take some of the booking to add to the booking time item
                            if (reservationDate.compareTo(calendar) == 0) {
                                isHaveBooking = true;
                                tmpItems.add(item);
                                itemsToRemove.add(item);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Removal waits until the loop ends because removing from the list while
                    // iterating over it would throw ConcurrentModificationException.
                    recentBookingsItems.removeAll(itemsToRemove);

                    recentBookingDay.setItems(tmpItems);

                    // Days with no matching booking are left out of the list.
                    if (isHaveBooking) {
                        mDays.add(recentBookingDay);
                    }
                }
            }
        }

        mRecentBookingsAdapter = new RecentBookingsAdapter();

        mColorString = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ThemeColor", getString(R.string.default_theme_color));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_recent_booking_time, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_booking_list);
        recyclerView.setAdapter(mRecentBookingsAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the raw bookings are saved; onCreate rebuilds mDays and the formats from them.
        outState.putSerializable(EXTRA_STATE_RECENT_BOOKINGS, mRecentBookings);
    }

    private class RecentBookingsViewHolder extends RecyclerView.ViewHolder {
        private TextView mHeaderBookingTime;
        private GridView mGridBookingTime;
        private TextView mTxtNoBooking;

        RecentBookingsViewHolder(View itemView) {
            super(itemView);

            mHeaderBookingTime = itemView.findViewById(R.id.header_booking_time);
            mGridBookingTime = itemView.findViewById(R.id.grid_booking_time);
            mTxtNoBooking = itemView.findViewById(R.id.txt_no_booking);
        }
    }

    private class RecentBookingsAdapter extends RecyclerView.Adapter<RecentBookingsViewHolder> {

        @Override
        public RecentBookingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecentBookingsViewHolder(getLayoutInflater().inflate(R.layout.layout_recent_booking_time, parent, false));
        }

        @Override
        public void onBindViewHolder(RecentBookingsViewHolder holder, int position) {
            RecentBookingDay day = mDays.get(position);

            // The header uses the same pattern that parses booking dates, in
            // DefaultValues.TIMEZONE, so it shows the day in that zone rather than in the device's
            // zone.
            holder.mHeaderBookingTime.setText(mDateFormat.format(day.mCalendar.getTime()));
            holder.mHeaderBookingTime.setBackgroundColor(Color.parseColor(mColorString));
            holder.mTxtNoBooking.setTextColor(Color.parseColor(mColorString));

            if (day.getItems() != null && day.getItems().size() > 0) {
                // The cast holds because onCreate only ever sets the items to an ArrayList. A new
                // BookingTimeAdapter is made on each bind.
                BookingTimeAdapter adapter = new BookingTimeAdapter(getContext(), (ArrayList<Venue.RecentBookingsItem>) day.getItems());
                holder.mGridBookingTime.setAdapter(adapter);
                holder.mGridBookingTime.setVisibility(View.VISIBLE);
                holder.mTxtNoBooking.setVisibility(View.GONE);
            } else {
                // An empty or null list hides the grid and shows the no-booking text instead.
                holder.mGridBookingTime.setVisibility(View.GONE);
                holder.mTxtNoBooking.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mDays.size();
        }
    }

    /**
     * One row of the list: the day's midnight calendar and the bookings dated on that day.
     */
    private class RecentBookingDay implements Serializable {
        private static final long serialVersionUID = -7498233056548255481L;

        private Calendar mCalendar;
        private List<Venue.RecentBookingsItem> mItems;

        public RecentBookingDay() {
        }

        public Calendar getCalendar() {
            return mCalendar;
        }

        void setCalendar(Calendar calendar) {
            this.mCalendar = calendar;
        }

        public List<Venue.RecentBookingsItem> getItems() {
            return mItems;
        }

        void setItems(List<Venue.RecentBookingsItem> items) {
            this.mItems = items;
        }
    }

    /**
     * Fills a day's GridView with one cell per booking, showing its time range and purpose_name,
     * with colors chosen by view state from the theme color.
     */
    private class BookingTimeAdapter extends ArrayAdapter<Venue.RecentBookingsItem> {
        private static final int VIEW_TYPE_DISABLED = 0;
        private static final int VIEW_TYPE_AVAILABLE = 1;
        private static final int VIEW_TYPE_SELECTED = 2;

        private final int mColor;

        private Drawable mSeparatorBackgroundDrawable;
        private Drawable mContainerBackgroundDrawable;

        private int[] mColors;
        private ColorStateList mTextColor;

        private LayoutInflater mInflater;
        private int[][] mStates;

        BookingTimeAdapter(Context context, ArrayList<Venue.RecentBookingsItem> items) {
            super(context, R.layout.layout_booking_time, items);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Parsed once per adapter, and a new adapter is made on each bind, so a changed theme
            // color shows at the next bind.
            mColor = Color.parseColor(mColorString);

            // Order matters: StateListDrawable and ColorStateList use the first entry whose states
            // match, so checked and selected win over disabled, and the empty set in last place is
            // the default for every other state. mColors and the addState calls below follow this
            // same order.
            mStates = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{android.R.attr.state_selected},
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{}
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Text colors by state: checked or selected gives main_background, disabled gives
            // timeslot_text_off, and any other state gives the theme color.
            mColors = new int[]{getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.timeslot_text_off),
                    mColor};
            mTextColor = new ColorStateList(mStates, mColors);

            // Each call builds new drawables and overwrites these fields, so every cell gets its
            // own instances and the fields hold those of the latest cell.
            mSeparatorBackgroundDrawable = new StateListDrawable();
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[0], new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[1], new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[2], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[3], new ColorDrawable(mColor));

            mContainerBackgroundDrawable = new StateListDrawable();
            Drawable drawableOn = getResources().getDrawable(R.drawable.timeslot_box_on);
            // mutate() gives each drawable its own state, so the color filter does not tint other
            // drawables loaded from the same resource.
            drawableOn.mutate().setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            Drawable drawableOff = getResources().getDrawable(R.drawable.timeslot_box_off);
            drawableOff.mutate().setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            Drawable drawableDisabled = getResources().getDrawable(R.drawable.timeslot_box_off);
            drawableDisabled.mutate().setColorFilter(getResources().getColor(R.color.timeslot_text_off), PorterDuff.Mode.SRC_ATOP);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[0], drawableOn);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[1], drawableOn);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[2], drawableDisabled);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[3], drawableOff);

            BookingTimeAdapter.ViewHolder timeHolder;
            // Cells are recycled through the view's tag: a new view is inflated and its children
            // looked up once, and a reused view takes its holder from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_booking_time, parent, false);

                timeHolder = new BookingTimeAdapter.ViewHolder();
                timeHolder.bookingTimeItemContainer = convertView.findViewById(R.id.booking_time_item_container);
                timeHolder.bookingTimeItemTime = convertView.findViewById(R.id.booking_time_item_time);
                timeHolder.bookingTimeItemSeparator = convertView.findViewById(R.id.booking_time_item_separator);
                timeHolder.bookingTimeItemCost = convertView.findViewById(R.id.booking_time_item_cost);

                convertView.setTag(timeHolder);
            } else {
                timeHolder = (BookingTimeAdapter.ViewHolder) convertView.getTag();
            }

            Venue.RecentBookingsItem timeItem = getItem(position);

            // getItemViewType returns VIEW_TYPE_AVAILABLE for every position, so the branch with
            // the state-list drawables and colors is the one taken.
            switch (getItemViewType(position)) {
                case VIEW_TYPE_DISABLED:
                    timeHolder.bookingTimeItemContainer.setBackground(drawableDisabled);
                    timeHolder.bookingTimeItemSeparator.setBackgroundColor(getResources().getColor(R.color.timeslot_text_off));
                    timeHolder.bookingTimeItemTime.setTextColor(getResources().getColor(R.color.timeslot_text_off));
                    timeHolder.bookingTimeItemCost.setTextColor(getResources().getColor(R.color.timeslot_text_off));
                    break;
                case VIEW_TYPE_AVAILABLE:
                    timeHolder.bookingTimeItemContainer.setBackground(mContainerBackgroundDrawable);
                    timeHolder.bookingTimeItemSeparator.setBackground(mSeparatorBackgroundDrawable);
                    timeHolder.bookingTimeItemTime.setTextColor(mTextColor);
                    timeHolder.bookingTimeItemCost.setTextColor(mTextColor);
                    break;
                case VIEW_TYPE_SELECTED:
                    timeHolder.bookingTimeItemContainer.setBackground(drawableOn);
                    timeHolder.bookingTimeItemSeparator.setBackgroundColor(getResources().getColor(R.color.main_background));
                    timeHolder.bookingTimeItemTime.setTextColor(getResources().getColor(R.color.main_background));
                    timeHolder.bookingTimeItemCost.setTextColor(getResources().getColor(R.color.main_background));
                    break;
            }

            Calendar calendar = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
            // A date that fails to parse is logged and leaves the calendar at the current moment;
            // the time fields are cleared below in either case.
            try {
                calendar.setTime(mDateFormat.parse(timeItem.date));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Calendar startTime = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
            Calendar endTime = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);

            // On a parse failure the calendars keep the current time of day.
            try {
                Date startDate = mTimeFormat.parse(timeItem.start_time);
                Date endDate = mTimeFormat.parse(timeItem.end_time);
                startTime.setTime(startDate);
                endTime.setTime(endDate);
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // set(year, month, day) keeps the parsed hour and minute but moves both calendars onto
            // the booking's date, so a start parsed as 18:30 for an item dated on day D becomes
            // 18:30 on D.
            startTime.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            endTime.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            // Both calendars are passed as format arguments to the format_booking_time resource.
            timeHolder.bookingTimeItemTime.setText(getString(R.string.format_booking_time, startTime, endTime));
            timeHolder.bookingTimeItemCost.setText(timeItem.purpose_name);

            return convertView;

        }

        @Override
        public int getItemViewType(int position) {
            return VIEW_TYPE_AVAILABLE;
        }

        /**
         * Every cell reports itself enabled, so the adapter filters no taps.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        private class ViewHolder {
            LinearLayout bookingTimeItemContainer;
            TextView bookingTimeItemTime;
            LinearLayout bookingTimeItemSeparator;
            TextView bookingTimeItemCost;
        }
    }
}
