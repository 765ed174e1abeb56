// Stand-in for the Fabric crash-reporting set-up library, which is not served here.
// Only the members the app calls; it sends nothing and only keeps what it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final String TAG = Fabric.class.getSimpleName();

    private static Fabric sInstance;

    private final Context mContext;
    private final Object[] mKits;
    private final boolean mDebuggable;

    private Fabric(Context context, Object[] kits, boolean debuggable) {
        mContext = context;
        mKits = kits;
        mDebuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        sInstance = fabric;
        return fabric;
    }

    public static class Builder {
        private final Context mContext;
        private Object[] mKits = new Object[0];
        private boolean mDebuggable = false;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder kits(Object... kits) {
            mKits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            mDebuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(mContext, mKits, mDebuggable);
        }
    }
}
