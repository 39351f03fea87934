// Stand-in for the Play APK expansion downloader library, which no registry here serves: a small
// working replacement with only the members that the app calls. The download server and its
// licence check are not rebuilt.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
