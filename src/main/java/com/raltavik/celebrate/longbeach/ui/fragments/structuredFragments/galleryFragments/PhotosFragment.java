/*
 * Shows the photos of one GalleryCategory as swipeable pages, opening at a given index.
 * newInstance stores the category and start index in the arguments and commits a replace
 * transaction. onCreate restores both values from saved state or from the arguments and builds a
 * pager adapter that creates one PhotoFragment per photo. onViewCreated attaches the adapter and
 * jumps to the start index, and onSaveInstanceState writes both values back for re-creation.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.galleryFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.GalleryCategory;
import com.raltavik.celebrate.longbeach.ui.fragments.generalFragments.PhotoFragment;
import com.raltavik.celebrate.longbeach.views.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

public class PhotosFragment extends Fragment {

    /*************
     *   TAGS    *
     *************/

    private static final String TAG = PhotosFragment.class.getSimpleName();

    /**********************
     *   STATIC FIELDS    *
     **********************/

    private static final String ARGUMENTS_KEY_GALLERY_CATEGORY = "ArgumentGalleryCategory";
    /**
     * Argument key for the start page; a missing key gives page 0.
     */
    private static final String ARGUMENTS_KEY_PHOTO_INDEX = "ArgumentPhotoIndex";

    private static final String EXTRA_STATE_GALLERY_CATEGORY = "ExtraGalleryCategory";
    private static final String EXTRA_STATE_PHOTO_INDEX = "ExtraPhotoIndex";


    /*******************
     *   VARIABLES     *
     *******************/

    private GalleryCategory mCategory;
    /**
     * Page shown when the view is created; it is set only in onCreate, so swiping does not change
     * it.
     */
    private int mIndex;

    /***************
     *   WIDGETS   *
     ***************/
    private HackyViewPager mPhotosViewPager;


    /*****************
     *   ADAPTERS    *
     *****************/
    private PhotoViewPageAdapter mAdapter;

    /***********************
     *   CONSTRUCTORS      *
     ***********************/

    public PhotosFragment(){
        // Requires empty public constructor
    }

    /**
     * Same flow as the grid's newInstance, plus the index of the page to open first.
     */
    public static PhotosFragment newInstance(FragmentManager fragmentManager, int layoutId, boolean addBackstack, GalleryCategory category, int index){

        // Create a Bundle to hold the arguments
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENTS_KEY_GALLERY_CATEGORY, category);
        args.putInt(ARGUMENTS_KEY_PHOTO_INDEX, index);

        // Add arguments to the new PhotosFragment
        PhotosFragment photosFragment = new PhotosFragment();
        photosFragment.setArguments(args);

        // Perform the transition
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(layoutId, photosFragment, TAG);
        if(addBackstack) transaction.addToBackStack(null);

        transaction.commit();

        return photosFragment;
    }

    /**********************
     *   ADAPTER CLASS    *
     **********************/
    public class PhotoViewPageAdapter extends FragmentStatePagerAdapter{

        private List<GalleryCategory.Photo> mPhotos;
        /**
         * Being a FragmentStatePagerAdapter, it keeps only the saved state of pages that scroll
         * far off screen and re-creates their fragments from getItem when they return.
         */
        public PhotoViewPageAdapter(FragmentManager fm, List<GalleryCategory.Photo> photos) {

            super(fm);

            mPhotos = photos;
        }

        @Override
        public Fragment getItem(int index) {
            // The pager calls this only for indexes from 0 to getCount() minus 1, creating a page
            // fragment for that photo.
            return PhotoFragment.newInstance(mPhotos.get(index));
        }

        @Override
        public int getCount() {
            // An empty photo list gives a pager with no pages.
            return mPhotos.size();
        }
    }


    /****************
     * LIFE CYCLE   *
     ****************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null){
            Bundle args = getArguments();
            if(args != null){
                mCategory = (GalleryCategory) args.getSerializable(ARGUMENTS_KEY_GALLERY_CATEGORY);
                mIndex = args.getInt(ARGUMENTS_KEY_PHOTO_INDEX, 0);
            }
        }
        else{
            mCategory = (GalleryCategory) savedInstanceState.getSerializable(EXTRA_STATE_GALLERY_CATEGORY);
            // Reads the index stored in onSaveInstanceState; when the key is absent it falls back
            // to page 0.
            mIndex = savedInstanceState.getInt(EXTRA_STATE_PHOTO_INDEX, 0);
        }

        if(mCategory != null){
            if(mCategory.photo == null) mCategory.photo = new ArrayList<>();
            // The child fragment manager keeps the page fragments nested in this fragment, so they
            // are removed along with it.
            mAdapter = new PhotoViewPageAdapter(this.getChildFragmentManager(), mCategory.photo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPhotosViewPager = (HackyViewPager) view.findViewById(R.id.photos_view_pager);

        if(mAdapter != null){
            mPhotosViewPager.setAdapter(mAdapter);
            // The jump follows setAdapter because the pager has no pages before an adapter is set.
            mPhotosViewPager.setCurrentItem(mIndex);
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

        outState.putSerializable(EXTRA_STATE_GALLERY_CATEGORY, mCategory);
        // Stored as a boxed Integer; getInt in onCreate reads it back as an int.
        outState.putSerializable(EXTRA_STATE_PHOTO_INDEX, mIndex);
    }


}
