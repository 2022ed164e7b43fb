package com.elvalix.port.ctr;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

/** The running game: a full-screen surface the game presents into, with the touch
 *  controls, performance HUD and settings panel layered over it. Back opens the
 *  panel rather than leaving the game. */
public final class GameActivity extends Activity {
    private FrameLayout root;
    private TouchController touch;
    private TouchEditor editor;
    private SettingsPanel panel;
    private PerfHud hud;
    private View dim;
    private View restartDialog;
    private boolean touchOn;
    private SurfaceView surface;
    private PadBridge pad;
    private AudioBridge audio;

    /**
     * Written by the launch thread and read on the main thread, hence volatile; null while no
     * process is running.
     */
    private volatile Process game;
    private volatile boolean restartRequested;
    private volatile boolean leaving;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keep the screen on and draw into the display cutout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        hideBars();

        // Input and audio bridges to the game, through files in the runtime base.
        File base = Runtime.base(this);
        pad = new PadBridge(new File(base, "pad.state"));
        audio = new AudioBridge(new File(base, "audio.fifo"));

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        touch = new TouchController(this, pad, new TouchController.Listener() {
            @Override public void settings() { openPanel(); }

            @Override public void selected(String id) {
                if (editor != null) editor.controlSelected(id);
            }
        });
        root.addView(touch, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        touchOn = touchAllowed();
        if (!touchOn) touch.setVisibility(View.GONE);

        hud = new PerfHud(this);
        hud.setVisibility(new Settings(this).perfHud() ? View.VISIBLE : View.GONE);
        root.addView(hud, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Overlay stack over the game: dim scrim + settings panel, later the touch
        // editor and the restart dialog.
        dim = new View(this);
        dim.setBackgroundColor(0xAA000000);
        dim.setClickable(true);
        // Tapping the scrim closes the panel the same way Back does, including the restart prompt.
        dim.setOnClickListener(v -> closePanel());
        dim.setVisibility(View.GONE);
        root.addView(dim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        panel = new SettingsPanel(this, new Settings(this), new SettingsPanel.Listener() {
            @Override public void editControls() { openEditor(); }

            @Override public void restartGame() {
                hidePanel();
                restart();
            }

            @Override public void portMenu() {
                hidePanel();
                touch.pulse("menu");
            }

            @Override public void changed() { applyTouchSettings(); }

            @Override public void close() { closePanel(); }
        }, true);
        panel.setVisibility(View.GONE);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        root.addView(panel, panelLp);
        setContentView(root);
        // Its width needs the root's laid-out size, not known until it lays out.
        root.post(() -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
            // 66% of the root width, e.g. a 2400 px root gives a 1584 px panel.
            lp.width = (int) (root.getWidth() * 0.66f);
            lp.setMargins(0, (int) CtrUi.dp(this, 12), 0, (int) CtrUi.dp(this, 12));
            panel.setLayoutParams(lp);
        });

        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            // surfaceChanged can fire again on resize or rotation; this flag keeps it to a single
            // launch, using the first size reported.
            boolean started;

            @Override public void surfaceCreated(SurfaceHolder h) {}

            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hgt) {
                if (started) return;
                started = true;
                // launch blocks on the game process, so it has to stay off the main thread.
                new Thread(() -> launch(w, hgt), "CTR-launch").start();
            }

            @Override public void surfaceDestroyed(SurfaceHolder h) {}
        });
    }

    private void launch(int width, int height) {
        // The integrity check runs before anything is installed or started; a non-null problem
        // ends the activity.
        String blocked = Integrity.problem(this);
        if (blocked != null) { fail(Integrity.message(blocked)); return; }

        try {
            Runtime.install(this);
        } catch (Exception exc) {
            fail("Falha ao instalar o runtime: " + exc.getMessage());
            return;
        }

        File base = Runtime.base(this);

        // Screen size handed to the game, rounded down to even values.
        int w = width & ~1;
        int h = height & ~1;

        // The native presenter draws the game's frames onto this view's Surface.
        Log.i("CTR", BbPresent.start(surface.getHolder(),
                new File(base, "bbpresent.sock").getPath()));

        audio.start();

        boolean firstAttempt = true;
        // Each pass starts one game process; the loop repeats only for a relaunch.
        while (!leaving) {
            try {
                // regenerate the engine config each launch so changed settings apply on restart
                Settings prefs = new Settings(this);
                // The aspect ratio uses the unrounded size; max(1, height) keeps a zero height
                // from dividing by zero.
                prefs.writeIni(this, (float) width / Math.max(1, height));
                // Recorded before the process starts, so closePanel compares against what this
                // boot actually uses.
                runningSettings = prefs.startSettings();

                ProcessBuilder pb = new ProcessBuilder("/system/bin/sh",
                        new File(base, "run-ctr.sh").getPath());
                Map<String, String> env = pb.environment();
                env.put("CTR_BASE", base.getPath());
                env.put("CTR_GAME", Runtime.gameDir(this).getPath());
                env.put("CTR_OUT", Runtime.outDir(this).getPath());
                // The cleared low bit makes these even, e.g. a 2401x1081 surface is sent as
                // 2400x1080.
                env.put("BB_SCREEN_W", String.valueOf(w));
                env.put("BB_SCREEN_H", String.valueOf(h));
                env.put("BB_FPS_LIMIT", String.valueOf(MainActivity.fpsLimit(this)));
                env.put("BB_LANGUAGE", String.valueOf(new Settings(this).language()));
                File logFile = Runtime.log(this);
                logFile.getParentFile().mkdirs();
                pb.redirectErrorStream(true);
                // The first run truncates the log; relaunches append, so output from earlier runs
                // in this activity is kept.
                pb.redirectOutput(firstAttempt ? ProcessBuilder.Redirect.to(logFile)
                                               : ProcessBuilder.Redirect.appendTo(logFile));
                pb.directory(base);
                game = pb.start();
                // onDestroy may have run while this process was starting; it is ended here then.
                if (leaving) game.destroy();

                int code = game.waitFor();
                // Cleared once the process exits, so restart and onDestroy don't destroy a
                // finished process.
                game = null;
                // Exit code 75 or a requested restart relaunches the game.
                if ((code == 75 || restartRequested) && !leaving) {
                    // Reached on exit code 75 or after restart(), whose kill yields some other
                    // code; leaving blocks a relaunch once the activity is being destroyed.
                    restartRequested = false;
                    firstAttempt = false;
                    continue; // reboot on the new settings
                }
                // A process killed by onDestroy exits without a failure message.
                if (!leaving) {
                    fail("O jogo terminou (código " + code + "). Registro: "
                            + Runtime.log(this));
                }
                return;
            } catch (Exception exc) {
                fail("Falha ao iniciar o jogo: " + exc.getMessage());
                return;
            }
        }
    }

    /** Kill the current game process; the launch loop relaunches it with the latest settings. */
    private void restart() {
        restartRequested = true;
        // Local copy, since the launch thread may null game between the check and destroy.
        Process p = game;
        if (p != null) p.destroy();
        Toast.makeText(this, "Reiniciando o jogo com as novas configurações…", Toast.LENGTH_SHORT).show();
    }

    /** The in-game overlay is up: the panel, the touch editor, or the restart dialog. */
    private boolean overlayOpen() {
        return panel.getVisibility() == View.VISIBLE || editor != null || restartDialog != null;
    }

    private void openPanel() {
        // Ignored while any overlay is up, so the options pulse is only sent when the panel
        // actually opens.
        if (overlayOpen()) return;
        touch.pulse("options");
        showPanel();
    }

    private void showPanel() {
        panel.show("JOGO");
        dim.setVisibility(View.VISIBLE);
        panel.setVisibility(View.VISIBLE);
        panel.setAlpha(0f);
        panel.setScaleX(0.96f);
        panel.setScaleY(0.96f);
        panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
        // Give the panel focus so hardware keys can navigate it.
        panel.post(() -> panel.requestFocus(View.FOCUS_DOWN));
    }

    private void hidePanel() {
        panel.setVisibility(View.GONE);
        dim.setVisibility(View.GONE);
    }

    /**
     * Start settings the running game booted with; written on the launch thread, read on the main
     * thread.
     */
    private volatile String runningSettings;
    private String declinedSettings;

    /** On closing the panel, offer to restart only if the start settings changed
     *  (compared against what the running game booted with) and weren't declined before. */
    private void closePanel() {
        hidePanel();
        String now = new Settings(this).startSettings();
        // No prompt before the first launch has recorded runningSettings, when nothing changed, or
        // when this exact settings string was already declined; a further change prompts again.
        if (runningSettings == null || now.equals(runningSettings)
                || now.equals(declinedSettings)) return;
        restartDialog = CtrUi.dialog(root, "REINICIAR O JOGO?",
                "Você mudou uma opção que só vale quando o jogo reinicia (resolução, tela, nitidez, "
                + "limite de FPS, shaders, driver, idioma ou desbloqueio). Reiniciar agora? "
                + "O jogo volta à tela de título; o progresso salvo fica.",
                "REINICIAR AGORA", "red", () -> { restartDialog = null; restart(); },
                "DEPOIS", () -> { restartDialog = null; declinedSettings = now; });
    }

    private void openEditor() {
        hidePanel();
        touch.setVisibility(View.VISIBLE);
        touch.setEditing(true);
        editor = new TouchEditor(this, touch, hud.getVisibility() == View.VISIBLE ? hud : null, () -> {
            touch.setEditing(false);
            root.removeView(editor);
            editor = null;
            applyTouchSettings();
            showPanel(); // back to the panel's first tab
        });
        root.addView(editor, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Re-layout + repaint the touch controls after the panel changes their size/opacity,
     *  and show/hide the overlay + performance HUD live (no restart). */
    private void applyTouchSettings() {
        touch.layoutControls();
        touch.applyOpacity();
        hud.setVisibility(new Settings(this).perfHud() ? View.VISIBLE : View.GONE);
        hud.invalidate();
        touchOn = touchAllowed();
        // While the editor is open the controls stay visible for editing; visibility is only
        // applied once it closes.
        if (editor == null) touch.setVisibility(touchOn ? View.VISIBLE : View.GONE);
    }

    private void fail(String message) {
        main.post(() -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            Log.e("CTR", message);
            finish();
        });
    }

    @SuppressWarnings("deprecation")
    private void hideBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideBars();
        else touch.release(); // never leave a button held while backgrounded
    }

    /** Touch controls are on in the settings and not forced off by a hide_touch file. */
    private boolean touchAllowed() {
        return new Settings(this).touchControls()
                && !new File(Runtime.base(this), "hide_touch").exists();
    }

    /** A gamepad taking over releases and hides the on-screen controls. */
    private void gamepadUsed() {
        if (touch.getVisibility() == View.VISIBLE) {
            touch.release();
            touch.setVisibility(View.GONE);
        }
    }

    /** Back on a gamepad belongs to the game, not the panel. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The masked comparison requires every SOURCE_GAMEPAD bit, not just the input-class bit
        // keyboards share.
        boolean fromGamepad = (event.getSource() & InputDevice.SOURCE_GAMEPAD)
                == InputDevice.SOURCE_GAMEPAD;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !fromGamepad) {
            // Only ACTION_UP acts, but the DOWN is consumed too, so the system never sees either
            // half of Back.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (editor != null) { // keyboard Esc / Back exits the layout editor
                    // Same teardown as the editor's close callback, plus ending HUD editing.
                    touch.setEditing(false);
                    hud.setEditing(false);
                    root.removeView(editor);
                    editor = null;
                    applyTouchSettings();
                    showPanel();
                } else if (panel.getVisibility() == View.VISIBLE) {
                    closePanel();
                } else {
                    openPanel();
                }
            }
            return true; // Back never leaves the activity
        }
        if (overlayOpen()) {
            // While the panel is up, BUTTON_B closes it.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B
                    && event.getAction() == KeyEvent.ACTION_UP
                    && panel.getVisibility() == View.VISIBLE) {
                closePanel();
                return true;
            }
            return super.dispatchKeyEvent(event); // menu navigation only
        }
        // pad.key returns true when it took the event as game input; that also hides the touch
        // controls.
        if (pad.key(event)) { gamepadUsed(); return true; } // game input, panel closed
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if (overlayOpen())
            return super.dispatchGenericMotionEvent(e); // the overlay keeps the input
        if (pad.motion(e)) { gamepadUsed(); return true; }
        return super.dispatchGenericMotionEvent(e);
    }

    /** Touches go to the touch controls while no overlay is open; the overlay
     *  handles its own touches (scrim close / editor drags). */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With touch controls off, touches take the normal view dispatch.
        if (!overlayOpen() && touchOn) {
            // re-show on a fresh touch after a gamepad hid the controls
            if (touch.getVisibility() != View.VISIBLE
                    && event.getActionMasked() == MotionEvent.ACTION_DOWN)
                touch.setVisibility(View.VISIBLE);
            if (touch.getVisibility() == View.VISIBLE) {
                touch.raw(event);
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the audio is muted on pause; the game process keeps running.
        audio.mute(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        audio.mute(false);
        hideBars();
    }

    @Override
    protected void onDestroy() {
        // Set first so the launch loop, woken by the kill below, exits instead of relaunching or
        // reporting a failure.
        leaving = true;
        Process p = game;
        if (p != null) p.destroy();
        audio.stop();
        super.onDestroy();
    }

}
