/*
 * Samples device and game performance on a main-thread timer and paints the results as an overlay
 * plate that can be dragged in an edit mode. After the view is attached, the sampler runs sample()
 * every 500 ms: sample() fills the reading fields, using -1 for "unreadable", and then asks for a
 * redraw. onDraw turns those fields into rows through lines(), keeping only the items Settings
 * enables, then sizes and places the plate. It records the plate's bounds in box, and onTouchEvent
 * later hit-tests against them. Dragging writes a fractional position back to Settings, which the
 * next onDraw reads and clamps.
 */
package com.elvalix.port.ctr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * The performance HUD: a semi-transparent plate with one row per enabled item,
 * drawn over the game. GPU and CPU load, clocks and temperatures are best-effort
 * reads from sysfs and /proc; a reading that fails is left out. Sampled every
 * 500 ms.
 */
final class PerfHud extends View {

    /** Item keys toggled in settings, paired index by index with {@link #ITEM_LABELS}. */
    static final String[] ITEMS = {"fps", "frametime", "gpu", "gpuclock", "gputemp",
            "cpu", "cpuclock", "battery", "battemp", "power", "thermal", "clock"};
    static final String[] ITEM_LABELS = {"FPS", "TEMPO DE QUADRO", "GPU %", "CLOCK GPU",
            "TEMP. GPU", "CPU %", "CLOCK CPU", "BATERIA %", "TEMP. BATERIA",
            "CONSUMO (W)", "ESTADO TÉRMICO", "HORA"};

    /** Notified when the HUD is grabbed in edit mode. */
    interface Listener { void selected(); }

    /**
     * Settings is read on every draw rather than cached, so changes to the items, size, opacity or
     * position show up on the next 500 ms refresh.
     */
    private final Settings settings;
    private final Handler main = new Handler(Looper.getMainLooper());

    private final Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    // Live readings, refreshed on sample() -- -1 for "not readable".
    private float fps, frameMs;
    /**
     * Both -1 values mean "no previous sample", so the first FPS and CPU deltas are skipped
     * instead of being computed against zero.
     */
    private long lastFrames = -1, lastTime, lastCpuTicks = -1;
    private float gpuBusy = -1, gpuMhz = -1, gpuTemp = -1;
    private float cpuUse = -1, cpuGhz = -1;
    private float battery = -1, batTemp = -1, watts = -1;
    private int thermal = -1;
    /**
     * pidTries limits how often /proc is scanned while no game process is known.
     */
    private int gamePid = -1, pidTries;
    /**
     * Used both as the number of cpuN frequency files to read and as the divisor that scales the
     * game's CPU share to 0..100 across all cores.
     */
    private final int cores = java.lang.Runtime.getRuntime().availableProcessors();

    private Listener listener;
    private boolean editing, selected;
    private float dragDX, dragDY;

    PerfHud(Context context) {
        super(context);
        settings = new Settings(context);
        rim.setStyle(Paint.Style.STROKE);
        frame.setStyle(Paint.Style.STROKE);
        big.setTypeface(CtrUi.TITLE);
        label.setTypeface(CtrUi.TITLE);
        value.setTypeface(CtrUi.TITLE);
    }

