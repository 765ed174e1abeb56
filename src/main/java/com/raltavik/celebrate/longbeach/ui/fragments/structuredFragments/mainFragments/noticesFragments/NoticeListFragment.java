/*
 * Lists the notices given to newInstance and, when one is tapped, fetches the full notice from the
 * server before opening it. NoticeAdapter draws each row with alternating backgrounds, the push
 * time turned from server format into display format, and a tinted document icon for notices that
 * have attachments; it is also the list's item click listener. loadNotice posts a
 * GetNoticeByIdRequest built from the stored username, token and display language through Ion.
 * GetNoticeByIdCallback parses the reply and passes the notice to NoticeFragment.newInstance,
 * which replaces the main activity container and adds a back stack entry. Failures show a Snackbar
 * anchored on the list.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.noticesFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Notice;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetNoticeByIdRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetNoticeByIdResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NoticeListFragment extends Fragment {
    private static final String TAG = NoticeListFragment.class.getSimpleName();
    private static final String ARGUMENTS_KEY_NOTICES = "ArgumentNotices";
    private static final String EXTRA_STATE_NOTICES = "ExtraNotices";

    /**
     * Backing list shared with mAdapter; after onCreate it is never null, because a missing list
     * is replaced by an empty one.
     */
    private ArrayList<Notice> mNotices;
    private Gson mGson;
    private NoticeAdapter mAdapter;
    /**
     * Parses push_time strings in the server pattern from format_server_date_time, using the
     * default locale.
     */
    private SimpleDateFormat mDateTimeFormatter;
    private SharedPreferences mPreferences;
    private int mColor;

    /**
     * At most one Snackbar from this fragment shows at a time: a visible one is dismissed before
     * the next is made.
     */
    private Snackbar mSnackbar;
    private ListView mListNotice;

    /**
     * Unlike NoticeFragment.newInstance, this only builds the fragment; the caller must add it to
     * a container.
     */
    public static NoticeListFragment newInstance(ArrayList<Notice> notices){
        NoticeListFragment fragment = new NoticeListFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENTS_KEY_NOTICES, notices);
        fragment.setArguments(arguments);
        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore state here
        if(savedInstanceState == null){
            // Retrieve arguments
            Bundle arguments = getArguments();
            if(arguments != null){
                // Unchecked cast of whatever Serializable newInstance stored, which may be null.
                mNotices = (ArrayList<Notice>) arguments.getSerializable(ARGUMENTS_KEY_NOTICES);
            }
        }
        else{
            mNotices = (ArrayList<Notice>) savedInstanceState.getSerializable(EXTRA_STATE_NOTICES);
        }

        // Initializations
        if(mNotices == null){
            // The empty fallback gives the adapter and onSaveInstanceState a real list when none
            // was passed.
            mNotices = new ArrayList<>();
        }
        mDateTimeFormatter = new SimpleDateFormat(getString(R.string.format_server_date_time), Locale.getDefault());
        // The adapter is built before any view exists, so it lives across view recreation and
        // onViewCreated only attaches it again.
        mAdapter = new NoticeAdapter(getContext(), mNotices);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
        mGson = new Gson();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notice_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListNotice = (ListView) view.findViewById(R.id.listview_notice);
        mListNotice.setAdapter(mAdapter);
        // The adapter is also the click listener, so taps go to NoticeAdapter.onItemClick.
        mListNotice.setOnItemClickListener(mAdapter);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same list object the adapter shows, so onCreate can restore it.
        outState.putSerializable(EXTRA_STATE_NOTICES, mNotices);
    }

    /**
     * Missing preferences become empty strings in the request, not null. The call is asynchronous:
     * the reply is handled later by GetNoticeByIdCallback.
     */
    private void loadNotice(Notice notice){
        try {
            GetNoticeByIdRequest getNoticeByIdRequest = new GetNoticeByIdRequest();

            getNoticeByIdRequest.username = mPreferences.getString("Username", new String());
            getNoticeByIdRequest.token = mPreferences.getString("Token", new String());

            getNoticeByIdRequest.notice_id = notice.pid;
            getNoticeByIdRequest.language_id = mPreferences.getString("DisplayLanguage", new String());

            GetNoticeByIdCallback getNoticeByIdCallback = new GetNoticeByIdCallback(getContext(), Api.getApi(Api.GET_NOTICE_BY_ID), getNoticeByIdRequest);

            // Sends the request object as a JSON body and asks for the whole response, so the
            // callback can log the HTTP status code.
            Ion.with(getContext())
                    .load(Api.getApi(Api.GET_NOTICE_BY_ID))
                    .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(getNoticeByIdRequest).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(getNoticeByIdCallback);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);

            // The Snackbar needs an attached fragment and a list view to anchor on, so a failure
            // without them is only logged.
            if(isAdded() && mListNotice != null && mListNotice.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }
                mSnackbar = Snackbar.make(mListNotice, e.getMessage(), Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Subclass of ApiCallback; after calling super.onCompleted first, it reads the inherited
     * mObject, mErrorString, mApi and mRequest.
     */
    private class GetNoticeByIdCallback extends ApiCallback {
        public GetNoticeByIdCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            // A reply that arrives after the fragment is detached is dropped, because getActivity
            // and getString need an attached fragment.
            if(!isAdded()){
                return;
            }

            GetNoticeByIdResponse getNoticeByIdResponse = null;
            if(mObject != null){
                try{
                    // A parse failure leaves the response null and logs the API, HTTP code,
                    // request and raw reply, so the default error path below handles it.
                    getNoticeByIdResponse = NoticeListFragment.this.mGson.fromJson(mObject, new TypeToken<GetNoticeByIdResponse>(){}.getType());
                }catch (Exception ex){
                    Log.e(mApi, NoticeListFragment.this.getString(R.string.format_error_log_api_response_code_request_response,
                            mApi,
                            result.getHeaders().code(),
                            NoticeListFragment.this.mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
                            mObject.toString()
                    ));
                    Log.e(NoticeListFragment.TAG, ex.getMessage(), ex);
                }
            }

            // Only a successful reply that carries a notice opens the detail screen; any other
            // reply with an empty mErrorString gets the generic network error instead.
            if(getNoticeByIdResponse != null && getNoticeByIdResponse.success && getNoticeByIdResponse.data != null && getNoticeByIdResponse.data.notice != null){
                // Initiate notice fragment here
                NoticeFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true, getNoticeByIdResponse.data.notice);
            }
            else if(mErrorString.isEmpty()){
                // Set default error string
                mErrorString = NoticeListFragment.this.getString(R.string.error_network_error);
            }

            // Check for errors
            if(!mErrorString.isEmpty() && mListNotice != null && mListNotice.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }
                mSnackbar = Snackbar.make(mListNotice, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Array adapter over mNotices that also handles taps. Each inflated row keeps a ViewHolder in
     * its tag, so reused rows skip findViewById.
     */
    private class NoticeAdapter extends ArrayAdapter<Notice> implements AdapterView.OnItemClickListener {

        private LayoutInflater mInflater;

        public NoticeAdapter(Context context, ArrayList<Notice> notices) {
            super(context, R.layout.layout_notice, notices);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_notice, parent, false);
                holder = new ViewHolder();

                holder.noticeContainer = (LinearLayout) convertView.findViewById(R.id.notice_container);
                holder.txtNotice = (TextView) convertView.findViewById(R.id.txt_notice);
                holder.txtNoticeDate = (TextView) convertView.findViewById(R.id.txt_notice_date);

                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }

            // Even positions get the secondary background and odd ones the primary: position 0
            // gives 0 % 2 = 0, so secondary; position 3 gives 1, so primary.
            if(position % 2 != 1){
                holder.noticeContainer.setBackgroundColor(getResources().getColor(R.color.linear_background_secondary));
            }
            else{
                holder.noticeContainer.setBackgroundColor(getResources().getColor(R.color.linear_background_primary));
            }

            // Setup views
            Notice notice = getItem(position);

            if(notice != null) {
                holder.txtNotice.setText(notice.content);

                try {
                    // push_time comes in the server format and is shown in the app's date-time
                    // format. A missing or unparsable time is logged and leaves the date empty.
                    Date  date = mDateTimeFormatter.parse(notice.push_time);
                    holder.txtNoticeDate.setText(getString(R.string.format_date_time, date));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    holder.txtNoticeDate.setText(null);
                }

                // The icon is set or cleared on every bind because rows are reused; without the
                // else branch, a reused row would keep another notice's icon.
                if (notice.file_url != null && !notice.file_url.isEmpty()) {
                    Drawable icon = getResources().getDrawable(R.drawable.icon_doc);
                    // mutate stops this tint from changing the shared state of the same drawable
                    // in other rows.
                    icon.mutate();
                    icon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
                    holder.txtNotice.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                }
                else {
                    holder.txtNotice.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Load selected notice
            Notice notice = (Notice) parent.getItemAtPosition(position);
            // Notices without a pid are skipped, since loadNotice sends pid as the request's
            // notice_id.
            if(notice != null && notice.pid != null) {
                loadNotice(notice);
            }
        }
    }

    /**
     * View references for one row, filled once when getView inflates the row.
     */
    private class ViewHolder {
        private LinearLayout noticeContainer;
        private TextView txtNotice;
        private TextView txtNoticeDate;
    }
}
