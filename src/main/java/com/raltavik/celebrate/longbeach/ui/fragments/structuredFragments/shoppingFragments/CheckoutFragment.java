/*
 * Runs a checkout screen that asks the server for a priced preview of the cart on every resume,
 * then fills a list with the items and a footer with the totals, coupon and transport choice.
 * ConfirmShoppingCartCheckoutCallback copies each preview reply into the shared mCart and mCoupon
 * and updates the views. The shared click listener switches between self pick and delivery and
 * starts checkout. CartCheckoutCallback hands a successful checkout to AsiapayFragment, whose
 * success leads to a completion dialog and then the order records. onCreate must build mCart and
 * the adapter before onViewCreated binds the adapter and onResume starts the first preview.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.shoppingFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Cart;
import com.raltavik.celebrate.longbeach.objects.CartItem;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.CartCheckoutRequest;
import com.raltavik.celebrate.longbeach.objects.requests.ConfirmShoppingCartRequest;
import com.raltavik.celebrate.longbeach.objects.responses.PreviewShoppingCartCheckoutResponse;
import com.raltavik.celebrate.longbeach.objects.responses.SettlePaymentResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.fragments.dialogFragments.PayCompletedDialog;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.AsiapayFragment;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.OrderRecordsFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.util.ArrayList;
import java.util.Objects;

public class CheckoutFragment extends Fragment {

    /**
     * Argument key for the coupon passed to newInstance; read once in onCreate.
     */
    private static final String ARGUMENT_KEY_COUPON = "ArgumentCoupon";
    /**
     * Bundle key that carries mCoupon across re-creation, written in onSaveInstanceState.
     */
    private static final String EXTRA_STATE_COUPON = "ExtraCoupon";

    private static final String TAG = CheckoutFragment.class.getSimpleName();

    private SharedPreferences mPreferences;
    private Gson mGson;
    /**
     * Theme color parsed from preferences in onCreate; it tints icons, ticks, texts, backgrounds
     * and the pay button.
     */
    private int mColor;

    private LinearLayout mCheckoutContainer;
    private Toolbar mToolbarCheckout;
    private ListView mListViewCheckoutItem;
    private TextView mTxtCheckoutOrderDetail;
    private TextView mTxtCheckoutCouponCode;
    private TextView mTxtCheckoutDiscount;
    private TextView mTxtCheckoutTotal;
    private TextView mTxtCheckoutTotalCost;
    private TextView mTxtCheckoutTransport;
    private TextView mTxtCheckoutTransportSelfPick;
    private TextView mTxtCheckoutTransportDelivery;
    private EditText mFieldCheckoutTransportRecipient;
    private EditText mFieldCheckoutTransportDeliveryAddress;
    private RadioButton mRadioSelfPick;
    private RadioButton mRadioDelivery;
    private Button mBtnPay;
    private TextView mTxtCheckoutTransportSelfPickAddress;
    private TextView mBtnChangeAddress;
    private FrameLayout mSeparatorCheckout;
    private LinearLayout mCouponDiscountContainer;


    private LinearLayout mDeliveryFeeContainer;
    private TextView mTxtDeliveryFee;
    private TextView mTxtCartCannotBeDeliverable;

    /**
     * Coupon sent with each preview. It starts as the argument and is then replaced by whatever
     * coupon the server returns; it is never null after onCreate.
     */
    private String mCoupon;
    /**
     * Cart state shared by the preview reply, the click listener and cartCheckout; its items list
     * is the same list the adapter displays.
     */
    private Cart mCart;

    /**
     * Displays mCart.items directly, so changing that list followed by notifyDataSetChanged
     * updates the rows.
     */
    private CheckoutItemAdapter mAdapter;

    /**
     * The last error Snackbar, kept so that a new error can dismiss a visible one first.
     */
    private Snackbar mSnackbar;

    /**
     * Set when a checkout request is sent and cleared when its reply arrives, so repeated taps on
     * Pay send one request at a time.
     */
    private boolean mIsLoading = false;

    /**
     * Replaces the view viewId with a new instance tagged TAG. The coupon travels in the arguments
     * so it survives re-creation. The commit is asynchronous, so the returned fragment is not
     * attached yet when this returns.
     */
    public static CheckoutFragment newInstance(FragmentManager manager,
                                               @IdRes int viewId,
                                               boolean addToBackstack,
                                               String coupon) {
        CheckoutFragment fragment = new CheckoutFragment();

        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_KEY_COUPON, coupon);
        fragment.setArguments(arguments);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(viewId, fragment, TAG);

        if(addToBackstack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The coupon is resolved in this order: argument first, then saved state, and finally an
        // empty string when neither gives one.
        Bundle arguments = this.getArguments();
        if(arguments != null) {
            mCoupon = arguments.getString(ARGUMENT_KEY_COUPON);
        }

        // A re-created page keeps the coupon that the last preview reply gave.
        if(savedInstanceState != null) {
            mCoupon = savedInstanceState.getString(EXTRA_STATE_COUPON, mCoupon);
        }

        if(mCoupon == null) {
            mCoupon = new String();
        }

        mGson = new Gson();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        // The stored theme color must be a string that Color.parseColor accepts; the default comes
        // from a string resource.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));

        // Building the cart and its list here lets the adapter share mCart.items from the start,
        // before any reply fills it.
        if(mCart == null) {
            mCart = new Cart();
        }

        if(mCart.items == null) {
            mCart.items = new ArrayList<>();
        }

        // The raw cast converts the cart's item list to the ArrayList type the adapter constructor
        // takes. Later code clears and refills this same object and never replaces it.
        mAdapter = new CheckoutItemAdapter(this.getContext(), (ArrayList)mCart.items);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkout, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbarCheckout = view.findViewById(R.id.toolbar_checkout);


        mCheckoutContainer = view.findViewById(R.id.checkout_container);


        mListViewCheckoutItem = view.findViewById(R.id.list_check_out);
        mBtnPay = view.findViewById(R.id.btn_pay);


        ((MainActivity)getActivity()).setSupportActionBar(mToolbarCheckout);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        };

        Drawable drawableBack = getResources().getDrawable(R.drawable.btn_back);

        if(drawableBack != null) {
            // mutate stops the color filter from changing other users of the same drawable
            // resource. The tick drawables below are mutated for the same reason.
            drawableBack.mutate();
            drawableBack.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        mToolbarCheckout.setNavigationIcon(drawableBack);
        mToolbarCheckout.setNavigationOnClickListener(onClickListener);

        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The header and footer are inflated without a parent because the ListView adds them as
        // its own header and footer rows below.
        View headerView = inflater.inflate(R.layout.header_checkout, null);
        mTxtCheckoutOrderDetail = headerView.findViewById(R.id.txt_checkout_order_detail);

        View footerView = inflater.inflate(R.layout.footer_checkout, null);
        mSeparatorCheckout = footerView.findViewById(R.id.separator_checkout);
        mCouponDiscountContainer = footerView.findViewById(R.id.coupon_discount_container);
        mTxtCheckoutCouponCode = footerView.findViewById(R.id.txt_checkout_coupon_code);
        mTxtCheckoutDiscount = footerView.findViewById(R.id.txt_checkout_discount);

        mTxtCheckoutTotal = footerView.findViewById(R.id.txt_checkout_total);
        mTxtCheckoutTotalCost = footerView.findViewById(R.id.txt_checkout_total_cost);
        mTxtCheckoutTransport = footerView.findViewById(R.id.txt_checkout_transport);

        mTxtCheckoutTransportSelfPick = footerView.findViewById(R.id.txt_checkout_transport_self_pick);
        mRadioSelfPick = footerView.findViewById(R.id.radio_self_pick);
        mTxtCheckoutTransportDelivery = footerView.findViewById(R.id.txt_checkout_transport_delivery);
        mFieldCheckoutTransportRecipient = footerView.findViewById(R.id.field_checkout_transport_recipient);
        mTxtCheckoutTransportSelfPickAddress = footerView.findViewById(R.id.txt_checkout_transport_self_pick_address);
        mFieldCheckoutTransportDeliveryAddress = footerView.findViewById(R.id.field_checkout_transport_delivery_address);
        mRadioDelivery = footerView.findViewById(R.id.radio_delivery);
        mBtnChangeAddress = footerView.findViewById(R.id.btn_change_address);

        mDeliveryFeeContainer = footerView.findViewById(R.id.delivery_fee_container);
        mTxtDeliveryFee = footerView.findViewById(R.id.txt_delivery_fee);
        mTxtCartCannotBeDeliverable = footerView.findViewById(R.id.txt_cart_cannot_be_deliverable);



        // The disabled state uses the untinted off tick. The pressed and checked states share a
        // tinted on tick, and the default state uses a tinted off tick.
        Drawable off = getResources().getDrawable(R.drawable.btn_tick_off);
        Drawable selfPickOn = getResources().getDrawable(R.drawable.btn_tick_on);
        Drawable deliveryOn = getResources().getDrawable(R.drawable.btn_tick_on);
        Drawable selfPickOff = getResources().getDrawable(R.drawable.btn_tick_off);
        Drawable deliveryOff = getResources().getDrawable(R.drawable.btn_tick_off);

        if(selfPickOn != null) {
            selfPickOn.mutate();
            selfPickOn.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        if(deliveryOn != null) {
            deliveryOn.mutate();
            deliveryOn.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        if(selfPickOff != null) {
            selfPickOff.mutate();
            selfPickOff.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        if(deliveryOff != null) {
            deliveryOff.mutate();
            deliveryOff.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        // Radio button states: disabled, pressed, checked, default
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled},
                new int[] { android.R.attr.state_pressed},
                new int[] { android.R.attr.state_checked},
                new int[] {}
        };

        // The change-address text uses the background color while disabled and the theme color
        // otherwise, so disabling it visibly greys it out.
        int[][] colorStates = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] {}
        };

        int[] colors = new int[] {
                getResources().getColor(R.color.main_background),
                mColor
        };

        ColorStateList colorStateList = new ColorStateList(colorStates, colors);
        mBtnChangeAddress.setTextColor(colorStateList);

        StateListDrawable selfPickListDrawable = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so disabled must be added first
        // and the empty default state last.
        selfPickListDrawable.addState(states[0], off);
        selfPickListDrawable.addState(states[1], selfPickOn);
        selfPickListDrawable.addState(states[2], selfPickOn);
        selfPickListDrawable.addState(states[3], selfPickOff);

        StateListDrawable deliveryListDrawable = new StateListDrawable();
        deliveryListDrawable.addState(states[0], off);
        deliveryListDrawable.addState(states[1], deliveryOn);
        deliveryListDrawable.addState(states[2], deliveryOn);
        deliveryListDrawable.addState(states[3], deliveryOff);





        mTxtCheckoutOrderDetail.setBackgroundColor(mColor);
        mSeparatorCheckout.setBackgroundColor(mColor);
        mTxtCheckoutCouponCode.setTextColor(mColor);
        mTxtCheckoutDiscount.setTextColor(mColor);
        // The fee row, the cannot-deliver notice and the coupon row stay hidden until a preview
        // reply shows that they apply.
        mDeliveryFeeContainer.setVisibility(View.GONE);
        mTxtCartCannotBeDeliverable.setVisibility(View.GONE);
        mCouponDiscountContainer.setVisibility(View.GONE);
        mTxtCheckoutTotal.setTextColor(mColor);
        mTxtCheckoutTotalCost.setTextColor(mColor);
        mTxtCheckoutTransport.setBackgroundColor(mColor);
        mTxtCheckoutTransport.setBackgroundColor(mColor);
        mRadioSelfPick.setButtonDrawable(selfPickListDrawable);
        mRadioDelivery.setButtonDrawable(deliveryListDrawable);
        // The recipient and address fields are read-only until btn_change_address is pressed.
        // Delivery starts checked as the default transport.
        mFieldCheckoutTransportRecipient.setEnabled(false);
        mFieldCheckoutTransportDeliveryAddress.setEnabled(false);
        mBtnChangeAddress.setOnClickListener(mOnClickListener);
        mBtnPay.setOnClickListener(mOnClickListener);
        mRadioSelfPick.setOnClickListener(mOnClickListener);
        mRadioDelivery.setOnClickListener(mOnClickListener);
        mRadioDelivery.setChecked(true);
        mRadioSelfPick.setChecked(false);
        mBtnChangeAddress.setEnabled(true);

        // The self-pick address comes from the activity's property object rather than from the
        // preview reply.
        mTxtCheckoutTransportSelfPickAddress.setText(getString(R.string.txt_checkout_transport_self_pick_address_format, ((MainActivity)this.getActivity()).getProperty().self_pick_address));

        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        mListViewCheckoutItem.addHeaderView(headerView);
        mListViewCheckoutItem.addFooterView(footerView);
        mListViewCheckoutItem.setAdapter(mAdapter);

        // The pay background is grey while disabled and the background color while pressed;
        // otherwise it uses the theme color. The preview reply disables it when the cart is empty.
        int[][] statesPay = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        StateListDrawable payListDrawable = new StateListDrawable();
        payListDrawable.addState(statesPay[0], new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
        payListDrawable.addState(statesPay[1], new ColorDrawable(getResources().getColor(R.color.main_background)));
        payListDrawable.addState(statesPay[2], new ColorDrawable(mColor));

        mBtnPay.setBackground(payListDrawable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cart is priced again on every resume, so coming back from another screen shows
        // current stock and totals.
        previewCart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(outState == null) {
            outState = new Bundle();
        }

        // The coupon saved here is the one from the latest preview reply and is restored in
        // onCreate.
        outState.putString(EXTRA_STATE_COUPON, mCoupon);
    }

    /**
     * One listener serves both radios, the change-address text and the Pay button. The radios do
     * not clear each other, so each case clears the other radio itself.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch(v.getId()) {
                case R.id.radio_self_pick:
                    // Choosing self pick locks the address fields and the change-address button,
                    // since no address is needed.
                    mRadioDelivery.setChecked(false);
                    mBtnChangeAddress.setEnabled(false);
                    mFieldCheckoutTransportRecipient.setEnabled(false);
                    mFieldCheckoutTransportDeliveryAddress.setEnabled(false);

                    // Totals are only swapped when deliver_total exists and differs from total.
                    // Example: total 100 and deliver_total 130 show 100 for self pick and 130 for
                    // delivery. When the two are equal, the displayed total is left as it is.
                    // Without a total in the reply the cost is hidden, as the preview reply does.
                    if(mCart.deliver_total != null && !Objects.equals(mCart.deliver_total, mCart.total)) {
                        mDeliveryFeeContainer.setVisibility(View.GONE);

                        if(mCart.total == null) {
                            mTxtCheckoutTotalCost.setVisibility(View.GONE);
                        } else {
                            mTxtCheckoutTotalCost.setText(getString(R.string.format_product_price, mCart.total));
                        }
                    }

                    break;

                case R.id.radio_delivery:
                    mRadioSelfPick.setChecked(false);
                    // Choosing delivery only re-enables the change-address button. The fields stay
                    // locked until that button is pressed.
                    mBtnChangeAddress.setEnabled(true);

                    if(mCart.deliver_total != null && !Objects.equals(mCart.deliver_total, mCart.total)) {
                        // With total 100 and deliver_total 130, this shows the fee row and a cost
                        // of 130. If the two totals are equal, the row and cost are left as they
                        // were.
                        mDeliveryFeeContainer.setVisibility(View.VISIBLE);

                        mTxtCheckoutTotalCost.setText(getString(R.string.format_product_price, mCart.deliver_total));
                        mTxtCheckoutTotalCost.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.btn_change_address:
                    // The recipient field gets focus so the user can start typing straight away.
                    mFieldCheckoutTransportRecipient.setEnabled(true);
                    mFieldCheckoutTransportRecipient.requestFocus();

                    mFieldCheckoutTransportDeliveryAddress.setEnabled(true);
                    break;

                case R.id.btn_pay:
                    cartCheckout();
                    break;
            }
        }
    };

    private void previewCart() {
        // Any visible keyboard is hidden before the request, using the focused view's window
        // token.
        View view = this.getActivity().getCurrentFocus();
        if(view != null) {
            InputMethodManager input = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        ConfirmShoppingCartRequest request = new ConfirmShoppingCartRequest();
        // Credentials and language come from default shared preferences and fall back to empty
        // strings when they are missing.
        request.username = mPreferences.getString("Username", new String());
        request.token = mPreferences.getString("Token", new String());
        request.language_id = mPreferences.getString("DisplayLanguage", new String());
        request.from = "android";
        request.coupon_code = mCoupon;

        ConfirmShoppingCartCheckoutCallback callback = new ConfirmShoppingCartCheckoutCallback(this.getContext(),
                Api.getApi(Api.CONFIRM_SHOPPING_CART_CHECKOUT), request);

        // Ion posts the Gson-serialized request as a JSON body while showing the activity's
        // progress dialog. It passes the JSON reply and the HTTP response to the callback.
        Ion.with(this.getContext())
                .load(Api.getApi(Api.CONFIRM_SHOPPING_CART_CHECKOUT))
                .progressDialog(((MainActivity)this.getActivity()).getProgressDialog())
                .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                .asJsonObject()
                .withResponse()
                .setCallback(callback);
    }

    private void cartCheckout() {

        // Delivery needs both an address and a recipient. When both are empty, the address error
        // is reported. Self pick skips this check.
        if(mRadioDelivery.isChecked() && (mFieldCheckoutTransportDeliveryAddress.getEditableText().toString().isEmpty() || mFieldCheckoutTransportRecipient.getEditableText().toString().isEmpty())) {
            String errorMessage = new String();

            if(mFieldCheckoutTransportDeliveryAddress.getEditableText().toString().isEmpty()) {
                errorMessage = getString(R.string.error_address_empty);
            } else {
                errorMessage = getString(R.string.error_recipient_empty);
            }

            Snackbar.make(mCheckoutContainer, errorMessage, Snackbar.LENGTH_LONG).show();
        } else if(!mIsLoading) {
            mIsLoading = true;
            CartCheckoutRequest request = new CartCheckoutRequest();
            request.username = mPreferences.getString("Username", new String());
            request.token = mPreferences.getString("Token", new String());
            request.language_id = mPreferences.getString("DisplayLanguage", new String());
            request.from = "android";
            // The coupon comes from the last preview reply, not from mCoupon directly. Both hold
            // the same value after a successful preview.
            request.coupon_code = mCart.coupon_code;
            // The amount starts at total and is raised to deliver_total only for delivery and only
            // when it is larger, or when there is no total. Example: total 100 and deliver_total
            // 130 send 130 for delivery and 100 for self pick. A deliver_total of 90 would still
            // send 100.
            request.amount = mCart.total;
            if(mCart.deliver_total != null) {
                // This unboxes deliver_total into a float for the comparison. It is reached only
                // when deliver_total is not null.
                float amount = mCart.deliver_total;

                if((request.amount == null || amount > request.amount) && mRadioDelivery.isChecked()) {
                    request.amount = mCart.deliver_total;
                }
            }

            if(mRadioDelivery.isChecked()) {
                // The server receives delivery as 1 and self pick as 0. The address and recipient
                // texts are sent in both cases.
                request.is_delivery = 1;
            } else {
                request.is_delivery = 0;
            }
            request.address = mFieldCheckoutTransportDeliveryAddress.getEditableText().toString();
            request.recipient = mFieldCheckoutTransportRecipient.getEditableText().toString();
            // The payment method is sent as the enum constant's name.
            request.method = CartCheckoutRequest.Method.asia_pay.name();

            CartCheckoutCallback callback = new CartCheckoutCallback(this.getContext(),
                    Api.getApi(Api.CART_CHECKOUT),
                    request);

            // Uses the same Ion pattern as previewCart. The reply goes to CartCheckoutCallback,
            // which reads the amount back from this request.
            Ion.with(this.getContext())
                    .load(Api.getApi(Api.CART_CHECKOUT))
                    .progressDialog(((MainActivity)this.getActivity()).getProgressDialog())
                    .setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);
        }
    }

    /**
     * Handles the preview reply. It uses the fields inherited from ApiCallback (mObject,
     * mErrorString, mApi, mRequest) after the base onCompleted has run, and it rewrites both mCart
     * and the footer views.
     */
    private class ConfirmShoppingCartCheckoutCallback extends ApiCallback {

        ConfirmShoppingCartCheckoutCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);

            // A reply that comes after the fragment is detached is dropped.
            if(!isAdded()) {
                return;
            }

            // If parsing fails, the API, HTTP code, request JSON and raw reply are logged and
            // response stays null, so the error branch below runs.
            PreviewShoppingCartCheckoutResponse response = null;
            if(mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<PreviewShoppingCartCheckoutResponse>(){}.getType());

                } catch(Exception ex) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response,
                            mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
                            mObject.toString()));

                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            if(response != null && response.success && response.data != null) {
                // The item list is cleared and refilled in place rather than replaced, because the
                // adapter holds this exact list.
                mCart.items.clear();
                if(response.data != null) {
                    mCart.items.addAll(response.data.items);
                }

                // The short-stock list is created on first use, then cleared and refilled from the
                // reply each time.
                if(mCart.stock_not_enough == null) {
                    mCart.stock_not_enough = new ArrayList<>();
                }

                mCart.stock_not_enough.clear();

                if(response.data.stock_not_enough != null) {
                    mCart.stock_not_enough.addAll(response.data.stock_not_enough);
                }
                mAdapter.notifyDataSetChanged();

                if(!mCart.stock_not_enough.isEmpty()) {
                    String errorMessages = new String();
                    // Each item whose product_id matches a short-stock entry is removed, and one
                    // message is added per entry. j-- reruns the index after a removal. Example:
                    // with items [A,B,C] and B short, B is removed at j=1, j goes back to 1 and C
                    // is checked next. Messages are joined with newlines and have no trailing one.
                    for(int i = 0; i < mCart.stock_not_enough.size(); i++) {
                        String name = mCart.stock_not_enough.get(i).name;
                        for(int j = 0; j < mCart.items.size(); j++) {
                            if(Objects.equals(mCart.items.get(j).product_id, mCart.stock_not_enough.get(i).product_id)) {
                                mCart.items.remove(j--);
                            }
                        }

                        errorMessages += getString(R.string.error_stock_not_enough, name);

                        if(i < mCart.stock_not_enough.size() - 1) {
                            errorMessages += "\n";
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(errorMessages);
                    builder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                mAdapter.notifyDataSetChanged();

                // Pay is only enabled while the cart has items left after the rows short of stock
                // are removed.
                if(mCart.items.isEmpty()) {
                    mBtnPay.setEnabled(false);
                } else {
                    mBtnPay.setEnabled(true);
                }


                // The reply's totals, coupon, recipient, address and delivery data replace the
                // cart's values, including nulls.
                mCart.total = response.data.total;
                mCoupon = response.data.coupon_code;
                mCart.coupon_code = mCoupon;
                mCart.discount = response.data.discount;
                mCart.ori_total = response.data.ori_total;
                mCart.recipient = response.data.recipient;
                mCart.delivery_address = response.data.delivery_address;
                mCart.can_deliver = response.data.can_deliver;
                mCart.deliver_total = response.data.deliver_total;
                mCart.deliver_fee = response.data.deliver_fee;

                // The shown cost starts as total. It switches to deliver_total only when delivery
                // is not ruled out and the two differ. Example: total 100 and deliver_total 130
                // with can_deliver null shows 130 and the fee. With can_deliver false it shows
                // 100.
                Float cost = null;
                if(mCart.total != null) {
                    cost = mCart.total;
                }

                if(mCart.deliver_total != null && (mCart.can_deliver == null || mCart.can_deliver) && !Objects.equals(mCart.deliver_total, mCart.total)) {
                    cost = mCart.deliver_total;
                    mTxtDeliveryFee.setText(getString(R.string.format_product_price, mCart.deliver_fee));
                    mDeliveryFeeContainer.setVisibility(View.VISIBLE);
                }

                // With no total and no usable deliver_total, the cost text is hidden.
                if(cost == null) {
                    mTxtCheckoutTotalCost.setVisibility(View.GONE);
                } else {
                    mTxtCheckoutTotalCost.setText(getString(R.string.format_product_price, cost));
                    mTxtCheckoutTotalCost.setVisibility(View.VISIBLE);
                }

                // A missing coupon is stored as an empty string so the next preview and checkout
                // send "". The coupon row is shown only for a real code, together with the reply's
                // discount.
                if(mCoupon == null || mCoupon.isEmpty()) {
                    mCoupon = new String();
                    mCart.coupon_code = mCoupon;
                    mCouponDiscountContainer.setVisibility(View.GONE);
                } else {
                    mTxtCheckoutCouponCode.setText(getString(R.string.format_cart_coupon, mCoupon));
                    mTxtCheckoutDiscount.setText(getString(R.string.format_cart_coupon_discount, response.data.discount));
                    mCouponDiscountContainer.setVisibility(View.VISIBLE);
                }

                // A member with no saved recipient or address gets empty fields to fill in.
                mFieldCheckoutTransportRecipient.setText(mCart.recipient == null ? new String() : mCart.recipient);
                mFieldCheckoutTransportDeliveryAddress.setText(mCart.delivery_address == null ? new String() : mCart.delivery_address);
                // performClick runs the delivery case of the listener and checks the radio, so the
                // fee row and cost match the delivery choice after each reply.
                mRadioDelivery.performClick();

                // When the server says the cart cannot be delivered, delivery is locked and self
                // pick is selected by its own click, which swaps the cost back to total. The
                // change-address listener is removed.
                if(mCart.can_deliver != null && !mCart.can_deliver) {
                    mFieldCheckoutTransportRecipient.setEnabled(false);
                    mFieldCheckoutTransportDeliveryAddress.setEnabled(false);
                    mRadioDelivery.setEnabled(false);
                    mRadioSelfPick.performClick();
                    mBtnChangeAddress.setEnabled(false);
                    mBtnChangeAddress.setOnClickListener(null);
                    mTxtCartCannotBeDeliverable.setVisibility(View.VISIBLE);
                }

            } else {
                // A failed or unparsed reply with no message from the base callback falls back to
                // the generic network error.
                if(mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }

            if(!mErrorString.isEmpty()) {
                // The Snackbar is only shown while the list exists. Any visible one is dismissed
                // first so messages do not stack.
                if(mListViewCheckoutItem != null && mListViewCheckoutItem.getContext() != null) {
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.dismiss();
                    }

                    mSnackbar = Snackbar.make(mListViewCheckoutItem, mErrorString, Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }
        }
    }

    /**
     * Handles the checkout reply. It clears mIsLoading before the isAdded check, so Pay works
     * again even when the reply arrives late.
     */
    private class CartCheckoutCallback extends ApiCallback {

        CartCheckoutCallback(Context context, String api, ApiRequest request) {
            super(context, api, request);
        }

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            super.onCompleted(e, result);
            mIsLoading = false;

            // A reply that comes after the fragment is detached is dropped.
            if(!isAdded()) {
                return;
            }

            SettlePaymentResponse response = null;

            if(mObject != null) {
                try {
                    response = mGson.fromJson(mObject, new TypeToken<SettlePaymentResponse>(){}.getType());

                } catch(Exception ex) {
                    Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response,
                            mApi, result.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
                            mObject.toString()));

                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            if(response != null && response.success && response.data != null) {
                // The order reference is built from the reply's transaction_id and verify values
                // through a format string.
                String ordRef = getString(R.string.format_asiapay_ordref, String.valueOf(response.data.transaction_id), String.valueOf(response.data.verify));
                Log.d(TAG, "ordRef: " + ordRef);

                // The activity is captured now and used later in the dismiss handler to open the
                // order records.
                final MainActivity activity = (MainActivity) CheckoutFragment.this.getActivity();

                // After a successful payment, a completion dialog is shown. Dismissing it opens
                // OrderRecordsFragment in the main container with a back-stack entry.
                AsiapayFragment.OnPaymentSuccessListener listener = new AsiapayFragment.OnPaymentSuccessListener() {
                    @Override
                    public void onPaymentSuccess() {
                        PayCompletedDialog dialog = PayCompletedDialog.newInstance(CheckoutFragment.this.getActivity().getSupportFragmentManager());
                        dialog.setOnPayCompletedDialogDismissListener(new PayCompletedDialog.OnPayCompletedDialogDismissListener() {
                            @Override
                            public void onDismiss() {
                                OrderRecordsFragment.newInstance(activity.getSupportFragmentManager(),
                                        R.id.main_activity_container, true);
                            }
                        });
                    }
                };

                // The payment screen replaces the main container without a back-stack entry. It
                // receives the amount that was actually sent, which may be deliver_total, together
                // with the order reference.
                AsiapayFragment fragment = AsiapayFragment.newInstance(CheckoutFragment.this.getActivity().getSupportFragmentManager(),
                        R.id.main_activity_container, false,
                        ((CartCheckoutRequest)mRequest).amount,
                        ordRef);
                fragment.setOnPaymentSuccessListener(listener);
            } else {
                if(mErrorString.isEmpty()) {
                    mErrorString = getString(R.string.error_network_error);
                }
            }

            // This uses the same Snackbar handling as the preview reply, so a visible message is
            // replaced rather than stacked.
            if(!mErrorString.isEmpty()) {
                if(mListViewCheckoutItem != null && mListViewCheckoutItem.getContext() != null) {
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.dismiss();
                    }

                    mSnackbar = Snackbar.make(mListViewCheckoutItem, mErrorString, Snackbar.LENGTH_LONG);
                    mSnackbar.show();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Caches a row's views in the row's tag so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView txtProductName;
        TextView txtProductCount;
        TextView txtProductCost;
        TextView txtUndeliverable;
    }

    private class CheckoutItemAdapter extends ArrayAdapter<CartItem> {

        CheckoutItemAdapter(Context context, ArrayList<CartItem> items) {
            super(context, R.layout.layout_checkout_item, items);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // A new row is inflated and its holder stored only when the list has no recycled view.
            // Otherwise the holder comes from the tag.
            ViewHolder holder = null;
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.layout_checkout_item, parent, false);

                holder = new ViewHolder();

                holder.txtProductName = convertView.findViewById(R.id.txt_product_name);
                holder.txtProductCount = convertView.findViewById(R.id.txt_product_count);
                holder.txtProductCost = convertView.findViewById(R.id.txt_product_cost);
                holder.txtUndeliverable = convertView.findViewById(R.id.txt_undeliverable);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // The undeliverable label is reset for every row because recycled views may still show
            // it from an earlier item.
            holder.txtUndeliverable.setVisibility(View.GONE);

            CartItem item = getItem(position);

            if(item != null) {
                holder.txtProductName.setText(item.name);
                holder.txtProductCount.setText(getString(R.string.format_cart_product_count, item.count));
                holder.txtProductCost.setText(getString(R.string.format_product_price, item.new_price));
                // An item's can_deliver is an integer, unlike the cart's, and only the value 0
                // shows the label. A null value leaves the label hidden.
                if(item.can_deliver != null && item.can_deliver == 0) {
                    holder.txtUndeliverable.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }
}
