/*
 * Gives any code static access to the app's live activities: the one last created or resumed, and
 * the latest splash, login and main activities. mCurrentActivity is set on both create and resume.
 * Each typed reference is set on create. On destroy, each reference is cleared only if it points
 * to that very activity, so the getters return null rather than a destroyed activity.
 */
package com.raltavik.celebrate.longbeach.utilities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.raltavik.celebrate.longbeach.ui.LoginActivity;
import com.raltavik.celebrate.longbeach.ui.MainActivity;
import com.raltavik.celebrate.longbeach.ui.SplashActivity;

/**
 * Keeps track of the app's live activities: the one last created or resumed, and the splash,
 * login and main activities. A reference is dropped when its activity is destroyed.
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ApplicationLifecycleHandler.class.getSimpleName();

    /**
     * Static, so every handler instance shares these, and each held activity stays reachable until
     * its destroy callback runs.
     */
    private static Activity mCurrentActivity;
    private static SplashActivity mSplashActivity;
    private static LoginActivity mLoginActivity;
    private static MainActivity mMainActivity;

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static SplashActivity getSplashActivity() {
        return mSplashActivity;
    }

    public static LoginActivity getLoginActivity() {
        return mLoginActivity;
    }

    public static MainActivity getMainActivity() {
        return mMainActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mCurrentActivity = activity;
        // The else-if chain fills at most one slot; a newer activity of the same type replaces the
        // older reference.
        if (activity instanceof SplashActivity) {
            mSplashActivity = (SplashActivity) activity;
        } else if (activity instanceof LoginActivity) {
            mLoginActivity = (LoginActivity) activity;
        } else if (activity instanceof MainActivity) {
            mMainActivity = (MainActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Compared by identity, so if another activity was resumed since, that current reference
        // survives; otherwise it stays null until the next create or resume.
        if (mCurrentActivity == activity) mCurrentActivity = null;
        if (mSplashActivity == activity) mSplashActivity = null;
        if (mLoginActivity == activity) mLoginActivity = null;
        if (mMainActivity == activity) mMainActivity = null;
    }
}
