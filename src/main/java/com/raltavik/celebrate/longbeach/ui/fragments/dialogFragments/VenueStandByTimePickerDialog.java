/*
 * Shows a tabbed dialog with one page per stand-by item, each page a grid of that item's time
 * slots for today. The user picks a run of adjacent slots, the dialog works out which rooms are
 * free across all of them, and once a room is chosen it hands the purpose, slots and room to a
 * listener. newInstance stores the inputs as arguments and shows the dialog at once; onCreate
 * restores them, or the saved state, and builds the formats, theme color and today's date that the
 * adapters read. Every page's BookingTimeAdapter edits the one shared mSelectedTimeSlots list and,
 * after each tap, recomputes mAvailableRooms and the submit button's state. The submit button
 * opens a single-choice room list, and picking a room fires the listener and dismisses both
 * dialogs.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.Venue;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.views.SlidingTabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Dialog for Time Selection in booking.
 * The time is selected by user to show the available room list.
 */
public class VenueStandByTimePickerDialog extends DialogFragment {
    /**
     * Receives the result once a room is picked in the submit chooser: the purpose of the page
     * where rooms were last computed, the shared selected slot list itself, and the chosen room.
     */
    public interface OnTimeSlotsSelectedListener {
        void onTimeSlotsSelected(Venue.Purpose purpose, ArrayList<Venue.TimeSlot> selectedTimeSlots, Venue.Room selectedRoom);
    }

    private static final String TAG = VenueStandByTimePickerDialog.class.getSimpleName();

    /**
     * Keys for the inputs newInstance puts in the arguments bundle; onCreate reads them only when
     * there is no saved state.
     */
    private static final String ARGUMENT_KEY_STAND_BY_ITEMS = "ArgumentStandByItems";
    private static final String ARGUMENT_KEY_SELECTED_PURPOSE = "ArgumentSelectedPurpose";
    private static final String ARGUMENT_KEY_SELECTED_TIME_SLOTS = "ArgumentSelectedTimeSlots";
    private static final String ARGUMENT_KEY_SELECTED_ROOM = "ArgumentSelectedRoom";

    /**
     * Keys used by onSaveInstanceState; when a saved bundle exists onCreate reads these instead of
     * the arguments, so the user's current selection wins over the initial one.
     */
    private static final String EXTRA_STATE_STAND_BY_ITEMS = "ExtraStandByItems";
    private static final String EXTRA_STATE_SELECTED_PURPOSE = "ExtraSelectedPurpose";
    private static final String EXTRA_STATE_SELECTED_TIME_SLOTS = "ExtraSelectedTimeSlots";
    private static final String EXTRA_STATE_SELECTED_ROOM = "ExtraSelectedRoom";

    private List<Venue.StandByItem> mStandByItems;
    private Venue.Purpose mSelectedPurpose;
    /**
     * Selected slots across all pages; created in onCreate and never reassigned, so it is never
     * null afterwards, and onItemClick only grows it with a slot next to the current range.
     */
    private List<Venue.TimeSlot> mSelectedTimeSlots;
    private Venue.Room mSelectedRoom;

    private Property mProperty;
    private SimpleDateFormat mTimeFormat;
    private SimpleDateFormat mDateFormat;
    /**
     * Theme color string from shared preferences, falling back to a resource default; it is parsed
     * with Color.parseColor for buttons, headers and slot tiles, so it must be a valid color
     * string.
     */
    private String mColorString;

    /**
     * Rooms not full in any selected slot, rebuilt by onItemClick; null until the first tap and
     * after a tap empties the selection, and the submit handler does nothing while it is null or
     * empty.
     */
    private List<Venue.Room> mAvailableRooms;

    /**
     * Today at midnight in DefaultValues.TIMEZONE; its year, month and day are combined with each
     * slot's parsed time of day.
     */
    private Calendar mSelectedDate;

    /**
     * Assigned in onViewCreated and enabled, disabled and relabelled by onItemClick as the
     * selection changes.
     */
    private Button mBtnSubmit;

    private OnTimeSlotsSelectedListener mOnTimeSlotsSelectedListener;

    private PurposePagerAdapter mPagerAdapter;

