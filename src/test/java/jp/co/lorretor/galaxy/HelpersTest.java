/*
 * Robolectric tests for the static helpers of galaxyActivity, each checked by its effect on the
 * Android side: started intents, window flags, the task, the clipboard, log lines under the tag
 * Adjust, the language index and device facts. The launch method gives every test a fresh activity
 * from GalaxyHost.launch, and GalaxyHost.shutDown tears it down afterwards. Most checks follow an
 * idle() call, so any work a helper posts to the main looper has run before the assertion reads
 * the result.
 */
package jp.co.lorretor.galaxy;

import static jp.co.lorretor.galaxy.GalaxyHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Kept alongside the activity so a test can drive the lifecycle itself, as the multi-window
     * test does with pause.
     */
    private ActivityController<galaxyActivity> game;
    private galaxyActivity act;

    @Before
    public void launch() {
        game = GalaxyHost.launch();
        act = game.get();
    }

    @After
    public void shutDown() {
        GalaxyHost.shutDown();
    }

    @Test
    public void browserHelpersOpenTheUrl() {
        galaxyActivity.openWebUrl("http://127.0.0.1/a");
        idle();
        // The first URL is looked for among the activities that the activity itself started.
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/a"), view.getData());

        // No idle() comes before this check, so openWebBrowser starts its intent within the call.
        // It is found on the application, and starting from a non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK, which the next lines assert.
        galaxyActivity.openWebBrowser("http://127.0.0.1/b");
        view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("http://127.0.0.1/b"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void windowHelpersSetSleepBackgroundAndFullScreen() {
        // false asks the window to stay awake, so KEEP_SCREEN_ON is set, and true clears it again.
        galaxyActivity.setEnableSleep(false);
        idle();
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        galaxyActivity.setEnableSleep(true);
        idle();
        assertFalse((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        galaxyActivity.setBackGround();
        idle();
        assertTrue(shadowOf(act).isTaskMovedToBack());

        // The three immersive bits are checked as a mask, so other visibility bits may also be set
        // without failing the test.
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(immersive, act.getWindow().getDecorView().getSystemUiVisibility() & immersive);
    }

    @Test
    public void theMultiWindowFlagKeepsTheViewRunningOnPause() {
        // The flag is set through a static helper, so the finally block puts it back to false and
        // later tests start from the default.
        galaxyActivity.setMultiwindowDiactiveRun(true);
        try {
            game.pause();
            // With the flag on, pausing still reports suspend to the engine but skips the view's
            // own onPause log line.
            assertTrue(GalaxyHost.engine().contains("suspend"));
            assertFalse(GalaxyHost.engine().contains("addLog *** view.onPause()"));
        } finally {
            galaxyActivity.setMultiwindowDiactiveRun(false);
        }
    }

    @Test
    public void theClipboardGetsTheString() {
        galaxyActivity.setClipboardString("copied");
        idle();
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void analyticsTrackEventsOnlyInTestMode() {
        // Mode 0 returns 0 and logs nothing. After mode 1, a revenue of 100 shows as "100.0 JPY"
        // because the revenue is held as a double, while -1 gives a line with no revenue part.
        galaxyActivity.adjustInit("apptoken", 0);
        assertEquals(0, galaxyActivity.adjustTrackEvent("silent", 100));
        idle();
        assertTrue(GalaxyHost.logged("Adjust").isEmpty());

        galaxyActivity.adjustInit("apptoken", 1);
        galaxyActivity.adjustTrackEvent("buy", 100);
        galaxyActivity.adjustTrackEvent("open", -1);
        idle();
        List<String> expected = new ArrayList<>();
        expected.add("trackEvent buy revenue 100.0 JPY");
        expected.add("trackEvent open");
        assertEquals(expected, GalaxyHost.logged("Adjust"));
    }

    /**
     * Swaps the JVM default locale only for the call, and restores it in finally so other tests
     * keep the original default.
     */
    private static int language(String tag) {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag(tag));
        try {
            return galaxyActivity.getCurrentLanguage();
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void theLanguageIndexFollowsTheLocale() {
        // Worked pairs: ja and the unlisted pt-BR both give 0, en-US and en-PH give 1 and en-GB
        // gives 2. Both Traditional Chinese tags give 8, both Simplified tags give 9, and ru-RU
        // gives 10.
        String[] tags = {"ja-JP", "en-US", "en-PH", "en-GB", "fr-FR", "it-IT", "de-DE", "es-ES", "ko-KR",
            "zh-Hant-TW", "zh-Hans-CN", "zh-CN", "zh-TW", "ru-RU", "pt-BR"};
        int[] indexes = {0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 8, 10, 0};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], indexes[i], language(tags[i]));
        }
    }

    @Test
    public void deviceFactsComeFromTheSystem() {
        String dir = act.getFilesDir().getPath();
        // The arguments are block count 100, free blocks 20 and available blocks 10. The
        // free-block helper must return 10, the available count, not 20.
        ShadowStatFs.registerStats(dir, 100, 20, 10);
        assertEquals(ShadowStatFs.BLOCK_SIZE, galaxyActivity.getStorageBlockSize(dir));
        assertEquals(10, galaxyActivity.getStorageFreeBlock(dir));

        ShadowBuild.setModel("SC-04E");
        // Each fact in the info string ends with a newline, which is why the checks include "\n".
        String info = galaxyActivity.getSystemInfoString();
        assertTrue(info, info.contains("model#SC-04E\n"));
        assertTrue(info, info.contains(" API" + Build.VERSION.SDK_INT + "\n"));
        // Equals needs the whole model name. StartWith fails for a prefix longer than the model
        // and for a different prefix.
        assertTrue(galaxyUtil.isModelNameEquals("SC-04E"));
        assertFalse(galaxyUtil.isModelNameEquals("SC-04"));
        assertTrue(galaxyUtil.isModelNameStartWith("SC-"));
        assertFalse(galaxyUtil.isModelNameStartWith("SC-04E-LONGER"));
        assertFalse(galaxyUtil.isModelNameStartWith("SO-"));
    }
}
