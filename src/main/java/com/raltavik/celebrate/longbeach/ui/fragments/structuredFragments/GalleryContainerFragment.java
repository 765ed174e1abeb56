/*
 * Holds a child fragment stack for browsing one gallery category, with a GalleryFragment as its
 * root. The category comes from the arguments on first creation and from saved state after
 * recreation. onBackPressed pops inner pages first and reports whether it did, so the host knows
 * when back should leave the gallery.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.GalleryCategory;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.galleryFragments.GalleryFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;

public class GalleryContainerFragment extends Fragment {
    private static final String TAG = GalleryContainerFragment.class.getSimpleName();

    private static final String ARGUMENTS_KEY_GALLERY_CATEGORY = "ArgumentGalleryCategory";
    private static final String EXTRA_STATE_GALLERY_CATEGORY = "ExtraGalleryCategory";

    /**
     * The category goes into the arguments bundle, so a system-recreated instance still has it.
     */
    public static GalleryContainerFragment newInstance(FragmentManager fragmentManager, int containerId, boolean isAddToBackStack, GalleryCategory galleryCategory) {

        Bundle argument = new Bundle();
        argument.putSerializable(ARGUMENTS_KEY_GALLERY_CATEGORY, galleryCategory);

        GalleryContainerFragment fragment = new GalleryContainerFragment();
        fragment.setArguments(argument);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, TAG);
        if (isAddToBackStack) {
            transaction.addToBackStack(null);
        }
        // Allows state loss, so a gallery reply that comes in the background still opens it.
        transaction.commitAllowingStateLoss();

        return fragment;
    }

    private GalleryCategory mCategory;
    private android.support.v4.app.FragmentManager mSelfFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The child manager holds the gallery's inner pages, so they are restored with this
        // container and popped by onBackPressed.
        mSelfFragmentManager = getChildFragmentManager();

        // Arguments are used only on a fresh creation; after recreation the category comes from
        // the value written in onSaveInstanceState.
        if(savedInstanceState == null) {
            Bundle intentExtras = getArguments();
            if (intentExtras != null) {
                mCategory = (GalleryCategory) intentExtras.getSerializable(ARGUMENTS_KEY_GALLERY_CATEGORY);
            }
        } else {
            mCategory = (GalleryCategory) savedInstanceState.getSerializable(EXTRA_STATE_GALLERY_CATEGORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contatiner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new GalleryFragment is put in only while the child container is empty, so a restore or
        // a return from the back stack keeps the inner pages. It is not put on the back stack, so
        // it stays the root and back at the root returns false.
        if (mSelfFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            GalleryFragment.newInstance(mSelfFragmentManager, R.id.fragment_container, false, mCategory);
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
    }

    /**
     * Runs pending child transactions first, so a page that was just committed counts. With one or
     * more entries it pops the top entry and returns true; with none it returns false and the
     * caller handles back. Any exception is logged and the result is false.
     */
    public boolean onBackPressed(){
        try {
            mSelfFragmentManager.executePendingTransactions();
        }catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }

        boolean isHandledBackPressed = false;
        try {
            int backStackCount = mSelfFragmentManager.getBackStackEntryCount();
            Log.d(TAG, "onBackPressed, selfBackStack: " + backStackCount);
            if (backStackCount > 0) {
                mSelfFragmentManager.popBackStack();
                isHandledBackPressed = true;
            }
        } catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
        return isHandledBackPressed;
    }
}
