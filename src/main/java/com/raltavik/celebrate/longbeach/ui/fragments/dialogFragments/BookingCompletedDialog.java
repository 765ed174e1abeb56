/*
 * Shows a full-screen, title-less confirmation after a booking, picking its icon and texts from a
 * status string ("PAID" or "UNPAID") and a standby flag. newInstance packs status and flag into
 * the arguments and shows the dialog at once. onCreate reads them back and parses the theme color
 * from the default shared preferences. onViewCreated then uses that color to tint the title, the
 * records button background and the icon, and fills in the texts. Tapping the records button calls
 * the optional dismiss listener and then closes the dialog. The listener is not written to the
 * saved state.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.R;

public class BookingCompletedDialog extends DialogFragment {
    private static final String TAG = BookingCompletedDialog.class.getSimpleName();

    /**
     * Keys for the saved-state bundle, kept apart from the argument keys below.
     */
    private static final String EXTRA_STATE_STATUS = "ExtraStatus";
    private static final String EXTRA_STATE_IS_STANDBY = "ExtraIsStandby";

    private static final String ARGUMENT_KEY_STATUS = "ArgumentStatus";
    private static final String ARGUMENT_KEY_IS_STANDBY = "ArgumentIsStandby";

    /**
     * ARGB color parsed in onCreate and reused for every tint in onViewCreated.
     */
    private int mColor;
    private String mStatus;
    private boolean mIsStandBy = false;

    /**
     * Values matched by the switch in onViewCreated; any other string gets the untinted default
     * icon and empty title and subtitle.
     */
    public static final String STATUS_UNPAID = "UNPAID";
    public static final String STATUS_PAID = "PAID";

    private TextView mTxtTitleBookingCompleted, mTxtSubtitleBookingCompleted;
    private ImageView mImgBookingCompleted;
    private Button mBtnGoToRecords;

    private SharedPreferences mPreferences;

    public interface OnBookingCompletedDialogDismissListener {
        void onDismiss();
    }
    private OnBookingCompletedDialogDismissListener mOnBookingCompletedDialogDismissListener;

    /**
     * Same as the three-argument form with standby set to false.
     */
    public static BookingCompletedDialog newInstance(FragmentManager fragmentManager, String status) {
        return newInstance(fragmentManager, status, false);
    }

    /**
     * The returned dialog is already being shown, so callers attach the dismiss listener to it
     * afterwards.
     */
    public static BookingCompletedDialog newInstance(FragmentManager fragmentManager, String status, boolean isStandBy) {
        BookingCompletedDialog bookingCompletedDialog = new BookingCompletedDialog();

        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_KEY_IS_STANDBY, isStandBy);
        args.putString(ARGUMENT_KEY_STATUS, status);
        bookingCompletedDialog.setArguments(args);
        bookingCompletedDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        bookingCompletedDialog.show(fragmentManager, TAG);

        return bookingCompletedDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The empty-string default turns a missing or null status into "", which matches
            // neither switch case.
            mStatus = getArguments().getString(ARGUMENT_KEY_STATUS, new String());
            mIsStandBy = getArguments().getBoolean(ARGUMENT_KEY_IS_STANDBY, false);
        } else if (savedInstanceState != null) {
            mStatus = savedInstanceState.getString(EXTRA_STATE_STATUS, new String());
            mIsStandBy = savedInstanceState.getBoolean(EXTRA_STATE_IS_STANDBY, false);
        }
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Color.parseColor throws IllegalArgumentException for a malformed stored value; for
        // example "#FF0000" yields 0xFFFF0000. With no stored value, the default theme color
        // resource is used.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_booking_completed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImgBookingCompleted = (ImageView) view.findViewById(R.id.img_booking_completed);
        mTxtTitleBookingCompleted = (TextView) view.findViewById(R.id.txt_title_booking_completed);
        mTxtSubtitleBookingCompleted = (TextView) view.findViewById(R.id.txt_subtitle_booking_completed);
        mBtnGoToRecords = (Button) view.findViewById(R.id.btn_go_to_records);

        mTxtTitleBookingCompleted.setTextColor(mColor);

        // A StateListDrawable uses the first entry that matches the current state, so the pressed
        // entry must come first; the empty array that follows matches every state.
        int[] states = new int[]{android.R.attr.state_pressed};
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(states, new ColorDrawable(getResources().getColor(R.color.main_background)));
        listDrawable.addState(new int[0], new ColorDrawable(mColor));
        mBtnGoToRecords.setBackground(listDrawable);

        // Fallback icon for an unknown status; it is not tinted because only the switch cases
        // apply the filter.
        Drawable imgDrawable = getResources().getDrawable(R.drawable.icon_complete);
        String title = new String();
        String subtitle = new String();

        // A switch on a String uses equals, so mStatus must be non-null here or a
        // NullPointerException is thrown.
        switch (mStatus) {
            case STATUS_PAID:
                imgDrawable = getResources().getDrawable(R.drawable.icon_complete);
                // mutate gives this drawable its own state, so the color filter does not change
                // other users of the same resource.
                imgDrawable.mutate();
                imgDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
                title = getString(R.string.title_booking_success);
                break;
            case STATUS_UNPAID:
                imgDrawable = getResources().getDrawable(R.drawable.icon_almostcomplete);
                imgDrawable.mutate();
                imgDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
                title = getString(R.string.title_booking_almost_complete);
                // In standby, the UNPAID case shows the "today" subtitle; the PAID case leaves the
                // subtitle empty.
                subtitle = mIsStandBy ? getString(R.string.subtitle_booking_almost_complete_today) : getString(R.string.subtitle_booking_almost_complete);
                break;
        }

        mImgBookingCompleted.setImageDrawable(imgDrawable);

        mTxtTitleBookingCompleted.setText(title);
        mTxtSubtitleBookingCompleted.setText(subtitle);

        // The listener field is set by its initializer when the fragment is constructed, so it is
        // non-null by this point.
        mBtnGoToRecords.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These values are read back in onCreate only when the arguments are missing.
        outState.putString(EXTRA_STATE_STATUS, mStatus);
        outState.putBoolean(EXTRA_STATE_IS_STANDBY, mIsStandBy);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Any click closes the dialog. For the records button, the callback runs before dismiss, so
     * the listener sees the dialog still attached.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_go_to_records:
                    if (mOnBookingCompletedDialogDismissListener != null) {
                        mOnBookingCompletedDialogDismissListener.onDismiss();
                    }
                    break;
            }
            dismiss();
        }
    };

    /**
     * Only kept in memory; a dialog recreated by the system has no listener until this is called
     * again.
     */
    public void setOnBookingCompletedDialogDismissListener(OnBookingCompletedDialogDismissListener onBookingCompletedDialogDismissListener) {
        mOnBookingCompletedDialogDismissListener = onBookingCompletedDialogDismissListener;
    }

}