    /**
     * Caches the four child views of one grid tile so recycled tiles skip the lookups.
     */
    private class ViewHolder {
        LinearLayout bookingTimeItemContainer;
        TextView bookingTimeItemTime;
        LinearLayout bookingTimeItemSeparator;
        TextView bookingTimeItemCost;
    }

    /**
     * Grid adapter and click handler for one page's slots. Each tile is styled as disabled,
     * selected or available, and a tap changes the shared selection under the rules in
     * onItemClick, then recomputes the rooms and the submit button.
     */
    private class BookingTimeAdapter extends ArrayAdapter<Venue.TimeSlot> implements AdapterView.OnItemClickListener {
        private static final int VIEW_TYPE_DISABLED = 0;
        private static final int VIEW_TYPE_AVAILABLE = 1;
        private static final int VIEW_TYPE_SELECTED = 2;

        /**
         * Parsed theme color; read from mColorString in the constructor, so onCreate must have run
         * first.
         */
        private final int mColor;
        private int[][] mStates;
        private int[] mColors;
        private ColorStateList mTextColor;
        private Drawable mSeparatorBackgroundDrawable;
        private Drawable mContainerBackgroundDrawable;

        private Venue.StandByItem mStandByItem;

        private LayoutInflater mInflater;

        BookingTimeAdapter(@NonNull Context context, Venue.StandByItem item, @NonNull ArrayList<Venue.TimeSlot> slots) {
            super(context, R.layout.layout_stand_by_booking_time, slots);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //Set theme color
            mColor = Color.parseColor(mColorString);
            // Order matters: a state list uses the first entry that matches, so checked, selected
            // and pressed are tested before disabled, and the empty set last matches every other
            // state. mColors and both StateListDrawables in getView rely on this same order.
            mStates = new int[][]{
                    new int[]{ android.R.attr.state_checked}, // checked
                    new int[]{ android.R.attr.state_selected}, // selected
                    new int[]{ android.R.attr.state_pressed}, // pressed
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{}  // enabled
            };
            mStandByItem = item;

        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Rebuilt on every getView call; index by index this maps checked, selected and
            // pressed to the main background, disabled to the off color and every other state to
            // the theme color.
            mColors = new int[] {
                    getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.main_background),
                    getResources().getColor( R.color.timeslot_text_off),
                    mColor
            };
            mTextColor = new ColorStateList(mStates, mColors);

