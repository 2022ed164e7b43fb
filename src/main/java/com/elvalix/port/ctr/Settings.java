package com.elvalix.port.ctr;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Player settings, kept in SharedPreferences and written into bbport.ini. */
final class Settings {
    /** Screen aspect from which the widescreen option is actually applied. */
    static final float WIDESCREEN_MIN_ASPECT = 1.95f;
    static final int[] FPS = {25, 30, 45, 50, 60};
    static final String[] RES = {"180", "360", "480", "720", "1080"};

    private final SharedPreferences prefs;

    // Quick profiles: picking one writes its resolution, FPS limit and widescreen
    // together; values that match no profile count as Custom.
    static final String[] PROFILES = {"CELULAR FRACO", "MÉDIO", "FORTE", "ULTRA"};
    /**
     * Columns are {render_res, fps_limit, widescreen}, with rows in the same order as PROFILES.
     */
    private static final Object[][] PROFILE_VALUES = {
            {"180", 30, false},
            {"360", 60, true},
            {"480", 60, true},
            {"720", 60, true}};

    /**
     * Also turns fsr and shader_prebuild on, though profile() never compares them. An index
     * outside PROFILE_VALUES throws.
     */
    void applyProfile(int p) {
        Object[] v = PROFILE_VALUES[p];
        prefs.edit()
                .putString("render_res", (String) v[0])
                .putInt("fps_limit", (int) v[1])
                .putBoolean("widescreen", (boolean) v[2])
                .putBoolean("fsr", true)
                .putBoolean("shader_prebuild", true)
                .apply();
    }

    /** The profile that matches the current values, or -1 for a Custom set. */
    int profile() {
        // Only resolution, FPS and widescreen are compared, and the first matching row wins.
        for (int i = 0; i < PROFILE_VALUES.length; i++) {
            Object[] v = PROFILE_VALUES[i];
            if (renderRes().equals(v[0])
                    && fpsLimit() == (int) v[1]
                    && widescreen() == (boolean) v[2]) return i;
        }
        return -1;
    }

    /** Languages the game can be set to. */
    static final String[] LANGUAGES = {
            "PORTUGUÊS (BRASIL)", "INGLÊS", "ESPANHOL (AMÉRICA LATINA)", "FRANCÊS"};
    /** Language codes the rows above stand for, in the same order. */
    static final int[] LANGUAGE_CODES = {17, 1, 20, 2};

    Settings(Context c) { prefs = c.getSharedPreferences("ctr", Context.MODE_PRIVATE); }

    /**
     * With out-of-box values (480, 60, widescreen on), profile() returns 2, so the default set
     * counts as a profile.
     */
    int fpsLimit() { return prefs.getInt("fps_limit", 60); }
    String renderRes() { return prefs.getString("render_res", "480"); }
    boolean widescreen() { return prefs.getBoolean("widescreen", true); }
    boolean fsr() { return prefs.getBoolean("fsr", true); }
    /** FPS counter. */
    boolean showFps() { return prefs.getBoolean("show_fps", true); }
    /** Turnip Vulkan driver instead of the system one. */
    boolean turnip() { return prefs.getBoolean("turnip", true); }
    /** Whether shaders are built ahead of time. */
    boolean shaderPrebuild() { return prefs.getBoolean("shader_prebuild", true); }
    boolean touchControls() { return prefs.getBoolean("touch_controls", true); }
    /** Global size step of the touch controls. */
    int touchSize() { return prefs.getInt("touch_size", 1); }
    /** Global opacity of the touch controls, in percent. */
    int touchOpacity() { return prefs.getInt("touch_opacity", 85); }
    /** Sound during menu navigation. */
    boolean menuSound() { return prefs.getBoolean("menu_sound", true); }
    /** The game's language code (one of LANGUAGE_CODES). */
    int language() { return prefs.getInt("game_language", 17); }
    /** On by default. */
    boolean unlockAll() { return prefs.getBoolean("unlock_all", true); }
    boolean perfHud() { return prefs.getBoolean("perf_hud", true); }
    /** Compact readout instead of the wide one. */
    boolean perfCompact() { return prefs.getBoolean("perf_compact", false); }
    /** Size step of the readout. */
    int perfSize() { return prefs.getInt("perf_size", 1); }
    /** Size multiplier of the readout. */
    float perfScale() { return prefs.getFloat("perf_scale", 1.0f); }
    /** Background opacity of the boxed HUD, in percent. */
    int perfOpacity() { return prefs.getInt("perf_opacity", 90); }

    /** Metrics default on, except frametime, cpuclock, battemp, power and clock. */
    boolean perfItem(String key) {
        // Any other key, including unknown ones, defaults to on.
        boolean known = !key.equals("frametime") && !key.equals("cpuclock")
                && !key.equals("battemp") && !key.equals("power")
                && !key.equals("clock");
        return prefs.getBoolean("perf_" + key, known);
    }

    /** Saved position of the readout; -1/-1 means it was never placed. */
    float[] perfPos() {
        // -1 is the "never placed" sentinel, so a saved position of exactly -1 cannot be told
        // apart from an unset one.
        return new float[]{prefs.getFloat("perf_x", -1f), prefs.getFloat("perf_y", -1f)};
    }

