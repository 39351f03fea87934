package jp.co.lorretor.galaxy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Restarts the expansion file download when the downloader's alarm fires, handing on the pending
 * intent that the alarm carries.
 */
public class galaxyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The downloader's alarm stores its pending intent under this key. It is null if the key
        // is absent, and it is passed on either way.
        PendingIntent pendingIntent = intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        // The library starts the service only when the download is still needed.
        DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent,
                galaxyDownloaderService.class);
    }
}
