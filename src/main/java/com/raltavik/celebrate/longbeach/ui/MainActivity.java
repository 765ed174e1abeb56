/*
 * Hosts the app's main screen: it builds the first content fragment, carries a property, a shop
 * list and a cover list, and turns a barcode capture result into a venue sign-in request. Incoming
 * data comes from intent extras on first launch or from saved state on recreation, and
 * onSaveInstanceState writes it back under the state keys. Back presses go first to the fragment
 * in the main container, then to this activity's back stack, and only then to the default
 * handling. Notices use a single Snackbar, and one lazily built progress dialog is shared with
 * network calls.
 */
package com.raltavik.celebrate.longbeach.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.Shop;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.SignInVenueByUserRequest;
import com.raltavik.celebrate.longbeach.objects.responses.SignInVenueByUserResponse;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.BookingCourseContainerFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.BookingVenueContainerFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.GalleryContainerFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.MainFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.ShoppingContainerFragment;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;
import com.raltavik.celebrate.longbeach.utilities.Log;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Pairs a string resource id with a drawable resource id; both are fixed at construction and
     * only read afterwards.
     */
    private class NavigationMenu {
        private int mStringRes;
        private int mDrawableRes;

        public NavigationMenu(int stringRes, int drawableRes) {
            mStringRes = stringRes;
            mDrawableRes = drawableRes;
        }

        public int getStringRes() { return mStringRes; }
        public int getDrawableRes() { return mDrawableRes; }
    }

    /**
     * Keys for saved instance state; they differ from the argument keys below, so onCreate reads
     * each source under its own keys.
     */
    private static final String EXTRA_STATE_PROPERTY = "ExtraProperty";
    private static final String EXTRA_STATE_SHOPS = "ExtraShops";
    private static final String EXTRA_STATE_COVERS = "ExtraCovers";

    private static final String ARGUMENT_KEY_PROPERTY = "ArgumentProperty";
    private static final String ARGUMENT_KEY_SHOPS = "ArgumentShops";
    private static final String ARGUMENT_KEY_COVERS = "ArgumentCovers";

    /**
     * Builds the extras bundle whose keys onCreate reads from getIntent().getExtras() when there
     * is no saved state; the lists are typed as ArrayList so they can be stored as Serializable.
     */
    public static Bundle setArgument(Property property, ArrayList<Shop> shops, ArrayList<String> covers) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_PROPERTY, property);
        args.putSerializable(ARGUMENT_KEY_SHOPS, shops);
        args.putSerializable(ARGUMENT_KEY_COVERS, covers);
        return args;
    }

    private Property mProperty;
    private FragmentManager mFragmentManager;
    /**
     * Created empty in onCreate and only filled afterwards, so getShops and getCovers always
     * return these same list instances.
     */
    private List<Shop> mShops;
    private List<String> mCovers;
    private ProgressDialog mProgressDialog;
    private Snackbar mSnackbar;
    private SharedPreferences mPreferences;
    /**
     * Null until signInVenueByUser assigns it; the callback and the request body both depend on
     * it.
     */
    private Gson mGson;

    /**
     * Reads mObject and mErrorString after super.onCompleted has run, so it acts on whatever the
     * base class left in them for this response.
     */
    private class SignInVenueByUserCallback extends ApiCallback {
        SignInVenueByUserCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);
            // Stays null when there is no body or parsing fails, which sends control to the error
            // branch below.
            SignInVenueByUserResponse response = null;
            if (mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<SignInVenueByUserResponse>() {}.getType());
                } catch (Exception ex) {
                    // Logs the API, the HTTP status code, the request as JSON and the raw body
                    // together, so one log line shows the whole exchange.
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response,
                            mApi,
                            result.getHeaders().code(),
                            mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
                            mObject.toString()));
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            if (response != null && response.success) {
                displayNotice(getString(R.string.message_signin_venue_success));
            } else if (mErrorString.isEmpty()) {
                mErrorString = getString(R.string.error_network_error);
            }

            // Runs after either branch, so a non-empty error string is shown even when the
            // response reported success; it then replaces the success Snackbar.
            if (!mErrorString.isEmpty()) {
                displayNotice(mErrorString);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays false for any other request code, so those results still reach the superclass.
        boolean handled = false;

        // Result of the barcode capture request
        if (requestCode == 9001) {
            handled = true;
            if (resultCode != CommonStatusCodes.SUCCESS) {
                displayNotice(String.format(getString(R.string.barcode_error), CommonStatusCodes.getStatusCodeString(resultCode)));
            } else {
                if (data == null) {
                    displayNotice(getString(R.string.barcode_failure));
                    Log.d(TAG, "No barcode captured, intent data is null");

                    // A SUCCESS result with no intent data shows a notice but is then passed on to
                    // the superclass as unhandled.
                    handled = false;
                } else {
                    // The barcode's displayValue becomes the request's qr field.
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    signInVenueByUser(barcode);
                }
            }
        }

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void signInVenueByUser(Barcode barcode) {
        // mGson is assigned only here, and the callback reads mGson, so it must
        // be set before the request is sent.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mGson = new Gson();

        SignInVenueByUserRequest request = new SignInVenueByUserRequest();
        // Missing preferences become empty strings; the request is still sent with those values.
        request.username = mPreferences.getString("Username", new String());
        request.token = mPreferences.getString("Token", new String());
        request.language_id = mPreferences.getString("DisplayLanguage", new String());
        request.from = "android";
        request.qr = barcode.displayValue;

        SignInVenueByUserCallback callback = new SignInVenueByUserCallback(this,
                Api.getApi(Api.SIGN_IN_VENUE_BY_USER),
                request);

        // getProgressDialog shows the dialog as a side effect while returning it; the request is
        // serialized with mGson and the callback receives the response with its headers.
        Ion.with(this)
        .load(Api.getApi(Api.SIGN_IN_VENUE_BY_USER))
                .progressDialog(getProgressDialog()).setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
        .asJsonObject().withResponse().setCallback(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup Crashlytics
        // debuggable(false) keeps Crashlytics in non-debug mode whatever the build type is.
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics())
                .debuggable(false)
                .build());

        setContentView(R.layout.activity_main);

        // The lists exist before any restore, so a null entry (addAll(null) throws
        // NullPointerException) or a wrong type is logged and leaves the list empty rather than
        // null.
        mFragmentManager = getSupportFragmentManager();
        mShops = new ArrayList<>();
        mCovers = new ArrayList<>();

        // First launch reads intent extras; recreation reads the saved-state keys instead, and the
        // extras are ignored.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            if (args != null) {
                mProperty = (Property) args.getSerializable(ARGUMENT_KEY_PROPERTY);

                try {
                    mShops.addAll((ArrayList<Shop>) args.getSerializable(ARGUMENT_KEY_SHOPS));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                try {
                    mCovers.addAll((ArrayList<String>) args.getSerializable(ARGUMENT_KEY_COVERS));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        } else {
            mProperty = (Property) savedInstanceState.getSerializable(EXTRA_STATE_PROPERTY);

            try {
                mShops.addAll((ArrayList<Shop>) savedInstanceState.getSerializable(EXTRA_STATE_SHOPS));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            try {
                mCovers.addAll((ArrayList<String>) savedInstanceState.getSerializable(EXTRA_STATE_COVERS));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onPostCreate follows onRestoreInstanceState, so mProperty has already been restored when
        // it is passed here; the call runs on every creation, including recreation.
        MainFragment.newInstance(mFragmentManager, R.id.main_activity_container, false, mProperty);
    }

    @Override
    public void onBackPressed() {
        try {
            // Flushes queued transactions so the fragment lookup and back stack count below see
            // the current state.
            mFragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        boolean handled = false;

        try {
            int selfBackStack = mFragmentManager.getBackStackEntryCount();
            Log.d(TAG, "onBackPressed, selfBackStack: " + selfBackStack);

            // Only the fragment in the main container is asked; if its onBackPressed returns true,
            // the back stack and default handling are skipped.
            Fragment fragment = mFragmentManager.findFragmentById(R.id.main_activity_container);
            if (fragment != null) {
                if (fragment instanceof MainFragment) {
                    handled = ((MainFragment) fragment).onBackPressed();
                }

                if (fragment instanceof BookingVenueContainerFragment) {
                    handled = ((BookingVenueContainerFragment) fragment).onBackPressed();
                }

                if (fragment instanceof BookingCourseContainerFragment) {
                    handled = ((BookingCourseContainerFragment) fragment).onBackPressed();
                }

                if (fragment instanceof GalleryContainerFragment) {
                    handled = ((GalleryContainerFragment) fragment).onBackPressed();
                }

                if (fragment instanceof ShoppingContainerFragment) {
                    handled = ((ShoppingContainerFragment) fragment).onBackPressed();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            // Fallback when the fragment did not consume the press: with two entries, for example,
            // one is popped and the activity stays open.
            if (!handled && mFragmentManager.getBackStackEntryCount() > 0) {
                mFragmentManager.popBackStack();
                handled = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Only when neither the fragment nor the back stack consumed the press does the default
        // behaviour run.
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(EXTRA_STATE_PROPERTY, mProperty);
        // The casts hold because onCreate assigns these fields as ArrayList instances and never
        // replaces them.
        outState.putSerializable(EXTRA_STATE_SHOPS, (ArrayList<Shop>) mShops);
        outState.putSerializable(EXTRA_STATE_COVERS, (ArrayList<String>) mCovers);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Only the property is read again here; the lists were already restored in onCreate, and
        // adding them again would duplicate their entries.
        if (savedInstanceState != null) {
            mProperty = (Property) savedInstanceState.getSerializable(EXTRA_STATE_PROPERTY);
        }
    }

    public void displayNotice(String message) {
        // Dismisses any visible notice so that only one Snackbar is on screen, anchored to the
        // main container.
        if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }

        mSnackbar = Snackbar.make(findViewById(R.id.main_activity_container), message, Snackbar.LENGTH_LONG);
        mSnackbar.show();
    }

    public Property getProperty() { return mProperty; }

    /**
     * Builds the dialog once and reuses it; each call shows it, and setCancelable(false) means
     * only dismissProgressDialog or other code can close it.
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

    public void dismissProgressDialog() {
        // Safe to call when no dialog was ever built or it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // In the three listed modes, the toolbar title becomes the mode's enum name before it is
        // installed; other modes keep the toolbar's own title.
        switch (DefaultValues.MODE) {
            case CELEBRATE_UAT:
            case DEVELOPMENT:
            case LB_UAT: {
                if (toolbar != null) {
                    toolbar.setTitle(DefaultValues.MODE.name());
                }
                break;
            }
        }

        super.setSupportActionBar(toolbar);
    }

    /**
     * Both getters return the live lists, so changes made by callers are saved in
     * onSaveInstanceState.
     */
    public List<Shop> getShops() { return mShops; }
    public List<String> getCovers() { return mCovers; }
}
