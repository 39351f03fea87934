// Stand-in for the Adjust SDK (com.adjust.sdk), an ad-attribution service that no registry here
// serves. It sends nothing anywhere: it keeps the started config and whether the session is
// resumed, and logs each tracked event through android.util.Log unless the level is SUPRESS.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static AdjustConfig config;
    private static boolean resumed;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    /** Before onCreate there is no session, so this does nothing. */
    public static void onResume() {
        if (config != null) {
            resumed = true;
        }
    }

    public static void onPause() {
        resumed = false;
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null || config.logLevel == LogLevel.SUPRESS) {
            return;
        }
        String line = "trackEvent " + event.eventToken;
        if (event.revenue != null) {
            line += " revenue " + event.revenue + " " + event.currency;
        }
        Log.i("Adjust", line + (resumed ? "" : " (paused)"));
    }
}
