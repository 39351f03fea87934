// Stand-in for the Play APK expansion downloader library, which no registry here serves: a small
// working replacement with only the members that the app calls. The download server and its
// licence check are not rebuilt.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** To the client: the new state in arg1. */
    public static final int MSG_STATE_CHANGED = 10;
    /** To the client: a DownloadProgressInfo in obj. */
    public static final int MSG_PROGRESS = 11;

    /**
     * NO_DOWNLOAD_REQUIRED when a main expansion file of the package lies in the save path;
     * otherwise the service is started with the pending intent and DOWNLOAD_REQUIRED is returned.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) {
        String suffix = "." + context.getPackageName() + ".obb";
        String[] names = new File(Helpers.getSaveFilePath(context)).list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("main.") && name.endsWith(suffix)) {
                    return NO_DOWNLOAD_REQUIRED;
                }
            }
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    /**
     * A stub whose connect binds to the service and hands its messenger to the client, and whose
     * own messenger carries the service's state and progress messages to the client.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_STATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    } else if (msg.what == MSG_PROGRESS) {
                        client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                    }
                }
            });

            private final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }
        };
    }
}
