/*
 * Shows one shop's products in a grid whose scrolling header holds an image slider and a grid of
 * categories, both taken from the Offer passed in. onCreate restores the shop and offer from
 * arguments or saved state and builds the three adapters, and onViewCreated attaches the header
 * and adapters to the views. onResume requests the shop's products, and onPause detaches the
 * header and adapters so that onResume can attach them again. Tapping a category reloads the grid
 * with that category's products, and tapping a product fetches its details and opens a
 * ProductFragment. The three server calls post a JSON body built from the stored username, token
 * and display language, and their callbacks share mProducts, mProductAdapter and mSnackbar with
 * the fragment.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.mainFragments.shoppingFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Offer;
import com.raltavik.celebrate.longbeach.objects.Product;
import com.raltavik.celebrate.longbeach.objects.ProductCategory;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.others.ImageViewPagerAdapter;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetProductByIDRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetProductsByCategoryRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetProductsByShopRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetProductByIDResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetProductsResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.ProductFragment;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.utilities.Utilities;
import com.raltavik.celebrate.longbeach.views.HeaderGridView;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ShopFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ShopFragment extends Fragment {

    /**
     * Keys for the creation arguments; ARGUMENT_KEY_OFFER_NAME holds the shop enum's name(), not a
     * name taken from the offer.
     */
    private static final String ARGUMENT_KEY_OFFER_NAME = "ArgumentOfferName";
    private static final String ARGUMENT_KEY_OFFER = "ArgumentOffer";
    /**
     * Keys for the saved instance state, read in onCreate in place of the arguments when the
     * fragment is recreated.
     */
    private static final String EXTRA_STATE_OFFER_NAME = "ExtraOfferName";
    private static final String EXTRA_STATE_OFFER = "ExtraOffer";

    private static final String TAG = ShopFragment.class.getSimpleName();

    private SharedPreferences mPreferences;
    private Gson mGson;
    /**
     * Disabled state maps to the off colour and every other state to the theme colour; built in
     * onCreate.
     */
    private StateListDrawable mStateListDrawable;
    /**
     * The last error snackbar, kept so that a newer error can dismiss it before showing its own.
     */
    private Snackbar mSnackbar;
    /**
     * Theme colour parsed in onCreate; also used as the text colour of every sale price.
     */
    private int mColor;

    /**
     * Parsed from the stored enum name and never left null after onCreate: it falls back to
     * EXCLUSIVE.
     */
    private DefaultValues.Shop mShop;
    /**
     * Source of the slider images and the category list; its null lists are replaced by empty ones
     * in onCreate.
     */
    private Offer mOffer;

    private GridProductAdapter mProductAdapter;
    /**
     * Backing list of mProductAdapter. Requests clear it and successful replies refill it in
     * place, so this instance must stay the one the adapter wraps.
     */
    private List<Product> mProducts;
    private CategoryAdapter mCategoryAdapter;
    private ImageViewPagerAdapter mImageViewPagerAdapter;

    private HeaderGridView mGridProducts;
    private ViewPager mPager;
    private CircleIndicator mIndicator;

    /**
     * Inflated once per view in onViewCreated, removed from the grid in onPause and added back in
     * onResume.
     */
    private View mListHeader;

    public ShopFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param shop shop of the new instance
     * @param offer offer of the new instance
     * @return A new instance of fragment ShopFragment.
     */
    public static ShopFragment newInstance(DefaultValues.Shop shop, Offer offer) {
        // The shop travels as its enum name() so that onCreate can parse it back with valueOf; the
        // offer travels as a Serializable.
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_KEY_OFFER_NAME, shop.name());
        args.putSerializable(ARGUMENT_KEY_OFFER, offer);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read in preference to the arguments; in both cases a missing shop name
        // becomes EXCLUSIVE.
        String shopName = null;
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                shopName = args.getString(ARGUMENT_KEY_OFFER_NAME, DefaultValues.Shop.EXCLUSIVE.name());
                mOffer = (Offer) args.getSerializable(ARGUMENT_KEY_OFFER);
            }
        } else {
            shopName = savedInstanceState.getString(EXTRA_STATE_OFFER_NAME, DefaultValues.Shop.EXCLUSIVE.name());
            mOffer = (Offer) savedInstanceState.getSerializable(EXTRA_STATE_OFFER);
        }

        // Still null only when there was neither saved state nor an arguments bundle.
        if (shopName == null) shopName = DefaultValues.Shop.EXCLUSIVE.name();

        // valueOf throws for a name that matches no constant; the error is logged, mShop stays
        // null and the next check sets EXCLUSIVE.
        try {
            mShop = DefaultValues.Shop.valueOf(shopName);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (mShop == null) mShop = DefaultValues.Shop.EXCLUSIVE;

        mProducts = new ArrayList<>();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mGson = new Gson();
        // The ThemeColor preference is a colour string such as "#RRGGBB" handed to
        // Color.parseColor, with the resource string as default.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));

        // The first state set matches a view that is not enabled; the empty set matches any view.
        // StateListDrawable uses the first entry that matches, so the empty set must come last or
        // it would always win.
        final int[][] states = {{-android.R.attr.state_enabled}, new int[0]};
        mStateListDrawable = new StateListDrawable();
        mStateListDrawable.addState(states[0], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
        mStateListDrawable.addState(states[1], new ColorDrawable(mColor));

        // The adapters below are built directly over these lists, so they must exist before the
        // adapters do.
        if (mOffer.slider == null) mOffer.slider = new ArrayList<>();
        if (mOffer.cats == null) mOffer.cats = new ArrayList<>();

        mImageViewPagerAdapter = new ImageViewPagerAdapter(getChildFragmentManager(), mOffer.slider);
        mCategoryAdapter = new CategoryAdapter(getContext(), (ArrayList<ProductCategory>) mOffer.cats);
        // The adapter wraps mProducts itself, so clear or addAll on mProducts followed by
        // notifyDataSetChanged is enough to update the grid.
        mProductAdapter = new GridProductAdapter(getContext(), (ArrayList<Product>) mProducts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGridProducts = (HeaderGridView) view.findViewById(R.id.list_shop_products);
        // Inflated with no parent, since it becomes a header of the product grid rather than a
        // child of a container.
        mListHeader = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.header_shop, null);

        mPager = (ViewPager) mListHeader.findViewById(R.id.pager_shop_slider);
        mIndicator = (CircleIndicator) mListHeader.findViewById(R.id.indicator_shop_slider);
        // The category grid lives inside the header; its adapter is also its click listener.
        GridView gridCategories = (GridView) mListHeader.findViewById(R.id.list_shop_categories);
        gridCategories.setAdapter(mCategoryAdapter);
        gridCategories.setOnItemClickListener(mCategoryAdapter);

        // Header first, then the adapter: the same order onResume uses when it attaches them
        // again.
        mGridProducts.addHeaderView(mListHeader);
        mGridProducts.setAdapter(mProductAdapter);
        mGridProducts.setOnItemClickListener(mProductAdapter);
        // Slider and indicator start hidden and are shown only when the offer has at least one
        // slider image.
        mPager.setVisibility(View.GONE);
        mIndicator.setVisibility(View.GONE);

        if (mImageViewPagerAdapter != null) {
            mPager.setAdapter(mImageViewPagerAdapter);
            mIndicator.setViewPager(mPager);

            if (!mOffer.slider.isEmpty()) {
                mPager.setVisibility(View.VISIBLE);
                mIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) outState = new Bundle();

        // Saved by name so that onCreate can parse it back with valueOf, as it does for the
        // arguments.
        if (mShop != null) outState.putString(EXTRA_STATE_OFFER_NAME, mShop.name());
        outState.putSerializable(EXTRA_STATE_OFFER, mOffer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Products are requested on every resume, so coming back to the fragment shows the shop's
        // whole list again and drops any category filter.
        loadProductsByShop(mShop);

        // A header count of zero means onPause removed the header; on the first resume after
        // onViewCreated the count is one and this is skipped.
        if (mGridProducts.getHeaderViewCount() == 0) {
            mGridProducts.addHeaderView(mListHeader);
            mGridProducts.setAdapter(mProductAdapter);
            mPager.setAdapter(mImageViewPagerAdapter);
            mIndicator.setViewPager(mPager);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Header, adapters and indicator are all detached here; onResume attaches them again in
        // the reverse order.
        mGridProducts.removeHeaderView(mListHeader);
        mGridProducts.setAdapter(null);
        mIndicator.setViewPager(null);
        mPager.setAdapter(null);
    }

    /**
     * Posts the stored username, token and display language (empty strings when absent) with the
     * category's pid; a null category sends nothing.
     */
    private void loadProductsByCategory(ProductCategory category) {
        if (category != null) {
            GetProductsByCategoryRequest apiRequest = new GetProductsByCategoryRequest();
            apiRequest.username = mPreferences.getString("Username", new String());
            apiRequest.token = mPreferences.getString("Token", new String());
            apiRequest.language_id = mPreferences.getString("DisplayLanguage", new String());
            apiRequest.from = "android";
            apiRequest.cat_id = category.pid;

            // The callback is built before the request starts, and its constructor empties the
            // grid at once.
            GetProductsCallback callback = new GetProductsCallback(getContext(), Api.getApi(Api.GET_PRODUCTS_BY_CATEGORY), apiRequest, category);
            // The host activity is cast to MainActivity to hand its progress dialog to the
            // request, so this fragment needs that activity as its host.
            Ion.with(getContext())
                    .load(Api.getApi(Api.GET_PRODUCTS_BY_CATEGORY))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(apiRequest).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);
        }
    }

    /**
     * Same request shape as loadProductsByCategory, with the upper-cased shop name in place of a
     * category id.
     */
    private void loadProductsByShop(DefaultValues.Shop shop) {
        if (shop != null) {
            GetProductsByShopRequest apiRequest = new GetProductsByShopRequest();
            apiRequest.username = mPreferences.getString("Username", new String());
            apiRequest.token = mPreferences.getString("Token", new String());
            apiRequest.language_id = mPreferences.getString("DisplayLanguage", new String());
            apiRequest.from = "android";
            apiRequest.shop = shop.name().toUpperCase();

            GetProductsCallback callback = new GetProductsCallback(getContext(), Api.getApi(Api.GET_PRODUCTS_BY_SHOP), apiRequest, shop);
            Ion.with(getContext())
                    .load(Api.getApi(Api.GET_PRODUCTS_BY_SHOP))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(apiRequest).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);
        }
    }

    /**
     * Posts the product's pid; the reply opens a ProductFragment and leaves the grid alone.
     */
    private void loadProduct(Product product) {
        if (product != null) {
            GetProductByIDRequest apiRequest = new GetProductByIDRequest();
            apiRequest.username = mPreferences.getString("Username", new String());
            apiRequest.token = mPreferences.getString("Token", new String());
            apiRequest.language_id = mPreferences.getString("DisplayLanguage", new String());
            apiRequest.from = "android";
            apiRequest.product_id = product.pid;

            GetProductByIDCallback callback = new GetProductByIDCallback(getContext(), Api.getApi(Api.GET_PRODUCT_BY_ID), apiRequest);
            Ion.with(getContext())
                    .load(Api.getApi(Api.GET_PRODUCT_BY_ID))
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(apiRequest).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);
        }
    }

    /**
     * Renders the offer's category names and loads the tapped category's products into the main
     * grid.
     */
    private class CategoryAdapter extends ArrayAdapter<ProductCategory> implements AdapterView.OnItemClickListener {

        CategoryAdapter(Context context, ArrayList<ProductCategory> data) {
            super(context, R.layout.layout_shop_category, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            // A new cell inflates its layout and stores its holder in its tag; a recycled cell
            // reads the holder back from the tag.
            if (convertView == null) {
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.layout_shop_category, parent, false);

                holder = new CategoryViewHolder();
                holder.txtShopCategory = (TextView) convertView.findViewById(R.id.txt_shop_category);

                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            ProductCategory item = getItem(position);
            // Cleared first so that a recycled cell shows no leftover name when the item is null.
            holder.txtShopCategory.setText(new String());

            if (item != null) {
                holder.txtShopCategory.setText(item.name);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ProductCategory item = (ProductCategory) parent.getItemAtPosition(position);
            if (item != null) loadProductsByCategory(item);
        }
    }

    /**
     * Renders product cells with name, both prices, a new flag and an image loaded in the
     * background; a tap fetches the product's details.
     */
    private class GridProductAdapter extends ArrayAdapter<Product> implements AdapterView.OnItemClickListener {

        GridProductAdapter(Context context, ArrayList<Product> data) {
            super(context, R.layout.layout_grid_product, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProductViewHolder holder;
            if (convertView == null) {
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.layout_grid_product, parent, false);

                holder = new ProductViewHolder();
                holder.imgProduct = (ImageView) convertView.findViewById(R.id.img_product);
                holder.imgProductIsNew = (ImageView) convertView.findViewById(R.id.img_is_new_flag);
                holder.txtProductName = (TextView) convertView.findViewById(R.id.txt_product_name);
                holder.txtProductOriPrice = (TextView) convertView.findViewById(R.id.txt_ori_price);
                holder.txtProductSalePrice = (TextView) convertView.findViewById(R.id.txt_sale_price);

                convertView.setTag(holder);
            } else {
                holder = (ProductViewHolder) convertView.getTag();
            }

            if (holder != null) {
                // Per-cell state is reset on each bind, so a recycled cell keeps neither the new
                // flag nor the image of the product it showed before.
                holder.imgProductIsNew.setVisibility(View.GONE);
                holder.txtProductSalePrice.setTextColor(mColor);
                holder.imgProduct.setImageResource(R.drawable.slider_placeholder);
                Product item = getItem(position);
                // The cell is tagged with its product's image, so that a late load of the image of
                // the product a recycled cell showed before no longer lands in it.
                holder.imgProduct.setTag(item == null ? null : item.url_m);

                if (item != null) {
                    holder.txtProductName.setText(item.name);
                    holder.txtProductOriPrice.setText(getString(R.string.format_product_price, item.ori_price));
                    holder.txtProductSalePrice.setText(getString(R.string.format_product_price, item.sale_price));


                    // The flag shows only for a positive is_new; null or zero leaves it hidden.
                    if (item.is_new != null && item.is_new.intValue() > 0) {
                        holder.imgProductIsNew.setVisibility(View.VISIBLE);
                    }

                    // The image is fetched again on each bind; a null or empty url_m leaves the
                    // placeholder.
                    if (item.url_m != null && !item.url_m.isEmpty()) {
                        final ProductViewHolder finalHolder = holder;
                        Ion.with(getContext())
                                .load(Utilities.getServerResourceUrl(item.url_m))
                                .asBitmap()
                                .setCallback(new FutureCallback<Bitmap>() {
                                    @Override
                                    public void onCompleted(Exception e, Bitmap bitmap) {
                                        if (e != null) Log.e(TAG, e.getMessage(), e);
                                        // Example: a cell bound to product A is recycled for
                                        // product B before A's image arrives; the tag is now B's
                                        // url_m, the equals check fails and A's bitmap is dropped.
                                        if (bitmap != null && item.url_m.equals(finalHolder.imgProduct.getTag())) {
                                            finalHolder.imgProduct.setImageBitmap(bitmap);
                                        }
                                    }
                                });
                    }
                }
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A null item sends no request.
            Product item = (Product) parent.getItemAtPosition(position);
            if (item != null) loadProduct(item);
        }
    }


    /**
     * Turns the product-by-ID reply into a ProductFragment, or into an error snackbar over the
     * grid.
     */
    private class GetProductByIDCallback extends ApiCallback {

        GetProductByIDCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            // The base class runs first; mObject and mErrorString, read below, are its fields.
            super.onCompleted(e, result);
            // A reply that comes after the fragment is detached is dropped.
            if (!isAdded()) {
                return;
            }
            GetProductByIDResponse apiResponse = null;
            if (mObject != null) {
                try {
                    // A parse failure logs the endpoint, HTTP code, request JSON and raw reply,
                    // and leaves apiResponse null, which leads to the generic network error.
                    apiResponse = mGson.fromJson(mObject, new TypeToken<GetProductByIDResponse>(){}.getType());
                } catch (Exception ex) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            // Success needs the success flag plus non-null data and product; the product then
            // opens in the main activity's container.
            if (apiResponse != null && apiResponse.success && apiResponse.data != null && apiResponse.data.product != null) {
                ProductFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true, apiResponse.data.product);
            } else if (mErrorString.isEmpty()) {
                mErrorString = getString(R.string.error_network_error);
            }

            // The snackbar is shown only while the grid exists. Any snackbar still showing is
            // dismissed first, so only one is visible at a time.
            if (!mErrorString.isEmpty() && mGridProducts != null && mGridProducts.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown()) mSnackbar.dismiss();
                mSnackbar = Snackbar.make(mGridProducts, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Shared by the shop and category loads; the two constructors differ only in whether they
     * record a category or a shop.
     */
    private class GetProductsCallback extends ApiCallback {

        private ProductCategory mCategory;
        private DefaultValues.Shop mShop;

        GetProductsCallback(Context context, String api, ApiRequest request, ProductCategory category) {
            super(context, api, request);
            mCategory = category;

            // Runs when the callback is built, before the request is sent, so the old products
            // vanish while the request runs.
            mProducts.clear();
            mProductAdapter.notifyDataSetChanged();
        }

        GetProductsCallback(Context context, String api, ApiRequest request, DefaultValues.Shop shop) {
            super(context, api, request);
            mShop = shop;

            mProducts.clear();
            mProductAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            GetProductsResponse apiResponse = null;
            if (mObject != null) {
                try {
                    apiResponse = mGson.fromJson(mObject, new TypeToken<GetProductsResponse>(){}.getType());
                } catch (Exception ex) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            // A successful reply replaces the whole list; an empty products list leaves the grid
            // empty and raises no error.
            if (apiResponse != null && apiResponse.success && apiResponse.data != null && apiResponse.data.products != null) {
                mProducts.clear();
                mProducts.addAll(apiResponse.data.products);
                mProductAdapter.notifyDataSetChanged();
            } else if (mErrorString.isEmpty() && isAdded()) {
                mErrorString = getString(R.string.error_network_error);
            }

            // Unlike the product-by-ID callback, this one does not return early once detached, so
            // the list update above still runs; only the snackbar needs the attached fragment and
            // the grid.
            if (!mErrorString.isEmpty() && isAdded() && mGridProducts != null && mGridProducts.getContext() != null) {
                if (mSnackbar != null && mSnackbar.isShown()) mSnackbar.dismiss();
                mSnackbar = Snackbar.make(mGridProducts, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        }
    }

    /**
     * Holders cache each cell's child views so that getView looks them up only when a cell is
     * first inflated.
     */
    private class CategoryViewHolder {
        TextView txtShopCategory;
    }

    private class ProductViewHolder {
        ImageView imgProductIsNew;
        ImageView imgProduct;
        TextView txtProductName;
        TextView txtProductOriPrice;
        TextView txtProductSalePrice;
    }
}
