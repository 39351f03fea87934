// Stand-in for the Play APK expansion downloader library, which no registry here serves: a small
// working replacement with only the members that the app calls. The download server and its
// licence check are not rebuilt.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * When started it runs the licence check with the app's key and salt and reports the outcome to
 * its client: at once to one already registered, or when one registers.
 */
public abstract class DownloaderService extends Service {
    /** The extra that carries the pending intent of the activity to show. */
    public static final String EXTRA_PENDING_INTENT = "com.google.android.vending.expansion.downloader.PENDING_INTENT";

    private Messenger client;
    private int state = 0;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                client = msg.replyTo;
                reportState();
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unlike the library's service, this one never downloads or reports progress: a client
        // only ever hears STATE_FAILED_UNLICENSED.
        if (!licenceServerAllows(getPublicKey(), getSALT())) {
            state = IDownloaderClient.STATE_FAILED_UNLICENSED;
            reportState();
        }
        return START_NOT_STICKY;
    }

    /** The licence server is not rebuilt: its stand-in refuses every check. */
    private static boolean licenceServerAllows(String publicKey, byte[] salt) {
        return false;
    }

    private void reportState() {
        if (client == null || state == 0) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            client = null;
        }
    }
}
