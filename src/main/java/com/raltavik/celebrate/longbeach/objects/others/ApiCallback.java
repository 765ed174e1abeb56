/*
 * Turns the result of an Ion JSON request into either a parsed body or a user-facing error string.
 * onCompleted first dismisses the MainActivity progress dialog. It then sets a network error for
 * exceptions, null results and non-200 codes, and on a 200 it keeps the body and joins any server
 * error array into the message. A 401 from any endpoint except login or logout opens the login
 * screen and finishes the current activity. Request JSON is logged with password, new_password and
 * token removed, and the results stay in protected fields for subclasses.
 */
package com.raltavik.celebrate.longbeach.objects.others;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.ui.LoginActivity;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.utilities.ApplicationLifecycleHandler;
import com.raltavik.celebrate.longbeach.utilities.Log;

public abstract class ApiCallback implements FutureCallback<Response<JsonObject>> {
    protected String mApi;
    protected ApiRequest mRequest;
    protected String mErrorString;
    protected JsonObject mObject;
    private Context mContext;
    private Gson mGson;
    private boolean mIsDismissProgressDialog = true;

    public ApiCallback(Context context, String api, ApiRequest request) {
        mContext = context;
        mApi = api;
        mRequest = request;
        mGson = new Gson();
        // Starts empty, and after onCompleted it stays empty only for a 200 with no exception
        // whose body has no non-empty error array.
        mErrorString = new String();
    }

    /**
     * Pass false to leave the MainActivity progress dialog open when this callback completes.
     */
    public void setIsDismissProgressDialog(boolean isDismissProgressDialog) {
        mIsDismissProgressDialog = isDismissProgressDialog;
    }

    // Request JSON for logging, without credentials
    private String getLoggableRequest() {
        // Serializes the request with Gson and then drops the credential keys; remove does nothing
        // when a key is absent.
        JsonObject request = mGson.toJsonTree(mRequest).getAsJsonObject();
        request.remove("password");
        request.remove("new_password");
        request.remove("token");
        return request.toString();
    }

    @Override
    public void onCompleted(Exception e, Response<JsonObject> result) {
        if (mIsDismissProgressDialog)
            if (mContext instanceof MainActivity)
                ((MainActivity) mContext).dismissProgressDialog();

        // An exception sets the network error but does not return, so result is still checked
        // below.
        if (e != null) {
            Log.e(mApi, e.getMessage(), e);
            mErrorString = mContext.getString(R.string.error_network_error);
        }

        if (result == null) {
            Log.e(mApi, mContext.getString(R.string.format_error_log_api_request, mApi, getLoggableRequest()));
            mErrorString = mContext.getString(R.string.error_network_error);
        } else {
            // Check response code
            switch (result.getHeaders().code()) {
                // Only a 200 stores the body; any other code leaves mObject as it was (null on a
                // fresh callback), so the final else reports a network error.
                case 200:
                    mObject = result.getResult();
                    break;
                case 401:
                    // On the login and logout endpoints a 401 skips the redirect and is only
                    // logged.
                    if (!mApi.contentEquals(Api.getApi(Api.LOGIN))
                            && !mApi.contentEquals(Api.getApi(Api.LOGOUT))) {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        intent.putExtras(LoginActivity.setArgument(mContext.getString(R.string.error_login_token)));
                        mContext.startActivity(intent);
                        // Finishes whichever activity the lifecycle handler reports as current,
                        // after LoginActivity has been started with the token error message as its
                        // argument.
                        ApplicationLifecycleHandler.getCurrentActivity().finish();
                        mErrorString = mContext.getString(R.string.error_network_error);
                    }
                    // falls through to log the error code
                default:
                    Log.e(mApi, mContext.getString(R.string.format_error_log_api_response_code_request, mApi, result.getHeaders().code(), getLoggableRequest()));
                    break;
            }
        }

        if (mObject != null) {
            // Only a non-empty JSON array under error replaces the message, and each element is
            // read with getAsString. For example, ["A","B"] becomes A, then the line_break string,
            // then B, with no separator after the last item.
            if (mObject.has("error") && mObject.get("error").isJsonArray() && mObject.get("error").getAsJsonArray().size() > 0) {
                JsonArray array = mObject.get("error").getAsJsonArray();
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < array.size(); i++) {
                    builder.append(array.get(i).getAsString());
                    if (i < array.size() - 1)
                        builder.append(mContext.getString(R.string.line_break));
                }
                mErrorString = builder.toString();
            }

            Log.d(mApi, mContext.getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), getLoggableRequest(), mObject.toString()));
        } else
            mErrorString = mContext.getString(R.string.error_network_error);
    }
}
