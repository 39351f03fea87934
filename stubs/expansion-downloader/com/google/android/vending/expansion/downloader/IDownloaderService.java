// Stand-in for the Play APK expansion downloader library, which no registry here serves: a small
// working replacement with only the members that the app calls. The download server and its
// licence check are not rebuilt.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Registers the client's messenger with the service, which then reports to it. */
    void onClientUpdated(Messenger clientMessenger);
}
