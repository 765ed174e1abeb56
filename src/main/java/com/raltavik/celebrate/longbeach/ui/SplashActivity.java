/*
 * Shows a splash screen that, once online, fetches remote config, compares the installed version
 * code with a required minimum, and then either asks for an update or runs a fixed timer alongside
 * a property load. With auto-login on and both stored credentials present, it logs in first, saves
 * the session and feature flags, sends the push token when one exists, and loads the user's
 * property for the main screen. Otherwise, or when login fails, it loads the saved property for
 * the login screen. Property loads fill the shared shop and cover lists and mProperty, which the
 * navigation methods pass on as extras. The mIsReadyToLogin flag joins the two async paths:
 * whichever of the timer and the property callback finishes first only sets it, and the second one
 * navigates.
 */
package com.raltavik.celebrate.longbeach.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.raltavik.celebrate.longbeach.CelebrateApplication;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.Shop;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetPropertyBasicRequest;
import com.raltavik.celebrate.longbeach.objects.requests.LoginRequest;
import com.raltavik.celebrate.longbeach.objects.requests.SetPushTokenRequest;
import com.raltavik.celebrate.longbeach.objects.responses.ApiResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetPropertySettingResponse;
import com.raltavik.celebrate.longbeach.objects.responses.LoginResponse;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.RequestApplicationUpdateDialog;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;
import com.raltavik.celebrate.longbeach.utilities.Log;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    private final static String TAG = SplashActivity.class.getSimpleName();

    /**
     * Minimum time the splash stays up; navigation waits for both this timer and the property load
     * to finish.
     */
    private final static int SPLASH_MILLIS = 3000; // 3 seconds.

    /**
     * Built with no Looper argument while the activity is created, so posted runnables run on the
     * main thread and can touch views.
     */
    private final Handler mHandler = new Handler();

    private TextView mFullscreenContent;
    private RelativeLayout mContentContainer;

    private SharedPreferences mPreferences;
    private Gson mGson;

    private ConnectivityManager mConnectivityManager;

    private Snackbar mSnackbar;

    /**
     * Shops and covers are filled by GetPropertySettingCallback and later cast to ArrayList in
     * goToMainActivity, so they must stay ArrayList instances.
     */
    private List<Shop> mShops;
    private List<String> mCovers;
    /**
     * Stays null until a property load succeeds; both navigation methods show an error snackbar
     * instead of leaving while it is null.
     */
    private Property mProperty;

    /**
     * Starts false; the first of the timer and the property callback sets it, and whichever
     * arrives second sees true and navigates.
     */
    private boolean mIsReadyToLogin = false;
    /**
     * Read only by the timer; set to MainActivity before auto-login and reset to LoginActivity
     * when login fails, so a late timer goes to the matching screen.
     */
    private Direction mDirection = Direction.LoginActivity;

    private enum Direction {
        LoginActivity,
        MainActivity,
    }

    /**
     * Assigned in onResume only when online, which is also the only time the listener below is
     * attached, so the listener never sees it unset.
     */
    private FirebaseRemoteConfig mRemoteConfig;

    /**
     * Runs when the remote config fetch finishes and starts the rest of the splash flow.
     */
    private OnCompleteListener<Void> mOnCompleteListener = new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
            if (task.isSuccessful()) {
                // Activation makes the fetched values visible to the getDouble read below.
                mRemoteConfig.activateFetched();

                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
                            PackageManager.GET_ACTIVITIES);
                    // The remote value is truncated to int; with a remote 12.0, installed version
                    // 12 passes, while 11 shows the update dialog and starts neither the timer nor
                    // a load.
                    if (pInfo.versionCode >= (int) mRemoteConfig.getDouble("android_version_code")) {
                        // The timer is posted before login or the property load starts, so both
                        // run concurrently and either may finish first.
                        delayedAction(SPLASH_MILLIS);
                        try {
                            // AutoLogin counts as on when never set; credentials are read only
                            // when it is on.
                            boolean autoLogin = mPreferences.getBoolean("AutoLogin", true);
                            String username = new String();
                            String password = new String();
                            boolean allowAutoLogin = false;
                            if (autoLogin) {
                                username = mPreferences.getString("Username", new String());
                                password = mPreferences.getString("Password", new String());
                                // Both values must be non-empty; for example a stored username
                                // with an empty password falls through to the login-screen path.
                                allowAutoLogin = !username.isEmpty() && !password.isEmpty();
                            }
                            if (allowAutoLogin) {
                                // Set before the request so the timer, if it fires second, opens
                                // the main screen; LoginCallback switches it back on failure.
                                mDirection = Direction.MainActivity;
                                login(username, password);
                            } else {
                                // Uses the stored property id, or 74 when none is stored.
                                int propertyId = mPreferences.getInt("PropertyId", 74);
                                loadProperty(propertyId, new OnPropertyLoadedListener() {
                                    @Override
                                    public void onPropertyLoaded(int propertyId, Property property) {
                                        // A failed load saves nothing, but the flag below still
                                        // advances, so the second arrival reaches
                                        // goToLoginActivity, which then shows the error snackbar.
                                        if (property != null) {
                                            mProperty = property;
                                            mProperty.property_id = propertyId;

                                            // Persisting the id means a later launch loads the
                                            // same property; the theme color is written only when
                                            // the server sent one.
                                            SharedPreferences.Editor editor = mPreferences.edit();
                                            editor.putInt("PropertyId", propertyId);

                                            if (mProperty.theme_color != null)
                                                editor.putString("ThemeColor", mProperty.theme_color);

                                            editor.apply();
                                        }

                                        // If the timer has not fired yet, only mark readiness and
                                        // let the timer navigate; otherwise the timer already
                                        // fired and this callback navigates now.
                                        if (!mIsReadyToLogin) {
                                            mIsReadyToLogin = true;
                                        } else {
                                            goToLoginActivity();
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            // Failures while reading preferences or starting requests are only
                            // logged; the timer posted above still runs.
                            Log.e(TAG, ex.getMessage(), ex);
                        }
                    } else {
                        // Shown when the installed version code is below the remote minimum; no
                        // timer is posted, so the splash stays behind the dialog.
                        RequestApplicationUpdateDialog.newInstance(getSupportFragmentManager());
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            } else {
                // A failed fetch leaves the user on the splash with an indefinite network error;
                // the next onResume fetches again.
                mSnackbar = Snackbar.make(mContentContainer, R.string.error_network_error, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before any layout or network work so failures in the rest of
        // startup are captured.
        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(false)
                .build());

        setContentView(R.layout.activity_splash);

        mFullscreenContent = (TextView) findViewById(R.id.fullscreen_content);

        StringBuilder text = new StringBuilder(getString(R.string.title_activity_splash));
        // The three non-production modes fall through to the same branch and show the mode name on
        // a second line; any other mode shows the title alone.
        switch (DefaultValues.MODE) {
            case DEVELOPMENT:
            case CELEBRATE_UAT:
            case LB_UAT:
                text.append("\n");
                text.append(DefaultValues.MODE.toString());
                break;
            default:
                break;
        }
        mFullscreenContent.setText(text.toString());

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mGson = new Gson();

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);


        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Only prompts the user to fix Google Play services; the rest of onCreate continues
        // whatever the status is.
        if (status != ConnectionResult.SUCCESS) {
            googleApiAvailability.makeGooglePlayServicesAvailable(this);
        }

        mContentContainer = (RelativeLayout) findViewById(R.id.content_container);

        // Created empty so goToMainActivity always has lists to pass, even when a response carries
        // no shops or covers.
        mShops = new ArrayList<>();
        mCovers = new ArrayList<>();
    }

    /**
     * Counts as online only when there is an active network and it is connected;
     * getActiveNetworkInfo returns null when there is no default network.
     */
    private boolean isOnline() {
        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so coming back to the activity fetches again; offline shows an
        // indefinite error and starts neither the fetch nor the timer.
        if (isOnline()) {
            mRemoteConfig = FirebaseRemoteConfig.getInstance();

            mRemoteConfig.fetch().addOnCompleteListener(mOnCompleteListener);
        } else {
            mSnackbar = Snackbar.make(mContentContainer, R.string.error_network_error, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // the next resume fetches again and posts a new timer
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts the property request as JSON and hands the outcome to listener through
     * GetPropertySettingCallback, with a null property on any failure.
     */
    private void loadProperty(final int propertyId, final OnPropertyLoadedListener listener) {
        // Display language falls back to "en" when none is stored.
        final String lang_id = mPreferences.getString("DisplayLanguage", "en");

        final GetPropertyBasicRequest request = new GetPropertyBasicRequest();
        request.property_id = propertyId;
        request.language_id = lang_id;
        request.from = "android";

        // The callback receives the same URL and request so its error log can show what was sent.
        GetPropertySettingCallback callback = new GetPropertySettingCallback(this, Api.getApi(Api.GET_PROPERTY_BASIC),
                request, propertyId, listener);

        // withResponse makes the callback receive the HTTP headers, whose status code goes into
        // the parse-failure log.
        Ion.with(this)
                .load(Api.getApi(Api.GET_PROPERTY_BASIC))
                .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                .asJsonObject()
                .withResponse()
                .setCallback(callback);
    }

    /**
     * Parses the property response, refreshes the shared shop and cover lists, reports errors in a
     * snackbar and always calls the listener, relying on the inherited mObject and mErrorString
     * read after super.onCompleted.
     */
    private class GetPropertySettingCallback extends ApiCallback {

        private int mPropertyId;
        private OnPropertyLoadedListener mListener;

        GetPropertySettingCallback(Context context, String apiName, ApiRequest request,
                                   int propertyId, OnPropertyLoadedListener listener) {
            super(context, apiName, request);

            mPropertyId = propertyId;
            mListener = listener;
        }

        @Override
        public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
            super.onCompleted(e, result);

            GetPropertySettingResponse response = null;
            // A null body leaves response null, which the check below treats as a failure.
            if (mObject != null) {
                try {
                    Type responseType = new TypeToken<GetPropertySettingResponse>() {
                    }.getType();
                    response = mGson.fromJson(mObject, responseType);
                } catch (Exception ex) {
                    // A body that does not parse is logged with the API name, HTTP code, request
                    // and body, and response stays null.
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response,
                            mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
                            mObject.toString()));
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            Property property = null;
            // Success needs all of: a parsed response, its success flag, data and data.property;
            // shops and covers are optional.
            if (response != null && response.success && response.data != null && response.data.property != null) {
                property = response.data.property;

                if (response.data.shops != null) {
                    // Clearing before addAll replaces the old contents, so a second load after a
                    // resume does not duplicate entries.
                    if (mShops == null)
                        mShops = new ArrayList<>();

                    mShops.clear();
                    mShops.addAll(response.data.shops);
                }

                if (response.data.covers != null) {
                    if (mCovers == null)
                        mCovers = new ArrayList<>();

                    mCovers.clear();
                    mCovers.addAll(response.data.covers);
                }
            } else {
                // The generic message is used only when no error text is already set, so a more
                // specific message wins.
                if (mErrorString.isEmpty())
                    mErrorString = getString(R.string.error_property_setting_fail);
            }

            // Any error text replaces a snackbar that is already showing with a long one.
            if (!mErrorString.isEmpty()) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }

                mSnackbar = Snackbar.make(mContentContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }

            // Called on every outcome, so the readiness flag always advances and the race with the
            // timer always completes.
            mListener.onPropertyLoaded(mPropertyId, property);
        }
    }

    private interface OnPropertyLoadedListener {
        void onPropertyLoaded(int propertyId, Property property);
    }

    /**
     * Handles the login response: on success it saves the session and flags, sends the push token
     * and loads the user's property for the main screen; otherwise it loads the stored property
     * for the login screen.
     */
    private class LoginCallback extends ApiCallback {

        String mUsername;
        private String mPassword;
        /**
         * Set when the server's preferred language differs from the stored one and read later
         * inside the push-token callback.
         */
        private boolean mIsLanguageDifference;

        LoginCallback(Context context, String apiName, LoginRequest request, String username, String password) {
            super(context, apiName, request);

            mUsername = username;
            mPassword = password;
        }

        @Override
        public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
            super.onCompleted(e, result);

            LoginResponse response = null;
            if (mObject != null) {
                try {
                    Type responseType = new TypeToken<LoginResponse>() {
                    }.getType();
                    response = mGson.fromJson(mObject, responseType);
                } catch (Exception ex) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response,
                            mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
                            mObject.toString()));
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            boolean loadProperty = false;
            // A login counts as successful only with a parsed response, its success flag, data and
            // a non-null token.
            if (response != null && response.success && response.data != null && response.data.token != null) {
                loadProperty = true;

                mIsLanguageDifference = false;
                // An empty default means any non-null server language counts as different when no
                // language is stored; stored "en" against server "fr" is also different.
                String language = mPreferences.getString("DisplayLanguage", new String());
                if (response.data.preference_language_id != null &&
                        !response.data.preference_language_id.equals(language)) {
                    mIsLanguageDifference = true;
                }

                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("Token", response.data.token);
                // The property id from the login response replaces the stored one.
                editor.putInt("PropertyId", response.data.property_id);

                boolean saveAutoLogin = mPreferences.getBoolean("AutoLogin", true);
                // The password is saved only while AutoLogin is on, which it is by default.
                if (saveAutoLogin)
                    editor.putString("Password", mPassword);

                // Integer flags become booleans: null or 0 gives false and any positive value
                // gives true, for example receive_push 1 gives true.
                editor.putBoolean("Notifications", response.data.receive_push != null && response.data.receive_push > 0);
                editor.putBoolean("BookingReminder", response.data.receive_reminder != null && response.data.receive_reminder > 0);
                editor.putBoolean("CanBook", response.data.can_book != null && response.data.can_book > 0);
                editor.putBoolean("CanPurchase", response.data.can_purchase != null && response.data.can_purchase > 0);
                editor.apply();

                String language_id = response.data.preference_language_id;

                // getToken can return null; then no push-token request is sent, and the locale
                // change, which runs only inside that request's callback, does not happen.
                String token = FirebaseInstanceId.getInstance().getToken();
                if (token != null) {
                    SetPushTokenRequest pushTokenRequest = new SetPushTokenRequest();
                    pushTokenRequest.username = mUsername;
                    // The request carries the login session token as token and the Firebase
                    // instance token as push_token.
                    pushTokenRequest.token = response.data.token;
                    pushTokenRequest.push_token = token;

                    try {
                        Ion.with(SplashActivity.this)
                                .load(Api.getApi(Api.SET_PUSH_TOKEN))
                                .setJsonObjectBody(mGson.toJsonTree(pushTokenRequest).getAsJsonObject())
                                .as(new TypeToken<ApiResponse>(){})
                                .setCallback(new FutureCallback<ApiResponse>() {
                                    @Override
                                    public void onCompleted(Exception e, ApiResponse result) {
                                        // A push-token failure is only logged; the locale change
                                        // below still runs when the languages differ.
                                        if (e != null) {
                                            Log.e(TAG, e.getMessage(), e);
                                        }
                                        if (mIsLanguageDifference)
                                            ((CelebrateApplication) getApplication()).changeApplicationLocale(language_id, SplashActivity.this);
                                    }
                                });
                    } catch (Exception ex) {
                        // Only failures while building or starting the request land here and are
                        // logged.
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }

                // Runs right after the push-token request is started, without waiting for it, so
                // the two requests are in flight together.
                loadProperty(response.data.property_id, new OnPropertyLoadedListener() {
                    @Override
                    public void onPropertyLoaded(int propertyId, Property property) {
                        // mProperty is assigned even when null, so a failed load ends in the error
                        // snackbar from goToMainActivity; the property id was already saved above.
                        mProperty = property;
                        if (mProperty != null) {
                            mProperty.property_id = propertyId;

                            if (mProperty.theme_color != null) {
                                SharedPreferences.Editor editor = mPreferences.edit();
                                editor.putString("ThemeColor", mProperty.theme_color);
                                editor.apply();
                            }
                        }

                        // Same handshake as the timer, except the second arrival here always goes
                        // to the main screen.
                        if (!mIsReadyToLogin) {
                            mIsReadyToLogin = true;
                        } else {
                            goToMainActivity();
                        }
                    }
                });
            }

            if (!loadProperty) {
                // Reset so a timer that fires after this load goes to the login screen.
                mDirection = Direction.LoginActivity;
                // Reads the stored property id, which this failure path has not rewritten.
                int propertyId = mPreferences.getInt("PropertyId", 74);
                loadProperty(propertyId, new OnPropertyLoadedListener() {
                    @Override
                    public void onPropertyLoaded(int propertyId, Property property) {
                        if (property != null) {
                            mProperty = property;
                            mProperty.property_id = propertyId;

                            SharedPreferences.Editor editor = mPreferences.edit();
                            editor.putInt("PropertyId", propertyId);

                            if (mProperty.theme_color != null)
                                editor.putString("ThemeColor", mProperty.theme_color);

                            editor.apply();
                        }

                        // Whichever of this callback and the timer arrives second opens the login
                        // screen.
                        if (!mIsReadyToLogin) {
                            mIsReadyToLogin = true;
                        } else {
                            goToLoginActivity();
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts the credentials as JSON; LoginCallback handles the reply and chooses the next screen.
     */
    private void login(String username, String password) {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.username = username;
        loginRequest.password = password;
        loginRequest.from = "android";

        LoginCallback loginCallback = new LoginCallback(this, Api.getApi(Api.LOGIN), loginRequest, username, password);

        Ion.with(this)
                .load(Api.getApi(Api.LOGIN))
                .setJsonObjectBody(mGson.toJsonTree(loginRequest).getAsJsonObject())
                .asJsonObject()
                .withResponse()
                .setCallback(loginCallback);
    }

    private void goToMainActivity() {
        if (mProperty != null) {
            // The casts hold because onCreate assigns ArrayList instances and the property
            // callback only recreates them as ArrayList.
            Bundle bundle = MainActivity.setArgument(mProperty, (ArrayList<Shop>) mShops, (ArrayList<String>) mCovers);
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.putExtras(bundle);
            startActivity(mainActivityIntent);
            // Finishing removes the splash from the back stack, so Back does not return to it.
            finish();
        } else {
            // Without a property the splash stays up and any visible snackbar is replaced by the
            // property error.
            if (mSnackbar != null && mSnackbar.isShown()) {
                mSnackbar.dismiss();
            }

            mSnackbar = Snackbar.make(mContentContainer, R.string.error_property_setting_fail, Snackbar.LENGTH_LONG);
            mSnackbar.show();
        }
    }

    private void goToLoginActivity() {
        if (mProperty != null) {
            // Only the property is passed to the login screen; the shop and cover lists are not.
            Bundle bundle = LoginActivity.setArgument(mProperty);
            Intent loginActivityIntent = new Intent(this, LoginActivity.class);
            loginActivityIntent.putExtras(bundle);
            startActivity(loginActivityIntent);
            finish();
        } else {
            if (mSnackbar != null && mSnackbar.isShown()) {
                mSnackbar.dismiss();
            }

            mSnackbar = Snackbar.make(mContentContainer, R.string.error_property_setting_fail, Snackbar.LENGTH_LONG);
            mSnackbar.show();
        }
    }

    /**
     * Posts a single runnable that runs on the main thread after millis unless onPause clears the
     * handler first.
     */
    private void delayedAction(int millis) {
        // the first of the timer and the property load only marks readiness; the second navigates
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mIsReadyToLogin) {
                    mIsReadyToLogin = true;
                } else {
                    // Reads mDirection only when the timer arrives second, so a change made by
                    // LoginCallback before that point decides the screen.
                    switch (mDirection) {
                        case MainActivity:
                            goToMainActivity();
                            break;
                        case LoginActivity:
                            goToLoginActivity();
                            break;
                        default:
                            break;
                    }
                }
            }
        }, millis);
    }
}
