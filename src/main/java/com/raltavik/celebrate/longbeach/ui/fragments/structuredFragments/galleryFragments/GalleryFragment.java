/*
 * Shows the photos of one GalleryCategory as a grid of images and opens a swipeable pager on the
 * tapped photo. newInstance stores the category in the argument bundle and commits a replace
 * transaction. onCreate restores the category from saved state, or from the arguments on a first
 * start, then builds the grid adapter and reads the theme color. onViewCreated sets up the toolbar
 * with a tinted back icon and attaches the adapter, which serves both as the grid's data source
 * and as its click listener. onSaveInstanceState writes the category back so a re-created fragment
 * rebuilds the same grid.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.galleryFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.GalleryCategory;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.utilities.Log;
import com.raltavik.celebrate.longbeach.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment {

    /*************
     *   TAGS    *
     *************/

    private static final String TAG = GalleryFragment.class.getSimpleName();

    /**********************
     *   STATIC FIELDS    *
     **********************/

    private static final String ARGUMENTS_KEY_GALLERY_CATEGORY = "ArgumentGalleryCategory";
    /**
     * Key for the category in the saved-state bundle; onCreate checks this bundle before the
     * arguments, so a restored fragment ignores its original arguments.
     */
    private static final String EXTRA_STATE_GALLERY_CATEGORY = "ExtraGalleryCategory";

    /**********************
     *   VIEW HOLDERS     *
     **********************/
    // View holder for gridView
    private class ViewHolder {
        RelativeLayout generalGridItemContainer;
        ImageView imgGeneralGridItem;
        TextView txtGeneralGridItem;
    }

    /*******************
     *   VARIABLES     *
     *******************/
    private GalleryCategory mCategory;
    /**
     * Theme color as a packed ARGB int, used only to tint the toolbar's back icon.
     */
    private int mColor;

    /***************
     *   WIDGETS   *
     ***************/
    private Toolbar mToolbarGallery;
    private LinearLayout mGalleryBaseContainer;
    private GridView mGridView;

    private Snackbar mSnackbar;

    /*****************
     *   ADAPTERS    *
     *****************/
    private GalleryGridAdapter mAdapter;

    /********************
     *   PREFERENCES    *
     ********************/
    private SharedPreferences mPreferences;

    /***********************
     *   CONSTRUCTORS      *
     ***********************/

    public GalleryFragment(){
        // Required empty public constructor
    }

    /**
     * Builds the fragment and commits it at once, replacing whatever occupies layoutId; when
     * addBackstack is true, Back undoes the replace and shows the previous fragment again. The
     * returned instance has not yet run onCreate, because a commit only schedules the transaction.
     */
    public static GalleryFragment newInstance(FragmentManager fragmentManager, int layoutId, boolean addBackstack, GalleryCategory category){

        // Create a Bundle to hold the arguments
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENTS_KEY_GALLERY_CATEGORY, category);

        // Add arguments to the new GalleryFragment
        GalleryFragment galleryFragment = new GalleryFragment();
        galleryFragment.setArguments(args);

        // Perform the transition
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(layoutId, galleryFragment, TAG);
        if(addBackstack) transaction.addToBackStack(null);

        transaction.commit();

        return galleryFragment;
    }

    /****************
     * LIFE CYCLE   *
     ****************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state wins over arguments; with neither a bundle nor the key, mCategory stays null
        // and the grid is left without an adapter.
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null){
            Bundle args = getArguments();
            if(args != null){
                if(args.containsKey(ARGUMENTS_KEY_GALLERY_CATEGORY)) mCategory = (GalleryCategory) args.getSerializable(ARGUMENTS_KEY_GALLERY_CATEGORY);
            }
        }
        else{
            if(savedInstanceState.containsKey(EXTRA_STATE_GALLERY_CATEGORY)) mCategory = (GalleryCategory) savedInstanceState.getSerializable(EXTRA_STATE_GALLERY_CATEGORY);
        }

        if(mCategory != null){
            // A missing photo list is replaced by an empty one so the adapter and the saved state
            // always hold a list and the grid shows zero cells.
            if(mCategory.photo == null) mCategory.photo = new ArrayList<>();
        }

        if(mCategory != null) mAdapter = new GalleryGridAdapter(getContext(), mCategory.photo);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The color string comes from the "ThemeColor" preference or the default string resource;
        // for example "#FF0000" parses to 0xFFFF0000. Color.parseColor throws
        // IllegalArgumentException for text it cannot parse.
        mColor = Color.parseColor(mPreferences.getString("ThemeColor", getString(R.string.default_theme_color)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    /**
     * Wires views and the toolbar; the cast below requires the host activity to be MainActivity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbarGallery = (Toolbar) view.findViewById(R.id.toolbar_gallery);
        mGalleryBaseContainer = (LinearLayout) view.findViewById(R.id.gallery_base_container);
        mGridView = (GridView) view.findViewById(R.id.gridview_gallery);

        // Set padding between grid items
        final Resources r = getResources();
        final DisplayMetrics dm = new DisplayMetrics();
        // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the empty
        // DisplayMetrics has no effect; getDimension already gives pixels, and the cast truncates,
        // turning 12.75 into 12.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.default_padding), dm);
        mGridView.setHorizontalSpacing(padding);
        mGridView.setVerticalSpacing(padding);

        // Set up toolbar
        ((MainActivity)getActivity()).setSupportActionBar(mToolbarGallery);

        View.OnClickListener backClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Back navigation is delegated to the activity, which pops the back stack entry
                // added by newInstance when there is one.
                getActivity().onBackPressed();
            }
        };

        // Prepare nav icon
        Drawable navIcon = getResources().getDrawable(R.drawable.btn_back);
        if(navIcon != null) {
            // mutate gives this drawable its own state, so the color filter does not tint other
            // users of the same resource.
            navIcon.mutate();
            // SRC_ATOP paints the theme color only over the icon's opaque pixels, keeping its
            // shape.
            navIcon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        // Build toolbar
        mToolbarGallery.setTitle(R.string.menu_gallery);
        mToolbarGallery.setNavigationIcon(navIcon);
        mToolbarGallery.setNavigationOnClickListener(backClickListener);

        // Set adapters
        if(mAdapter != null){
            mGridView.setAdapter(mAdapter);
            // The adapter also handles taps, so a click reaches the adapter's onItemClick with the
            // tapped photo's position.
            mGridView.setOnItemClickListener(mAdapter);
        }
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

        // The saved category includes the empty list substituted in onCreate, so a restore never
        // sees a null list.
        outState.putSerializable(EXTRA_STATE_GALLERY_CATEGORY, mCategory);
    }

    /****************
     * ADAPTERS     *
     ****************/

    private class GalleryGridAdapter extends ArrayAdapter<GalleryCategory.Photo> implements AdapterView.OnItemClickListener{

        /*******************
         *   VARIABLES     *
         *******************/
        private LayoutInflater mInflater;

        /******************
         * CONSTRUCTORS   *
         ******************/

        GalleryGridAdapter(Context context, final List<GalleryCategory.Photo> photos){

            super(context, R.layout.layout_general_grid_item, photos);

            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /*****************
         *   ADAPTER     *
         *****************/

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A fresh cell is inflated once and its child views are cached in a holder on the
            // cell's tag; a recycled cell reuses that holder and skips the findViewById lookups.
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.layout_general_grid_item, parent, false);

                holder = new ViewHolder();
                holder.generalGridItemContainer = (RelativeLayout) convertView.findViewById(R.id.general_grid_item_container);
                holder.imgGeneralGridItem = (ImageView) convertView.findViewById(R.id.img_general_grid_item);
                holder.txtGeneralGridItem = (TextView) convertView.findViewById(R.id.txt_general_grid_item);

                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }

            GalleryCategory.Photo photo = getItem(position);
            if(photo != null && holder != null){

                // Final copies let the asynchronous callback reach this cell's holder and URL
                // after getView has returned.
                final ViewHolder validHolder = holder;
                final String imageUrl = Utilities.getServerResourceUrl(photo.image_url_m);

                // The image loads asynchronously into the cleared cell, tagged with its URL so a
                // load for the cell's earlier photo is dropped. If loading fails, the error is
                // logged and the cell stays empty.
                holder.imgGeneralGridItem.setImageDrawable(null);
                holder.imgGeneralGridItem.setTag(imageUrl);
                Ion.with(getContext())
                        .load(imageUrl)
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                if(e != null) Log.e(TAG, e.getMessage(), e);

                                if(result != null && imageUrl.equals(validHolder.imgGeneralGridItem.getTag())){
                                    validHolder.imgGeneralGridItem.setImageBitmap(result);
                                }
                            }
                        });

                // The caption view is hidden for every photo, so each cell shows only its image.
                holder.txtGeneralGridItem.setVisibility(View.GONE);
            }

            return convertView;
        }

        /*****************
         * ITEM CLICKS   *
         *****************/

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the pager at the tapped position over the same category, so a grid position
            // maps directly to a page index. It goes through the parent fragment's child manager,
            // so this fragment must be nested inside another fragment, and the back stack entry
            // lets Back return to the grid.
            PhotosFragment.newInstance(GalleryFragment.this.getParentFragment().getChildFragmentManager(), R.id.fragment_container,true, mCategory, position);
        }
    }
}
