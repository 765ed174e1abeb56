package com.raltavik.celebrate.longbeach;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.koushikdutta.ion.Ion;
import com.raltavik.celebrate.longbeach.ui.LoginActivity;
import com.raltavik.celebrate.longbeach.ui.SplashActivity;
import com.raltavik.celebrate.longbeach.utilities.ApplicationLifecycleHandler;
import com.raltavik.celebrate.longbeach.utilities.DefaultValues;
import com.raltavik.celebrate.longbeach.utilities.Log;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;
import java.util.TimeZone;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Class to contain all the default logic for this application.
 */
public class CelebrateApplication extends Application {

    private static final String TAG = CelebrateApplication.class.getSimpleName();

    private static final String ION_TAG = Ion.class.getSimpleName();

    private SharedPreferences mPreferences;

    private Locale            mLocale = null;

    private Resources         mResources = null;

    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }

    /**
     * Configuration.getLocales exists only from API 24, so older devices must use
     * getSystemLocaleLegacy. get(0) is the top-priority locale.
     */
    @TargetApi(24)
    public static Locale getSystemLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    public static void setSystemLocaleLegacy(Configuration config, Locale locale) {
        config.locale = locale;
    }

    @TargetApi(24)
    public static void setSystemLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Ion request logging is turned on only when the build-wide log switch is enabled.
        if (DefaultValues.IS_LOG_ENABLED()) {
            Ion.getDefault(this).configure().setLogging(ION_TAG, android.util.Log.DEBUG);
        }

        // Response caching applies to every request made through the default Ion instance.
        Ion.getDefault(this).configure().getResponseCache().setCaching(true);
        // Set up Crashlytics
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).debuggable(false)
                .build());
        // Initialise Calligraphy default font for the application
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/Helvetica.ttf")
                .setFontAttrId(R.attr.fontPath).build());

        // Register the shared preferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mResources = getBaseContext().getResources();
        Configuration configuration = mResources.getConfiguration();

        // Register the application lifecycle handler
        registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());

        // This sets the process-wide default time zone, so all later date formatting uses it
        // instead of the device zone.
        TimeZone.setDefault(DefaultValues.TIMEZONE);

        // This is read before any Locale.setDefault call below, so it still reflects the device
        // locale.
        Locale systemLocale = Locale.getDefault();
        String systemLanguage = systemLocale.getLanguage();
        String systemCountry = systemLocale.getCountry();
        // Acquire to change the app locale according to the shared preference display language
        if (mPreferences.contains("DisplayLanguage") &&
                !mPreferences.getString("DisplayLanguage", new String()).isEmpty()) {
            switch(mPreferences.getString("DisplayLanguage", new String())) {
                // Simplified Chinese
                case "sc":
                    mLocale = new Locale("zh", "CN");
                    break;

                // Traditional Chinese
                case "tc":
                    // This locale has no country, so resource lookup matches on the language
                    // alone.
                    mLocale = new Locale("zh");
                    break;

                // English (default)
                default:
                    // Any unrecognised stored code falls back to English.
                    mLocale = new Locale(Locale.ENGLISH.getLanguage());
                    break;
            }
            // This updates both the JVM default, which formatters use, and the resource
            // configuration, which string lookup uses.
            Locale.setDefault(mLocale);
            configuration.locale = mLocale;
            DisplayMetrics dm = mResources.getDisplayMetrics();
            mResources.updateConfiguration(configuration, dm);
        }
        // Set the display language according to the system locale
        else {
            // Only a device that is neither English nor Chinese gets mLocale set. For English or
            // Chinese devices mLocale stays null, the device configuration is kept, and only the
            // code is stored.
            String displayLanguage = "en";

            if (!systemLanguage.contentEquals(Locale.ENGLISH.getLanguage()) &&
                    !systemLanguage.contentEquals(Locale.CHINESE.getLanguage())) {
                // Default English (US)
                mLocale = new Locale(Locale.ENGLISH.getLanguage());
            }
            // Chinese
            else if (systemLanguage.contentEquals(Locale.CHINESE.getLanguage())) {
                // Simplified Chinese
                if (systemCountry.contentEquals(Locale.CHINA.getCountry())) {
                    displayLanguage = "sc";
                }
                // Traditional Chinese
                else {
                    displayLanguage = "tc";
                }
            }

            if (mLocale != null) {
                // Format the set the locale
                Locale.setDefault(mLocale);
                configuration.locale = mLocale;
                DisplayMetrics dm = mResources.getDisplayMetrics();
                mResources.updateConfiguration(configuration, dm);
            }
            // Register the display language to the shared preference
            SharedPreferences.Editor sharedPreferenceEditor = mPreferences.edit();
            sharedPreferenceEditor.putString("DisplayLanguage", displayLanguage);
            sharedPreferenceEditor.apply();
        }


        // Apply default preference values where missing
        SharedPreferences.Editor sharedPreferenceEditor = mPreferences.edit();

        // Set the default property ID
        if (!mPreferences.contains("PropertyId")) {
            sharedPreferenceEditor.putInt("PropertyId", 74);
        }

        // Set the 'Stay logged in' to true as a default value
        if (!mPreferences.contains("AutoLogin")) {
            sharedPreferenceEditor.putBoolean("AutoLogin", true);
        }

        // Set the 'Notification' to true as a default entry
        if (!mPreferences.contains("Notifications")) {
            sharedPreferenceEditor.putBoolean("Notifications", true);
        }

        // Set the 'Booking Reminder' to true as a default entry
        if (!mPreferences.contains("BookingReminder")) {
            sharedPreferenceEditor.putBoolean("BookingReminder", true);
        }

        // Apply and save the changes
        sharedPreferenceEditor.apply();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The incoming configuration carries the device locale, so the locale chosen in onCreate
        // or by changeApplicationLocale is written back over it. Nothing is done when mLocale is
        // null.
        if (mLocale != null) {
            try {
                mResources = getBaseContext().getResources();
                // Format the configuration to the locale
                configuration.locale = mLocale;
                Locale.setDefault(mLocale);
                DisplayMetrics dm = mResources.getDisplayMetrics();
                // Set the configuration of the resources
                mResources.updateConfiguration(configuration, dm);
            }
            catch (Exception e) {
                // On failure the error is logged and the configuration is left as the system
                // supplied it.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * This switches resources and the JVM default to the code given: "sc", "tc", or English for
     * anything else. A null code throws NullPointerException at the switch.
     */
    public void changeApplicationLocale(String language, Activity activity) {
        Locale locale;
        switch(language) {
            // Simplified Chinese
            case "sc":
                locale = new Locale("zh", "CN");
                break;

            // Traditional Chinese
            case "tc":
                locale = new Locale("zh");
                break;

            // Default is English
            default:
                locale = new Locale(Locale.ENGLISH.getLanguage());
                break;
        }

        // Format the set the locale
        mLocale = locale;
        Locale.setDefault(locale);
        mResources = getBaseContext().getResources();
        Configuration configuration = mResources.getConfiguration();
        configuration.locale = locale;
        DisplayMetrics dm = mResources.getDisplayMetrics();
        mResources.updateConfiguration(configuration, dm);
        // Register the display language to the shared preference
        SharedPreferences.Editor sharedPreferenceEditor = mPreferences.edit();
        // The raw code is stored, so an unknown value is kept and read back as English on the next
        // launch.
        sharedPreferenceEditor.putString("DisplayLanguage", language);
        sharedPreferenceEditor.apply();

        // Recreate the activity
        if (activity instanceof SplashActivity) {
            if (ApplicationLifecycleHandler.getSplashActivity() != null) {
                ApplicationLifecycleHandler.getSplashActivity().recreate();
            }
        }
        else if (activity instanceof LoginActivity) {
            if (ApplicationLifecycleHandler.getLoginActivity() != null) {
                ApplicationLifecycleHandler.getLoginActivity().recreate();
            }
        }
        else {
            if (ApplicationLifecycleHandler.getMainActivity() != null) {
                ApplicationLifecycleHandler.getMainActivity().recreate();
            }
        }
    }

}
