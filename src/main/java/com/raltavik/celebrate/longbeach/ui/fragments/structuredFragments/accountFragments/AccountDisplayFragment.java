/*
 * Shows the signed-in member's account details and offers password change and logout. newInstance
 * puts the fragment into a container. onCreate reads the theme colour from the default shared
 * preferences. onViewCreated tints the toolbar and logout button, wires the click handler and then
 * calls loadProfile. loadProfile posts the stored Username, Token and DisplayLanguage as a JSON
 * body through Ion, and GetProfileCallback parses the reply into the text fields or shows an error
 * snackbar. onCreate has to run first, because the view setup and the request read mPreferences,
 * mGson and mColor; mSnackbar is shared so that only one snackbar shows at a time.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.accountFragments;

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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Member;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetProfileRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetProfileResponse;
import com.raltavik.celebrate.longbeach.ui.LoginActivity;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.UpdatePasswordDialog;
import com.raltavik.celebrate.longbeach.utilities.Log;

public class AccountDisplayFragment extends Fragment {

    private static final String TAG = AccountDisplayFragment.class.getSimpleName();

    private Toolbar mToolbarAccountDisplay;
    private LinearLayout mAccountDisplayContainer;
    private LinearLayout mPasswordContainer;
    private EditText mFieldName;
    private EditText mFieldEmail;
    private EditText mFieldPassword;
    private EditText mFieldTel;
    private EditText mFieldAddress;
    private Button mBtnLogout;

    private Snackbar mSnackbar;

    private SharedPreferences mPreferences;
    private Gson mGson;
    private int mColor;

    /**
     * Commits a replace transaction tagged with TAG and returns the new instance; commit only
     * schedules the transaction, so the fragment is not yet attached when this returns.
     */
    public static AccountDisplayFragment newInstance(FragmentManager fragmentManager, int container, boolean addToBackStack) {

        AccountDisplayFragment fragment = new AccountDisplayFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(container, fragment, TAG);

        if (addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mGson = new Gson();
        // Color.parseColor throws on a string it cannot parse, so whatever is stored under
        // ThemeColor, or the default resource, must be a valid colour string.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_display, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAccountDisplayContainer = (LinearLayout) view.findViewById(R.id.account_display_container);
        mToolbarAccountDisplay = (Toolbar) view.findViewById(R.id.toolbar_account_display);
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbarAccountDisplay);
        View.OnClickListener navIconClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        };
        // mutate gives this icon its own drawable state, so the colour filter does not tint other
        // users of the same drawable resource.
        Drawable navigationIcon = getResources().getDrawable(R.drawable.btn_back);
        if (navigationIcon != null) {
            navigationIcon.mutate();
            navigationIcon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        mToolbarAccountDisplay.setTitle(getString(R.string.account_my_account));
        mToolbarAccountDisplay.setNavigationIcon(navigationIcon);
        mToolbarAccountDisplay.setNavigationOnClickListener(navIconClick);
        mPasswordContainer = (LinearLayout) view.findViewById(R.id.password_container);
        mFieldName = (EditText) view.findViewById(R.id.field_name);
        mFieldEmail = (EditText) view.findViewById(R.id.field_email);
        mFieldPassword = (EditText) view.findViewById(R.id.field_password);
        mFieldTel = (EditText) view.findViewById(R.id.field_tel);
        mFieldAddress = (EditText) view.findViewById(R.id.field_address);
        mBtnLogout = (Button) view.findViewById(R.id.btn_logout);
        mBtnLogout.setBackgroundColor(mColor);
        // Both clickable views share one listener, which picks the action from the view id.
        mPasswordContainer.setOnClickListener(mOnClickListener);
        mBtnLogout.setOnClickListener(mOnClickListener);
        // Called last because the callback writes into the text fields bound just above.
        loadProfile();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.password_container:
                    UpdatePasswordDialog.OnUpdatePasswordDialogDismissListener dismissListener = new UpdatePasswordDialog.OnUpdatePasswordDialogDismissListener() {
                        @Override
                        public void onUpdatePasswordDialogDismiss(boolean updated) {

                            // A successful update shows nothing; only a failed or cancelled dialog
                            // produces the error snackbar.
                            if (!updated) {
                                // Any visible snackbar is dismissed before a new one is made, so
                                // messages never stack.
                                if (mSnackbar != null && mSnackbar.isShown()) {
                                    mSnackbar.dismiss();
                                }

                                mSnackbar = Snackbar.make(mAccountDisplayContainer, R.string.error_cannot_update_password, Snackbar.LENGTH_LONG);
                                mSnackbar.show();
                            }
                        }
                    };
                    UpdatePasswordDialog.newInstance(getChildFragmentManager()).setOnUpdatePasswordDialogDismissListener(dismissListener);
                    break;
                case R.id.btn_logout:
                    // Logout opens LoginActivity and finishes the host activity; the stored
                    // Username and Token preferences are not changed here.
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadProfile() {

        GetProfileRequest request = new GetProfileRequest();
        // A missing preference falls back to an empty string, so the request is still sent rather
        // than failing locally.
        request.username = mPreferences.getString("Username", new String());
        request.token = mPreferences.getString("Token", new String());
        request.language_id = mPreferences.getString("DisplayLanguage", new String());

        // The callback receives the same URL and request object, which it later uses as mApi and
        // mRequest when logging a parse failure.
        GetProfileCallback callback = new GetProfileCallback(getContext(), Api.getApi(Api.GET_PROFILE), request);

        // The cast requires the host to be MainActivity, otherwise a ClassCastException is thrown
        // before the request is sent.
        Ion.with(getContext())
                .load(Api.getApi(Api.GET_PROFILE))
                .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                .asJsonObject()
                .withResponse()
                .setCallback(callback);
    }

    /**
     * Reads fields inherited from ApiCallback (mObject, mErrorString, mApi, mRequest) after
     * super.onCompleted has run, and is an inner class so it can update this fragment's views.
     */
    private class GetProfileCallback extends ApiCallback {

        GetProfileCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            // The reply can arrive after the fragment has been detached, and getString or view
            // updates would then fail, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            GetProfileResponse response = null;
            if (mObject != null) {
                try {
                    // If the JSON does not match GetProfileResponse, response stays null and the
                    // code falls through to the error branch below.
                    response = mGson.fromJson(mObject, new TypeToken<GetProfileResponse>(){}.getType());
                } catch (Exception ex) {
                    // the session token is kept out of the log
                    JsonObject loggedRequest = mGson.toJsonTree(mRequest).getAsJsonObject();
                    // toJsonTree builds a separate tree, so removing token here affects only the
                    // logged copy, not mRequest.
                    loggedRequest.remove("token");
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response,
                            mApi, result.getHeaders().code(), loggedRequest.toString(), mObject.toString()));
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            // All four checks must pass; for example, success true with a null data object still
            // takes the error branch.
            if (response != null && response.success && response.data != null && response.data.member != null) {
                Member member = response.data.member;
                mFieldName.setText(getString(R.string.format_member_name, member.given_name, member.surname));
                mFieldEmail.setText(member.email);
                mFieldTel.setText(member.tel);
                // The address is assembled from the member's flat, floor and block name through
                // one format resource.
                mFieldAddress.setText(getString(R.string.format_member_address, member.flat, member.floor, member.block_name));
            } else {
                // An error message already set by the base callback is kept; only when it is empty
                // does the generic network error replace it.
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }

            // The container checks keep the snackbar from being built on a view that is gone.
            if (!mErrorString.isEmpty()) {
                if (mAccountDisplayContainer != null && mAccountDisplayContainer.getContext() != null) {
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.dismiss();
                    }

                    mSnackbar = Snackbar.make(mAccountDisplayContainer, mErrorString, Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }
        }
    }
}