    void setListener(Listener l) { listener = l; }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the sampling loop. The loop re-posts itself, so this single post keeps it running
        // until onDetachedFromWindow removes it.
        main.post(sampler);
    }

    @Override protected void onDetachedFromWindow() {
        main.removeCallbacks(sampler);
        super.onDetachedFromWindow();
    }

    private final Runnable sampler = new Runnable() {
        @Override public void run() {
            sample();
            invalidate();
            // Re-posts with a 500 ms delay, so the next sample starts half a second after this one
            // ends. The actual window length is measured in sample() using nanoTime.
            main.postDelayed(this, 500);
        }
    };

    // ---- sampling --------------------------------------------------------

    private void sample() {
        long now = System.nanoTime();
        // The frame count is treated as cumulative, and FPS is its difference between two samples.
        // For example, 30 frames over 0.5 s gives 60 FPS and a frame time of 16.7 ms.
        long frames = BbPresent.framesIfLoaded();
        double dtSec = (now - lastTime) / 1e9;
        // The 0.05 s floor avoids dividing by a nearly zero window. When a window is skipped, the
        // old fps and frameMs stay on screen.
        if (lastFrames >= 0 && dtSec > 0.05) {
            fps = (float) ((frames - lastFrames) / dtSec);
            // Below half a frame per second the frame time is reported as 0, which lines() treats
            // as hidden.
            frameMs = fps > 0.5f ? 1000f / fps : 0;   // avg frame cost over the window
        }
        lastFrames = frames;

        gpuBusy = readNumber("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage");
        float hz = readNumber("/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq");
        // The value is in Hz, so 587000000 becomes 587 MHz. Zero or unreadable becomes -1.
        gpuMhz = hz > 0 ? hz / 1e6f : -1;
        gpuTemp = readNumber("/sys/class/kgsl/kgsl-3d0/temp");
        // A millidegree reading such as 45000 becomes 45. Readings from 1 to 1000 are taken as
        // whole degrees, and zero or -1 means unreadable.
        if (gpuTemp > 1000) gpuTemp /= 1000f; else if (gpuTemp <= 0) gpuTemp = -1;

        float max = -1;
        for (int i = 0; i < cores; i++) {
            float f = readNumber("/sys/devices/system/cpu/cpu" + i +
                    "/cpufreq/scaling_cur_freq");
            // An unreadable core returns -1 and never lowers the running maximum, so the fastest
            // readable core wins.
            max = Math.max(max, f);
        }
        // scaling_cur_freq is in kHz, so 1804800 becomes 1.80 GHz.
        cpuGhz = max > 0 ? max / 1e6f : -1;

        // The game's own CPU share: utime+stime of its pid, delta over wall
        // time, normalized so all cores fully busy = 100%.
        if (gamePid < 0 && pidTries++ % 4 == 0) gamePid = findGame();
        long ticks = gamePid > 0 ? cpuTicks(gamePid) : -1;
        // A failed read, for example after the game exits, forgets the pid so it is searched for
        // again. It also leaves lastCpuTicks at -1, so the first sample after a new pid only
        // primes the delta.
        if (ticks < 0) { gamePid = -1; cpuUse = -1; }
        else if (lastCpuTicks >= 0 && dtSec > 0.05) {
            double procSec = (ticks - lastCpuTicks) / 100.0;   // USER_HZ = 100
            // Worked example: 50 ticks in 0.5 s is 0.5 s of CPU time per 0.5 s of wall time, which
            // is 1.0. Divided by 8 cores, that gives 12.5%.
            cpuUse = (float) (procSec / dtSec / cores * 100.0);
        }
        lastCpuTicks = ticks;
        // lastTime is updated only after both the FPS and CPU deltas have used dtSec, so they
        // share the same window.
        lastTime = now;

        // Battery: the sticky broadcast plus BatteryManager for the current draw.
        Intent b = getContext().registerReceiver(null,
                new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // registerReceiver with a null receiver just returns the sticky battery intent. When it is
        // null, the previous battery values are kept.
        if (b != null) {
            int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // A level of 50 on a scale of 100 gives 50%.
            battery = level >= 0 ? 100f * level / scale : -1;
            int t = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            // The extra is in tenths of a degree, so 312 gives 31.2 °C.
            batTemp = t != Integer.MIN_VALUE ? t / 10f : -1;

            int mv = b.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            BatteryManager bm = (BatteryManager) getContext()
                    .getSystemService(Context.BATTERY_SERVICE);
            // microamps or milliamps depending on the vendor; normalize to watts.
            long ua = bm != null ? bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                    : Long.MIN_VALUE;
            if (ua != Long.MIN_VALUE && ua != 0 && mv > 0) {
                // Magnitudes above 20000 are read as microamps (450000 becomes 0.45 A), smaller
                // ones as milliamps (450 becomes 0.45 A). abs() drops the sign, which differs
                // between charging and discharging. With 3900 mV this gives 1.755 W.
                double amps = Math.abs(ua) > 20000 ? Math.abs(ua) / 1e6 : Math.abs(ua) / 1e3;
                watts = (float) (amps * mv / 1000.0);
            } else watts = -1;
        }

        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // Gives a PowerManager thermal status code from NONE (0) up to SHUTDOWN. lines() maps
        // these codes to labels and colors.
        thermal = pm != null ? pm.getCurrentThermalStatus() : -1;   // API 29+
    }

    /**
     * Returns -1 on a missing file, an empty file, a read error, or text that does not start with
     * a digit or a dot. A leading minus sign therefore also gives -1.
     */
    private static float readNumber(String path) {
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            String line = r.readLine();
            if (line == null) return -1;
            // Sysfs values are numeric ("343000000", "512"); hwmon temp files
            // carry a millideg value handled by the caller.
            String tok = line.trim();
            int i = 0;
            while (i < tok.length() && (Character.isDigit(tok.charAt(i)) || tok.charAt(i) == '.')) i++;
            return i > 0 ? Float.parseFloat(tok.substring(0, i)) : -1;
        } catch (Exception e) { return -1; }
    }

    /**
     * Returns the first process found, in directory order, whose cmdline contains the marker.
     * Processes that can't be read are skipped.
     */
    private static int findGame() {
        File[] procs = new File("/proc").listFiles();
        if (procs == null) return -1;
        for (File p : procs) {
            String n = p.getName();
            // Only numeric entries in /proc are processes. Other entries, such as "self" or
            // "meminfo", are skipped.
            if (n.isEmpty() || !Character.isDigit(n.charAt(0))) continue;
            try (BufferedReader r = new BufferedReader(new FileReader(
                    new File(p, "cmdline")))) {
                String cmd = r.readLine();
                // The game process is the one whose cmdline contains "bb-probe".
                if (cmd != null && cmd.contains("bb-probe")) return Integer.parseInt(n);
            } catch (Exception ignored) {}
        }
        return -1;
    }

    private static long cpuTicks(int pid) {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/" + pid + "/stat"))) {
            String line = r.readLine();
            // Fields after the ")" that closes comm: state is field 3, utime 14, stime 15.
            String[] f = line.substring(line.lastIndexOf(')') + 2).split(" ");
            // Returns utime plus stime in clock ticks. Any parse failure gives -1, which sample()
            // treats as a lost process.
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);
        } catch (Exception e) { return -1; }
    }

    // ---- drawing ---------------------------------------------------------

    // One HUD row: `level` drives the progress bar (0..1; -1 = no bar; -2 = no
    // bar and the value is drawn in `color`), `color` tints the label (0 = default).
    private static final class Line {
        final String label, value;
        final float level;
        final int color;
        Line(String l, String v, float level, int color) {
            label = l; value = v; this.level = level; this.color = color;
        }
    }

    private boolean on(String item) { return settings.perfItem(item); }

    private float unit() {
        // The size preset is clamped to the four entries in k.
        int idx = Math.max(0, Math.min(3, settings.perfSize()));
        float[] k = {0.80f, 1.0f, 1.25f, 1.5f};
        // Scale the whole HUD with the view's smaller side, the size preset and
        // the user scale.
        return Math.min(getWidth(), getHeight()) / 40f * k[idx] * settings.perfScale();
    }

    /** Builds the labeled rows for everything enabled. */
    private java.util.List<Line> lines() {
        java.util.List<Line> rows = new java.util.ArrayList<>();
        // The FPS figure itself is not a row. onDraw draws it separately as the large number.
        if (on("frametime") && frameMs > 0)
            rows.add(new Line("QUADRO", String.format(java.util.Locale.US, "%.1f ms",
                    frameMs), -1, 0));
        if (on("gpu") || on("gpuclock") || on("gputemp")) {
            StringBuilder s = new StringBuilder();
            if (on("gpu") && gpuBusy >= 0) s.append(Math.round(gpuBusy)).append("%  ");
            if (on("gpuclock") && gpuMhz > 0) s.append(Math.round(gpuMhz)).append(" MHz  ");
            if (on("gputemp") && gpuTemp > 0) s.append(Math.round(gpuTemp)).append("°C");
            // Readings are combined into one row. The bar follows GPU load, and an unreadable load
            // of -1 gives a level of -0.01, which draws no bar.
            if (s.length() > 0) rows.add(new Line("GPU", s.toString().trim(),
                    on("gpu") ? gpuBusy / 100f : -1, 0xFF3FD84A));
        }
        if (on("cpu") || on("cpuclock")) {
            StringBuilder s = new StringBuilder();
            if (on("cpu") && cpuUse >= 0) s.append(Math.round(cpuUse)).append("%  ");
            if (on("cpuclock") && cpuGhz > 0) s.append(String.format(java.util.Locale.US,
                    "%.2f GHz", cpuGhz));
            if (s.length() > 0) rows.add(new Line("CPU", s.toString().trim(),
                    on("cpu") && cpuUse >= 0 ? cpuUse / 100f : -1, 0xFF2A8FF0));
        }
        if (on("battery") || on("battemp") || on("power")) {
            StringBuilder s = new StringBuilder();
            if (on("battery") && battery >= 0) s.append(Math.round(battery)).append("%  ");
            if (on("battemp") && batTemp > 0) s.append(String.format(java.util.Locale.US,
                    "%.0f°C  ", batTemp));
            if (on("power") && watts > 0) s.append(String.format(java.util.Locale.US,
                    "%.1f W", watts));
            // The bar follows the battery level. If only temperature or power are enabled, the
            // level is -1 and no bar is drawn.
            if (s.length() > 0) rows.add(new Line("BAT", s.toString().trim(),
                    on("battery") ? battery / 100f : -1, 0xFFFFC21F));           // warm amber
        }
        if (on("thermal") && thermal >= 0) {
            String[] th = {"NORMAL", "LEVE", "MODERADO", "ALTO", "CRÍTICO",
                    "EMERGÊNCIA", "DESLIGANDO"};
            int[] tc = {0xFF3FD84A, 0xFFB8E04A, 0xFFFFC21F, 0xFFFF8A1F,
                    0xFFFF3B30, 0xFFFF3B30, 0xFFFF3B30};
            // Statuses above SHUTDOWN reuse the last label and color; negatives never reach here.
            int t = Math.min(thermal, PowerManager.THERMAL_STATUS_SHUTDOWN);
            // A level of -2 tells onDraw to paint the value in the status color instead of white.
            rows.add(new Line("CALOR", th[t], -2, tc[t]));                   // colors the VALUE
        }
        if (on("clock")) {
            String now = new java.text.SimpleDateFormat("HH:mm",
                    java.util.Locale.US).format(new java.util.Date());
            rows.add(new Line("HORA", now, -1, 0));
        }
        return rows;
    }

    @Override protected void onDraw(Canvas canvas) {
        // Sizes and positions depend on getWidth and getHeight, which are 0 before layout.
        if (getWidth() == 0) return;           // no layout yet

        boolean compact = settings.perfCompact();
        float u = unit();
        // Opacity is a percentage, so 80 becomes an alpha of 204. Every paint gets this alpha
        // after its color is set, because setColor also replaces the alpha.
        int alpha = Math.round(255 * settings.perfOpacity() / 100f);
        java.util.List<Line> rows = lines();
        boolean hasFps = on("fps");

        // Text sizes relative to the unit.
        big.setTextSize(u * 2.6f);
        label.setTextSize(u * 0.95f);
        value.setTextSize(u * 1.05f);

        float pad = u * 0.7f;
        float w, h;
        // Rounded for display, so 59.6 shows as 60.
        String fpsStr = Integer.toString(Math.round(fps));
        if (compact) {
            // Compact: everything on a single line.
            big.setTextSize(u * 1.5f);
            w = pad * 2;
            if (hasFps) w += big.measureText(fpsStr) + label.measureText(" FPS") + u * 0.8f;
            // The compact width is the sum of each label, value and gap, so the plate grows along
            // with the row text.
            for (Line r : rows) w += label.measureText(r.label + " ") + value.measureText(r.value) + u * 0.9f;
            h = u * 2.4f;
        } else {
            float labelW = 0;
            for (Line r : rows)
                labelW = Math.max(labelW, label.measureText("CALOR ") + value.measureText(r.value));
            w = Math.max(labelW, hasFps
                    ? big.measureText(fpsStr) + label.measureText(" FPS") : 0);
            w = Math.max(w, u * 9f) + pad * 2;
            // For example, with u = 27, FPS shown and two rows: 37.8 + 78.3 + 94.5 gives a height
            // of 210.6 px.
            h = pad * 2 + (hasFps ? u * 2.9f : 0) + rows.size() * u * 1.75f;
        }

        float[] p = settings.perfPos();
        // A negative stored coordinate means the default corner. Otherwise the value is a 0..1
        // fraction of the view size.
        float x = p[0] < 0 ? u * 1.2f : p[0] * getWidth();
        float y = p[1] < 0 ? u * 1.2f : p[1] * getHeight();
        // Clamping keeps the plate fully on screen after a resize or a size change. A plate wider
        // than the view is pinned to the left edge at 0.
        x = Math.max(0, Math.min(getWidth() - w, x));
        y = Math.max(0, Math.min(getHeight() - h, y));
        // box is set before the empty check, so touch hit-tests still match the current size and
        // position.
        box.set(x, y, x + w, y + h);

        if (rows.isEmpty() && !hasFps) return;

        float r = u * 0.9f;
        // Plate: a dark vertical gradient.
        plate.setShader(new android.graphics.LinearGradient(0, y, 0, y + h,
                new int[]{0xE6163A78, 0xE60C2250, 0xE6061433},
                null, android.graphics.Shader.TileMode.CLAMP));
        // The alpha scales the gradient shader, so opacity fades the whole plate.
        plate.setAlpha(alpha);
        canvas.drawRoundRect(box, r, r, plate);
        // Rim: pale yellow at the top through amber to dark orange.
        rim.setStrokeWidth(u * 0.22f);
        rim.setShader(new android.graphics.LinearGradient(0, y, 0, y + h,
                new int[]{0xFFFFF3A0, 0xFFFFC21F, 0xFFB86200}, null,
                android.graphics.Shader.TileMode.CLAMP));
        rim.setAlpha(alpha);
        canvas.drawRoundRect(box, r, r, rim);

        // FPS color against the configured limit: yellow at 92% or more,
        // orange from 70%, red below.
        int cap = settings.fpsLimit();
        // With a cap of 60, FPS of 55.2 or more is yellow, 42 or more is orange, and anything
        // lower is red.
        int fpsColor = fps >= cap * 0.92f ? 0xFFFFD23A
                : fps >= cap * 0.70f ? 0xFFFF9A1A : 0xFFFF4A3A;
        if (compact) {
            float cx = x + pad, midY = y + h * 0.5f;
            // The baseline is pushed below the vertical middle by about a third of the text size,
            // which roughly centers the glyphs in the strip.
            float by = midY + big.getTextSize() * 0.35f;
            if (hasFps) {
                big.setShader(gradient(fpsColor, by - big.getTextSize(), by));
                big.setAlpha(alpha);
                CtrUi.outlined(canvas, fpsStr, cx, by, big, u * 0.25f);
                // cx advances past each piece just drawn, so the next label starts right after it.
                cx += big.measureText(fpsStr);
                label.setColor(0xFFFFE27A);
                label.setAlpha(alpha);
                CtrUi.outlined(canvas, " FPS", cx, by, label, u * 0.18f);
                cx += label.measureText(" FPS") + u * 0.8f;
            }
            float ly = midY + value.getTextSize() * 0.36f;
            for (Line row : rows) {
                label.setColor(row.color != 0 ? row.color : 0xFFFFE27A);
                label.setAlpha(alpha);
                String mini = row.label + " ";
                CtrUi.outlined(canvas, mini, cx, ly, label, u * 0.16f);
                cx += label.measureText(mini);
                value.setColor(row.level == -2 ? row.color : 0xFFFFFFFF);
                value.setAlpha(alpha);
                CtrUi.outlined(canvas, row.value, cx, ly, value, u * 0.16f);
                // Rows are separated by the corner radius r (0.9 units).
                cx += value.measureText(row.value) + r;
            }
        } else {
            float cy = y + pad;
            if (hasFps) {
                float fy = cy + u * 2.3f;
                big.setShader(gradient(fpsColor, fy - big.getTextSize(), fy));
                big.setAlpha(alpha);
                CtrUi.outlined(canvas, fpsStr, x + pad, fy, big, u * 0.3f);
                float fw = big.measureText(fpsStr);
                label.setColor(0xFFFFE27A);
                label.setAlpha(alpha);
                CtrUi.outlined(canvas, " FPS", x + pad + fw, fy, label, u * 0.18f);
                cy += u * 2.9f;
            }
            for (Line row : rows) {
                // Label on the left, value right-aligned, optional level bar below.
                float ry = cy + u * 1.15f;
                label.setColor(row.color != 0 ? row.color : 0xFFFFE27A);
                label.setAlpha(alpha);
                CtrUi.outlined(canvas, row.label, x + pad, ry, label, u * 0.16f);
                value.setColor(row.level == -2 ? row.color : 0xFFFFFFFF);
                value.setAlpha(alpha);
                // The value is right-aligned by subtracting its measured width from the inner
                // right edge.
                CtrUi.outlined(canvas, row.value, x + w - pad - value.measureText(row.value),
                        ry, value, u * 0.16f);
                // Levels of -1 and -2 both skip the bar.
                if (row.level >= 0) {
                    float bx0 = x + pad, bx1 = x + w - pad, by2 = ry + u * 0.3f;
                    bar.setShader(null);
                    bar.setColor(0x66000000);
                    bar.setAlpha(Math.round(alpha * 0.4f));
                    // A faint full-width track is drawn first, then a fill in the row color on top
                    // of it.
                    canvas.drawRoundRect(new RectF(bx0, by2, bx1, by2 + u * 0.22f),
                            u * 0.11f, u * 0.11f, bar);
                    bar.setColor(row.color);
                    bar.setAlpha(alpha);
                    // The fill width is the track width times the clamped level. A level of 0.42
                    // on a 200 px track fills 84 px.
                    float f = Math.max(0, Math.min(1, row.level));
                    canvas.drawRoundRect(new RectF(bx0, by2, bx0 + (bx1 - bx0) * f, by2 + u * 0.22f),
                            u * 0.11f, u * 0.11f, bar);
                }
                // Each row advances 1.75 units, matching the height reserved earlier for rows.
                cy += u * 1.75f;
            }
        }

        if (editing) {
            // Edit mode: a dashed outline when idle, a solid thick frame while grabbed.
            frame.setStrokeWidth(selected ? u * 0.30f : u * 0.15f);
            frame.setColor(selected ? 0xFFFFD23A : 0xCCFFFFFF);
            frame.setPathEffect(selected ? null
                    : new android.graphics.DashPathEffect(
                            new float[]{u * 0.8f, u * 0.5f}, 0));
            // The frame is drawn 0.4 units outside the plate, so it doesn't cover the rim.
            RectF grow = new RectF(box.left - u * 0.4f, box.top - u * 0.4f,
                    box.right + u * 0.4f, box.bottom + u * 0.4f);
            canvas.drawRoundRect(grow, r, r, frame);
        }
    }

    /** Vertical gradient from white through a lightened tint to the base color. */
    private static android.graphics.Shader gradient(int base, float top, float bottom) {
        // Each channel of the base color is raised by 60 and capped at 255. For 0xFFFFD23A this
        // gives 0xFFFFFF76.
        int lift = 0xFF000000
                | (Math.min(255, ((base >> 16) & 0xFF) + 60) << 16)
                | (Math.min(255, ((base >> 8) & 0xFF) + 60) << 8)
                | Math.min(255, (base & 0xFF) + 60);
        return new android.graphics.LinearGradient(0, top, 0, bottom,
                new int[]{0xFFFFFFFF, lift, base},
                new float[]{0f, 0.35f, 1f},
                android.graphics.Shader.TileMode.CLAMP);
    }

    // ---- editing ---------------------------------------------------------

    void setEditing(boolean on) { editing = on; selected = false; invalidate(); }

    /**
     * Stays true after the finger lifts. Only deselect() or setEditing clear it.
     */
    boolean picked() { return selected; }

    /** Drops the selection, if any. */
    void deselect() { if (selected) { selected = false; invalidate(); } }

    /** Scales the HUD by factor (clamped to 0.5..2.5) and stores it in settings. */
    void resize(float factor) {
        // For example, a scale of 2.2 times a factor of 1.2 is 2.64, which is stored as 2.5.
        settings.put("perf_scale",
                Math.max(0.5f, Math.min(2.5f, settings.perfScale() * factor)));
        invalidate();
    }

    /** Restores the default placement. */
    void reset() { settings.resetPerfPlace(); invalidate(); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Outside edit mode the view ignores touches, so presses reach the game below.
        if (!editing || getVisibility() != VISIBLE) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (box.contains(e.getX(), e.getY())) {
                    selected = true;
                    // The offset from the finger to the plate's top-left corner is kept, so
                    // dragging doesn't make the plate jump under the finger.
                    dragDX = box.left - e.getX();
                    dragDY = box.top - e.getY();
                    if (listener != null) listener.selected();
                    invalidate();
                    return true;
                }
                deselect();   // let the press fall through to whatever is under it
                // Returning false on ACTION_DOWN means this view receives none of the gesture's
                // later events.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Position is stored as a fraction of the view size, clamped to 0..1. onDraw then
                // clamps it again so the plate stays fully on screen.
                float fx = (e.getX() + dragDX) / getWidth();
                float fy = (e.getY() + dragDY) / getHeight();
                settings.putPerfPos(Math.max(0f, Math.min(1f, fx)),
                        Math.max(0f, Math.min(1f, fy)));
                invalidate();
                return true;
        }
        // Up, cancel and other actions are consumed without changing state.
        return true;
    }
}
