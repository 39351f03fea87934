package jp.co.lorretor.hiscore;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * Plain stand-in for the high-score service, which this project doesn't hold. It keeps the
 * application, activity and app id that it is handed, starts no request, and so takes no result.
 */
public class HiScoreController {
    /**
     * These fields only hold what the host hands in. Nothing in this class reads them back.
     */
    private static Application application;
    private static Activity activity;
    private static String appId;

    public static void setApplication(Application app) {
        application = app;
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Stored as given, null included, and replaced by each later call.
     */
    public static void setAppId(String id) {
        appId = id;
    }

    /**
     * Takes only the results of requests that this controller started; it starts none here, so
     * every result is left alone.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
