// Stand-in for the Play APK expansion downloader library, which no registry here serves: a small
// working replacement with only the members that the app calls. The download server and its
// licence check are not rebuilt.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    /** To the service: register the client messenger in replyTo. */
    public static final int MSG_CLIENT_UPDATED = 1;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_CLIENT_UPDATED);
                msg.replyTo = clientMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    // the service is gone; it has no client to report to
                }
            }
        };
    }
}
