/*
 * Draws a steering stick and buttons over the game and turns multi-finger touches into pad state.
 * In normal mode, raw() tracks each pointer id across events and hands it to fingerDown,
 * fingerMove or fingerUp. Those update stickPointer, the knob position and the held map. publish()
 * then sends the pressed names and the stick axes to PadBridge, and onDraw reads the same state.
 * In edit mode, editTouch drags or pinches one selected control and stores its offset from the
 * default frame through Settings. layoutControls must run on a non-zero size before raw() does
 * anything, since stick stays null until then.
 */
package com.elvalix.port.ctr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Controles de toque desenhados por cima do jogo: joystick e botões, com multitoque
// de verdade (um dedo em cada controle). Registra áreas de exclusão para os gestos do
// sistema não roubarem o deslize das bordas.
//
// Modo de edição: arrastar de um dedo só move, pinçar redimensiona; as posições ficam salvas.
final class TouchController extends View {

    /**
     * Name of the control that opens the settings. It never enters held, so it is never published
     * as a button.
     */
    private static final String SETTINGS = "settings";

    /**
     * Saved-layout key of the stick. The stick is found by its stick flag, not by this name.
     */
    private static final String STICK = "stick";

    /**
     * settings() is posted to the main handler when a finger that went down on the settings
     * control also lifts over it.
     */
    interface Listener {
        void settings();

        // editando: o botão foi selecionado (rótulo) ou descartado
        default void selected(String label) {
        }
    }

    /**
     * cx, cy and r are in pixels. Hit tests use r, while bitmaps are drawn larger than r.
     */
    private static final class Control {
        final String name;
        final String label;
        final Bitmap art;     // null → joystick
        final boolean stick;
        float cx, cy, r;      // frame aplicado
        float defX, defY, defR; // frame padrão, base dos offsets salvos

        Control(String name, String label, Bitmap art, boolean stick) {
            this.name = name;
            this.label = label;
            this.art = art;
            this.stick = stick;
        }
    }

