/*
 * Account screen that sends taps to record and account sub-screens, fetches one of three policy
 * texts from the server, and starts a barcode scan for booking check-in. onCreate reads the theme
 * color and sets up the preferences and Gson. Both must be in place before onViewCreated,
 * onPrepareOptionsMenu or a policy request use them. A policy tap calls loadPropertyInfo, which
 * posts a JSON request through Ion. GetPropertyInfoCallback then parses the reply and either opens
 * PropertyInfoFragment or shows a Snackbar. Scan results come back through onActivityResult under
 * request code 9001 and are shown as a notice by MainActivity.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetPropertyInfoRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetPropertyInfoResponse;
import com.raltavik.celebrate.longbeach.ui.BarcodeCaptureActivity;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.PropertyInfoFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.BookingRecordsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.OrderRecordsFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.accountFragments.AccountDisplayFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.accountFragments.SettingsFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;

public class AccountFragment extends Fragment {

    /**
     * Used as the fragment tag in newInstance and as the log tag, so the fragment is tagged with
     * its class simple name "AccountFragment".
     */
    private static final String TAG = AccountFragment.class.getSimpleName();
    /**
     * Holds the last Snackbar shown so the next message can dismiss it first; a new error replaces
     * the old one on screen instead of queuing behind it.
     */
    private Snackbar mSnackbar;

    /**
     * Anchor view for the Snackbar; the null checks on it guard error paths that run before
     * onViewCreated has set it.
     */
    private LinearLayout mAccountBaseContainer;
    private LinearLayout mBtnMyAccount;
    private LinearLayout mBtnBookingRecords;
    private LinearLayout mBtnPurchaseRecords;

    private LinearLayout mBtnPolicyAsiaPay;
    private LinearLayout mBtnPolicyRefund;
    private LinearLayout mBtnPolicyBooking;

    private Button mBtnBookingCheckIn;

    private SharedPreferences mPreferences;
    private Gson mGson;
    /**
     * Theme color parsed once in onCreate and used for the check-in button background and the
     * settings icon tint. Color.parseColor throws IllegalArgumentException if the saved ThemeColor
     * string is not a valid color, which would stop onCreate.
     */
    private int mColor;

    /**
     * Kept from onCreateOptionsMenu so onPrepareOptionsMenu can tint it; onPrepareOptionsMenu
     * relies on the menu having been created first.
     */
    private MenuItem mMenuItemSettings;


    /**
     * Replaces whatever is in containerId with a new instance tagged TAG and commits. With
     * addToBackStack true, Back returns to the previous fragment. commit only schedules the
     * change, so the returned fragment may not be attached yet when this returns.
     */
    public static AccountFragment newInstance(FragmentManager fragmentManager, int containerId, boolean addToBackStack) {
        AccountFragment fragment = new AccountFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, TAG);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        return fragment;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays false for request codes other than 9001 and for a successful scan that came back
        // without data, so in those cases the result is also passed to the superclass.
        boolean handled = false;
        // 9001 matches the request code the check-in button passes to startActivityForResult.
        if (requestCode == 9001) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    handled = true;
                    // Reads the Barcode parcelable under the "Barcode" extra key; its displayValue
                    // is both shown and logged.
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    ((MainActivity)getActivity()).displayNotice(barcode.displayValue);
                    Log.d(TAG, "Barcode read: " + barcode.displayValue);
                } else {
                    ((MainActivity)getActivity()).displayNotice(getString(R.string.barcode_failure));
                    Log.d(TAG, "No barcode captured, intent data is null");
                }
            } else {
                // Any non-success code, such as a cancelled scan, is turned into text by
                // CommonStatusCodes.getStatusCodeString and put into the barcode_error format.
                handled = true;
                ((MainActivity)getActivity()).displayNotice(String.format(getString(R.string.barcode_error),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
            }
        }

        if (!handled)
            super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, this fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected are not called.
        setHasOptionsMenu(true);

        // Get preferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Parse color
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));

        mGson = new Gson();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, containers, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every button below is used without a null check, so each of these ids must exist in the
        // fragment_account layout.
        mAccountBaseContainer = view.findViewById(R.id.account_base_container);
        mBtnMyAccount = view.findViewById(R.id.btn_my_account);
        mBtnBookingRecords = view.findViewById(R.id.btn_booking_records);
        mBtnPurchaseRecords = view.findViewById(R.id.btn_purchase_records);

        mBtnPolicyAsiaPay = view.findViewById(R.id.btn_policy_asia_pay);
        mBtnPolicyRefund = view.findViewById(R.id.btn_policy_refund);
        mBtnPolicyBooking = view.findViewById(R.id.btn_policy_booking);

        mBtnBookingCheckIn = view.findViewById(R.id.btn_booking_check_in);

        // Set button backgrounds
        mBtnBookingCheckIn.setBackgroundColor(mColor);

        // Click event listener
        mBtnMyAccount.setOnClickListener(mOnClickListener);
        // One shared listener dispatches on view id, so a new button needs both a
        // setOnClickListener call here and a matching case in mOnClickListener.
        mBtnBookingRecords.setOnClickListener(mOnClickListener);
        mBtnPurchaseRecords.setOnClickListener(mOnClickListener);
        mBtnPolicyAsiaPay.setOnClickListener(mOnClickListener);
        mBtnPolicyRefund.setOnClickListener(mOnClickListener);
        mBtnPolicyBooking.setOnClickListener(mOnClickListener);
        mBtnBookingCheckIn.setOnClickListener(mOnClickListener);
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears items other fragments may have added, so only menu_account's items show while
        // this fragment is active.
        menu.clear();

        // Inflate menu
        menuInflater.inflate(R.menu.menu_account, menu);

        mMenuItemSettings = menu.findItem(R.id.menu_settings);

        super.onCreateOptionsMenu(menu, menuInflater);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Tint the settings icon with the theme color
        Drawable settingsDrawable = mMenuItemSettings.getIcon();

        // getIcon returns null when the item has no icon, and then the tint is skipped. mutate
        // gives this drawable its own state, so the color filter does not leak into other uses of
        // the same icon resource. SRC_ATOP paints the theme color over the icon's opaque pixels
        // only.
        if (settingsDrawable != null) {
            settingsDrawable.mutate();
            settingsDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        mMenuItemSettings.setIcon(settingsDrawable);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the settings screen in the activity's main container with a back-stack entry,
            // and returns true to consume the event.
            case R.id.menu_settings:
                SettingsFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Builds a GetPropertyInfoRequest for the given policy type, which is "asia_pay", "refund" or
     * "booking_policy" from the click listener, in the saved display language. It posts the
     * request as a JSON body to the GET_PROPERTY_INFO endpoint while MainActivity's progress
     * dialog is shown. GetPropertyInfoCallback handles the reply asynchronously.
     */
    private void loadPropertyInfo(String type) {
        try {
            GetPropertyInfoRequest getPropertyInfoRequest = new GetPropertyInfoRequest();
            // When no DisplayLanguage preference has been saved, the language id is sent empty.
            getPropertyInfoRequest.language_id = mPreferences.getString("DisplayLanguage", new String());

            getPropertyInfoRequest.type = type;

            GetPropertyInfoCallback callback = new GetPropertyInfoCallback(getContext(),
                    Api.getApi(Api.GET_PROPERTY_INFO), getPropertyInfoRequest);

            Ion.with(getContext())
                    .load(Api.getApi(Api.GET_PROPERTY_INFO))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(getPropertyInfoRequest).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);

        } catch (Exception e) {
            // Exceptions thrown while building or sending the request are logged and shown in a
            // Snackbar. The Snackbar is skipped if the fragment is detached or its view is not yet
            // created.
            Log.e(TAG, e.getMessage(), e);
            if (isAdded() && mAccountBaseContainer != null && mAccountBaseContainer.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }
                mSnackbar = Snackbar.make(mAccountBaseContainer, e.getMessage(), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }


    /**
     * Dispatches each tap by view id. The account and record buttons push sub-fragments with
     * back-stack entries, the three policy buttons request property info with a type string, and
     * check-in opens BarcodeCaptureActivity.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_my_account:
                    AccountDisplayFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true);
                    break;

                case R.id.btn_booking_records:
                    BookingRecordsFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true);
                    break;

                case R.id.btn_purchase_records:
                    OrderRecordsFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true);
                    break;

                case R.id.btn_policy_asia_pay:
                    loadPropertyInfo("asia_pay");
                    break;

                case R.id.btn_policy_refund:
                    loadPropertyInfo("refund");
                    break;

                case R.id.btn_policy_booking:
                    loadPropertyInfo("booking_policy");
                    break;

                case R.id.btn_booking_check_in:
                    Intent scanIntent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                    // Extras read by BarcodeCaptureActivity: autofocus on, flash off.
                    scanIntent.putExtra("AutoFocus", true);
                    scanIntent.putExtra("UseFlash", false);

                    // Started through the hosting activity with request code 9001, the same code
                    // onActivityResult checks for.
                    getActivity().startActivityForResult(scanIntent, 9001);
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Handles the property-info reply. After the base ApiCallback runs, it parses mObject into
     * GetPropertyInfoResponse and opens PropertyInfoFragment when the response succeeded and
     * carries info. Otherwise it makes sure an error message exists, then shows any non-empty
     * message in a Snackbar.
     */
    private class GetPropertyInfoCallback extends ApiCallback {

        public GetPropertyInfoCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> response) {
            // Must run first: mObject, mErrorString, mApi and mRequest, inherited from
            // ApiCallback, are read only after it returns.
            super.onCompleted(e, response);

            // The reply may arrive after the fragment was detached. getString and getActivity
            // below need it attached, so in that case nothing is shown.
            if (!isAdded()) {
                return;
            }

            GetPropertyInfoResponse getPropertyInfoResponse = null;
            if (mObject != null) {
                try {
                    // A parse failure leaves getPropertyInfoResponse null, which falls through to
                    // the error branch below. The log line records the endpoint, HTTP code,
                    // request JSON and raw reply.
                    getPropertyInfoResponse = mGson.fromJson(mObject, new TypeToken<GetPropertyInfoResponse>(){}.getType());
                } catch (Exception ex) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response,
                            mApi,
                            response.getHeaders().code(),
                            mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
                            mObject.toString()));
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            // All four checks must pass. For example, a reply with success true but data.info null
            // still counts as a failure.
            if (getPropertyInfoResponse != null && getPropertyInfoResponse.success &&
                    getPropertyInfoResponse.data != null && getPropertyInfoResponse.data.info != null) {
                PropertyInfoFragment.newInstance(
                        getActivity().getSupportFragmentManager(),
                        R.id.main_activity_container,
                        true,
                        getPropertyInfoResponse.data.info);
            } else {
                // Keeps any error message already set by the base callback and falls back to the
                // generic network error only when it is empty.
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }

            // Display error if any
            if (!mErrorString.isEmpty() && mAccountBaseContainer != null && mAccountBaseContainer.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }
                mSnackbar = Snackbar.make(mAccountBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

}
