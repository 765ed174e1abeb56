/*
 * Lists the current property's venues in a child grid or list and opens booking for the venue the
 * user taps. When the activity supplies a property, onViewCreated posts a venues request through
 * Ion. VenuesCallback copies the reply into mVenues, the property's venue list and the display
 * items mItems, then refreshes whichever child fragments exist. A tap asks the server for that
 * venue's full record, and VenueCallback writes it back at the same index and then opens either a
 * booking-full dialog or the venue's booking screen. Both lists are saved across recreation, and
 * every failure is shown as a Snackbar over the base container.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.bookingFragments;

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
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.Venue;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.others.GeneralListItem;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetVenueByIdRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetVenuesRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetVenueByIdResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetVenuesResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingFullDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.GeneralGridFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.GeneralListFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.BookingVenueContainerFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.utilities.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class VenuesFragment extends Fragment {
	private final static String TAG = VenuesFragment.class.getSimpleName();

	/**
	 * Bundle keys under which onSaveInstanceState stores both lists and onCreate reads them back.
	 */
	private final static String EXTRA_STATE_VENUES = "ExtraVenues";
	private final static String EXTRA_STATE_ITEMS = "ExtraItems";

	private Gson mGson;
	private FragmentManager mSelfFragmentManager;

	private SharedPreferences mPreferences;
	private Snackbar mSnackbar;

	private LinearLayout mVenuesBaseContainer;

	private Property mProperty;
	/**
	 * Kept in the same order as mItems, so a tapped position in the grid or list indexes the
	 * matching venue here.
	 */
	private ArrayList<Venue> mVenues;
	/**
	 * Handed to each child fragment at creation and afterwards only refilled in place with clear
	 * and addAll, never reassigned.
	 */
	private ArrayList<GeneralListItem> mItems;

	/**
	 * Picks which menu onCreateOptionsMenu inflates: grid mode shows the switch to list view, and
	 * list mode shows the switch to grid view.
	 */
	private boolean mIsGridView = true;

	private GeneralGridFragment mGridFragment;
	private GeneralListFragment mListFragment;

	/**
	 * Each is assigned only when its menu is inflated, so either may be null in
	 * onPrepareOptionsMenu.
	 */
	private MenuItem mMenuItemGridView, mMenuItemListView;

	public static VenuesFragment newInstance() {
		return new VenuesFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// getSerializable returns null for an absent key, and the two checks below then swap
			// in empty lists, so later code never meets a null list.
			mVenues = (ArrayList<Venue>) savedInstanceState.getSerializable(EXTRA_STATE_VENUES);
			mItems = (ArrayList<GeneralListItem>) savedInstanceState.getSerializable(EXTRA_STATE_ITEMS);
		}
		if (mVenues == null) {
			mVenues = new ArrayList<>();
		}
		if (mItems == null) {
			mItems = new ArrayList<>();
		}

		// The child manager hosts the grid or list inside this fragment's venues_container rather
		// than in the activity.
		mSelfFragmentManager = getChildFragmentManager();

		mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		mGson = new Gson();
		// Requires the host to be MainActivity; a null property means no venues request is sent
		// and the grid stays empty.
		mProperty = ((MainActivity) getActivity()).getProperty();

		// Without this call the fragment's view-toggle menu callbacks are not invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bookings_venues, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mVenuesBaseContainer = (LinearLayout) view.findViewById(R.id.venues_base_container);

		if (mProperty != null) {
			{
				GetVenuesRequest request = new GetVenuesRequest();
				// Credentials and language come from default shared preferences, falling back to
				// an empty string when a key is missing.
				request.username = mPreferences.getString("Username", new String());
				request.token = mPreferences.getString("Token", new String());
				request.from = "android";
				request.language_id = mPreferences.getString("DisplayLanguage",
						new String());
				request.property_id = mProperty.property_id;

				VenuesCallback callback = new VenuesCallback(getContext(), Api.getApi(Api.GET_VENUES),
						request, mProperty);

				// Gson turns the request into the JSON body, Ion shows the activity's progress
				// dialog during the call, and the reply arrives with its headers in
				// VenuesCallback.
				Ion.with(getActivity()).load(Api.getApi(Api.GET_VENUES))
						.progressDialog(((MainActivity) getActivity()).getProgressDialog())
						.setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject()).asJsonObject()
						.withResponse()
						.setCallback(callback);
			}
		}

		// Grid mode is the default view, also when the view is created again after list mode.
		mGridFragment = GeneralGridFragment
				.newInstance(mSelfFragmentManager, R.id.venues_container, false, mItems);
		// The listener is attached after creation and attached again by VenuesCallback once items
		// arrive.
		mGridFragment.setOnItemClickListener(mOnItemClickListener);
		mIsGridView = true;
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only one toggle item in the menu, even after invalidateOptionsMenu
		// rebuilds it.
		menu.clear();
		if (mIsGridView) {
			inflater.inflate(R.menu.menu_change_view_list, menu);
			mMenuItemListView = menu.findItem(R.id.menu_list_view);
		} else {
			inflater.inflate(R.menu.menu_change_view_grid, menu);
			mMenuItemGridView = menu.findItem(R.id.menu_grid_view);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// theme_color must be a string Color.parseColor accepts, for example "#1A2B3C".
		if (mProperty != null && mProperty.theme_color != null) {
			if (mMenuItemGridView != null) {
				Drawable drawable = mMenuItemGridView.getIcon();
				if (drawable != null) {
					// mutate lets the tint change only this icon, not other drawables built from
					// the same resource.
					drawable.mutate();
					drawable.setColorFilter(Color.parseColor(mProperty.theme_color), PorterDuff.Mode.SRC_ATOP);
				}
				mMenuItemGridView.setIcon(drawable);
			}

			if (mMenuItemListView != null) {
				Drawable drawable = mMenuItemListView.getIcon();
				if (drawable != null) {
					drawable.mutate();
					drawable.setColorFilter(Color.parseColor(mProperty.theme_color), PorterDuff.Mode.SRC_ATOP);
				}
				mMenuItemListView.setIcon(drawable);
			}
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_grid_view:
				// Switching builds a new child fragment over the same mItems, and
				// invalidateOptionsMenu then swaps the toggle icon.
				mGridFragment = GeneralGridFragment.newInstance(mSelfFragmentManager,
						R.id.venues_container, false, mItems);
				mGridFragment.setOnItemClickListener(mOnItemClickListener);
				mIsGridView = true;
				getActivity().invalidateOptionsMenu();
				return true;
			case R.id.menu_list_view:
				mListFragment = GeneralListFragment.newInstance(mSelfFragmentManager, R.id.venues_container,
						false, mItems);
				mListFragment.setOnItemClickListener(mOnItemClickListener);
				mIsGridView = false;
				getActivity().invalidateOptionsMenu();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Both lists are saved so a recreated fragment can show the last venues before any new
		// reply arrives.
		outState.putSerializable(EXTRA_STATE_VENUES, mVenues);
		outState.putSerializable(EXTRA_STATE_ITEMS, mItems);
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			try {
				// A position past the end of mVenues is ignored, so nothing is requested when the
				// lists are out of step.
				if (position < mVenues.size()) {
					Venue venue = mVenues.get(position);

					{
						GetVenueByIdRequest request = new GetVenueByIdRequest();
						request.username = mPreferences.getString("Username",
								new String());
						request.token = mPreferences.getString("Token", new String());
						request.from = "android";
						request.language_id = mPreferences.getString("DisplayLanguage",
								new String());
						request.property_id = mProperty.property_id;
						// The venue's pid is sent as venue_id, and the position goes to the
						// callback so the reply replaces the same slot.
						request.venue_id = venue.pid;

						VenueCallback callback = new VenueCallback(getContext(),
								Api.getApi(Api.GET_VENUE_BY_ID), request, position);

						Ion.with(getActivity()).load(Api.getApi(Api.GET_VENUE_BY_ID))
								.progressDialog(((MainActivity) getActivity()).getProgressDialog())
								.setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject()).asJsonObject()
								.withResponse()
								.setCallback(callback);
					}
				}
			} catch (Exception e) {
				// Any failure while building or sending the request is logged and shown to the
				// user instead of propagating to the adapter.
				Log.e(TAG, e.getMessage(), e);

				if (isAdded() && mVenuesBaseContainer != null && mVenuesBaseContainer.getContext() != null) {
					// Dismissing any visible Snackbar first keeps at most one message on screen.
					if (mSnackbar != null) {
						if (mSnackbar.isShown()) {
							mSnackbar.dismiss();
						}
					}
					mSnackbar = Snackbar.make(mVenuesBaseContainer, e.getMessage(), Snackbar.LENGTH_LONG);
					mSnackbar.show();
				}
			}
		}
	};

	/**
	 * Keeps its own property reference, passed in at construction, which shadows the outer
	 * mProperty inside this class.
	 */
	private class VenuesCallback extends ApiCallback {
		Property mProperty;

		VenuesCallback(Context context, String api, ApiRequest request, Property property) {
			super(context, api, request);

			this.mProperty = property;
		}

		@Override
		public void onCompleted(Exception e, Response<JsonObject> result) {
			// mObject, mErrorString, mApi and mRequest are inherited from ApiCallback and are read
			// only after this call.
			super.onCompleted(e, result);

			GetVenuesResponse response = null;

			if (mObject != null) {
				try {
					Type type = new TypeToken<GetVenuesResponse>() {}.getType();
					response = mGson.fromJson(mObject, type);
				} catch (Exception ex) {
					// A parse failure logs the API, HTTP status code, request and raw body, and
					// leaves response null so the error branch runs.
					Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi,
							result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
							mObject.toString()));
					Log.e(TAG, ex.getMessage(), ex);
				}
			}

			if (response != null && response.success && response.data != null
					&& response.data.venues != null) {
				// The replies replace the old lists rather than being added to them, so repeated
				// loads do not duplicate venues.
				mVenues.clear();
				mVenues.addAll(response.data.venues);

				// The property's list is created when absent, so VenueCallback can later call set
				// on it at the same index.
				if (mProperty.venues == null) {
					mProperty.venues = new ArrayList<>();
				}
				mProperty.venues.clear();
				mProperty.venues.addAll(mVenues);

				mItems.clear();

				for (Venue v : mVenues) {
					// Each item pairs the venue name with its image path turned into a server URL
					// by Utilities.getServerResourceUrl.
					GeneralListItem item = new GeneralListItem(v.name, Utilities.getServerResourceUrl(v.image_path_m));
					mItems.add(item);
				}

				// Only child fragments that have been created are refreshed; each gets the
				// listener again.
				if (mGridFragment != null) {
					mGridFragment.updateItemList();
					mGridFragment.setOnItemClickListener(mOnItemClickListener);
				}

				if (mListFragment != null) {
					mListFragment.updateItemList();
					mListFragment.setOnItemClickListener(mOnItemClickListener);
				}
			} else {
				// A generic network message is the fallback when the reply is unusable and no
				// error text has been set.
				if (mErrorString.isEmpty()) {
					mErrorString = getString(R.string.error_network_error);
				}
			}

			// The isAdded check keeps a reply that arrives after the fragment is detached from
			// touching its views.
			if (!mErrorString.isEmpty() && isAdded() &&
					mVenuesBaseContainer != null && mVenuesBaseContainer.getContext() != null) {
				if (mSnackbar != null) {
					if (mSnackbar.isShown()) {
						mSnackbar.dismiss();
					}
				}
				mSnackbar = Snackbar.make(mVenuesBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
				mSnackbar.show();
			}
		}
	}


	private class VenueCallback extends ApiCallback {
		/**
		 * The list position that was tapped, used to store the fetched venue back into both lists.
		 */
		private int mIndex;

		VenueCallback(Context context, String api, ApiRequest request, int index) {
			super(context, api, request);

			this.mIndex = index;
		}

		@Override
		public void onCompleted(Exception e, Response<JsonObject> result) {
			super.onCompleted(e, result);

			// The user may have left the screen before the reply came: there is nothing to open.
			if (!isAdded()) {
				return;
			}

			GetVenueByIdResponse response = null;

			if (mObject != null) {
				try {
					Type type = new TypeToken<GetVenueByIdResponse>() {}.getType();
					response = mGson.fromJson(mObject, type);
				} catch (Exception ex) {
					Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi,
							result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
							mObject.toString()));
					Log.e(TAG, ex.getMessage(), ex);
				}
			}

			if (response != null && response.success && response.data != null
					&& response.data.venue != null) {
				Venue venue = response.data.venue;

				// The fresh record replaces the summary at the tapped index in both mVenues and
				// the property's venue list.
				mVenues.set(mIndex, venue);
				mProperty.venues.set(mIndex, venue);

				// A non-zero is_full shows the full dialog in this fragment's child manager; null
				// or 0 opens the booking screen in the activity's main container.
				if (venue.is_full != null && venue.is_full != 0) {
					BookingFullDialog.newInstance(mSelfFragmentManager);
				} else {
					BookingVenueContainerFragment.newInstance(getActivity().getSupportFragmentManager(),
							R.id.main_activity_container, true, venue);
				}
			} else {
				if (mErrorString.isEmpty()) {
					mErrorString = getString(R.string.error_network_error);
				}
			}

			// Unlike VenuesCallback there is no isAdded check here, because the early return above
			// already handles it.
			if (!mErrorString.isEmpty() &&
					mVenuesBaseContainer != null && mVenuesBaseContainer.getContext() != null) {
				if (mSnackbar != null) {
					if (mSnackbar.isShown()) {
						mSnackbar.dismiss();
					}
				}
				mSnackbar = Snackbar.make(mVenuesBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
				mSnackbar.show();
			}
		}
	}
}
