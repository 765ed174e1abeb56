/*
 * Shows the current property's courses as a grid or a list and opens booking for the course the
 * user picks. When the view is created, a course-list request goes to the server. Its callback
 * fills mCourses and the parallel display list mItems in the same order, copies the courses into
 * the property, and refreshes the grid or list fragment. A tap at position i asks the server for
 * full details of course i. That reply either shows a "full" dialog or pushes the booking screen.
 * The menu swaps between grid and list, and both lists survive recreation through the saved-state
 * bundle.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.bookingFragments;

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
import com.raltavik.celebrate.longbeach.objects.Course;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.others.GeneralListItem;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetCourseByIdRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetCoursesRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetCourseByIdResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetCoursesResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.BookingFullDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.GeneralGridFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.GeneralListFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.BookingCourseContainerFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.utilities.Utilities;

import java.util.ArrayList;

public class CoursesFragment extends Fragment
{
    // Global identifiers
    private static final String TAG = CoursesFragment.class.getSimpleName();
    /**
     * Bundle keys under which onSaveInstanceState stores the two lists and onCreate reads them
     * back.
     */
    private static final String EXTRA_STATE_COURSES = "ExtraCourses";
    private static final String EXTRA_STATE_ITEMS = "ExtraItems";

    // Data variables
    private boolean mIsGridView = true;

    // UI and facilitators
    private Snackbar mSnackbar;
    /**
     * Anchor view for every Snackbar. It stays null until onViewCreated binds it, which is why
     * each error path checks it first.
     */
    private LinearLayout mCoursesBaseContainer;
    private Gson mGson;
    /**
     * Child fragment manager that hosts the grid or list fragment in courses_container and also
     * shows the full-course dialog.
     */
    private FragmentManager mSelfFragmentManager;
    private SharedPreferences mPreferences;
    private GeneralGridFragment mGridFragment;
    private GeneralListFragment mListFragment;
    /**
     * Each is set only when its menu is inflated and is kept afterwards, so onPrepareOptionsMenu
     * can tint whichever is non-null.
     */
    private MenuItem mMenuItemGridView;
    private MenuItem mMenuItemListView;

    /**
     * Taken from MainActivity in onCreate. When it is null, onViewCreated sends no course request
     * and the grid stays empty.
     */
    private Property mProperty;
    /**
     * mCourses and mItems are parallel: item i is built from course i, so a click position indexes
     * both.
     */
    private ArrayList<Course> mCourses;
    private ArrayList<GeneralListItem> mItems;

    public CoursesFragment()
    {
        // Required empty public constructor
    }

    /**
     * Shared by the grid and list fragments, and re-attached after every refresh and view switch.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            try
            {
                // Ignores positions with no matching course, for example a click before the course
                // list has arrived.
                if(i < mCourses.size())
                {
                    Course course = mCourses.get(i);

                    GetCourseByIdRequest getCourseByIdRequest = new GetCourseByIdRequest();
                    // Credentials and language come from default shared preferences, and each
                    // falls back to an empty string when the key is absent.
                    getCourseByIdRequest.username = mPreferences.getString("Username", new String());
                    getCourseByIdRequest.token = mPreferences.getString("Token", new String());
                    getCourseByIdRequest.from = "android";
                    getCourseByIdRequest.language_id = mPreferences.getString("DisplayLanguage", new String());
                    // The server looks the course up by the summary's pid.
                    getCourseByIdRequest.course_id = course.pid;

                    // The clicked position i travels with the callback so the detailed reply
                    // replaces the same entry. The activity's progress dialog is shown while the
                    // request runs.
                    Ion.with(getActivity())
                            .load(Api.getApi(Api.GET_COURSE_BY_ID))
                            .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                            .setJsonObjectBody(mGson.toJsonTree(getCourseByIdRequest).getAsJsonObject())
                            .asJsonObject().withResponse().setCallback(new GetCourseCallback(getContext(), Api.getApi(Api.GET_COURSE_BY_ID), getCourseByIdRequest, i));
                }
            }

            catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);

                // The Snackbar needs an attached fragment and a bound container, so without them
                // the error is only logged.
                if (isAdded() && mCoursesBaseContainer != null && mCoursesBaseContainer.getContext() != null)
                {
                    if (mSnackbar != null && mSnackbar.isShown())
                    { mSnackbar.dismiss(); }

                    mSnackbar = Snackbar.make(mCoursesBaseContainer, e.getMessage(), Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }
        }
    };

    // Utilities
    public static CoursesFragment newInstance()
    { return new CoursesFragment(); }

    // Lifecycle methods
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After recreation, both lists come back from the bundle saved in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            mCourses = (ArrayList<Course>) savedInstanceState.getSerializable(EXTRA_STATE_COURSES);
            mItems = (ArrayList<GeneralListItem>) savedInstanceState.getSerializable(EXTRA_STATE_ITEMS);
        }

        // Empty lists stand in when there is no saved state or a key was missing, so later code
        // never meets null lists.
        if (mCourses == null)
        { mCourses = new ArrayList<>(); }

        if (mItems == null)
        { mItems = new ArrayList<>(); }

        mSelfFragmentManager = getChildFragmentManager();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mGson = new Gson();
        // The cast requires the host activity to be MainActivity, and it throws a
        // ClassCastException otherwise.
        mProperty = ((MainActivity)getActivity()).getProperty();

        // Without this, onCreateOptionsMenu and the grid/list toggle would never be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        return layoutInflater.inflate(R.layout.fragment_bookings_courses, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Binding views
        mCoursesBaseContainer = (LinearLayout) view.findViewById(R.id.courses_base_container);

        // The request is sent on every view creation, including after a restore, so the restored
        // lists are overwritten once the reply arrives.
        if (mProperty != null)
        {
            try
            {
                GetCoursesRequest getCoursesRequest = new GetCoursesRequest();
                getCoursesRequest.username = mPreferences.getString("Username", new String());
                getCoursesRequest.token = mPreferences.getString("Token", new String());
                getCoursesRequest.from = "android";
                getCoursesRequest.language_id = mPreferences.getString("DisplayLanguage", new String());
                // Limits the returned courses to the property taken from the activity.
                getCoursesRequest.property_id = mProperty.property_id;

                // The property captured here is the one the callback later fills, even if the
                // fragment's field changes in between.
                Ion.with(getActivity())
                        .load(Api.getApi(Api.GET_COURSES))
                        .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                        .setJsonObjectBody(mGson.toJsonTree(getCoursesRequest).getAsJsonObject())
                        .asJsonObject().withResponse().setCallback(new CoursesCallback(getContext(), Api.getApi(Api.GET_COURSES), getCoursesRequest, mProperty));
            }

            catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);

                if (isAdded() && mCoursesBaseContainer != null && mCoursesBaseContainer.getContext() != null)
                {
                    if (mSnackbar != null && mSnackbar.isShown())
                    { mSnackbar.dismiss(); }

                    mSnackbar = Snackbar.make(mCoursesBaseContainer, e.getMessage(), Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }
        }

        // Instantiating common fragments
        mGridFragment = GeneralGridFragment.newInstance(mSelfFragmentManager, R.id.courses_container, false, mItems);
        // Grid is the initial view, matching mIsGridView starting true, and it is built on the
        // same mItems object the callback later refills.
        mGridFragment.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clears earlier items so only one toggle icon shows after each invalidateOptionsMenu.
        menu.clear();

        // The menu offers the other view: grid mode inflates the list icon, and list mode inflates
        // the grid icon.
        if (mIsGridView)
        {
            inflater.inflate(R.menu.menu_change_view_list, menu);
            mMenuItemListView = menu.findItem(R.id.menu_list_view);
        }

        else
        {
            inflater.inflate(R.menu.menu_change_view_grid, menu);
            mMenuItemGridView = menu.findItem(R.id.menu_grid_view);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Change menu items' colors
        if (mProperty != null)
        {
            // Theme color
            if (mProperty.theme_color != null)
            {
                // Grid view
                if (mMenuItemGridView != null)
                {
                    // The icon may be null, in which case it is set back unchanged.
                    Drawable drawable = mMenuItemGridView.getIcon();

                    if (drawable != null)
                    {
                        // mutate gives this icon its own drawable state, so the colour filter does
                        // not tint other users of the same drawable resource.
                        drawable.mutate();
                        // parseColor expects a form such as "#RRGGBB" and throws
                        // IllegalArgumentException for any other string. SRC_ATOP paints the
                        // colour over the icon's opaque pixels only.
                        drawable.setColorFilter(Color.parseColor(mProperty.theme_color), PorterDuff.Mode.SRC_ATOP);
                    }

                    mMenuItemGridView.setIcon(drawable);
                }

                // List view
                if (mMenuItemListView != null)
                {
                    Drawable drawable = mMenuItemListView.getIcon();

                    if (drawable != null)
                    {
                        drawable.mutate();
                        drawable.setColorFilter(Color.parseColor(mProperty.theme_color), PorterDuff.Mode.SRC_ATOP);
                    }

                    mMenuItemListView.setIcon(drawable);
                }
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each choice builds a fresh view fragment over the same mItems and listener, then flips
        // mIsGridView so the menu shows the opposite icon.
        switch (item.getItemId())
        {
            case R.id.menu_grid_view:
                mGridFragment = GeneralGridFragment.newInstance(mSelfFragmentManager, R.id.courses_container, false, mItems);
                mGridFragment.setOnItemClickListener(mOnItemClickListener);

                mIsGridView = true;
                // Makes the activity rebuild its menu, which re-runs onCreateOptionsMenu and
                // onPrepareOptionsMenu with the new mode.
                getActivity().invalidateOptionsMenu();
                return true;

            case R.id.menu_list_view:
                mListFragment = GeneralListFragment.newInstance(mSelfFragmentManager, R.id.courses_container, false, mItems);
                mListFragment.setOnItemClickListener(mOnItemClickListener);

                mIsGridView = false;
                getActivity().invalidateOptionsMenu();
                return true;
        }

        // Other menu items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Saves the state of UI
        savedInstanceState.putSerializable(EXTRA_STATE_COURSES, mCourses);
        // putSerializable needs every element of both lists to be Serializable when the bundle is
        // written.
        savedInstanceState.putSerializable(EXTRA_STATE_ITEMS, mItems);
    }

    @Override
    public void onPause()
    { super.onPause(); }

    @Override
    public void onResume()
    { super.onResume(); }

    // Class declarations
    private class CoursesCallback extends ApiCallback
    {
        /**
         * Shadows the fragment's mProperty, so mProperty.courses below means the property passed
         * in when the request was made.
         */
        Property mProperty;

        CoursesCallback(Context context, String api, ApiRequest request, Property property)
        {
            super(context, api, request);

            mProperty = property;
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result)
        {
            super.onCompleted(e, result);

            GetCoursesResponse getCoursesResponse = null;

            // Parsing is skipped when the base callback left mObject null. A parse failure logs
            // the API URL, HTTP code, request and body, then leaves the response null.
            if (mObject != null)
            {
                try
                { getCoursesResponse = mGson.fromJson(mObject, new TypeToken<GetCoursesResponse>(){}.getType()); }

                catch (Exception e1)
                {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }

            // Only a successful reply with a non-null course list changes anything. Any other
            // outcome goes to the error branch.
            if (getCoursesResponse != null && getCoursesResponse.success && getCoursesResponse.data != null && getCoursesResponse.data.courses != null)
            {
                // The lists are cleared and refilled in place rather than reassigned, so
                // references handed out earlier, such as the one given to the grid fragment, still
                // point at them.
                mCourses.clear();
                mCourses.addAll(getCoursesResponse.data.courses);

                // The property's course list is created on first use and then mirrors mCourses in
                // the same order, which GetCourseCallback relies on when it sets by index.
                if (mProperty.courses == null)
                { mProperty.courses = new ArrayList<>(); }

                mProperty.courses.clear();
                mProperty.courses.addAll(mCourses);

                mItems.clear();
                for (Course course : mCourses)
                {
                    // One display item per course, in the same order: the name plus the server URL
                    // built from image_path_m.
                    GeneralListItem item = new GeneralListItem(course.name, Utilities.getServerResourceUrl(course.image_path_m));
                    mItems.add(item);
                }

                // Either fragment, or both after toggling, may exist, and each one that exists is
                // refreshed and given the listener again.
                if (mGridFragment != null)
                {
                    mGridFragment.updateItemList();
                    mGridFragment.setOnItemClickListener(mOnItemClickListener);
                }

                if (mListFragment != null)
                {
                    mListFragment.updateItemList();
                    mListFragment.setOnItemClickListener(mOnItemClickListener);
                }
            }

            else
            {
                // A message already set by the base callback is kept. Otherwise a generic network
                // error is shown.
                if (mErrorString.isEmpty())
                { mErrorString = getString(R.string.error_network_error); }
            }

            // Because mErrorString stays empty on success, the Snackbar appears only on failure
            // and only while the fragment is attached.
            if (!mErrorString.isEmpty() && isAdded() && mCoursesBaseContainer != null && mCoursesBaseContainer.getContext() != null)
            {
                if (mSnackbar != null && mSnackbar.isShown())
                { mSnackbar.dismiss(); }

                mSnackbar = Snackbar.make(mCoursesBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    private class GetCourseCallback extends ApiCallback
    {
        /**
         * Click position whose entry the detailed course replaces.
         */
        private int mIndex;

        GetCourseCallback(Context context, String api, ApiRequest request, int index)
        {
            super(context, api, request);
            mIndex = index;
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result)
        {
            super.onCompleted(e, result);

            // The user may have left the screen before the reply came: there is nothing to open.
            if (!isAdded())
            { return; }

            // Parsing and logging follow the same pattern as CoursesCallback.
            GetCourseByIdResponse getCourseByIdResponse = null;

            if (mObject != null)
            {
                try
                { getCourseByIdResponse = mGson.fromJson(mObject, new TypeToken<GetCourseByIdResponse>(){}.getType()); }

                catch (Exception e1)
                {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }

            // Only a successful reply that carries a course opens anything.
            if (getCourseByIdResponse != null && getCourseByIdResponse.success && getCourseByIdResponse.data != null && getCourseByIdResponse.data.course != null)
            {
                Course course = getCourseByIdResponse.data.course;

                if (course.fee != null)
                {
                    // Start every fee count at its minimum
                    for (int i = 0; i < course.fee.size(); i ++)
                    {
                        Course.Fee fee = course.fee.get(i);
                        fee.count = fee.min;
                        course.fee.set(i, fee);
                    }
                }

                // Swaps the summary for the detailed record at the clicked position in both lists.
                // For example, clicking position 2 replaces entry 2 in mCourses and in the
                // property's list.
                mCourses.set(mIndex, course);
                mProperty.courses.set(mIndex, course);

                // A non-zero is_full means the course is full
                if (course.is_full != null && course.is_full != 0)
                { BookingFullDialog.newInstance(mSelfFragmentManager); }

                else
                {
                    // Push the booking course detail fragment
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Uses the activity's manager, not the child one, so the booking screen
                    // replaces content in the main activity container.
                    BookingCourseContainerFragment.newInstance(fragmentManager, R.id.main_activity_container, true, course);
                }
            }

            else
            {
                if (mErrorString.isEmpty())
                { mErrorString = getString(R.string.error_network_error); }
            }

            // isAdded was already checked at the top, so only the container needs checking here.
            if (!mErrorString.isEmpty() && mCoursesBaseContainer != null && mCoursesBaseContainer.getContext() != null)
            {
                if (mSnackbar != null && mSnackbar.isShown())
                { mSnackbar.dismiss(); }

                mSnackbar = Snackbar.make(mCoursesBaseContainer, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }
}
