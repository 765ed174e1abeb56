/*
 * Runs the account settings screen, where the user picks a display language and turns auto-login,
 * push notifications and booking reminders on or off. onCreate loads the preferences, theme colour
 * and language labels. onViewCreated binds the views, tints them and sets the switches from stored
 * values. A tap on a row flips its switch, and a switch change writes its preference key. For
 * notifications and reminders that change is also sent to the server. A language picked in the
 * dialog goes to the server, and SettingsCallback changes the app locale only when that call
 * succeeds.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.accountFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.raltavik.celebrate.longbeach.CelebrateApplication;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.SetPreferenceLanguageRequest;
import com.raltavik.celebrate.longbeach.objects.requests.SetReceivePushRequest;
import com.raltavik.celebrate.longbeach.objects.responses.ApiResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.ListPickerDialog;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends Fragment {
	private static final String TAG = SettingsFragment.class.getSimpleName();

	// Elements
	private Snackbar mSnackbar;
	private LinearLayout mBtnSettingsLanguage;
	private LinearLayout mBtnSettingAutoLogin;
	private LinearLayout mBtnSettingNotifications;
	private LinearLayout mBtnSettingBookingReminder;
	private LinearLayout mSettingsBasicContainer;
	private TextView mTxtSettingsLanguage;
	private SwitchCompat mSwitchSettingAutoLogin;
	private SwitchCompat mSwitchSettingNotifications;
	private SwitchCompat mSwitchSettingBookingReminder;
	private Toolbar mToolbarSettings;

	// Misc
	private int mColor;
	private Gson mGson;
	/**
	 * Labels shown in the language picker. The picker position is turned into a language id in
	 * mOnItemClickListener, so the order of this array must match those cases.
	 */
	private List<String> mLanguages;
	private SharedPreferences mPreferences;

	/**
	 * Replaces whatever sits in containerViewId with a new instance tagged TAG. commit() only
	 * schedules the transaction, so the returned fragment is not yet attached when this method
	 * returns.
	 */
	public static SettingsFragment newInstance(FragmentManager fm, int containerViewId, boolean addToBackStack) {
		SettingsFragment settingsFragment = new SettingsFragment();

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(containerViewId, settingsFragment, TAG);
		if (addToBackStack) ft.addToBackStack(null);
		ft.commit();

		return settingsFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		mGson = new Gson();
		// The stored colour string must be something Color.parseColor accepts, or it throws
		// IllegalArgumentException and onCreate fails.
		mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
		// Copied into an ArrayList because the language click handler casts mLanguages to
		// ArrayList when it builds the picker dialog.
		mLanguages = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.languages)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mSettingsBasicContainer = view.findViewById(R.id.settings_basic_container);
		mToolbarSettings = view.findViewById(R.id.toolbar_settings);
		mBtnSettingsLanguage = view.findViewById(R.id.btn_settings_language);
		mTxtSettingsLanguage = view.findViewById(R.id.txt_settings_language);
		mBtnSettingAutoLogin = view.findViewById(R.id.btn_settings_auto_login);
		mSwitchSettingAutoLogin = view.findViewById(R.id.switch_auto_login);
		mBtnSettingNotifications = view.findViewById(R.id.btn_settings_notifications);
		mSwitchSettingNotifications = view.findViewById(R.id.switch_notifications);
		mBtnSettingBookingReminder = view.findViewById(R.id.btn_settings_booking_reminder);
		mSwitchSettingBookingReminder = view.findViewById(R.id.switch_booking_reminder);

		((MainActivity) getActivity()).setSupportActionBar(mToolbarSettings);

		View.OnClickListener navigationClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		};

		// Set colour for toolbar navigation button
		Drawable navigationButtonDrawable = getResources().getDrawable(R.drawable.btn_back);
		if (navigationButtonDrawable != null) {
			// mutate() gives this drawable its own state, so the colour filter does not tint other
			// users of the btn_back resource.
			navigationButtonDrawable.mutate();
			navigationButtonDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
		}

		mToolbarSettings.setTitle(R.string.account_settings);
		mToolbarSettings.setNavigationIcon(navigationButtonDrawable);
		mToolbarSettings.setNavigationOnClickListener(navigationClickListener);

		// Set switch theme color
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_checked},
				new int[]{}
		};

		// ColorStateList tries its state sets in order. The checked state comes first, and the
		// empty set after it matches every other state, so unchecked thumbs use text_secondary.
		int[] colours = new int[]{
				mColor,
				getResources().getColor(R.color.text_secondary)
		};

		mSwitchSettingAutoLogin.setThumbTintList(new ColorStateList(states, colours));
		mSwitchSettingNotifications.setThumbTintList(new ColorStateList(states, colours));
		mSwitchSettingBookingReminder.setThumbTintList(new ColorStateList(states, colours));

		Locale currentLocale = Locale.getDefault();
		// Shows the default locale's language name in that language, for example "français" under
		// a French locale. It does not read the DisplayLanguage preference.
		mTxtSettingsLanguage.setText(currentLocale.getDisplayLanguage(currentLocale));

		// Every switch defaults to on when its key has never been stored. The checked state is set
		// before the change listeners are attached below, so loading stored values neither writes
		// them back nor sends requests.
		mSwitchSettingAutoLogin.setChecked(mPreferences.getBoolean("AutoLogin", true));
		mSwitchSettingNotifications.setChecked(mPreferences.getBoolean("Notifications", true));
		mSwitchSettingBookingReminder.setChecked(mPreferences.getBoolean("BookingReminder", true));

		mBtnSettingsLanguage.setOnClickListener(mOnClickListener);
		mBtnSettingAutoLogin.setOnClickListener(mOnClickListener);
		mBtnSettingNotifications.setOnClickListener(mOnClickListener);
		mBtnSettingBookingReminder.setOnClickListener(mOnClickListener);

		mSwitchSettingAutoLogin.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mSwitchSettingNotifications.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mSwitchSettingBookingReminder.setOnCheckedChangeListener(mOnCheckedChangeListener);
	}

	// Callbacks
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			// Notifications and booking reminders are saved with commit(), and the server is
			// called only when the write succeeded. Auto-login has no server call, so it uses the
			// asynchronous apply().
			switch (compoundButton.getId()) {
				case R.id.switch_notifications:
					SharedPreferences.Editor preferencesEditor = mPreferences.edit();
					preferencesEditor.putBoolean("Notifications", b);
					if (preferencesEditor.commit()) setReceiveNotifications(b);
					break;

				case R.id.switch_auto_login:
					preferencesEditor = mPreferences.edit();
					preferencesEditor.putBoolean("AutoLogin", b);
					preferencesEditor.apply();
					break;

				case R.id.switch_booking_reminder:
					preferencesEditor = mPreferences.edit();
					preferencesEditor.putBoolean("BookingReminder", b);
					if (preferencesEditor.commit()) setReceiveReminder(b);
					break;
			}
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only clicks from the list_picker dialog list are handled. Position 1 gives "tc",
			// position 2 gives "sc", and position 0 or any other position stays "en".
			if (parent.getId() == R.id.list_picker) { // Language picker
				String preferenceLanguageId = "en"; // default
				switch (position) {
					case 1:
						preferenceLanguageId = "tc";
						break;

					case 2:
						preferenceLanguageId = "sc";
						break;
				}

				setPreferenceLanguage(preferenceLanguageId);
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.btn_settings_language:
					// The dialog reports a chosen row through mOnItemClickListener, which starts
					// the language request.
					ListPickerDialog.newInstance(getChildFragmentManager(), (ArrayList<String>) mLanguages).setOnItemClickListener(mOnItemClickListener);
					break;

				case R.id.btn_settings_auto_login:
					// Flipping the switch here fires mOnCheckedChangeListener, so a tap on a row
					// saves and sends the same way as a tap on the switch itself.
					mSwitchSettingAutoLogin.setChecked(!mSwitchSettingAutoLogin.isChecked());
					break;

				case R.id.btn_settings_notifications:
					mSwitchSettingNotifications.setChecked(!mSwitchSettingNotifications.isChecked());
					break;

				case R.id.btn_settings_booking_reminder:
					mSwitchSettingBookingReminder.setChecked(!mSwitchSettingBookingReminder.isChecked());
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	// async methods
	private void setPreferenceLanguage(String preference_language_id) {
		// Builds the request from the stored session values, with an empty string for any missing
		// key, and posts it as JSON while the activity's progress dialog is shown. Any exception
		// while building or starting the request is only logged. The server's reply goes to
		// SettingsCallback.
		try {
			SetPreferenceLanguageRequest request = new SetPreferenceLanguageRequest();
			request.username = mPreferences.getString("Username", new String());
			request.token = mPreferences.getString("Token", new String());
			// language_id carries the current display language, while preference_language_id
			// carries the newly chosen one.
			request.language_id = mPreferences.getString("DisplayLanguage", new String());
			request.from = "android";
			request.preference_language_id = preference_language_id;

			String api = Api.SET_PREFERENCE_LANGUAGE;
			// This is the only call that passes the api name as settingApi, which lets the
			// callback apply the new locale after success.
			SettingsCallback requestCallback = new SettingsCallback(getContext(), Api.getApi(api), request, api);

			Ion.with(getContext())
					.load(Api.getApi(api))
					.progressDialog(((MainActivity) getActivity()).getProgressDialog())
					.setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
					.asJsonObject()
					.withResponse()
					.setCallback(requestCallback);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Sends the notification choice as receive 1 for on and 0 for off. The stored preference has
	 * already been committed, so a failed request leaves the local value and the server out of
	 * step, and the user sees only the error snackbar.
	 */
	private void setReceiveNotifications(boolean b) {
		try {
			SetReceivePushRequest request = new SetReceivePushRequest();
			request.username = mPreferences.getString("Username", new String());
			request.token = mPreferences.getString("Token", new String());
			request.language_id = mPreferences.getString("DisplayLanguage", new String());
			request.from = "android";
			request.receive = b ? 1 : 0;

			String api = Api.SET_RECEIVE_PUSH;
			SettingsCallback requestCallback = new SettingsCallback(getContext(), Api.getApi(api), request);

			Ion.with(getContext())
					.load(Api.getApi(api))
					.progressDialog(((MainActivity) getActivity()).getProgressDialog())
					.setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
					.asJsonObject()
					.withResponse()
					.setCallback(requestCallback);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Same request shape as setReceiveNotifications, sent to the reminder endpoint instead.
	 */
	private void setReceiveReminder(boolean b) {
		try {
			SetReceivePushRequest request = new SetReceivePushRequest();
			request.username = mPreferences.getString("Username", new String());
			request.token = mPreferences.getString("Token", new String());
			request.language_id = mPreferences.getString("DisplayLanguage", new String());
			request.from = "android";
			request.receive = b ? 1 : 0;

			String api = Api.SET_RECEIVE_REMINDER;
			SettingsCallback requestCallback = new SettingsCallback(getContext(), Api.getApi(api), request);

			Ion.with(getContext())
					.load(Api.getApi(api))
					.progressDialog(((MainActivity) getActivity()).getProgressDialog())
					.setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
					.asJsonObject()
					.withResponse()
					.setCallback(requestCallback);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}


	/**
	 * Handles every server reply from this screen. It relies on mObject, mErrorString, mApi and
	 * mRequest inherited from ApiCallback after super.onCompleted has run.
	 */
	private class SettingsCallback extends ApiCallback {
		String mSettingApi;

		/**
		 * Used by the push and reminder calls. mSettingApi stays null, so no success action runs
		 * for them.
		 */
		SettingsCallback(Context context, String api, ApiRequest request) {
			super(context, api, request);
		}

		SettingsCallback(Context context, String api, ApiRequest request, String settingApi) {
			super(context, api, request);
			mSettingApi = settingApi;
		}

		@Override
		public void onCompleted(Exception e, Response<JsonObject> result) {
			super.onCompleted(e, result);

			// Once the fragment is detached, getString and getActivity below would fail or return
			// null, so the reply is dropped.
			if (!isAdded()) {
				return;
			}

			ApiResponse response = null;
			if (mObject != null) {
				try {
					// If parsing fails, the api name, HTTP code, request body and raw reply are
					// logged, and response stays null so the error path below runs.
					response = mGson.fromJson(mObject, new TypeToken<ApiResponse>(){}.getType());
				} catch (Exception e1) {
					Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
					Log.e(TAG, e1.getMessage(), e1);
				}
			}

			if (response == null || !response.success) {
				// A server error message already held in mErrorString is kept; the generic network
				// error is used only when that message is empty.
				if (mErrorString.isEmpty()) mErrorString = getString(R.string.error_network_error);
			} else {
				// A switch on a null String throws NullPointerException, so a null mSettingApi is
				// mapped to "" and matches no case.
				switch (mSettingApi != null ? mSettingApi : "") {
					case Api.SET_PREFERENCE_LANGUAGE:
						((CelebrateApplication) SettingsFragment.this.getActivity().getApplication())
								.changeApplicationLocale(((SetPreferenceLanguageRequest) mRequest).preference_language_id, getActivity());
						break;
				}
			}

			if (!mErrorString.isEmpty()) {
				// The reply can arrive after the fragment's view is destroyed, so the snackbar is
				// shown only while the view is still present.
				if (mSettingsBasicContainer != null && mSettingsBasicContainer.getContext() != null) {
					// Any snackbar still on screen is dismissed first, so a fast series of failed
					// replies shows only the latest message.
					if (mSnackbar != null && mSnackbar.isShown()) mSnackbar.dismiss();
					mSnackbar = Snackbar.make(mSettingsBasicContainer, mErrorString, Snackbar.LENGTH_LONG);
					mSnackbar.show();
				}
			}
		}
	}
}
