/*
 * Robolectric tests for galaxyActivity start-up. They cover what it reports to the engine, the
 * marker files it writes to the files directory, and the static references it leaves in
 * GuiManager, HiScoreController and PurchaseController. They also cover the lifecycle reports and
 * how a new launch clears an instance that terminated without being destroyed. The held helper
 * reads those static references reflectively.
 */
package jp.co.lorretor.galaxy;

import static jp.co.lorretor.galaxy.GalaxyHost.assertReported;
import static jp.co.lorretor.galaxy.GalaxyHost.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Environment;

import jp.co.lorretor.fzgui.GuiManager;
import jp.co.lorretor.hiscore.HiScoreController;
import jp.co.lorretor.purchase.PurchaseController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void shutDown() {
        GalaxyHost.shutDown();
    }

    /**
     * Field.get(null) works only for static fields; for an instance field it throws
     * NullPointerException.
     */
    private static Object held(Class<?> cls, String name) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void launchSetsUpTheEngineAndFollowsTheLifecycle() throws Exception {
        ActivityController<galaxyActivity> game = GalaxyHost.launch();
        galaxyActivity act = game.get();
        String files = act.getFilesDir().getPath();
        // The SD-card path is the external storage directory plus Android/data/ and the package
        // name. The setup report ends with resume once the activity is running.
        assertReported("setAppVersionString 1.19.0.1", "setSDKVersion 35",
                "setAndroidSdcardDirectory " + Environment.getExternalStorageDirectory().getPath()
                        + "/Android/data/jp.co.lorretor.galaxy/",
                "setHwInfo robolectric robolectric robolectric robolectric", "setAndroidReleaseMode 0",
                "setWorkDir " + files, "setAndroidId null", "resume");
        // Each marker file holds one line with a trailing newline, read back as UTF-8.
        assertEquals("1.19.0.1\n", new String(Files.readAllBytes(new File(files, "ver.dat").toPath()), "UTF-8"));
        assertEquals("boot\n", new String(Files.readAllBytes(new File(files, "boot.dat").toPath()), "UTF-8"));
        assertEquals("inf\n", new String(Files.readAllBytes(new File(files, "inf.dat").toPath()), "UTF-8"));
        assertSame(act, GuiManager.getActivity());
        assertSame(act, held(HiScoreController.class, "activity"));
        assertSame(act.getApplication(), held(HiScoreController.class, "application"));
        assertEquals("galaxy", held(HiScoreController.class, "appId"));
        assertSame(act, held(PurchaseController.class, "activity"));
        assertSame(act.getApplication(), held(PurchaseController.class, "application"));

        // Pause, stop and destroy in turn add suspend and then destroy after the earlier resume.
        game.pause().stop().destroy();
        assertReported("resume", "suspend", "destroy");
    }

    @Test
    public void aSecondInstanceClearsTheStateThatTheFirstLeftInTheEngine() {
        GalaxyHost.launch();
        galaxyActivity.terminateApp();
        // Terminating alone reports no destroy, so the engine keeps the first instance's state.
        assertFalse(engine().contains("destroy"));

        galaxyActivity second = GalaxyHost.launch().get();
        // Destroy comes after the second launch's version line, so the leftover state is cleared
        // while the new instance starts, and its view reads 0, not terminated.
        assertReported("terminateApp", "setAppVersionString 1.19.0.1", "destroy");
        assertEquals(0, second.view.isTerminated());
    }
}
