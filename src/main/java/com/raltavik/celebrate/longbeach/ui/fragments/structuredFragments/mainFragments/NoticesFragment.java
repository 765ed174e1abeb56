/*
 * Shows two tabs of notices, management first and clubhouse second, each page a NoticeListFragment
 * built from a list this fragment owns. onCreate restores both lists from saved state or starts
 * them empty, then creates the pager adapter. onViewCreated colours the tab strip with the theme
 * colour, binds the pager and starts the fetch. The fetch posts the stored username, token and
 * display language as JSON through Ion. Its callback refills both lists in place and swaps in a
 * fresh adapter so the pages are rebuilt, and onSaveInstanceState writes the same lists out so a
 * recreated fragment shows the last fetched notices.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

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
import com.raltavik.celebrate.longbeach.objects.requests.GetNoticesByUserRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetNoticesByUserResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.noticesFragments.NoticeListFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class NoticesFragment extends Fragment {

    private static final String TAG = NoticesFragment.class.getSimpleName();
    private FragmentManager mSelfFragmentManager;
    private Gson mGson;
    private int mColor;
    private SlidingTabLayout mTabLayout;
    private ViewPager mPager;
    /**
     * The callback clears and refills these lists rather than reassigning them. They are only ever
     * set to ArrayList values, which is why the ArrayList casts in onSaveInstanceState and the
     * adapter hold.
     */
    private List<Notice> mManagementNotices;
    private List<Notice> mClubHouseNotices;
    private NoticeFragmentAdapter mAdapter;
    private SharedPreferences mPreferences;

    /**
     * Bundle keys shared by onCreate, which reads them, and onSaveInstanceState, which writes
     * them.
     */
    private static final String EXTRA_STATE_MANAGEMENT_NOTICES = "ExtraManagementNotices";
    private static final String EXTRA_STATE_CLUB_HOUSE_NOTICES = "ExtraClubHouseNotices";

    public NoticesFragment(){
    }

    /**
     * Commits a replace into containerId under TAG. With addHistory the transaction goes on the
     * back stack, so Back returns to whatever it replaced. The instance is already committed when
     * returned.
     */
    public static NoticesFragment newInstance(FragmentManager fragmentManager, int containerId, boolean addHistory){
        NoticesFragment noticesFragment = new NoticesFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, noticesFragment, TAG);
        if(addHistory)
            transaction.addToBackStack(null);
        transaction.commit();
        return noticesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation both lists come from the bundle written by onSaveInstanceState. A missing
        // key yields null, which the checks below turn into an empty list.
        if(savedInstanceState != null){
            mManagementNotices = (ArrayList<Notice>) savedInstanceState.getSerializable(EXTRA_STATE_MANAGEMENT_NOTICES);
            mClubHouseNotices = (ArrayList<Notice>) savedInstanceState.getSerializable(EXTRA_STATE_CLUB_HOUSE_NOTICES);
        }
        // The notice pages are nested fragments, so the adapter is given this fragment's child
        // manager rather than the activity's.
        mSelfFragmentManager = getChildFragmentManager();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        mGson = new Gson();
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
        if(mManagementNotices == null){
            mManagementNotices = new ArrayList<>();
        }
        if(mClubHouseNotices == null){
            mClubHouseNotices = new ArrayList<>();
        }
        mAdapter = new NoticeFragmentAdapter(mSelfFragmentManager);
        // Needed so the framework calls onPrepareOptionsMenu for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Empties the whole options menu, so no action items show while notices are on screen.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notices, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs_notice);
        mPager = (ViewPager) view.findViewById(R.id.pager_notice);

        // ColorStateList uses the first state set that matches, and the empty set matches
        // everything, so it must stay last. A selected or pressed tab gets mColor; any other tab
        // gets tab_menu_unselected.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected },
                new int[] { android.R.attr.state_pressed },
                new int[] {  }
        };

        int[] colors = new int[] {
                mColor,
                mColor,
                getResources().getColor(R.color.tab_menu_unselected)
        };

        ColorStateList csl = new ColorStateList(states, colors);
        mTabLayout.setSelectedIndicatorColors(mColor);
        mTabLayout.setCustomTextColor(csl);

        mPager.setAdapter(mAdapter);
        mTabLayout.setDistributeEvenly(true);
        mTabLayout.setViewPager(mPager);

        // Runs each time the view is built, including when the fragment comes back from the back
        // stack, so notices are fetched again on every return.
        loadNotices();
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
        outState.putSerializable(EXTRA_STATE_MANAGEMENT_NOTICES, (ArrayList<Notice>)mManagementNotices);
        outState.putSerializable(EXTRA_STATE_CLUB_HOUSE_NOTICES, (ArrayList<Notice>)mClubHouseNotices);
    }

    private void loadNotices(){
        try {

            GetNoticesByUserRequest request = new GetNoticesByUserRequest();
            // Missing preferences become empty strings, and the request is still sent with them.
            request.username = mPreferences.getString("Username", new String());
            request.token = mPreferences.getString("Token", new String());
            request.language_id = mPreferences.getString("DisplayLanguage", new String());
            request.from = "android";

            // The callback gets the same URL and request so that it can log both if the response
            // cannot be parsed.
            GetNoticesByUserCallback callback = new GetNoticesByUserCallback(this.getContext(), Api.getApi(Api.GET_NOTICES_BY_USER), request);
            // Shows the activity's progress dialog while the Gson-serialised request is posted as
            // the JSON body. The cast requires the host activity to be MainActivity.
            Ion.with(this.getContext())
                    .load(Api.getApi(Api.GET_NOTICES_BY_USER))
                    .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);

        }catch (Exception e){
            // Any exception here, such as a failed cast, means no request is made, and both lists
            // keep their current contents.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private class GetNoticesByUserCallback extends ApiCallback{

        GetNoticesByUserCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            // The response can arrive after the fragment is detached. Without this check,
            // getString and the pager calls below would run without a host.
            if(!isAdded()){
                return;
            }

            GetNoticesByUserResponse response = null;
            if(mObject != null) {
                try{
                    response = mGson.fromJson(mObject, new TypeToken<GetNoticesByUserResponse>(){}.getType());
                }catch (Exception exception){
                    // Logs the API, HTTP status, request JSON and raw body. response stays null,
                    // so the error branch below runs.
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response,mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, exception.getMessage(), exception);
                }
            }

            if(response != null && response.success && response.data != null) {

                // addAll would throw on a null collection, so an absent push list is treated as
                // empty.
                if(response.data.club_pushes == null)
                    response.data.club_pushes = new ArrayList<>();
                if(response.data.management_pushes == null)
                    response.data.management_pushes = new ArrayList<>();

                // Clearing and refilling the owned lists keeps the instances that
                // onSaveInstanceState saves.
                mClubHouseNotices.clear();
                mManagementNotices.clear();

                mClubHouseNotices.addAll(response.data.club_pushes);
                mManagementNotices.addAll(response.data.management_pushes);

                // FragmentStatePagerAdapter keeps the pages it has built. Detaching the old
                // adapter and attaching a new one makes getItem run again, so the pages are built
                // from the refilled lists.
                mPager.setAdapter(null);
                mAdapter = new NoticeFragmentAdapter(mSelfFragmentManager);
                mPager.setAdapter(mAdapter);

            }else if(mErrorString.isEmpty()){
                // Falls back to a generic network message only when no error text is set yet.
                mErrorString = getString(R.string.error_network_error);
            }
        }
    }

    /**
     * Maps page 0 to management notices and page 1 to clubhouse notices. getCount is fixed at 2,
     * so the pager never asks for the default branch.
     */
    private class NoticeFragmentAdapter extends FragmentStatePagerAdapter {

        NoticeFragmentAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    return NoticeListFragment.newInstance((ArrayList)mManagementNotices);
                case 1:
                    return NoticeListFragment.newInstance((ArrayList)mClubHouseNotices);
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0 and 1 gets an empty title.
            String result = new String();
            switch (position){
                case 0:
                    result = getString(R.string.notice_management);
                    break;
                case 1:
                    result = getString(R.string.notice_clubhouse);
                    break;
            }
            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
