/*
 * Hosts the native game in a single Android activity. It loads the native library, passes device,
 * storage and version details to native setters during onCreate, shows a GLES2View, and forwards
 * lifecycle, key, orientation, ringer and headset changes to native code or to static flags. At
 * startup, startDownloader decides where the game data comes from: an existing obb folder on
 * external storage, an earlier extraction under the private files directory, or the expansion
 * downloader, whose completion leads to mounting the OBB and copying its contents with AsyncCopy.
 * Each step is reported through setObbState, with positive values for progress and negative ones
 * for failures. Static helpers reach the activity through the activity, activityInstance and me
 * fields, which onCreate sets, and several of them post their work to the main looper.
 */
package jp.co.lorretor.galaxy;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.StatFs;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;

import jp.co.lorretor.fzgui.GuiExternalAPI;
import jp.co.lorretor.fzgui.GuiManager;
import jp.co.lorretor.hiscore.HiScoreController;
import jp.co.lorretor.purchase.PurchaseController;

/**
 * Implements IDownloaderClient, so once startDownloader has connected the client stub, the
 * expansion downloader calls back into onServiceConnected, onDownloadStateChanged and
 * onDownloadProgress on this instance.
 */
public class galaxyActivity extends Activity implements IDownloaderClient {
    /**
     * Created in onCreate only while still null, so a view handed over earlier through
     * onSetGLES2View is kept; onDestroy clears it, and onResume and onPause check it before
     * forwarding.
     */
    GLES2View view; 
    private GuiExternalAPI guiexternalapi_ = null; 
    private static String[] obbfilelist;
    private static final boolean useobb = true;
    /**
     * Gates addLogBoot. It is private, starts false and is assigned nowhere else in this class, so
     * boot messages reach logcat only if this initial value is changed.
     */
    private static boolean verboselog = false;
    /**
     * Static copy of the last ringer decision, read through isMannerMode(). It stays true until
     * updateMannerMode first runs on a key event or a ringer broadcast.
     */
    private static boolean isMannerMode_ = true;
    /**
     * Written only by HeadSetPlugReceiver and read through isHeadSetPlug(); false until the first
     * headset broadcast arrives.
     */
    private static boolean isHeadSetPlug_ = false;
    /**
     * Static, so it outlives one activity instance: onCreate sets it, onDestroy clears it, and an
     * onCreate that finds it still set calls native destroy() at its end.
     */
    private static boolean created_ = false;
    /**
     * When true, onResume and onPause skip view.onResume and view.onPause. Only
     * setMultiwindowDiactiveRun changes it.
     */
    private static boolean multiwindowenablerun_ = false;
    /**
     * Last mode passed to setResolutionMode; onCreate resets it to 0, and setResolutionLock acts
     * only while it is 0.
     */
    private static int rotateMode;
    /**
     * Codes returned by getDeviceOrientation and passed to the native setDeviceOrientation.
     */
    private static final int OrientationPortrait = 0;
    private static final int OrientationPortraitUpsideDown = 1;
    private static final int OrientationLandscapeLeft = 2;
    private static final int OrientationLandscapeRight = 3;
    /**
     * activityInstance is set in onCreate and used by startDownloaderStatic,
     * startImageGalleryStatic and setEnableSleep. activity is also set there, but onPreDraw
     * re-points it, and the remaining static helpers use it. Both are null until the first
     * onCreate.
     */
    private static galaxyActivity activityInstance;
    public static galaxyActivity activity;
    /**
     * Requested in onCreate; sensor landscape lets the screen follow either landscape rotation but
     * never portrait.
     */
    private static final int defaultorientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    private static int mountstate;
    /**
     * The Application, set in onCreate. The static OBB helpers, Adjust setup and openWebBrowser
     * read it, so none of them may run before the first onCreate.
     */
    private static Application me;
    /**
     * startDownloader creates the stub when a download is needed; onServiceConnected then builds
     * mRemoteService from the service's Messenger and hands the service the stub's Messenger.
     */
    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;
    /**
     * State for the back-key double press. pressed is set by the first back release, displayed by
     * the first tick of keyEventTimer, and both are cleared when that timer finishes.
     */
    private boolean pressed = false;
    private boolean displayed = false;
    private boolean adjustinitialized = false;
    /**
     * One-second window, created in onCreate, during which a second back release can terminate the
     * app.
     */
    private CountDownTimer keyEventTimer;
    /**
     * Enabled in onResume and disabled in onPause; every sensor reading it delivers calls
     * refreshOrientation.
     */
    private OrientationEventListener orientationListener_;
    /**
     * Version passed to Helpers.getExpansionAPKFileName to name the main expansion file, and part
     * of the check<version>.txt name that startDownloader looks for; getObbVersionNum returns it.
     */
    private static final int ThisVersionNum = 1901330136; 
    /**
     * Appended to the external storage root. onCreate passes the result to
     * setAndroidSdcardDirectory, and startDownloader appends obb/ to look for data already
     * unpacked there.
     */
    private static final String sdcardpath = "/Android/data/jp.co.lorretor.galaxy/";
    private static char[] srckeys = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '0' };
    static {
        // The native methods below, static ones included, need this library, so it is loaded when
        // the class is initialised, before any of them can run.
        System.loadLibrary("native-activity");
        obbfilelist = new String[]{"/smash_dont_delete.bin", "/pack.bin", ""};
    }
    /**
     * Writes to logcat under the tag smash only while verboselog is true; unlike addLog, it never
     * calls into native code.
     */
    public static void addLogBoot(String log){
        if(verboselog){
            Log.d("smash", log);
        }
    }
    /**
     * Copies a raw resource into the app's private files directory in 64 KiB chunks. MODE_PRIVATE
     * replaces any file of the same name, so onCreate rewrites boot.dat, inf.dat and ver.dat on
     * every creation.
     */
    private void copyAppData(int resource, String outputfilename){
        byte[] buf = new byte[65536];
        Resources resources = getResources();
        try (InputStream in = resources.openRawResource(resource);
             FileOutputStream fileOut = openFileOutput(outputfilename, MODE_PRIVATE)) {
            // read returns -1 only at end of stream; any other count, including a short one, is
            // written out as it is.
            while (true) {
                int len = in.read(buf);
                if (len == -1) {
                    break;
                }
                fileOut.write(buf, 0, len);
            }
            in.close();
            
            fileOut.flush();
            fileOut.close();
        } catch (IOException e) {
            // The output file may then be partial or absent; the failure is logged.
            Log.e("smash", "copyAppData " + outputfilename + ": IOException =　" + e.getMessage());
        }
    }
    /**
     * Native entry points in the native-activity library. The instance ones need this activity
     * object; the static ones are also called from static helpers and from the AsyncCopy worker
     * thread.
     */
    public native void onRestoreMainActivity();
    public native void setWorkDir(String path);
    public static native void setKeyAction(int action, int keynumber, int modkey);
    public static native void setKeyInputChar(int c);
    public static native int supportLegacyBackKey();
    public static native void setSDKVersion(int ver);
    public static native void setAppVersionString(String str);
    public static native  void addLog(String message);
    public native  void setDeviceOrientation(int orientation);
    public native  void setMannerMode(int mode);
    public static native  int copyFile(String fromfilename, String tofilename);
    public static native  int copyDir(String fromdir, String tofilename);
    /**
     * States this class reports: 1 data found already unpacked, 2 download started, 3 OBB mounted,
     * 4 contents copied; -1 OBB file missing, -2 mount failed, -3 to -9 downloader failures, -11
     * copy failed, -13 LVL check required or unknown download state, -14 mount path not found.
     */
    public static native  void setObbState(int state);
    public static native  void setObbProgress(int cur, int max);
    public static native  void setObbExtractProgress(int cfile, int cpercent, int tfile, int tpercent);
    public static native  void setObbDirName(String dirname);
    public native  void setAndroidSdcardDirectory(String dirname);
    public native  void setAndroidReleaseMode(int mode);
    public native  void setHwInfo(String hw, String model, String device, String product);
    public static native  void terminateApp();
    public static native  void setDeviceAttitude(float x, float y, float z);
    public native  void setAndroidId(String id);
    public native  void onCloseImageGallery(int s, String f, int orientation);
    public native void resume();
    public native void suspend();
    public native void destroy();
    public native  void setAndroidUseSdCard();
    private static final int REQUEST_GALLERY = 1001;
    /**
     * 0 when no gallery request is pending and REQUEST_GALLERY while one is. It becomes -1 after a
     * restore in which a request was pending, and -1 makes onActivityResult drop the next result
     * and reset the value to 0.
     */
    private int activityRequestCode_ = 0;
    /**
     * Decides only whether a back release is forwarded to native code as key 256; the double-press
     * exit in dispatchKeyEvent runs either way.
     */
    private boolean backKeyEnable_ = true;
    /**
     * Request codes for requestPermissions; onRequestPermissionsResult reacts only to the camera
     * one.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 0x46490000;
    private static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 0x46490001;

    /**
     * Reads the current ringer mode and tells native code whether sound should be muted: silent
     * and vibrate give 1, normal and any unknown mode give 0. It runs on every key event and on
     * ringer broadcasts received while resumed. The static flag and the native state are updated
     * together inside the lock.
     */
    public void updateMannerMode() {
	    synchronized (this) {
		    AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            int ringermode = am.getRingerMode();
            
            switch (ringermode) {
                case AudioManager.RINGER_MODE_SILENT:
                case AudioManager.RINGER_MODE_VIBRATE:
                    isMannerMode_ = true;
                    setMannerMode(1);
                    break;
                    
                case AudioManager.RINGER_MODE_NORMAL:
                default:
                    isMannerMode_ = false;
                    setMannerMode(0);
                    break;
            }
        }
    }


    /**
     * A negative activityRequestCode_ means the activity was recreated while a gallery request was
     * pending, so that one result is dropped and the code is reset to 0. Otherwise the gallery
     * handler gets the result first, and only when it declines the request code do the hi-score
     * and purchase controllers both see it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityRequestCode_ < 0) {
            activityRequestCode_ = 0;
        } else if (!onActivityResultImageGallery(requestCode, resultCode, data)) {
            HiScoreController.onActivityResult(requestCode, resultCode, data);
            PurchaseController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Combines the configuration's orientation with the display rotation to pick one of the four
     * orientation codes. Example: a landscape configuration at ROTATION_90 gives
     * OrientationLandscapeLeft (2), and at ROTATION_270 gives OrientationLandscapeRight (3); a
     * portrait configuration at ROTATION_180 gives OrientationPortraitUpsideDown (1). Any other
     * combination, such as an undefined orientation, falls back to OrientationPortrait.
     */
    public int getDeviceOrientation()
    {
        int ort = getResources().getConfiguration().orientation;
        Display display = getWindowManager().getDefaultDisplay();
        int displayRotation = display.getRotation();

        if (ort == Configuration.ORIENTATION_LANDSCAPE &&
            (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_90))
        {
            return OrientationLandscapeLeft;
        }
        else if (ort == Configuration.ORIENTATION_PORTRAIT &&
                 (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_90))
        {
            return OrientationPortrait;
        }
        else if (ort == Configuration.ORIENTATION_LANDSCAPE &&
                 (displayRotation == Surface.ROTATION_180 || displayRotation == Surface.ROTATION_270))
        {
            return OrientationLandscapeRight;
        }
        else if (ort == Configuration.ORIENTATION_PORTRAIT &&
                 (displayRotation == Surface.ROTATION_180 || displayRotation == Surface.ROTATION_270))
        {
            return OrientationPortraitUpsideDown;
        }

        // unknown.
        return OrientationPortrait;
    }


    /**
     * Configures and starts Adjust with the Application in me, so onCreate must have run. A
     * non-zero testmode selects the sandbox environment with verbose logging; zero selects
     * production with logging suppressed. An invalid config is only logged, and Adjust.onCreate is
     * still called. Adjust.onResume is called immediately because this can run after the
     * activity's own onResume has already passed.
     */
    public static void adjustInit_l(String apptoken, int testmode)
    {
        String env = "production";
        if (testmode != 0) {
            env = "sandbox";
        }
        AdjustConfig config = new AdjustConfig(me, apptoken, env);
        if (testmode != 0) {
            config.setLogLevel(LogLevel.VERBOSE);
        } else {
            config.setLogLevel(LogLevel.SUPRESS);
        }
        if (config.isValid() == false) {
            addLog("*** adjust Config is not valid!");
        }
        Adjust.onCreate(config);
        Adjust.onResume();
    }
    /**
     * Logs the request and posts the setup to the main looper, so it can be called from any thread
     * and returns before Adjust is configured.
     */
    public static void adjustInit(final String apptoken, final int testmode)
    {
        addLog("*** adjustInit apptoken = " + apptoken + " testmode = " + testmode);
        Handler hd = new Handler(Looper.getMainLooper());
        hd.post(new Runnable() { public void run() {
            adjustInit_l(apptoken, testmode);
        }});
    }
    /**
     * A non-negative arg is recorded as revenue in JPY; for example, arg 120 attaches 120 JPY. A
     * negative arg sends the event with no revenue.
     */
    public static void adjustTrackEvent_l(String eventtoken, int arg)
    {
        AdjustEvent event = new AdjustEvent(eventtoken);
        if (arg >= 0) {
            event.setRevenue(arg, "JPY");
        }
        Adjust.trackEvent(event);
    }
    /**
     * Posts the tracking to the main looper and returns 0 at once, so the return value says
     * nothing about whether the event was sent.
     */
    public static int adjustTrackEvent(final String eventtoken, final int arg)
    {
        addLog("*** adjusTrackEvent eventtoken = " + eventtoken + " arg = " + arg);
        Handler hd = new Handler(Looper.getMainLooper());
        hd.post(new Runnable() { public void run() {
            adjustTrackEvent_l(eventtoken, arg);
        }});
        return 0;
    }

    public static int getObbVersionNum(){
        return ThisVersionNum;
    }
    public static boolean isMannerMode() {
        return isMannerMode_;
    }
    public static boolean isHeadSetPlug() {
        return isHeadSetPlug_;
    }
    /**
     * receiver is non-null only while the ringer receiver is registered; setRingerReceiver and
     * unsetRingerReceiver rely on that to avoid registering twice or unregistering an absent
     * receiver.
     */
    EventReceiver receiver;
    IntentFilter filter;
    
    /**
     * Called from onResume; the null check keeps repeated resumes from stacking registrations.
     */
    private void setRingerReceiver() {
        if (receiver == null) {
            receiver = new EventReceiver();
            filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
            registerReceiver(receiver,filter);
        }
    }
    /**
     * Called from both onPause and onDestroy. Unregistering a receiver that is not registered
     * throws IllegalArgumentException, so the null check and the reset to null keep the second
     * call harmless.
     */
    private void unsetRingerReceiver() {
        if (receiver != null) {
            addLog("*** unsetRingerReceiver");
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public galaxyActivity() {
        super();
    }
    
    /**
     * Decides where the game data comes from, in this order: an existing obb folder under external
     * storage, an earlier extraction marked by filesDir/obb/check<version>.txt, or the expansion
     * downloader. The first two only set the directory and report state 1. The downloader path
     * either stops with -13, starts a download with state 2 or, when no download is needed, mounts
     * the existing expansion file. Called from onCreate and from startDownloaderStatic.
     */
    public void startDownloader(){
        Intent launchIntent = getIntent();
        // Target for the downloader's notification: it relaunches this activity with the launch
        // intent's action and categories, so tapping the notification returns here.
        Intent intentToLaunchThisActivityFromNotification = new Intent(
                this, getClass());
        intentToLaunchThisActivityFromNotification.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentToLaunchThisActivityFromNotification
                .setAction(launchIntent.getAction());
        
        // getCategories returns null when the launch intent has none, so the copy loop is guarded.
        if (launchIntent.getCategories() != null) {
            for (String category : launchIntent.getCategories()) {
                intentToLaunchThisActivityFromNotification.addCategory(category);
            }
        }
        
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intentToLaunchThisActivityFromNotification,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        Helpers.getExpansionAPKFileName(this, true, getObbVersionNum());
        
        int startResult = -1;
        // Example: with storage at /storage/emulated/0 the first path checked is
        // /storage/emulated/0/Android/data/jp.co.lorretor.galaxy/obb/.
        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + sdcardpath + "obb/";
        File sddir = new File(path);
        // A folder already present on external storage is used as it is, without looking for the
        // version marker file.
        if (sddir.exists()) {
            setObbDirName(path);
            setObbState(1);
        } else {
            String workpath = this.getFilesDir().getPath();
            // Example: the marker looked for is filesDir/obb/check1901330136.txt, built from
            // getObbVersionNum().
            File testfile = new File(workpath + "/obb/check" + getObbVersionNum() + ".txt");
            if (testfile.exists()) {
                setObbDirName(workpath + "/obb/");
                setObbState(1);
                // The data is already unpacked, so any OBB left in the download location is
                // unmounted and deleted.
                removeObbFile();
            } else {
                // If the downloader throws, the exception is dropped and startResult stays -1.
                // That is logged as UNKNOWN-1 and then handled like a required download below.
                try{
                    startResult = DownloaderClientMarshaller
                            .startDownloadServiceIfRequired(this,
                                    pendingIntent, galaxyDownloaderService.class); 
                }catch (Exception e){}
                
                addLogBoot("*************************************\n");
                switch(startResult){
                    case DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED:
                        addLogBoot("NO_DOWNLOAD_REQUIRED\n");
                        break;
                    case DownloaderClientMarshaller.LVL_CHECK_REQUIRED:
                        addLogBoot("LVL_CHECK_REQUIRED\n");
                        break;
                    case DownloaderClientMarshaller.DOWNLOAD_REQUIRED:
                        addLogBoot("DOWNLOAD_REQUIRED\n");
                        break;
                    default:
                        addLogBoot("UNKNOWN" + startResult + "\n");
                        break;
                }
                addLogBoot("*************************************\n");
                
                
                // LVL_CHECK_REQUIRED reports state -13 and stops without creating a downloader stub.
                if (startResult == DownloaderClientMarshaller.LVL_CHECK_REQUIRED){
                    setObbState(-13);
                    return;
                } else if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, galaxyDownloaderService.class);
                    mDownloaderClientStub.connect(this);
                    setObbState(2);
                } else {
                    // NO_DOWNLOAD_REQUIRED means the expansion file is already in place, so it is
                    // mounted at once.
                    mountExpansionFile(this);
                }
            }
        }
    }
    /**
     * Opens the system picker for one image. From KitKat on, ACTION_OPEN_DOCUMENT with
     * CATEGORY_OPENABLE is used and returns document URIs; earlier releases use
     * ACTION_GET_CONTENT. activityRequestCode_ is recorded first, so onActivityResultImageGallery
     * can recognise its own result and onSaveInstanceState can persist that a request is open.
     */
    public void startImageGallery() {
        addLog("*** startImageGallery()");
        
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        
        intent.setType("image/*");
        activityRequestCode_ = REQUEST_GALLERY;
        startActivityForResult(intent, activityRequestCode_);
    }
    
    /**
     * Turns the picker's URI into a filesystem path and hands it to native code through
     * selectImageFile. It returns false only for results that are not the pending gallery request.
     * Otherwise it returns true, and a cancel, failed lookup, missing file or exception ends in
     * onCloseImageGallery(0, "", 0).
     */
    protected boolean onActivityResultImageGallery(int requestCode, int resultCode, Intent data)
    {
        // Both conditions are required: the code must be REQUEST_GALLERY and this activity must
        // still be waiting for it. After a restore, onActivityResult has already consumed the
        // result while the value was -1.
        if (requestCode != REQUEST_GALLERY || activityRequestCode_ != requestCode) {
            return false;
        }
        // Cleared before processing, so a later result with the same code is passed on to the
        // other handlers instead.
        activityRequestCode_ = 0;

        addLog("*** onActivityResultImageGallery()");
        
        if (resultCode == RESULT_OK) {
            try {
                Uri uri = data.getData();
                addLog("***   uri=" + uri.toString());
                addLog("***   path=" + uri.getPath());
                addLog("***   scheme=" + uri.getScheme());
                addLog("***   authority=" + uri.getAuthority());
                ContentResolver contentResolver = getContentResolver();
                String[] columns;
                Cursor c = null;
                
                // Document URIs are resolved by provider authority. A document from any other
                // provider leaves c null and ends as a cancel, and a URI that is not a document
                // makes getDocumentId throw into the catch below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String documentId = DocumentsContract.getDocumentId(uri);
                    addLog("***   documentId=" + documentId);
                    
                    // Download documents carry a numeric id that is appended to the public
                    // downloads URI; a non-numeric id makes Long.valueOf throw, and the catch
                    // turns that into a cancel.
                    if(uri.getAuthority().equals("com.android.providers.downloads.documents")) {
                        Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                        addLog("***   downloadUri=" + downloadUri.getPath());
                        columns = new String[] { MediaStore.Images.ImageColumns.DATA };
                        c = contentResolver.query(downloadUri, columns, null, null, null);
                    } else if(uri.getAuthority().equals("com.android.externalstorage.documents")) {
                        // Example: documentId "primary:DCIM/a.jpg" splits into type primary and id
                        // DCIM/a.jpg, giving <external storage root>/DCIM/a.jpg. An id without a
                        // colon makes split[1] throw, and the result is treated as a cancel.
                        String[] split = documentId.split(":");
                        String type = split[0];
                        String id   = split[1];
                        
                        String filePath = null;
                        if (type.equalsIgnoreCase("primary")) {
                            // primary
                            filePath = Environment.getExternalStorageDirectory().getPath() + "/"+ id;
                        } else {
                            // SDカードなど
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // For other volumes, the root is cut from the second external
                                // media directory. A path such as
                                // /storage/ABCD-1234/Android/media/<package> is trimmed before
                                // Android, giving /storage/ABCD-1234/ followed by the id. With
                                // fewer than two media directories, filePath stays null.
                                File files[] = getExternalMediaDirs();
                                if (files.length >= 2) {
                                    filePath = files[1].getAbsolutePath();
                                    int secondExternalIndex = filePath.indexOf("Android");
                                    filePath = filePath.substring(0, secondExternalIndex) + id;
                                }
                            } else {
                                filePath = "/storage/" + type + "/" + id;
                            }
                        }
                            
                        addLog("***   path=" + filePath);
                        // Only a successful selection returns here; otherwise c is still null and
                        // control falls through to the cancel at the end.
                        if (selectImageFile(filePath, 0)) {
                            return true;
                        }
                    } else if(uri.getAuthority().equals("com.android.providers.media.documents")) {
                        String[] split = documentId.split(":");
                        String type = split[0];
                        String id = split[1];
                        // Example: documentId "image:42" queries the media store for _ID 42 with
                        // the DATA and ORIENTATION columns. Other media types, such as video,
                        // leave c null.
                        if(type.equalsIgnoreCase("image")) {
                            String sel = MediaStore.Images.Media._ID + "=?";
                            columns = new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION }; 
                            String[] selArgs = { id };
                            c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, sel, selArgs, null);
                        }
                    }
                } else {
                    // Before KitKat the returned content URI is queried directly for its DATA
                    // column, so no orientation is read and 0 is passed on.
                    columns = new String[] { MediaStore.Images.ImageColumns.DATA };
                    c = contentResolver.query(uri, columns, null, null, null);
                }
                
                // Column 0 is DATA in every query here. Orientation is read only when a second
                // column was requested, which only the media-documents branch does.
                if (c != null && c.moveToFirst()) {
                    String filePath = c.getString(0);
                    int orientation = 0;
                    if (c.getColumnCount() >= 2) {
                        orientation = c.getInt(1);
                    }
                    c.close();
                    if (selectImageFile(filePath, orientation)) {
                        return true;
                    }
                } else if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                addLog("*** Exception: "+ e.toString());
            }
        }
        
        // Reached on cancel, on any failed lookup and after an exception, so native code still
        // gets a close callback, with status 0 and an empty path.
        onCloseImageGallery(0, "", 0);
        return true;
    }

    /**
     * Reports a picked file to native code with status 1 only if the file exists. A missing file
     * shows a long toast saying the image could not be loaded and returns false. A null path
     * returns false without a toast, and the caller then reports a cancel.
     */
    private boolean selectImageFile(String filePath, int orientation)
    {
        addLog("*** select image file = "+ filePath + ", orientation=" + Integer.toString(orientation));
        if (filePath != null) {
            File f = new File(filePath);
            if (f.exists()) {
                onCloseImageGallery(1, filePath, orientation);
                return true;
            } else {
                addLog("***   file not exists: "+ filePath);
                Toast.makeText(this, "画像の読み込みに失敗しました。", Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Only the camera request is tracked: its answer, granted or not, clears
     * cameraPermissionRequested so a later check may ask again. Results for the storage request
     * made by startImageGalleryStatic are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            cameraPermissionRequested = false;
        }
    }
    
    /**
     * True while a camera permission request is outstanding.
     */
    private boolean cameraPermissionRequested = false;
    
    private boolean checkRequestCamera()
    {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !cameraPermissionRequested
                && checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionRequested = true;
            requestPermissions(new String[] { android.Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            ret = true;
        }
        return ret;
    }
    
    /**
     * Hides the system bars when isFullScreenEnabled allows it. On KitKat and later, the sticky
     * immersive flags let a swipe show the bars briefly without leaving full screen. The LAYOUT
     * flags lay the view out as if the bars were hidden, so it does not resize when they appear.
     * onCreate reapplies this on each system UI visibility change, and onResume calls it again.
     */
    private void setFullScreen()
    {
        if (isFullScreenEnabled()) {
            View decor = getWindow().getDecorView();
            
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);

            } else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
                    View.SYSTEM_UI_FLAG_FULLSCREEN);

            } else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);

            } else {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }
    
    /**
     * Cache for isFullScreenEnabled: the SDK check runs once, and its answer is kept for the life
     * of the instance.
     */
    boolean isFullScreenDecided_ = false;
    boolean isFullScreenEnabled_ = false;
    
    /**
     * Returns true only on KitKat or later; the first call fixes the answer in
     * isFullScreenEnabled_.
     */
    private boolean isFullScreenEnabled()
    {
        if (isFullScreenDecided_ == false) {
            isFullScreenDecided_ = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                isFullScreenEnabled_ = true;
            } else {
                isFullScreenEnabled_ = false;
            }
        }
        return isFullScreenEnabled_;
    }
    
    /**
     * Sets up native state before the framework's onCreate: restored request state, version and
     * SDK numbers, storage path, hardware strings, release mode, controllers, work directory,
     * Android ID and the three data files copied from raw resources. After super.onCreate it fixes
     * the orientation, installs the GL view, enters full screen, builds the back-key timer and
     * orientation listener, runs startDownloader and registers the headset receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isRestored = restoreInstance(savedInstanceState);

        if (isRestored) {
            // A gallery request that was open when the old instance was saved cannot be completed
            // by this one, so its code becomes -1 and onActivityResult will drop the result.
            if (activityRequestCode_ > 0) {
                activityRequestCode_ = -1;
            }
            onRestoreMainActivity();
        }
        // Stays empty if the package lookup throws, and native code then receives an empty version
        // string.
        String appversion_string = "";	// version string
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            appversion_string = pi.versionName;
        } catch (Exception e) {
        }
        setAppVersionString(appversion_string);
        setSDKVersion(android.os.Build.VERSION.SDK_INT);
            // Native code gets the app's own folder under external storage, the same root that
            // startDownloader later extends with obb/.
            String path = Environment.getExternalStorageDirectory().getPath();
            path = path + sdcardpath;
            setAndroidSdcardDirectory(path);
            
        String hw = Build.HARDWARE;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;
        setHwInfo(hw,model,device,product);
        addLog("*** onCreate()");
        // BuildConfig.DEBUG gives release mode 0 for debug builds and 1 otherwise.
        if(BuildConfig.DEBUG){
            setAndroidReleaseMode(0);
        } else {
            setAndroidReleaseMode(1);
        }
        // Set before the controllers and before startDownloader, because the static OBB helpers,
        // Adjust setup and openWebBrowser all read me.
        me = getApplication();
        GuiManager.setActivity(getClass(), this);
        PurchaseController.setApplication(me);
        PurchaseController.setActivity(this);
        HiScoreController.setApplication(me);
        HiScoreController.setActivity(this);

        HiScoreController.setAppId(getString(R.string.app_id));
        activityInstance = this;
        activity = this;
        setWorkDir(getFilesDir().getPath());
        // Settings.Secure.getString returns null when the value is absent, and that null is passed
        // to native code unchanged.
        String androidid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        setAndroidId(androidid);
        copyAppData(R.raw.appdata, "boot.dat");
        copyAppData(R.raw.infdata, "inf.dat");
        copyAppData(R.raw.verdata, "ver.dat");
        super.onCreate(savedInstanceState);
        addLog("*** super.onCreate()");
        
        // Resetting the mode to 0 re-enables setResolutionLock, and the requested orientation
        // follows the sensor between both landscape rotations.
        rotateMode = 0;
        setRequestedOrientation(defaultorientation);
        // A view supplied earlier through onSetGLES2View is reused rather than replaced.
        if (view == null) { 
            view = new GLES2View(this); 
        } 
        setContentView(view); 
        setFullScreen();
        // Toasts, the keyboard or system dialogs can bring the bars back; this listener re-hides
        // them on every visibility change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decor = getWindow().getDecorView();
            decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    setFullScreen();
                }
            });
        } 
        // 1000 ms window with 100 ms ticks. The first tick sets displayed, and onFinish clears
        // both flags, so a back release after about a second counts as a new first press.
        keyEventTimer = new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                displayed = true;
            }
            @Override
            public void onFinish() {
                pressed = false;
                displayed = false;             
            }
        };

        // Each reading re-reads the configuration and display rotation through refreshOrientation;
        // the rotate angle itself is not used.
        orientationListener_ = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int rotate) {
                refreshOrientation();
            }
        };
       
        // Runs after the view is in place. It may start a mount or a download service, and its
        // outcomes reach native code through setObbState.
        startDownloader();
        
        // Initialize the BroadcastReceiver
        headSetPlugReceiver = new HeadSetPlugReceiver();
        
        // Start listening for ACTION_HEADSET_PLUG and ACTION_AUDIO_BECOMING_NOISY event
        registerReceiver(headSetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(headSetPlugReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        
        // When created_ is still set from an earlier onCreate with no onDestroy in between, native
        // destroy() is called after all the setup above.
        if (created_) {
            destroy();
        } else {
            created_ = true;
        }
    }

    /**
     * Returns true only when the bundle holds the galaxyActivityParcerable entry written by
     * onSaveInstanceState, after copying its request code back. A null bundle, or one without that
     * key, means a fresh start.
     */
    private boolean restoreInstance(Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            addLog("*** restoreInstance()");
            if (savedInstanceState.containsKey("galaxyActivityParcerable")) {
                galaxyActivityParcerable data = savedInstanceState.getParcelable("galaxyActivityParcerable");
                activityRequestCode_ = data.activityRequestCode_;
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the pending request code under the key restoreInstance reads, so a recreated activity
     * knows whether a gallery request was open.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        addLog("*** onSaveInstanceState()");
        super.onSaveInstanceState(state);
        galaxyActivityParcerable data = new galaxyActivityParcerable();
        data.activityRequestCode_ = activityRequestCode_;
        state.putParcelable("galaxyActivityParcerable", data);
    }
    
    private boolean multiwindowmode_ = false;
    
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
        multiwindowmode_ = isInMultiWindowMode;
        addLog("*** onMultiWindowModeChanged " + isInMultiWindowMode);

    }
    
    /**
     * Read by onResume and onPause to decide whether the GL view is paused and resumed with the
     * activity.
     */
    public boolean isMultiWindowEnableRun(){
        return multiwindowenablerun_ ;
    }

    /**
     * The param argument is ignored; activityInstance must already have been set by onCreate.
     */
    public static void startDownloaderStatic(int param){
        activityInstance.startDownloader();
    }
    /**
     * On Marshmallow and later, asks for storage read permission when it is not yet granted, then
     * opens the picker in the same call without waiting for the answer.
     */
    public static void startImageGalleryStatic() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activityInstance.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activityInstance.requestPermissions(new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
        }
        activityInstance.startImageGallery();
    }
    /**
     * Mounts the downloaded expansion file.
     * 
     * @return result of the mount request
     */
    public boolean mountExpansionFile(Context context)
    {
        // The expected file is the main expansion file name for ThisVersionNum inside
        // Helpers.getSaveFilePath; the two-argument overload does the work.
        String filepath = Helpers.getSaveFilePath(context);
        addLog("filepath = " + filepath + "\n");
        String filename = Helpers.getExpansionAPKFileName(context, true, getObbVersionNum());
        addLog("fileName = " + filename + "\n");
        String obbname = filepath + "/" + filename;
        return mountExpansionFile(context, obbname);
    }
    /**
     * Starts an asynchronous OBB mount and returns whether StorageManager accepted the request;
     * the outcome arrives later in the listener. A missing file reports -1 and returns false
     * without trying. MOUNTED or ERROR_ALREADY_MOUNTED reports state 3 and starts AsyncCopy on the
     * OBB path, falling back to obbname when the callback path is null. Any other state reports
     * -2.
     */
    public boolean mountExpansionFile(Context context, final String obbname)
    {
        boolean result = false;
        StorageManager storageManager;
        File file = new File(obbname);
        if (!file.exists()) {
            addLog("***** Expansion File Not Found file = " + obbname);
            setObbState(-1);
            return result;
        }
        addLog("** mount obbname = " + obbname + "\n");
        // The StorageManager comes from the Application in me, so onCreate must have run.
        storageManager = (StorageManager)me.getSystemService(Context.STORAGE_SERVICE);
        char[] tmpkeys = new char[srckeys.length];
        for(int i = 0; i < tmpkeys.length; i++){
            tmpkeys[i] = srckeys[i];
        }
        for(int i = 0; i < tmpkeys.length; i++){
            tmpkeys[i] ^= i;
        }

        String key = null;

        result = storageManager.mountObb(obbname, key,
                new OnObbStateChangeListener() {
            @Override
            public void onObbStateChange(String path, int state) {
                // ERROR_ALREADY_MOUNTED is accepted here as a success together with MOUNTED.
                if( state == OnObbStateChangeListener.MOUNTED || state == OnObbStateChangeListener.ERROR_ALREADY_MOUNTED ){
                    addLogBoot("ObbStateChange state = " + state + "\n");
                    setObbState(3);
                    AsyncCopy ac = new AsyncCopy();
                    if (path == null) {
                        if (obbname == null) {
                            addLogBoot("onObbStateChange obbname null\n");
                        } else {
                            addLogBoot("onObbStateChange obbname " + obbname + "\n");
                        }
                        ac.path = obbname;
                    } else {
                        addLogBoot("onObbStateChange path " + path + "\n");
                        ac.path = path;
                    }
                    // execute runs the copy on a background thread, so the listener returns at
                    // once.
                    ac.execute(new String[0]);
                } else {
                    setObbState(-2);
                    addLog("** " + path + "** " + state + "** Mount Error\n");
                }
            }
        });
        return result;
    }
    /**
     * Builds the same path as mountExpansionFile(Context), but from the Application in me, so
     * static callers can use it.
     */
    private static String getObbFileName_l()
    {
        String path = getObbDirectory_l();
        String filename = Helpers.getExpansionAPKFileName(me, true, getObbVersionNum());
        return path + "/" + filename;
    }

    private static String getObbDirectory_l()
    {
        return Helpers.getSaveFilePath(me);
    }
    /**
     * Force-unmounts the expansion OBB and deletes the file in the unmount callback, whatever
     * state the callback reports. Exceptions from unmountObb and from the delete are swallowed, so
     * a failure leaves the file in place with nothing reported. Called after extraction, after a
     * copy failure and when startDownloader finds earlier unpacked data.
     */
    public static void removeObbFile(){
        StorageManager storageManager = (StorageManager)me.getSystemService(Context.STORAGE_SERVICE);
        if(storageManager != null){
            String obbname = getObbFileName_l();
            try{
            // force true asks for the unmount even while files inside the OBB are open.
            storageManager.unmountObb(obbname, true, new OnObbStateChangeListener(){
                @Override
                public void onObbStateChange(String path, int state){
                    try {
                        String obbname = getObbFileName_l();
                        File file = new File(obbname);
                        // The file to delete is recomputed from me rather than taken from the
                        // callback's path.
                        file.delete();
                    } catch(Exception e) {
                    }
                }
            });
            }catch(Exception e){
                
            }
        }
    }
    
    /**
     * Forwards keys to native code. A back release sends action 0 with key 256 when backKeyEnable_
     * is set. When supportLegacyBackKey() is non-zero, a second release within the keyEventTimer
     * window calls terminateApp. Back events never reach super, so the framework's own back
     * handling does not run, and false is returned. Every other key is translated and also passed
     * to super, so system keys keep working.
     */
    @Override 
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatched = false; 
        // The ringer mode is re-read on every key event, which also catches volume keys switching
        // the phone to silent or vibrate.
        updateMannerMode();

        if(event.getKeyCode() ==  KeyEvent.KEYCODE_BACK){
            if(event.getAction()==KeyEvent.ACTION_UP){
                if (backKeyEnable_) {
                    addLog("****** backkey\n");
                    setKeyAction(0, 256, 0);
                } else {
                    addLog("****** disable backkey\n");
                }
                if(supportLegacyBackKey() != 0){
                    // First release: the timer restarts from a full second and a toast asks for
                    // one more press to exit. Example: releases at 0 ms and 500 ms terminate the
                    // app; releases at 0 ms and 1200 ms count as two first presses.
                    if(!pressed){
                        keyEventTimer.cancel();
                        keyEventTimer.start();
                        Toast.makeText(this,"もう一度押すとアプリを終了します。",Toast.LENGTH_SHORT).show();
                        pressed = true;
                    } else if(pressed && displayed){
                        addLog("****** TERMINATE\n");
                        terminateApp();
                    }
                }
            }
        } else {
            // ACTION_DOWN maps to 1 and ACTION_UP to 0. ACTION_MULTIPLE and other actions leave
            // act at -1, so nothing is sent to native code, although super still sees the event.
            int act = -1;
            switch(event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    act = 1;
                    break;

                case KeyEvent.ACTION_UP:
                    act = 0;
                    break;

                default:
                    break;
            }
            if (act != -1) {
                // Android key codes are translated to the numeric codes native code expects. Keys
                // mapped to -1 are not forwarded; these include gamepad buttons, media keys and
                // every code not listed.
                int keycode = -1;

                switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_UNKNOWN:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_SOFT_LEFT:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_HOME:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BACK:
                        keycode = 259;
                        break;
                        
                    case KeyEvent.KEYCODE_0:
                        keycode = 48;    // KEYCODE_0
                        break;
                        
                    case KeyEvent.KEYCODE_1:
                        keycode = 49;    // KEYCODE_1
                        break;
                        
                    case KeyEvent.KEYCODE_2:
                        keycode = 50;    // KEYCODE_2
                        break;
                        
                    case KeyEvent.KEYCODE_3:
                        keycode = 51;    // KEYCODE_3
                        break;
                        
                    case KeyEvent.KEYCODE_4:
                        keycode = 52;    // KEYCODE_4
                        break;
                        
                    case KeyEvent.KEYCODE_5:
                        keycode = 53;    // KEYCODE_5
                        break;
                        
                    case KeyEvent.KEYCODE_6:
                        keycode = 54;    // KEYCODE_6
                        break;
                        
                    case KeyEvent.KEYCODE_7:
                        keycode = 55;    // KEYCODE_7
                        break;
                        
                    case KeyEvent.KEYCODE_8:
                        keycode = 56;    // KEYCODE_8
                        break;
                        
                    case KeyEvent.KEYCODE_9:
                        keycode = 57;    // KEYCODE_9
                        break;
                        
                    case KeyEvent.KEYCODE_STAR:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_POUND:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_POWER:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_CAMERA:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_A:
                        keycode = 65;    // KEYCODE_A
                        break;
                        
                    case KeyEvent.KEYCODE_B:
                        keycode = 66;    // KEYCODE_B
                        break;
                        
                    case KeyEvent.KEYCODE_C:
                        keycode = 67;    // KEYCODE_C
                        break;
                        
                    case KeyEvent.KEYCODE_D:
                        keycode = 68;    // KEYCODE_D
                        break;
                        
                    case KeyEvent.KEYCODE_E:
                        keycode = 69;    // KEYCODE_E
                        break;
                        
                    case KeyEvent.KEYCODE_F:
                        keycode = 70;    // KEYCODE_F
                        break;
                        
                    case KeyEvent.KEYCODE_G:
                        keycode = 71;    // KEYCODE_G
                        break;
                    case KeyEvent.KEYCODE_H:
                        keycode = 72;    // KEYCODE_H
                        break;
                    case KeyEvent.KEYCODE_I:
                        keycode = 73;    // KEYCODE_I
                        break;
                    case KeyEvent.KEYCODE_J:
                        keycode = 74;    // KEYCODE_J
                        break;
                    case KeyEvent.KEYCODE_K:
                        keycode = 75;    // KEYCODE_K
                        break;
                    case KeyEvent.KEYCODE_L:
                        keycode = 76;    // KEYCODE_L
                        break;
                    case KeyEvent.KEYCODE_M:
                        keycode = 77;    // KEYCODE_M
                        break;
                        
                    case KeyEvent.KEYCODE_N:
                        keycode = 78;    // KEYCODE_N
                        break;
                        
                    case KeyEvent.KEYCODE_O:
                        keycode = 79;    // KEYCODE_O
                        break;
                        
                    case KeyEvent.KEYCODE_P:
                        keycode = 80;    // KEYCODE_P
                        break;
                        
                    case KeyEvent.KEYCODE_Q:
                        keycode = 81;    // KEYCODE_Q
                        break;
                        
                    case KeyEvent.KEYCODE_R:
                        keycode = 82;    // KEYCODE_R
                        break;
                        
                    case KeyEvent.KEYCODE_S:
                        keycode = 83;    // KEYCODE_S
                        break;
                        
                    case KeyEvent.KEYCODE_T:
                        keycode = 84;    // KEYCODE_T
                        break;
                        
                    case KeyEvent.KEYCODE_U:
                        keycode = 85;    // KEYCODE_U
                        break;
                        
                    case KeyEvent.KEYCODE_V:
                        keycode = 86;    // KEYCODE_V
                        break;
                        
                    case KeyEvent.KEYCODE_W:
                        keycode = 87;    // KEYCODE_W
                        break;
                        
                    case KeyEvent.KEYCODE_X:
                        keycode = 88;    // KEYCODE_X
                        break;
                        
                    case KeyEvent.KEYCODE_Y:
                        keycode = 89;    // KEYCODE_Y
                        break;
                        
                    case KeyEvent.KEYCODE_Z:
                        keycode = 90;    // KEYCODE_Z
                        break;
                        
                    case KeyEvent.KEYCODE_COMMA:
                        keycode = 44;    // KEYCODE_COMMA
                        break;
                        
                    case KeyEvent.KEYCODE_PERIOD:
                        keycode = 46;    // KEYCODE_PERIOD
                        break;
                        
                    // Modifier keys are forwarded as keys of their own as well; the modifier bits
                    // below describe their state while other keys are pressed.
                    case KeyEvent.KEYCODE_ALT_LEFT:
                        keycode = 342;   // KEYCODE_LEFT_ALT
                        break;
                        
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                        keycode = 346;   // KEYCODE_RIGHT_ALT
                        break;
                        
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                        keycode = 340;   // KEYCODE_LEFT_SHIFT
                        break;
                        
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        keycode = 344;   // KEYCODE_RIGHT_SHIFT
                        break;
                        
                    case KeyEvent.KEYCODE_TAB:
                        keycode = 258;   // KEYCODE_TAB
                        break;
                        
                    case KeyEvent.KEYCODE_SPACE:
                        keycode = 32;    // KEYCODE_SPACE
                        break;
                        
                    case KeyEvent.KEYCODE_SYM:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_ENVELOPE:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_ENTER:
                        keycode = 257;   // KEYCODE_ENTER
                        break;
                        
                    case KeyEvent.KEYCODE_DEL:
                        keycode = 261;   // KEYCODE_DELETE
                        break;
                        
                    case KeyEvent.KEYCODE_GRAVE:
                        keycode = 96;    // KEYCODE_GRAVE
                        break;
                        
                    case KeyEvent.KEYCODE_MINUS:
                        keycode = 45;    // KEYCODE_MINUS
                        break;
                        
                    case KeyEvent.KEYCODE_EQUALS:
                        keycode = 61;    // KEYCODE_EQUALS
                        break;
                        
                    case KeyEvent.KEYCODE_LEFT_BRACKET:
                        keycode = 91;    // KEYCODE_LEFT_BRACKET
                        break;
                        
                    case KeyEvent.KEYCODE_RIGHT_BRACKET:
                        keycode = 93;    // KEYCODE_RIGHT_BRACKET
                        break;
                        
                    case KeyEvent.KEYCODE_BACKSLASH:
                        keycode = 92;    // KEYCODE_BACKSLASH
                        break;
                        
                    case KeyEvent.KEYCODE_SEMICOLON:
                        keycode = 59;    // KEYCODE_SEMICOLON
                        break;
                        
                    case KeyEvent.KEYCODE_APOSTROPHE:
                        keycode = 39;    // KEYCODE_APOSTROPHE
                        break;
                        
                    case KeyEvent.KEYCODE_SLASH:
                        keycode = 47;    // KEYCODE_SLASH
                        break;
                        
                    case KeyEvent.KEYCODE_AT:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_NUM:
                        keycode = 330;   // KEYCODE_KP_DECIMAL
                        break;
                        
                    case KeyEvent.KEYCODE_FOCUS:
                        keycode = -1;
                        break;
                 
                    case KeyEvent.KEYCODE_PLUS:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_MENU:
                        keycode = 348;   // KEYCODE_MENU
                        break;
                        
                    case KeyEvent.KEYCODE_NOTIFICATION:
                        keycode = -1;
                        break;
                    
                    case KeyEvent.KEYCODE_SEARCH:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_MUTE:
                        keycode = -1;
                        break;
                    case KeyEvent.KEYCODE_PAGE_UP:
                        keycode = 266;   // KEYCODE_PAGEUP
                        break;
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                        keycode = 267;   // KEYCODE_PAGEDOWN
                        break;
                    case KeyEvent.KEYCODE_PICTSYMBOLS:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_SWITCH_CHARSET:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_A:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_B:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_C:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_X:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_Z:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_L1:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_L2:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_R1:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_R2:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_THUMBR:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_START:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_BUTTON_MODE:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_ESCAPE:
                        keycode = 256;    // KEYCODE_ESCAPE
                        break;

                    case KeyEvent.KEYCODE_FORWARD_DEL:
                        keycode = -1;
                        break;
                    
                    case KeyEvent.KEYCODE_CTRL_LEFT:
                        keycode = 341;   // KEYCODE_LEFT_CONTROL
                        break;
                    
                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                        keycode = 345;   // KEYCODE_RIGHT_CONTROL
                        break;
                    
                    case KeyEvent.KEYCODE_CAPS_LOCK:
                        keycode = 280;   // KEYCODE_CAPS_LOCK
                        break;
                        
                    case KeyEvent.KEYCODE_SCROLL_LOCK:
                        keycode = 281;   // KEYCODE_SCROLL_LOCK
                        break;

                    case KeyEvent.KEYCODE_META_LEFT:
                        keycode = 343; // KEYCODE_LEFT_SUPER;
                        break;
                        
                    case KeyEvent.KEYCODE_FUNCTION:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_META_RIGHT:
                        keycode = 347; // KEYCODE_RIGHT_SUPER;
                        break;
                        
                    case KeyEvent.KEYCODE_BREAK:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_MOVE_HOME:
                        keycode = 268;  // KEYCODE_HOME
                        break;
                        
                    case KeyEvent.KEYCODE_MOVE_END:
                        keycode = 269;  // KEYCODE_END
                        break;
                    case KeyEvent.KEYCODE_INSERT:
                        keycode = 260;  // KEYCODE_INSERT
                        break;
                        
                    case KeyEvent.KEYCODE_FORWARD:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_MEDIA_CLOSE:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_MEDIA_EJECT:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_MEDIA_RECORD:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_F1:
                        keycode = 290;    // KEYCODE_F1
                        break;
                        
                    case KeyEvent.KEYCODE_F2:
                        keycode = 291;    // KEYCODE_F2
                        break;
                        
                    case KeyEvent.KEYCODE_F3:
                        keycode = 292;    // KEYCODE_F3
                        break;
                        
                    case KeyEvent.KEYCODE_F4:
                        keycode = 293;    // KEYCODE_F4
                        break;
                        
                    case KeyEvent.KEYCODE_F5:
                        keycode = 294;    // KEYCODE_F5
                        break;
                    case KeyEvent.KEYCODE_F6:
                        keycode = 295;    // KEYCODE_F6
                        break;
                    case KeyEvent.KEYCODE_F7:
                        keycode = 296;    // KEYCODE_F7
                        break;
                    case KeyEvent.KEYCODE_F8:
                        keycode = 297;    // KEYCODE_F8
                        break;
                    case KeyEvent.KEYCODE_F9:
                        keycode = 298;    // KEYCODE_F9
                        break;
                    case KeyEvent.KEYCODE_F10:
                        keycode = 299;    // KEYCODE_F10
                        break;
                    case KeyEvent.KEYCODE_F11:
                        keycode = 300;    // KEYCODE_F11
                        break;
                    case KeyEvent.KEYCODE_F12:
                        keycode = 301;    // KEYCODE_F12
                        break;
                    case KeyEvent.KEYCODE_NUM_LOCK:
                        keycode = 282;   // KEYCODE_NUM_LOCK
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_0:
                        keycode = 320;   // KEYCODE_KP_0
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_1:
                        keycode = 321;   // KEYCODE_KP_1
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_2:
                        keycode = 322;   // KEYCODE_KP_2
                        break;

                    case KeyEvent.KEYCODE_NUMPAD_3:
                        keycode = 323;   // KEYCODE_KP_3
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_4:
                        keycode = 324;   // KEYCODE_KP_4
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_5:
                        keycode = 325;   // KEYCODE_KP_5
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_6:
                        keycode = 326;   // KEYCODE_KP_6
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_7:
                        keycode = 327;   // KEYCODE_KP_7
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_8:
                        keycode = 328;   // KEYCODE_KP_8
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_9:
                        keycode = 329;   // KEYCODE_KP_9
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                        keycode = 331;   // KEYCODE_KP_DIVIDE
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                        keycode = 332;   // KEYCODE_KP_MULTIPLY
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                        keycode = 333;   // KEYCODE_KP_SUBTRACT
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_ADD:
                        keycode = 334;   // KEYCODE_KP_ADD
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_DOT:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_COMMA:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        keycode = 335;   // KEYCODE_KP_ENTER
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_EQUALS:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_INFO:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_ZOOM_IN:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_ZOOM_OUT:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_TV:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_WINDOW:
                        keycode = -1;
                        break;
                        
                    case KeyEvent.KEYCODE_GUIDE:
                        keycode = -1;
                        break;
                        
                    // These codes share the default branch with every unlisted code and are not
                    // forwarded.
                    case KeyEvent.KEYCODE_BOOKMARK:
                    case KeyEvent.KEYCODE_SETTINGS:
                    case KeyEvent.KEYCODE_TV_POWER:
                    case KeyEvent.KEYCODE_TV_INPUT:
                    case KeyEvent.KEYCODE_STB_POWER:
                    case KeyEvent.KEYCODE_STB_INPUT:
                    case KeyEvent.KEYCODE_AVR_POWER:
                    case KeyEvent.KEYCODE_AVR_INPUT:
                    case KeyEvent.KEYCODE_PROG_RED:
                    case KeyEvent.KEYCODE_PROG_GREEN:
                    case KeyEvent.KEYCODE_PROG_YELLOW:
                    case KeyEvent.KEYCODE_PROG_BLUE:
                    case KeyEvent.KEYCODE_APP_SWITCH:
                    case KeyEvent.KEYCODE_BUTTON_1:
                    case KeyEvent.KEYCODE_BUTTON_2:
                    case KeyEvent.KEYCODE_BUTTON_3:
                    case KeyEvent.KEYCODE_BUTTON_4:
                    case KeyEvent.KEYCODE_BUTTON_5:
                    case KeyEvent.KEYCODE_BUTTON_6:
                    case KeyEvent.KEYCODE_BUTTON_7:
                    case KeyEvent.KEYCODE_BUTTON_8:
                    case KeyEvent.KEYCODE_BUTTON_9:
                    case KeyEvent.KEYCODE_BUTTON_10:
                    case KeyEvent.KEYCODE_BUTTON_11:
                    case KeyEvent.KEYCODE_BUTTON_12:
                    case KeyEvent.KEYCODE_BUTTON_13:
                    case KeyEvent.KEYCODE_BUTTON_14:
                    case KeyEvent.KEYCODE_BUTTON_15:
                    case KeyEvent.KEYCODE_BUTTON_16:
                    default:
                        keycode = -1;
                        break;
                }

                // Modifier bits: shift 1, ctrl 2, alt 4, meta 8. Example: pressing A with Ctrl and
                // Shift held sends setKeyAction(1, 65, 3).
                if (keycode != -1) {
                    int mods = 0;
                    if (event.isShiftPressed()) { mods |= 1; }
                    if (event.isCtrlPressed()) { mods |= 2; }
                    if (event.isAltPressed()) { mods |= 4; }
                    if (event.isMetaPressed()) { mods |= 8; }
                    setKeyAction(act, keycode, mods);
                }
            }
            // Passed on to the framework whether or not native code received the key.
            dispatched = super.dispatchKeyEvent(event);
        }
        return dispatched; 
    }
    
    @Override public void onStart() {
         
        addLog("*** onStart()");
        super.onStart(); 
  
    } 
    
    
    @Override public void onStop() {
       
        addLog("*** onStop()");
         super.onStop();
    }
    

    /**
     * Re-registers the orientation listener and ringer receiver removed in onPause, then reapplies
     * full screen. Native code is resumed before the framework's onResume and the GL view after
     * it. The view is resumed only while multi-window running is off and the view still exists.
     */
    @Override public void onResume() {
        orientationListener_.enable();
        setRingerReceiver();

        addLog("*** onResume()");
        setFullScreen();
	    resume(); 
           
         super.onResume();
        if (!isMultiWindowEnableRun() && view != null) {
            addLog("*** view.onResume()");
            view.onResume();
        }

            Adjust.onResume();
    }
    
    
    /**
     * Mirror of onResume: stops the orientation listener and ringer receiver, suspends native
     * code, then pauses the GL view unless multi-window running keeps it going.
     */
    @Override public void onPause() {
        orientationListener_.disable();
        unsetRingerReceiver();
        addLog("*** onPause()");
        suspend();
          super.onPause();
        if (!isMultiWindowEnableRun()  && view != null) {
            addLog("*** view.onPause()");
            view.onPause();
        }
            Adjust.onPause();
    }
    
    
    @Override public void onRestart() {
        addLog("*** onRestart()");
         super.onRestart();  
    }
    
    
    /**
     * created_ is cleared before native destroy so the next onCreate does not destroy a second
     * time. The headset receiver registered in onCreate is unregistered here.
     */
    @Override protected void onDestroy() {
        created_ = false;
        unsetRingerReceiver();
        // One unregisterReceiver call removes both filters registered for this receiver in
        // onCreate.
        unregisterReceiver(headSetPlugReceiver);
        addLog("*** onDestroy()");
        destroy(); 
        super.onDestroy(); 
        view = null;
    }
    
    /**
     * Runs when the activity handles a configuration change itself; the resulting orientation code
     * is sent to native code.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        refreshOrientation();
    }
    
    /**
     * Called from the orientation listener and from configuration changes; it sends the current
     * code each time, even when unchanged.
     */
    public void refreshOrientation()
    {
        setDeviceOrientation(getDeviceOrientation());
    }
    
    /**
     * Points the static activity field back at this instance, so static helpers that use activity
     * follow the instance that is drawing.
     */
    public void onPreDraw() {
        activity = this;
    }
    public void onPostDraw() {
    }
    /**
     * Adopts a view only when none is set; onCreate then reuses it instead of creating a new
     * GLES2View.
     */
    public void onSetGLES2View(GLES2View src){
        addLog("*** onSetGLES2View()");
        if(view == null){
            addLog("*** onSetGLES2View() set");
            view = src;
        }
    }
    
    
    /**
     * Maps downloader states to native OBB states. Failures and pauses that need the user give
     * negative codes, completion mounts the downloaded file, and downloading, connecting, roaming,
     * pause-by-request and idle are only logged. Any state not listed reports -13, the value
     * startDownloader also uses for LVL_CHECK_REQUIRED.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        switch(newState){
            case STATE_DOWNLOADING:
                addLog("****** STATE_DOWNLOADING\n");
                break;
            case STATE_CONNECTING:
                addLog("****** STATE_CONNECTING\n");
                break;
            case STATE_FETCHING_URL:
                addLog("****** STATE_FETCHING_URL\n");
                break;
            case STATE_FAILED_FETCHING_URL:
                addLog("****** STATE_FAILED_FETCHING_URL\n");
                // Codes set here: -5 URL fetch failed, -6 unlicensed, -7 and -8 cellular
                // permission needed, -9 storage unavailable, -4 general failure, -3 cancelled.
                setObbState(-5);
                break;
            case STATE_FAILED_UNLICENSED:
                addLog("****** STATE_FAILED_UNLICENSED\n");
                setObbState(-6);
                break;
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                addLog("****** STATE_PAUSED_NEED_CELLULAR_PERMISSION\n");
                setObbState(-7);
                break;
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                addLog("****** STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION\n");
                setObbState(-8);
                break;
            case STATE_PAUSED_ROAMING:
                addLog("****** STATE_PAUSED_ROAMING\n");
                break;
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                addLog("****** STATE_PAUSED_SDCARD_UNAVAILABLE\n");
                setObbState(-9);
                break;
            case STATE_FAILED:
                addLog("****** STATE_FAILED\n");
                setObbState(-4);
                break;
            case STATE_FAILED_CANCELED:
                addLog("****** STATE_FAILED_CANCELED\n");
                setObbState(-3);
                break;
            case STATE_PAUSED_BY_REQUEST:
                addLog("****** STATE_PAUSED_BY_REQUEST\n");
                break;
            case STATE_IDLE:
                addLog("****** STATE_IDLE\n");
                break;
            case STATE_COMPLETED:
                addLog("****** STATE_COMPLETED\n");
                // The downloaded file is mounted at the location mountExpansionFile(Context)
                // computes, which leads on to AsyncCopy.
                mountExpansionFile(this);
                break;
            default:
                addLog("****** STATE_UNKNOWN\n");
                setObbState(-13);
                break;
        }
    }
    
    /**
     * Completes the handshake begun by mDownloaderClientStub.connect: the proxy carries commands
     * to the service, and the service receives the stub's Messenger for sending state and progress
     * back. mDownloaderClientStub must already be set, as startDownloader does before connecting.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    
    /**
     * The long byte counts are narrowed to int for native code; a value above Integer.MAX_VALUE,
     * about 2 GiB, wraps to a negative number.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        addLog("****** PROGRESS ******\n");
        addLog("** mOverallTotal = " + progress.mOverallTotal + "\n");
        addLog("** mOverallProgress = " + progress.mOverallProgress + "\n");
        addLog("** mTimeRemaining = " + progress.mTimeRemaining + "\n");
        addLog("** mCurrentSpeed = " + progress.mCurrentSpeed + "\n");
        
        setObbProgress((int)progress.mOverallProgress, (int)progress.mOverallTotal);
    }
    
    /**
     * Maps the default locale's language tag to an index by prefix: 1 for en with US or PH, 2 for
     * other en, 3 fr, 4 it, 5 de, 6 es, 7 ko, 8 zh, 9 simplified zh, 10 ru. Anything else,
     * including ja and ja-JP, gives 0. For Chinese, a Hant script keeps 8 and Hans gives 9;
     * without a script, country CN gives 9. Example: zh-TW stays 8, zh-CN gives 9.
     */
    public static int getCurrentLanguage() {
        int idx = 0;
        Locale locale  = Locale.getDefault();
        String preferredLang = locale.toLanguageTag();
        String country = locale.getCountry();
        if (!preferredLang.equals("ja")) {
            if (preferredLang.indexOf("en") == 0) {
                idx = 2;
                if (preferredLang.indexOf("US")>0 || preferredLang.indexOf("PH")>0) {
                    idx = 1;
                }
            } else {
                if (preferredLang.indexOf("fr") == 0) {
                    idx = 3;
                } else if (preferredLang.indexOf("it") == 0) {
                    idx = 4;
                } else if (preferredLang.indexOf("de") == 0) {
                    idx = 5;
                } else if (preferredLang.indexOf("es") == 0) {
                    idx = 6;
                } else if (preferredLang.indexOf("ko") == 0) {
                    idx = 7;
                } else if (preferredLang.indexOf("ru") == 0) {
                    idx = 10;
                } else if (preferredLang.indexOf("zh") == 0) {
                    idx = 8;
                    if (preferredLang.indexOf("Hant") > 0) {
                        // zh-Hant
                        idx = 8;
                    } else if (preferredLang.indexOf("Hans") > 0) {
                        // zh-Hans
                        idx = 9;
                    } else if (country.equals("CN")) {
                        // zh-Hans
                        idx = 9;
                    }
                }
            }
        }
        return idx;
    } 

    // 指定パスのブロックサイズ
    public static int getStorageBlockSize(String target){
        // Bytes per block on the filesystem holding target; multiply by getStorageFreeBlock for
        // free space. Example: 4096-byte blocks and 1,000,000 free blocks give 4,096,000,000
        // bytes, more than an int holds, so the product needs a long. StatFs throws
        // IllegalArgumentException for a path it cannot stat.
        StatFs stat = new StatFs(target);
        return stat.getBlockSize();
    }

    // 指定パスの空きブロック数
    public static int getStorageFreeBlock(String target){
        // Counts only the blocks available to this app, which can be fewer than all free blocks.
        StatFs stat = new StatFs(target);
        return stat.getAvailableBlocks();
    }

    public static void getObbPath(int param){
    }
    /**
     * Moves an OBB from path into the expansion file location and mounts it, all inside a task
     * posted to the main looper. If copying throws, the exception is logged, the source is kept
     * and the mount is still attempted; if no file ends up at the target, that attempt reports -1.
     */
    public static void mountObbDirect(final String path){
         Handler hd = new Handler(Looper.getMainLooper());
         hd.post(new Runnable() { public void run() {
             final String obbname = getObbFileName_l();
             addLog("exDirString = " + obbname);
             try {
                 File exd = new File(getObbDirectory_l());
                 // mkdirs creates the expansion directory and any parents, and returns false
                 // without throwing when they already exist.
                 exd.mkdirs();
                 try (FileInputStream fileIn = new FileInputStream(path);
                      FileOutputStream fileOut = new FileOutputStream(obbname)) {
                     byte[] buf = new byte[65536];
                     while(true){
                         int len = fileIn.read(buf);
                         if(len > 0){
                             fileOut.write(buf, 0, len);
                         } else {
                             break;
                         }
                     }
                     fileOut.flush();
                     fileOut.close();
                     fileIn.close();
                 }
                 File tmp = new File(path);
                 tmp.delete();
             } catch (Exception e){
                 addLog("exception ");
                 addLog(e.toString());
             }
             // Uses the static activity, which must be set; a failed copy still reaches this line.
             activity.mountExpansionFile(activity, obbname);
         }});        
    }
    
    /**
     * moveTaskToBack(true) sends the whole task behind other apps even when this activity is not
     * its root; the activity is not finished.
     */
    public static void setBackGround(){
        Handler hd = new Handler(Looper.getMainLooper());
        hd.post(new Runnable() { public void run() {
            activity.moveTaskToBack(true);
        }}); 
    }
    
    /**
     * Starts a viewer for the URL from the current activity and must run on the main thread. If no
     * app handles the URL, startActivity throws ActivityNotFoundException.
     */
    public static void openWebUrl_l(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }
    /**
     * Posts to the main looper so callers on other threads can open a URL.
     */
    public static void openWebUrl(final String url){
        Handler hd = new Handler(Looper.getMainLooper());
        hd.post(new Runnable() { public void run() {
            openWebUrl_l(url);
        }});
       
    }
    
    /**
     * true lets the screen turn off by clearing FLAG_KEEP_SCREEN_ON; false keeps the screen on.
     * The window change is posted to the main looper.
     */
    public static void setEnableSleep(boolean flag){
        Handler hd = new Handler(Looper.getMainLooper());
        if(flag){
            hd.post(new Runnable() { public void run() {
                activityInstance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }}); 
        }else{
            hd.post(new Runnable() { public void run() {
                activityInstance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }});      
        }
    }

    /**
     * Posts to the main looper, so the clipboard changes after this call returns.
     */
    public static void setClipboardString(final String str){
        Handler hd = new Handler(Looper.getMainLooper());
        hd.post(new Runnable() { public void run() {
            setClipboardString_l(str);
        }});      
    }
    /**
     * Before Honeycomb, the older text clipboard is used. From Honeycomb on, the platform
     * ClipboardManager and ClipData classes are looked up by name and their methods invoked by
     * reflection, storing a plain-text clip labelled CopiedText. A failure to find a class or to
     * invoke a method returns silently and leaves the clipboard unchanged.
     */
    public static void setClipboardString_l(String instr){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		    clipboard.setText(instr);
	    } else {
		    final Class<?> clazz_clipboardmanager, clazz_clipdata;
		    try {
			    clazz_clipboardmanager = Class.forName("android.content.ClipboardManager");
			    clazz_clipdata = Class.forName("android.content.ClipData");
		    } catch(Exception e) {
			    return;
		    }
            
		    final Object clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE);
		    try {
                // newPlainText is a static method, so it is invoked with a null receiver.
                Method method_txt = clazz_clipdata.getMethod("newPlainText", CharSequence.class, CharSequence.class);
			    Object clip =  method_txt.invoke(null, "CopiedText", instr);
	            Method method_clip = clazz_clipboardmanager.getMethod("setPrimaryClip", clazz_clipdata);
			    method_clip.invoke(clipboard, clip);
		    } catch(Exception e) {
		    }
	    }
    }
    
    /**
     * Records the mode in rotateMode and requests an orientation for it: 0 follows the sensor
     * between both landscape rotations, 1 fixes landscape and 2 fixes portrait. Modes 1 and 2 keep
     * the reversed variant when the display is already turned that way; for example, mode 1 at
     * ROTATION_270 requests REVERSE_LANDSCAPE. Other modes change only rotateMode, which still
     * turns setResolutionLock off. Nothing happens before activity is set.
     */
    public static void setResolutionMode(int mode){
        if (activity == null) {
           return;
        }
        addLog("========================================");
        addLog("Mode :" + mode);
        rotateMode = mode;        
        WindowManager wm = (WindowManager)activity.getSystemService(WINDOW_SERVICE);
        int rotate = wm.getDefaultDisplay().getRotation();
        switch(mode){
            case 0:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 1:
                if(rotate == Surface.ROTATION_270){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }else{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case 2:
                if(rotate == Surface.ROTATION_180){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }else{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            
            default:
                break;
        }
        return;
    }
    /**
     * Acts only while rotateMode is 0. lock 0 returns to sensor landscape; any other value pins
     * the orientation the display has now, judged from the rotation and whether width is less than
     * height. Example: ROTATION_270 on a 1920x1080 display requests REVERSE_LANDSCAPE; ROTATION_0
     * at 1080x1920 requests PORTRAIT. activity must already be set.
     */
    public static void setResolutionLock(int lock){    
        if(rotateMode == 0){
            addLog("***lock "+ lock);   
            if(lock == 0){
                addLog("SCREEN_ORIENTATION_UNSPECIFIED");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else{
                addLog("Lock");
                WindowManager wm = (WindowManager)activity.getSystemService(WINDOW_SERVICE);
       
                // The sizes reflect the current rotation, so w < h means the screen is portrait
                // right now.
                int w = wm.getDefaultDisplay().getWidth();
       
                int h = wm.getDefaultDisplay().getHeight();
        
                switch(wm.getDefaultDisplay().getRotation()){
                case Surface.ROTATION_90:
                    if(w < h){
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    else{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                        break;
                case Surface.ROTATION_180:
                    if(w < h){
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    else{
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    break;
                case Surface.ROTATION_270:  
                    if(w < h){
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    else{
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    break;
                default:
                    if(w < h){
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    else{
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
                } 
            }
        }
    }
    
    /**
     *  defaultブラウザを使用して指定されたパスを開く
     *  @param path     開くリソースのパス（通常はURL）
     */
    public static void openWebBrowser(String path) {
        // Starting an activity from the Application context in me requires FLAG_ACTIVITY_NEW_TASK.
        // This way no current activity is needed, but me must have been set by onCreate.
        Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse(path) );  
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ); 
        me.startActivity( i );        
    }
    
    /**
     * Copies the contents of the mounted OBB into filesDir/obb/ on a background thread using the
     * native copyFile and copyDir. It then points native code at that directory with state 4 and
     * removes the OBB. Every return gives true, so the outcome is carried only by setObbState. The
     * caller sets path before execute, and the url arguments are not read.
     */
    public class AsyncCopy extends AsyncTask<String, Void, Boolean> {
        public String path;
        
        private void mkdir(String dirname) {
            File dir = new File(dirname);
            dir.mkdir();
        }
        
        @Override
        protected void onPreExecute() {}
        // バックグランドで処理を行う
        @Override
        protected Boolean doInBackground(String ... url){
            String mntpath = null;
            if(path != null){
                addLogBoot("***** Ex file mounted on: " + path+ "\n");
            }
            boolean retVal = true;
            
            try {
                StorageManager storageManager = (StorageManager)me.getSystemService(Context.STORAGE_SERVICE);
                // getMountedObbPath takes the raw OBB file path and returns its mount directory,
                // or null when it is not mounted. An exception also leaves mntpath null and leads
                // to state -14.
                mntpath = storageManager.getMountedObbPath(path);
            } catch(Exception e){
            }
            if(mntpath != null){
                addLogBoot("****** mnt " + mntpath + "\n");
                String workpath = me.getFilesDir().getPath();
                // On later launches, startDownloader treats a check<version>.txt in this directory
                // as a finished extraction.
                String obbworkpath = workpath + "/obb/";
                try{
                    File obbdir = new File(obbworkpath);
                    obbdir.mkdirs();
                }catch(Exception e){
                    
                }
                File dir = new File(mntpath);
                File[] files = dir.listFiles();
                addLogBoot("****** file count " + files.length);
                // Only top-level entries are walked: directories go to copyDir with the
                // destination root, files to copyFile under their own name. The first negative
                // result stops the loop, reports -11 and removes the OBB, leaving whatever was
                // already copied.
                for(int i = 0; i < files.length; i++){
                    addLogBoot("****** file name " + files[i].getName());
                    addLogBoot("****** abs path " + files[i].getAbsolutePath());
                    if(files[i].isDirectory()){
                        if(copyDir(files[i].getAbsolutePath(), obbworkpath) < 0){
                            setObbState(-11);
                            removeObbFile();
                            return retVal;
                        }
                    }
                    else{
                        if(copyFile(files[i].getAbsolutePath(), obbworkpath + "/" + files[i].getName()) < 0){
                            setObbState(-11);
                            removeObbFile();
                            return retVal;
                        }
            
                    }
                }
                // Success: the unpacked directory takes the place of the OBB, which is then
                // unmounted and deleted.
                setObbDirName(obbworkpath);
                setObbState(4);
                removeObbFile();
            } else {
                // The OBB was reported mounted, but no mount path was found; it is still removed.
                setObbState(-14);
                removeObbFile();
            }
            return retVal;
        }
    
        // 処理中に呼び出される
        @Override
        protected void onProgressUpdate(Void ... progress) {
                } 
    
        // 処理が終わった後に呼び出される
        @Override
        protected void onPostExecute(Boolean result){
            
                }
    }
    
    private void debugGetPixelFormat() {
        WindowManager wm = getWindowManager();
        Display dp = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        dp.getMetrics(metrics);
        addLog("pixelFormat: " + String.valueOf(dp.getPixelFormat()));
    }
    /**
     * Builds newline-separated key#value lines: vendor, name (the product), model, os as Android
     * <release> API<level>, and arc with both ABI strings. For example, an API 28 device gives a
     * line ending in API28. Returns an empty string if formatting throws.
     */
    public static String getSystemInfoString() {
	    String res = "";
        try {
		    res = String.format("vendor#%s\nname#%s\nmodel#%s\nos#Android %s API%d\narc#%s %s\n", Build.MANUFACTURER, Build.PRODUCT, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.CPU_ABI, Build.CPU_ABI2);
        } catch(Exception e) {
        }
        return res;
    }
    /**
     * true keeps the GL view running through onPause and onResume by skipping view.onPause and
     * view.onResume.
     */
    public static void setMultiwindowDiactiveRun(boolean b){
        multiwindowenablerun_ = b;
        addLog("***setMultiwindowDiactiveRun " + b);
    }

    
    /**
     * Registered only between onResume and onPause through setRingerReceiver; it ignores other
     * actions and re-reads the ringer mode on each change.
     */
    public class EventReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                addLog("*** onReceive()");
                updateMannerMode(); 
            }
        }
    }

    /**
     * Created and registered for two actions in onCreate and unregistered in onDestroy, so it
     * keeps listening while the activity is paused.
     */
    private HeadSetPlugReceiver headSetPlugReceiver;

    /**
     * Detects ACTION_HEADSET_PLUG and ACTION_AUDIO_BECOMING_NOISY event
     */
    private class HeadSetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // ACTION_HEADSET_PLUG is a sticky broadcast, so registering in onCreate normally
            // delivers the current plug state at once.
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // state: 0 = unplugged, greater than 0 = plugged
                int state = intent.getIntExtra("state", -1);
                // A missing state extra gives -1, which leaves the flag unchanged.
                if (state == 0) {
                    isHeadSetPlug_ = false;
                    addLog("*** [ACTION_HEADSET_PLUG] isHeadSetPlug_=false");
                    
                } else if (state > 0) {
                    isHeadSetPlug_ = true;
                    addLog("*** [ACTION_HEADSET_PLUG] isHeadSetPlug_=true");
               }
                
            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Audio becoming noisy means output is leaving the headset, so it counts as
                // unplugged even without a plug event.
                isHeadSetPlug_ = false;
                addLog("*** [ACTION_AUDIO_BECOMING_NOISY] isHeadSetPlug_=false");
            }
        }

    }

}
