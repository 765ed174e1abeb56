/*
 * Runs the login screen, which is opened with either a property or an error message in its intent
 * extras. Each resume blanks the stored credentials, ends any previous session with a logout
 * request, and themes the buttons from the property's colour. A login request hands its reply to
 * LoginCallback, which stores the token and account flags and registers the push token. It then
 * either fetches the property settings through reloadProperty, whose callback refills mProperty,
 * mShops and mCovers, or goes straight to checkPasswordUpdated, which leads to goToMainActivity.
 * Every request is sent with Ion and a Gson-built JSON body and shows the shared progress dialog,
 * which each callback dismisses.
 */
package com.raltavik.celebrate.longbeach.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.CelebrateApplication;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.Shop;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetPropertyBasicRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetPropertyInfoRequest;
import com.raltavik.celebrate.longbeach.objects.requests.LoginRequest;
import com.raltavik.celebrate.longbeach.objects.requests.LogoutRequest;
import com.raltavik.celebrate.longbeach.objects.requests.SetPushTokenRequest;
import com.raltavik.celebrate.longbeach.objects.responses.ApiResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetPropertyInfoResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetPropertySettingResponse;
import com.raltavik.celebrate.longbeach.objects.responses.LoginResponse;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.UpdatePasswordDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.PropertyInfoFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.utilities.Utilities;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Intent-extra keys read in onCreate and written by the two setArgument builders, so callers
     * and this screen agree on them.
     */
    private static final String ARGUMENT_KEY_PROPERTY = "ArgumentProperty";
    private static final String ARGUMENT_KEY_ERROR_MESSAGE = "ArgumentError";

    /**
     * Separate key under which only mProperty is kept across recreation; the error message is not
     * saved, so it is shown only on the first start.
     */
    private static final String EXTRA_STATE_PROPERTY = "ExtraProperty";

    private RelativeLayout mBaseContainer;
    private RelativeLayout mContentContainer;
    private ImageView mImgPropertyIcon;

    private EditText mFieldUsername;
    private EditText mFieldPassword;
    private Button mBtnLogin;
    private ImageButton mBtnInfo;

    private Snackbar mSnackbar;
    private ProgressDialog mProgressDialog;

    private Gson mGson;
    private Property mProperty;
    private List<Shop> mShops;
    private List<String> mCovers;
    /**
     * Error message from the intent, shown as a snackbar on every resume while it is non-empty.
     */
    private String mErrorMessage;

    private SharedPreferences mPreferences;

    /**
     * Starts at 0, meaning no forced reset, and is later taken from the login reply; null is
     * treated the same as 0 in checkPasswordUpdated.
     */
    private Integer mIsForceResetPassword = 0;

    /**
     * Links the two fields: Next on the username moves focus to the password, and Done on the
     * password starts login.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (v.getId()) {
                case R.id.field_username:
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_NEXT:
                            mFieldPassword.requestFocus();

                            // Returning true consumes the action, so the keyboard does not also
                            // run its default handling.
                            return true;
                        default:
                            break;
                    }

                    break;
                case R.id.field_password:
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_DONE:
                            login();

                            return true;
                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }

            // Any other field or action returns false, leaving the default editor behaviour in
            // place.
            return false;
        }
    };

    /**
     * Hides the keyboard for the tapped view before acting, so a snackbar or dialog raised by the
     * action is not hidden behind it.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

            switch (v.getId()) {
                case R.id.btn_login:
                    login();

                    break;
                case R.id.btn_login_info:
                    loadPropertyInfo();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds an extras bundle holding only the error message; pairs with the overload below, and
     * onCreate reads whichever key is present.
     */
    public static Bundle setArgument(String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_KEY_ERROR_MESSAGE, errorMessage);

        return bundle;
    }

    /**
     * Builds an extras bundle holding only the property; the property must be Serializable because
     * it travels through putSerializable.
     */
    public static Bundle setArgument(Property property) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENT_KEY_PROPERTY, property);

        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before the layout is inflated, so failures during the rest of
        // creation are also reported.
        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(false)
                .build());

        setContentView(R.layout.activity_login);

        // On a fresh start the values come from the intent; after recreation only the property
        // comes back from the saved state.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mProperty = (Property) extras.getSerializable(ARGUMENT_KEY_PROPERTY);

                // Defaults to an empty string rather than null when the extra is absent, so the
                // later isEmpty check skips the snackbar.
                mErrorMessage = extras.getString(ARGUMENT_KEY_ERROR_MESSAGE, new String());
            }
        } else {
            mProperty = (Property) savedInstanceState.getSerializable(EXTRA_STATE_PROPERTY);
        }

        // Both lists start empty, so the first successful login always goes through
        // reloadProperty, because mShops.isEmpty() holds.
        mShops = new ArrayList<>();
        mCovers = new ArrayList<>();

        mGson = new Gson();

        // Uses the application-wide default preferences, which are also read for the display
        // language, property id and auto-login flag.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Blanks username, token and password on every resume, so returning to this screen always
        // drops the saved session and auto-login password.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("Username", new String());
        editor.putString("Token", new String());
        editor.putString("Password", new String());

        mBaseContainer = (RelativeLayout) findViewById(R.id.base_container);
        mContentContainer = (RelativeLayout) findViewById(R.id.content_container);

        mImgPropertyIcon = (ImageView) findViewById(R.id.img_property_icon);
        mImgPropertyIcon.setImageResource(R.drawable.logo_large);

        mFieldUsername = (EditText) findViewById(R.id.field_username);
        mFieldPassword = (EditText) findViewById(R.id.field_password);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnInfo = (ImageButton) findViewById(R.id.btn_login_info);

        Button btnForgetPassword = (Button) findViewById(R.id.btn_forget_password);

        mBtnLogin.setOnClickListener(mOnClickListener);
        mBtnInfo.setOnClickListener(mOnClickListener);

        // Theming needs a property; without one the buttons keep their layout defaults.
        if (mProperty != null) {
            try {
                // parseColor throws on a malformed value such as an empty string, and a null
                // theme_color also fails here; either case lands in the catch and leaves the
                // default styling.
                int color = Color.parseColor(mProperty.theme_color);

                Drawable drawable = mBtnInfo.getDrawable();
                if (drawable != null) {
                    drawable.mutate()
                            .setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }

                mBtnInfo.setImageDrawable(drawable);

                // The empty array matches every state, and a StateListDrawable uses the first
                // matching entry. The disabled entry must therefore be added first; in the other
                // order a disabled button would also show the theme colour.
                int[][] states = {
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}
                };

                // The login button is grey while disabled, as during any request, and shows the
                // theme colour otherwise.
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(states[0], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
                stateListDrawable.addState(states[1], new ColorDrawable(color));

                mBtnLogin.setBackground(stateListDrawable);

                btnForgetPassword.setTextColor(color);
            } catch (Exception exception) {
                Log.e(TAG, exception.getMessage(), exception);
            }
        }

        mFieldUsername.setOnEditorActionListener(mOnEditorActionListener);
        mFieldPassword.setOnEditorActionListener(mOnEditorActionListener);

        // Shows the error passed in the intent, dismissing any snackbar still visible so two do
        // not stack.
        if (mErrorMessage != null && !mErrorMessage.isEmpty()) {
            if (mContentContainer != null && mContentContainer.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mContentContainer, mErrorMessage, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }

        logout();
        // Applied only now, so that logout() still reads the username and token it ends.
        editor.apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the property is saved; shops, covers and the error message are rebuilt or lost on
        // recreation.
        outState.putSerializable(EXTRA_STATE_PROPERTY, mProperty);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Repeats what onCreate already read from the same bundle; both assign the same value.
        if (savedInstanceState != null) {
            mProperty = (Property) savedInstanceState.getSerializable(EXTRA_STATE_PROPERTY);
        }
    }

    private void logout() {
        // Reads the values stored before this resume's blanking edit is applied.
        final String username = mPreferences.getString("Username", new String());
        final String token = mPreferences.getString("Token", new String());

        // A logout request is sent only when both a username and a token are stored, so a first
        // launch or an already ended session sends nothing.
        if (!username.isEmpty() && !token.isEmpty()) {
            // The login button stays disabled until LogoutCallback re-enables it, so a new login
            // cannot overlap the logout.
            mBtnLogin.setEnabled(false);

            LogoutRequest request = new LogoutRequest();
            request.username = username;
            request.token = token;
            request.from = "android";

            // The callback is given the URL and request, which the parse-failure logging of the
            // other callbacks also uses.
            LogoutCallback logoutCallback = new LogoutCallback(this, Api.getApi(Api.LOGOUT), request);

            // getProgressDialog shows the dialog while the request is being built, and the
            // callback dismisses it.
            Ion.with(this)
                    .load(Api.getApi(Api.LOGOUT))
                    .progressDialog(getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(logoutCallback);
        }
    }

    private void login() {
        // Disabled for the whole attempt. The validation branch re-enables it at once, and
        // LoginCallback re-enables it when the reply arrives.
        mBtnLogin.setEnabled(false);

        final String username = mFieldUsername.getEditableText().toString();
        final String password = mFieldPassword.getEditableText().toString();

        Utilities.hideSoftKeyboard(this, mBtnLogin);
        Utilities.hideSoftKeyboard(this, mBtnInfo);

        // Set when a field is empty; username is checked first, so with both fields empty only the
        // username error appears and the username field gets focus.
        boolean requestFocus = false;
        if (username.isEmpty()) {
            if (mSnackbar != null && mSnackbar.isShown())
                mSnackbar.dismiss();

            // The username snackbar is created here but shown in the shared branch below.
            mSnackbar = Snackbar.make(mContentContainer, R.string.error_username_empty, Snackbar.LENGTH_LONG);

            requestFocus = true;

            mFieldUsername.requestFocus();
        } else if (password.isEmpty()) {
            if (mSnackbar != null && mSnackbar.isShown())
                mSnackbar.dismiss();

            mSnackbar = Snackbar.make(mContentContainer, R.string.error_password_empty, Snackbar.LENGTH_LONG);
            mSnackbar.show();

            requestFocus = true;

            mFieldPassword.requestFocus();
        }

        // Validation failed: show the message and re-enable the button without sending anything.
        if (requestFocus) {
            if (mSnackbar != null) {
                mSnackbar.show();

                mBtnLogin.setEnabled(true);
            }
        } else {
            LoginRequest request = new LoginRequest();
            request.username = username;
            request.password = password;
            request.from = "android";

            // The raw username and password are handed to the callback, which stores them only
            // after a successful reply.
            LoginCallback loginCallback = new LoginCallback(this, Api.getApi(Api.LOGIN), request, username, password);

            Ion.with(this)
                    .load(Api.getApi(Api.LOGIN))
                    .progressDialog(getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(loginCallback);
        }
    }

    private void loadPropertyInfo() {
        // Falls back to an empty language id, unlike reloadProperty, which falls back to "en".
        String languageId = mPreferences.getString("DisplayLanguage", new String());

        GetPropertyInfoRequest getPropertyInfoRequest = new GetPropertyInfoRequest();
        getPropertyInfoRequest.language_id = languageId;
        // Asks for the about-us text, which GetPropertyInfoCallback shows in an overlay fragment.
        getPropertyInfoRequest.type = "about_us";

        GetPropertyInfoCallback getPropertyInfoCallback = new GetPropertyInfoCallback(this, Api.getApi(Api.GET_PROPERTY_INFO), getPropertyInfoRequest);

        Ion.with(this)
                .load(Api.getApi(Api.GET_PROPERTY_INFO))
                .progressDialog(getProgressDialog())
                .setJsonObjectBody(mGson.toJsonTree(getPropertyInfoRequest).getAsJsonObject())
                .asJsonObject()
                .withResponse()
                .setCallback(getPropertyInfoCallback);
    }

    private void checkPasswordUpdated() {
        // With a forced reset the main screen is reached only after the password dialog reports an
        // update; otherwise the user goes straight there.
        if (mIsForceResetPassword != null && mIsForceResetPassword == 1) {
            UpdatePasswordDialog.OnUpdatePasswordDialogDismissListener listener = new UpdatePasswordDialog.OnUpdatePasswordDialogDismissListener() {
                @Override
                public void onUpdatePasswordDialogDismiss(boolean isUpdated) {
                    if (isUpdated) {
                        goToMainActivity();
                    } else {
                        if (mSnackbar != null && mSnackbar.isShown())
                            mSnackbar.dismiss();

                        mSnackbar = Snackbar.make(mContentContainer, R.string.error_cannot_update_password, Snackbar.LENGTH_LONG);
                        mSnackbar.show();

                        // A dismissal without an update shows the error and opens the dialog
                        // again, so the only way forward is a successful update.
                        checkPasswordUpdated();
                    }
                }
            };

            // The listener is attached after newInstance returns, so the dialog's dismiss callback
            // reaches this screen.
            UpdatePasswordDialog.newInstance(getSupportFragmentManager()).setOnUpdatePasswordDialogDismissListener(listener);
        } else {
            goToMainActivity();
        }
    }

    private void goToMainActivity() {
        // The main screen needs a property; without one, for example when reloading the settings
        // failed to set it, only a network error is shown.
        if (mProperty != null) {
            // The casts hold because both lists are always ArrayLists, created in onCreate or in
            // GetPropertySettingCallback.
            Bundle bundle = MainActivity.setArgument(mProperty, (ArrayList<Shop>) mShops, (ArrayList<String>) mCovers);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(bundle);

            startActivity(intent);

            // Finishes this screen so that Back from the main screen does not return to login.
            finish();
        } else {
            if (mContentContainer != null && mContentContainer.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                mSnackbar = Snackbar.make(mContentContainer, getString(R.string.error_network_error), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    private void reloadProperty(int propertyId) {
        try {
            // Defaults to "en" when no display language has been chosen yet.
            String languageId = mPreferences.getString("DisplayLanguage", "en");

            GetPropertyBasicRequest request = new GetPropertyBasicRequest();
            request.property_id = propertyId;
            request.language_id = languageId;
            request.from = "android";

            GetPropertySettingCallback getPropertySettingCallback = new GetPropertySettingCallback(this, Api.getApi(Api.GET_PROPERTY_BASIC), request, propertyId);

            Ion.with(this)
                    .load(Api.getApi(Api.GET_PROPERTY_BASIC))
                    .progressDialog(getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(getPropertySettingCallback);
        } catch (Exception exception) {
            Log.e(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Created once and reused by every request; each call shows it again before it is handed to
     * Ion, and it cannot be cancelled by the user.
     */
    public ProgressDialog getProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.dialog_wait));
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.show();

        return mProgressDialog;
    }

    /**
     * Guarded so that a callback firing after the dialog was already closed, or before it was
     * created, does nothing.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Re-enables the login button that logout() disabled, whatever the logout reply was.
     */
    private class LogoutCallback extends ApiCallback {
        public LogoutCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            dismissProgressDialog();
            mBtnLogin.setEnabled(true);
        }
    }

    /**
     * Handles the login reply in order: parse, first-login notice, storing session data and flags,
     * push-token registration, property loading, and error display.
     */
    private class LoginCallback extends ApiCallback {
        private String mUsername;
        private String mPassword;

        /**
         * Set on success when the server's preferred language differs from the stored display
         * language; read later by the push-token callback.
         */
        private boolean mIsLanguageDifference = false;

        LoginCallback(Context context, String api, LoginRequest request, String username, String password) {
            super(context, api, request);

            mUsername = username;
            mPassword = password;

            // Disables the button again, so whoever builds the callback also blocks a second tap
            // until onCompleted runs.
            mBtnLogin.setEnabled(false);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            dismissProgressDialog();

            LoginResponse loginResponse = null;

            // The reply is parsed only when the parsed JSON body held in mObject is present; a
            // parse failure logs the API, HTTP code, request and body, and leaves loginResponse
            // null.
            if (mObject != null) {
                try {
                    Type type = new TypeToken<LoginResponse>() {
                    }.getType();

                    loginResponse = mGson.fromJson(mObject, type);
                } catch (Exception exception) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, exception.getMessage(), exception);
                }
            }

            // A reply without data falls to the error branch, which fills in a generic login
            // failure if no message is set.
            if (loginResponse != null && loginResponse.data != null) {
                // A first login is checked before success: the user is only shown a notice whose
                // button opens a web page in a browser, and no session data is stored.
                if (loginResponse.data.is_first_login != null && loginResponse.data.is_first_login > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(R.string.error_first_login);
                    builder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/login"));
                            startActivity(intent);
                        }
                    });
                    builder.create().show();
                } else if (loginResponse.success) {
                    mIsLanguageDifference = false;

                    // The comparison uses an empty default, so any non-null preferred language
                    // differs from a display language that was never stored.
                    String currentLanguage = mPreferences.getString("DisplayLanguage", new String());
                    if (loginResponse.data.preference_language_id != null && !loginResponse.data.preference_language_id.equals(currentLanguage)) {
                        mIsLanguageDifference = true;
                    }

                    // Stored for checkPasswordUpdated, which runs after the property is ready.
                    mIsForceResetPassword = loginResponse.data.force_reset_password;

                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("Username", mUsername);
                    editor.putString("Token", loginResponse.data.token);

                    // The password is kept only while auto-login is on, which is the default when
                    // the flag is absent.
                    if (mPreferences.getBoolean("AutoLogin", true)) {
                        editor.putString("Password", mPassword);
                    }

                    // The server sends these flags as numbers: null or 0 gives false and any
                    // positive value true, so 1 gives true and 0 gives false.
                    editor.putBoolean("Notifications", loginResponse.data.receive_push != null && loginResponse.data.receive_push > 0);
                    editor.putBoolean("BookingReminder", loginResponse.data.receive_reminder != null && loginResponse.data.receive_reminder > 0);
                    editor.putBoolean("CanBook", loginResponse.data.can_book != null && loginResponse.data.can_book > 0);
                    editor.putBoolean("CanPurchase", loginResponse.data.can_purchase != null && loginResponse.data.can_purchase > 0);

                    // Captured here for the push-token callback, which applies this language after
                    // that request completes.
                    String language = loginResponse.data.preference_language_id;

                    editor.apply();

                    // Registration and the locale change run only when a push token is available
                    // at this moment.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    if (token != null) {
                        SetPushTokenRequest request = new SetPushTokenRequest();
                        request.username = mUsername;
                        request.token = loginResponse.data.token;
                        request.push_token = token;

                        try {
                            TypeToken<ApiResponse> type = new TypeToken<ApiResponse>() {
                            };

                            FutureCallback<ApiResponse> callback = new FutureCallback<ApiResponse>() {
                                @Override
                                public void onCompleted(Exception e, ApiResponse result) {
                                    if (e != null) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }

                                    if (mIsLanguageDifference) {
                                        // No login screen is named to be recreated: its resume would end the session
                                        // just begun. The main screen opens, or is recreated, in the new language.
                                        CelebrateApplication application = (CelebrateApplication) getApplication();
                                        application.changeApplicationLocale(language, null);
                                    }
                                }
                            };

                            // Sent with the application's context: this screen finishes as soon as the main
                            // screen opens, and Ion drops the callback of a finishing activity.
                            Ion.with(getApplicationContext())
                                    .load(Api.getApi(Api.SET_PUSH_TOKEN))
                                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                                    .as(type)
                                    .setCallback(callback);
                        } catch (Exception exception) {
                            Log.e(TAG, exception.getMessage(), exception);
                        }
                    }

                    // The property settings are fetched again when no property is held, no shops
                    // are loaded, or the account's property differs from the stored one. With a
                    // stored id of 74 and a reply id of 75 the settings are reloaded; with
                    // matching ids and loaded data, the screen goes straight to the password
                    // check.
                    if (mProperty == null || mShops.isEmpty() || (loginResponse.data.property_id != mPreferences.getInt("PropertyId", 74))) {
                        reloadProperty(loginResponse.data.property_id);
                    } else {
                        checkPasswordUpdated();
                    }
                }
            } else {
                // Keeps any message already in mErrorString and only adds the generic login
                // failure when it is empty.
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_login_fail);
                }
            }

            // Runs on every path, success included, so a non-empty mErrorString is shown even
            // after a successful login.
            if (!mErrorString.isEmpty()) {
                if (mContentContainer != null && mContentContainer.getContext() != null) {
                    if (mSnackbar != null && mSnackbar.isShown())
                        mSnackbar.dismiss();

                    mSnackbar = Snackbar.make(mContentContainer, mErrorString, Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }

            // Re-enabled on every outcome, so the user can retry or log in again.
            mBtnLogin.setEnabled(true);
        }
    }

    /**
     * Shows the about-us info in a fragment over base_container, or a network error when the reply
     * lacks success, data or info.
     */
    private class GetPropertyInfoCallback extends ApiCallback {
        GetPropertyInfoCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            dismissProgressDialog();

            GetPropertyInfoResponse getPropertyInfoResponse = null;

            if (mObject != null) {
                try {
                    Type type = new TypeToken<GetPropertyInfoResponse>() {
                    }.getType();

                    getPropertyInfoResponse = mGson.fromJson(mObject, type);
                } catch (Exception exception) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, exception.getMessage(), exception);
                }
            }

            // All four checks must pass; any missing part falls to the network-error branch.
            if (getPropertyInfoResponse != null && getPropertyInfoResponse.success && getPropertyInfoResponse.data != null && getPropertyInfoResponse.data.info != null) {
                PropertyInfoFragment.newInstance(getSupportFragmentManager(), R.id.base_container, true, getPropertyInfoResponse.data.info);
            } else {
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }

            if (!mErrorString.isEmpty()) {
                if (mContentContainer != null && mContentContainer.getContext() != null) {
                    if (mSnackbar != null && mSnackbar.isShown())
                        mSnackbar.dismiss();

                    mSnackbar = Snackbar.make(mContentContainer, mErrorString, Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }
        }
    }

    /**
     * Handles the settings reply; mPropertyId is the id that was requested, not one read from the
     * reply.
     */
    private class GetPropertySettingCallback extends ApiCallback {
        private int mPropertyId;

        GetPropertySettingCallback(Context context, String api, ApiRequest request, int propertyId) {
            super(context, api, request);

            mPropertyId = propertyId;
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            dismissProgressDialog();

            GetPropertySettingResponse getPropertySettingResponse = null;

            if (mObject != null) {
                try {
                    Type type = new TypeToken<GetPropertySettingResponse>() {
                    }.getType();

                    getPropertySettingResponse = mGson.fromJson(mObject, type);
                } catch (Exception exception) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, exception.getMessage(), exception);
                }
            }

            // On success the reply replaces the held property and refills the shop and cover lists
            // that the main screen receives.
            if (getPropertySettingResponse != null && getPropertySettingResponse.success && getPropertySettingResponse.data != null && getPropertySettingResponse.data.property != null) {
                mProperty = getPropertySettingResponse.data.property;
                // The property id is overwritten with the requested id, so the property always
                // carries the id the login reply gave.
                mProperty.property_id = mPropertyId;

                // Each list is cleared and refilled in place only when the reply includes it; a
                // missing list keeps its earlier contents.
                if (getPropertySettingResponse.data.shops != null) {
                    if (mShops == null) {
                        mShops = new ArrayList<>();
                    }

                    mShops.clear();
                    mShops.addAll(getPropertySettingResponse.data.shops);
                }

                if (getPropertySettingResponse.data.covers != null) {
                    if (mCovers == null) {
                        mCovers = new ArrayList<>();
                    }

                    mCovers.clear();
                    mCovers.addAll(getPropertySettingResponse.data.covers);
                }

                // The saved id is what the next login compares against in LoginCallback, so a
                // matching account can skip this reload.
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putInt("PropertyId", mPropertyId);

                if (mProperty.theme_color != null) {
                    editor.putString("ThemeColor", mProperty.theme_color);
                }

                editor.apply();

                // Continues the login flow only after the property and lists are set, since
                // goToMainActivity needs mProperty.
                checkPasswordUpdated();
            } else {
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_property_setting_fail);
                }
            }

            // As in LoginCallback, a non-empty message is shown even when the success branch has
            // already moved on.
            if (!mErrorString.isEmpty()) {
                    if (mContentContainer != null && mContentContainer.getContext() != null) {
                        if (mSnackbar != null && mSnackbar.isShown())
                            mSnackbar.dismiss();

                        mSnackbar = Snackbar.make(mContentContainer, mErrorString, Snackbar.LENGTH_LONG);
                        mSnackbar.show();
                    }
            }
        }
    }
}
