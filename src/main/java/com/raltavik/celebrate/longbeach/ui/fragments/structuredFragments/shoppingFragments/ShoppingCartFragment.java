/*
 * Shows the user's shopping cart as a list with a coupon-entry header and a totals footer, and
 * lets the user remove products, apply a coupon and go on to checkout. Every onResume, coupon
 * entry and finished removal calls previewCart, which posts the stored username, token, language
 * and current coupon to the preview endpoint. Its callback refills the cart items, drops products
 * short of stock, updates the total and coupon views and turns the buttons on or off. The adapter
 * draws product rows and treats a nameless last item as a delivery-fee row. The adapter wraps the
 * same list as mCart.items, so the callbacks change that list in place and then call
 * notifyDataSetChanged.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.shoppingFragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.endpoints.Api;
import com.raltavik.celebrate.longbeach.objects.Cart;
import com.raltavik.celebrate.longbeach.objects.CartItem;
import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.ConfirmShoppingCartRequest;
import com.raltavik.celebrate.longbeach.objects.requests.RemoveProductFromCartRequest;
import com.raltavik.celebrate.longbeach.objects.responses.PreviewShoppingCartCheckoutResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.utilities.Utilities;

import java.util.ArrayList;
import java.util.Objects;

public class ShoppingCartFragment extends Fragment{
	private static final String TAG = ShoppingCartFragment.class.getSimpleName();
	
	/**
	 * Empty base type so getView can keep either kind of holder in one variable and cast it by
	 * view type.
	 */
	private class ViewHolder{
		
	}
	
	/**
	 * Holder for the delivery-fee row; its text view is the one with id txt_undeliverable in the
	 * undeliverable layout.
	 */
	private class DeliveryFeeViewHolder extends ViewHolder {
		TextView				txtDeliveryFee;
	}
	
	/**
	 * Holds a product row's views and is stored as the row's tag, so a reused row skips the
	 * findViewById lookups.
	 */
	private class ProductViewHolder extends ViewHolder{
		ImageView			imgProduct;
		TextView			txtProductName;
		TextView			txtProductCount;
		TextView			txtProductCost;
		TextView			btnRemoveProduct;
		TextView			txtUndeliverable;
	}
	
	private class ShoppingCartItemAdapter extends ArrayAdapter<CartItem> {
		private static final int	VIEW_PRODUCT 		= 0;
		private static final int	VIEW_DELIVERY_FEE	= 1;
		
		/**
		 * The list passed in is mCart.items from onCreate, and ArrayAdapter reads that list
		 * directly, so edits to mCart.items appear after notifyDataSetChanged.
		 */
		ShoppingCartItemAdapter(Context context, ArrayList<CartItem> cartItems) {
			super(context, R.layout.layout_shopping_cart, cartItems);
		}
		
		@Override
		public int getItemViewType(int position){
			CartItem	item = getItem(position);
			// Only the final position can be a delivery-fee row, and only when its item has a null
			// name. With three items whose third has no name, position 2 gives VIEW_DELIVERY_FEE,
			// while a nameless item at position 0 is still drawn as a product.
			return (position == getCount() - 1 && item != null && item.name == null) ? VIEW_DELIVERY_FEE : VIEW_PRODUCT;
		}
		
		@Override
		public int getViewTypeCount(){
			// With two types, ListView keeps a separate pool of recycled rows for each, so the
			// reused row passed to getView always matches the type at its position, which the
			// casts of getTag below rely on.
			return 2;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View itemView, ViewGroup parent){
			// Set in exactly one branch below, either as a new holder or taken from the reused
			// row's tag.
			ViewHolder			holder 			= null;
			
			if (getItemViewType(position) == VIEW_DELIVERY_FEE){
				if (itemView == null) {
					LayoutInflater	inflater	= (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					itemView					= inflater.inflate(R.layout.layout_shopping_cart_undeliverable, parent, false);
					
					holder						= new DeliveryFeeViewHolder();
					((DeliveryFeeViewHolder)holder).txtDeliveryFee		= (TextView)itemView.findViewById(R.id.txt_undeliverable);
					itemView.setTag(holder);
				} else
					holder				= (DeliveryFeeViewHolder)itemView.getTag();
			} else {
				// Product rows are inflated or reused here. The undeliverable label is then hidden
				// every time, so a reused row does not keep its previous item's label; it is shown
				// again below only when can_deliver is 0.
				if (itemView == null) {
					LayoutInflater	inflater	= (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					itemView					= inflater.inflate(R.layout.layout_shopping_cart, parent, false);
					
					holder						= new ProductViewHolder();
					((ProductViewHolder)holder).imgProduct			= (ImageView)itemView.findViewById(R.id.img_product);
					((ProductViewHolder)holder).txtProductName		= (TextView)itemView.findViewById(R.id.txt_product_name);
					((ProductViewHolder)holder).txtProductCount		= (TextView)itemView.findViewById(R.id.txt_product_count);
					((ProductViewHolder)holder).txtProductCost		= (TextView)itemView.findViewById(R.id.txt_product_cost);
					((ProductViewHolder)holder).btnRemoveProduct	= (TextView)itemView.findViewById(R.id.btn_remove_product);
					((ProductViewHolder)holder).txtUndeliverable	= (TextView)itemView.findViewById(R.id.txt_undeliverable);
					itemView.setTag(holder);
				} else
					holder						= (ProductViewHolder)itemView.getTag();
				
				((ProductViewHolder)holder).txtUndeliverable.setVisibility(View.GONE);
			}
			
			// The fee comes from the activity's Property; a null, zero or negative deliver_fee
			// shows as 0, so a deliver_fee of -5 is displayed as the formatted price of 0.
			if (getItemViewType(position) == VIEW_DELIVERY_FEE){
				float		deliverFee			= 0f;
				Property	property			= ((MainActivity)getActivity()).getProperty();
				if (property != null && property.deliver_fee != null && property.deliver_fee > 0f)
					deliverFee				= property.deliver_fee;
				((DeliveryFeeViewHolder)holder).txtDeliveryFee.setText(getString(R.string.format_product_price, deliverFee));
			} else {
				// Declared final so the image callback and the remove listener below can use the
				// item bound to this row.
				final CartItem		item			= getItem(position);
				
				((ProductViewHolder)holder).txtProductCost.setTextColor(mColor);
				
				// A recycled row drops the previous item's image and is tagged with this item's, so
				// that a late load of the previous item's image no longer lands in it.
				((ProductViewHolder)holder).imgProduct.setImageDrawable(null);
				((ProductViewHolder)holder).imgProduct.setTag(item == null ? null : item.url_m);
				
				if (item != null){
					if (item.url_m != null && !item.url_m.isEmpty()){
						// The image is set only when the download finishes. On error or a null
						// bitmap the row stays without an image.
						final ViewHolder finalHolder = holder;
						Ion.with(getContext()).load(Utilities.getServerResourceUrl(item.url_m))
								.asBitmap().setCallback(new FutureCallback<Bitmap>(){
							@Override
							public void onCompleted(Exception e,Bitmap bitmap){
								if (e != null)
									Log.e(TAG, e.getMessage(), e);
								// The tag is compared with this item's url_m because the row may
								// have been reused for another item before the download ends, in
								// which case the bitmap is dropped.
								if (bitmap != null && item.url_m.equals(((ProductViewHolder)finalHolder).imgProduct.getTag()))
									((ProductViewHolder)finalHolder).imgProduct.setImageBitmap(bitmap);
							}
						});
					}
					
					// A null can_deliver, or any value other than 0, leaves the label hidden as
					// set above.
					if (item.can_deliver != null){
						if (item.can_deliver == 0)
							((ProductViewHolder)holder).txtUndeliverable.setVisibility(View.VISIBLE);
					}
					((ProductViewHolder)holder).txtProductName.setText(item.name);
					((ProductViewHolder)holder).txtProductCount.setText(getString(R.string.format_cart_product_count, item.count));
					((ProductViewHolder)holder).txtProductCost.setText(getString(R.string.format_product_price, item.sub_total));
					((ProductViewHolder)holder).btnRemoveProduct.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v){
							// Cancel only closes the dialog. Yes passes the item's product_id to
							// removeProductFromCart, whose callback reloads the cart.
							AlertDialog.Builder		builder = 	new AlertDialog.Builder(getContext());
							builder.setTitle(getString(R.string.dialog_confirm_remove_product_title, item.name));
							builder.setMessage(getString(R.string.dialog_confirm_remove_product_content, item.name));
							builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which){}
							});
							builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,int which){
									removeProductFromCart(item.product_id);
								}
							});
							builder.create().show();
						}
					});
				}
			}
			
			return itemView;
		}
	}
	
	/**
	 * Handles the preview reply. It reads mObject, mErrorString, mApi and mRequest from
	 * ApiCallback after super.onCompleted has run.
	 */
	private class PreviewShoppingCartCheckoutCallback extends ApiCallback {
		PreviewShoppingCartCheckoutCallback(Context context, String api, ApiRequest request){
			super(context, api, request);
		}
		
		@Override
		public void onCompleted(Exception e, Response<JsonObject> response){
			super.onCompleted(e, response);
			
			// A reply that comes after the fragment is detached is dropped.
			if (!isAdded())
				return;
			
			// If parsing fails, the request and the raw reply are logged and previewResponse stays
			// null, so the error branch below runs.
			PreviewShoppingCartCheckoutResponse			previewResponse	= null;
			if (mObject != null){
				try {
					previewResponse	= mGson.fromJson(mObject,new TypeToken<PreviewShoppingCartCheckoutResponse>(){}.getType());
				} catch (Exception ex) {
					Log.e(mApi, getString(R.string.format_error_log_api_response_code_request_response, mApi,
							response.getHeaders().code(), mGson.toJsonTree(mRequest).getAsJsonObject().toString(), mObject.toString()));					Log.e(TAG, ex.getMessage(), ex);
				}
			}
			
			// Counts as a success only when the reply parsed, success is true and data is present;
			// otherwise a network-error message is set unless mErrorString already holds one.
			if (previewResponse != null && previewResponse.success && previewResponse.data != null){
				float minToDeliver	= 0f;
				Property	property	= ((MainActivity)getActivity()).getProperty();
				
				if (property.min_to_deliver != null)
					minToDeliver		= property.min_to_deliver;
				
				// Cleared and refilled in place rather than replaced, because the adapter wraps
				// this same list object.
				mCart.items.clear();
				if (previewResponse.data != null)
					mCart.items.addAll(previewResponse.data.items);
				
				// Kept non-null so the isEmpty check below can run when an earlier reply left it
				// unset.
				if (mCart.stock_not_enough == null)
					mCart.stock_not_enough	= new  ArrayList<>();
				mCart.stock_not_enough.clear();
				
				if (previewResponse.data.stock_not_enough != null)
					mCart.stock_not_enough.addAll(previewResponse.data.stock_not_enough);
				
				mAdapter.notifyDataSetChanged();
				
				// Each item whose product_id matches a short-stock entry is removed. The j-- after
				// a removal rechecks the element that moves into index j. With item ids [5, 7, 7]
				// and a short-stock id of 7, index 1 is removed, the second 7 moves to index 1 and
				// is removed next, leaving [5].
				if (!mCart.stock_not_enough.isEmpty()){
					String	alertMessage = new String();
					for (int i = 0 ; i < mCart.stock_not_enough.size() ; i++){
						String	name	= mCart.stock_not_enough.get(i).name;
						for (int j = 0; j < mCart.items.size(); j++){
							if (Objects.equals(mCart.items.get(j).product_id, mCart.stock_not_enough.get(i).product_id))
								mCart.items.remove(j--);
						}
						// Messages are joined with a newline between entries and none after the
						// last, so two short products give "msgA\nmsgB".
						alertMessage += getString(R.string.error_stock_not_enough, name);
						if (i < mCart.stock_not_enough.size() - 1)
							alertMessage += ("\n");
					}
					AlertDialog.Builder			builder	= new AlertDialog.Builder(getActivity());
					builder.setMessage(alertMessage);
					builder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
						}
					});
					builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog){
							
						}
					});
					builder.create().show();
				}
				
				// A second notify is needed because items were removed after the first one.
				mAdapter.notifyDataSetChanged();
				
				// Check-out and coupon entry are enabled only while the cart has items left after
				// the rows short of stock are removed.
				if (!mCart.items.isEmpty()){
					mBtnCheckOut.setEnabled(true);
					mBtnCouponEnter.setEnabled(true);
				} else {
					mBtnCheckOut.setEnabled(false);
					mBtnCouponEnter.setEnabled(false);
				}
				
				// Total, coupon, discount and original total are copied from the reply into the
				// cart, where the checkout click reads mCart.total.
				mCart.total				= previewResponse.data.total;
				mCoupon 				= previewResponse.data.coupon_code;
				mCart.coupon_code		= mCoupon;
				mCart.discount			= previewResponse.data.discount;
				mCart.ori_total			= previewResponse.data.ori_total;
				
				// A reply without a total hides the footer total instead of showing a stale
				// amount.
				if (mCart.total == null)
					mTxtCartTotal.setVisibility(View.GONE);
				else {
					float minTotal = 0f;
					if (property.deliver_fee != null)
						property.deliver_fee.floatValue();
					if (property.min_to_deliver != null)
						minTotal		= property. min_to_deliver;
					if (mCart.total >= minTotal)
						mTxtCartTotal.setText(getString(R.string.format_product_price, mCart.total));
					else
						mTxtCartTotal.setText(getString(R.string.format_product_price, mCart.total));
					
					mTxtCartTotal.setVisibility(View.VISIBLE);
				}
				
				// The coupon from the server's reply decides the coupon views. A non-empty code
				// shows the code and its discount. A null or empty code resets mCoupon to an empty
				// string, so the next previewCart sends no coupon.
				if (mCoupon != null && !mCoupon.isEmpty()){
					mTxtCouponCode.setText(getString(R.string.format_cart_coupon, mCoupon));
					mTxtCouponDiscount.setText(getString(R.string.format_cart_coupon_discount, previewResponse.data.discount));
					mCouponDiscountContainer.setVisibility(View.VISIBLE);
				} else {
					mCoupon = new String();
					mCart.coupon_code	= mCoupon;
					mCouponDiscountContainer.setVisibility(View.GONE);
				}
				
				// The field shows the code the server returned, replacing whatever the user typed.
				mFieldCoupon.setText(mCoupon);
			} else if (mErrorString.isEmpty()) {
				// Shown by the snackbar just below.
				mErrorString = getString(R.string.error_network_error);
			}
			
			// The snackbar is shown only while the list exists. Any visible one is dismissed first so
			// only one shows at a time.
			if (!mErrorString.isEmpty() && mListCartItem != null && mListCartItem.getContext() != null){
				if (mSnackbar != null && mSnackbar.isShown())
					mSnackbar.dismiss();
				mSnackbar = Snackbar.make(mListCartItem,mErrorString,Snackbar.LENGTH_LONG);
				mSnackbar.show();
			}
		}
	}
	
	/**
	 * Handles the removal reply. The constructor tells the base not to close the progress dialog,
	 * so it stays up while the following preview request runs.
	 */
	private class RemoveProductFromCartCallback extends ApiCallback {
		RemoveProductFromCartCallback(Context context, String api, ApiRequest request){
			super(context, api, request);
			setIsDismissProgressDialog(false);
		}
		
		@Override
		public void onCompleted(Exception e, Response<JsonObject> response){
			// After the fragment is detached no cart load follows, so the base closes the dialog.
			setIsDismissProgressDialog(!isAdded());
			super.onCompleted(e, response);
			
			if (!isAdded())
				return;
			
			// The cart is reloaded whether or not the removal succeeded, so the list reflects the
			// server's state either way.
			previewCart();
		}
	}
	
	/**
	 * Created in onCreate when null and filled from each preview reply; its items list is the
	 * adapter's data.
	 */
	private Cart						mCart;

	private Toolbar						mToolbarShoppingCart;
	private EditText					mFieldCoupon;
	private ListView					mListCartItem;
	private LinearLayout				mCouponDiscountContainer;
	private TextView					mTxtCouponDiscount, mTxtCouponCode, mTxtCartTotal;
	private Button						mBtnCheckOut, mBtnCouponEnter;
	
	private ShoppingCartItemAdapter		mAdapter;
	
	/**
	 * The coupon sent with each preview request. It is set from the field on Enter or Done, then
	 * replaced by the code the server returns.
	 */
	private String						mCoupon				= new String();
	
	private SharedPreferences			mPreferences;
	
	private int							mColor;
	
	private Gson						mGson;
	
	private Snackbar					mSnackbar;
	
	/**
	 * Replaces whatever fragment is in the container, tags it with TAG, and optionally adds it to
	 * the back stack. commit() runs later on the main thread, so the returned fragment is not yet
	 * attached.
	 */
	public static ShoppingCartFragment newInstance(FragmentManager manager, int containerViewId, boolean addToBackStack){
		ShoppingCartFragment	fragment 	= new ShoppingCartFragment();
		FragmentTransaction		transaction	= manager.beginTransaction();
		
		transaction.replace(containerViewId, fragment, TAG);
		if (addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		if (mCart == null)
			mCart	= new Cart();
		
		// Both lists are made non-null before the adapter wraps mCart.items, and the preview
		// callback works on them in place.
		if (mCart.items == null)
			mCart.items	= new ArrayList<CartItem>();
		
		if (mCart.stock_not_enough == null)
			mCart.stock_not_enough	= new ArrayList<>();
		
		mGson	= new Gson();
		mPreferences		= PreferenceManager.getDefaultSharedPreferences(getContext());
		// The cast assumes mCart.items is an ArrayList, as the list created above is.
		mAdapter			= new ShoppingCartItemAdapter(getContext(), (ArrayList<CartItem>)mCart.items);
		// Theme colour from the "ThemeColor" preference, with the resource default;
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		mColor				= Color.parseColor(mPreferences.getString("ThemeColor",
				getString(R.string.default_theme_color)));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragment_shopping_cart, container, false);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		mToolbarShoppingCart		= (Toolbar)view.findViewById(R.id.toolbar_shopping_cart);
		mListCartItem				= (ListView)view.findViewById(R.id.list_shopping_cart_item);
		mBtnCheckOut				= (Button)view.findViewById(R.id.btn_check_out);
		
		((MainActivity)getActivity()).setSupportActionBar(mToolbarShoppingCart);
		
		OnClickListener 	navigationListener	= new OnClickListener(){
			@Override
			public void onClick(View v){
				getActivity().onBackPressed();
			}
		};
		
		Drawable navigationIcon	= getResources().getDrawable(R.drawable.btn_back);
		if (navigationIcon != null){
			// mutate gives this drawable its own state, so the colour filter does not tint other
			// uses of the same back icon.
			navigationIcon.mutate();
			navigationIcon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
		}
		
		mToolbarShoppingCart.setNavigationIcon(navigationIcon);
		mToolbarShoppingCart.setNavigationOnClickListener(navigationListener);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header and footer are inflated without a parent and added before setAdapter, which
		// ListView requires on older platform versions.
		View headerCoupon 	= inflater.inflate(R.layout.header_shopping_cart_coupon, null);
		mFieldCoupon		= (EditText)headerCoupon.findViewById(R.id.field_coupon);
		mBtnCouponEnter		= (Button)headerCoupon.findViewById(R.id.btn_coupon_enter);
		
		View footerTotal	= inflater.inflate(R.layout.footer_shopping_cart_total, null);
		mCouponDiscountContainer	= (LinearLayout)footerTotal.findViewById(R.id.coupon_discount_container);
		mTxtCouponCode		= (TextView)footerTotal.findViewById(R.id.txt_coupon_code);
		mTxtCouponDiscount	= (TextView)footerTotal.findViewById(R.id.txt_coupon_discount);
		mCouponDiscountContainer.setVisibility(View.GONE);
		mTxtCartTotal		= (TextView) footerTotal.findViewById(R.id.txt_cart_total);
		mTxtCartTotal.setTextColor(mColor);
		
		mListCartItem.addHeaderView(headerCoupon);
		mListCartItem.addFooterView(footerTotal);
		mListCartItem.setAdapter(mAdapter);
		
		// Creating StateListDrawable
		int[][]					states			= new int[][]{
			new int[]	{- android.R.attr.state_enabled},// Disabled
			new int[]	{android.R.attr.state_pressed},	//Pressed
			new int[]	{},								//default
		};
		StateListDrawable		stateListDrawable	= new StateListDrawable();
		stateListDrawable.addState(states[0],new ColorDrawable(getResources().getColor(R.color.timeslot_text_off)));
		stateListDrawable.addState(states[1],new ColorDrawable(getResources().getColor(R.color.main_background)));
		stateListDrawable.addState(states[2],new ColorDrawable(mColor));
		mBtnCheckOut.setBackground(stateListDrawable);
		
		// Both buttons stay off until a preview reply with at least one item turns them on.
		mBtnCouponEnter.setEnabled(false);
		mBtnCheckOut.setEnabled(false);
		
		mFieldCoupon.setOnEditorActionListener(mOnEditorActionListener);
		mBtnCouponEnter.setOnClickListener(mOnClickListener);
		mBtnCheckOut.setOnClickListener(mOnClickListener);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reloads the cart every time the fragment comes back to the foreground, for example when
		// the user returns from checkout.
		previewCart();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	private void previewCart(){
		// Hides the keyboard of the focused view, for example the coupon field after Done, before
		// the request starts.
		View		view	= getActivity().getCurrentFocus();
        if (view != null) {  
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);      
        } 
		
		ConfirmShoppingCartRequest						request	= new ConfirmShoppingCartRequest();
		request.username	= mPreferences.getString("Username", new String());
		request.token		= mPreferences.getString("Token", new String());
		request.language_id = mPreferences.getString("DisplayLanguage", new String());
		request.from		= "android";
		request.coupon_code = String.valueOf(mCoupon);
		
		PreviewShoppingCartCheckoutCallback				callback	= new PreviewShoppingCartCheckoutCallback(getContext(),
				Api.getApi(Api.PREVIEW_SHOPPING_CART_CHECKOUT), request);
		
		// The activity's progress dialog is shown while the request runs, and the reply with its
		// HTTP response goes to the preview callback.
		Ion.with(getContext()).load(Api.getApi(Api.PREVIEW_SHOPPING_CART_CHECKOUT)).
				progressDialog(((MainActivity)getActivity()).getProgressDialog()).
				setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject()).asJsonObject().withResponse().setCallback(callback);
	}
	
	/**
	 * Sends the same credentials as previewCart plus the product id; the callback then calls
	 * previewCart.
	 */
	private void removeProductFromCart(int product_id){
		RemoveProductFromCartRequest	request 	= new RemoveProductFromCartRequest();
		request.username	= mPreferences.getString("Username", new String());
		request.token		= mPreferences.getString("Token", new String());
		request.language_id = mPreferences.getString("DisplayLanguage", new String());
		request.from		= "android";
		request.product_id	= product_id;
		
		RemoveProductFromCartCallback					callback	= 
				new RemoveProductFromCartCallback(getContext(), Api.getApi(Api.REMOVE_PRODUCT_FROM_CART), request);
		
		Ion.with(getContext()).load(Api.getApi(Api.REMOVE_PRODUCT_FROM_CART)).
				progressDialog(((MainActivity)getActivity()).getProgressDialog()).
				setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject()).asJsonObject().withResponse().setCallback(callback);
	}
	
	/**
	 * Shared by the coupon and checkout buttons; it chooses what to do by view id.
	 */
	private OnClickListener 	mOnClickListener = new OnClickListener(){
		
		@Override
		public void onClick(View view) {
			switch (view.getId()){
			case	R.id.btn_coupon_enter:
				// The coupon is sent exactly as typed; the server's reply then decides which code
				// is kept.
				mCoupon	= mFieldCoupon.getText().toString();
				previewCart();
				break;
			case	R.id.btn_check_out:
				float minToDeliver	= 0f;
				float deliverFee	= 0f;
				Property	property	= ((MainActivity)getActivity()).getProperty();
				if (property.deliver_fee != null)
					deliverFee		= property.deliver_fee;
				
				if (property.min_to_deliver != null)
					minToDeliver	= property.min_to_deliver;
				
				// At or above the minimum, checkout opens directly. Below it, or with no total in
				// the reply, the delivery terms are shown and the user can still continue with OK.
				// For example, a total of 80 against a minimum of 100 shows the dialog.
				if (mCart.total != null && mCart.total >= minToDeliver){
					// Checkout goes into fragment_container through the parent fragment's child
					// manager, on the back stack, with the current coupon.
					CheckoutFragment.newInstance(getParentFragment().getChildFragmentManager(),
							R.id.fragment_container,true,mCoupon);
				} else {
					AlertDialog.Builder		builder	= new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.btn_cart_check_out);
					builder.setMessage(getString(R.string.txt_delivery_terms, minToDeliver ,deliverFee));
					// Cancel and OK share this listener, so only BUTTON_POSITIVE opens checkout;
					// both close the dialog.
					DialogInterface.OnClickListener listener	= new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							if (which == DialogInterface.BUTTON_POSITIVE)
								CheckoutFragment.newInstance(getParentFragment().getChildFragmentManager(),
										R.id.fragment_container,true,mCoupon);
							dialog.dismiss();
						}
					};
					
					builder.setNegativeButton(R.string.btn_cancel,listener);
					builder.setPositiveButton(R.string.btn_ok, listener);
					builder.create().show();
				}
				break;
			}
		}
	};
	
	/**
	 * Pressing Done in the coupon field acts like the Enter button. It returns true only in that
	 * case, so other editor actions keep their default handling.
	 */
	private OnEditorActionListener	mOnEditorActionListener	= new OnEditorActionListener(){
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
			boolean consumed = false;
			switch (v.getId()) {
			case	R.id.field_coupon:
				if (actionId == EditorInfo.IME_ACTION_DONE){
					mCoupon	= mFieldCoupon.getText().toString();
					previewCart();
					consumed = true;
				}
				break;
			}
			return consumed;
		}
	};
}
