/*
 * Holds a child fragment stack for booking one venue, with a BookingVenueFragment as its root. The
 * venue comes from the arguments on first creation and from saved state after recreation, and it
 * is passed to the root page. onBackPressed lets the hosting code pop the inner stack before it
 * handles back itself.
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
import com.raltavik.celebrate.longbeach.objects.Venue;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.bookingVenueFragments.BookingVenueFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;

public class BookingVenueContainerFragment extends Fragment {
    private static final String TAG = BookingVenueContainerFragment.class.getSimpleName();

    private static final String ARGUMENT_KEY_VENUE = "ArgumentVenue";
    private static final String EXTRA_STATE_VENUE = "ExtraVenue";

    /**
     * The venue goes into the arguments bundle, so it is still there when the system recreates the
     * fragment.
     */
    public static BookingVenueContainerFragment newInstance(FragmentManager fragmentManager, int containerId, boolean isAddToBackStack, Venue venue) {

        Bundle argument = new Bundle();
        argument.putSerializable(ARGUMENT_KEY_VENUE, venue);

        BookingVenueContainerFragment fragment = new BookingVenueContainerFragment();
        fragment.setArguments(argument);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, TAG);
        if (isAddToBackStack) {
            transaction.addToBackStack(null);
        }
        // Called from a reply's callback, which can come after the activity saved its state (the
        // app went to the background): the screen still opens.
        transaction.commitAllowingStateLoss();

        return fragment;
    }

    private Venue mVenue;
    private android.support.v4.app.FragmentManager mSelfFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inner pages live in the child manager, so they are saved and restored with this
        // container.
        mSelfFragmentManager = getChildFragmentManager();

        // Arguments are read only on a fresh creation; after recreation the saved value written by
        // onSaveInstanceState is used.
        if(savedInstanceState == null) {
            Bundle intentExtras = getArguments();
            if (intentExtras != null) {
                mVenue = (Venue) intentExtras.getSerializable(ARGUMENT_KEY_VENUE);
            }
        } else {
            mVenue = (Venue) savedInstanceState.getSerializable(EXTRA_STATE_VENUE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contatiner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root BookingVenueFragment is put in only while the child container is empty, so a
        // restore keeps the inner page the user was on. It is not put on the back stack, so it
        // stays the root and back at the root returns false.
        if(mSelfFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            BookingVenueFragment.newInstance(mSelfFragmentManager, R.id.fragment_container, false, mVenue);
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
        outState.putSerializable(EXTRA_STATE_VENUE, mVenue);
    }

    /**
     * Returns true when an inner page was popped and false at the root, so the caller can handle
     * back itself. Pending transactions run first, so a page committed just before is counted: a
     * count of 1 pops and returns true, 0 returns false. Any exception is logged and the result
     * stays false.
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
