/*
 * Shows a dialog asking the user to update the app, with its title and OK button tinted in the
 * theme color stored in the default preferences under "ThemeColor". OK opens this app's store
 * listing through the market scheme, falls back to the store's web page when no app handles that
 * scheme, and then dismisses the dialog. onDismiss finishes the hosting activity on a dismissal
 * while the fragment is still attached, so the dialog offers the update and closes the screen
 * behind it.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.R;

public class RequestApplicationUpdateDialog extends DialogFragment {
    private static final String TAG = RequestApplicationUpdateDialog.class.getSimpleName();

    private TextView mTitleRequestApplicationUpdate;
    private Button mBtnOk;
    private LinearLayout mRequestApplicationUpdateBaseContainer;

    private SharedPreferences mPreference;

    private int mColor;

    public RequestApplicationUpdateDialog() {
        // no-op
    }

    /**
     * Takes no arguments: it sets a dialog style without a title and shows the dialog at once
     * under TAG.
     */
    public static RequestApplicationUpdateDialog newInstance(FragmentManager fm) {
        RequestApplicationUpdateDialog dialog = new RequestApplicationUpdateDialog();

        dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);

        dialog.show(fm, TAG);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreference = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Color.parseColor throws IllegalArgumentException if the stored string is not a color it
        // can read.
        mColor = Color.parseColor(mPreference.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_request_update_application, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRequestApplicationUpdateBaseContainer = view.findViewById(R.id.request_application_update_base_container);
        mTitleRequestApplicationUpdate = view.findViewById(R.id.title_request_application_update);
        mBtnOk = view.findViewById(R.id.btn_ok);

        mTitleRequestApplicationUpdate.setBackgroundColor(mColor);
        mBtnOk.setBackgroundColor(mColor);
        mBtnOk.setOnClickListener(mOnClickListener);
    }

    /**
     * Nothing of its own is saved, since the dialog holds no state that recreation would need.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Set in a field initializer, so the listener exists before onViewCreated attaches it. The
     * switch on the view id handles only btn_ok.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_ok:
                    // The host activity's package name picks which store listing opens.
                    String appPackageName = getActivity().getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        // no store app installed, fall back to the web page
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    // Dismissing here runs onDismiss, which finishes the activity after the store
                    // has been launched.
                    dismiss();
                    break;
            }
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal, including back or a touch outside, finishes the hosting activity, so
        // nothing stays open behind this dialog. The dismissal of a teardown for a configuration
        // change arrives once the fragment is detached, and leaves the new activity open.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
