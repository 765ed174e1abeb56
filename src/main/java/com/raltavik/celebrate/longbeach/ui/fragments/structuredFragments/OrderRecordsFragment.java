/*
 * Shows the signed-in user's order records in a list and opens one order when its row is tapped.
 * onCreate builds the shared order list, its adapter, a Gson instance and the theme colour. Each
 * onResume calls loadRecords, which posts a JSON request through Ion; GetOrderRecordsCallback
 * parses the reply and refills that same list in place. The adapter is also the list's click
 * listener, so a tap goes to loadOrderRecord, whose callback replaces this page with
 * OrderRecordFragment. onCreate must run before onViewCreated, which reads the adapter and colour
 * it sets up.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments;

import android.content.Context;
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
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Order;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetOrderRecordRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetOrderRecordsRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetOrderRecordResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetOrderRecordsResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class OrderRecordsFragment extends Fragment {
    private static final String TAG = OrderRecordsFragment.class.getSimpleName();

    private ListView mListOrderRecords;
    private Snackbar mSnackbar;

    /**
     * The adapter wraps this exact list, so the callbacks change it with clear and addAll and then
     * notify; assigning a new list here would leave the adapter showing the old one.
     */
    private List<Order> mOrders;
    private OrderAdapter mAdapter;
    
    /**
     * One Gson instance both turns request objects into JSON bodies and parses the response
     * objects back.
     */
    private Gson mGson;

    private SharedPreferences mPreferences;
    /**
     * Theme colour as an ARGB int, used to tint the toolbar's back icon.
     */
    private int mColor;

    /**
     * Replaces whatever fragment holds the container with a new instance tagged TAG, optionally on
     * the back stack. commit only schedules the transaction, so the returned fragment is not yet
     * attached when this returns.
     */
    public static OrderRecordsFragment newInstance(FragmentManager in_fragmentManager,
                                                  int in_containerViewId, boolean in_needAddToBackStack) {
        final OrderRecordsFragment orderRecordsFragment = new OrderRecordsFragment();

        FragmentTransaction orderRecordsFragmentTransaction = in_fragmentManager.beginTransaction();
        orderRecordsFragmentTransaction.replace(in_containerViewId, orderRecordsFragment, TAG);

        if(in_needAddToBackStack) {
            orderRecordsFragmentTransaction.addToBackStack(null);
        }

        orderRecordsFragmentTransaction.commit();

        return orderRecordsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOrders = new ArrayList<>();
        // The cast holds because mOrders was just created as an ArrayList; the adapter keeps this
        // reference rather than a copy of its items.
        mAdapter = new OrderAdapter(getContext(), (ArrayList<Order>) mOrders);

        mGson = new Gson();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing preference falls back to the default colour resource. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse, so a bad saved value fails
        // onCreate.
        String themeColor = mPreferences.getString("ThemeColor", getString(R.string.default_theme_color));
        mColor = Color.parseColor(themeColor);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading on every resume refetches the list when the user comes back from an opened
        // order, which was put on the back stack.
        loadRecords();
    }

    @Override
    public View onCreateView(final LayoutInflater in_inflater, final ViewGroup in_container, final Bundle in_savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return in_inflater.inflate(R.layout.fragment_order_records, in_container, false);
    }

    @Override
    public void onViewCreated(final View in_view, final Bundle in_savedInstanceState) {
        super.onViewCreated(in_view, in_savedInstanceState);

        final Toolbar defaultToolbar = (Toolbar) in_view.findViewById(R.id.toolbar_order_records);
        mListOrderRecords = (ListView) in_view.findViewById(R.id.list_orders);

        ((MainActivity) getActivity()).setSupportActionBar(defaultToolbar);

        final View.OnClickListener onNavigationClicked = new View.OnClickListener() {
            @Override
            public void onClick(final View in_view) {
                getActivity().onBackPressed();
            }
        };
        // mutate gives this drawable its own state, so the colour filter does not tint other users
        // of the same resource.
        Drawable navigationIcon = getResources().getDrawable(R.drawable.btn_back);
        if(navigationIcon != null) {
            navigationIcon.mutate();
            navigationIcon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        defaultToolbar.setNavigationIcon(navigationIcon);
        defaultToolbar.setNavigationOnClickListener(onNavigationClicked);

        // The adapter serves as both data source and click listener, so a tap reaches
        // OrderAdapter.onItemClick.
        mListOrderRecords.setAdapter(mAdapter);
        mListOrderRecords.setOnItemClickListener(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle in_bundle) {
        super.onSaveInstanceState(in_bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadRecords() {
        try {
            final GetOrderRecordsRequest request = new GetOrderRecordsRequest();
            // Credentials and language come from the default shared preferences; a missing key
            // falls back to the default given here.
            request.username = mPreferences.getString("Username", new String());
            request.token = mPreferences.getString("Token", new String());
            request.language_id = mPreferences.getString("DisplayLanguage", new String());
            request.from = "android";

            final String api = Api.getApi(Api.GET_ORDER_RECORDS);
            final GetOrderRecordsCallback callback = new GetOrderRecordsCallback(getContext(), api, request);
            // Ion posts the request as a JSON body and shows MainActivity's progress dialog while
            // it runs. withResponse wraps the result so the callback can read the HTTP status code
            // for its error log.
            Ion.with(getContext())
                    .load(Api.getApi(Api.GET_ORDER_RECORDS))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject().withResponse()
                    .setCallback(callback);
        }
        catch(Exception e) {
            // A failure while building or sending the request is logged, and shown to the user
            // only when the fragment is still attached and its list view exists to anchor a
            // Snackbar.
            Log.e(TAG, e.getMessage(), e);

            if(!isAdded()) {
                return;
            }

            if(mListOrderRecords == null || mListOrderRecords.getContext() == null) {
                return;
            }

            // Any Snackbar still showing is dismissed first, so repeated failures replace the
            // message instead of stacking.
            if(mSnackbar != null && mSnackbar.isShown()) {
                mSnackbar.dismiss();
            }
            mSnackbar = Snackbar.make(mListOrderRecords, e.getMessage(), Snackbar.LENGTH_LONG);
            mSnackbar.show();
        }
    }

    private void loadOrderRecord(Order in_order_record) {
        try {
            // A null order sends no request.
            if(in_order_record == null) {
                return;
            }

            final GetOrderRecordRequest request = new GetOrderRecordRequest();
            request.username = mPreferences.getString("Username", new String());
            request.token = mPreferences.getString("Token", new String());
            request.language_id = mPreferences.getString("DisplayLanguage", new String());
            request.from = "android";
            // Only order_id differs from the list request; the credentials and language fields are
            // filled the same way.
            request.order_id = in_order_record.order_id;

            final String api = Api.getApi(Api.GET_ORDER_BY_ID);
            final GetOrderRecordCallback callback = new GetOrderRecordCallback(getContext(), api, request);
            Ion.with(getContext())
                    .load(Api.getApi(Api.GET_ORDER_BY_ID))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject().withResponse()
                    .setCallback(callback);
        }
        catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);

            if(!isAdded()) {
                return;
            }

            if(mListOrderRecords == null || mListOrderRecords.getContext() == null) {
                return;
            }

            if(mSnackbar != null && mSnackbar.isShown()) {
                mSnackbar.dismiss();
            }
            mSnackbar = Snackbar.make(mListOrderRecords, e.getMessage(), Snackbar.LENGTH_LONG);
            mSnackbar.show();
        }
    }

    /**
     * Holds a row's four text views so that findViewById runs once per inflated row, not on every
     * bind.
     */
    private class ViewHolder {
        TextView txtOrderDate;
        TextView txtOrderTransport;
        TextView txtOrderAddress;
        TextView txtOrderStatus;
    }

    private class OrderAdapter
            extends ArrayAdapter<Order>
            implements ListView.OnItemClickListener {
        OrderAdapter(final Context in_context,
                     final ArrayList<Order> in_values) {
            super(in_context, R.layout.layout_order_record, in_values);
        }

        @Override
        public View getView(final int in_position, final View in_convertView, final ViewGroup in_parent) {
            View v = in_convertView;
            ViewHolder holder;

            // A null convertView means a fresh row: inflate it and store a new holder in its tag.
            // Otherwise the recycled row's holder is reused.
            if (v == null) {
                final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.layout_order_record, in_parent, false);

                holder = new ViewHolder();
                holder.txtOrderDate = (TextView) v.findViewById(R.id.txt_order_date);
                holder.txtOrderTransport = (TextView) v.findViewById(R.id.txt_order_transport);
                holder.txtOrderAddress = (TextView) v.findViewById(R.id.txt_order_address);
                holder.txtOrderStatus = (TextView) v.findViewById(R.id.txt_order_status);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            final Order order = getItem(in_position);

            if(order == null){
                return v;
            }
            // A recycled view with no holder in its tag is returned without binding.
            if(holder == null) {
                return v;
            }

            // String.valueOf turns a null field into the literal text "null".
            holder.txtOrderDate.setText(String.valueOf(order.created_at));
            // Any positive is_delivery shows the delivery label; zero or a negative value shows
            // self pick-up. The address is shown in both cases.
            if(order.is_delivery > 0) {
                holder.txtOrderTransport.setText(R.string.txt_order_transport_delivery);
                holder.txtOrderAddress.setText(String.valueOf(order.address));
            }
            else {
                holder.txtOrderTransport.setText(R.string.txt_order_transport_self_pick);
                holder.txtOrderAddress.setText(String.valueOf(order.address));
            }
            holder.txtOrderStatus.setText(String.valueOf(order.status));

            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> in_parent, View in_view, int in_position, long in_id) {
            // The item comes from the parent view at the tapped position; a null item is ignored.
            final Order order = (Order) in_parent.getItemAtPosition(in_position);

            if(order == null) {
                return;
            }

            loadOrderRecord(order);
        }
    }

    private class GetOrderRecordsCallback extends ApiCallback {
        GetOrderRecordsCallback(Context in_context, String in_api, ApiRequest in_request) {
            super(in_context, in_api, in_request);
        }

        @Override
        public void onCompleted(Exception in_e, Response<JsonObject> in_result) {
            // The base callback runs first; mObject, mRequest and mApi used below are inherited
            // from ApiCallback.
            super.onCompleted(in_e, in_result);

            GetOrderRecordsResponse response = null;
            if(mObject != null) {
                try {
                    // The TypeToken supplies the full response type to Gson. If parsing throws,
                    // response stays null and the method returns below.
                    response = mGson.fromJson(mObject, new TypeToken<GetOrderRecordsResponse>(){}.getType());
                }
                catch(Exception e) {
                    // keep the session token out of the log
                    final JsonObject requestJson = mGson.toJsonTree(mRequest).getAsJsonObject();
                    // The log line is built from a format resource taking the endpoint, HTTP
                    // status code, request JSON without its token, and the raw response.
                    requestJson.remove("token");
                    Log.e(mApi,
                            getString(R.string.format_error_log_api_response_code_request_response,
                                    mApi,
                                    in_result.getHeaders().code(),
                                    requestJson.toString(),
                                    mObject.toString()
                            )
                    );

                    Log.e(TAG, e.getMessage(), e);
                }
            }

            // A missing reply, an unsuccessful flag or absent order data all return early and
            // leave the current list as it is.
            if(response == null) {
                return;
            }
            if(!response.success || response.data == null || response.data.orders == null) {
                return;
            }

            // The list is refilled in place, so the adapter, which holds this same list, sees the
            // new orders once notified.
            mOrders.clear();
            mOrders.addAll(response.data.orders);

            mAdapter.notifyDataSetChanged();
        }
    }

    private class GetOrderRecordCallback extends ApiCallback {
        GetOrderRecordCallback(Context in_context, String in_api, ApiRequest in_request) {
            super(in_context, in_api, in_request);
        }

        @Override
        public void onCompleted(Exception in_e, Response<JsonObject> in_result) {
            super.onCompleted(in_e, in_result);

            // The page that the member left opens no order.
            if(!isAdded()) {
                return;
            }

            GetOrderRecordResponse response = null;
            if(mObject != null) {
                try {
                    // Parsing works as in the list callback, but into GetOrderRecordResponse,
                    // which carries a single order instead of a list.
                    response = mGson.fromJson(mObject, new TypeToken<GetOrderRecordResponse>(){}.getType());
                }
                catch(Exception e) {
                    // keep the session token out of the log
                    final JsonObject requestJson = mGson.toJsonTree(mRequest).getAsJsonObject();
                    requestJson.remove("token");
                    Log.e(mApi,
                            getString(R.string.format_error_log_api_response_code_request_response,
                                    mApi,
                                    in_result.getHeaders().code(),
                                    requestJson.toString(),
                                    mObject.toString()
                            )
                    );

                    Log.e(TAG, e.getMessage(), e);
                }
            }

            if(response == null) {
                return;
            }
            // The detail page opens only for a successful reply that carries an order.
            if(!response.success || response.data == null || response.data.order == null) {
                return;
            }

            // The detail fragment replaces this one in the main container and is added to the back
            // stack, so pressing back returns here and onResume reloads the list.
            OrderRecordFragment.newInstance(getActivity().getSupportFragmentManager(),
                    R.id.main_activity_container, true, response.data.order);
        }
    }
}
