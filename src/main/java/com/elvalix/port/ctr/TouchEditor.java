/*
 * Builds a floating panel for editing the touch-control layout, with size and opacity buttons plus
 * reset and done. Size changes go to the performance HUD while it is picked, and otherwise to the
 * touch controller's selection. Selection is kept exclusive in both directions: the HUD listener
 * clears the touch selection, and controlSelected clears the HUD. The hint text is rebuilt by
 * selected() after each selection or opacity change and shows the stored opacity. Done turns off
 * HUD editing and detaches its listener before running the callback.
 */
package com.elvalix.port.ctr;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Overlay de edição de layout dos controles de toque.
 * Move (arrastar), redimensiona (pinça / + / −) e muda opacidade; “Restaurar” volta
 * ao padrão. Alterações diretas sobre o {@link TouchController}.
 */
final class TouchEditor extends FrameLayout {

    private final TouchController touch;
    private final PerfHud hud;
    /**
     * Holds the stored touch_opacity value that both opacity() and selected() read.
     */
    private final Settings settings;
    private final TextView hint;

    TouchEditor(Context ctx, TouchController touch, PerfHud hud, Runnable onDone) {
        super(ctx);
        this.touch = touch;
        this.hud = hud;
        if (hud != null) {
            hud.setEditing(true);
            // Runs when the HUD is picked. It clears any touch-control selection so that only the
            // HUD is shown as selected.
            hud.setListener(() -> {
                touch.deselect();   // uma seleção por vez
                selected("MONITOR DE DESEMPENHO");
            });
        }
        settings = new Settings(ctx);

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) CtrUi.dp(ctx, 12);
        panel.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(CtrUi.dp(ctx, 22));
        bg.setColors(new int[]{0xEE163A78, 0xEE061433});
        bg.setStroke((int) CtrUi.dp(ctx, 3), 0xFFFFC21F);
        panel.setBackground(bg);
        panel.setClickable(true);

        panel.addView(new CtrUi.Heading(ctx, "EDITAR CONTROLES", 20));
        hint = new TextView(ctx);
        hint.setTypeface(CtrUi.BODY);
        hint.setTextSize(13);
        hint.setTextColor(0xFFDFEAFF);
        hint.setGravity(Gravity.CENTER);
        panel.addView(hint);

        LinearLayout row1 = new LinearLayout(ctx);
        // 1/1.1 is about 0.909, so one step down followed by one step up returns close to the
        // original size.
        row1.addView(chip(ctx, "TAMANHO −", false, () -> resize(1f / 1.1f)), lp(ctx, 120));
        row1.addView(chip(ctx, "TAMANHO +", false, () -> resize(1.1f)), lp(ctx, 120));
        row1.addView(chip(ctx, "OPACIDADE −", false, () -> opacity(-10)), lp(ctx, 130));
        row1.addView(chip(ctx, "OPACIDADE +", false, () -> opacity(+10)), lp(ctx, 130));
        panel.addView(row1);

        LinearLayout row2 = new LinearLayout(ctx);
        row2.addView(chip(ctx, "RESTAURAR", false, () -> {
            touch.resetLayout();
            if (hud != null) hud.reset();
        }), lp(ctx, 140));
        row2.addView(chip(ctx, "PRONTO", true, () -> {
            if (hud != null) {
                hud.setEditing(false);
                hud.setListener(null);
            }
            onDone.run();
        }), lp(ctx, 140));
        panel.addView(row2);

        LayoutParams lpp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Places the panel 17% of the shorter screen side from the top. For example, 1080x2400
        // gives 0.17*1080 = 183.6, which is truncated to 183 px.
        lpp.topMargin = (int) (0.17f * Math.min(dm.widthPixels, dm.heightPixels));
        addView(panel, lpp);
        // Fills the hint with the no-selection text before the user taps anything.
        selected(null);
    }

    private static LinearLayout.LayoutParams lp(Context ctx, int w) {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                (int) CtrUi.dp(ctx, w), (int) CtrUi.dp(ctx, 42));
        l.setMargins((int) CtrUi.dp(ctx, 3), (int) CtrUi.dp(ctx, 6), (int) CtrUi.dp(ctx, 3), 0);
        return l;
    }

    private static CtrUi.Chip chip(Context ctx, String label, boolean accent, Runnable r) {
        CtrUi.Chip c = new CtrUi.Chip(ctx, label);
        // Sets the chip's selected flag only when accent is true; here only PRONTO passes true.
        c.selected = accent;
        c.setOnClickListener(v -> r.run());
        return c;
    }

    private void resize(float factor) {
        // A picked HUD takes priority over any touch-control selection.
        if (hud != null && hud.picked()) hud.resize(factor);
        else touch.resizeSelected(factor);
    }

    /** Seleção exclusiva: selecionar um controle desmarca o monitor de desempenho. */
    void controlSelected(String label) {
        // A null label leaves the HUD selection as it is.
        if (hud != null && label != null) hud.deselect();
        selected(label);
    }

    private void opacity(int delta) {
        // Clamps the value to 20..100. For example, 25 − 10 = 15 becomes 20, and 95 + 10 = 105
        // becomes 100.
        settings.put("touch_opacity",
                Math.max(20, Math.min(100, settings.touchOpacity() + delta)));
        // Called after the new value is stored.
        touch.applyOpacity();
        // Resets the hint to the no-selection text, even if a control was selected, so the new
        // percentage is shown.
        selected(null);
    }

    void selected(String label) {
        int op = settings.touchOpacity();
        String ui = "  ·  opacidade " + op + "%";
        hint.setText(label != null
                ? "Selecionado: " + label + " — arraste para mover, pinça ou − / + para o tamanho" + ui
                : "Toque e arraste um botão para mover · − / + sem seleção muda todos" + ui);
    }
}
