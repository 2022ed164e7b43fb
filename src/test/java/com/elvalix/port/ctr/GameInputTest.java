/*
 * Checks the two bridges the game screen uses. PadBridge turns a gamepad key and joystick axes
 * into one text line in pad.state and refuses touchscreen motion. AudioBridge reads the game's
 * sound from a named pipe and hands it to an AudioTrack, and stops its "CTR-audio" thread on
 * stop(). Each test makes Runtime.base first, because both bridges write or read files inside that
 * folder.
 */
package com.elvalix.port.ctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** What the game screen hands the game: a gamepad's axes on the pad, and the game's sound. */
@RunWith(RobolectricTestRunner.class)
public class GameInputTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The file PadBridge writes. pad() reads it back whole as UTF-8, so each assert sees the
     * latest line and nothing else.
     */
    private final File state = new File(Runtime.base(app), "pad.state");

    private String pad() throws Exception {
        return new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void gamepadAxesTriggersAndHatAreTakenAndTouchMotionIsNot() throws Exception {
        // The folder must exist before the bridge writes pad.state into it.
        Runtime.base(app).mkdirs();
        PadBridge bridge = new PadBridge(state);
        assertTrue(bridge.key(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A,
                0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD)));

        MotionEvent.PointerProperties id = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        axes.setAxisValue(MotionEvent.AXIS_X, 1f);
        axes.setAxisValue(MotionEvent.AXIS_RZ, -1f);
        axes.setAxisValue(MotionEvent.AXIS_GAS, 1f);
        axes.setAxisValue(MotionEvent.AXIS_HAT_Y, -1f);
        assertTrue(bridge.motion(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{id}, new MotionEvent.PointerCoords[]{axes},
                0, 0, 1, 1, 1, 0, InputDevice.SOURCE_JOYSTICK, 0)));
        // Stick axes map -1..1 onto 1..255, and an axis left unset reads 128: AXIS_X 1 gives
        // lx=255, AXIS_RZ -1 gives ry=1. The unset brake gives l2=0, gas 1 gives r2=255, and hat Y
        // -1 adds "up" after the A key's "cross".
        assertEquals("buttons=cross,up lx=255 ly=128 rx=128 ry=1 l2=0 r2=255\n", pad());
        MotionEvent finger = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0);
        finger.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // The bridge refuses a touchscreen source, so finger moves still reach the screen's own
        // views.
        assertFalse(bridge.motion(finger));
    }

    @Test
    public void gameSoundFromTheFifoReachesTheTrack() throws Exception {
        File fifo = new File(Runtime.base(app), "audio.fifo");
        Runtime.base(app).mkdirs();
        // The phone's Os.mkfifo makes it; Robolectric's does not, so the host's mkfifo does.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        AudioBridge audio = new AudioBridge(fifo);
        audio.start();
        try (FileOutputStream game = new FileOutputStream(fifo)) {
            // Closing the writer ends the pipe's stream. Only 4096 of the 4098 bytes are expected
            // at the track, so the 2 trailing bytes are not played.
            game.write(new byte[4098]);
        }
        long end = System.currentTimeMillis() + 10_000;
        while (played.get() < 4096 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(4096, played.get());
        // After stop() the thread named "CTR-audio" has to end within 10 s, or the final assert
        // fails.
        audio.stop();
        end = System.currentTimeMillis() + 10_000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("CTR-audio"))
                && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("CTR-audio")));
    }
}
