/*
 * Shows two shop tabs, EXCLUSIVE then JLL, each a ShopFragment given that shop's Offer, plus a
 * cart action that opens ShoppingContainerFragment. Every onResume resets the pager and starts a
 * chain of two category requests. The EXCLUSIVE callback stores its Offer and then requests JLL.
 * The JLL callback stores its Offer, closes the progress dialog and rebuilds the adapter so both
 * pages show fetched offers. A failed or unparseable response at either step ends the chain,
 * closes the dialog and, while the fragment is attached, shows the error text in a Snackbar. The
 * two Offer fields are shared by the callbacks and the adapter, which reads them whenever it
 * builds a page.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments;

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
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Offer;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.Shop;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetCategoriesRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetCategoriesResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.ShoppingContainerFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.shoppingFragments.ShopFragment;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.views.SlidingTabLayout;

import java.util.List;

public class ShoppingFragment extends Fragment {

    private static final String TAG = ShoppingFragment.class.getSimpleName();
    private FragmentManager mSelfFragmentManager;
    private Gson mGson;
    private SlidingTabLayout mTabLayout;
    private ViewPager mPager;
    /**
     * Taken from the activity in onCreate and may be null. Only its theme_color is used, to colour
     * the tabs.
     */
    private Property mProperty;
    private ShoppingFragmentAdapter mAdapter;
    private SharedPreferences mPreferences;
    /**
     * Replaced by the GetCategoriesCallback results. The adapter passes whichever instance is
     * current when a page is built.
     */
    private Offer mExclusiveOffer;
    private Offer mJllOffer;
    /**
     * Kept so that a new error can dismiss the Snackbar already on screen before showing its own.
     */
    private Snackbar mSnackbar;
    /**
     * Set in onCreateOptionsMenu. onPrepareOptionsMenu dereferences it, so the menu must be
     * created first.
     */
    private MenuItem mMenuCart;
    /**
     * Preference theme colour used only to tint the cart icon. The tabs use the property colour
     * instead.
     */
    private int mColor;

    public ShoppingFragment(){
    }

    /**
     * Commits a replace into containerId under TAG, adding to the back stack when addHistory is
     * set. The instance is returned already committed.
     */
    public static ShoppingFragment newInstance(FragmentManager fragmentManager, int containerId, boolean addHistory){
        ShoppingFragment shoppingFragment = new ShoppingFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, shoppingFragment, TAG);
        if(addHistory)
            transaction.addToBackStack(null);
        transaction.commit();
        return shoppingFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelfFragmentManager = getChildFragmentManager();
        mAdapter = new ShoppingFragmentAdapter(mSelfFragmentManager);
        // The cast requires the host activity to be MainActivity.
        mProperty = ((MainActivity)getActivity()).getProperty();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        mGson = new Gson();
        this.setHasOptionsMenu(true);
        // ThemeColor must be a string Color.parseColor accepts, otherwise onCreate throws.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPager = (ViewPager) view.findViewById(R.id.pager_booking);
        mTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs_booking);

        // Defaults to text_title and switches to the property's theme_color when both the property
        // and that field are present. That colour is used for the indicator and for selected or
        // pressed tab text.
        int color = getResources().getColor(R.color.text_title);
        if(mProperty != null && mProperty.theme_color != null){
            color = Color.parseColor(mProperty.theme_color);
        }

        // ColorStateList uses the first matching state set, so the empty catch-all set must come
        // last. An unselected, unpressed tab gets tab_menu_unselected.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected },
                new int[] { android.R.attr.state_pressed },
                new int[] {  }
        };

        int[] colors = new int[] {
                color,
                color,
                getResources().getColor(R.color.tab_menu_unselected)
        };

        ColorStateList csl = new ColorStateList(states, colors);
        mTabLayout.setSelectedIndicatorColors(color);
        mTabLayout.setCustomTextColor(csl);

        mPager.setAdapter(mAdapter);
        mTabLayout.setDistributeEvenly(true);
        mTabLayout.setViewPager(mPager);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items contributed by the activity or other fragments, leaving
        // only the cart item.
        menu.clear();
        inflater.inflate(R.menu.menu_cart, menu);
        mMenuCart = menu.findItem(R.id.menu_cart);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // mutate gives this icon its own drawable state, so the tint does not change other
        // drawables loaded from the same resource. SRC_ATOP paints mColor only over the icon's
        // opaque pixels, keeping its shape.
        Drawable cartIcon = mMenuCart.getIcon();
        if(cartIcon != null) {
            cartIcon.mutate();
            cartIcon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        mMenuCart.setIcon(cartIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch(itemId){
            case R.id.menu_cart:
                // Uses the activity's fragment manager rather than the child manager, so the cart
                // replaces this whole fragment in the main container and Back returns here.
                ShoppingContainerFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guarantees both pages get an Offer even before any response arrives.
        if(mExclusiveOffer == null)
            mExclusiveOffer = new Offer();
        if(mJllOffer == null)
            mJllOffer = new Offer();

        // Detaching first and attaching a new adapter makes the pager rebuild both pages from the
        // current offers on every resume.
        mAdapter = new ShoppingFragmentAdapter(mSelfFragmentManager);
        mPager.setAdapter(null);
        mPager.setAdapter(mAdapter);

        // Only EXCLUSIVE is requested here. The JLL request is started from the EXCLUSIVE callback
        // after it succeeds.
        loadCategories(DefaultValues.Shop.EXCLUSIVE);
    }

    private void loadCategories(DefaultValues.Shop shop){
        // A null shop sends nothing and leaves the fields untouched.
        if(shop == null)
            return;

        try {

            switch (shop){
                case EXCLUSIVE:
                    if(mExclusiveOffer == null)
                    mExclusiveOffer = new Offer();
                    break;
                case JLL:
                    if(mJllOffer == null)
                    mJllOffer = new Offer();
                    break;
            }
            // Notifies the pager before the request goes out, while the offer fields hold their
            // current values.
            mAdapter.notifyDataSetChanged();

            GetCategoriesRequest request = new GetCategoriesRequest();
            request.username = mPreferences.getString("Username", new String());
            request.token = mPreferences.getString("Token", new String());
            request.from = "android";
            request.language_id = mPreferences.getString("DisplayLanguage", new String());
            // Sends the enum name, "EXCLUSIVE" or "JLL", as the shop. The same enum goes to the
            // callback so it knows which field to fill.
            request.shop = shop.name();

            // The URL and request are given to the callback so it can log them if the response
            // cannot be parsed.
            GetCategoriesCallback callback = new GetCategoriesCallback(this.getContext(), Api.getApi(Api.GET_CATEGORIES), request, shop);
            // Keeps the progress dialog open between the two chained requests; the JLL success
            // branch or a failure closes it.
            callback.setIsDismissProgressDialog(false);
            Ion.with(this.getContext())
                    .load(Api.getApi(Api.GET_CATEGORIES))
                    .progressDialog(((MainActivity)getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject().withResponse().setCallback(callback);

        }catch (Exception e){
            // Any exception here, such as a failed cast to MainActivity, is logged, and no request
            // is made for that shop.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private class ShoppingFragmentAdapter extends FragmentStatePagerAdapter {

        ShoppingFragmentAdapter(FragmentManager fm){
            super(fm);
        }

        /**
         * Pages are built from the fields as they are when the pager asks. Only pages built after
         * the JLL callback's adapter swap see both fetched offers.
         */
        @Override
        public Fragment getItem(int position) {

            switch (position){
                case 0:
                    return ShopFragment.newInstance(DefaultValues.Shop.EXCLUSIVE, mExclusiveOffer);
                case 1:
                    return ShopFragment.newInstance(DefaultValues.Shop.JLL, mJllOffer);
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0 and 1 gets this empty title.
            String result = new String();
            // A shop from the activity's list overrides the default title when its pid equals the
            // enum name, ignoring case. If several shops match, the last one wins. The languages
            // sc, tc and en take name_sc, name_tc and name_en; any other language keeps the string
            // resource.
            List<Shop> shops = ((MainActivity)getActivity()).getShops();
            switch (position){
                case 0:
                    result = getString(R.string.shopping_exclusive_offer);
                    if(shops != null){
                        for(Shop shop : shops){
                            if(shop != null){
                                // String.valueOf turns a null pid into "null", so the comparison
                                // never throws. Upper-casing both sides makes a pid of "exclusive"
                                // match EXCLUSIVE.
                                if(String.valueOf(shop.pid).toUpperCase().equals(DefaultValues.Shop.EXCLUSIVE.name().toUpperCase())){
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    String lang = preferences.getString("DisplayLanguage", new String());
                                    switch (lang) {
                                        case "sc":
                                            result = shop.name_sc;
                                            break;
                                        case "tc":
                                            result = shop.name_tc;
                                            break;
                                        case "en":
                                            result = shop.name_en;
                                            break;
                                        default:
                                            result = getString(R.string.shopping_exclusive_offer);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    result = getString(R.string.shopping_celebrate_offer);
                    if(shops != null){
                        for(Shop shop : shops){
                            if(shop != null){
                                if(String.valueOf(shop.pid).toUpperCase().equals(DefaultValues.Shop.JLL.name().toUpperCase())){
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    String lang = preferences.getString("DisplayLanguage", new String());
                                    switch (lang) {
                                        case "sc":
                                            result = shop.name_sc;
                                            break;
                                        case "tc":
                                            result = shop.name_tc;
                                            break;
                                        case "en":
                                            result = shop.name_en;
                                            break;
                                        default:
                                            result = getString(R.string.shopping_celebrate_offer);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private class GetCategoriesCallback extends ApiCallback{

        /**
         * Selects which offer field this response fills and whether the chain continues.
         */
        private DefaultValues.Shop mShop;

        GetCategoriesCallback(Context context, String api, ApiRequest request, DefaultValues.Shop shop) {
            super(context, api, request);
            mShop = shop;
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            GetCategoriesResponse response = null;
            if(mObject != null) {
                try{
                    // A parse error leaves response null, so the failure branch below runs after
                    // the API, HTTP code, request and raw body are logged.
                    response = mGson.fromJson(mObject, new TypeToken<GetCategoriesResponse>(){}.getType());
                }catch (Exception exception){
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response,mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, exception.getMessage(), exception);
                }
            }

            if(response != null && response.success && response.data != null) {

                // Runs only for a response with success set and data present.
                switch (mShop){
                    case EXCLUSIVE:
                        mExclusiveOffer = response.data;
                        if(mExclusiveOffer == null)
                            mExclusiveOffer = new Offer();
                        // JLL is requested only after EXCLUSIVE succeeds, so a failed first
                        // request means the second is never sent.
                        loadCategories(DefaultValues.Shop.JLL);

                        break;
                    case JLL:
                        mJllOffer = response.data;
                        if(mJllOffer == null)
                            mJllOffer = new Offer();
                        // getContext is checked before the cast because it can be another type or
                        // null when detached. The dialog is closed here because loadCategories
                        // told each callback not to close it.
                        if(ShoppingFragment.this.getContext() instanceof MainActivity)
                            ((MainActivity)ShoppingFragment.this.getContext()).dismissProgressDialog();
                        // A new adapter makes the pager call getItem again, so both pages get the
                        // offers just stored.
                        mAdapter = new ShoppingFragmentAdapter(mSelfFragmentManager);
                        mPager.setAdapter(null);
                        mPager.setAdapter(mAdapter);
                        break;
                    default:
                        break;
                }

            }else {
                if(ShoppingFragment.this.getContext() instanceof MainActivity)
                    ((MainActivity)ShoppingFragment.this.getContext()).dismissProgressDialog();
                // A failure that comes after the fragment is detached is dropped.
                if(!isAdded())
                    return;
                if(mErrorString.isEmpty())
                    mErrorString = getString(R.string.error_network_error);
            }

            // Runs after both branches whenever mErrorString holds text. It also needs the
            // fragment attached and a pager with a context, because the Snackbar is anchored to
            // the pager view.
            if(!mErrorString.isEmpty() && isAdded() && mPager != null && mPager.getContext() != null) {
                // Only one error Snackbar shows at a time; an earlier one still on screen is
                // dismissed first.
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }
                mSnackbar = Snackbar.make(mPager, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }
}
