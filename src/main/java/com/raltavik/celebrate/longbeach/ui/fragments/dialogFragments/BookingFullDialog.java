/*
 * Shows a full-screen, title-less notice that booking is full and takes no arguments. onCreate
 * reads the theme color from the default shared preferences. onViewCreated uses that color to tint
 * the message text, the icon and the close button, whose pressed image uses the main background
 * color instead. Only the close button dismisses the dialog.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.R;

public class BookingFullDialog extends DialogFragment {
    private static final String TAG = BookingFullDialog.class.getSimpleName();

    /**
     * ARGB theme color set in onCreate and used for all tints in onViewCreated.
     */
    private int mColor;

    private SharedPreferences mPreferences;

    /**
     * Shows the dialog immediately under the class-name tag; no arguments are stored.
     */
    public static BookingFullDialog newInstance(FragmentManager fragmentManager) {
        BookingFullDialog bookingFullDialog = new BookingFullDialog();
        bookingFullDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        bookingFullDialog.show(fragmentManager, TAG);
        return bookingFullDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Parsed again on every creation, so nothing needs saving; a malformed stored value makes
        // Color.parseColor throw IllegalArgumentException.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_booking_full, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imgBookingFull = (ImageView) view.findViewById(R.id.img_booking_full);
        TextView txtBookingFull = (TextView) view.findViewById(R.id.txt_booking_full);
        ImageButton imgBtnClose = (ImageButton) view.findViewById(R.id.btn_close);

        txtBookingFull.setTextColor(mColor);

        Drawable imgDrawable = getResources().getDrawable(R.drawable.icon_fullbooking);

        // The tint is skipped when the resource lookup gives null; the image view then gets null.
        if (imgDrawable != null) {
            imgDrawable.mutate();
            imgDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        imgBookingFull.setImageDrawable(imgDrawable);

        // Loaded twice and mutated separately, so the normal tint and the pressed tint are kept on
        // independent drawable states instead of one overwriting the other.
        Drawable normalDrawable = getResources().getDrawable(R.drawable.btn_cross);
        Drawable pressedDrawable = getResources().getDrawable(R.drawable.btn_cross);

        if (normalDrawable != null) {
            normalDrawable.mutate();
            normalDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        if (pressedDrawable != null) {
            pressedDrawable.mutate();
            pressedDrawable.setColorFilter(getResources().getColor(R.color.main_background), PorterDuff.Mode.SRC_ATOP);
        }

        // The pressed entry must precede the empty catch-all state, or it would never be selected.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[0], normalDrawable);

        imgBtnClose.setImageDrawable(stateListDrawable);
        imgBtnClose.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, because the color is re-derived from preferences in onCreate.
        super.onSaveInstanceState(outState);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks from any other view id are ignored and leave the dialog open.
            switch (v.getId()) {
                case R.id.btn_close:
                    dismiss();
                    break;
            }
        }
    };
}
