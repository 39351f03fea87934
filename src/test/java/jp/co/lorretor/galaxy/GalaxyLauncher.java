package jp.co.lorretor.galaxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

/**
 * The start: launches galaxyActivity as Android would, lets it run, then pauses, stops and
 * destroys it, with logcat (the engine's lines among it) on standard output. It is no test:
 * run it with mvn -q test -Dtest=GalaxyLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class GalaxyLauncher {
    @Test
    public void run() {
        // Sends every log line, the engine's included, to standard output as well as keeping it.
        ShadowLog.stream = System.out;
        ActivityController<galaxyActivity> game = GalaxyHost.launch();
        File files = game.get().getFilesDir();
        System.out.println("files folder " + files + ": " + Arrays.toString(files.list()));
        game.pause().stop().destroy();
        // Lets work posted during destroy run before the runner ends.
        GalaxyHost.idle();
    }
}
