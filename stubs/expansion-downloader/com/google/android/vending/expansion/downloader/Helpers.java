// Stand-in for the Play APK expansion downloader library, which no registry here serves: a small
// working replacement with only the members that the app calls. The download server and its
// licence check are not rebuilt.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

public class Helpers {
    /** Where expansion files are kept: <external storage>/Android/obb/<package>. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + c.getPackageName();
    }

    /** main.<versionCode>.<package>.obb, or patch.… for a patch file. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }
}
