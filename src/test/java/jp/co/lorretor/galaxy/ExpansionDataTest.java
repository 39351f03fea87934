/*
 * Drives galaxyActivity's expansion-data start-up and reads back the setObbState, setObbDirName
 * and setObbProgress lines it reports to the engine. Each test first lays out the files the launch
 * looks for (an unpacked folder on external storage, an earlier unpack under files/obb, or a
 * packed obb in the downloader's save folder) and then launches. The tests expect state 1 when a
 * folder is used, 2 when the downloader starts, 3 then 4 around mounting a packed obb, and
 * negative codes for errors. GalaxyHost.shutDown after each test keeps one activity from running
 * into the next.
 */
package jp.co.lorretor.galaxy;

import static jp.co.lorretor.galaxy.GalaxyHost.assertReported;
import static jp.co.lorretor.galaxy.GalaxyHost.await;
import static jp.co.lorretor.galaxy.GalaxyHost.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDataTest {
    /**
     * A folder holding this file counts as an earlier unpack, and writeObb puts it in every
     * archive so that an unpack leaves it behind.
     */
    private static final String MARKER = "check1901330136.txt";

    @After
    public void shutDown() {
        GalaxyHost.shutDown();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The packed obb where the downloader saves it. */
    private static File savedObb() {
        // The downloader library's save folder; mkdirs because a fresh test environment may not
        // have it.
        File dir = new File(Helpers.getSaveFilePath(app()));
        dir.mkdirs();
        // aDownloadedObbIsMountedAtOnce relies on the launch finding a file of exactly this name
        // here.
        return new File(dir, "main.1901330136.jp.co.lorretor.galaxy.obb");
    }

    /** An obb archive holding the marker, a file, and a folder with a file in it. */
    private static File writeObb(File obb) throws IOException {
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // The entries cover the marker, a top-level file and a nested path, so an unpack must
            // also create the stage folder.
            String[][] entries = {{MARKER, "ok"}, {"pack.bin", "data"}, {"stage/map.bin", "map"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        return obb;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void anUnpackedFolderOnExternalStorageIsUsedAsItIs() {
        // Created before launch so that the start-up finds it.
        File unpacked = new File(Environment.getExternalStorageDirectory(), "Android/data/jp.co.lorretor.galaxy/obb/");
        unpacked.mkdirs();
        GalaxyHost.launch();
        assertReported("setObbDirName " + unpacked.getPath() + "/", "setObbState 1");
        // Found data means the downloader is not started, which would report state 2.
        assertFalse(engine().contains("setObbState 2"));
    }

    @Test
    public void anEarlierUnpackIsUsedAndThePackedFileRemoved() throws IOException {
        File obbDir = new File(app().getFilesDir(), "obb");
        obbDir.mkdirs();
        // An empty marker is enough for the folder to count as an earlier unpack.
        new File(obbDir, MARKER).createNewFile();
        File packed = writeObb(savedObb());
        GalaxyHost.launch();
        assertReported("setObbDirName " + obbDir.getPath() + "/", "setObbState 1");
        // Once an earlier unpack is used, the packed copy is deleted.
        assertFalse(packed.exists());
    }

    @Test
    public void withoutDataTheDownloaderStartsAndItsRefusedLicenceIsReported() {
        GalaxyHost.launch();
        // With no data anywhere the downloader starts; its licence check is refused here, logged
        // as STATE_FAILED_UNLICENSED and reported as -6.
        assertReported("setObbState 2", "addLog ****** STATE_FAILED_UNLICENSED\n", "setObbState -6");
    }

    @Test
    public void aDownloadedObbIsMountedAtOnce() throws Exception {
        writeObb(savedObb());
        GalaxyHost.launch();
        // Mounting finishes off the main thread, so await runs the looper until state 4 arrives
        // before the order is checked.
        await("setObbState 4");
        assertFalse(engine().contains("setObbState 2"));
        assertReported("setObbState 3", "setObbState 4");
    }

    @Test
    public void mountObbDirectUnpacksTheObbAndALaterLaunchFindsIt() throws Exception {
        GalaxyHost.launch();
        File given = writeObb(new File(app().getCacheDir(), "given.obb"));
        // Any obb path is accepted, not only the downloader's; its contents are copied out into
        // files/obb.
        galaxyActivity.mountObbDirect(given.getPath());
        await("setObbState 4");
        File obbDir = new File(app().getFilesDir(), "obb");
        assertReported("setObbState 3", "setObbDirName " + obbDir.getPath() + "/", "setObbState 4");
        assertEquals("ok", read(new File(obbDir, MARKER)));
        assertEquals("data", read(new File(obbDir, "pack.bin")));
        assertEquals("map", read(new File(obbDir, "stage/map.bin")));
        // Runs main-thread work still queued before the deletions are checked.
        GalaxyHost.idle();
        assertFalse(given.exists());
        assertFalse(savedObb().exists());

        // A second launch in the same test; the log is not cleared, so the leading setObbState 4
        // anchors the search after the first launch, and the marker now in files/obb makes it an
        // earlier unpack reported as 1.
        GalaxyHost.shutDown();
        GalaxyHost.launch();
        assertReported("setObbState 4", "setObbDirName " + obbDir.getPath() + "/", "setObbState 1");
    }

    @Test
    public void obbErrorsReachTheEngine() throws Exception {
        galaxyActivity act = GalaxyHost.launch().get();
        // A missing file fails at once with false and state -1.
        assertFalse(act.mountExpansionFile(act, "/no/such.obb"));
        assertReported("setObbState -1");

        File notAnArchive = new File(app().getCacheDir(), "plain.obb");
        Files.write(notAnArchive.toPath(), "plain".getBytes("UTF-8"));
        // A file that is not a zip archive reports -2.
        galaxyActivity.mountObbDirect(notAnArchive.getPath());
        GalaxyHost.idle();
        assertReported("setObbState -2");

        // AsyncCopy is run directly on a path that mountObbDirect never handled, which reports
        // -14.
        galaxyActivity.AsyncCopy unmounted = act.new AsyncCopy();
        unmounted.path = "/never/mounted.obb";
        unmounted.execute();
        await("setObbState -14");
        assertReported("setObbState -14");

        // files/obb is a file, so nothing can be copied into it
        new File(app().getFilesDir(), "obb").createNewFile();
        // Mounting starts (3) but the copy fails with -11, and no 4 follows.
        galaxyActivity.mountObbDirect(writeObb(new File(app().getCacheDir(), "given.obb")).getPath());
        await("setObbState -11");
        assertReported("setObbState 3", "setObbState -11");
        assertFalse(engine().contains("setObbState 4"));
        assertFalse(savedObb().exists());
    }

    @Test
    public void downloaderCallbacksReachTheEngine() {
        galaxyActivity act = GalaxyHost.launch().get();
        // Each pair is a downloader state and the setObbState code the engine gets; 999 matches no
        // known state and falls to -13.
        int[][] codes = {
            {IDownloaderClient.STATE_FAILED_FETCHING_URL, -5}, {IDownloaderClient.STATE_FAILED_UNLICENSED, -6},
            {IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION, -7},
            {IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, -8},
            {IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE, -9}, {IDownloaderClient.STATE_FAILED, -4},
            {IDownloaderClient.STATE_FAILED_CANCELED, -3}, {999, -13},
            // completed: the mount finds no downloaded file
            {IDownloaderClient.STATE_COMPLETED, -1},
        };
        for (int[] code : codes) {
            act.onDownloadStateChanged(code[0]);
            assertEquals("state " + code[0], "setObbState " + code[1], engine().get(engine().size() - 1));
        }
        // These states are only logged, with no setObbState line.
        int[] silent = {IDownloaderClient.STATE_DOWNLOADING, IDownloaderClient.STATE_CONNECTING,
            IDownloaderClient.STATE_FETCHING_URL, IDownloaderClient.STATE_PAUSED_ROAMING,
            IDownloaderClient.STATE_PAUSED_BY_REQUEST, IDownloaderClient.STATE_IDLE};
        int before = engine().size();
        for (int state : silent) {
            act.onDownloadStateChanged(state);
        }
        // Every line after before must be an addLog, so a setObbState from these states fails the
        // test.
        for (String line : engine().subList(before, engine().size())) {
            assertTrue(line, line.startsWith("addLog"));
        }

        DownloadProgressInfo progress = new DownloadProgressInfo();
        // Reported as overall progress then total: 1500 and 3000 give "setObbProgress 1500 3000".
        progress.mOverallProgress = 1500;
        progress.mOverallTotal = 3000;
        act.onDownloadProgress(progress);
        assertReported("setObbProgress 1500 3000");
    }
}
