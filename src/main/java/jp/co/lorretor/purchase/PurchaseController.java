package jp.co.lorretor.purchase;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * Plain stand-in for the in-app purchase service, which this project doesn't hold. It keeps the
 * application and activity that it is handed, starts no request, and so takes no result.
 */
public class PurchaseController {
    /**
     * These fields only hold what the host hands in. Nothing in this class reads them back.
     */
    private static Application application;
    private static Activity activity;

    public static void setApplication(Application app) {
        application = app;
    }

    /**
     * Each call replaces the earlier activity, null included.
     */
    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Takes only the results of requests that this controller started; it starts none here, so
     * every result is left alone.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
