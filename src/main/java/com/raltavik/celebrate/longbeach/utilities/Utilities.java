package com.raltavik.celebrate.longbeach.utilities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

/**
 * Small helpers shared by the screens.
 */
public final class Utilities {
    private static final String TAG = Utilities.class.getSimpleName();

    private Utilities() {
    }

    /**
     * Full URL of a file on the server. Null or empty gives "", an http(s) URL is kept as it is,
     * any other path is joined to the server base without its leading "/".
     */
    public static String getServerResourceUrl(String path) {
        if (path == null || path.isEmpty()) return "";
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        while (path.startsWith("/")) path = path.substring(1);
        return DefaultValues.SERVER_API_BASE() + path;
    }

    /** Hides the soft keyboard if it is open for the window holding the view. */
    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A file named name in the folder folder of the app's cache directory. The folder is created
     * when missing; the file itself is not.
     */
    public static File createCacheFile(Context context, String folder, String name) {
        File dir = new File(context.getCacheDir(), folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot create cache folder " + dir.getAbsolutePath());
        }
        return new File(dir, name);
    }
}
