/*
 * Shows a dialog without a title where the user types and confirms a new password, checks the two
 * fields locally, then posts a change-password request to the API through Ion. The Submit button
 * and the keyboard Done action both lead into changePassword. The inner callback parses the JSON
 * reply. On success it stores the new password in preferences and shows a Snackbar, and dismissing
 * that Snackbar closes the dialog. mIsUpdated is shared by the callback and onDismiss, which
 * reports it to an optional listener. onCreate must read the theme color before onViewCreated
 * applies it to the title and buttons.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.ChangePasswordRequest;
import com.raltavik.celebrate.longbeach.objects.responses.ChangePasswordResponse;
import com.raltavik.celebrate.longbeach.utilities.Log;

/**
 * Subclass of {@link DialogFragment} which represents Change Password Dialog.
 */
public class UpdatePasswordDialog extends DialogFragment {
    private static final String TAG = UpdatePasswordDialog.class.getSimpleName();
    private Gson mGson;
    private SharedPreferences mPreference;
    /**
     * Holds the Snackbar last shown by the response callback, so a newer message can dismiss the
     * one still visible before showing itself.
     */
    private Snackbar mSnackbar;
    /**
     * Parsed in onCreate from the "ThemeColor" preference, falling back to the default theme color
     * resource; Color.parseColor throws IllegalArgumentException if the stored string is not a
     * valid color.
     */
    private int mColor;
    /**
     * Becomes true only in the success branch of the response callback and stays false on cancel
     * or failure; onDismiss passes this value to the listener.
     */
    private boolean mIsUpdated = false;

    /**
     * Anchor view for every Snackbar; it is null until onViewCreated runs, which is why each
     * Snackbar call checks it first.
     */
    private LinearLayout mChangePasswordBaseContainer;
    private EditText mFieldPassword;
    private EditText mFieldConfirmPassword;
    private Button mBtnCancel;
    private Button mBtnSubmit;
    private TextView mTitleChangePassword;

    /**
     * Optional; when it is null, dismissal is simply not reported to anyone.
     */
    private OnUpdatePasswordDialogDismissListener mOnUpdatePasswordDialogDismissListener;

