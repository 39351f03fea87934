/*
 * Robolectric tests for sound state in galaxyActivity: manner mode from the ringer and headset
 * state from plug and noisy broadcasts. The ringer helper sets the AudioManager ringer mode,
 * broadcasts the change, idles the main looper and returns the engine's last line. A key event
 * also refreshes manner mode, so a ringer change is picked up even without a broadcast.
 */
package jp.co.lorretor.galaxy;

import static jp.co.lorretor.galaxy.GalaxyHost.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SoundStateTest {
    private ActivityController<galaxyActivity> game;
    private galaxyActivity act;
    private AudioManager audio;

    @Before
    public void launch() {
        game = GalaxyHost.launch();
        act = game.get();
        audio = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void shutDown() {
        GalaxyHost.shutDown();
    }

    private void send(Intent intent) {
        act.sendBroadcast(intent);
        GalaxyHost.idle();
    }

    private String ringer(int mode) {
        audio.setRingerMode(mode);
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        // Returns whatever line came last; when the broadcast adds nothing, this is an older line.
        return engine().get(engine().size() - 1);
    }

    @Test
    public void theRingerSetsMannerModeWhileResumed() {
        // Silent gives manner mode 1 and normal gives 0. The static isMannerMode getter changes
        // along with the report.
        assertEquals("setMannerMode 1", ringer(AudioManager.RINGER_MODE_SILENT));
        assertTrue(galaxyActivity.isMannerMode());
        assertEquals("setMannerMode 0", ringer(AudioManager.RINGER_MODE_NORMAL));
        assertFalse(galaxyActivity.isMannerMode());

        // While paused the ringer broadcast adds no engine line, which the unchanged size proves.
        game.pause();
        int before = engine().size();
        ringer(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(before, engine().size());
        game.resume();
    }

    @Test
    public void aKeyEventRefreshesMannerMode() {
        // Vibrate also counts as manner mode. It is set here without any broadcast, so only the
        // key dispatch can report it.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(engine().contains("setMannerMode 1"));
        assertTrue(galaxyActivity.isMannerMode());
    }

    @Test
    public void theHeadsetStateFollowsPlugAndNoisyEvents() {
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(galaxyActivity.isHeadSetPlug());
        // A plug intent with no state extra leaves the state plugged.
        send(new Intent(Intent.ACTION_HEADSET_PLUG));
        assertTrue(galaxyActivity.isHeadSetPlug());
        // Becoming noisy clears the plugged state, as does a plug intent with state 0.
        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(galaxyActivity.isHeadSetPlug());
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(galaxyActivity.isHeadSetPlug());
    }
}