    void putPerfPos(float x, float y) {
        prefs.edit().putFloat("perf_x", x).putFloat("perf_y", y).apply();
    }

    /** Forgets the saved position and scale of the readout. */
    void resetPerfPlace() {
        prefs.edit().remove("perf_x").remove("perf_y").remove("perf_scale").apply();
    }

    /** Generic writers for the settings rows. */
    void put(String key, Object v) {
        // Boolean, Integer and Float keep their types. Anything else is stored through
        // String.valueOf, so null becomes "null".
        SharedPreferences.Editor e = prefs.edit();
        if (v instanceof Boolean) e.putBoolean(key, (Boolean) v);
        else if (v instanceof Integer) e.putInt(key, (Integer) v);
        else if (v instanceof Float) e.putFloat(key, (Float) v);
        else e.putString(key, String.valueOf(v));
        e.apply();
    }

    /** Back to out-of-the-box values: clears every saved setting in one step. */
    void reset() { prefs.edit().clear().apply(); }

    /** Saved {dx, dy, scale} of a touch control, or {0, 0, 1} when it is unset or
     *  unreadable. */
    float[] layout(String key) {
        String v = prefs.getString("tc_" + key, null);
        if (v != null) {
            String[] p = v.split(",");
            try {
                // Fewer than three fields, or a field that is not a number, falls back to the
                // default below.
                return new float[]{Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2])};
            } catch (Exception ignored) {}
        }
        return new float[]{0f, 0f, 1f};
    }

    void setLayout(String key, float[] v) {
        // Stored as plain float text, e.g. {12.5, -3, 1.2} becomes "12.5,-3.0,1.2".
        prefs.edit().putString("tc_" + key, v[0] + "," + v[1] + "," + v[2]).apply();
    }

    /** Wipes every tc_* position plus the global touch size and opacity. */
    void resetLayout() {
        SharedPreferences.Editor e = prefs.edit();
        // Keys come from a snapshot of the store, and all removals are applied together in one
        // edit.
        for (String k : prefs.getAll().keySet())
            if (k.startsWith("tc_")) e.remove(k);
        e.remove("touch_size").remove("touch_opacity").apply();
    }

    /** The start-time settings joined into one comparable string. */
    String startSettings() {
        // Defaults give "480|true|true|60|true|true|true|17". The FPS counter, touch and HUD
        // options are not part of it.
        return renderRes() + "|" + widescreen() + "|" + fsr() + "|" + fpsLimit()
                + "|" + turnip() + "|" + shaderPrebuild() + "|" + unlockAll()
                + "|" + language();
    }

    String summary() {
        return renderRes() + "p · " + (widescreen() ? "Widescreen" : "16:9")
                + " · " + fpsLimit() + " FPS · " + (turnip() ? "Turnip" : "Driver do sistema");
    }

    /** Rewrites bbport.ini, preserving every key it already has and overriding only
     *  ours. */
    void writeIni(Context c, float aspect) throws Exception {
        File ctr = Runtime.base(c);
        // Starts from the existing bbport.ini, or from bbport.default.ini when there
        // is none yet.
        File ini = new File(ctr, "bbport.ini");
        // When neither file exists, only our keys get written.
        File base = ini.isFile() ? ini : new File(ctr, "bbport.default.ini");
        Map<String, String> mine = new LinkedHashMap<>();
        mine.put("render_res", renderRes());
        mine.put("display_res", "720");
        // Widescreen needs both the setting and a wide enough screen: 2400x1080 (2.22) qualifies,
        // but 1920x1080 (1.78) writes 0.
        mine.put("phone_widescreen", widescreen() && aspect >= WIDESCREEN_MIN_ASPECT ? "1" : "0");
        mine.put("temporal", fsr() ? "fsr1" : "off");
        // The plain counter is turned off while the performance HUD is on.
        mine.put("show_fps", (showFps() && !perfHud()) ? "1" : "0");
        mine.put("gpu_driver", turnip() ? "turnip" : "system");
        mine.put("shader_prebuild", shaderPrebuild() ? "1" : "0");
        mine.put("patch_60fps", "1");
        mine.put("patch_unlock_all", unlockAll() ? "1" : "0");
        mine.put("fps_limit", Integer.toString(fpsLimit()));

        List<String> lines = new ArrayList<>();
        if (base.isFile()) {
            for (String line : Runtime.read(base).replace("\r", "").split("\n")) {
                int eq = line.indexOf('=');
                // Our keys are dropped wherever they appear, so none are duplicated. Lines without
                // '=', or starting with it, are kept; blank lines are dropped.
                if (eq > 0 && mine.containsKey(line.substring(0, eq).trim())) continue;
                if (!line.isEmpty()) lines.add(line);
            }
        }
        // Our keys go at the end, in the order they were put above.
        for (Map.Entry<String, String> e : mine.entrySet()) lines.add(e.getKey() + "=" + e.getValue());

        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        // Overwrites bbport.ini in place, and base may be this same file, which has already been
        // read into memory.
        try (FileOutputStream f = new FileOutputStream(ini)) {
            f.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