    /**
     * A click-listener for all views to prevent co-dependent codes on respective views.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the Cancel and Submit buttons are registered with this listener in
            // onViewCreated, so other ids fall through to the default case.
            switch (v.getId()) {
                case R.id.btn_cancel:
                    dismiss();
                    break;
                case R.id.btn_submit:
                    changePassword();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A {@link android.widget.TextView.OnEditorActionListener} on EditText Views.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Boolean value to indicate whether a listener has been triggered or not
            boolean action = false;

            // Check which views listener has been triggered, this will prevent codependent codes on
            // respective views.
            switch (v.getId()) {
                // The Next action on the first field moves focus to the confirmation field, and
                // returning true consumes the action.
                case R.id.field_password:
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        mFieldConfirmPassword.requestFocus();
                        action = true;
                    }
                    break;
                // The Done action on the confirmation field submits exactly as the Submit button
                // does.
                case R.id.field_confirm_password:
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        changePassword();
                        action = true;
                    }
                    break;
                default:
                    break;
            }

            // Returning false for any other action or view lets the system apply its default
            // handling.
            return action;
        }
    };

    /**
     * Creates the dialog and shows it with the given {@link FragmentManager}.
     */
    public static UpdatePasswordDialog newInstance(FragmentManager manager) {
        UpdatePasswordDialog chagePasswordDialog = new UpdatePasswordDialog();
        // setStyle has to run before the dialog is created, so it is called here before show.
        chagePasswordDialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        chagePasswordDialog.show(manager, TAG);
        return chagePasswordDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set this variable to obtain content of Preferences of the Application
        mPreference = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Initiate Gson library to convert json string
        mGson = new Gson();

        // Retrieve Color from Preference
        mColor = Color.parseColor(mPreference.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment places the returned view into its
        // dialog itself.
        return inflater.inflate(R.layout.dialog_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mChangePasswordBaseContainer = (LinearLayout) view.findViewById(R.id.change_password_base_container);

        mTitleChangePassword = (TextView) view.findViewById(R.id.title_change_password);
        mFieldPassword = (EditText) view.findViewById(R.id.field_password);
        mFieldConfirmPassword = (EditText) view.findViewById(R.id.field_confirm_password);

        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnSubmit = (Button) view.findViewById(R.id.btn_submit);

        // mColor was already set in onCreate, which runs before this method.
        mTitleChangePassword.setBackgroundColor(mColor);
        mBtnCancel.setBackgroundColor(mColor);
        mBtnSubmit.setBackgroundColor(mColor);

        mFieldPassword.setOnEditorActionListener(mOnEditorActionListener);
        mFieldConfirmPassword.setOnEditorActionListener(mOnEditorActionListener);

        mBtnCancel.setOnClickListener(mOnClickListener);
        mBtnSubmit.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, whether from Cancel, from the success Snackbar's callback, or
        // from closing the dialog any other way, so the flag reports whether the change went
        // through.
        if (mOnUpdatePasswordDialogDismissListener != null) {
            mOnUpdatePasswordDialogDismissListener.onUpdatePasswordDialogDismiss(mIsUpdated);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setOnUpdatePasswordDialogDismissListener(OnUpdatePasswordDialogDismissListener onUpdatePasswordDialogDismissListener) {
        mOnUpdatePasswordDialogDismissListener = onUpdatePasswordDialogDismissListener;
    }

    /**
     * Returns the request as JSON without its password and token fields, for logging.
     */
    private String describeRequest(Object request) {
        // Gson turns the request into a JSON tree, and the credential fields are removed from that
        // tree for the log line. For example,
        // {"username":"a","token":"t","password":"p","new_password":"n"} is logged as
        // {"username":"a"} plus any other fields the request has.
        JsonObject json = mGson.toJsonTree(request).getAsJsonObject();
        json.remove("password");
        json.remove("new_password");
        json.remove("token");
        return json.toString();
    }

    /**
     * Method changes the password of the user.
     */
    private void changePassword() {
        String password = mFieldPassword.getText().toString();
        String confirmPassword = mFieldConfirmPassword.getText().toString();
        // An empty string here means no validation error was found.
        String errorString = new String();

        // The checks run in order and keep only the first failure. For example, "abc" with an
        // empty confirmation reports the empty-confirmation message, and the mismatch check is
        // never reached.
        if (password.isEmpty()) {
            errorString = getString(R.string.error_password_empty);
        } else if (confirmPassword.isEmpty()) {
            errorString = getString(R.string.error_confirm_password_empty);
        } else if (!password.contentEquals(confirmPassword)) {
            errorString = getString(R.string.error_confirm_password_not_match);
        }

        // A Snackbar needs a view that is attached, hence the checks on isAdded and on the
        // container and its context.
        if (!errorString.isEmpty() && isAdded() && mChangePasswordBaseContainer != null && mChangePasswordBaseContainer.getContext() != null) {
            Snackbar.make(mChangePasswordBaseContainer, errorString, Snackbar.LENGTH_LONG).show();
        } else {
            // Create Object Request send to API
            ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest();
            // Username, token and current password come from preferences, each defaulting to an
            // empty string; only the new password comes from the field.
            changePasswordRequest.username = mPreference.getString("Username", new String());
            changePasswordRequest.token = mPreference.getString("Token", new String());
            changePasswordRequest.password = mPreference.getString("Password", new String());
            // The callback receives this request so that, on success, it can read new_password
            // back and store it.
            changePasswordRequest.new_password = password;

            // Create Callback trigger
            ChangePasswordCallback callback = new ChangePasswordCallback(getContext(), Api.getApi(Api.CHANGE_PASSWORD), changePasswordRequest);

            // Start Send Request to API
            Ion.with(getActivity()).load(Api.getApi(Api.CHANGE_PASSWORD)).setJsonObjectBody(mGson.toJsonTree(changePasswordRequest).getAsJsonObject()).asJsonObject().withResponse().setCallback(callback);
        }
    }

    /**
     * Interface listens any lifecycle related events in {@link UpdatePasswordDialog}
     */
    public interface OnUpdatePasswordDialogDismissListener {
        /**
         * Method called once this lifecycle event is triggered.
         *
         * @param isUpdated True if an account's password has been changed or False otherwise.
         */
        void onUpdatePasswordDialogDismiss(boolean isUpdated);
    }

    /**
     * Subclass of {@link ApiCallback} to handle result from Change Password Request response
     */
    private class ChangePasswordCallback extends ApiCallback {
        /**
         * Passes the context, the endpoint URL and the request to ApiCallback; the methods below
         * read them as mApi and mRequest.
         */
        public ChangePasswordCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            // Called first, because the mObject and mErrorString fields read below are used only
            // after the base handling has run.
            super.onCompleted(e, result);

            ChangePasswordResponse changePasswordResponse = null;

            if (mObject != null) {
                try {
                    // If parsing fails, the status code and the request with its credentials
                    // stripped by describeRequest are logged. changePasswordResponse stays null,
                    // so the failure branch is taken.
                    changePasswordResponse = mGson.fromJson(mObject, new TypeToken<ChangePasswordResponse>() {
                    }.getType());
                } catch (Exception ex) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), describeRequest(mRequest), mObject.toString()));
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            // Success requires a parsed response whose success flag is true and a view that is
            // still attached to anchor the Snackbar.
            if (changePasswordResponse != null && changePasswordResponse.success && isAdded() && mChangePasswordBaseContainer != null && mChangePasswordBaseContainer.getContext() != null) {
                mIsUpdated = true;
                // Stores the new password so that the next change request sends it as the current
                // password.
                mPreference.edit().putString("Password", ((ChangePasswordRequest) mRequest).new_password).apply();

                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }

                mSnackbar = Snackbar.make(mChangePasswordBaseContainer, getString(R.string.message_success), Snackbar.LENGTH_LONG);
                // mCallback closes the dialog once this Snackbar goes away, so onDismiss then
                // reports true.
                mSnackbar.setCallback(mCallback);
                mSnackbar.show();
            } else {
                // Falls back to a generic network error only when no message was set before, so a
                // more specific message is kept.
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }

            // Check whether the network error is occurred or not. If true, then a warning message
            // will be shown on SnackBar.
            if (!mErrorString.isEmpty() && isAdded() && mChangePasswordBaseContainer != null && mChangePasswordBaseContainer.getContext() != null) {
                // Replaces any visible Snackbar; this error Snackbar has no dismiss callback, so
                // the dialog stays open for another attempt.
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }

                mSnackbar = Snackbar.make(mChangePasswordBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Callback trigger when Snackbar dismissed
     */
    private Snackbar.Callback mCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);
            // Any dismissal of the success Snackbar, whether by timeout or by swipe, closes the
            // dialog.
            dismiss();
        }
    };
}
