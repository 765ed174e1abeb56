/*
 * Full-screen completion dialog tinted with the user's theme colour: the title text, the
 * completion icon and the button background all use the "ThemeColor" preference value parsed in
 * onCreate. newInstance sets the full-screen style and shows it at once. A tap on the button first
 * calls the optional dismiss listener and then dismisses the dialog. A status string is kept
 * across recreation through saved state.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments;

import android.app.Dialog;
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

public class PayCompletedDialog extends DialogFragment {

    private static final String TAG = PayCompletedDialog.class.getSimpleName();

    /* Argument 영역 */
    private static final String ARGUMENT_KEY_STATUS = "ArgumentStatus";

    /* SavedState 영역 */
    private static final String EXTRA_STATE_STATUS = "ExtraCourse";

    /* Data 영역 */
    private String mStatus;
    /**
     * Parsed once in onCreate from preferences, with the default_theme_color resource as fallback,
     * and used for all the tinting in onViewCreated.
     */
    private int mColor;

    private SharedPreferences mPreferences;

    private ImageView mImgBookingCompleted;
    private TextView mTxtTitleBookingCompleted;
    private Button mBtnGoToRecords;

    private OnPayCompletedDialogDismissListener mOnPayCompletedDialogDismissListener;

    public static PayCompletedDialog newInstance(FragmentManager pFragmentManager) {

        PayCompletedDialog payCompletedDialog = new PayCompletedDialog();
        payCompletedDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        // No arguments are set here; the listener has to be set on the returned instance before
        // the user taps the button.
        payCompletedDialog.show(pFragmentManager, TAG);

        return payCompletedDialog;
    }

    public PayCompletedDialog() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {

            Bundle args = getArguments();

            if (args != null) {
                // When the key is missing the status becomes an empty string instead of null.
                mStatus = args.getString(ARGUMENT_KEY_STATUS, new String());
            }

        } else {
            mStatus = savedInstanceState.getString(EXTRA_STATE_STATUS, new String());
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Color.parseColor throws IllegalArgumentException if the stored string is not a colour it
        // can parse.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_pay_completed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mImgBookingCompleted = (ImageView) view.findViewById(R.id.img_booking_completed);
        mTxtTitleBookingCompleted = (TextView) view.findViewById(R.id.txt_title_booking_completed);
        mBtnGoToRecords = (Button) view.findViewById(R.id.btn_go_to_records);

        /* ColorFilter 적용하기 */
        mTxtTitleBookingCompleted.setTextColor(mColor);

        // StateListDrawable uses the first state set that matches, so the pressed state comes
        // first; the empty set matches every state, so placed last it acts as the default
        // theme-coloured background.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.main_background)));
        states.addState(new int[]{},
                new ColorDrawable(mColor));

        mBtnGoToRecords.setBackground(states);

        Drawable completedImg = getResources().getDrawable(R.drawable.icon_almostcomplete);
        // Mutating gives this drawable its own state, so the colour filter does not tint other
        // uses of the same resource.
        completedImg.mutate();
        // SRC_ATOP paints the theme colour only over the icon's opaque pixels, so the icon keeps
        // its shape.
        completedImg.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        mImgBookingCompleted.setImageDrawable(completedImg);

        mBtnGoToRecords.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Written under the key that onCreate reads back when it is recreated.
        outState.putString(EXTRA_STATE_STATUS, mStatus);
    }

    public void setOnPayCompletedDialogDismissListener(OnPayCompletedDialogDismissListener pOnPayCompletedDialogDismissListener) {
        mOnPayCompletedDialogDismissListener = pOnPayCompletedDialogDismissListener;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.btn_go_to_records:
                    break;

                default:
                    break;
            }

            // The listener is called before dismiss(), while the dialog is still attached.
            if (mOnPayCompletedDialogDismissListener != null) {
                mOnPayCompletedDialogDismissListener.onDismiss();
            }

            dismiss();
        }
    };

    /**
     * Called only from the button's click handler, not when the dialog is closed in any other way.
     */
    public interface OnPayCompletedDialogDismissListener {

        void onDismiss();
    }
}
