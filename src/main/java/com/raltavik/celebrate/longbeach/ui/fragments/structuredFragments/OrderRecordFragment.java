/*
 * Shows a read-only checkout record for one Order inside a fragment container. newInstance stores
 * the order as a serializable argument and commits the fragment. onCreate then restores the order,
 * reads a theme colour from the default shared preferences and wraps the order's detail list in
 * CheckoutItemAdapter. onViewCreated must follow, because it relies on mOrder, mColor and
 * mAdapter: it tints the toolbar, header, footer and radio ticks, disables every editing control,
 * hides the pay button, and fills in the coupon, the total and the transport choice. The adapter
 * draws one row per detail.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Order;
import com.raltavik.celebrate.longbeach.ui.MainActivity;

import java.util.ArrayList;

public class OrderRecordFragment extends Fragment {

    /**
     * Key under which onSaveInstanceState stores the order; onCreate reads it only when the
     * fragment has no arguments.
     */
    private static final String EXTRA_STATE_RECORD = "ExtraRecord";
    private static final String TAG = OrderRecordFragment.class.getSimpleName();
    /**
     * Key for the order that newInstance places in the fragment arguments.
     */
    private static final String ARGUMENT_KEY_RECORD = "ArgumentRecord";

    /**
     * Never null once onCreate has run, and its detail list is non-null too, so the view code can
     * read fields without null checks on the order.
     */
    private Order mOrder;

    private SharedPreferences mPreferences;

    private ListView mListViewCheckoutItem;

    private TextView mTxtCheckoutOrderDetail;

    private FrameLayout mSeparatorCheckout;

    private LinearLayout mCouponDiscountContainer;

    private TextView mTxtCheckoutCouponCode;
    private TextView mTxtCheckoutDiscount;
    private TextView mTxtCheckoutTotal;
    private TextView mTxtCheckoutTotalCost;
    private TextView mTxtCheckoutTransport;
    private TextView mTxtCheckoutTransportSelfPick;
    private RadioButton mRadioSelfPick;
    private TextView mTxtCheckoutTransportSelfPickAddress;

    private TextView mTxtCheckoutTransportDelivery;
    private EditText mFieldCheckoutTransportRecipient;
    private EditText mFieldCheckoutTransportDeliveryAddress;
    private RadioButton mRadioDelivery;
    private TextView mBtnChangeAddress;

    private Button mBtnPay;

    private CheckoutItemAdapter mAdapter;

    private Snackbar mSnackbar;

    /**
     * Theme colour parsed once in onCreate and reused for every tint, text colour and background
     * on this screen.
     */
    private int mColor;

    private Toolbar mToolbarCheckout;

    /**
     * This replaces whatever is in containerViewId and tags the fragment with TAG. The commit is
     * asynchronous, so the returned fragment is not attached yet. Its one caller is a server reply,
     * which may come while the app is in the background, so the commit allows the state loss.
     */
    public static OrderRecordFragment newInstance(final FragmentManager fragmentManager, int containerViewId, boolean addToBackStack, Order order) {

        final OrderRecordFragment fragment = new OrderRecordFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_KEY_RECORD, order);
        fragment.setArguments(arguments);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerViewId, fragment, TAG);
        // Passing a null name still records the replace, so a back press reverses it and brings
        // back the previous fragment.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android restores a fragment's arguments when it recreates it, so the argument copy of
        // the order takes precedence and the saved-state copy is read only when there are no
        // arguments.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            mOrder = (Order) arguments.getSerializable(ARGUMENT_KEY_RECORD);
        } else if (savedInstanceState != null) {
            mOrder = (Order) savedInstanceState.getSerializable(EXTRA_STATE_RECORD);
        }

        // Falls back to an empty Order so the code below can dereference it without checks.
        if (mOrder == null) {
            mOrder = new Order();
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference holds a colour string such as "#RRGGBB". The resource default is used
        // when the key is missing, and Color.parseColor throws IllegalArgumentException on an
        // unparseable value.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));

        if (mOrder.detail == null) {
            mOrder.detail = new ArrayList<>();
        }

        // The cast needs detail to be an ArrayList at runtime. ArrayAdapter keeps a reference to
        // this list, so the adapter and mOrder share the same rows.
        mAdapter = new CheckoutItemAdapter(getContext(), (ArrayList<Order.Detail>) mOrder.detail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_checkout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbarCheckout = (Toolbar) view.findViewById(R.id.toolbar_checkout);
        mListViewCheckoutItem = (ListView) view.findViewById(R.id.list_check_out);
        mBtnPay = (Button) view.findViewById(R.id.btn_pay);

        ((MainActivity) getActivity()).setSupportActionBar(mToolbarCheckout);

        final View.OnClickListener toolbarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        };


        // Drawables from resources can share state with other users of the same resource. mutate()
        // keeps the tint local, and SRC_ATOP paints the colour only over the icon's opaque pixels.
        final Drawable buttonBack = getResources().getDrawable(R.drawable.btn_back);

        if (buttonBack != null) {
            buttonBack.mutate();
            buttonBack.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        mToolbarCheckout.setNavigationIcon(buttonBack);
        mToolbarCheckout.setNavigationOnClickListener(toolbarClickListener);

        final LayoutInflater inflaterHeader = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // A null parent is fine here because the ListView supplies layout params when the view is
        // added as a header; the footer below works the same way.
        final View headerView = inflaterHeader.inflate(R.layout.header_checkout, null);
        mTxtCheckoutOrderDetail = (TextView) headerView.findViewById(R.id.txt_checkout_order_detail);

        final LayoutInflater inflaterFooter = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View footerView = inflaterFooter.inflate(R.layout.footer_checkout, null);
        mSeparatorCheckout = (FrameLayout) footerView.findViewById(R.id.separator_checkout);
        mCouponDiscountContainer = (LinearLayout) footerView.findViewById(R.id.coupon_discount_container);
        mTxtCheckoutCouponCode = (TextView) footerView.findViewById(R.id.txt_checkout_coupon_code);
        mTxtCheckoutDiscount = (TextView) footerView.findViewById(R.id.txt_checkout_discount);
        mTxtCheckoutTotal = (TextView) footerView.findViewById(R.id.txt_checkout_total);
        mTxtCheckoutTotalCost = (TextView) footerView.findViewById(R.id.txt_checkout_total_cost);
        mTxtCheckoutTransport = (TextView) footerView.findViewById(R.id.txt_checkout_transport);
        mTxtCheckoutTransportSelfPick = (TextView) footerView.findViewById(R.id.txt_checkout_transport_self_pick);
        mRadioSelfPick = (RadioButton) footerView.findViewById(R.id.radio_self_pick);
        mTxtCheckoutTransportSelfPickAddress = (TextView) footerView.findViewById(R.id.txt_checkout_transport_self_pick_address);
        mTxtCheckoutTransportDelivery = (TextView) footerView.findViewById(R.id.txt_checkout_transport_delivery);
        mFieldCheckoutTransportRecipient = (EditText) footerView.findViewById(R.id.field_checkout_transport_recipient);
        mFieldCheckoutTransportDeliveryAddress = (EditText) footerView.findViewById(R.id.field_checkout_transport_delivery_address);
        mRadioDelivery = (RadioButton) footerView.findViewById(R.id.radio_delivery);
        mBtnChangeAddress = (TextView) footerView.findViewById(R.id.btn_change_address);

        // StateListDrawable uses the first entry whose states match, so order matters. A negative
        // attribute means the state must be absent, and the empty set matches everything, so it
        // must stay last or it would hide the others.
        final int[][] tickStates = new int[][] {
                new int[] { -android.R.attr.state_enabled }, // disabled
                new int[] { android.R.attr.state_pressed  }, // pressed
                new int[] { android.R.attr.state_checked  }, // checked
                new int[] { }                                // normal
        };

        // Each state gets its own Drawable instance so each can be mutated and tinted without
        // affecting the others.
        final Drawable tickOff = getResources().getDrawable(R.drawable.btn_tick_off);
        final Drawable tickSelfPick = getResources().getDrawable(R.drawable.btn_tick_on);
        final Drawable tickDelivery = getResources().getDrawable(R.drawable.btn_tick_on);
        final Drawable tickSelfPickDisabled = getResources().getDrawable(R.drawable.btn_tick_off);
        final Drawable tickDeliveryDisabled = getResources().getDrawable(R.drawable.btn_tick_off);

        if (tickSelfPick != null) {
            tickSelfPick.mutate();
            tickSelfPick.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        if (tickDelivery != null) {
            tickDelivery.mutate();
            tickDelivery.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        if (tickSelfPickDisabled != null) {
            tickSelfPickDisabled.mutate();
            tickSelfPickDisabled.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        if (tickDeliveryDisabled != null) {
            tickDeliveryDisabled.mutate();
            tickDeliveryDisabled.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        final int[][] textStates = new int[][] {
                new int[] { -android.R.attr.state_enabled }, // disabled
                new int[] { }                                // normal
        };

        // Colours pair with textStates by index: disabled text uses main_background, and any other
        // state uses the theme colour. Because the button is disabled later, it shows
        // main_background.
        final int[] textColor = new int[] {
                getResources().getColor(R.color.main_background),
                mColor
        };

        final ColorStateList textColorStates = new ColorStateList(textStates, textColor);

        mBtnChangeAddress.setTextColor(textColorStates);

        // Example: a checked, enabled button matches the third entry and shows the tinted tick_on,
        // while a disabled one matches the first and shows the untinted tickOff.
        final StateListDrawable tickSelfPickDrawableStates = new StateListDrawable();
        tickSelfPickDrawableStates.addState(tickStates[0], tickOff);                     // disabled
        tickSelfPickDrawableStates.addState(tickStates[1], tickSelfPick);                // pressed
        tickSelfPickDrawableStates.addState(tickStates[2], tickSelfPick);                // checked
        tickSelfPickDrawableStates.addState(tickStates[3], tickSelfPickDisabled);        // normal

        final StateListDrawable tickDeliveryDrawableStates = new StateListDrawable();
        tickDeliveryDrawableStates.addState(tickStates[0], tickOff);                     // disabled
        tickDeliveryDrawableStates.addState(tickStates[1], tickDelivery);                // pressed
        tickDeliveryDrawableStates.addState(tickStates[2], tickDelivery);                // checked
        tickDeliveryDrawableStates.addState(tickStates[3], tickDeliveryDisabled);        // normal

        mTxtCheckoutOrderDetail.setBackgroundColor(mColor);
        mSeparatorCheckout.setBackgroundColor(mColor);
        mTxtCheckoutCouponCode.setTextColor(mColor);
        mTxtCheckoutDiscount.setTextColor(mColor);
        mCouponDiscountContainer.setVisibility(View.GONE);
        mTxtCheckoutTotal.setTextColor(mColor);
        mTxtCheckoutTotalCost.setTextColor(mColor);
        mTxtCheckoutTransport.setBackgroundColor(mColor);
        mTxtCheckoutTransport.setBackgroundColor(mColor);
        mRadioSelfPick.setButtonDrawable(tickSelfPickDrawableStates);
        mRadioDelivery.setButtonDrawable(tickDeliveryDrawableStates);
        // Recipient and address are filled below only for display; the record cannot be edited.
        mFieldCheckoutTransportRecipient.setEnabled(false);
        mFieldCheckoutTransportDeliveryAddress.setEnabled(false);
        mBtnPay.setVisibility(View.GONE);

        // Both radios are cleared before the order decides which one to check.
        mRadioDelivery.setChecked(false);
        mRadioSelfPick.setChecked(false);

        mBtnChangeAddress.setEnabled(false);

        // Headers and footers are added before setAdapter because older ListView versions reject
        // them afterwards. The ListView then wraps the adapter, so header and footer take list
        // positions but never reach getView.
        mListViewCheckoutItem.addHeaderView(headerView);
        mListViewCheckoutItem.addFooterView(footerView);
        mListViewCheckoutItem.setAdapter(mAdapter);

        // The coupon line is filled only for a non-null, non-empty code.
        if (mOrder.coupon_code != null && !mOrder.coupon_code.isEmpty()) {
            mTxtCheckoutCouponCode.setText(getString(R.string.format_cart_coupon, mOrder.coupon_code));
        }

        mTxtCheckoutTotalCost.setText(getString(R.string.format_product_price, mOrder.amount));

        // Any positive is_delivery selects delivery; zero or negative selects self-pick. Example:
        // is_delivery 1 checks delivery and disables self-pick, whose tick then falls to the
        // disabled entry, tickOff.
        if (mOrder.is_delivery > 0) {
            mRadioDelivery.setChecked(true);
            mRadioSelfPick.setEnabled(false);
            mFieldCheckoutTransportRecipient.setText(String.valueOf(mOrder.recipient));
            mFieldCheckoutTransportDeliveryAddress.setText(String.valueOf(mOrder.address));
        } else {
            mRadioSelfPick.setChecked(true);
            mRadioDelivery.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        // Only defers to the superclass; nothing is refreshed on resume.
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        (outState == null ? new Bundle() : outState).putSerializable(EXTRA_STATE_RECORD, mOrder);
    }

    @Override
    public void onPause() {
        // Only defers to the superclass; nothing is saved here beyond what onSaveInstanceState
        // writes.
        super.onPause();
    }

    /**
     * Renders each Order.Detail as one row of layout_checkout_item; the rows come from the list
     * passed in by onCreate.
     */
    private class CheckoutItemAdapter extends ArrayAdapter<Order.Detail> {

        CheckoutItemAdapter(Context context, ArrayList<Order.Detail> records) {
            super(context, R.layout.layout_checkout_item, records);
        }

        /**
         * Caches the row's TextViews in the view tag so recycled rows skip findViewById.
         */
        private class ViewHolder {

            TextView txtProductName;
            TextView txtProductCount;
            TextView txtProductCost;
            TextView txtUndeliverable;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // A null convertView means no row is free for reuse, so one is inflated and given a
            // holder; otherwise the holder comes back from the tag set here.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                convertView = inflater.inflate(R.layout.layout_checkout_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.txtProductName = (TextView) convertView.findViewById(R.id.txt_product_name);
                viewHolder.txtProductCount = (TextView) convertView.findViewById(R.id.txt_product_count);
                viewHolder.txtProductCost = (TextView) convertView.findViewById(R.id.txt_product_cost);
                viewHolder.txtUndeliverable = (TextView) convertView.findViewById(R.id.txt_undeliverable);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // position is an adapter position, so it already leaves out the list header.
            final Order.Detail detail = getItem(position);

            // The undeliverable note is hidden on every row, including recycled ones that had it
            // shown.
            viewHolder.txtUndeliverable.setVisibility(View.GONE);

            if (detail != null) {
                viewHolder.txtProductName.setText(detail.name);
                // getString resolves to the enclosing fragment's method, not the adapter's, so the
                // fragment must be attached while rows are drawn.
                viewHolder.txtProductCount.setText(getString(R.string.format_cart_product_count, detail.count));
                viewHolder.txtProductCost.setText(getString(R.string.format_product_price, detail.new_price));

            }
            return convertView;
        }
    }
}