    private final PadBridge pad;
    private final Settings settings;
    private Listener listener;
    private final Bitmap stickBase;
    private final Bitmap stickKnob;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint pressed = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        // Clareia levemente o ícone do botão quando pressionado, mantendo-o reconhecível.
        pressed.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x00302010));
        frame.setStyle(Paint.Style.STROKE);
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    private Control[] controls = new Control[0];
    private float unit;
    private Control stick;
    private float knobX, knobY;
    /**
     * A value of -1 means no finger owns the stick, or the settings control.
     */
    private int stickPointer = -1;
    private int settingsPointer = -1;
    private final Map<Integer, String> held = new HashMap<>();   // dedo → botão segurado
    private final Set<String> pulses = new HashSet<>(); // toques breves vindos de pulse()
    // modo de edição
    private boolean editing;
    /**
     * dragDX and dragDY keep the gap between the finger and the centre, so the control does not
     * jump under the finger. A pinchStart of 0 means no pinch is active.
     */
    private Control selected;
    private int dragPointer = -1;
    private float dragDX, dragDY;
    private float pinchStart, pinchR;

    // Watchdog contra cancelamentos órfãos: um cancel (palm rejection...) mantém os dedos
    // seguidos; se nenhum outro evento chega depois dele, os dedos são esquecidos e os
    // botões soltos. Vide raw().
    private final Set<Integer> fingers = new HashSet<>();
    private long lastEvent;
    private boolean lastWasCancel;
    /**
     * It is posted 1000 ms after a cancel. Any later raw() call clears lastWasCancel and removes
     * it, so the check passes only if the cancel was the last event. The 900 ms check leaves slack
     * for a late run.
     */
    private final Runnable cancelWatchdog = () -> {
        if (lastWasCancel && SystemClock.uptimeMillis() - lastEvent >= 900) {
            forgetFingers();
            publish();
            invalidate();
        }
    };

    /**
     * controls stays empty until onSizeChanged lays them out, so onDraw draws nothing before that.
     */
    TouchController(Context context, PadBridge pad, Listener listener) {
        super(context);
        this.pad = pad;
        this.listener = listener;
        settings = new Settings(context);
        stickBase = CtrUi.bitmap(context, "stick_base");
        stickKnob = CtrUi.bitmap(context, "stick_knob");
        applyOpacity();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The opacity percent becomes a 0..255 alpha. For example, 60 gives round(153.0) = 153 and the
     * pressed alpha 193, while 100 gives 255 and a pressed alpha capped at 255.
     */
    void applyOpacity() {
        int a = Math.round(settings.touchOpacity() * 255 / 100f);
        paint.setAlpha(a);
        pressed.setAlpha(Math.min(255, a + 40));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        layoutControls();
    }

    // Layout em unit = min(w,h)/9, escalado pelo tamanho escolhido (P / M / G).
    // Joystick no canto inferior esquerdo, botões de ação no inferior direito, gatilhos
    // acima deles e PAUSA / CONFIGURAÇÕES no topo central. Os offsets salvos se somam a isso.
    void layoutControls() {
        int w = getWidth();
        int h = getHeight();
        // The view has no size yet. onSizeChanged will call this again.
        if (w == 0) return;
        int size = Math.max(0, Math.min(2, settings.touchSize()));
        // The size index is clamped to 0..2. For example, on a 2400x1080 view at M, u = 1080/9 =
        // 120, so the stick sits at (312, 780) with r = 198.
        float u = Math.min(w, h) / 9f * new float[]{0.85f, 1f, 1.15f}[size]; // P / M / G
        // unit must be set before the control() calls below, because they convert saved offsets
        // with it.
        unit = u;
        float bx = w - 2.85f * u;
        float by = h - 2.55f * u;
        // Array order is draw order. The stick is drawn first and each later button is drawn over
        // earlier ones.
        Control[] c = new Control[11];
        c[0] = stick = control(STICK, "VOLANTE", null, true, 2.6f * u, h - 2.5f * u, 1.65f * u);
        c[1] = control("cross", "ACELERAR (X)", "btn_cross", false, bx, by + 1.4f * u, 0.95f * u);
        c[2] = control("square", "FREAR (□)", "btn_square", false, bx - 1.6f * u, by, 0.82f * u);
        c[3] = control("circle", "ITEM (○)", "btn_circle", false, bx + 1.6f * u, by, 0.82f * u);
        c[4] = control("triangle", "MAPA (△)", "btn_triangle", false, bx, by - 1.4f * u, 0.72f * u);
        c[5] = control("r1", "DERRAPAR (R1)", "btn_r1", false, w - 1.15f * u, h - 5.75f * u, 0.82f * u);
        c[6] = control("l1", "PULAR (L1)", "btn_l1", false, w - 3.3f * u, h - 5.75f * u, 0.78f * u);
        c[7] = control("l2", "CÂMERA (L2)", "btn_l2", false, 1.15f * u, h - 5.5f * u, 0.7f * u);
        c[8] = control("r2", "RETROVISOR (R2)", "btn_r2", false, 2.75f * u, h - 5.5f * u, 0.7f * u);
        c[9] = control("options", "PAUSA (START)", "btn_start", false, w / 2f - 0.8f * u, u * 0.85f, 0.62f * u);
        c[10] = control(SETTINGS, "CONFIGURAÇÕES", "btn_menu", false, w / 2f + 0.8f * u, u * 0.85f, 0.55f * u);
        controls = c;
        // The knob is recentred on the new stick frame, which drops any deflection from before the
        // resize.
        knobX = stick.cx;
        knobY = stick.cy;
        excludeGestures();
        invalidate();
    }

    /**
     * Saved offsets are in units and the radius is a ratio, so a layout keeps its shape on other
     * screens. For example, off = {1, -0.5, 1.2} with unit 120 moves the control 120 px right and
     * 60 px up and makes its radius 1.2 times larger.
     */
    private Control control(String name, String label, String art, boolean stickCtrl, float x, float y, float r) {
        Control c = new Control(name, label, art != null ? CtrUi.bitmap(getContext(), art) : null, stickCtrl);
        c.defX = x;
        c.defY = y;
        c.defR = r;
        float[] off = settings.layout(name);
        c.cx = x + off[0] * unit;
        c.cy = y + off[1] * unit;
        c.r = r * off[2];
        clamp(c);
        return c;
    }

    private void clamp(Control c) {
        float r = c.r;
        // The centre stays at least 0.6 r from each edge. With r = 100, cx stays within [60, width
        // - 60], so up to 40% of the radius may fall off screen.
        c.cx = Math.max(r * 0.6f, Math.min(getWidth() - r * 0.6f, c.cx));
        c.cy = Math.max(r * 0.6f, Math.min(getHeight() - r * 0.6f, c.cy));
    }

    private void save(Control c) {
        // This inverts control(): the pixel offset from the default centre is divided by unit, and
        // the radius is stored as a ratio to defR.
        settings.setLayout(c.name, new float[]{
                (c.cx - c.defX) / unit, (c.cy - c.defY) / unit, c.r / c.defR});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Control c : controls) {
            if (c.stick) {
                drawStick(canvas);
            } else {
                // A button counts as pressed when a finger holds it or a pulse is active. It is
                // then drawn at 90% size with the brighter paint.
                boolean on = held.containsValue(c.name) || pulses.contains(c.name);
                float size = c.r * 2.3f * (on ? 0.9f : 1f);
                canvas.drawBitmap(c.art, null, new RectF(c.cx - size / 2, c.cy - size / 2,
                                c.cx + size / 2, c.cy + size / 2), on ? pressed : paint);
            }
            if (editing) {
                boolean sel = c == selected;
                frame.setStrokeWidth(unit * (sel ? 0.07f : 0.035f));
                frame.setColor(sel ? 0xFFFFD23A : 0xCCFFFFFF);
                // The selected control gets a solid yellow ring, and every other control gets a
                // dashed white one.
                frame.setPathEffect(sel ? null : new DashPathEffect(
                        new float[]{unit * 0.18f, unit * 0.12f}, 0));
                canvas.drawCircle(c.cx, c.cy, c.r * (c.stick ? 1.08f : 1.05f), frame);
            }
        }
    }

    private void drawStick(Canvas canvas) {
        float base = stick.r * 2.15f;
        canvas.drawBitmap(stickBase, null, new RectF(
                stick.cx - base / 2, stick.cy - base / 2, stick.cx + base / 2, stick.cy + base / 2), paint);
        float knob = stick.r * 1.05f * (stickPointer >= 0 ? 1.06f : 1f);
        // o knob gira conforme o desvio horizontal, como um volante
        canvas.save();
        // The rotation is 50 degrees per full radius of horizontal deflection. The knob at the
        // right edge turns 50 degrees, and at the left edge -50.
        canvas.rotate((knobX - stick.cx) / stick.r * 50f, knobX, knobY);
        canvas.drawBitmap(stickKnob, null, new RectF(
                knobX - knob / 2, knobY - knob / 2, knobX + knob / 2, knobY + knob / 2), stickPointer >= 0 ? pressed : paint);
        canvas.restore();
    }

    /**
     * The stick is skipped. A finger counts if its squared distance is under 1.6 r², which is
     * about 1.26 r, and the nearest centre wins where zones overlap.
     */
    private Control hit(float x, float y) {
        Control best = null;
        float bestD = Float.MAX_VALUE;
        for (Control c : controls) {
            if (c.stick) continue;
            float rx = x - c.cx, ry = y - c.cy, d = rx * rx + ry * ry;
            if (d < c.r * c.r * 1.6f && d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Edit mode takes the whole gesture, so nothing reaches the pad while editing.
        if (editing) return editTouch(event);
        raw(event);
        return true;
    }

    // Reconcilia os dedos a cada evento: dedo novo pressiona, dedo presente move, dedo
    // ausente solta. Um cancel mantém os dedos ainda presentes (vide cancelWatchdog).
    void raw(MotionEvent event) {
        if (editing || stick == null) return;

        int action = event.getActionMasked();
        boolean cancel = action == MotionEvent.ACTION_CANCEL;
        // The pointer that is going up is still in the event. Skipping its index makes it look
        // absent, so the second loop releases it.
        int lifting = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                ? event.getActionIndex() : -1;

        if (cancel && !lastWasCancel)
            Log.w("CTR", "touch: the system marks the touches cancelled (palm rejection?); following the fingers, held "
                    + held.values() + (stickPointer >= 0 ? " + stick" : ""));
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == lifting) continue;
            int pid = event.getPointerId(i);
            float x = event.getX(i), y = event.getY(i);
            seen.add(pid);
            // add() returns true only for a pointer id not seen before, which makes it a press
            // rather than a move.
            if (fingers.add(pid)) fingerDown(pid, x, y);
            else fingerMove(pid, x, y);
        }
        // A copy is looped over because fingers is changed inside the loop.
        for (Integer pid : new ArrayList<>(fingers)) {
            if (seen.contains(pid)) continue;
            boolean lifted = lifting >= 0 && event.getPointerId(lifting) == pid;
            // Coordinates are -1 when the finger did not lift. fingerUp reads them only when its
            // lifting flag is true, so a vanished finger can never fire settings.
            fingerUp(pid, lifted ? event.getX(lifting) : -1f, lifted ? event.getY(lifting) : -1f,
                    lifted && !cancel);
            fingers.remove(pid);
        }
        lastEvent = SystemClock.uptimeMillis();
        lastWasCancel = cancel;
        main.removeCallbacks(cancelWatchdog);
        // On ACTION_CANCEL, lifting is -1 and every pointer in the event counts as seen, so
        // fingers stay held. Only the watchdog or a later event lets go of them.
        if (cancel) main.postDelayed(cancelWatchdog, 1000);
        publish();
        invalidate();
    }

    private void fingerDown(int pid, float x, float y) {
        float rx = x - stick.cx, ry = y - stick.cy;
        // Only one finger owns the stick, and its capture zone reaches about 1.48 r. A second
        // finger inside that zone falls through to hit(), which ignores the stick.
        if (stickPointer < 0 && rx * rx + ry * ry < stick.r * stick.r * 2.2f) {
            stickPointer = pid;
            moveKnob(x, y);
            return;
        }
        Control hit = hit(x, y);
        // The settings finger is tracked apart from held, so pressing it sends no button.
        if (hit != null && hit.name.equals(SETTINGS)) settingsPointer = pid;
        else if (hit != null) held.put(pid, hit.name);
    }

    private void fingerMove(int pid, float x, float y) {
        if (pid == stickPointer) moveKnob(x, y);
        else if (held.containsKey(pid)) slide(pid, x, y);
    }

    private void fingerUp(int pid, float x, float y, boolean lifting) {
        if (pid == settingsPointer) {
            settingsPointer = -1;
            // Settings fires only on a real lift over the settings control. Sliding off it or a
            // cancel drops it silently.
            Control hit = lifting ? hit(x, y) : null;
            if (hit != null && hit.name.equals(SETTINGS) && listener != null)
                main.post(listener::settings);
        }
        // Releasing the stick recentres the knob, so the next publish() sends 128 on both axes.
        if (pid == stickPointer) {
            stickPointer = -1;
            knobX = stick.cx;
            knobY = stick.cy;
        }
        held.remove(pid);
    }

    // Esquece todos os dedos e recentra o joystick.
    private void forgetFingers() {
        fingers.clear();
        held.clear();
        settingsPointer = -1;
        stickPointer = -1;
        if (stick != null) {
            knobX = stick.cx;
            knobY = stick.cy;
        }
    }

    // Deslizar: o dedo segura o botão até sair de 1,5 r do seu centro; só então passa
    // para outro botão, e só se estiver a menos de 0,8 r do centro dele.
    private void slide(int pid, float x, float y) {
        Control cur = find(held.get(pid));
        if (cur != null) {
            float rx = x - cur.cx, ry = y - cur.cy;
            // 2.25 is 1.5² and 0.64 below is 0.8². With r = 100, a finger 140 px out keeps the
            // button, and one 160 px out may switch. If no target qualifies, the old button stays
            // held.
            if (rx * rx + ry * ry < cur.r * cur.r * 2.25f) return;
        }
        Control hit = hit(x, y);
        if (hit != null && hit != cur && !hit.name.equals(SETTINGS)) {
            float rx = x - hit.cx, ry = y - hit.cy;
            if (rx * rx + ry * ry < hit.r * hit.r * 0.64f) held.put(pid, hit.name);
        }
    }

    private Control find(String name) {
        if (name != null) for (Control c : controls) if (c.name.equals(name)) return c;
        return null;
    }

    // Exclui dos gestos do sistema as áreas dos controles de cada lado (até 200dp acima
    // da base de cada grupo, estendidas até a borda), exceto PAUSA e CONFIGURAÇÕES.
    private void excludeGestures() {
        // Gesture exclusion rects exist only from API level 29. Before the first layout there are
        // no controls to cover.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || controls.length == 0) return;
        List<Rect> rects = new ArrayList<>();
        RectF[] boxes = new RectF[2]; // [0] esquerda, [1] direita
        for (Control c : controls) {
            if (c.name.equals("options") || c.name.equals(SETTINGS)) continue;
            // The margin is 1.5 r for the stick and 1.3 r for buttons. Each control joins the left
            // or right box by which half holds its centre.
            float reach = c.stick ? c.r * 1.5f : c.r * 1.3f;
            RectF r = new RectF(c.cx - reach, c.cy - reach, c.cx + reach, c.cy + reach);
            if (c.cx < getWidth() / 2f) boxes[0] = boxes[0] == null ? r : union(boxes[0], r);
            else boxes[1] = boxes[1] == null ? r : union(boxes[1], r);
        }
        for (RectF b : boxes) {
            if (b == null) continue;
            float dp = CtrUi.dp(getContext(), 200);
            // Each rect is kept at most 200dp tall, measured up from the bottom of its group.
            float top = Math.max(b.top, b.bottom - dp);
            // The left box is stretched to x = 0 and the right box to the view width, so the rect
            // meets the screen edge where the system swipe starts.
            rects.add(b == boxes[0] ? new Rect(0, (int) top, (int) b.right, (int) b.bottom)
                    : new Rect((int) b.left, (int) top, getWidth(), (int) b.bottom));
        }
        setSystemGestureExclusionRects(rects);
    }

    private static RectF union(RectF a, RectF b) {
        // This changes a in place. a is always a box built in the loop above.
        a.union(b);
        return a;
    }

    // Move o knob até o dedo, limitado ao raio do joystick.
    private void moveKnob(float x, float y) {
        // The offset is scaled back onto the radius. With r = 100, a finger 200 px to the right
        // puts the knob 100 px right of the centre.
        float dx = x - stick.cx, dy = y - stick.cy, len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len > stick.r) {
            dx = dx * stick.r / len;
            dy = dy * stick.r / len;
        }
        knobX = stick.cx + dx;
        knobY = stick.cy + dy;
    }

    private void publish() {
        if (pad == null) return;
        // The set merges finger presses and pulses, with no duplicates, in insertion order.
        Set<String> down = new LinkedHashSet<>(held.values());
        down.addAll(pulses);
        // o botão "menu" é enviado como L3 + R3
        if (down.remove("menu")) {
            down.add("l3");
            down.add("r3");
        }
        // eixos do joystick em 0..255, com o centro em 128 (também antes do primeiro layout)
        int sx = stick == null ? 128 : Math.round((knobX - stick.cx) / stick.r * 127 + 128);
        int sy = stick == null ? 128 : Math.round((knobY - stick.cy) / stick.r * 127 + 128);
        pad.touch(down, stickPointer >= 0, Math.max(0, Math.min(255, sx)), Math.max(0, Math.min(255, sy)));
    }

    // Pressiona o botão por um instante (150 ms).
    void pulse(String name) {
        pulses.add(name);
        publish();
        invalidate();
        main.postDelayed(() -> {
            pulses.remove(name);
            publish();
            invalidate();
        }, 150);
    }

    /**
     * Clears all touch state and sends the empty pad state at once.
     */
    void release() {
        forgetFingers();
        publish();
        invalidate();
    }

    void setEditing(boolean on) {
        // Fingers are released first, so no button or stick deflection stays sent while editing.
        // Leaving edit mode recomputes the exclusions because controls may have moved.
        release();
        if (!on) excludeGestures();
        editing = on;
        selected = null;
        if (listener != null) listener.selected(null);
        invalidate();
    }

    boolean editing() {
        return editing;
    }

    /**
     * This clears only the highlight. The listener is not told.
     */
    void deselect() {
        selected = null;
        invalidate();
    }

    // Escala o selecionado (ou todos, sem seleção) pelo fator dado.
    void resizeSelected(float factor) {
        for (Control c : controls) {
            if (selected != null && c != selected) continue;
            // The radius stays between 0.5 and 2.2 times defR. For example, defR 80 at factor 1.25
            // from r 160 gives 176, the upper bound.
            c.r = Math.max(c.defR * 0.5f, Math.min(c.defR * 2.2f, c.r * factor));
            clamp(c);
            save(c);
        }
        // The knob follows the stick centre, which clamp may have moved, also when all are resized.
        if (selected == null || selected == stick) {
            knobX = stick.cx;
            knobY = stick.cy;
        }
        invalidate();
    }

    /**
     * Cleared offsets take effect only after a fresh layout, which rebuilds every control from its
     * default frame.
     */
    void resetLayout() {
        settings.resetLayout();
        selected = null;
        layoutControls();
        applyOpacity();
        if (listener != null) listener.selected(null);
    }

    /**
     * Unlike hit(), the stick can be chosen here, within 1.15 r.
     */
    private Control editHit(float x, float y) {
        Control best = null;
        float bestD = Float.MAX_VALUE;
        for (Control c : controls) {
            float rx = x - c.cx, ry = y - c.cy, d = rx * rx + ry * ry;
            float hitR = c.r * 1.15f;
            if (d < hitR * hitR && d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    private boolean editTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                selected = editHit(e.getX(), e.getY());
                if (listener != null) listener.selected(selected != null ? selected.label : null);
                if (selected != null) {
                    dragPointer = e.getPointerId(0);
                    // The offset is stored so a drag keeps the grab point under the finger.
                    dragDX = selected.cx - e.getX();
                    dragDY = selected.cy - e.getY();
                }
            }
            case MotionEvent.ACTION_POINTER_DOWN -> {
                // A pinch starts only when a second finger lands on a selected control. Dragging
                // then stops until the next ACTION_DOWN.
                if (selected != null && e.getPointerCount() == 2) {
                    pinchStart = spacing(e);
                    pinchR = selected.r;
                    dragPointer = -1;
                }
            }
            case MotionEvent.ACTION_MOVE -> {
                if (selected != null) {
                    if (e.getPointerCount() >= 2 && pinchStart > 0) {
                        // The radius scales by the change in finger spacing. For example, fingers
                        // 200 px apart at r 80, spread to 300 px, give 120, within 0.5 to 2.2
                        // defR.
                        selected.r = Math.max(selected.defR * 0.5f,
                                Math.min(selected.defR * 2.2f, pinchR * spacing(e) / pinchStart));
                    } else if (dragPointer >= 0) {
                        // findPointerIndex returns -1 once that pointer is gone, and the drag then
                        // does nothing.
                        int idx = e.findPointerIndex(dragPointer);
                        if (idx >= 0) {
                            selected.cx = e.getX(idx) + dragDX;
                            selected.cy = e.getY(idx) + dragDY;
                        }
                    }
                    clamp(selected);
                    // The knob is drawn at knobX and knobY, so it must follow the moved stick
                    // centre.
                    if (selected == stick) {
                        knobX = stick.cx;
                        knobY = stick.cy;
                    }
                }
            }
            case MotionEvent.ACTION_POINTER_UP -> {
                if (selected != null) save(selected);
                // Ending the pinch leaves dragPointer at -1, so the finger left behind does not
                // drag the control.
                pinchStart = 0;
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (selected != null) save(selected);
                dragPointer = -1;
                pinchStart = 0;
            }
        }
        invalidate();
        return true;
    }

    /**
     * Only the first two pointers are measured. The callers check the pointer count first.
     */
    private static float spacing(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
