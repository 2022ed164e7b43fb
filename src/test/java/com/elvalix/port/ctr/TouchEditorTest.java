/*
 * Tests the touch layout editor reached from the CONTROLES tab. Drags go to the TouchController's
 * parent, so both the controls layer and the HUD plate see them. Sizes are measured in units of
 * min(width, height)/9 for controls and /40 for the plate. The saved values are read back from
 * Settings: a control's layout is {dx, dy, scale} in control units, and the plate's position is
 * stored as fractions of the view's width and height.
 */
package com.elvalix.port.ctr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** CONTROLES → EDITAR POSIÇÃO E TAMANHO on the home screen: controls and HUD plate edited. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class TouchEditorTest {

    private static TouchController openEditor(MainActivity a) {
        Ui.tap(a, "CONTROLES");
        Ui.tap(a, "EDITAR POSIÇÃO E TAMANHO");
        // The editor opens with an animation, so the looper runs 600 ms before the controller is
        // measured and looked up.
        Ui.idleFor(600);
        return Ui.view(a.getWindow().getDecorView(), TouchController.class);
    }

    /** One finger pressed at (x, y), moved by (dx, dy) and lifted, sent where the editor's layers meet. */
    private static void drag(ViewGroup layers, float x, float y, float dx, float dy) {
        // All three events share one down time and are 10 ms apart, like a single quick stroke.
        long t = SystemClock.uptimeMillis();
        for (MotionEvent e : new MotionEvent[]{
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0),
                MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0),
                MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0)})
            layers.dispatchTouchEvent(e);
        Ui.idle();
    }

    @Test
    public void dragResizeFadeRestoreAndDone() {
        MainActivity a = Ui.start();
        Settings settings = new Settings(a);
        TouchController touch = openEditor(a);
        ViewGroup layers = (ViewGroup) touch.getParent();
        // The control unit. For example, a 1280 × 720 view gives u = 80.
        float w = touch.getWidth(), h = touch.getHeight(), u = Math.min(w, h) / 9f;

        // ACELERAR (X) sits at (w - 2.85u, h - 1.15u): moved one unit left and up, then grown.
        drag(layers, w - 2.85f * u, h - 1.15f * u, -u, -u);
        Ui.tap(a, "TAMANHO +");
        Ui.tap(a, "OPACIDADE −");
        // The drag of (-u, -u) is stored as (-1, -1) units. TAMANHO + adds 0.1 to the dragged
        // control's scale, and OPACIDADE − takes 10 off the default 85.
        assertArrayEquals(new float[]{-1f, -1f, 1.1f}, settings.layout("cross"), 0.01f);
        assertEquals(75, settings.touchOpacity());

        // The HUD plate starts 1.2 HUD units from the top left corner; it takes its place when
        // drawn, as the phone draws every frame.
        layers.draw(new Canvas(Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888)));
        float hu = Math.min(w, h) / 40f;
        // The press at 2hu lands inside the plate, which sits at 1.2hu. For example, with hu = 18
        // in a 1280 × 720 view, the new x is (21.6 + 30)/1280 ≈ 0.040.
        drag(layers, 2 * hu, 2 * hu, 30, 20);
        // After the plate was dragged, TAMANHO + resizes the plate to 1.1 and leaves the cross at
        // its 1.1.
        Ui.tap(a, "TAMANHO +");
        assertEquals(1.1f, settings.perfScale(), 0.001f);
        assertArrayEquals(new float[]{(1.2f * hu + 30) / w, (1.2f * hu + 20) / h}, settings.perfPos(), 0.01f);
        assertArrayEquals(new float[]{-1f, -1f, 1.1f}, settings.layout("cross"), 0.01f);

        // RESTAURAR resets the controls, the opacity and the plate together. The plate comes back
        // to position (-1, -1) and scale 1.
        Ui.tap(a, "RESTAURAR");
        assertArrayEquals(new float[]{0f, 0f, 1f}, settings.layout("cross"), 0f);
        assertEquals(85, settings.touchOpacity());
        assertArrayEquals(new float[]{-1f, -1f}, settings.perfPos(), 0f);
        assertEquals(1f, settings.perfScale(), 0f);

        // PRONTO closes the editor and returns to the CONTROLES tab.
        Ui.tap(a, "PRONTO");
        assertNull(Ui.find(a, "PRONTO"));
        assertTrue(((CtrUi.Chip) Ui.find(a, "CONTROLES")).selected);
        assertNotNull(Ui.find(a, "EDITAR POSIÇÃO E TAMANHO"));
    }

    @Test
    public void backLeavesTheEditorForTheControlsTab() {
        MainActivity a = Ui.start();
        TouchController touch = openEditor(a);
        float w = touch.getWidth(), h = touch.getHeight(), u = Math.min(w, h) / 9f;
        // Moves ACELERAR up by one unit only.
        drag((ViewGroup) touch.getParent(), w - 2.85f * u, h - 1.15f * u, 0, -u);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Ui.idle();
        assertNull(Ui.view(a.getWindow().getDecorView(), TouchController.class));
        assertNotNull(Ui.find(a, "EDITAR POSIÇÃO E TAMANHO"));
        // Back leaves the editor and keeps the drag, stored as {0, -1, 1}.
        assertArrayEquals(new float[]{0f, -1f, 1f}, new Settings(a).layout("cross"), 0.01f);
    }
}
