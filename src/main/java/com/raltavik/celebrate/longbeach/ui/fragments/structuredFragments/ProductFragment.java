/*
 * Shows one product's detail screen and lets the user pick a quantity and add it to the cart. The
 * product comes from the fragment arguments on first creation, or from saved state on restore; on
 * restore it is fetched again by its id and GetProductByIDCallback replaces mProduct and redraws
 * it through displayProduct. The plus and minus handlers keep mBuyCount within the stock and
 * max_buy bounds, and addProductToCart posts the id and count with Ion. Both callbacks share the
 * preferences, Gson and the single mSnackbar, so a new error message replaces a visible one.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Product;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.others.ImageViewPagerAdapter;
import com.raltavik.celebrate.longbeach.objects.requests.AddProductToCartRequest;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetProductByIDRequest;
import com.raltavik.celebrate.longbeach.objects.responses.AddProductToCartResponse;
import com.raltavik.celebrate.longbeach.objects.responses.GetProductByIDResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class ProductFragment extends Fragment {

    /**
     * Used both as the tag of the replace transaction in newInstance and as the log tag for parse
     * errors.
     */
    private static final String TAG = ProductFragment.class.getSimpleName();

    /**
     * Saved state and arguments use separate keys, so onCreate knows which bundle it is reading
     * from.
     */
    private static final String EXTRA_STATE_PRODUCT = "ExtraProduct";
    private static final String ARGUMENT_KEY_PRODUCT = "ArgumentProduct";

    /**
     * Default shared preferences supply the theme color, the username, the token and the display
     * language sent with every request.
     */
    private SharedPreferences mPreferences;
    private Gson mGson;

    private MenuItem mMenuCart;
    private Toolbar mToolbarProduct;

    private ViewPager mPager;
    private CircleIndicator mIndicator;
    private ImageViewPagerAdapter mImageViewPagerAdapter;

    private TextView mTxtProductName;
    private TextView mTxtProductOriPrice;
    private TextView mTxtProductSalePrice;
    private TextView mTxtProductStock;
    private TextView mTxtUndeliverable;

    private ImageView mBtnItemMinus;
    private ImageView mBtnItemPlus;
    private TextView mTxtProductCount;

    private LinearLayout mBuyMaxContainer;
    private TextView mTxtProductBuyMax;
    private TextView mTxtProductDescription;

    private Button mBtnAddToCart;

    private String mColorString;
    private int mColor;

    /**
     * The product on screen. After onCreate it is never null, and its slider list is never null;
     * the product-by-id reply replaces it.
     */
    private Product mProduct;
    /**
     * Quantity to add. It starts at 1, stays at 1 or more while buttons change it, and is set to 0
     * by displayProduct when stock is 0.
     */
    private int mBuyCount = 1;

    private FragmentManager mSelfFragmentManager;

    /**
     * Both callbacks share this one Snackbar, so showing a new message first dismisses the old
     * one.
     */
    private Snackbar mSnackbar;

    public ProductFragment() {
        // Required empty public constructor
    }

    /**
     * Commits the replace transaction itself, tagged with TAG. When asked, it adds the transaction
     * to the back stack without a name. Its callers open it from a server reply, which may come
     * while the app is in the background, so the commit allows the state loss.
     */
    public static ProductFragment newInstance(FragmentManager fragmentManager,
                                              int containerId, boolean addToBackStack, Product product) {
        ProductFragment productFragment = new ProductFragment();

        Bundle bundle = new Bundle();
        // The product travels as a Serializable argument, which onCreate reads back on first
        // creation.
        bundle.putSerializable(ARGUMENT_KEY_PRODUCT, product);
        productFragment.setArguments(bundle);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(containerId, productFragment, TAG);

        if (addToBackStack) {
            // With a null name, a back press simply pops this transaction and returns to the
            // previous screen.
            ft.addToBackStack(null);
        }

        ft.commitAllowingStateLoss();

        return productFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelfFragmentManager = getChildFragmentManager();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mGson = new Gson();

        // Without this, onCreateOptionsMenu would never be called and the cart item would not
        // appear in the toolbar.
        setHasOptionsMenu(true);

        // On first creation the product comes from the arguments. On restore the saved copy is
        // used and refreshed from the server; resetProduct runs here before any view exists, so
        // only its reload step does work.
        if (savedInstanceState==null){
            Bundle bundle = getArguments();
            if (bundle!=null){
                mProduct = (Product) bundle.getSerializable(ARGUMENT_KEY_PRODUCT);
            }
        } else {
            mProduct = (Product) savedInstanceState.getSerializable(EXTRA_STATE_PRODUCT);
            resetProduct(mProduct);
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // stored value must be a color string such as the default resource.
        mColorString = mPreferences.getString("ThemeColor", getString(R.string.default_theme_color));
        mColor = Color.parseColor(mColorString);

        // These guarantees let the adapter below and the isEmpty check in onViewCreated run
        // without null checks.
        if (mProduct==null) {
            mProduct = new Product();
        }
        if (mProduct.slider==null) {
            mProduct.slider = new ArrayList<>();
        }

        // The adapter is built before the views exist and is attached to the pager in
        // onViewCreated.
        mImageViewPagerAdapter = new ImageViewPagerAdapter(getChildFragmentManager(), mProduct.slider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_product, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbarProduct = view.findViewById(R.id.toolbar_product);

        mPager = view.findViewById(R.id.pager_product_slider);
        mIndicator = view.findViewById(R.id.indicator_product_slider);

        mTxtProductName = view.findViewById(R.id.txt_product_name);
        mTxtProductOriPrice = view.findViewById(R.id.txt_product_ori_price);
        mTxtProductSalePrice = view.findViewById(R.id.txt_product_sale_price);
        mTxtProductStock = view.findViewById(R.id.txt_product_stock);
        mTxtUndeliverable = view.findViewById(R.id.txt_undeliverable);

        mBtnItemMinus = view.findViewById(R.id.btn_product_item_minus);
        mBtnItemPlus = view.findViewById(R.id.btn_product_item_plus);
        mTxtProductCount = view.findViewById(R.id.txt_product_item_count);
        mTxtProductBuyMax = view.findViewById(R.id.txt_product_buy_max);
        mBuyMaxContainer = view.findViewById(R.id.buy_max_container);
        mTxtProductDescription = view.findViewById(R.id.txt_product_description);

        mBtnAddToCart = view.findViewById(R.id.btn_add_to_cart);

        ((MainActivity)getActivity()).setSupportActionBar(mToolbarProduct);

        View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        };

        // mutate gives this drawable its own state, so the color filter tints only this icon and
        // not other uses of the same resource.
        Drawable backIcon = getResources().getDrawable(R.drawable.btn_back);
        if (backIcon !=null){
            backIcon.mutate();
            backIcon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        mToolbarProduct.setNavigationIcon(backIcon);
        mToolbarProduct.setNavigationOnClickListener(backClickListener);

        // Pager and indicator start hidden and are shown below only when the slider has images.
        mPager.setVisibility(View.GONE);
        mIndicator.setVisibility(View.GONE);

        mTxtProductSalePrice.setTextColor(mColor);

        mBtnAddToCart.setBackgroundColor(mColor);

        // The purchase limit row stays hidden until displayProduct finds a max_buy value.
        mBuyMaxContainer.setVisibility(View.GONE);
        mTxtProductCount.setText(String.valueOf(mBuyCount));

        // A StateListDrawable uses the first state set that matches, so the empty default set must
        // come last. Putting disabled first keeps a disabled button gray even while it is pressed.
        int[][] states = new int[][] {
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {android.R.attr.state_pressed}, // pressed
                new int[0] // default
        };

        StateListDrawable background = new StateListDrawable();
        background.addState(states[0], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
        background.addState(states[1], new ColorDrawable(getResources().getColor(R.color.main_background)));
        background.addState(states[2], new ColorDrawable(mColor));
        // This replaces the plain theme color set a few lines above with the state-dependent
        // background.
        mBtnAddToCart.setBackground(background);
        // One listener serves plus, minus and add-to-cart and picks the action by view id.
        mBtnAddToCart.setOnClickListener(mOnClickListener);

        mTxtUndeliverable.setVisibility(View.GONE);

        Drawable remindIcon = getResources().getDrawable(R.drawable.icon_remind);
        if (remindIcon !=null){
            ImageView imgRemind = view.findViewById(R.id.img_remind);
            remindIcon.mutate();
            remindIcon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            imgRemind.setImageDrawable(remindIcon);
        }

        Drawable btnMinus = getResources().getDrawable(R.drawable.btn_minus);
        if (btnMinus!=null) {
            btnMinus.mutate();
            btnMinus.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            mBtnItemMinus.setImageDrawable(btnMinus);
        }

        Drawable btnPlus = getResources().getDrawable(R.drawable.btn_plus);
        if (btnPlus!=null) {
            btnPlus.mutate();
            btnPlus.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            mBtnItemPlus.setImageDrawable(btnPlus);
        }

        mBtnItemMinus.setOnClickListener(mOnClickListener);
        mBtnItemPlus.setOnClickListener(mOnClickListener);

        // The adapter is always set in onCreate; the pager becomes visible only when the slider
        // list has at least one image.
        if (mImageViewPagerAdapter !=null) {
            mPager.setAdapter(mImageViewPagerAdapter);
            mIndicator.setViewPager(mPager);

            if (!mProduct.slider.isEmpty()){
                mPager.setVisibility(View.VISIBLE);
                mIndicator.setVisibility(View.VISIBLE);
            }
        }

        // Fills the text views from the product read in onCreate; the server reply calls this
        // again later on restore.
        displayProduct(mProduct);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState==null) {
            outState = new Bundle();
        }
        // The product is saved so that a re-created fragment can ask the server for it again by
        // its pid.
        outState.putSerializable(EXTRA_STATE_PRODUCT, mProduct);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A null product changes nothing. Each text view is set only when its field is non-null, so
     * missing fields keep whatever was shown before. The image adapter is rebuilt from
     * mProduct.slider on every call.
     */
    public void displayProduct(Product product){
        if (product!=null) {
            if (mProduct.slider==null) {
                mProduct.slider = new ArrayList<>();
            }
            mImageViewPagerAdapter = new ImageViewPagerAdapter(getChildFragmentManager(), mProduct.slider);
            mPager.setAdapter(mImageViewPagerAdapter);

            if (product.name!=null) {
                mTxtProductName.setText(product.name);
            }

            if (product.ori_price!=null) {
                mTxtProductOriPrice.setText(getString(R.string.format_product_price, product.ori_price));
            }

            if (product.sale_price!=null) {
                mTxtProductSalePrice.setText(getString(R.string.format_product_price, product.sale_price));
            }

            if (product.description!=null) {
                Spanned styledDescription = Html.fromHtml(product.description);
                mTxtProductDescription.setText(styledDescription);
                mTxtProductDescription.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // A missing stock is written back as 0, so later checks, including the plus handler,
            // treat the product as out of stock instead of unlimited.
            if (product.stock!=null) {
                mTxtProductStock.setText(getString(R.string.format_product_stock, product.stock));
            } else {
                product.stock = 0;
            }

            // Example traces: stock 0 sets the count to 0 and disables both buttons; count 1 with
            // max_buy 1 disables both; count 3 with max_buy 3 enables minus and disables plus.
            if (product.stock == 0) {
                mBtnItemMinus.setEnabled(false);
                mBtnItemPlus.setEnabled(false);
                mBuyCount = product.stock;
                mTxtProductCount.setText(String.valueOf(mBuyCount));
            } else if (mBuyCount ==1) {
                mBtnItemMinus.setEnabled(false);

                // A missing max_buy means no purchase limit
                if (product.max_buy != null && product.max_buy == 1){
                    mBtnItemPlus.setEnabled(false);
                } else {
                    mBtnItemPlus.setEnabled(true);
                }
            } else if (mBuyCount >1) {
                mBtnItemMinus.setEnabled(true);

                if (product.max_buy == null || mBuyCount < product.max_buy) {
                    mBtnItemPlus.setEnabled(true);
                } else {
                    mBtnItemPlus.setEnabled(false);
                }
            }

            // The limit row is shown only when the product has a purchase limit.
            if (product.max_buy!=null) {
                mTxtProductBuyMax.setText(String.valueOf(product.max_buy));
                mBuyMaxContainer.setVisibility(View.VISIBLE);
            }

            // Add-to-cart is enabled even with zero stock; addProductToCart itself sends nothing
            // while the count is 0.
            mBtnAddToCart.setEnabled(true);

            // The undeliverable notice is shown only when can_deliver is exactly 0; a null value
            // leaves it hidden.
            if (product.can_deliver!=null) {
                if (product.can_deliver == 0) {
                    mTxtUndeliverable.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items other screens placed in the shared toolbar menu, so only
        // the cart item is left.
        menu.clear();
        inflater.inflate(R.menu.menu_cart, menu);

        mMenuCart = menu.findItem(R.id.menu_cart);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // mMenuCart is set in onCreateOptionsMenu, which the framework calls before this method.
        Drawable cartIcon = mMenuCart.getIcon();
        if (cartIcon !=null){
            cartIcon.mutate();
            cartIcon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        mMenuCart.setIcon(cartIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_cart) {
            shopCartClicked();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the cart screen in the activity's main container and puts it on the back stack, so
     * back returns to this product.
     */
    private void shopCartClicked(){
        ShoppingContainerFragment.newInstance(getActivity().getSupportFragmentManager(),
                R.id.main_activity_container, true);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_product_item_minus:
                    // The count never drops below 1 here. Example: at 2, minus makes it 1, which
                    // disables minus and, with no max_buy or max_buy above 1, re-enables plus.
                    if (mBuyCount >1){

                        mBuyCount--;

                    }

                    if (mBuyCount ==1) {
                        mBtnItemMinus.setEnabled(false);
                    }

                    // Plus is re-enabled below max_buy, or always when there is no max_buy (the
                    // count is now below the stock).
                    if (mProduct.max_buy==null || mBuyCount < mProduct.max_buy) {
                        mBtnItemPlus.setEnabled(true);
                    }

                    mTxtProductCount.setText(String.valueOf(mBuyCount));
                    break;

                case R.id.btn_product_item_plus:

                    // If the stock is unknown, the count grows with no upper bound and plus is
                    // never disabled here.
                    if (mProduct.stock==null) {
                        mBuyCount++;
                    } else {
                        // Increments only while below the stock and any purchase limit. For
                        // example, with max_buy 3, stock 5 and count 2, the count becomes 3 and
                        // the next check disables plus.
                        if ((mProduct.max_buy==null || mBuyCount < mProduct.max_buy) && mBuyCount < mProduct.stock) {

                            mBuyCount++;

                        }

                        if ((mProduct.max_buy!=null && mBuyCount == mProduct.max_buy) || mBuyCount == mProduct.stock) {
                            mBtnItemPlus.setEnabled(false);
                        }
                    }

                    // Any count above 1 after an increment makes minus usable again.
                    if (mBuyCount >1) {
                        mBtnItemMinus.setEnabled(true);
                    }

                    mTxtProductCount.setText(String.valueOf(mBuyCount));
                    break;

                case R.id.btn_add_to_cart:

                    addProductToCart();

                    break;
            }
        }
    };

    private void addProductToCart(){
        // Missing preference values are sent as empty strings.
        String username = mPreferences.getString("Username", new String());
        String token = mPreferences.getString("Token", new String());
        String language_id = mPreferences.getString("DisplayLanguage", new String());

        // A count of 0, which happens when stock is 0, means no request is sent.
        if (mProduct!=null&&mBuyCount>0) {

            AddProductToCartRequest request = new AddProductToCartRequest();

            request.username = username;
            request.token = token;
            request.language_id = language_id;
            request.from = "android";

            request.product_id = mProduct.pid;
            // The count sent is the quantity chosen with plus and minus.
            request.count = mBuyCount;

            String url = Api.getApi(Api.ADD_PRODUCT_TO_CART);

            // The callback keeps the product as it is now, so the success dialog names the product
            // that was actually added.
            ApiCallback dataApiCallback = new AddProductToCartCallback(getContext(), url, request, mProduct);

            // Ion posts the request as a JSON body, shows the activity's progress dialog while it
            // runs, and hands the JSON reply and any exception to the callback.
            Ion.with(getContext())
                    .load(url)
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(dataApiCallback);
        }
    }

    /**
     * Turns the add-to-cart reply into a success dialog or a Snackbar message. It relies on
     * super.onCompleted running first, because it then reads the inherited mObject as the reply
     * body and mErrorString as the message to show.
     */
    private class AddProductToCartCallback extends ApiCallback  {

        /**
         * This field shadows the fragment's mProduct, so a product reloaded later does not change
         * the name in this dialog.
         */
        private Product mProduct;

        AddProductToCartCallback(Context context, String api, ApiRequest request, Product product) {
            super(context, api, request);
            mProduct = product;
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            // A reply that comes after the fragment is detached is dropped.
            if (!isAdded()){
                return;
            }

            AddProductToCartResponse response = null;

            // If the body cannot be parsed, the API, HTTP code, request and body are logged,
            // response stays null, and the error path below runs.
            if (mObject !=null){
                try{
                    response = mGson.fromJson(mObject, new TypeToken<AddProductToCartResponse>() {}.getType());
                }catch (Exception ex){
                    Log.e(mApi, ProductFragment.this.getString(R.string.format_error_log_api_response_code_request_response,
                            mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
                            mObject.toString()));
                    Log.e(ProductFragment.TAG, ex.getMessage(), ex);
                }
            }

            // Only a parsed reply with success true counts as added; the dialog shows the product
            // name in the success string.
            if (response !=null&& response.success){

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProductFragment.this.getContext());
                dialogBuilder.setMessage(ProductFragment.this.getString(R.string.dialog_add_to_cart_success,
                        mProduct.name));
                dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();

            } else {

                // A failure with no message from the base class still shows a generic network
                // error.
                if (mErrorString.isEmpty()){
                    mErrorString = ProductFragment.this.getString(R.string.error_network_error);
                }

            }

            // The callback can arrive before the views exist. In that case the message is dropped
            // instead of anchoring a Snackbar to a missing view.
            if (!mErrorString.isEmpty() && mBtnAddToCart!=null && mBtnAddToCart.getContext()!=null){

                // The earlier message is dismissed so two Snackbars never stack.
                if (mSnackbar !=null&& mSnackbar.isShown()){
                    mSnackbar.dismiss();
                }

                mSnackbar = Snackbar.make(mBtnAddToCart, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();

            }

        }
    }

    /**
     * Clears the shown values, resets the quantity to 1 and then requests the product again. The
     * view work runs only once the views exist.
     */
    private void resetProduct(Product product) {

        // Called from onCreate on restore, before the views exist
        if (mBtnAddToCart != null) {
            mBtnAddToCart.setEnabled(false);
            mPager.setAdapter(null);
            mBuyCount = 1;
            mTxtProductName.setText(new String());
            mTxtProductBuyMax.setVisibility(View.GONE);
            mTxtProductCount.setText(String.valueOf(mBuyCount));
            mTxtProductStock.setText(new String());
            mTxtProductOriPrice.setText(new String());
            mTxtProductSalePrice.setText(new String());
            mTxtProductDescription.setText(new String());
        }

        reloadProduct(product);

    }

    /**
     * A null product sends nothing; otherwise the product is requested by its pid with the stored
     * credentials and language.
     */
    private void reloadProduct(Product product){

        if (product!=null){

            String username = mPreferences.getString("Username", new String());
            String token = mPreferences.getString("Token", new String());
            String language_id = mPreferences.getString("DisplayLanguage", new String());

            GetProductByIDRequest request = new GetProductByIDRequest();

            request.username = username;
            request.token = token;
            request.language_id = language_id;
            request.from = "android";

            request.product_id = product.pid;

            String url = Api.getApi(Api.GET_PRODUCT_BY_ID);

            // The reply arrives in GetProductByIDCallback, which replaces mProduct and redraws it.
            ApiCallback dataApiCallback = new GetProductByIDCallback(getContext(), url, request);

            Ion.with(getContext())
                    .load(url)
                    .progressDialog(((MainActivity) getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(dataApiCallback);
        }

    }

    /**
     * Handles the product-by-id reply. Like the add-to-cart callback, it reads the inherited
     * mObject and mErrorString after the base onCompleted has run.
     */
    private class GetProductByIDCallback extends ApiCallback  {

        GetProductByIDCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            // A reply that comes after the fragment is detached is dropped.
            if (!isAdded()){
                return;
            }

            GetProductByIDResponse response = null;

            if (mObject !=null){
                try{
                    response = mGson.fromJson(mObject, new TypeToken<GetProductByIDResponse>() {}.getType());
                }catch (Exception ex){
                    Log.e(mApi, ProductFragment.this.getString(R.string.format_error_log_api_response_code_request_response,
                            mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
                            mObject.toString()));
                    Log.e(ProductFragment.TAG, ex.getMessage(), ex);
                }
            }

            // All of success, data and data.product must be present before the product is
            // replaced; otherwise the old product stays on screen and an error is shown.
            if (response !=null&& response.success && response.data!=null&& response.data.product!=null){

                mProduct = response.data.product;
                displayProduct(mProduct);

            } else {

                if (mErrorString.isEmpty()){
                    mErrorString = ProductFragment.this.getString(R.string.error_network_error);
                }

            }

            // As in the add-to-cart callback, any text left in mErrorString is shown in a Snackbar
            // anchored to the add-to-cart button.
            if (!mErrorString.isEmpty() && mBtnAddToCart!=null && mBtnAddToCart.getContext()!=null){

                if (mSnackbar !=null&& mSnackbar.isShown()){
                    mSnackbar.dismiss();
                }

                mSnackbar = Snackbar.make(mBtnAddToCart, mErrorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();

            }

        }
    }

}
