/*
 * Shows a dialog that lets the user choose one room for a list of booking time slots and passes
 * the choice to a listener. The grid lists the rooms of the first slot, and a room is greyed out
 * when any slot marks it full. Tapping a room stores it in mSelectedRoom and redraws the grid so
 * the new choice is highlighted. Submit sends mSelectedRoom to the listener set through
 * setOnRoomSelectedListener and then dismisses. The slots and the selected room are kept across
 * recreation through the saved instance state, while the listener is held only in its field.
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
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookingRoomPickerDialog extends DialogFragment {

    private static final String ARGUMENT_KEY_TIME_SLOTS = "ArgumentBookingTimeSlots";

    private static final String ARGUMENT_KEY_SELECTED_ROOM = "ArgumentSelectedRoom";

    private static final String EXTRA_STATE_TIME_SLOTS = "ExtraBookingTimeSlots";

    private static final String EXTRA_STATE_SELECTED_ROOM = "ExtraSelectedRoom";

    private static final String TAG = BookingRoomPickerDialog.class.getSimpleName();

    private ArrayList<Venue.TimeSlot> mTimeSlots;

    private Venue.Room mSelectedRoom;

    private ArrayList<Venue.Room> mRooms;

    private SharedPreferences mPreferences;

    private String mColorString;

    private OnRoomSelectedListener mOnRoomSelectedListener;

    private SimpleDateFormat mTimeFormat;

    private GridView mGridBookingRoom;

    private TextView mHeaderBookingTime;

    private Button mBtnCancel;

    private Button mBtnSubmit;

    private BookingRoomAdapter mAdapter;

    /**
     * Builds the dialog, puts the slots and the preselected room into its arguments as
     * serializables, and shows it right away under TAG. Callers attach the listener on the
     * returned instance; the Submit click that reads the listener can only happen after the dialog
     * is on screen.
     */
    public static BookingRoomPickerDialog newInstance(FragmentManager fragmentManager,
                                                      ArrayList<Venue.TimeSlot> timeSlots, Venue.Room selectedRoom) {
        BookingRoomPickerDialog f = new BookingRoomPickerDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_TIME_SLOTS, timeSlots);
        args.putSerializable(ARGUMENT_KEY_SELECTED_ROOM, selectedRoom);
        f.setArguments(args);
        f.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        f.show(fragmentManager, TAG);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the values come from the arguments written by newInstance; after
        // recreation they come from the bundle written by onSaveInstanceState under different
        // keys.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                mTimeSlots = (ArrayList<Venue.TimeSlot>) args.getSerializable(ARGUMENT_KEY_TIME_SLOTS);
                mSelectedRoom = (Venue.Room) args.getSerializable(ARGUMENT_KEY_SELECTED_ROOM);
            }
        } else {
            mTimeSlots = (ArrayList<Venue.TimeSlot>) savedInstanceState
                    .getSerializable(EXTRA_STATE_TIME_SLOTS);
            mSelectedRoom = (Venue.Room) savedInstanceState
                    .getSerializable(EXTRA_STATE_SELECTED_ROOM);
        }
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The theme color is stored as a string and later parsed with Color.parseColor, both in
        // onViewCreated and in the adapter constructor, so an unparsable stored value throws
        // IllegalArgumentException there.
        mColorString = mPreferences.getString("ThemeColor",
                getString(R.string.default_theme_color));
        mTimeFormat = new SimpleDateFormat(getString(R.string.format_server_time), Locale.getDefault());
        mRooms = new ArrayList<>();
        // A missing slot list becomes an empty list, so the isEmpty checks and the loops in
        // isEnabled can run without null checks.
        if (mTimeSlots == null) {
            mTimeSlots = new ArrayList<>();
        }
        // Only the first slot's rooms become grid items; the other slots still decide which of
        // those rooms are disabled, through the pid matching in isEnabled.
        if (!mTimeSlots.isEmpty()) {
            mRooms.addAll(mTimeSlots.get(0).rooms);
        }
        // The adapter constructor reads mColorString, so it must be built after the preference
        // lookup above.
        mAdapter = new BookingRoomAdapter(getContext(), mRooms);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_booking_time, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridBookingRoom = (GridView) view.findViewById(R.id.grid_booking_time);
        mHeaderBookingTime = (TextView) view.findViewById(R.id.header_booking_time);
        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnSubmit = (Button) view.findViewById(R.id.btn_submit);
        mBtnCancel.setBackgroundColor(Color.parseColor(mColorString));
        mBtnSubmit.setBackgroundColor(Color.parseColor(mColorString));
        mBtnCancel.setOnClickListener(mOnClickListener);
        mBtnSubmit.setOnClickListener(mOnClickListener);
        // The adapter doubles as the item click listener, so the choice is tracked in
        // mSelectedRoom rather than read back from the grid's checked position.
        mGridBookingRoom.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        mGridBookingRoom.setAdapter(mAdapter);
        mGridBookingRoom.setOnItemClickListener(mAdapter);
        mHeaderBookingTime.setBackgroundColor(Color.parseColor(mColorString));
        // The header spans from the start of the first slot to the end of the last one; with three
        // slots it parses start_time of index 0 and end_time of index 2 and passes both dates to
        // the format string. With no slots the header keeps its layout text.
        if (!mTimeSlots.isEmpty()) {
            Venue.TimeSlot firstSlot = mTimeSlots.get(0);
            Venue.TimeSlot lastSlot = mTimeSlots.get(mTimeSlots.size() - 1);
            try {
                mHeaderBookingTime.setText(getString(R.string.format_booking_time,
                        mTimeFormat.parse(firstSlot.start_time), mTimeFormat.parse(lastSlot.end_time)));
            } catch (Exception e) {
                // When either time fails to parse, the header falls back to the first slot's date
                // text and the error is logged.
                mHeaderBookingTime.setText(firstSlot.date);
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Cancel closes without calling the listener. Submit passes whatever mSelectedRoom holds: the
     * room tapped last, otherwise the room given to newInstance, which may be null.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    dismiss();
                    break;
                case R.id.btn_submit:
                    if (mOnRoomSelectedListener != null) {
                        mOnRoomSelectedListener.OnRoomSelected(mSelectedRoom);
                    }
                    dismiss();
                    break;
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onCreate reads when savedInstanceState is not null.
        outState.putSerializable(EXTRA_STATE_TIME_SLOTS, mTimeSlots);
        outState.putSerializable(EXTRA_STATE_SELECTED_ROOM, mSelectedRoom);
    }

    public void setOnRoomSelectedListener(OnRoomSelectedListener onRoomSelectedListener) {
        mOnRoomSelectedListener = onRoomSelectedListener;
    }

    public interface OnRoomSelectedListener {

        void OnRoomSelected(Venue.Room room);

    }

    /**
     * Draws each room as one of three view types and records the tapped room as the dialog's
     * selection.
     */
    private class BookingRoomAdapter extends ArrayAdapter<Venue.Room> implements AdapterView.OnItemClickListener {

        private static final int VIEW_TYPE_DISABLED = 0;

        private static final int VIEW_TYPE_AVAILABLE = 1;

        private static final int VIEW_TYPE_SELECTED = 2;

        private final int mColor;

        private LayoutInflater mInflater;

        private ColorStateList mTextColor;

        private int[] mColors;

        private int[][] mStates;

        private Drawable mSeparatorBackgroundDrawable;

        private Drawable mContainerBackgroundDrawable;

        BookingRoomAdapter(Context context, ArrayList<Venue.Room> rooms) {
            super(context, R.layout.layout_booking_room, rooms);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mColor = Color.parseColor(mColorString);
            // Five state sets in this order; state lists pick the first matching entry, so the
            // empty set last is the default, and checked, selected or pressed wins over disabled.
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
            // Text colors by state: checked, selected and pressed use the main background color,
            // disabled uses the off color, and the default is the theme color.
            mColors = new int[]{getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.main_background),
                    getResources().getColor(R.color.timeslot_text_off),
                    mColor
            };
            mTextColor = new ColorStateList(mStates, mColors);
            mSeparatorBackgroundDrawable = new StateListDrawable();
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[0],
                    new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[1],
                    new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[2],
                    new ColorDrawable(getResources().getColor(R.color.main_background)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[3],
                    new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
            ((StateListDrawable) mSeparatorBackgroundDrawable).addState(mStates[4],
                    new ColorDrawable(mColor)
            );
            mContainerBackgroundDrawable = new StateListDrawable();
            // Each call loads fresh drawables and mutates them before tinting, so the color filter
            // stays on this copy and does not tint other users of the same resource.
            Drawable backgroundOn = getResources().getDrawable(R.drawable.timeslot_box_on);
            backgroundOn.mutate();
            backgroundOn.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            Drawable backgroundOff = getResources().getDrawable(R.drawable.timeslot_box_off);
            backgroundOff.mutate();
            backgroundOff.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            Drawable backgroundDisabled = getResources().getDrawable(R.drawable.timeslot_box_off);
            backgroundDisabled.mutate();
            // The disabled box reuses the off shape but is tinted with the off color instead of
            // the theme color.
            backgroundDisabled.setColorFilter(getResources().getColor(R.color.timeslot_text_off), PorterDuff.Mode.SRC_ATOP);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[0],
                    backgroundOn
            );
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[1],
                    backgroundOn);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[2],
                    backgroundOn);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[3],
                    backgroundDisabled);
            ((StateListDrawable) mContainerBackgroundDrawable).addState(mStates[4],
                    backgroundOff);
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_booking_room, parent, false);
                holder = new ViewHolder();
                holder.bookingTimeItemContainer = (LinearLayout) convertView.findViewById(R.id.booking_time_item_container);
                holder.bookingTimeItemName = (TextView) convertView.findViewById(R.id.booking_time_item_room);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Venue.Room item = getItem(position);
            // Selected rooms get the filled box with background-colored text; available rooms get
            // the state-dependent box and text; disabled rooms get the grey box and text.
            switch (getItemViewType(position)) {
                case VIEW_TYPE_SELECTED:
                    holder.bookingTimeItemContainer.setBackground(backgroundOn);
                    holder.bookingTimeItemName.setTextColor(getResources().getColor(R.color.main_background));
                    break;
                case VIEW_TYPE_AVAILABLE:
                    holder.bookingTimeItemContainer.setBackground(mContainerBackgroundDrawable);
                    holder.bookingTimeItemName.setTextColor(mTextColor);
                    break;
                case VIEW_TYPE_DISABLED:
                    holder.bookingTimeItemContainer.setBackground(backgroundDisabled);
                    holder.bookingTimeItemName.setTextColor(getResources().getColor(R.color.timeslot_text_off));
                    break;
            }
            // A null item or name clears the text so a recycled view does not keep the previous
            // room's name.
            if (item != null && item.name != null) {
                holder.bookingTimeItemName.setText(item.name);
            } else {
                holder.bookingTimeItemName.setText(new String());
            }
            return convertView;
        }

        // A room is disabled when it is marked full in any of the time slots.
        @Override
        public boolean isEnabled(int position) {
            // Rooms are matched by pid across every slot, not by object identity. A null or zero
            // is_full counts as free. For example, a room with is_full 1 in the second of three
            // slots returns false. The break leaves only the inner loop, but result stays false.
            // Returning false also stops the grid from delivering clicks for that item.
            Venue.Room room = getItem(position);
            boolean result = true;
            if (room != null) {
                for (int slotIndex = 0; slotIndex < mTimeSlots.size(); slotIndex++) {
                    Venue.TimeSlot timeSlot = mTimeSlots.get(slotIndex);
                    List<Venue.Room> rooms = timeSlot.rooms;
                    if (rooms != null) {
                        for (int roomIndex = 0; roomIndex < rooms.size(); roomIndex++) {
                            Venue.Room localRoom = rooms.get(roomIndex);
                            if (localRoom.pid.equals(room.pid)) {
                                if (localRoom.is_full != null) {
                                    if (localRoom.is_full > 0) {
                                        result = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            // Disabled is checked first, so a preselected room that is full is drawn as disabled,
            // not as selected. The selected match also uses pid.
            Venue.Room item = getItem(position);
            return !isEnabled(position) ? VIEW_TYPE_DISABLED :
                    (
                            item != null && mSelectedRoom != null && mSelectedRoom.pid.equals(item.pid) ? VIEW_TYPE_SELECTED :
                                    VIEW_TYPE_AVAILABLE
                    );
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // notifyDataSetChanged redraws every cell, so getItemViewType moves the selected look
            // from the old room to the new one.
            mSelectedRoom = (Venue.Room) parent.getItemAtPosition(position);
            notifyDataSetChanged();
        }

        /**
         * Cached in the row's tag so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {

            LinearLayout bookingTimeItemContainer;

            TextView bookingTimeItemName;
        }
    }
}
