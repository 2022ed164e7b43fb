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

/** What the game screen hands the game: the pad from touch and gamepad, and the game's sound. */
@RunWith(RobolectricTestRunner.class)
public class GameInputTest {
    private static final String REST = " rx=128 ry=128 l2=0 r2=0\n";

    private final Context app = RuntimeEnvironment.getApplication();
    private final File state = new File(Runtime.base(app), "pad.state");

    private String pad() throws Exception {
        return new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8);
    }

    /** A touch event with one finger per point, as the screen sends it. */
    private static MotionEvent touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = points[i][0];
            at[i].y = points[i][1];
        }
        return MotionEvent.obtain(0, 0, action, points.length, ids, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static KeyEvent gamepad(int action, int code) {
        return new KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    @Test
    public void touchControlsDriveThePad() throws Exception {
        Runtime.base(app).mkdirs();
        TouchController touch = new TouchController(app, new PadBridge(state), () -> { });
        touch.layout(0, 0, 800, 360);
        float u = 360 / 9f;
        float[] accelerate = {800 - 2.85f * u, 360 - 1.15f * u};
        // A finger 1.2 radii right of the stick's centre holds it all the way right.
        float[] stick = {2.6f * u + 1.2f * 1.65f * u, 360 - 2.5f * u};
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        touch.raw(touch(MotionEvent.ACTION_DOWN, accelerate));
        assertEquals("buttons=cross lx=128 ly=128" + REST, pad());
        touch.raw(touch(MotionEvent.ACTION_POINTER_DOWN | second, accelerate, stick));
        assertEquals("buttons=cross lx=255 ly=128" + REST, pad());
        touch.raw(touch(MotionEvent.ACTION_POINTER_UP | second, accelerate, stick));
        assertEquals("buttons=cross lx=128 ly=128" + REST, pad());
        touch.raw(touch(MotionEvent.ACTION_UP, accelerate));
        assertEquals("buttons= lx=128 ly=128" + REST, pad());

        touch.pulse("menu");
        assertEquals("buttons=l3,r3 lx=128 ly=128" + REST, pad());
        Ui.idleFor(200);
        assertEquals("buttons= lx=128 ly=128" + REST, pad());
    }

    @Test
    public void gamepadKeysAndAxesAreTakenAndOtherInputIsNot() throws Exception {
        Runtime.base(app).mkdirs();
        PadBridge bridge = new PadBridge(state);
        assertTrue(bridge.key(gamepad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals("buttons=cross lx=128 ly=128" + REST, pad());
        assertFalse(bridge.key(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        MotionEvent.PointerProperties id = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        axes.setAxisValue(MotionEvent.AXIS_X, 1f);
        axes.setAxisValue(MotionEvent.AXIS_RZ, -1f);
        axes.setAxisValue(MotionEvent.AXIS_GAS, 1f);
        axes.setAxisValue(MotionEvent.AXIS_HAT_Y, -1f);
        assertTrue(bridge.motion(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{id}, new MotionEvent.PointerCoords[]{axes},
                0, 0, 1, 1, 1, 0, InputDevice.SOURCE_JOYSTICK, 0)));
        assertEquals("buttons=cross,up lx=255 ly=128 rx=128 ry=1 l2=0 r2=255\n", pad());
        assertFalse(bridge.motion(touch(MotionEvent.ACTION_MOVE, new float[]{10, 10})));

        assertTrue(bridge.key(gamepad(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals("buttons=up lx=255 ly=128 rx=128 ry=1 l2=0 r2=255\n", pad());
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
            game.write(new byte[4098]);
        }
        long end = System.currentTimeMillis() + 10_000;
        while (played.get() < 4096 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(4096, played.get());
        audio.stop();
        end = System.currentTimeMillis() + 10_000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("CTR-audio"))
                && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("CTR-audio")));
    }
}
