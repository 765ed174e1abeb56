package com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Venue;

/**
 * Subclass of {@link DialogFragment} displaying a {@link AlertDialog} containing two
 * actions.
 *
 */
public class VenueMoreDialog extends DialogFragment {
    private static final String TAG = VenueMoreDialog.class.getSimpleName();
    private static final String ARGUMENT_KEY_VENUE = "ArgumentVenue";
    private static final String EXTRA_STATE_VENUE = "ExtraVenue";

    private Venue mVenue;
    private OnActionSelectedListener mOnActionSelectedListener;

    /**
     * An anonymous view click handler
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_venue_recent_bookings:
                    if (mOnActionSelectedListener != null) {
                        mOnActionSelectedListener.onActionSelected(Action.RECENT);
                    }
                    break;
                case R.id.action_venue_backups:
                    if (mOnActionSelectedListener != null) {
                        mOnActionSelectedListener.onActionSelected(Action.STANDBY);
                    }

                    break;
                default:
                    break;
            }

            dismiss();
        }
    };

    /**
     * Creates the dialog for the given venue and shows it with the given {@link FragmentManager}.
     */
    public static VenueMoreDialog newInstance(FragmentManager manager, Venue venue) {
        VenueMoreDialog dialog = new VenueMoreDialog();

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_VENUE, venue);

        dialog.setArguments(args);
        dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.show(manager, TAG);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Checking the availability of argument values, in case the Dialog has been called onCreate()
        // state. If the value is unavailable, then it will be checked under onSaveInstanceState()
        // values
        if (args != null) {
            if (args.containsKey(ARGUMENT_KEY_VENUE)) {
                mVenue = (Venue) args.getSerializable(ARGUMENT_KEY_VENUE);
            }
        } else {
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(EXTRA_STATE_VENUE)) {
                    mVenue = (Venue) savedInstanceState.getSerializable(EXTRA_STATE_VENUE);
                }
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new Dialog Builder
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        // Assigning title
        dialogBuilder.setTitle(R.string.menu_venue);

        // Inflate layout
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_venue_more, null, false);

        TextView recentBookings = (TextView) view.findViewById(R.id.action_venue_recent_bookings);
        TextView backups = (TextView) view.findViewById(R.id.action_venue_backups);
        LinearLayout separator = (LinearLayout) view.findViewById(R.id.venue_more_separator);

        recentBookings.setOnClickListener(mOnClickListener);
        backups.setOnClickListener(mOnClickListener);

        // Associate the layout to the Dialog
        dialogBuilder.setView(view);

        // Create a Button in case the user don't want it
        dialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        /*
         * Check whether the Venue allows backups or not. If true, the Backups action and its
         * separator will be shown
         */
        if (mVenue.can_backup != null && mVenue.can_backup >= 1) {
            backups.setEnabled(true);
            backups.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        } else {
            backups.setEnabled(false);
            backups.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }

        return dialogBuilder.create();
    }

    public void setOnActionSelectedListener(OnActionSelectedListener onActionSelectedListener) {
        mOnActionSelectedListener = onActionSelectedListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(EXTRA_STATE_VENUE, mVenue);
    }

    /**
     * Interface listens the user's action in this Dialog
     */
    public interface OnActionSelectedListener {
        /**
         * Callback triggered once the user selected an action.
         *
         * @param action Indicating the action of the users selected
         */
        void onActionSelected(Action action);
    }

    /**
     * Enums representing the user's action
     */
    public enum Action {
        RECENT, STANDBY
    }
}
