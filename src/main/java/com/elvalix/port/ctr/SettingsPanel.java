/*
 * Builds and draws the tabbed settings card, turning each tab into rows of titled chip choices,
 * toggle grids, pill buttons and notes that read from and write to the shared Settings. The
 * constructor lays out a header, a tab strip and a scrolling column, then calls show(0). Choosing
 * a tab calls show(int), which empties the column and rebuilds it for that tab. Every edit made
 * through row or toggles first writes the value to Settings and then calls Listener.changed, so
 * the host learns of each change. The in-game flag picks a tab set that starts with a JOGO tab and
 * leaves out SISTEMA.
 */
package com.elvalix.port.ctr;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

// The settings modal: a single tabbed menu speaking the app's visual language.
final class SettingsPanel extends LinearLayout {

    /**
     * Callbacks to the host. changed runs after every setting written through a chip row or toggle
     * and after a reset; close and editControls are bound to the back button and to pills.
     */
    interface Listener {
        void changed();
        void close();
        void editControls();

        // In-game only: open the port's own menu (same as L3+R3 on the pad).
        default void portMenu() { }

        // In-game only: restart the game so the new video / driver settings apply.
        default void restartGame() { }
    }

    /**
     * Tab labels double as switch keys in show(int), so a label must match its case string exactly
     * or the tab falls to the default branch.
     */
    private static final String[] TABS =
            { "VÍDEO", "DESEMPENHO", "DRIVER", "CONTROLES", "SISTEMA" };
    // In-game the graphics tabs only apply after a restart, so a leading JOGO tab
    // offers the restart.
    private static final String[] GAME_TABS =
            { "JOGO", "VÍDEO", "DESEMPENHO", "DRIVER", "CONTROLES" };

    /**
     * Receives the index of the toggled label and its new state from toggles.
     */
    interface Toggle {
        void set(int index, boolean on);
    }

    private final Settings settings;
    private final Listener listener;
    private final boolean inGame;
    private final String[] tabNames;
    /**
     * Fill, outline and checker-ribbon paints are kept across frames; onDraw gives the first two
     * fresh gradient shaders on each draw.
     */
    private final Paint panel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strip = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Tab strip whose picks call show(int) with the chosen index.
     */
    private final CtrUi.ChipGroup tabs;
    /**
     * Column that show(int) empties and refills; rows, pills and notes are always appended here.
     */
    private final LinearLayout content;
    private final ScrollView scroll;

