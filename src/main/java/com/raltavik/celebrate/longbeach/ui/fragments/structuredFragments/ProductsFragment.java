/*
 * Shows the products of one category in a grid, tinted with a theme color read from the default
 * shared preferences. newInstance puts the category in the arguments and swaps this fragment into
 * a container. onCreate takes the category from the saved state or the arguments and builds the
 * adapter over its product list, and onViewCreated wires the toolbar, header and grid. The adapter
 * both draws the cells and handles taps: a tap calls loadProduct, and GetProductByIDCallback
 * either opens ProductFragment with the returned product or shows a snackbar. The cart menu item
 * opens ShoppingContainerFragment.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.raltavik.celebrate.longbeach.objects.Product;
import com.raltavik.celebrate.longbeach.objects.ProductCategory;
import com.raltavik.celebrate.longbeach.objects.others.ApiCallback;
import com.raltavik.celebrate.longbeach.objects.requests.ApiRequest;
import com.raltavik.celebrate.longbeach.objects.requests.GetProductByIDRequest;
import com.raltavik.celebrate.longbeach.objects.responses.GetProductByIDResponse;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.utilities.Utilities;

import java.util.ArrayList;

public class ProductsFragment extends Fragment {
	
	private static final String TAG = ProductsFragment.class.getSimpleName();
	
	/**
	 * The arguments key is read only on first creation; EXTRA_STATE_CATEGORY is read when the
	 * fragment is re-created from saved state.
	 */
	private static final String ARGUMENT_KEY_CATEGORY = "ArgumentCategory";
	
	private static final String EXTRA_STATE_CATEGORY = "ExtraCategory";
	
	/**
	 * Kept so that a new error can dismiss a snackbar that is still showing.
	 */
	private Snackbar mSnackbar;
	
	private SharedPreferences mPreferences;
	
	private Gson mGson;
	
	private Toolbar mToolbarProducts;
	private TextView mTxtCategoryName;
	private GridView mGridProducts;
	private MenuItem mMenuCart;
	
	private FragmentManager mSelfFragmentManager;
	
	private ProductCategory mCategory;
	
	/**
	 * Set once in onCreate and used for the back icon, the header background, the sale prices and
	 * the cart icon.
	 */
	private int mColor;
	
	/**
	 * Built in onCreate rather than in onViewCreated, so a new view gets the same adapter and
	 * list.
	 */
	private GridProductAdapter mAdapter;
	
	/**
	 * The category travels in the arguments bundle, which onCreate reads on first creation only.
	 * The commit is asynchronous, so the returned fragment is not attached yet.
	 */
	public static ProductsFragment newInstance(FragmentManager fragmentManager, int containerId , boolean addToBackStack , ProductCategory category) {
		ProductsFragment fragment = new ProductsFragment();
		
		Bundle bundle = new Bundle();
		bundle.putSerializable(ARGUMENT_KEY_CATEGORY, category);
		fragment.setArguments(bundle);
		
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(containerId, fragment , TAG);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
		
		return fragment;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSelfFragmentManager = getChildFragmentManager();
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		mGson = new Gson();
		
		// Saved state wins over the arguments, so a re-created fragment shows the category that
		// onSaveInstanceState stored.
		if (savedInstanceState == null) {
			Bundle bundle = getArguments();
			if (bundle != null) {
				mCategory = (ProductCategory) bundle.getSerializable(ARGUMENT_KEY_CATEGORY);
			}
		} else {
			mCategory = (ProductCategory) savedInstanceState.getSerializable(EXTRA_STATE_CATEGORY);
		}
		
		// Color.parseColor throws IllegalArgumentException if the stored string is not a color it
		// can parse; the string resource is used only when no value is stored.
		mColor = Color.parseColor(mPreferences.getString("ThemeColor" , getString(R.string.default_theme_color)));
		
		// These two fallbacks ensure the adapter and the header never get a null category or list;
		// a missing category shows an empty grid.
		if (mCategory == null) {
			mCategory = new ProductCategory();
		}
		
		if (mCategory.products == null) {
			mCategory.products = new ArrayList<>();
		}
		
		// The cast requires the list to be an ArrayList at runtime. ArrayAdapter works on this
		// same list object, not on a copy.
		mAdapter = new GridProductAdapter(getContext(), (ArrayList<Product>) mCategory.products);
		
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_products, container, false);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mToolbarProducts = (Toolbar) view.findViewById(R.id.toolbar_products);
		mTxtCategoryName = (TextView) view.findViewById(R.id.txt_product_category);
		mGridProducts = (GridView) view.findViewById(R.id.grid_products);
		
		// The host activity must be a MainActivity, or this cast throws.
		MainActivity activity = (MainActivity) getActivity();
		activity.setSupportActionBar(mToolbarProducts);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		};
		
		Drawable drawable = getResources().getDrawable(R.drawable.btn_back);
		if (drawable != null) {
			// mutate gives this drawable its own state, so the tint does not spread to other users
			// of the same resource.
			drawable.mutate();
			drawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
		}
		
		//update toolbar
		mToolbarProducts.setNavigationIcon(drawable);
		mToolbarProducts.setNavigationOnClickListener(onClickListener);
		
		mTxtCategoryName.setBackgroundColor(mColor);
		mTxtCategoryName.setText(String.valueOf(mCategory.name));
		
		mGridProducts.setAdapter(mAdapter);
		// The adapter is also the click listener, so a tap reaches onItemClick, which calls
		// loadProduct.
		mGridProducts.setOnItemClickListener(mAdapter);
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the else branch in onCreate; the product list is saved along with the
		// category.
		outState.putSerializable(EXTRA_STATE_CATEGORY, mCategory);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves the cart as the only item, whatever the activity or other
		// fragments added.
		menu.clear();
		
		inflater.inflate(R.menu.menu_cart, menu);

		// Kept for onPrepareOptionsMenu, which runs after this method and would throw on a null
		// item.
		mMenuCart = menu.findItem(R.id.menu_cart);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		Drawable drawableCart = mMenuCart.getIcon();
		if (drawableCart != null) {
			drawableCart.mutate();
			drawableCart.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
		}
		mMenuCart.setIcon(drawableCart);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_cart:
				// Replaces this fragment in the main container and adds a back stack entry, so
				// back returns to this grid.
				ShoppingContainerFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Builds the request from stored credentials and language, using an empty string for any
	 * missing value. It posts the request as JSON to the product endpoint while the activity's
	 * progress dialog shows, and the reply goes to GetProductByIDCallback. A null product does
	 * nothing.
	 */
	private void loadProduct(Product product) {
		
		if (product != null) {
			GetProductByIDRequest request = new GetProductByIDRequest();
			
			request.username = mPreferences.getString("Username" , new String());
			request.token = mPreferences.getString("Token" , new String());
			request.language_id = mPreferences.getString("DisplayLanguage" , new String());
			request.from = "android";
			request.product_id = product.pid;
			
			// The callback gets the same URL and request so that it can log them if the reply
			// cannot be parsed.
			GetProductByIDCallback requestCallback = new GetProductByIDCallback(getContext(), Api.getApi(Api.GET_PRODUCT_BY_ID), request);
			
			Ion.with(getContext())
					.load(Api.getApi(Api.GET_PRODUCT_BY_ID))
					.progressDialog(((MainActivity) getActivity()).getProgressDialog())
					.setJsonObjectBody(mGson.toJsonTree(request).getAsJsonObject())
					.asJsonObject().withResponse()
					.setCallback(requestCallback);
		}
	}
	
	// for grid view product name , price and image
	private class GridProductAdapter extends ArrayAdapter<Product> implements AdapterView.OnItemClickListener {
		
		/**
		 * ArrayAdapter holds the given list, so getItem and the grid read the category's products
		 * directly.
		 */
		GridProductAdapter(Context context, ArrayList<Product> products) {
			super(context, R.layout.layout_grid_product, products);
		}
		
		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			// A recycled cell keeps its ViewHolder as its tag, so findViewById runs only when a
			// cell is first inflated.
			View view = convertView;
			ViewHolder holder;
			
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.layout_grid_product, parent, false);
				
				holder = new ViewHolder();
				holder.imgProduct = (ImageView) view.findViewById(R.id.img_product);
				holder.imgProductIsNew = (ImageView) view.findViewById(R.id.img_is_new_flag);
				holder.txtProductName = (TextView) view.findViewById(R.id.txt_product_name);
				holder.txtProductOriPrice = (TextView) view.findViewById(R.id.txt_ori_price);
				holder.txtProductSalePrice = (TextView) view.findViewById(R.id.txt_sale_price);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			if (holder != null) {
				// Everything that varies per product is reset first, because a recycled cell still
				// shows the previous product's flag and image.
				holder.imgProductIsNew.setVisibility(View.GONE);
				holder.txtProductSalePrice.setTextColor(mColor);
				
				holder.imgProduct.setImageResource(R.drawable.slider_placeholder);
				
				Product product = getItem(position);
				// The cell is tagged with its product's image, so that a late load of the image of
				// the product a recycled cell showed before no longer lands in it.
				holder.imgProduct.setTag(product == null ? null : product.url_m);
				
				if (product != null) {
					holder.txtProductName.setText(product.name);
					holder.txtProductOriPrice.setText( getString(R.string.format_product_price , product.ori_price));
					holder.txtProductSalePrice.setText( getString(R.string.format_product_price , product.sale_price));
					
					// A null or zero is_new leaves the flag hidden, as reset above.
					if (product.is_new != null && product.is_new > 0) {
						holder.imgProductIsNew.setVisibility(View.VISIBLE);
					}
					
					//load image
					if (product.url_m != null && !product.url_m.isEmpty()) {
						
						final ViewHolder finalHolder = holder;
						
						// Each bind starts a fresh image load. The placeholder stays until the
						// callback accepts a bitmap.
						Ion.with(getContext())
								.load(Utilities.getServerResourceUrl(product.url_m))
								.asBitmap().setCallback(new FutureCallback<Bitmap>() {
							@Override
							public void onCompleted(Exception e, Bitmap result) {
								
								// On failure the error is only logged, and the cell keeps its
								// placeholder.
								if (e != null) {
									Log.e(TAG , e.getMessage() , e);
								}
								
								if (result != null && product.url_m.equals(finalHolder.imgProduct.getTag())) {
									finalHolder.imgProduct.setImageBitmap(result);
								}
							}
						});
					}
				}
			}
			
			return view;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The grid's adapter is this adapter, so the item is the Product drawn at that
			// position.
			final Product product = (Product) parent.getItemAtPosition(position);
			
			if (product != null) {
				loadProduct(product);
			}
		}
	}
	
	/**
	 * The child views of one grid cell, stored as the cell's tag by getView.
	 */
	private class ViewHolder {
		ImageView imgProduct;
		TextView txtProductName;
		ImageView imgProductIsNew;
		TextView txtProductOriPrice;
		TextView txtProductSalePrice;
	}
	
	/**
	 * Reads mObject, mErrorString, mApi and mRequest, which it inherits from ApiCallback, after
	 * super.onCompleted has run.
	 */
	private class GetProductByIDCallback extends ApiCallback {
		
		public GetProductByIDCallback(Context context, String apiUrl, ApiRequest request) {
			super(context, apiUrl, request);
		}
		
		@Override
		public void onCompleted(Exception e, Response<JsonObject> result) {
			super.onCompleted(e, result);
			
			// A reply that comes after the fragment is detached is dropped.
			if (!isAdded()) {
				return;
			}
			
			GetProductByIDResponse response = null;
			
			if (mObject != null) {
				try {
					// If parsing throws, the endpoint, HTTP code, request and reply are logged,
					// and response stays null so the error path below runs.
					response = mGson.fromJson(mObject,
							new TypeToken<GetProductByIDResponse>() {
							}.getType());
				} catch (Exception exception) {
					Log.e(mApi ,
							getString(R.string.format_error_log_api_response_code_request_response ,
									mApi,
									result.getHeaders().code(),
									mGson.toJsonTree(mRequest).getAsJsonObject().toString(),
									mObject.toString())
					);
					Log.e(ProductsFragment.TAG, exception.getMessage(), exception);
				}
			}
			
			// ProductFragment opens only when success is true and data and product are present; it
			// replaces this fragment and adds a back stack entry.
			if (response != null && response.success && response.data != null && response.data.product != null) {

				ProductFragment.newInstance(getActivity().getSupportFragmentManager(), R.id.main_activity_container, true, response.data.product);
			} else {
				// A generic network error stands in when the failure left no message of its own.
				if (mErrorString.isEmpty()) {
					mErrorString = getString(R.string.error_network_error);
				}
			}
			
			//notify user when any error
			if (!mErrorString.isEmpty() && mGridProducts != null && mGridProducts.getContext() != null) {
				
				if (mSnackbar !=null && mSnackbar.isShown() ) {
					mSnackbar.dismiss();
				}
				
				mSnackbar = Snackbar.make(mGridProducts, mErrorString, Snackbar.LENGTH_LONG);
				mSnackbar.show();
			}
		}
	}
}
