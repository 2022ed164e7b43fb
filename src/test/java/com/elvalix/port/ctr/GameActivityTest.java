package com.elvalix.port.ctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The game screen as the app builds it; its launch waits for the surface's first size. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameActivityTest {
    private static final String REST = " rx=128 ry=128 l2=0 r2=0\n";

    private static String pad(Context c) throws Exception {
        return new String(Files.readAllBytes(new File(Runtime.base(c), "pad.state").toPath()),
                StandardCharsets.UTF_8);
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

    private static void back(GameActivity g) {
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The screen built, with the runtime base that the launch's Runtime.install would make. */
    private static GameActivity game() {
        Runtime.base(RuntimeEnvironment.getApplication()).mkdirs();
        GameActivity g = Robolectric.buildActivity(GameActivity.class).setup().get();
        Ui.idle();
        return g;
    }

    @Test
    public void theSurfacesFirstSizeLaunchesIntoTheIntegrityCheck() {
        GameActivity g = Robolectric.buildActivity(GameActivity.class).setup().get();
        SurfaceView surface = Ui.view(g.getWindow().getDecorView(), SurfaceView.class);
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 2400, 1080);
        Ui.until("the integrity check to end the screen", g::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("Esta cópia do app foi modificada"));
        assertFalse(Runtime.base(g).exists());
    }

    @Test
    public void touchAndGamepadDriveThePadAndAGamepadHidesTheTouchControls() throws Exception {
        GameActivity g = game();
        TouchController touch = Ui.view(g.getWindow().getDecorView(), TouchController.class);
        float w = touch.getWidth(), h = touch.getHeight(), u = Math.min(w, h) / 9f;
        float[] accelerate = {w - 2.85f * u, h - 1.15f * u};
        // A finger 1.2 radii right of the stick's centre holds it all the way right.
        float[] stick = {2.6f * u + 1.2f * 1.65f * u, h - 2.5f * u};
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        g.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, accelerate));
        g.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, accelerate, stick));
        assertEquals("buttons=cross lx=255 ly=128" + REST, pad(g));
        g.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, accelerate, stick));
        g.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, accelerate));
        assertEquals("buttons= lx=128 ly=128" + REST, pad(g));

        assertTrue(g.dispatchKeyEvent(gamepad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals("buttons=cross lx=128 ly=128" + REST, pad(g));
        assertEquals(View.GONE, touch.getVisibility());
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("buttons=cross lx=128 ly=128" + REST, pad(g));
        g.dispatchKeyEvent(gamepad(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));

        g.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[]{w / 2, h / 2}));
        assertEquals(View.VISIBLE, touch.getVisibility());
    }

    @Test
    public void backOpensTheGameTabWhosePillsActOnTheGame() throws Exception {
        GameActivity g = game();
        back(g);
        assertTrue(((CtrUi.Chip) Ui.find(g, "JOGO")).selected);
        assertEquals("buttons=options lx=128 ly=128" + REST, pad(g));
        String booted = new Settings(g).startSettings();
        Ui.tap(g, "INGLÊS");
        assertNotEquals(booted, new Settings(g).startSettings());
        Ui.idleFor(200);
        Ui.tap(g, "MENU DO PORT (L3+R3)");
        assertNull(Ui.find(g, "CONTINUAR"));
        assertEquals("buttons=l3,r3 lx=128 ly=128" + REST, pad(g));
        Ui.idleFor(200);

        // The CONFIGURAÇÕES control opens the panel as Back does.
        TouchController touch = Ui.view(g.getWindow().getDecorView(), TouchController.class);
        float u = Math.min(touch.getWidth(), touch.getHeight()) / 9f;
        float[] gear = {touch.getWidth() / 2f + 0.8f * u, 0.85f * u};
        g.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, gear));
        g.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, gear));
        Ui.idle();
        Ui.tap(g, "EDITAR CONTROLES");
        assertNotNull(Ui.find(g, "PRONTO"));
        back(g);
        assertNull(Ui.find(g, "PRONTO"));
        Ui.tap(g, "APLICAR E REINICIAR");
        assertNull(Ui.find(g, "CONTINUAR"));
        assertEquals("Reiniciando o jogo com as novas configurações…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backBeforeTheFirstLayoutStillPulsesOptions() throws Exception {
        Runtime.base(RuntimeEnvironment.getApplication()).mkdirs();
        GameActivity g = Robolectric.buildActivity(GameActivity.class).create().start().resume().get();
        back(g);
        assertEquals("buttons=options lx=128 ly=128" + REST, pad(g));
    }

    @Test
    public void pauseMutesTheGameSoundAndTheHudHidesAtOnce() throws Exception {
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity g = screen.get();
        Field audio = GameActivity.class.getDeclaredField("audio"), muted = AudioBridge.class.getDeclaredField("muted");
        audio.setAccessible(true);
        muted.setAccessible(true);
        screen.pause();
        assertTrue(muted.getBoolean(audio.get(g)));
        screen.resume();
        assertFalse(muted.getBoolean(audio.get(g)));

        PerfHud hud = Ui.view(g.getWindow().getDecorView(), PerfHud.class);
        assertNotNull(hud);
        back(g);
        Ui.tap(g, "DESEMPENHO");
        Ui.tap(g, "OCULTAR");
        assertEquals(View.GONE, hud.getVisibility());
    }

    @Test
    public void iniKeepsTheRuntimeKeysAndWritesOursForTheScreen() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Games.write(new File(Runtime.base(c), "bbport.default.ini"),
                "# port\r\nrender_res=1080\nlog_level=2\n\n".getBytes(StandardCharsets.UTF_8));
        Settings settings = new Settings(c);
        settings.put("render_res", "720");
        File ini = new File(Runtime.base(c), "bbport.ini");

        settings.writeIni(c, 2400f / 1080);
        String wide = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
        assertTrue(wide, wide.startsWith("# port\nlog_level=2\nrender_res=720\ndisplay_res=720\nphone_widescreen=1\n"));
        assertTrue(wide, wide.contains("\nshow_fps=0\n"));

        settings.writeIni(c, 1920f / 1080);
        String narrow = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
        assertEquals(wide.replace("phone_widescreen=1", "phone_widescreen=0"), narrow);
    }
}
