// Stand-in for Firebase Remote Config, which is not served here.
// fetch() reads the Java properties file named by the system property "longbeach.remote.config"
// (default stubs/android/remote-config.properties, relative to the working directory); a file
// that can't be read is a failed fetch. Its Task is a real play-services-tasks Task, so a listener
// added without an executor runs on the main thread.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static final String TAG = FirebaseRemoteConfig.class.getSimpleName();

    private static final String CONFIG_FILE_PROPERTY = "longbeach.remote.config";
    private static final String DEFAULT_CONFIG_FILE = "stubs/android/remote-config.properties";

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private Properties mFetched;
    private Properties mActive = new Properties();

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    public Task<Void> fetch() {
        String path = System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE);
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        mFetched = properties;
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values current; false when there is nothing new to activate. */
    public boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mActive = mFetched;
        mFetched = null;
        return true;
    }

    /** The current value of key as a double; 0 when the key is missing or not a number. */
    public double getDouble(String key) {
        String value = mActive.getProperty(key);
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
