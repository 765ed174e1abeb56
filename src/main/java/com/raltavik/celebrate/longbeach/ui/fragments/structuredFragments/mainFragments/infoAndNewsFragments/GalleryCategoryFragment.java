/*
 * Shows the gallery categories of the current property as a list and opens the gallery of a tapped
 * category. onCreate prepares the preferences, Gson, the property from MainActivity and an adapter
 * backed by mCategories, which survives recreation through the saved-instance bundle.
 * onViewCreated binds the list and asks the server for categories. The categories callback refills
 * that same list in place, while a row tap sends a gallery-by-id request whose callback pushes a
 * GalleryContainerFragment into the activity container. Failures, whether thrown or reported,
 * appear as a long Snackbar on the basic container, replacing any Snackbar still showing.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.infoAndNewsFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.GalleryCategory;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetGalleryByIdRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetGalleryCategoriesRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetGalleryByIdResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetGalleryCategoriesResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.GalleryContainerFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.utilities.Utilities;

import java.util.ArrayList;

public class GalleryCategoryFragment extends Fragment {

    /**
     * Bundle key under which mCategories is saved and restored across recreation.
     */
    private static final String EXTRA_STATE_GALLERY_CATEGORIES = "ExtraGalleryCategories";
    private static final String TAG = GalleryCategoryFragment.class.getSimpleName();
    /**
     * Backing list shared by reference with mAdapter; once the adapter exists it is cleared and
     * refilled, never replaced, so the adapter keeps showing it.
     */
    private ArrayList<GalleryCategory> mCategories;
    private GalleryCategoryAdapter mAdapter;
    private FragmentManager mSelfFragmentManager;
    private ListView mListGalleryCategory;
    private SharedPreferences mPreferences;
    private LinearLayout mGalleryCategoryBasicContainer;
    /**
     * The Snackbar last shown, kept so a new message can dismiss it before showing its own.
     */
    private Snackbar mSnackbar;
    private Gson mGson;
    /**
     * Property taken from MainActivity in onCreate; its property_id goes into both gallery
     * requests.
     */
    private Property mProperty;

    // Required empty public constructor
    public GalleryCategoryFragment() {

    }

    public static GalleryCategoryFragment newInstance() {
        return new GalleryCategoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelfFragmentManager = getChildFragmentManager();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mGson = new Gson();

        // The cast is unchecked: getSerializable returns whatever was stored under the key, which
        // onSaveInstanceState sets to this ArrayList.
        if (savedInstanceState != null) {
            mCategories = (ArrayList<GalleryCategory>) savedInstanceState.getSerializable(EXTRA_STATE_GALLERY_CATEGORIES);
        }

        // On a fresh start, or if nothing was stored, the list starts empty, so the adapter never
        // receives null.
        if (mCategories == null) {
            mCategories = new ArrayList<>();
        }

        // The adapter wraps mCategories itself, so later in-place changes show up after
        // notifyDataSetChanged.
        mAdapter = new GalleryCategoryAdapter(getContext(), mCategories);

        // Requires the host activity to be MainActivity; any other host throws a
        // ClassCastException here.
        mProperty = ((MainActivity) getActivity()).getProperty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gallery_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGalleryCategoryBasicContainer = (LinearLayout) view.findViewById(R.id.gallery_category_basic_container);

        mListGalleryCategory = (ListView) view.findViewById(R.id.list_gallery_category);

        mListGalleryCategory.setAdapter(mAdapter);
        // The adapter also handles row taps, which lead to loadGallery.
        mListGalleryCategory.setOnItemClickListener(mAdapter);

        // Categories are requested every time the view is created. After recreation the restored
        // list shows first, then the server's answer replaces it.
        loadGalleryCategories();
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

        // Saves the current list so a recreated fragment can show it before its new request
        // completes.
        outState.putSerializable(EXTRA_STATE_GALLERY_CATEGORIES, mCategories);
    }

    /**
     * Builds the categories request from the stored user name, token and display language, each an
     * empty string when unset, plus the property id. It posts the request as a JSON body through
     * Ion with the activity's progress dialog, and GetGalleryCategoryCallback receives the
     * response.
     */
    private void loadGalleryCategories() {
        try {
            GetGalleryCategoriesRequest request = new GetGalleryCategoriesRequest();
            request.username = mPreferences.getString("Username", new String());
            request.token = mPreferences.getString("Token", new String());
            request.language_id = mPreferences.getString("DisplayLanguage", new String());
            request.property_id = mProperty.property_id;
            request.from = "android";

            GetGalleryCategoryCallback callback = new GetGalleryCategoryCallback(getContext(), Api.getApi(Api.GET_GALLERY_CATEGORIES), request);

            Ion.with(getContext())
                    .load(Api.getApi(Api.GET_GALLERY_CATEGORIES))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);
        }
        catch (Exception exception) {
            // Only exceptions thrown while building or starting the request reach this catch;
            // errors the server reports are handled in the callback.
            Log.e(TAG, exception.getMessage(), exception);

            // The Snackbar needs an attached fragment and an existing container view; otherwise
            // the error is only logged.
            if (!isAdded() || mGalleryCategoryBasicContainer == null || mGalleryCategoryBasicContainer.getContext() == null) {
                return;
            }
            else {
                // Dismisses the visible Snackbar first so two messages never stack.
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }

                mSnackbar = Snackbar.make(mGalleryCategoryBasicContainer, exception.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                mSnackbar.show();

                return;
            }
        }
    }

    /**
     * Sends the same request fields as loadGalleryCategories plus cat_id, taken from the tapped
     * category's pid. A null category throws at category.pid and is reported through the catch
     * below.
     */
    private void loadGallery(GalleryCategory category) {
        try {
            GetGalleryByIdRequest request = new GetGalleryByIdRequest();
            request.username = mPreferences.getString("Username", new String());
            request.token = mPreferences.getString("Token", new String());
            request.language_id = mPreferences.getString("DisplayLanguage", new String());
            request.property_id = mProperty.property_id;
            request.cat_id = category.pid;
            request.from = "android";

            GetGalleryByIdCallback callback = new GetGalleryByIdCallback(getContext(), Api.getApi(Api.GET_GALLERY_BY_ID), request);

            Ion.with(getContext())
                    .load(Api.getApi(Api.GET_GALLERY_BY_ID))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);
        }
        catch (Exception exception) {
            Log.e(TAG, exception.getMessage(), exception);

            if (!isAdded() || mGalleryCategoryBasicContainer == null || mGalleryCategoryBasicContainer.getContext() == null) {
                return;
            }
            else {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }

                mSnackbar = Snackbar.make(mGalleryCategoryBasicContainer, exception.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                mSnackbar.show();

                return;
            }
        }
    }

    /**
     * Turns the categories response either into list content or into an error Snackbar.
     */
    private class GetGalleryCategoryCallback extends ApiCallback {

        GetGalleryCategoryCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            // The response can arrive after the fragment is detached, when getString and the views
            // would no longer be usable, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            GetGalleryCategoriesResponse response = null;

            if (mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<GetGalleryCategoriesResponse>(){}.getType());
                }
                catch (Exception exception) {
                    // Keep the session token out of the log
                    JsonObject loggedRequest = mGson.toJsonTree(mRequest).getAsJsonObject();
                    loggedRequest.remove("token");
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), loggedRequest.toString(), mObject.toString()));
                    Log.e(TAG, exception.getMessage(), exception);

                    response = null;
                }
            }

            // All four checks must pass. For example, success true with a null gallery_categories
            // counts as a failure. The list is changed in place so the adapter's reference stays
            // valid.
            if (response != null && response.success && response.data != null && response.data.gallery_categories != null) {
                mCategories.clear();
                mCategories.addAll(response.data.gallery_categories);
                mAdapter.notifyDataSetChanged();
            }
            else {
                // An error message already present in mErrorString is kept; the generic network
                // error is used only when it is empty.
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }

            // Any non-empty mErrorString is shown, even when the list was just refilled.
            if (!mErrorString.isEmpty()) {
                if (mGalleryCategoryBasicContainer == null || mGalleryCategoryBasicContainer.getContext() == null) {
                    return;
                }
                else {
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.dismiss();
                    }

                    mSnackbar = Snackbar.make(mGalleryCategoryBasicContainer, mErrorString, Snackbar.LENGTH_LONG);
                    mSnackbar.show();

                    return;
                }
            }
        }
    }

    /**
     * Cached child views of one row, stored as the row view's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        public ImageView galleryCategoryBackground;
        public TextView txtGalleryCategory;
    }

    private class GalleryCategoryAdapter extends ArrayAdapter<GalleryCategory> implements AdapterView.OnItemClickListener {

        private LayoutInflater mInflater;

        public GalleryCategoryAdapter(Context context, ArrayList<GalleryCategory> objects) {
            super(context, R.layout.layout_gallery_category, objects);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final ViewHolder holder;

            // convertView is a recycled row supplied by the ListView; only brand-new rows are
            // inflated and given a holder.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.layout_gallery_category, parent, false);
                holder = new ViewHolder();

                holder.galleryCategoryBackground = (ImageView) view.findViewById(R.id.gallery_category_background);
                holder.txtGalleryCategory = (TextView) view.findViewById(R.id.txt_gallery_category);

                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            GalleryCategory category = getItem(position);

            if (category != null) {
                // Each bind clears the cover and tags it with its URL before the asynchronous
                // download, so a download for the row's earlier category is dropped. A failed
                // download is only logged and leaves the cover empty.
                final String coverUrl = Utilities.getServerResourceUrl(category.cover_url_m);
                holder.galleryCategoryBackground.setImageDrawable(null);
                holder.galleryCategoryBackground.setTag(coverUrl);
                Ion.with(GalleryCategoryFragment.this.getContext())
                        .load(coverUrl)
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                if (e != null) {
                                    Log.e(TAG, e.getMessage(), e);
                                }

                                // Example: a row bound to category A is recycled for B before A's
                                // cover arrives. The tag now holds B's URL, so A's bitmap is
                                // ignored.
                                if (result != null && coverUrl.equals(holder.galleryCategoryBackground.getTag())) {
                                    holder.galleryCategoryBackground.setImageBitmap(result);
                                }
                            }
                        });

                holder.txtGalleryCategory.setText(category.name);
                holder.txtGalleryCategory.setGravity(Gravity.CENTER);
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes mCategories through the adapter. The tap only starts a request;
            // navigation waits for the response.
            GalleryCategory category = getItem(position);

            loadGallery(category);
        }
    }

    /**
     * Opens the selected category's gallery once the server returns it, or shows an error
     * Snackbar.
     */
    private class GetGalleryByIdCallback extends ApiCallback {

        GetGalleryByIdCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            // Same guard as the categories callback: a late response after detach is dropped.
            if (!isAdded()) {
                return;
            }

            GetGalleryByIdResponse response = null;

            if (mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<GetGalleryByIdResponse>(){}.getType());
                }
                catch (Exception exception) {
                    // Keep the session token out of the log
                    JsonObject loggedRequest = mGson.toJsonTree(mRequest).getAsJsonObject();
                    loggedRequest.remove("token");
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), loggedRequest.toString(), mObject.toString()));
                    Log.e(TAG, exception.getMessage(), exception);

                    response = null;
                }
            }

            // On success the returned category is handed to GalleryContainerFragment, which is
            // placed in the activity's main container through the activity's support fragment
            // manager, not this fragment's child manager.
            if (response != null && response.success && response.data != null && response.data.category != null) {
                GalleryContainerFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true, response.data.category);
            }
            else {
                // Falls back to the generic network error only when no message is already set.
                if (mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }

            // The error Snackbar needs the container view; without it the error goes unshown.
            if (!mErrorString.isEmpty()) {
                if (mGalleryCategoryBasicContainer == null || mGalleryCategoryBasicContainer.getContext() == null) {
                    return;
                }
                else {
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.dismiss();
                    }

                    mSnackbar = Snackbar.make(mGalleryCategoryBasicContainer, mErrorString, Snackbar.LENGTH_LONG);
                    mSnackbar.show();

                    return;
                }
            }
        }
    }
}
