/*
 * Hosts shopping screens in a child fragment container of its own and puts the cart there as the
 * first screen. newInstance swaps it into a parent container, and onCreate takes the child
 * fragment manager that the other methods use. onBackPressed lets a caller pop the child back
 * stack before the parent handles back.
 */
package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.shoppingFragments.ShoppingCartFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;

public class ShoppingContainerFragment extends Fragment{

    private static final String TAG = ShoppingContainerFragment.class.getSimpleName();

    /**
     * Set in onCreate, which runs before onViewCreated and before any onBackPressed call that
     * comes once the fragment is attached.
     */
    private FragmentManager mSelfFragmentManager;

    public static ShoppingContainerFragment newInstance(FragmentManager fragmentManager, int containerId, boolean addToBackStack) {
        ShoppingContainerFragment fragment = new ShoppingContainerFragment();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, TAG);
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
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contatiner, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cart is the root of the child container, added only when the container is empty: a
        // view created again (after a rotation, or back from another screen) keeps the restored
        // child screens. No back stack entry is added, so back from the cart is not handled here.
        if (mSelfFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            ShoppingCartFragment.newInstance(getChildFragmentManager() , R.id.fragment_container , false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs pending child transactions first, so that entries just committed are counted. Returns
     * true only when a child entry was popped. An empty child stack, or an exception, returns
     * false, leaving back to the caller.
     */
    public boolean onBackPressed() {
        try {
            mSelfFragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        boolean isHandled = false;
        try {
            int backStack = mSelfFragmentManager.getBackStackEntryCount();
            Log.d(TAG, "onBackPressed, selfBackStack: " + backStack);

            if (backStack > 0) {
                // The pop is asynchronous. The cart root has no entry of its own, so once the
                // stack is empty, back falls to the caller.
                mSelfFragmentManager.popBackStack();

                isHandled = true;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return isHandled;
    }
}
