package com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltavik.celebrate.longbeach.R;
import com.raltavik.celebrate.longbeach.objects.Course;
import com.raltavik.celebrate.longbeach.ui.fragments.structuredFragments.bookingCourseFragments.BookingCourseFragment;
import com.raltavik.celebrate.longbeach.utilities.Log;

/**
 * Hosts BookingCourseFragment in a child fragment manager, so booking screens keep a back stack
 * separate from the activity's.
 */
public class BookingCourseContainerFragment extends Fragment {

    private final static String TAG = BookingCourseContainerFragment.class.getSimpleName();

    private final static String ARGUMENT_KEY_COURSE = "ArgumentCourse";

    private final static String EXTRA_STATE_COURSE = "ExtraCourse";

    // Creates the fragment and puts it into the given container
    public static BookingCourseContainerFragment newInstance(FragmentManager fragmentManager, int containerId, boolean isAddToBackStack, Course course) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_KEY_COURSE, course);
        BookingCourseContainerFragment fragment = new BookingCourseContainerFragment();
        fragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerId, fragment, TAG);
        if ( isAddToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        // Called from a reply's callback, which can come after the activity saved its state (the
        // app went to the background): the screen still opens.
        fragmentTransaction.commitAllowingStateLoss();

        return fragment;
    }

    private Course mCourse;
    private FragmentManager mSelfFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelfFragmentManager = getChildFragmentManager();

        if (savedInstanceState == null) {
            // firstLoad
            Bundle args = getArguments();
            if (args != null) {
                mCourse = (Course) args.getSerializable(ARGUMENT_KEY_COURSE);
            }
        } else {
            // reCreate
            mCourse = (Course) savedInstanceState.getSerializable(EXTRA_STATE_COURSE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contatiner, container, false);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        // Puts the first page in only while the child container is empty, so a restored or
        // returned-to container keeps the page the user was on. The false flag keeps this first
        // page off the child back stack, so onBackPressed has nothing to pop for it.
        if (mSelfFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            BookingCourseFragment.newInstance(mSelfFragmentManager, R.id.fragment_container, false, mCourse);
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

        outState.putSerializable(EXTRA_STATE_COURSE, mCourse);
    }

    // Pops the child back stack; returns true if an entry was popped
    public boolean onBackPressed() {
        // Pending child transactions run first, so the count below includes commits that are
        // queued but not yet run. A failure here is logged and ignored.
        try {
            mSelfFragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        boolean result = false;

        // Any exception leaves result false, so a back press never crashes here; the caller then
        // handles it.
        try {
            int selfBackStack = mSelfFragmentManager.getBackStackEntryCount();
            Log.d(TAG, "onBackPressed, selfBackStack: " + selfBackStack);
            // True means the press was used inside this container; false lets the caller pop its
            // own stack or leave.
            if (selfBackStack > 0) {
                mSelfFragmentManager.popBackStack();
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return result;
    }
}
