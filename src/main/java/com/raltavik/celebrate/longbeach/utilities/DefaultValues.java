package com.raltavik.celebrate.longbeach.utilities;

import java.util.TimeZone;

/**
 * Build-wide settings: the build mode, the server addresses and the estate's time zone.
 */
public final class DefaultValues {

    /** Build modes. Every mode except PRODUCTION shows its name in the splash text and toolbars. */
    public enum Mode {
        DEVELOPMENT,
        CELEBRATE_UAT,
        LB_UAT,
        PRODUCTION
    }

    /** The shops of the shopping section; the names are sent to and compared with the server. */
    public enum Shop {
        EXCLUSIVE,
        JLL
    }

    public static final Mode MODE = Mode.PRODUCTION;

    /** Server dates and times are in the estate's zone, whatever the device zone. */
    public static final TimeZone TIMEZONE = TimeZone.getTimeZone("Asia/Hong_Kong");

    private static final String PROPERTY_SERVER = "longbeach.server";
    private static final String DEFAULT_SERVER = "http://localhost:8080/";

    private DefaultValues() {
    }

    /** Base URL of the server, always ending in "/". */
    public static String SERVER_API_BASE() {
        String base = System.getProperty(PROPERTY_SERVER, DEFAULT_SERVER);
        return base.endsWith("/") ? base : base + "/";
    }

    /** Logging is on outside production. */
    public static boolean IS_LOG_ENABLED() {
        return MODE != Mode.PRODUCTION;
    }

    public static int ASIAPAY_MERCHANT_ID() {
        return 88000001;
    }

    /** Payment page that the AsiaPay form is posted to. */
    public static String ASIAPAY_API() {
        return SERVER_API_BASE() + "asiapay/payment";
    }
}
