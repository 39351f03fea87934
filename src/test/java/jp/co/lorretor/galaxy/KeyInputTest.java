/*
 * Robolectric tests for how galaxyActivity forwards keys to the engine as "setKeyAction <action>
 * <code> <modifiers>" lines, and for the back-key exit flow. The key helper dispatches a bare
 * event with zero times and repeat count, and keyActions counts the forwarded lines. On a back
 * release the engine gets escape and a toast appears; a second release then terminates the app
 * only after a main-looper tick and within a second.
 */
package jp.co.lorretor.galaxy;

import static jp.co.lorretor.galaxy.GalaxyHost.assertReported;
import static jp.co.lorretor.galaxy.GalaxyHost.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeyInputTest {
    /**
     * The toast text expected after the first back release that opens the exit window.
     */
    private static final String AGAIN_TO_EXIT = "もう一度押すとアプリを終了します。";
    private galaxyActivity act;

    @Before
    public void launch() {
        act = GalaxyHost.launch().get();
    }

    @After
    public void shutDown() {
        GalaxyHost.shutDown();
    }

    private void key(int action, int code, int meta) {
        // The arguments are downTime, eventTime, action, code, repeat and metaState, so only
        // action, code and meta vary.
        act.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, meta));
    }

    private int keyActions() {
        int n = 0;
        for (String line : engine()) {
            if (line.startsWith("setKeyAction")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aKeyReachesTheEngineWithItsCodeAndModifiers() {
        // Down gives action 1 and KEYCODE_A gives 65. Shift (1) plus ctrl (2) gives modifiers 3.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON | KeyEvent.META_CTRL_ON);
        assertReported("setKeyAction 1 65 3");
    }

    @Test
    public void theKeyTableMapsCodesAndSkipsUnforwardedKeys() {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0);
        // Alt is 4 and meta is 8, giving 12. The up action gives 0, and F1 is sent as 290.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1, KeyEvent.META_ALT_ON | KeyEvent.META_META_ON);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_ENTER, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE, 0);
        assertReported("setKeyAction 1 32 0", "setKeyAction 0 290 12", "setKeyAction 1 335 0",
                "setKeyAction 1 256 0");
        // Volume up, ACTION_MULTIPLE and back down must add no setKeyAction line, so the count
        // stays unchanged.
        int forwarded = keyActions();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0);
        key(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        assertEquals(forwarded, keyActions());
    }

    @Test
    public void aSecondBackReleaseWithinASecondTerminates() {
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        assertReported("setKeyAction 0 256 0");
        assertEquals(AGAIN_TO_EXIT, ShadowToast.getTextOfLatestToast());
        assertFalse(engine().contains("terminateApp"));
        // This tick opens the window; without it the second release is ignored, as
        // aSecondReleaseBeforeTheFirstTickDoesNothing shows.
        GalaxyHost.idle();

        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        assertReported("setKeyAction 0 256 0", "setKeyAction 0 256 0", "terminateApp");
        assertEquals(1, act.view.isTerminated());
    }

    @Test
    public void theBackWindowClosesAfterASecond() {
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        // Idling 1100 ms lets the one-second window lapse, so the next release starts over with a
        // new toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ShadowToast.reset();
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        assertEquals(AGAIN_TO_EXIT, ShadowToast.getTextOfLatestToast());
        assertFalse(engine().contains("terminateApp"));
    }

    @Test
    public void aSecondReleaseBeforeTheFirstTickDoesNothing() {
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        ShadowToast.reset();
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(engine().contains("terminateApp"));
        // The ignored release still reaches the engine as escape; it just neither shows a toast
        // nor terminates.
        assertTrue(engine().contains("setKeyAction 0 256 0"));
    }
}
