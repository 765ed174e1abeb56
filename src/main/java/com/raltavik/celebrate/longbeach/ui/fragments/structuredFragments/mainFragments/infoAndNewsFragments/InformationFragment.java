/*
 * Shows the property information screen: a pager of cover images with a circle indicator, and four
 * menu buttons. onCreate takes the cover URLs from MainActivity and wraps each in a Slide for the
 * pager adapter; onViewCreated wires the views to one shared click listener. The celebrate button
 * opens ShoppingFragment in a container owned by the grandparent fragment. The other three buttons
 * each post a property-info request with a type string, and its callback either opens
 * PropertyInfoFragment in the activity container or shows an error Snackbar on the menu container.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.infoAndNewsFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.Slide;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.others.ImageViewPagerAdapter;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetPropertyInfoRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetPropertyInfoResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.PropertyInfoFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.ShoppingFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class InformationFragment extends Fragment {

    private static final String TAG = InformationFragment.class.getSimpleName();
    /**
     * Built once in onCreate, so it reflects the activity's cover list as it stood at that moment.
     */
    private ImageViewPagerAdapter mAdapter;
    private Gson mGson;
    private Snackbar mSnackbar;
    private SharedPreferences mPreferences;
    private CircleIndicator mIndicator;
    private FrameLayout mCoverContainer;
    private LinearLayout mInfoMenuContainer;
    private RelativeLayout mBtnConcierge;
    private RelativeLayout mBtnProperty;
    private RelativeLayout mBtnCelebrate;
    private RelativeLayout mBtnContactUs;
    private Property mProperty;
    private ViewPager mPager;

    public InformationFragment() {

    }

    public static InformationFragment newInstance() {
        return new InformationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the host activity to be MainActivity; any other host throws a
        // ClassCastException.
        mProperty = ((MainActivity) getActivity()).getProperty();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mGson = new Gson();

        List<Slide> coverList = new ArrayList<>();
        // Each cover URL becomes a Slide with only url_m set. A null list gives an empty pager,
        // and the order of the list is kept.
        List<String> list = ((MainActivity) getActivity()).getCovers();

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Slide slide = new Slide();
                slide.url_m = list.get(i);
                coverList.add(slide);
            }
        }

        // The adapter is given this fragment's child manager, so the fragments it manages are
        // nested under this one.
        mAdapter = new ImageViewPagerAdapter(getChildFragmentManager(), coverList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_infos_and_news_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mInfoMenuContainer = (LinearLayout) view.findViewById(R.id.info_menu_container);
        mCoverContainer = (FrameLayout) view.findViewById(R.id.info_cover_container);
        mPager = (ViewPager) view.findViewById(R.id.pager_info_images);
        mIndicator = (CircleIndicator) view.findViewById(R.id.indicator_info_images);

        mBtnProperty = (RelativeLayout) view.findViewById(R.id.btn_property);
        mBtnConcierge = (RelativeLayout) view.findViewById(R.id.btn_concierge);
        mBtnCelebrate = (RelativeLayout) view.findViewById(R.id.btn_celebrate);
        mBtnContactUs = (RelativeLayout) view.findViewById(R.id.btn_contact);

        // All four buttons share one listener, which dispatches on the clicked view's id.
        mBtnProperty.setOnClickListener(mOnClickListener);
        mBtnConcierge.setOnClickListener(mOnClickListener);
        mBtnCelebrate.setOnClickListener(mOnClickListener);
        mBtnContactUs.setOnClickListener(mOnClickListener);

        mPager.setAdapter(mAdapter);
        // The indicator is attached only after the pager has its adapter, so it can see the pages.
        mIndicator.setViewPager(mPager);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_celebrate:
                    // Walks two parent levels up and uses that fragment's child manager, so this
                    // fragment must sit exactly two levels below the fragment holding
                    // main_fragment_container. Otherwise getParentFragment returns null here and
                    // the click throws.
                    ShoppingFragment.newInstance(getParentFragment().getParentFragment().getChildFragmentManager(), R.id.main_fragment_container, true);
                    break;

                case R.id.btn_concierge:
                    // The three info buttons differ only in the type string they send; they share
                    // one request path and one callback.
                    loadPropertyInfo("concierge");
                    break;

                case R.id.btn_contact:
                    loadPropertyInfo("contact_us");
                    break;

                case R.id.btn_property:
                    loadPropertyInfo("info");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Unlike the gallery requests, this one carries only the display language (an empty string
     * when unset) and the type, with no user name, token or property id. The response goes to
     * GetPropertyInfoCallback.
     */
    private void loadPropertyInfo(String type) {
        try {
            GetPropertyInfoRequest request = new GetPropertyInfoRequest();
            request.language_id = mPreferences.getString("DisplayLanguage", new String());
            request.type = type;

            GetPropertyInfoCallback callback = new GetPropertyInfoCallback(getContext(), Api.getApi(Api.GET_PROPERTY_INFO), request);

            Ion.with(getContext())
                    .load(Api.getApi(Api.GET_PROPERTY_INFO))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);
        }
        catch (Exception exception) {
            // Only exceptions thrown while building or starting the request reach this catch. The
            // Snackbar appears only while the fragment is added and the menu container exists.
            Log.e(TAG, exception.getMessage(), exception);

            if (!isAdded() || mInfoMenuContainer == null || mInfoMenuContainer.getContext() == null) {
                return;
            }
            else {
                // Dismisses the visible Snackbar first so two messages never stack.
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }

                mSnackbar = Snackbar.make(mInfoMenuContainer, exception.getMessage(), Snackbar.LENGTH_LONG);
                mSnackbar.show();

                return;
            }
        }
    }

    /**
     * Opens the returned property info, or shows an error Snackbar on the menu container.
     */
    private class GetPropertyInfoCallback extends ApiCallback {

        public GetPropertyInfoCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            // A response arriving after detach is dropped, because getString and the views would
            // no longer be usable.
            if (!isAdded()) {
                return;
            }

            GetPropertyInfoResponse response = null;

            if (mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<GetPropertyInfoResponse>(){}.getType());
                }
                catch (Exception exception) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, exception.getMessage(), exception);

                    response = null;
                }
            }

            // All four checks must pass. The returned info is handed to PropertyInfoFragment in
            // the activity's main container through the activity's support fragment manager.
            if (response != null && response.success && response.data != null && response.data.info != null) {
                PropertyInfoFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true, response.data.info);
            }
            else {
                // Keeps any message already in mErrorString and uses the generic network error
                // only when it is empty.
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }

            // Shows any non-empty mErrorString; without the menu container the error goes unshown.
            if (!mErrorString.isEmpty()) {
                if (mInfoMenuContainer == null || mInfoMenuContainer.getContext() == null) {
                    return;
                }
                else {
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.dismiss();
                    }

                    mSnackbar = Snackbar.make(mInfoMenuContainer, mErrorString, Snackbar.LENGTH_LONG);
                    mSnackbar.show();

                    return;
                }
            }
        }
    }
}
