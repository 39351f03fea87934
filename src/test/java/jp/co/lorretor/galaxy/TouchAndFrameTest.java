/*
 * Robolectric tests for GLES2View. Touch events reach the engine as "setTouchPoint <action> <id>
 * <x> <y> <time>" lines, framed by a start line with id -1 and a finish line with id -2. The
 * renderer callbacks forward surface events and run one capped frame. The touch helper returns
 * only the lines that a single event adds.
 */
package jp.co.lorretor.galaxy;

import static jp.co.lorretor.galaxy.GalaxyHost.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchAndFrameTest {
    private galaxyActivity act;
    private GLES2View view;

    @Before
    public void launch() {
        act = GalaxyHost.launch().get();
        view = act.view;
    }

    @After
    public void shutDown() {
        GalaxyHost.shutDown();
    }

    /** The engine's lines for one touch event with pointers at (10,20) and (30,40). */
    private List<String> touch(int action, int pointers) {
        // Pointer i gets id i at (10+20i, 20+20i), so two pointers sit at (10,20) and (30,40). The
        // event time of 500 ends every line.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 20 + 20 * i;
        }
        MotionEvent e = MotionEvent.obtain(0, 500, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        int before = engine().size();
        // The view must consume every event, hover included.
        assertTrue(view.onTouchEvent(e));
        return engine().subList(before, engine().size());
    }

    @Test
    public void aTouchReachesTheEngineBetweenStartAndFinish() {
        // A down on one pointer gives action 1. The finish line carries the last pointer's action
        // code.
        assertEquals(Arrays.asList("setTouchPoint 0 -1 0 0 500", "setTouchPoint 1 0 10 20 500",
                "setTouchPoint 1 -2 0 0 500"), touch(MotionEvent.ACTION_DOWN, 1));
    }

    @Test
    public void eachActionGivesItsIds() {
        // Shifting 1 into the pointer-index bits makes the pointer-down belong to pointer 1.
        // Pointer 1 gets down (1) and pointer 0 gets move (3).
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        assertEquals(Arrays.asList("setTouchPoint 0 -1 0 0 500", "setTouchPoint 3 0 10 20 500",
                "setTouchPoint 1 1 30 40 500", "setTouchPoint 1 -2 0 0 500"),
                touch(MotionEvent.ACTION_POINTER_DOWN | second, 2));
        // With index 0, pointer 0 gets up (2) and pointer 1 gets move (3).
        assertEquals(Arrays.asList("setTouchPoint 0 -1 0 0 500", "setTouchPoint 2 0 10 20 500",
                "setTouchPoint 3 1 30 40 500", "setTouchPoint 3 -2 0 0 500"),
                touch(MotionEvent.ACTION_POINTER_UP, 2));
        // Index 1 is the single pointer's line: move is 3, up is 2 and cancel is 4.
        assertEquals("setTouchPoint 3 0 10 20 500", touch(MotionEvent.ACTION_MOVE, 1).get(1));
        assertEquals("setTouchPoint 2 0 10 20 500", touch(MotionEvent.ACTION_UP, 1).get(1));
        assertEquals("setTouchPoint 4 0 10 20 500", touch(MotionEvent.ACTION_CANCEL, 1).get(1));
        // A hover move adds no pointer line, only start and finish with action 0.
        assertEquals(Arrays.asList("setTouchPoint 0 -1 0 0 500", "setTouchPoint 0 -2 0 0 500"),
                touch(MotionEvent.ACTION_HOVER_MOVE, 1));
    }

    @Test
    public void theRendererForwardsSurfaceAndFramesAtTheCap() {
        // The static activity is cleared first, so the assertSame at the end shows that one of the
        // renderer calls sets it back to act.
        galaxyActivity.activity = null;
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 800, 480);
        int before = engine().size();
        long start = System.nanoTime();
        view.onDrawFrame(null);
        long millis = (System.nanoTime() - start) / 1000000;
        assertTrue(engine().containsAll(Arrays.asList("onSurfaceCreatedNdk", "onSurfaceChangedNdk 800 480")));
        // The orientation report must come directly after the surface-changed line.
        assertTrue(engine().get(engine().indexOf("onSurfaceChangedNdk 800 480") + 1).startsWith("setDeviceOrientation "));
        // One frame makes exactly these four engine calls in this order.
        assertEquals(Arrays.asList("isLowPowerMode", "isHighPowerMode", "onDrawFrameNdk", "isTerminated"),
                engine().subList(before, engine().size()));
        assertSame(act, galaxyActivity.activity);
        // the high power mode caps frames at 60 a second: a fast frame sleeps out its 16 ms
        assertTrue("frame took " + millis + " ms", millis >= 10);
    }
}
