/*
 * Shows a dialog with one tab per venue purpose, where each tab lists days and each day shows a
 * grid of time slots that can be booked or not. newInstance puts the purpose list into the
 * arguments and shows the dialog. onCreate restores that list and builds the server date and time
 * formats in DefaultValues.TIMEZONE. It also reads a theme color string from the default
 * preferences and creates the pager adapter. Data then flows down PurposePagerAdapter,
 * RecentAvailabilityTimeslotsWithDayAdapter and BookingTimeAdapter, which share the outer
 * mPurposes, mColorString, mDateFormat and mTimeFormat fields.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.Venue;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.views.SlidingTabLayout;
import com.raltavik.celebrate.longbeach.views.StaticGridView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class RecentAvailabilityDialog extends DialogFragment {

    private static final String ARGUMENT_KEY_RECENT_AVAILABILITY = "ArgumentRecentAvailability";
    private static final String EXTRA_STATE_RECENT_AVAILABILITY = "ExtraRecentAvailability";
    private static final String TAG = RecentAvailabilityDialog.class.getSimpleName();
    private Property mProperty;
    private String mColorString;
    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;

    private PurposePagerAdapter mPagerAdapter;

    private List<Venue.Purpose> mPurposes;

    public RecentAvailabilityDialog() {

    }

    /**
     * Builds the fragment, stores the purposes under ARGUMENT_KEY_RECENT_AVAILABILITY and shows it
     * at once on the given manager under TAG, so callers get back a dialog that is already being
     * shown.
     */
    public static RecentAvailabilityDialog newInstance(FragmentManager childFragmentManager, ArrayList<Venue.Purpose> purposes) {

        RecentAvailabilityDialog dialog = new RecentAvailabilityDialog();

        // Supply the purposes as an argument.
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_RECENT_AVAILABILITY, purposes);
        dialog.setArguments(args);
        // The style is set before show, so it is in place when onCreateDialog builds the dialog.
        dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.show(childFragmentManager, TAG);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start the list comes from the arguments; after recreation it is read from the
        // saved state that onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            Bundle args = getArguments();

            if (args != null) {
                mPurposes = (ArrayList<Venue.Purpose>) args.getSerializable(ARGUMENT_KEY_RECENT_AVAILABILITY);
            }

        } else {
            mPurposes = (ArrayList<Venue.Purpose>) savedInstanceState.getSerializable(EXTRA_STATE_RECENT_AVAILABILITY);
        }

        if (mPurposes == null) {
            mPurposes = new ArrayList<>();
        }

        // Both formats use DefaultValues.TIMEZONE, the same zone as every Calendar made below, so
        // parsed server values and calendar fields refer to the same wall-clock day and time.
        mDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());
        mTimeFormat = new SimpleDateFormat(getString(R.string.format_server_time), Locale.getDefault());
        mDateFormat.setTimeZone(DefaultValues.TIMEZONE);
        mTimeFormat.setTimeZone(DefaultValues.TIMEZONE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The "ThemeColor" preference, or the default string if it is unset, colors the day
        // headers and the slot grids; the tabs use the property color instead.
        mColorString = pref.getString("ThemeColor", getString(R.string.default_theme_color));

        // The host activity is cast to MainActivity, so any other host fails here; with no
        // activity, mProperty stays null and the tabs keep the default color.
        if (getActivity() != null)
            mProperty = ((MainActivity) getActivity()).getProperty();

        // The adapter reads mPurposes on every call rather than copying it, and its inflater field
        // needs getContext() to be non-null when it is constructed here.
        mPagerAdapter = new PurposePagerAdapter();

    }

    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Defers to the base dialog, which picks up the no-title style set in newInstance.
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout must contain the pager and sliding tab views that onViewCreated looks up.
        return inflater.inflate(R.layout.dialog_venue_recent_availability, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get views

        ViewPager pager = view.findViewById(R.id.pager_venue_availability);
        SlidingTabLayout slidingTabLayout = view.findViewById(R.id.sliding_tabs_venue_availability);

        //region Coloring

        int color = getResources().getColor(R.color.text_title);

        // The property theme color overrides the text_title default; Color.parseColor throws
        // IllegalArgumentException if the string cannot be parsed.
        if (mProperty != null && mProperty.theme_color != null) {
            color = Color.parseColor(mProperty.theme_color);
        }

        // A ColorStateList uses the first entry that matches the view's state, so the empty
        // catch-all entry must come last; selected or pressed tabs get the theme color and all
        // others get tab_menu_unselected.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        int[] colors = new int[]{
                color,
                color,
                getResources().getColor(R.color.tab_menu_unselected)
        };

        ColorStateList textColor = new ColorStateList(states, colors);

        slidingTabLayout.setSelectedIndicatorColors(color);
        slidingTabLayout.setCustomTextColor(textColor);

        //endregion

        pager.setAdapter(mPagerAdapter);

        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(pager);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate takes the list from here after recreation; onCreate always makes it an ArrayList.
        outState.putSerializable(EXTRA_STATE_RECENT_AVAILABILITY, (ArrayList<Venue.Purpose>) mPurposes);
    }





    /**
     * Holds the date header and the slot grid for one day row, created and bound by
     * RecentAvailabilityTimeslotsWithDayAdapter.
     */
    private class RecentAvailabilityTimeslotsWithDayViewHolder extends RecyclerView.ViewHolder {

        private TextView mHeaderAvailabilityDay;
        private StaticGridView mGridAvailabilityTime;

        RecentAvailabilityTimeslotsWithDayViewHolder(View itemView) {

            super(itemView);

            mHeaderAvailabilityDay = itemView.findViewById(R.id.header_availability_day);
            mGridAvailabilityTime = itemView.findViewById(R.id.grid_availability_time);
        }
    }





    /**
     * Supplies one pager page per entry in mPurposes, and each page is a RecyclerView of that
     * purpose's days.
     */
    private class PurposePagerAdapter extends PagerAdapter {

        /**
         * Initialized when the adapter is constructed in onCreate; requireNonNull throws if the
         * fragment has no context at that point.
         */
        LayoutInflater mInflater = (LayoutInflater) Objects.requireNonNull(getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            // An empty purpose list gives zero pages and so no tabs.
            return mPurposes != null ? mPurposes.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout;
            RecyclerView availabilityRecycle;
            // The page is inflated with no parent and then added to the container below. Returning
            // the view itself as the page key is what lets isViewFromObject use identity and
            // destroyItem remove it.
            layout = mInflater.inflate(R.layout.layout_booking_recent_availability_timeslots_with_day, null);

            Venue.Purpose purpose = mPurposes.get(position);
            List<Venue.RecentAvailabilityTimeslot> recentAvailabilityTimeslots = null;
            // A null purpose leaves the list null, which the day adapter treats as zero rows.
            if (purpose != null)
                recentAvailabilityTimeslots = purpose.recentAvailabilityTimeslot;

            availabilityRecycle = layout.findViewById(R.id.recycler_availability);
            RecentAvailabilityTimeslotsWithDayAdapter adapter = new RecentAvailabilityTimeslotsWithDayAdapter(recentAvailabilityTimeslots);

            availabilityRecycle.setAdapter(adapter);
            availabilityRecycle.setVisibility(View.VISIBLE);

            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Out-of-range positions get an empty title instead of an exception.
            return mPurposes != null && position < mPurposes.size()
                    ? mPurposes.get(position).name
                    : "";
        }
    }




    // region class BookingTimeAdapter

    private class ViewHolder {

        /**
         * Row views are cached in the row's tag by getView, so recycled rows skip the findViewById
         * lookups.
         */
        LinearLayout bookingTimeItemContainer;
        TextView bookingTimeItemTime;
        LinearLayout bookingTimeItemSeparator;
        TextView bookingTimeItemCost;
    }

    /**
     * ArrayAdapter over one day's time slots, feeding a StaticGridView. It paints each slot as
     * available or disabled according to isEnabled.
     */
    private class BookingTimeAdapter extends ArrayAdapter<Venue.TimeSlot> {

        /**
         * getItemViewType returns only VIEW_TYPE_AVAILABLE or VIEW_TYPE_DISABLED.
         */
        private static final int VIEW_TYPE_DISABLED = 0;
        private static final int VIEW_TYPE_AVAILABLE = 1;
        private static final int VIEW_TYPE_SELECTED = 2;
        private final int mColor;
        private Drawable mContainerBackgroundDrawable;
        private Drawable mSeparatorBackgroundDrawable;
        private ColorStateList mTextColor;
        private int[] mColors;
        /**
         * State order matters because the first match wins: checked, then selected, then not
         * enabled, then the catch-all. mColors and the drawables in getView are built in this same
         * order.
         */
        private int[][] mStates;
        private Venue.RecentAvailabilityTimeslot mAvailabilityTimeslot;
        private LayoutInflater mInflater;
        /**
         * The day this adapter shows, used by isEnabled to place each slot's start time on that
         * date.
         */
        private Calendar mDisplayingDate;

        BookingTimeAdapter(Context context, Venue.RecentAvailabilityTimeslot timeslot) {
            super(context, R.layout.layout_recent_availability_time, timeslot.timeslots);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Parsed once per adapter from the preference color that was read in onCreate.
            mColor = Color.parseColor(mColorString);

            mStates = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{android.R.attr.state_selected},
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{}
            };

            mAvailabilityTimeslot = timeslot;

            // This reassigns the outer mDateFormat that the fragment and the other adapters also
            // use; the pattern and zone are the same, so later parses give the same results.
            mDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());
            mDateFormat.setTimeZone(DefaultValues.TIMEZONE);

            // Uses DefaultValues.TIMEZONE, as mDateFormat does. If the date fails to parse, it stays
            // at the current moment and slots are checked against today.
            mDisplayingDate = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);

            try {
                mDisplayingDate.setTime(mDateFormat.parse(mAvailabilityTimeslot.date));

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            View row = convertView;
            ViewHolder holder;

            // The colors line up index by index with mStates: main_background text when checked or
            // selected, timeslot_text_off when disabled, and the theme color otherwise.
            mColors = new int[]{
                    getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.timeslot_text_off),
                    mColor
            };

            mTextColor = new ColorStateList(mStates, mColors);

            // Drawables

            mSeparatorBackgroundDrawable = new StateListDrawable();
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[0], new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[1], new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[2], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[3], new ColorDrawable(mColor));

            mContainerBackgroundDrawable = new StateListDrawable();

            // mutate() gives each drawable its own state, so the color filter does not tint other
            // users of the same drawable resource. The on box and the outlined box both get the
            // theme color, while the disabled box gets timeslot_text_off.
            Drawable drawableOn = getResources().getDrawable(R.drawable.timeslot_box_on);
            drawableOn.mutate();
            drawableOn.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            Drawable drawableOff = getResources().getDrawable(R.drawable.timeslot_box_off);
            drawableOff.mutate();
            drawableOff.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            Drawable drawableDisable = getResources().getDrawable(R.drawable.timeslot_box_off);
            drawableDisable.mutate();
            drawableDisable.setColorFilter(getResources().getColor(R.color.timeslot_text_off), PorterDuff.Mode.SRC_ATOP);

            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[0], drawableOn);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[1], drawableOn);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[2], drawableDisable);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[3], drawableOff);

            // A new row is inflated only when there is no recycled view; otherwise the holder is
            // taken from the row's tag.
            if (row == null) {
                row = mInflater.inflate(R.layout.layout_booking_time, parent, false);

                holder = new ViewHolder();

                holder.bookingTimeItemContainer = row.findViewById(R.id.booking_time_item_container);
                holder.bookingTimeItemTime = row.findViewById(R.id.booking_time_item_time);
                holder.bookingTimeItemSeparator = row.findViewById(R.id.booking_time_item_separator);
                holder.bookingTimeItemCost = row.findViewById(R.id.booking_time_item_cost);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            final Venue.TimeSlot timeSlot = getItem(position);
            switch (getItemViewType(position)) {

                case VIEW_TYPE_DISABLED:
                    // Disabled rows get fixed off-colored drawables and text, not the state lists,
                    // so pressing them changes nothing.
                    holder.bookingTimeItemContainer.setBackground(drawableDisable);
                    holder.bookingTimeItemSeparator.setBackgroundColor(getResources().getColor(R.color.timeslot_text_off));
                    holder.bookingTimeItemTime.setTextColor(getResources().getColor(R.color.timeslot_text_off));
                    holder.bookingTimeItemCost.setTextColor(getResources().getColor(R.color.timeslot_text_off));

                    break;

                case VIEW_TYPE_SELECTED:
                    holder.bookingTimeItemContainer.setBackground(drawableOn);
                    holder.bookingTimeItemSeparator.setBackgroundColor(getResources().getColor(R.color.main_background));
                    holder.bookingTimeItemTime.setTextColor(getResources().getColor(R.color.main_background));
                    holder.bookingTimeItemCost.setTextColor(getResources().getColor(R.color.main_background));

                    break;

                // Available rows get the state lists, so a checked or selected row shows the
                // filled box with main_background text.
                case VIEW_TYPE_AVAILABLE:
                default:
                    holder.bookingTimeItemContainer.setBackground(mContainerBackgroundDrawable);
                    holder.bookingTimeItemSeparator.setBackground(mSeparatorBackgroundDrawable);
                    holder.bookingTimeItemTime.setTextColor(mTextColor);
                    holder.bookingTimeItemCost.setTextColor(mTextColor);

                    break;
            }

            // The day is parsed again for each row; if parsing fails, the calendar keeps the
            // current moment, so the row is shown on today's date.
            Calendar dateCalendar = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
            try {
                dateCalendar.setTime(mDateFormat.parse(mAvailabilityTimeslot.date));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Only the year, month and day of this calendar are read below, where they are copied
            // onto the start and end calendars.
            dateCalendar.set(Calendar.HOUR_OF_DAY, 0);
            dateCalendar.set(Calendar.MINUTE, 0);
            dateCalendar.set(Calendar.SECOND, 0);
            dateCalendar.set(Calendar.MILLISECOND, 0);

            Calendar startTimeCalendar = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
            Calendar endTimeCalendar = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
            try {
                // Both parses finish before either setTime call, so a failure in either one leaves
                // both calendars at the current time.
                Date startTime = mTimeFormat.parse(timeSlot.start_time);
                Date endTime = mTimeFormat.parse(timeSlot.end_time);
                startTimeCalendar.setTime(startTime);
                endTimeCalendar.setTime(endTime);
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // set(year, month, day) replaces only the date fields and keeps the parsed hour and
            // minute. For example, a 09:00 start becomes 09:00 on the row's day, whatever date the
            // time-only parse produced.
            startTimeCalendar.set(dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));
            endTimeCalendar.set(dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));

            // The two Calendar objects are passed as format arguments to the format_booking_time
            // resource.
            holder.bookingTimeItemTime.setText(getString(R.string.format_booking_time, startTimeCalendar, endTimeCalendar));
            holder.bookingTimeItemCost.setText(getString(R.string.format_booking_cost, timeSlot.cost));

            return row;
        }

        @Override
        public int getCount() {

            // A null day or a null slot list gives an empty grid.
            return (mAvailabilityTimeslot != null && mAvailabilityTimeslot.timeslots != null) ? mAvailabilityTimeslot.timeslots.size() : 0;
        }

        @Override
        public boolean isEnabled(int position) {

            final Venue.TimeSlot timeSlot = getItem(position);

            boolean enabled = false;

            if (timeSlot != null) {

                // A slot can only be enabled when both is_full and is_reserved are 0.
                if (timeSlot.is_full == 0 && timeSlot.is_reserved == 0) {
                    Calendar compareTime = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
                    try {
                        Calendar timeslotTime = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
                        timeslotTime.setTime(mTimeFormat.parse(timeSlot.start_time));

                        // Copies calendar fields rather than the instant, so the parsed time of day
                        // is put on the displayed date, both in DefaultValues.TIMEZONE.
                        timeslotTime.set(Calendar.YEAR, mDisplayingDate.get(Calendar.YEAR));
                        // The year, month and day are copied from mDisplayingDate, so the slot's
                        // time of day is placed on the displayed date in the same zone.
                        timeslotTime.set(Calendar.MONTH, mDisplayingDate.get(Calendar.MONTH));
                        timeslotTime.set(Calendar.DAY_OF_MONTH, mDisplayingDate.get(Calendar.DAY_OF_MONTH));

                        // A slot is enabled unless the current moment is after its start. For
                        // example, at 14:30 on the displayed day, a 15:00 slot is enabled, a 14:00
                        // slot is disabled, and a 14:30:00 start stays enabled until the clock
                        // passes it.
                        enabled = !compareTime.after(timeslotTime);

                    } catch (ParseException e) {
                        // If the start time cannot be parsed, enabled stays false and the slot is
                        // drawn disabled.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }

            return enabled;
        }

        @Override
        public int getItemViewType(int position) {

            // The view type follows isEnabled directly, so getView and the grid's click handling
            // always agree about which slots are disabled.
            return isEnabled(position) ? VIEW_TYPE_AVAILABLE : VIEW_TYPE_DISABLED;
        }
    }

    // endregion




    // region class RecentAvailabilityTimeslotsWithDayAdapter

    private class RecentAvailabilityTimeslotsWithDayAdapter extends RecyclerView.Adapter<RecentAvailabilityTimeslotsWithDayViewHolder> {

        /**
         * This can be null when the purpose or its list is null; getItemCount then returns 0, so
         * onBindViewHolder is never reached.
         */
        List<Venue.RecentAvailabilityTimeslot> mAvailabilityTimeslots;

        RecentAvailabilityTimeslotsWithDayAdapter(List<Venue.RecentAvailabilityTimeslot> recentAvailabilityTimeslot) {
            mAvailabilityTimeslots = recentAvailabilityTimeslot;
        }

        @Override
        public RecentAvailabilityTimeslotsWithDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The fragment's own layout inflater is used, so no context has to be stored in this
            // adapter.
            return new RecentAvailabilityTimeslotsWithDayViewHolder(getLayoutInflater().inflate(R.layout.layout_booking_recent_availability_day, parent, false));
        }

        @Override
        public void onBindViewHolder(RecentAvailabilityTimeslotsWithDayViewHolder holder, int position) {

            Venue.RecentAvailabilityTimeslot recentAvailabilityTimeslot = mAvailabilityTimeslots.get(position);

            //region Set Day
            String availabilityDay = "";

            // This rebuilds the shared outer mDateFormat for every bound row, with the same
            // pattern and zone as onCreate.
            mDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());
            mDateFormat.setTimeZone(DefaultValues.TIMEZONE);

            try {
                // The date is parsed and then formatted with the same pattern, so the header shows
                // the date in that form; if parsing fails, the header shows an empty string.
                availabilityDay = mDateFormat.format(mDateFormat.parse(recentAvailabilityTimeslot.date));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            holder.mHeaderAvailabilityDay.setText(availabilityDay);
            // The header uses the preference color, not the property color that the tabs use.
            holder.mHeaderAvailabilityDay.setBackgroundColor(Color.parseColor(mColorString));
            //endregion

            //region Add Timeslots
            if (recentAvailabilityTimeslot.timeslots != null && recentAvailabilityTimeslot.timeslots.size() > 0) {
                BookingTimeAdapter timeAdapter = new BookingTimeAdapter(getContext(), recentAvailabilityTimeslot);
                holder.mGridAvailabilityTime.setAdapter(timeAdapter);
                holder.mGridAvailabilityTime.setVisibility(View.VISIBLE);
            } else {

                holder.mGridAvailabilityTime.setVisibility(View.GONE);
            }
            //endregion
        }

        @Override
        public int getItemCount() {
            return mAvailabilityTimeslots != null ? mAvailabilityTimeslots.size() : 0;
        }
    }

    // endregion
}