            mSeparatorBackgroundDrawable = new StateListDrawable();
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(
                    mStates[0], new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(
                    mStates[1], new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(
                    mStates[2], new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(
                    mStates[3], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(
                    mStates[4], new ColorDrawable(mColor));


            // Each box drawable is mutated before tinting so its color filter stays on this copy
            // instead of the constant state shared with other drawables loaded from the same
            // resource.
            mContainerBackgroundDrawable = new StateListDrawable();
            Drawable containerBackgroundDrawableOn = getResources().getDrawable(R.drawable.timeslot_box_on);
            containerBackgroundDrawableOn.mutate();
            containerBackgroundDrawableOn.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);

            Drawable containerBackgroundDrawableOff = getResources().getDrawable(R.drawable.timeslot_box_off);
            containerBackgroundDrawableOff.mutate();
            containerBackgroundDrawableOff.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);

            // A second mutated copy of the off box, tinted with the off color, for slots that
            // cannot be booked.
            Drawable containerBackgroundDrawableDisabled = getResources().getDrawable(R.drawable.timeslot_box_off);
            containerBackgroundDrawableDisabled.mutate();
            containerBackgroundDrawableDisabled.setColorFilter(getResources().getColor(R.color.timeslot_text_off), PorterDuff.Mode.SRC_ATOP);

            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[0], containerBackgroundDrawableOn);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[1], containerBackgroundDrawableOn);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[2], containerBackgroundDrawableOn);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[3], containerBackgroundDrawableDisabled);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[4], containerBackgroundDrawableOff);

            View view;
            ViewHolder holder;
            // Standard view recycling: a new tile stores its ViewHolder as a tag, and a recycled
            // tile reads it back.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.layout_booking_time, parent, false);
                holder = new ViewHolder();
                holder.bookingTimeItemContainer = (LinearLayout) view.findViewById(R.id.booking_time_item_container);
                holder.bookingTimeItemTime = (TextView) view.findViewById(R.id.booking_time_item_time);
                holder.bookingTimeItemSeparator = (LinearLayout) view.findViewById(R.id.booking_time_item_separator);
                holder.bookingTimeItemCost = (TextView) view.findViewById(R.id.booking_time_item_cost);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            Venue.TimeSlot timeSlot = getItem(position);

            // Each branch sets all four styled properties, so a recycled tile from any other
            // branch is fully restyled. Disabled and selected tiles get fixed colors; only
            // available tiles get the state lists, so only they react to press.
            switch (getItemViewType(position)) {
                case VIEW_TYPE_DISABLED:
                    holder.bookingTimeItemContainer.setBackground(containerBackgroundDrawableDisabled);
                    holder.bookingTimeItemSeparator.setBackgroundColor(getResources().getColor(R.color.timeslot_text_off));
                    holder.bookingTimeItemTime.setTextColor(getResources().getColor(R.color.timeslot_text_off));
                    holder.bookingTimeItemCost.setTextColor(getResources().getColor(R.color.timeslot_text_off));
                    break;
                case VIEW_TYPE_SELECTED:
                    holder.bookingTimeItemContainer.setBackground(containerBackgroundDrawableOn);
                    holder.bookingTimeItemSeparator.setBackgroundColor(getResources().getColor(R.color.main_background));
                    holder.bookingTimeItemTime.setTextColor(getResources().getColor(R.color.main_background));
                    holder.bookingTimeItemCost.setTextColor(getResources().getColor(R.color.main_background));
                    break;
                case VIEW_TYPE_AVAILABLE:
                default:
                    holder.bookingTimeItemContainer.setBackground(mContainerBackgroundDrawable);
                    holder.bookingTimeItemSeparator.setBackground(mSeparatorBackgroundDrawable);
                    holder.bookingTimeItemTime.setTextColor(mTextColor);
                    holder.bookingTimeItemCost.setTextColor(mTextColor);
                    break;
            }

            Calendar timeStart = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
            Calendar timeEnd = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
            Date dateStart, dateEnd;

            // If parsing fails the error is only logged, and any calendar not yet set keeps the
            // current time of day, which is then shown.
            try {
                dateStart = mTimeFormat.parse(timeSlot.start_time);
                dateEnd = mTimeFormat.parse(timeSlot.end_time);
                timeStart.setTime(dateStart);
                timeEnd.setTime(dateEnd);
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // Only year, month and day are replaced, so the parsed hour and minute survive: a slot
            // parsed as nine o'clock keeps nine o'clock but takes today's date.
            timeStart.set(mSelectedDate.get(Calendar.YEAR), mSelectedDate.get(Calendar.MONTH), mSelectedDate.get(Calendar.DATE));
            timeEnd.set(mSelectedDate.get(Calendar.YEAR), mSelectedDate.get(Calendar.MONTH), mSelectedDate.get(Calendar.DATE));

            // Both Calendars are passed as format arguments, so the string resource's date/time
            // conversions read them directly.
            holder.bookingTimeItemTime.setText(getString(R.string.format_booking_time, timeStart, timeEnd));
            holder.bookingTimeItemCost.setText(getString(R.string.format_booking_cost, timeSlot.cost));

            return view;
        }

        /**
         * A slot is tappable only when it exists, is neither full nor reserved, its start time
         * parses, and that start on the selected date is not already past. For example, at 14:30 a
         * slot starting at 14:00 today is disabled and one starting at 15:00 is not. The grid
         * skips item clicks on positions where this returns false.
         */
        @Override
        public boolean isEnabled(int position) {
            Venue.TimeSlot timeSlot = getItem(position);

            if (timeSlot == null) {
                return false;
            }

            if (timeSlot.is_full != 0 || timeSlot.is_reserved != 0) {
                return false;
            }

            Calendar now = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);

            try {
                Calendar date = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
                date.setTime(mTimeFormat.parse(timeSlot.start_time));
                date.set(Calendar.YEAR, mSelectedDate.get(Calendar.YEAR));
                date.set(Calendar.MONTH, mSelectedDate.get(Calendar.MONTH));
                date.set(Calendar.DATE, mSelectedDate.get(Calendar.DATE));

                // now.after(date) is strict, so a slot whose start equals the current instant
                // still counts as open.
                if (now.after(date)) {
                    return false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }

            return true;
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

        /**
         * Disabled wins over selected, so a restored selected slot that is now past or full is
         * drawn as disabled.
         */
        @Override
        public int getItemViewType(int position) {
            Venue.TimeSlot timeSlot = getItem(position);

            if (!isEnabled(position)) {
                return VIEW_TYPE_DISABLED;
            }

            if (timeSlot == null) {
                return VIEW_TYPE_AVAILABLE;
            }

            // The same list is shared by every page's adapter, so a slot with the same pid on
            // another tab also shows as selected.
            if (selected(timeSlot) != null) {
                return VIEW_TYPE_SELECTED;
            }

            return VIEW_TYPE_AVAILABLE;
        }

        /**
         * Applies one tap to the shared selection, then rebuilds the room list. With a limit of 3
         * and indexes 3 and 4 selected, tapping 5 extends the run to 3..5; tapping 6 next hits the
         * limit and restarts with 6 alone; tapping 8 instead of 5 is not adjacent and also
         * restarts with 8.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Venue.TimeSlot timeSlot = (Venue.TimeSlot) parent.getItemAtPosition(position);

            if (timeSlot != null) {
                Venue.TimeSlot selectedSlot = selected(timeSlot);
                if (mSelectedTimeSlots.isEmpty()) {
                    mSelectedTimeSlots.add(timeSlot);
                    notifyDataSetChanged();
                } else if (selectedSlot != null && BookingTimePickerDialog.inside(mSelectedTimeSlots, selectedSlot)) {
                    // A slot inside the range starts a new selection, so the slots stay
                    // consecutive.
                    mSelectedTimeSlots.clear();
                    mSelectedTimeSlots.add(timeSlot);
                    notifyDataSetChanged();
                } else if (selectedSlot != null){
                    mSelectedTimeSlots.remove(selectedSlot);
                    notifyDataSetChanged();
                } else if (mSelectedTimeSlots.size() >= mStandByItem.purpose.c_limit){
                    mSelectedTimeSlots.clear();
                    mSelectedTimeSlots.add(timeSlot);
                    notifyDataSetChanged();
                } else {
                    // The range bounds come from each slot's index, which instantiateItem sets to
                    // its position in its page's list, so they compare directly with the tapped
                    // position.
                    int minIndex = mSelectedTimeSlots.get(0).index;
                    int maxIndex = mSelectedTimeSlots.get(0).index;

                    for (int i = 0; i < mSelectedTimeSlots.size(); ++i) {
                        if (mSelectedTimeSlots.get(i).index < minIndex) {
                            minIndex = mSelectedTimeSlots.get(i).index;
                        }
                        if (mSelectedTimeSlots.get(i).index > maxIndex) {
                            maxIndex = mSelectedTimeSlots.get(i).index;
                        }
                    }

                    // Extend the selection only with a slot adjacent to the current range
                    if (position == minIndex -1 || position == maxIndex + 1) {
                        mSelectedTimeSlots.add(timeSlot);
                        notifyDataSetChanged();
                    } else {
                        mSelectedTimeSlots.clear();
                        mSelectedTimeSlots.add(timeSlot);
                        notifyDataSetChanged();
                    }
                }
            }

            // Rooms are recomputed after every click. They start from the first selected slot's
            // room list, and any room marked full in any selected slot is removed. For example, if
            // room A is full in slot 4 only, selecting slots 3 and 4 leaves just room B. An empty
            // selection has no rooms and cannot be submitted.
            if (mSelectedTimeSlots.isEmpty()) {
                mAvailableRooms = null;
                mBtnSubmit.setEnabled(false);
            } else {
                // If the first selected slot has no room list, nothing below runs:
                // mAvailableRooms, mSelectedRoom and the button keep what the previous tap left.
                if (mSelectedTimeSlots.get(0).rooms != null
                        && !mSelectedTimeSlots.get(0).rooms.isEmpty()) {
                    mSelectedRoom = null;
                    // The loop walks this separate copy while removing from mAvailableRooms,
                    // because removing from the list a for-each loop is walking would throw
                    // ConcurrentModificationException.
                    ArrayList<Venue.Room> rooms = new ArrayList<>(mSelectedTimeSlots.get(0).rooms);
                    mAvailableRooms = new ArrayList<>(mSelectedTimeSlots.get(0).rooms);

                    // Drop rooms that are full in any of the selected slots
                    for (Venue.Room room : rooms) {
                        for (int i = 0; i < mSelectedTimeSlots.size(); ++i) {
                            List<Venue.Room> slotRooms = mSelectedTimeSlots.get(i).rooms;
                            if (slotRooms == null) continue;

                            for (int j = 0; j < slotRooms.size(); ++j) {
                                Venue.Room curRoom = slotRooms.get(j);

                                // Rooms match by pid across slots; a null is_full counts as not
                                // full.
                                if (curRoom.pid.equals(room.pid)
                                        && curRoom.is_full != null
                                        && curRoom.is_full > 0) {
                                    // break leaves only the inner loop; removing the same room
                                    // again for a later slot finds nothing and leaves the list
                                    // unchanged.
                                    mAvailableRooms.remove(room);
                                    break;
                                }
                            }
                        }
                    }

                    // With no room free in every selected slot, submit stays disabled and its
                    // label says so.
                    if (mAvailableRooms.isEmpty()) {
                        mBtnSubmit.setEnabled(false);
                        mBtnSubmit.setText(R.string.no_room_available);
                    } else {
                        // The page that produced the rooms sets the purpose, and the first free
                        // room is preselected so the room chooser opens with it checked.
                        mSelectedPurpose = mStandByItem.purpose;
                        mSelectedRoom = mAvailableRooms.get(0);

                        mBtnSubmit.setText(R.string.btn_submit);
                        mBtnSubmit.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Creates the dialog, stores the inputs as serializable arguments and shows it right away
     * under TAG, so the caller receives an instance that is already being shown and attaches its
     * listener afterwards. The purpose, slots and room may be null; a null slot list becomes an
     * empty selection in onCreate.
     */
    public static VenueStandByTimePickerDialog newInstance(@NonNull FragmentManager fm, @NonNull ArrayList<Venue.StandByItem> standByItems
            , Venue.Purpose selectedPurpose, @Nullable ArrayList<Venue.TimeSlot> selectedTimeSlots, @Nullable Venue.Room selectedRoom) {
        VenueStandByTimePickerDialog d = new VenueStandByTimePickerDialog();

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_STAND_BY_ITEMS, standByItems);
        args.putSerializable(ARGUMENT_KEY_SELECTED_PURPOSE, selectedPurpose);
        args.putSerializable(ARGUMENT_KEY_SELECTED_TIME_SLOTS, selectedTimeSlots);
        args.putSerializable(ARGUMENT_KEY_SELECTED_ROOM, selectedRoom);

        d.setArguments(args);

        d.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        d.show(fm, TAG);

        return d;
    }

    /**
     * Saved state takes priority over arguments. Slots are added to a fresh list, so adding or
     * removing selected slots later does not change the bundled list.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<Venue.TimeSlot> initialSelectedTimeslots = new ArrayList<>();

        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                mStandByItems = (ArrayList<Venue.StandByItem>) args.getSerializable(ARGUMENT_KEY_STAND_BY_ITEMS);
                mSelectedPurpose = (Venue.Purpose) args.getSerializable(ARGUMENT_KEY_SELECTED_PURPOSE);
                initialSelectedTimeslots = (ArrayList<Venue.TimeSlot>) args.getSerializable(ARGUMENT_KEY_SELECTED_TIME_SLOTS);
                mSelectedRoom = (Venue.Room) args.getSerializable(ARGUMENT_KEY_SELECTED_ROOM);
            }
        } else {
            mStandByItems = (ArrayList<Venue.StandByItem>) savedInstanceState.getSerializable(EXTRA_STATE_STAND_BY_ITEMS);
            mSelectedPurpose = (Venue.Purpose) savedInstanceState.getSerializable(EXTRA_STATE_SELECTED_PURPOSE);
            initialSelectedTimeslots = (ArrayList<Venue.TimeSlot>) savedInstanceState.getSerializable(EXTRA_STATE_SELECTED_TIME_SLOTS);
            mSelectedRoom = (Venue.Room) savedInstanceState.getSerializable(EXTRA_STATE_SELECTED_ROOM);
        }

        mSelectedTimeSlots = new ArrayList<>();
        if (initialSelectedTimeslots != null) {
            mSelectedTimeSlots.addAll(initialSelectedTimeslots);
        }

        // Both formats use DefaultValues.TIMEZONE, so parsed slot times line up with mSelectedDate
        // and the current time, which use the same zone.
        mDateFormat = new SimpleDateFormat(getString(R.string.format_server_date), Locale.getDefault());
        mTimeFormat = new SimpleDateFormat(getString(R.string.format_server_time), Locale.getDefault());
        mDateFormat.setTimeZone(DefaultValues.TIMEZONE);
        mTimeFormat.setTimeZone(DefaultValues.TIMEZONE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        mColorString =  sharedPref.getString("ThemeColor", getString(R.string.default_theme_color));

        // Set to the current instant, then cleared to midnight below, giving today's date in the
        // shared zone.
        mSelectedDate = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);
        try {
            mSelectedDate.setTime(GregorianCalendar.getInstance().getTime());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        mSelectedDate.set(Calendar.HOUR_OF_DAY, 0);
        mSelectedDate.set(Calendar.MINUTE, 0);
        mSelectedDate.set(Calendar.SECOND, 0);
        mSelectedDate.set(Calendar.MILLISECOND, 0);

        // The pager adapter reads getContext() in its constructor and requires it to be non-null,
        // which holds once the fragment is in onCreate.
        mPagerAdapter = new PurposePagerAdapter();
        if (getActivity() != null) {
            // The hosting activity must be a MainActivity for this cast; with no activity
            // mProperty stays null and the tabs use the default title color.
            mProperty = ((MainActivity) getActivity()).getProperty();
        }
    }

    /**
     * Plain delegation; the title and theme come from setStyle in newInstance.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout that holds the tab strip, pager and the two buttons.
        return inflater.inflate(R.layout.dialog_booking_standby, container, false);
    }

    /**
     * Wires the pager and tabs, opens the page of the initially selected purpose and sets up both
     * buttons.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager pager = (ViewPager) view.findViewById(R.id.pager_venue_stand_by);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs_venue_stand_by);

        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected}, // selected
                new int[] { android.R.attr.state_pressed}, // pressed
                new int[] {}  // default
        };
        // The tab color uses the property's theme color when present, unlike buttons and headers,
        // which use the preference color.
        int themeColor = getResources().getColor(R.color.text_title);

        if (mProperty != null && mProperty.theme_color != null) {
            themeColor = Color.parseColor(mProperty.theme_color);
        }

        int[] colors = new int[] {
                themeColor,
                themeColor,
                getResources().getColor(R.color.tab_menu_unselected)
        };

        ColorStateList textColor = new ColorStateList(states, colors);
        slidingTabLayout.setSelectedIndicatorColors(themeColor);
        slidingTabLayout.setCustomTextColor(textColor);
        pager.setAdapter(mPagerAdapter);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(pager);

        // Pages match the selected purpose by purpose_id; if several match, the last one is shown.
        if (mSelectedPurpose != null) {
            for (int i = 0; i < mStandByItems.size(); ++i) {
                if (mStandByItems.get(i).purpose != null && mSelectedPurpose.purpose_id == mStandByItems.get(i).purpose.purpose_id) {
                    pager.setCurrentItem(i, true);
                }
            }
        }

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnSubmit = (Button) view.findViewById(R.id.btn_submit);

        // Submit starts disabled even when a selection was restored; only a slot tap can enable
        // it, since mAvailableRooms is not saved.
        mBtnSubmit.setEnabled(false);

        btnCancel.setBackgroundColor(Color.parseColor(mColorString));
        mBtnSubmit.setBackgroundColor(Color.parseColor(mColorString));

        btnCancel.setOnClickListener(mOnClickListener);
        mBtnSubmit.setOnClickListener(mOnClickListener);
    }

    /**
     * mAvailableRooms and the submit button state are not saved; they are rebuilt on the next slot
     * tap.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The casts need ArrayList instances; mSelectedTimeSlots is created as one in onCreate and
        // mStandByItems is read from the bundle as one.
        outState.putSerializable(EXTRA_STATE_STAND_BY_ITEMS, (ArrayList<Venue.StandByItem>) mStandByItems);
        outState.putSerializable(EXTRA_STATE_SELECTED_PURPOSE, mSelectedPurpose);
        outState.putSerializable(EXTRA_STATE_SELECTED_TIME_SLOTS, (ArrayList<Venue.TimeSlot>) mSelectedTimeSlots);
        outState.putSerializable(EXTRA_STATE_SELECTED_ROOM, mSelectedRoom);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    dismiss();

                    break;

                // No chooser opens without a context or when there is no free room.
                case R.id.btn_submit:
                    int selectedRoomIndex = -1;

                    if (getContext() == null) return;
                    if (mAvailableRooms == null || mAvailableRooms.isEmpty()) return;

                    // Finds the chosen room's position by pid; -1 makes the chooser open with
                    // nothing checked.
                    for (int i = 0; i < mAvailableRooms.size(); ++i) {
                        if (mSelectedRoom != null && mSelectedRoom.pid.equals(mAvailableRooms.get(i).pid)) {
                            selectedRoomIndex = i;
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.booking_page_room);

                    // Tapping a room both records it and completes the choice: the listener gets
                    // the shared slot list, then the chooser and this dialog close.
                    builder.setSingleChoiceItems(new RoomAdapter(getContext(), (ArrayList<Venue.Room>) mAvailableRooms), selectedRoomIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedRoom = mAvailableRooms.get(which);
                            if (mOnTimeSlotsSelectedListener != null) {
                                mOnTimeSlotsSelectedListener.onTimeSlotsSelected(mSelectedPurpose, (ArrayList<Venue.TimeSlot>) mSelectedTimeSlots, mSelectedRoom);
                            }

                            dialog.dismiss();
                            VenueStandByTimePickerDialog.this.dismiss();
                        }
                    });

                    builder.create().show();

                    break;
            }
        }
    };

    public void setOnTimeSlotsSelectedListener(OnTimeSlotsSelectedListener listener) {
        mOnTimeSlotsSelectedListener = listener;
    }

    /**
     * Lists rooms in the platform single-choice row, showing each room's name.
     */
    private class RoomAdapter extends ArrayAdapter<Venue.Room> {
        private LayoutInflater mInflater;

        RoomAdapter(@NonNull Context context, @NonNull ArrayList<Venue.Room> rooms) {
            super(context, android.R.layout.select_dialog_singlechoice, rooms);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view;

            if (convertView == null) {
                view = mInflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            } else {
                view = convertView;
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);

            Venue.Room room = getItem(position);

            // A null entry shows an empty row instead of failing.
            if (room != null) {
                textView.setText(String.valueOf(room.name));
            } else {
                textView.setText("");
            }

            return view;
        }
    }

    /**
     * One page per stand-by item; each page gets its own BookingTimeAdapter, but all of them share
     * the fragment's selection list.
     */
    private class PurposePagerAdapter extends PagerAdapter {
        LayoutInflater mInflater;

        PurposePagerAdapter() {
            mInflater = (LayoutInflater) Objects.requireNonNull(getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mStandByItems != null ? mStandByItems.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent; the view is added to the container below and removed
            // again in destroyItem.
            View view = mInflater.inflate(R.layout.layout_booking_standby_purpose, null);
            Venue.StandByItem item = mStandByItems.get(position);

            TextView textViewHeader = (TextView) view.findViewById(R.id.header_booking_time);
            GridView standByGridView = (GridView) view.findViewById(R.id.grid_booking_time);

            // Numbers each slot by its list position, which onItemClick relies on to compare the
            // tapped position with the selected range; this runs each time a page is created and
            // writes the same values again.
            for (int i = 0; i < item.timeslots.size(); ++i) {
                item.timeslots.get(i).index = i;
            }

            BookingTimeAdapter adapter = new BookingTimeAdapter(getContext(), item, (ArrayList<Venue.TimeSlot>) item.timeslots);
            standByGridView.setAdapter(adapter);
            standByGridView.setOnItemClickListener(adapter);

            textViewHeader.setBackgroundColor(Color.parseColor(mColorString));

            // The header shows the current date through the string resource; any formatting error
            // leaves it blank.
            Calendar cal = GregorianCalendar.getInstance(DefaultValues.TIMEZONE);

            try {
                textViewHeader.setText(getString(R.string.format_venue_date, cal));
            } catch (Exception e) {
                textViewHeader.setText("");
                Log.e(TAG, e.getMessage(), e);
            }

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns an empty title for positions outside the list or when no items are set.
            return mStandByItems != null && position < mStandByItems.size() ? mStandByItems.get(position).purpose.name : "";
        }
    }
}
