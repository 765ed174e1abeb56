/*
 * Shows one venue booking date as a grid of time slots and lets the user pick a run of consecutive
 * slots, then hands that list to a listener on submit. newInstance puts the booking date and any
 * earlier picks into the arguments and shows the dialog at once. onCreate reads them back, or
 * reads saved state when recreated, numbers each slot by its list position, and builds the
 * adapter; onViewCreated then attaches that adapter to the grid as both data source and click
 * handler. The adapter edits mSelectedTimeSlots in place and redraws, and the submit button passes
 * that same list to the listener. onCreate must set mColorString before it builds the adapter,
 * since the adapter constructor parses it.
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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Venue;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class BookingTimePickerDialog extends DialogFragment {

    private static final String TAG = BookingTimePickerDialog.class.getSimpleName();
    /**
     * Argument keys are read only on first creation and state keys only when restoring; both pairs
     * carry the same booking date and selection.
     */
    private static final String ARGUMENT_KEY_BOOKING_DATE = "ArgumentBookingDate";
    private static final String EXTRA_STATE_BOOKING_DATE = "ExtraBookingDate";
    private static final String ARGUMENT_KEY_SELECTED_TIME_SLOTS = "ArgumentSelectedTimeSlot";
    private static final String EXTRA_STATE_SELECTED_TIME_SLOTS = "ExtraSelectedTimeSlot";
    /**
     * Both formats come from resource patterns and are set to DefaultValues.TIMEZONE in onCreate.
     */
    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;
    private GridView mGridBookingTime;
    private Venue.BookingDate mBookingDate;
    private TextView mHeaderBookingTime;
    /**
     * Midnight of the booking date in DefaultValues.TIMEZONE; its year, month and day are merged
     * into each slot's parsed times for display and for the past-slot check.
     */
    private Calendar mSelectedDate;
    private BookingTimeAdapter mAdapter;
    private OnTimeSlotsSelectedListener mOnTimeSlotsSelectedListener;
    /**
     * Always an ArrayList created in onCreate, shared by the adapter's drawing and tapping and by
     * the submit button; the ArrayList casts on submit and on save depend on that.
     */
    private List<Venue.TimeSlot> mSelectedTimeSlots;
    private SharedPreferences mPreferences;
    /**
     * Theme colour string read from preferences, used for buttons, header and slot tinting.
     */
    private String mColorString;
    private Button mBtnCancel;
    private Button mBtnSubmit;

    /**
     * Cached child views of one grid cell, stored as the cell's tag so recycled cells skip the
     * findViewById lookups.
     */
    private class ViewHolder {
        LinearLayout bookingTimeItemContainer;
        TextView bookingTimeItemTime;
        LinearLayout bookingTimeItemSeparator;
        TextView bookingTimeItemCost;
    }

    /**
     * True when chosen slots lie on both sides of the given chosen slot, so dropping it would split
     * the range. VenueStandByTimePickerDialog uses it for its own selection too.
     */
    static boolean inside(List<Venue.TimeSlot> selectedTimeSlots, Venue.TimeSlot timeSlot) {
        // Example: selected indices 3, 4 and 5 give true for slot 4 but false for slot 3 or 5; an
        // empty list gives false.
        boolean before = false;
        boolean after = false;
        for (int i = 0; i < selectedTimeSlots.size(); i++) {
            before |= selectedTimeSlots.get(i).index < timeSlot.index;
            after |= selectedTimeSlots.get(i).index > timeSlot.index;
        }
        return before && after;
    }

    /**
     * Draws each slot as disabled, available or selected and applies the selection rules when a
     * cell is tapped; it reads the dialog's mSelectedTimeSlots, mSelectedDate, mTimeFormat and
     * mBookingDate directly.
     */
    private class BookingTimeAdapter extends ArrayAdapter<Venue.TimeSlot> implements AdapterView.OnItemClickListener {

        private static final int VIEW_TYPE_DISABLED = 0;
        private static final int VIEW_TYPE_AVAILABLE = 1;
        private static final int VIEW_TYPE_SELECTED = 2;

        /**
         * Theme colour parsed once in the constructor and reused for every cell's tint.
         */
        private final int mColor;
        private LayoutInflater mInflater;
        private int[][] mStates;
        private int[] mColors;
        private ColorStateList mTextColor;
        private Drawable mSeparatorBackgroundDrawable;
        private Drawable mContainerBackgroundDrawable;

        BookingTimeAdapter(Context context, ArrayList<Venue.TimeSlot> timeSlots) {
            super(context, R.layout.layout_booking_time, timeSlots);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Color.parseColor throws on a string it cannot parse, so a bad stored theme colour
            // fails here while the adapter is built.
            mColor = Color.parseColor(mColorString);
            // A state list and a colour list both use the first entry that matches, so the empty
            // catch-all set must stay last; the negated enabled attribute matches disabled views.
            mStates = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{android.R.attr.state_selected},
                    new int[]{android.R.attr.state_pressed},
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{}
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Colours and drawables are rebuilt on every call, so each cell gets its own drawable
            // instances rather than sharing one.
            mColors = new int[]{
                    getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.timeslot_text_off),
                    mColor
            };

            mTextColor = new ColorStateList(mStates, mColors);

            // Separator follows the same states as the text: background colour when checked,
            // selected or pressed, grey when disabled, theme colour otherwise.
            mSeparatorBackgroundDrawable = new StateListDrawable();
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[0], new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[1], new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[2], new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[3], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[4], new ColorDrawable(mColor));

            mContainerBackgroundDrawable = new StateListDrawable();
            Drawable onDrawable = getResources().getDrawable(R.drawable.timeslot_box_on);
            // mutate gives this drawable its own state, so the colour filter does not tint other
            // drawables loaded from the same resource.
            onDrawable.mutate();
            onDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            Drawable offDrawable = getResources().getDrawable(R.drawable.timeslot_box_off);
            offDrawable.mutate();
            offDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            // A separate instance of the off box, tinted grey, so it does not take the theme tint
            // set on offDrawable.
            Drawable disabledDrawable = getResources().getDrawable(R.drawable.timeslot_box_off);
            disabledDrawable.mutate();
            disabledDrawable.setColorFilter(getResources().getColor(R.color.timeslot_text_off), PorterDuff.Mode.SRC_ATOP);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[0], onDrawable);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[1], onDrawable);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[2], onDrawable);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[3], disabledDrawable);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[4], offDrawable);

            View rowView;
            ViewHolder viewHolder;
            // A new cell is inflated and its views cached only when the grid has no recycled cell
            // to offer.
            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.layout_booking_time, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.bookingTimeItemContainer = (LinearLayout) rowView.findViewById(R.id.booking_time_item_container);
                viewHolder.bookingTimeItemTime = (TextView) rowView.findViewById(R.id.booking_time_item_time);
                viewHolder.bookingTimeItemSeparator = (LinearLayout) rowView.findViewById(R.id.booking_time_item_separator);
                viewHolder.bookingTimeItemCost = (TextView) rowView.findViewById(R.id.booking_time_item_cost);
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) rowView.getTag();
            }

            Venue.TimeSlot timeSlot = getItem(position);

            // Selected cells get fixed colours, available cells get the state lists so presses
            // show, and disabled cells get fixed grey.
            switch (getItemViewType(position)) {
                case VIEW_TYPE_SELECTED:
                    viewHolder.bookingTimeItemContainer.setBackground(onDrawable);
                    viewHolder.bookingTimeItemSeparator.setBackgroundColor(getResources().getColor(R.color.main_background));
                    viewHolder.bookingTimeItemTime.setTextColor(getResources().getColor(R.color.main_background));
                    viewHolder.bookingTimeItemCost.setTextColor(getResources().getColor(R.color.main_background));
                    break;
                case VIEW_TYPE_AVAILABLE:
                    viewHolder.bookingTimeItemContainer.setBackground(mContainerBackgroundDrawable);
                    viewHolder.bookingTimeItemSeparator.setBackground(mSeparatorBackgroundDrawable);
                    viewHolder.bookingTimeItemTime.setTextColor(mTextColor);
                    viewHolder.bookingTimeItemCost.setTextColor(mTextColor);
                    break;
                case VIEW_TYPE_DISABLED:
                    viewHolder.bookingTimeItemContainer.setBackground(disabledDrawable);
                    viewHolder.bookingTimeItemSeparator.setBackgroundColor(getResources().getColor(R.color.timeslot_text_off));
                    viewHolder.bookingTimeItemTime.setTextColor(getResources().getColor(R.color.timeslot_text_off));
                    viewHolder.bookingTimeItemCost.setTextColor(getResources().getColor(R.color.timeslot_text_off));

                    break;
            }

            // Both calendars start at the current instant; if parsing fails they keep the current
            // time of day and only the error is logged.
            Calendar startTime = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
            Calendar endTime = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
            try {
                Date date = mTimeFormat.parse(timeSlot.start_time);
                Date endDate = mTimeFormat.parse(timeSlot.end_time);
                startTime.setTime(date);
                endTime.setTime(endDate);
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Replaces only year, month and day with the booking date, keeping the parsed time of
            // day; for example a 09:00 slot on the chosen day reads as that day at 09:00.
            startTime.set(mSelectedDate.get(Calendar.YEAR), mSelectedDate.get(Calendar.MONTH), mSelectedDate.get(Calendar.DATE));
            endTime.set(mSelectedDate.get(Calendar.YEAR), mSelectedDate.get(Calendar.MONTH), mSelectedDate.get(Calendar.DATE));
            // Both calendars go to the resource format string, which decides how the range is
            // shown.
            viewHolder.bookingTimeItemTime.setText(getString(R.string.format_booking_time, startTime, endTime));
            viewHolder.bookingTimeItemCost.setText(getString(R.string.format_booking_cost, timeSlot.cost));

            return rowView;
        }

        @Override
        public boolean isEnabled(int position) {
            Venue.TimeSlot timeSlot = getItem(position);
            if (timeSlot != null) {
                // A slot is enabled only when it is neither full nor reserved and its start on the
                // booking date is not earlier than now.
                if (timeSlot.is_full == 0 && timeSlot.is_reserved == 0) {
                    Calendar now = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);

                    try {

                        Calendar time = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
                        time.setTime(mTimeFormat.parse(timeSlot.start_time));
                        time.set(Calendar.YEAR, mSelectedDate.get(Calendar.YEAR));
                        time.set(Calendar.MONTH, mSelectedDate.get(Calendar.MONTH));
                        time.set(Calendar.DATE, mSelectedDate.get(Calendar.DATE));
                        // Example: now at 14:30 on the booking date gives true for a 15:00 slot
                        // and false for a 14:00 slot; on later dates every free slot gives true.
                        return !now.after(time);
                    } catch (ParseException e) {
                        // A start time that cannot be parsed leaves the slot disabled through the
                        // final return.
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }

        /**
         * The chosen slot with the pid of timeSlot, or null. Drawing and tapping both match by pid,
         * not by reference, so slots restored from arguments or saved state count as chosen.
         */
        private Venue.TimeSlot selected(Venue.TimeSlot timeSlot) {
            for (int i = 0; i < mSelectedTimeSlots.size(); i++) {
                if (mSelectedTimeSlots.get(i).pid.equals(timeSlot.pid)) {
                    return mSelectedTimeSlots.get(i);
                }
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            Venue.TimeSlot timeSlot = getItem(position);
            // Availability is checked first, so a slot that is chosen but no longer available is
            // drawn as disabled.
            if (isEnabled(position)) {
                if (timeSlot != null && selected(timeSlot) != null) {
                    return VIEW_TYPE_SELECTED;
                }
                return VIEW_TYPE_AVAILABLE;
            }
            return VIEW_TYPE_DISABLED;
        }

        /**
         * Selection rules: the first tap selects. Tapping a selected slot at either end of the
         * range deselects it; one inside the range starts a new selection, so the slots stay
         * consecutive. Once
         * c_limit slots are held, any new slot replaces the whole selection. Otherwise a slot next
         * to the current range extends it, and any other slot starts a new selection. Example with
         * c_limit 3 and slots 3 and 4 selected: tapping 2 or 5 adds it, tapping 7 leaves only 7.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            Venue.TimeSlot timeSlot = (Venue.TimeSlot) adapterView.getItemAtPosition(index);
            if (timeSlot != null) {
                // With nothing chosen the tapped slot is added whatever the value of c_limit.
                if (mSelectedTimeSlots.isEmpty()) {
                    mSelectedTimeSlots.add(timeSlot);
                    mAdapter.notifyDataSetChanged();
                } else {
                    Venue.TimeSlot selectedSlot = selected(timeSlot);
                    // The tapped grid instance replaces the whole selection, which keeps the
                    // chosen slots one unbroken run.
                    if (selectedSlot != null && inside(mSelectedTimeSlots, selectedSlot)) {
                        mSelectedTimeSlots.clear();
                        mSelectedTimeSlots.add(timeSlot);
                        mAdapter.notifyDataSetChanged();
                    } else if (selectedSlot != null) {
                        // Removes the instance found in the list, which may be a restored copy
                        // rather than the grid's own object.
                        mSelectedTimeSlots.remove(selectedSlot);
                        mAdapter.notifyDataSetChanged();
                    } else if (mSelectedTimeSlots.size() >= mBookingDate.c_limit) {
                        mSelectedTimeSlots.clear();
                        mSelectedTimeSlots.add(timeSlot);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // The list is not empty here, so both bounds end as real slot indices; the
                        // grid position can be compared with them because onCreate set each slot's
                        // index to its position in the same list the grid shows.
                        int indexLeft = Integer.MAX_VALUE;
                        int indexRight = 0;
                        for (int i = 0; i < mSelectedTimeSlots.size(); i++) {
                            Venue.TimeSlot selected = mSelectedTimeSlots.get(i);
                            if (selected.index < indexLeft) {
                                indexLeft = selected.index;
                            }
                            if (selected.index > indexRight) {
                                indexRight = selected.index;
                            }
                        }
                        // Extend the selection only with a slot adjacent to the current range
                        if (index == indexLeft - 1 || index == indexRight + 1) {
                            mSelectedTimeSlots.add(timeSlot);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mSelectedTimeSlots.clear();
                            mSelectedTimeSlots.add(timeSlot);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Buttons are told apart by view id; both close the dialog.
            switch (view.getId()) {
                case R.id.btn_cancel:
                    dismiss();
                    break;
                case R.id.btn_submit:
                    // Without a listener, submit only closes the dialog.
                    if (mOnTimeSlotsSelectedListener != null) {
                        // The dialog's own list is passed, not a copy.
                        mOnTimeSlotsSelectedListener.onTimeSlotsSelected((ArrayList<Venue.TimeSlot>) mSelectedTimeSlots);
                    }
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Shows the dialog right away under TAG and returns it so the caller can attach a listener; a
     * selection list of null is allowed and read as empty.
     */
    public static BookingTimePickerDialog newInstance(FragmentManager fragmentManager, Venue.BookingDate bookingDate, ArrayList<Venue.TimeSlot> selectedTimeSlots) {
        BookingTimePickerDialog bookingTimePickerDialog = new BookingTimePickerDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_BOOKING_DATE, bookingDate);
        args.putSerializable(ARGUMENT_KEY_SELECTED_TIME_SLOTS, selectedTimeSlots);
        bookingTimePickerDialog.setArguments(args);
        // The style is set before show so it applies when the dialog is created.
        bookingTimePickerDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        bookingTimePickerDialog.show(fragmentManager, TAG);
        return bookingTimePickerDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Venue.TimeSlot> selectedTimeSlots = new ArrayList<>();
        // Arguments are used only on first creation; after recreation, saved state holds the
        // booking date with its slot indices and the current selection.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                mBookingDate = (Venue.BookingDate) arguments.getSerializable(ARGUMENT_KEY_BOOKING_DATE);
                selectedTimeSlots = (ArrayList<Venue.TimeSlot>) arguments.getSerializable(ARGUMENT_KEY_SELECTED_TIME_SLOTS);
            }
        } else {
            mBookingDate = (Venue.BookingDate) savedInstanceState.getSerializable(EXTRA_STATE_BOOKING_DATE);
            selectedTimeSlots = (ArrayList<Venue.TimeSlot>) savedInstanceState.getSerializable(EXTRA_STATE_SELECTED_TIME_SLOTS);
        }
        // Restored picks are copied into a new list, which the adapter then edits in place.
        mSelectedTimeSlots = new ArrayList<>();
        if (selectedTimeSlots != null) {
            mSelectedTimeSlots.addAll(selectedTimeSlots);
        }
        mDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());
        mTimeFormat = new SimpleDateFormat(getString(R.string.format_server_time), Locale.getDefault());
        // Parsed in DefaultValues.TIMEZONE, the zone of the calendars the results are read through.
        mDateFormat.setTimeZone(DefaultValues.TIMEZONE);
        mTimeFormat.setTimeZone(DefaultValues.TIMEZONE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored theme colour falls back to the resource default when none is saved.
        mColorString = mPreferences.getString("ThemeColor", getString(R.string.default_theme_color));
        mSelectedDate = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
        // If the date cannot be parsed, the error is logged and the current date is used instead.
        try {
            mSelectedDate.setTime(mDateFormat.parse(mBookingDate.date));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Cleared to midnight so only the calendar day remains.
        mSelectedDate.set(Calendar.HOUR_OF_DAY, 0);
        mSelectedDate.set(Calendar.MINUTE, 0);
        mSelectedDate.set(Calendar.SECOND, 0);
        mSelectedDate.set(Calendar.MILLISECOND, 0);
        // A missing slot list becomes empty, so the numbering loop and the adapter still work.
        if (mBookingDate.timeslots == null) {
            mBookingDate.timeslots = new ArrayList<>();
        }
        // Each slot's index is its position in the list; inside() and the adjacency check in
        // onItemClick compare these numbers, and the adapter is built only after this loop has
        // run.
        for (int i = 0; i < mBookingDate.timeslots.size(); i++) {
            mBookingDate.timeslots.get(i).index = i;
        }
        // Built after mColorString, mTimeFormat and mSelectedDate are set, since the adapter uses
        // all three.
        mAdapter = new BookingTimeAdapter(getContext(), (ArrayList<Venue.TimeSlot>) mBookingDate.timeslots);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid, header and buttons are found in this layout by onViewCreated.
        return inflater.inflate(R.layout.dialog_booking_time, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridBookingTime = (GridView) view.findViewById(R.id.grid_booking_time);
        mHeaderBookingTime = (TextView) view.findViewById(R.id.header_booking_time);
        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnSubmit = (Button) view.findViewById(R.id.btn_submit);
        mBtnCancel.setBackgroundColor(Color.parseColor(mColorString));
        mBtnSubmit.setBackgroundColor(Color.parseColor(mColorString));
        mBtnCancel.setOnClickListener(mOnClickListener);
        mBtnSubmit.setOnClickListener(mOnClickListener);
        mGridBookingTime.setAdapter(mAdapter);
        // The adapter also handles taps, so the selection rules and the redraw stay in one class.
        mGridBookingTime.setOnItemClickListener(mAdapter);
        mHeaderBookingTime.setBackgroundColor(Color.parseColor(mColorString));
        // If the date cannot be parsed, the header shows the raw server date string. The date is
        // shown through a calendar of the zone it was parsed in.
        try {
            Calendar header = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
            header.setTime(mDateFormat.parse(mBookingDate.date));
            mHeaderBookingTime.setText(getString(R.string.format_venue_date, header));
        } catch (Exception e) {
            mHeaderBookingTime.setText(mBookingDate.date);
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the booking date, whose slots carry their indices, and the current selection for
        // onCreate's restore branch.
        outState.putSerializable(EXTRA_STATE_BOOKING_DATE, mBookingDate);
        outState.putSerializable(EXTRA_STATE_SELECTED_TIME_SLOTS, (ArrayList<Venue.TimeSlot>) mSelectedTimeSlots);
    }

    public void setOnTimeSlotsSelectedListener(OnTimeSlotsSelectedListener onTimeSlotsSelectedListener) {
        // The listener is not written to saved state, so a dialog recreated by the system has none
        // until this is called again.
        mOnTimeSlotsSelectedListener = onTimeSlotsSelectedListener;
    }

    /**
     * Called once on submit with the chosen slots, which are in tap order rather than sorted by
     * time.
     */
    public interface OnTimeSlotsSelectedListener {
        void onTimeSlotsSelected(ArrayList<Venue.TimeSlot> timeSlots);
    }
}
