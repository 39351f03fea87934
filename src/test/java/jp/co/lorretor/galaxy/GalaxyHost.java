package jp.co.lorretor.galaxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as Android does it: the downloader service can be started and bound, the
 * activity is launched from the launcher, and the engine's logcat lines can be read back.
 */
public final class GalaxyHost {
    private static ServiceController<galaxyDownloaderService> service;
    private static ActivityController<galaxyActivity> game;

    /** Makes galaxyDownloaderService available to bind, as the system would. */
    static void offerDownloaderService() {
        Application app = RuntimeEnvironment.getApplication();
        // A new service is created on each launch. Later start requests reach this same instance.
        service = Robolectric.buildService(galaxyDownloaderService.class).create();
        // Without this entry, bindService under Robolectric finds no service to bind.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, galaxyDownloaderService.class), service.get().onBind(null));
    }

    /**
     * Starts the service for the startService requests, as the system would. Robolectric lists
     * each bindService request here too, after the start request for the same service.
     */
    static void startRequestedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only a repeat of the intent just handled is dropped. A service started again after
            // some other intent still gets its second start.
            if (started.isEmpty() || !started.get(started.size() - 1).filterEquals(intent)) {
                started.add(intent);
                // The start id counts the starts so far: 1, 2 and so on.
                service.withIntent(intent).startCommand(0, started.size());
            }
        }
        // Runs what the started services posted to the main thread.
        idle();
    }

    public static ActivityController<galaxyActivity> launch() {
        offerDownloaderService();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, as a launch from the launcher would.
        game = Robolectric.buildActivity(galaxyActivity.class, main).setup();
        idle();
        // Runs after the first idle, once the activity has asked for its services.
        startRequestedServices();
        return game;
    }

    /** Destroys the game launched last, if it still runs, so that the next test starts clean. */
    public static void shutDown() {
        // Skips a game that a test has already destroyed itself.
        if (game != null && !game.get().isDestroyed()) {
            game.pause().stop().destroy();
        }
        game = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines logged under tag so far. */
    static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The engine stand-in's lines so far. */
    public static List<String> engine() {
        return logged("engine");
    }

    /** Asserts that the engine reported these lines, in this order. */
    static void assertReported(String... lines) {
        List<String> reported = engine();
        int from = 0;
        for (String line : lines) {
            // Each line is searched only after the line matched before it. So order counts, but
            // other lines may come in between.
            int at = reported.subList(from, reported.size()).indexOf(line);
            if (at < 0) {
                throw new AssertionError("engine did not report \"" + line + "\" after line " + from
                        + " of " + reported);
            }
            from += at + 1;
        }
    }

    /** Runs the main looper until the engine has reported line, for work on other threads. */
    static void await(String line) throws InterruptedException {
        // Waits at most about five seconds and returns either way, so the caller's assert reports
        // a missing line.
        for (int i = 0; i < 500 && !engine().contains(line); i++) {
            idle();
            Thread.sleep(10);
        }
        // One more idle runs anything posted while the awaited line was being logged.
        idle();
    }
}