    SettingsPanel(Context context, Settings settings, Listener listener, boolean inGame) {
        super(context);
        this.settings = settings;
        this.listener = listener;
        this.inGame = inGame;
        this.tabNames = inGame ? GAME_TABS : TABS;
        // A clickable view consumes the touches it receives, so taps on the card's empty areas are
        // not passed on to views behind it.
        setClickable(true);
        setOrientation(VERTICAL);
        // LinearLayout skips onDraw by default; without this the card background, ribbon and
        // border would not be painted.
        setWillNotDraw(false);
        int pad = (int) dp(18);
        setPadding(pad, (int) dp(26), pad, pad);
        border.setStyle(Paint.Style.STROKE);
        // The ribbon bitmap repeats along x and clamps along y, so it tiles across the card's
        // width while one tile's height covers the ribbon; onDraw scales it through the local
        // matrix.
        strip.setShader(new BitmapShader(
                CtrUi.bitmap(context, "checker_strip"),
                Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        CtrUi.IconButton back = new CtrUi.IconButton(context, "back");
        back.setOnClickListener(v -> listener.close());
        header.addView(back, new LayoutParams((int) dp(54), (int) dp(54)));
        header.addView(new CtrUi.Heading(context, "CONFIGURAÇÕES", 30),
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header);

        // Initial selection 0 matches the show(0) call at the end of the constructor.
        tabs = new CtrUi.ChipGroup(context, tabNames, 0, this::show);
        LayoutParams tabsLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tabsLp.setMargins(0, (int) dp(6), 0, (int) dp(8));
        addView(tabs, tabsLp);

        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll area take whatever height the header and tab
        // strip leave free.
        addView(scroll, new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));

        // Must run last, because show uses tabs, content and scroll, which are only assigned
        // above.
        show(0);
    }

    private float dp(float dp) {
        return CtrUi.dp(getContext(), dp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float radius = dp(26);
        float inset = dp(4);
        // The card is inset 4dp from every edge. The border below is stroked 4dp wide and centred
        // on this outline, so it reaches 2dp outward and stays inside the view.
        RectF card = new RectF(inset, inset, w - inset, h - inset);

        // Card fill: a dark vertical gradient.
        panel.setShader(new LinearGradient(0, 0, 0, h, new int[]{
                0xf0163a78, 0xf00c2250, 0xf0061433 }, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(card, radius, radius, panel);

        // The checker ribbon along the top.
        canvas.save();
        // The clip pulls in by 0.6 of the corner radius on each side, so the ribbon stays clear of
        // the rounded corners. It also limits the ribbon vertically to between 4dp and 14dp below
        // the card top.
        canvas.clipRect(card.left + radius * 0.6f, card.top + inset,
                card.right - radius * 0.6f, card.top + dp(14));
        float stripH = dp(14);
        // The scale makes one bitmap tile exactly 14dp tall. For example, a 28px-high bitmap at a
        // density where 14dp is 42px gives a scale of 1.5.
        float scale = stripH / CtrUi.bitmap(getContext(), "checker_strip").getHeight();
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        // Shifting the shader down by the inset aligns the top of the tile with the top of the
        // clip. The rect drawn below is taller than the clip, and the clip trims it.
        m.postTranslate(0, card.top + inset);
        strip.getShader().setLocalMatrix(m);
        canvas.drawRect(card.left, card.top, card.right, card.top + dp(18), strip);
        canvas.restore();

        border.setStrokeWidth(inset);
        border.setShader(new LinearGradient(0, 0, 0, h, new int[]{
                0xfffff3a0, 0xffffc21f, 0xffb86200 }, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(card, radius, radius, border);
    }

    /**
     * Looks a tab up by label and shows it; a label that is not in the current tab set does
     * nothing. Callbacks use this to rebuild a tab by name.
     */
    void show(String tab) {
        for (int i = 0; i < tabNames.length; i++) {
            if (tabNames[i].equals(tab)) {
                show(i);
            }
        }
    }

    /**
     * The index must be valid for tabNames; it also moves the tab strip's highlight, so calls from
     * code keep the strip in step with the content.
     */
    void show(int tab) {
        tabs.select(tab);
        content.removeAllViews();
        // Rebuilt content starts at the top instead of keeping the previous tab's scroll offset.
        scroll.scrollTo(0, 0);
        String name = tabNames[tab];
        // In-game the graphics tabs only apply after a restart; say so.
        if (inGame && (name.equals("VÍDEO") || name.equals("DESEMPENHO")
                || name.equals("DRIVER"))) {
            note("Tela, resolução, nitidez, limite de FPS, shaders e driver valem "
                    + "quando o jogo reinicia: aba JOGO → APLICAR E REINICIAR. O "
                    + "monitor de desempenho muda na hora.");
        }
        switch (name) {
            // In-game tab: the pills only forward to the listener, and the language and unlock
            // rows share their code with SISTEMA.
            case "JOGO":
                pill("gold", "flag", "CONTINUAR", listener::close);
                pill("blue", "pad", "EDITAR CONTROLES", listener::editControls);
                pill("blue", "gear", "MENU DO PORT (L3+R3)", listener::portMenu);
                pill("red", "back", "APLICAR E REINICIAR", listener::restartGame);
                languageRow();
                unlockRow();
                note("O jogo pausa (START) ao abrir este painel; depois de fechar, "
                        + "continue pelo menu de pausa do jogo. Aplicar e reiniciar "
                        + "volta à tela de título com a resolução, o widescreen, o "
                        + "driver e o limite de FPS novos; o progresso salvo fica.");
                break;
            case "VÍDEO":
                row("PERFIL RÁPIDO", "Ajusta tudo de uma vez. CELULAR FRACO: 180p, "
                                + "30 FPS e tela 16:9 (o mais leve). MÉDIO: 360p a 60 "
                                + "FPS. FORTE: 480p a 60 FPS. ULTRA: 720p a 60 FPS.",
                        Settings.PROFILES, settings.profile(), index -> {
                            // A profile changes several stored values at once, so the whole tab is
                            // rebuilt to show them. The rebuild is posted so it runs after this
                            // chip callback and the changed call that follows it in row, rather
                            // than removing the chip group while its click is still being handled.
                            settings.applyProfile(index);
                            post(() -> show("VÍDEO"));
                        });
                row("TELA", "Widescreen ocupa a tela toda do celular, sem bordas "
                                + "pretas, com menus e HUD corrigidos (layout 21:9 do "
                                + "port, ajustado à largura de cada tela). Clássica é "
                                + "a 16:9 original. Em telas estreitas (tablets, "
                                + "abaixo de 1,95:1) o jogo fica em 16:9.",
                        new String[] { "WIDESCREEN 21:9", "CLÁSSICA 16:9" },
                        settings.widescreen() ? 0 : 1,
                        index -> settings.put("widescreen", index == 0));
                row("RESOLUÇÃO INTERNA", "180p: celulares fracos (imagem bem suave). "
                                + "360p: leve, menos calor. 480p: o equilíbrio. "
                                + "720p: mais nítida, pesa bem mais. 1080p: a nativa "
                                + "do PS4, só para celulares muito fortes e frios.",
                        new String[] { "180p", "360p", "480p", "720p", "1080p" },
                        Math.max(0, Arrays.asList(Settings.RES)
                                .indexOf(settings.renderRes())),
                        index -> settings.put("render_res", Settings.RES[index]));
                row("NITIDEZ (FSR 1)", "Amplia a cena para a tela com o FSR 1 da "
                                + "AMD, mais nítido que o filtro comum.",
                        new String[] { "LIGADA", "DESLIGADA" },
                        settings.fsr() ? 0 : 1,
                        index -> settings.put("fsr", index == 0));
                break;
            case "DESEMPENHO":
                // Builds FPS labels from Settings.FPS. If the stored limit matches no entry, the
                // last entry is shown as selected.
                String[] fps = new String[Settings.FPS.length];
                int fpsSel = Settings.FPS.length - 1;
                for (int i = 0; i < fps.length; i++) {
                    fps[i] = Settings.FPS[i] + " FPS";
                    if (Settings.FPS[i] == settings.fpsLimit()) {
                        fpsSel = i;
                    }
                }
                row("LIMITE DE FPS", "Menos FPS = menos calor e quadros mais "
                                + "estáveis. Em 60 o celular esquenta e a GPU baixa o clock.",
                        fps, fpsSel, index -> settings.put("fps_limit", Settings.FPS[index]));
                row("PRÉ-COMPILAR SHADERS", "No primeiro início o jogo prepara os "
                                + "shaders para esta GPU (uns 10 segundos), para as "
                                + "corridas não travarem.",
                        new String[] { "LIGADO", "DESLIGADO" },
                        settings.shaderPrebuild() ? 0 : 1,
                        index -> settings.put("shader_prebuild", index == 0));
                row("MONITOR DE DESEMPENHO", "FPS, GPU, CPU, bateria e temperatura "
                                + "sobre o jogo, no estilo do CTR. Muda na hora.",
                        new String[] { "MOSTRAR", "OCULTAR" },
                        settings.perfHud() ? 0 : 1,
                        index -> settings.put("perf_hud", index == 0));
                // This row is the inverse of the others: index 0 (COMPLETO) stores compact as
                // false, and index 1 stores true.
                row("ESTILO DO MONITOR", "Completo: painel com barras. Compacto: "
                                + "uma linha só.",
                        new String[] { "COMPLETO", "COMPACTO" },
                        settings.perfCompact() ? 1 : 0,
                        index -> settings.put("perf_compact", index == 1));
                // Each item's current state is read from Settings; toggles stores a change under
                // the key "perf_" plus that item's ITEMS entry.
                boolean[] itemState = new boolean[PerfHud.ITEMS.length];
                for (int i = 0; i < itemState.length; i++) {
                    itemState[i] = settings.perfItem(PerfHud.ITEMS[i]);
                }
                toggles("O QUE MOSTRAR", "Toque para ligar ou desligar cada item.",
                        PerfHud.ITEM_LABELS, itemState,
                        (i, on) -> settings.put("perf_" + PerfHud.ITEMS[i], on));
                row("TAMANHO DO MONITOR", "No editor dá para ajustar mais fino "
                                + "(− / +) e arrastar para qualquer lugar.",
                        new String[] { "PEQUENO", "MÉDIO", "GRANDE", "ENORME" },
                        settings.perfSize(), index -> settings.put("perf_size", index));
                // If the stored opacity is not one of these four values, the chip at index 2 (90%)
                // is shown as selected. The lambda maps the chosen index back to the percentage.
                int[] opac = { 50, 70, 90, 100 };
                int opSel = 2;
                for (int i = 0; i < opac.length; i++) {
                    if (opac[i] == settings.perfOpacity()) {
                        opSel = i;
                    }
                }
                row("OPACIDADE DO MONITOR", null,
                        new String[] { "50%", "70%", "90%", "100%" }, opSel,
                        index -> settings.put("perf_opacity", opac[index]));
                // Moving and resizing the monitor goes through the same editor as the touch
                // controls.
                pill("blue", "pad", "MOVER E REDIMENSIONAR", listener::editControls);
                break;
            case "DRIVER":
                row("DRIVER DA GPU", "Turnip (Mesa, Gen8 V37) vem no app e é "
                                + "cerca de 10 vezes mais rápido neste port que o "
                                + "driver da Samsung. Use o do sistema só se o "
                                + "Turnip der problema.",
                        new String[] { "TURNIP GEN8 V37", "DRIVER DO SISTEMA" },
                        settings.turnip() ? 0 : 1,
                        index -> settings.put("turnip", index == 0));
                note("Turnip: driver Vulkan de código aberto do projeto Mesa para "
                        + "GPUs Adreno, na versão do DevExemplo usada pelo "
                        + "Bloodborne-Android. Feito para Adreno 7xx/8xx (Snapdragon "
                        + "8 Gen 1 em diante).");
                break;
            case "CONTROLES":
                pill("gold", "pad", "EDITAR POSIÇÃO E TAMANHO", listener::editControls);
                note("No editor: arraste cada botão para onde quiser, use a pinça "
                                + "ou − / + para o tamanho de um botão (ou de todos, "
                                + "sem nenhum selecionado) e ajuste a opacidade.");
                row("CONTROLES NA TELA", "Com um controle conectado eles somem "
                                + "sozinhos; toque na tela para trazê-los de volta.",
                        new String[] { "MOSTRAR", "OCULTAR" },
                        settings.touchControls() ? 0 : 1,
                        index -> settings.put("touch_controls", index == 0));
                row("TAMANHO GERAL", "Todos os botões juntos; o tamanho de cada um "
                                + "no editor fica por cima.",
                        new String[] { "PEQUENO", "MÉDIO", "GRANDE" },
                        settings.touchSize(), index -> settings.put("touch_size", index));
                // Same fallback as the monitor opacity, but here index 2 is 85%.
                int[] opacity = { 40, 60, 85, 100 };
                int opacitySel = 2;
                for (int i = 0; i < opacity.length; i++) {
                    if (opacity[i] == settings.touchOpacity()) {
                        opacitySel = i;
                    }
                }
                row("OPACIDADE", null,
                        new String[] { "40%", "60%", "85%", "100%" }, opacitySel,
                        index -> settings.put("touch_opacity", opacity[index]));
                break;
            case "SISTEMA":
            // Any tab name without its own case ends up here.
            default:
                languageRow();
                unlockRow();
                row("SOM DO MENU", "O trailer do jogo toca com som na tela "
                                + "inicial.",
                        new String[] { "LIGADO", "DESLIGADO" },
                        settings.menuSound() ? 0 : 1,
                        index -> settings.put("menu_sound", index == 0));
                pill("red", "back", "RESTAURAR PADRÕES", () -> {
                    // Values are reset first and the listener is told. The tab is then rebuilt so
                    // its chips show the defaults, and nothing else is rebuilt.
                    settings.reset();
                    listener.changed();
                    show("SISTEMA");
                });
                note("Port Android do CTR Nitro-Fueled 0.4.0: o jogo do PS4 roda "
                        + "pelo FEX (código x86-64) e pelo renderizador Vulkan do "
                        + "port (PortExemplo/bbport).");
                break;
        }
    }

    // Shared by the JOGO and SISTEMA tabs.
    private void languageRow() {
        // The stored language code is compared with ==; if no entry matches, the first option
        // stays selected.
        int selected = 0;
        for (int i = 0; i < Settings.LANGUAGE_CODES.length; i++) {
            if (Settings.LANGUAGE_CODES[i] == settings.language()) {
                selected = i;
            }
        }
        row("IDIOMA DO JOGO", "Textos e vozes do jogo. A edição dos EUA "
                        + "(CUSA13795) tem português do Brasil, inglês, espanhol da "
                        + "América Latina e francês. Vale quando o jogo inicia ou "
                        + "reinicia.",
                new String[] { "PORTUGUÊS BR", "INGLÊS", "ESPANHOL", "FRANCÊS" }, selected,
                index -> settings.put("game_language", Settings.LANGUAGE_CODES[index]));
    }

    // Shared by the JOGO and SISTEMA tabs.
    private void unlockRow() {
        row("DESBLOQUEAR TUDO", "Todos os personagens, karts, pistas, peças e skins "
                        + "liberados (patch Unlock Everything, de ModderExemplo, para a "
                        + "versão 1.21). Vale quando o jogo inicia ou reinicia.",
                new String[] { "LIGADO", "DESLIGADO" },
                settings.unlockAll() ? 0 : 1,
                index -> settings.put("unlock_all", index == 0));
    }

    // A titled set of independent toggle chips, 4 per row.
    private void toggles(String title, String description, String[] labels,
            boolean[] state, Toggle toggle) {
        // A null options array makes row add only the title and description, and the chip grid
        // follows below them.
        row(title, description, null, -1, null);
        LinearLayout currentRow = null;
        Context context = getContext();
        for (int i = 0; i < labels.length; i++) {
            // A new horizontal row starts every fourth label. Each chip gets weight 1, so the
            // chips share a row's width equally.
            if (i % 4 == 0) {
                currentRow = new LinearLayout(context);
                LayoutParams lp = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, (int) dp(4), 0, 0);
                content.addView(currentRow, lp);
            }
            CtrUi.Chip chip = new CtrUi.Chip(context, labels[i]);
            chip.selected = state[i];
            final int index = i;
            // The chip flips its own selected state and redraws itself, because there is no
            // ChipGroup to manage it. The new state is written through toggle before changed is
            // called.
            chip.setOnClickListener(v -> {
                chip.selected = !chip.selected;
                chip.invalidate();
                toggle.set(index, chip.selected);
                listener.changed();
            });
            LayoutParams lp = new LayoutParams(0, (int) dp(40), 1);
            lp.setMargins((int) dp(3), 0, (int) dp(3), 0);
            currentRow.addView(chip, lp);
        }
        // Pad the last row so cells stay equal-width.
        int left = labels.length % 4;
        for (int i = left; i > 0 && i < 4; i++) {
            currentRow.addView(new View(context),
                    new LayoutParams(0, 1, 1));
        }
    }

    /**
     * Pills have a fixed 360x54dp size and sit left-aligned with an 8dp left margin.
     */
    private void pill(String tone, String icon, String label, Runnable action) {
        CtrUi.PillButton pill = new CtrUi.PillButton(getContext(), tone, icon, label);
        pill.setOnClickListener(v -> action.run());
        LayoutParams lp = new LayoutParams((int) dp(360), (int) dp(54));
        lp.setMargins((int) dp(8), (int) dp(10), 0, (int) dp(2));
        content.addView(pill, lp);
    }

    /**
     * The listener parameter hides the panel's field; this.listener below is the panel's Listener.
     * A chip pick calls the row's own handler first and then the panel-wide changed.
     */
    private void row(String title, String description, String[] options,
            int selected, CtrUi.ChipGroup.Listener listener) {
        Context context = getContext();
        TextView label = new TextView(context);
        label.setText(title);
        label.setTypeface(CtrUi.TITLE);
        label.setTextSize(17);
        label.setTextColor(0xffffe27a);
        label.setShadowLayer(dp(2), 0, dp(1.5f), 0xff000000);
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins((int) dp(4), (int) dp(12), 0, 0);
        content.addView(label, lp);

        // A null description leaves out the help line, as with the opacity rows.
        if (description != null) {
            TextView help = new TextView(context);
            help.setText(description);
            help.setTypeface(CtrUi.BODY);
            help.setTextSize(13);
            help.setTextColor(0xffbfd6ff);
            help.setPadding((int) dp(4), 0, 0, (int) dp(4));
            content.addView(help);
        }

        // Rows without options stop after their texts; toggles uses this to draw a header only.
        if (options == null) {
            return;
        }
        CtrUi.ChipGroup chips = new CtrUi.ChipGroup(context, options, selected,
                index -> {
                    listener.chosen(index);
                    this.listener.changed();
                });
        content.addView(chips, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Notes use smaller, dimmer text than row descriptions and a 12dp top gap, and they only
     * display text.
     */
    private void note(String text) {
        TextView note = new TextView(getContext());
        note.setText(text);
        note.setTypeface(CtrUi.BODY);
        note.setTextSize(12);
        note.setTextColor(0xff9fb8e0);
        note.setPadding((int) dp(4), (int) dp(12), 0, 0);
        content.addView(note);
    }
}
