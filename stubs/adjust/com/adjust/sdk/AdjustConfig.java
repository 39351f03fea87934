// Stand-in for the Adjust SDK (com.adjust.sdk), an ad-attribution service that no registry here
// serves. It sends nothing anywhere. Only the members that the app calls are here.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final Context context;
    final String appToken;
    final String environment;
    LogLevel logLevel = LogLevel.VERBOSE;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /** Valid with an app token and the environment "sandbox" or "production". */
    public boolean isValid() {
        return appToken != null && !appToken.isEmpty()
                && ("sandbox".equals(environment) || "production".equals(environment));
    }
}
