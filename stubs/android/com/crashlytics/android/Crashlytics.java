// Stand-in for the Crashlytics crash-reporting kit, which is not served here.
// The app only creates it to hand to Fabric.Builder.kits(); it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
    private static final String TAG = Crashlytics.class.getSimpleName();
}
