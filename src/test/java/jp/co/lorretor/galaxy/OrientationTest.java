/*
 * Robolectric tests for orientation. They check the setDeviceOrientation value sent to the engine
 * on a configuration change, and the requested orientation that setResolutionMode and
 * setResolutionLock choose from the display's rotation and size. All helpers share one shadow
 * display, and the resolution mode set by one call stays in force for later calls in the same
 * test.
 */
package jp.co.lorretor.galaxy;

import static jp.co.lorretor.galaxy.GalaxyHost.engine;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {
    private ActivityController<galaxyActivity> game;
    private galaxyActivity act;
    private ShadowDisplay display;

    @Before
    public void launch() {
        game = GalaxyHost.launch();
        act = game.get();
        display = shadowOf(act.getWindowManager().getDefaultDisplay());
    }

    @After
    public void shutDown() {
        GalaxyHost.shutDown();
    }

    /** Turns the device and returns the orientation that the engine then hears. */
    private String turn(int orientation, int rotation) {
        // The rotation is set before the configuration change, so the activity reads the new
        // rotation when it reports. The last engine line is the report.
        display.setRotation(rotation);
        Configuration config = new Configuration(act.getResources().getConfiguration());
        config.orientation = orientation;
        game.configurationChange(config);
        return engine().get(engine().size() - 1);
    }

    @Test
    public void aTurnSendsTheDeviceOrientation() {
        // Rotation 90 maps to 2. With the next test, rotation 0 gives 0, 180 gives 1 and 270 gives
        // 3.
        assertEquals("setDeviceOrientation 2", turn(Configuration.ORIENTATION_LANDSCAPE, Surface.ROTATION_90));
    }

    @Test
    public void eachRotationGivesItsOrientation() {
        assertEquals("setDeviceOrientation 0", turn(Configuration.ORIENTATION_PORTRAIT, Surface.ROTATION_0));
        assertEquals("setDeviceOrientation 1", turn(Configuration.ORIENTATION_PORTRAIT, Surface.ROTATION_180));
        assertEquals("setDeviceOrientation 3", turn(Configuration.ORIENTATION_LANDSCAPE, Surface.ROTATION_270));
    }

    /**
     * Applies a resolution mode with the display at the given rotation and returns the orientation
     * the activity then requests.
     */
    private int mode(int rotation, int mode) {
        display.setRotation(rotation);
        galaxyActivity.setResolutionMode(mode);
        return act.getRequestedOrientation();
    }

    /**
     * Width and height decide whether the display shows landscape (800x480) or portrait (480x800)
     * before the lock is applied.
     */
    private int lock(int width, int height, int rotation, int lock) {
        display.setWidth(width);
        display.setHeight(height);
        display.setRotation(rotation);
        galaxyActivity.setResolutionLock(lock);
        return act.getRequestedOrientation();
    }

    @Test
    public void resolutionModesKeepAReversedView() {
        // Mode 1 is landscape and mode 2 is portrait. A rotation that shows the view reversed (270
        // or 180) keeps the reverse orientation, rotation 0 gives the plain one, and mode 0 gives
        // sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, mode(Surface.ROTATION_270, 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mode(Surface.ROTATION_0, 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, mode(Surface.ROTATION_180, 2));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mode(Surface.ROTATION_0, 2));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mode(Surface.ROTATION_0, 0));
    }

    @Test
    public void theLockHoldsTheShownOrientationOnlyInMode0() {
        // With lock 1 the shown orientation is held. For example, 480x800 at rotation 90 gives
        // reverse portrait and at 270 gives portrait, while lock 0 falls back to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lock(800, 480, Surface.ROTATION_90, 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, lock(480, 800, Surface.ROTATION_90, 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lock(480, 800, Surface.ROTATION_270, 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, lock(800, 480, Surface.ROTATION_180, 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lock(480, 800, Surface.ROTATION_0, 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, lock(480, 800, Surface.ROTATION_0, 0));

        // After mode 2, the same landscape display at rotation 90 locks to portrait rather than
        // landscape, so the lock follows the display only in mode 0.
        mode(Surface.ROTATION_0, 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lock(800, 480, Surface.ROTATION_90, 1));
    }
}
