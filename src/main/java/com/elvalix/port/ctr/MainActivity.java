/*
 * Builds the launcher screen entirely in code as layers in one FrameLayout: cover art, an optional
 * looping trailer on a TextureView, a darkening overlay, a left column of menu buttons, a status
 * badge, a channel card, a sound toggle and a settings panel that starts hidden. The buttons start
 * the game, open the settings panel on a given tab, switch to full-screen trailer mode, or import
 * the game from a picked folder. The import runs on a background thread that reports progress, and
 * can ask questions, back on the UI thread. The fields trailerMode, importer and editorOpen record
 * which overlay is active, and onKeyDown and the root click listener read them to decide what to
 * close. Video volume is recomputed from the stored menu-sound setting plus trailerMode each time
 * applySound runs.
 */
package com.elvalix.port.ctr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.support.Main;

import io.avm.r7.s;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * A TELA INICIAL do port: JOGAR, CONFIGURAÇÕES, CONTROLES, TRAILER (se houver
 * assets/trailer.mp4), ADICIONAR JOGO e SAIR.
 *
 * TRAILER mostra o vídeo em toda a tela, com o som dele; qualquer toque o encerra.
 *
 * JOGAR: se está tudo pronto, abre o jogo; se o jogo ainda precisa ser preparado,
 * prepara antes.
 *
 * O botão de som no canto liga/desliga o som do vídeo no menu. O vídeo toca por
 * cima da arte de capa.
 */
public final class MainActivity extends Activity {
    /** Canal que o aviso de cópia modificada convida a inscrever. */
    static final String CHANNEL_SUBSCRIBE = "https://www.youtube.com/@CanalExemplo?sub_confirmation=1";

    /**
     * Request code for the folder picker; onActivityResult imports only when a result carries this
     * value.
     */
    private static final int PICK_GAME = 42;

    /** Limite de quadros por segundo, lido das configurações. */
    static int fpsLimit(Context c) { return new Settings(c).fpsLimit(); }

    private Settings settings;
    private FrameLayout root;
    private ImageView keyArt;
    private TextureView video;
    private LinearLayout menu;
    private CtrUi.PillButton play;
    private View shade;
    private TextView status;
    private CtrUi.IconButton sound;
    private CtrUi.ChannelCard channel;
    /**
     * Created hidden; its width is set to 60% of the root only after the first layout pass, in the
     * post at the end of onCreate.
     */
    private SettingsPanel panel;
    /**
     * Root of the touch-control editor overlay while it is shown, null otherwise; Back checks it
     * before any other state.
     */
    private View editorOpen;

    /**
     * Created only once the texture surface is available, and released and set to null when that
     * surface is destroyed or the activity ends, so every use checks for null.
     */
    private MediaPlayer player;
    private Surface videoSurface;
    /**
     * hasTrailer is fixed in onCreate by whether the asset opens; trailerMode is true only while
     * the trailer fills the screen.
     */
    private boolean hasTrailer, trailerMode;
    /**
     * Video size reported by the player; both stay 0 until the first size callback, and fitVideo
     * does nothing while videoW is 0.
     */
    private int videoW, videoH;
    /** Cópia do jogo em andamento; null fora dela. */
    private GameImporter importer;

    /**
     * Views are added in z-order: key art, video, shade, menu, status, channel card, sound button,
     * then the settings panel, so each later view draws over the earlier ones.
     */
    @Override
    protected void onCreate(Bundle b) {
        Main.Start(this);
        s.g(this);
        super.onCreate(b);
        settings = new Settings(this);
        // Lets the window extend into the display cutout on the short edges so the full-screen art
        // reaches the edges.
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideBars();

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF061433);   // fundo até a arte carregar
        FrameLayout.LayoutParams full = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        keyArt = new ImageView(this);
        keyArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try (InputStream in = getAssets().open("keyart.jpg")) {
            keyArt.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception ignored) {
            // sem a arte embutida fica só a cor de fundo: nada quebra
        }
        root.addView(keyArt, full);

        video = new TextureView(this);
        root.addView(video, full);
        try {
            // Opening and closing the descriptor only tests that the asset can be opened; any
            // failure leaves hasTrailer false, which also leaves out the TRAILER button below.
            getAssets().openFd("trailer.mp4").close();
            hasTrailer = true;
        } catch (Exception ignored) { hasTrailer = false; }     // segue sem trailer
        // Without a trailer the TextureView is GONE, so it never gets a surface and no player is
        // ever created.
        if (hasTrailer) startVideo(); else video.setVisibility(View.GONE);

        shade = new Shade(this);
        root.addView(shade, full);

        // Coluna do menu, proporcional à tela.
        menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setGravity(Gravity.CENTER_VERTICAL);
        // Sizes use the landscape-oriented screen dimensions; on a 2400×1080 screen the side
        // padding is 2400 × 0.035 = 84 px.
        int side = (int) (screenW() * 0.035f);
        menu.setPadding(side, (int) (screenH() * 0.03f), side, (int) (screenH() * 0.05f));
        CtrUi.ShineText made = new CtrUi.ShineText(this, "PORT FEITO POR ANA EXEMPLO", 9.5f);
        LinearLayout.LayoutParams madeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        madeLp.gravity = Gravity.START;
        menu.addView(made, madeLp);
        ImageView logo = new ImageView(this);
        logo.setImageBitmap(CtrUi.bitmap(this, "title_logo"));
        logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(
                (int) (screenW() * 0.20f), ViewGroup.LayoutParams.WRAP_CONTENT);
        logoLp.setMargins(0, 0, 0, (int) (screenH() * 0.012f));
        menu.addView(logo, logoLp);
        // Only JOGAR is kept in a field, because it takes the initial focus and refresh sets its
        // alpha from readiness.
        play = button("gold", "flag", "JOGAR", v -> startGame());
        button("blue", "gear", "CONFIGURAÇÕES", v -> openSettings("VÍDEO"));
        button("blue", "pad", "CONTROLES", v -> openSettings("CONTROLES"));
        // Added only when the trailer asset exists, so the number of menu buttons varies.
        if (hasTrailer)
            button("blue", "film", "TRAILER", v -> setTrailerMode(true));
        button("blue", "add", "ADICIONAR JOGO", v -> pickGame());
        // finishAffinity closes this activity together with the activities below it in the same
        // task.
        button("dark", "back", "SAIR", v -> finishAffinity());
        root.addView(menu, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START));

        // Status badge in the lower right; its text is filled in by refresh.
        status = new TextView(this);
        status.setTypeface(CtrUi.TITLE);
        status.setTextSize(13);
        status.setTextColor(0xFFEEF4FF);
        status.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        int pad = (int) dp(12);
        status.setPadding(pad + (int) dp(6), pad / 2, pad + (int) dp(6), pad / 2);
        GradientDrawable badge = new GradientDrawable();
        badge.setCornerRadius(dp(18));
        badge.setColor(0xCC0A1838);
        badge.setStroke((int) dp(2.5f), 0xFFFFC21F);
        status.setBackground(badge);
        FrameLayout.LayoutParams stl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        stl.setMargins(0, 0, (int) dp(28), (int) dp(24));
        root.addView(status, stl);

        // Cartão do canal do YouTube no canto inferior direito: abre o link de inscrição.
        channel = new CtrUi.ChannelCard(this);
        channel.setOnClickListener(v -> openChannel());
        // The card is 27% of the long side by 12% of the short side; its bottom margin is 72 dp
        // larger than the badge's 24 dp, so it sits above the badge.
        FrameLayout.LayoutParams chl = new FrameLayout.LayoutParams((int) (screenW() * 0.27f), (int) (screenH() * 0.12f), Gravity.BOTTOM | Gravity.END);
        chl.setMargins(0, 0, (int) dp(24), (int) dp(24) + (int) dp(72));
        root.addView(channel, chl);

        // Botão de som no canto: liga/desliga o som do menu.
        sound = new CtrUi.IconButton(this, settings.menuSound() ? "sound_on" : "sound_off");
        sound.setFocusable(true);
        // Flips the stored preference, then applySound updates both the icon and the player volume
        // from the new value.
        sound.setOnClickListener(v -> {
            settings.put("menu_sound", !settings.menuSound());
            applySound();
        });
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams((int) dp(56), (int) dp(56), Gravity.TOP | Gravity.END);
        sl.setMargins(0, (int) dp(16), (int) dp(24), 0);
        root.addView(sound, sl);

        // changed refreshes the badge and the sound, close animates the panel away, and
        // editControls swaps the panel for the touch-control editor.
        panel = new SettingsPanel(this, settings, new SettingsPanel.Listener() {
            @Override
            public void changed() {
                refresh();
                applySound();
            }

            @Override
            public void close() {
                closeSettings();
            }

            @Override
            public void editControls() {
                openEditor();
            }
        }, false);
        panel.setVisibility(View.GONE);
        root.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Qualquer toque na tela encerra o trailer.
        root.setOnClickListener(v -> { if (trailerMode) setTrailerMode(false); });
        setContentView(root);

        // Runs after the first layout so root.getWidth() is non-zero; a 2400 px root gives a 1440
        // px panel. The integrity check also runs here, so any warning appears over the finished
        // screen.
        root.post(() -> {
            FrameLayout.LayoutParams pl = (FrameLayout.LayoutParams) panel.getLayoutParams();
            pl.width = (int) (root.getWidth() * 0.60f);
            pl.gravity = Gravity.END;
            pl.setMargins(0, (int) dp(14), (int) dp(20), (int) dp(14));
            panel.setLayoutParams(pl);
            play.requestFocus();
            modified();
        });
        // A result other than PERMISSION_GRANTED asks for both storage permissions.
        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    private float dp(float v) { return CtrUi.dp(this, v); }

    /** Tamanhos da tela sempre no eixo da paisagem: screenW() é o lado maior, screenH() o menor. */
    private int screenW() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        // max and min make the values orientation-independent: a 1080×2400 portrait display still
        // gives W = 2400 and H = 1080.
        return Math.max(m.widthPixels, m.heightPixels);
    }
    private int screenH() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        return Math.min(m.widthPixels, m.heightPixels);
    }

    /** Pílula do menu, com tamanho proporcional à tela. */
    private CtrUi.PillButton button(String accent, String icon, String label, View.OnClickListener click) {
        CtrUi.PillButton b = new CtrUi.PillButton(this, accent, icon, label);
        b.setOnClickListener(click);
        // On 2400×1080 each pill is 600×91 px, with a 12 px left margin and 9 px above and below.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) (screenW() * 0.25f), (int) (screenH() * 0.085f));
        lp.setMargins((int) (screenH() * 0.012f), (int) (screenH() * 0.009f), 0, (int) (screenH() * 0.009f));
        // Pills are appended to menu in call order, so the on-screen order follows the calls in
        // onCreate.
        menu.addView(b, lp);
        return b;
    }

    // ----------------------------------------------------------- adicionar o jogo

    /** Explica o que a cópia exige e abre a escolha da pasta. */
    private void pickGame() {
        if (importer != null) return;   // uma cópia de cada vez
        CtrUi.dialog(root, "ADICIONAR O JOGO",
                "Escolha a pasta do jogo no celular: o Crash Team Racing Nitro-Fueled "
                        + "(CUSA13795 dos EUA ou CUSA14876 da Europa) com o update 1.21 "
                        + "por cima, descompactado (a pasta com eboot.bin). "
                        + "O app confere a versão, copia o jogo e prepara tudo "
                        + "sozinho (uma vez só, alguns minutos). Precisa de uns 18 GB livres.",
                "ESCOLHER PASTA", "gold",
                () -> {
                    // If the device has no folder picker, the exception message is shown in a
                    // toast instead of the app crashing.
                    try {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_GAME);
                    } catch (Exception e) {
                        Toast.makeText(this, "Sem seletor de pastas: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                },
                "CANCELAR", null);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick, or a result without a Uri, does nothing.
        if (req == PICK_GAME && res == RESULT_OK && data != null && data.getData() != null)
            importGame(data.getData());
    }

    /**
     * Tela do ADICIONAR JOGO: etapa atual, barra de progresso e botão para desistir. Com
     * {@code tree} null não copia nada, só prepara o jogo que já está no armazenamento interno.
     */
    private void importGame(Uri tree) {
        FrameLayout scrim = new FrameLayout(this);
        scrim.setBackgroundColor(0xCC000000);
        // A clickable scrim consumes touches, so the menu underneath cannot be pressed while the
        // import runs.
        scrim.setClickable(true);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int m = (int) dp(20);
        box.setPadding(m, m, m, m);
        GradientDrawable bd = new GradientDrawable();
        bd.setCornerRadius(dp(24));
        bd.setColors(new int[]{0xF0163A78, 0xF0061433});
        bd.setStroke((int) dp(3), 0xFFFFC21F);
        box.setBackground(bd);

        box.addView(new CtrUi.Heading(this, "ADICIONANDO O JOGO", 24));
        TextView body = new TextView(this);
        body.setTypeface(CtrUi.BODY);
        body.setTextSize(14);
        body.setTextColor(0xFFDFEAFF);
        body.setText("Lendo a pasta…");
        box.addView(body);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is kept in thousandths; update maps done/of into the range 0..1000.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFFFC21F));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) dp(18));
        barLp.setMargins(0, (int) dp(12), 0, (int) dp(12));
        box.addView(bar, barLp);
        // Desistir: pede à cópia em andamento que pare. Some na etapa de preparação.
        CtrUi.PillButton cancel = new CtrUi.PillButton(this, "red", "back", "CANCELAR");
        box.addView(cancel, new LinearLayout.LayoutParams((int) dp(260), (int) dp(50)));

        scrim.addView(box, new FrameLayout.LayoutParams(
                (int) (screenW() * 0.50f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final GameImporter gi = new GameImporter(this, tree);
        // Set before the worker starts, so pickGame refuses a second import; finished clears it on
        // the UI thread.
        importer = gi;
        cancel.setOnClickListener(v -> {
            // After finished has cleared importer, pressing cancel does nothing.
            if (importer != null) importer.cancel();
        });
        GameImporter.Progress progress = new GameImporter.Progress() {
            @Override
            public void update(String step, long done, long of) {
                runOnUiThread(() -> {
                    // Example: 4.5 GB done of 18 GB gives 4.5e9 × 1000 / 18e9 = 250. The long
                    // multiplication cannot overflow for byte counts, and of ≤ 0 shows 0 instead
                    // of dividing by zero.
                    bar.setProgress(of > 0 ? (int) (done * 1000 / of) : 0);
                    // The step text decides the mode: a step starting with "Preparando" counts
                    // items, shown 1-based as done + 1 of of.
                    if (step.startsWith("Preparando")) {
                        // Na preparação a barra anda por itens, não por bytes, e não há cancelamento.
                        cancel.setVisibility(View.GONE);
                        body.setText(step + "  (" + (done + 1) + " de " + of + ")\n" +
                                "Uma vez só, alguns minutos. Deixe o app aberto.");
                    } else {
                        // Locale.US forces a dot as the decimal separator; byte counts are shown
                        // in decimal gigabytes (1e9).
                        body.setText(String.format(Locale.US,
                                "Copiando: %.2f de %.2f GB  ·  %s", done / 1e9, of / 1e9, step));
                    }
                });
            }

            @Override
            public boolean confirm(String question) {
                // Chamado fora da thread da tela: pergunta na thread da tela e espera a resposta.
                final CountDownLatch wait = new CountDownLatch(1);
                // The one-element array lets the lambdas store the answer. Both buttons count down
                // the latch, so the worker is released whichever button is pressed, and only the
                // confirm button sets go[0] to true.
                final boolean[] go = {false};
                runOnUiThread(() -> CtrUi.dialog(root, "EDIÇÃO EUROPEIA", question, "COPIAR MESMO ASSIM", "gold",
                        () -> {
                            go[0] = true;
                            wait.countDown();
                        }, "CANCELAR", wait::countDown));
                try {
                    // Blocks the calling thread until a button is pressed, so it must not run on
                    // the UI thread, where the dialog itself has to run. An interrupt counts as a
                    // refusal.
                    wait.await();
                } catch (InterruptedException e) {
                    return false;
                }
                return go[0];
            }

            @Override
            public void finished(String error) {
                // Fim da cópia (pronta, cancelada ou com erro): tira a tela e mostra o resultado.
                runOnUiThread(() -> {
                    root.removeView(scrim);
                    // Clearing importer allows a new import; refresh updates the badge for the new
                    // game state before the result dialog opens.
                    importer = null;
                    refresh();
                    String edition = Runtime.gameVersion(MainActivity.this);
                    // A null error means success: a gold dialog naming the edition, or "jogo" when
                    // no version is known. Otherwise the error text is shown in a blue dialog.
                    CtrUi.dialog(root, error == null ? "JOGO ADICIONADO" : "ADICIONAR O JOGO",
                            error == null ? "Pronto: " + (edition == null ? "jogo" : edition) + ". Toque em JOGAR."
                                    : error,
                            "OK", error == null ? "gold" : "blue", null, null, null);
                });
            }
        };
        new Thread(() -> {
            // With no tree, the result of GameImporter.prepare is passed straight to finished as
            // the error, with null meaning success.
            if (tree != null) gi.run(progress);
            else progress.finished(GameImporter.prepare(this, progress));
        }, "CTR-import").start();
    }

    /** Abre o canal do YouTube (link de inscrição) fora do app. */
    private void openChannel() {
        try {
            // Without an app that can view the link, a toast tells the user to open the channel in
            // a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CHANNEL_SUBSCRIBE)));
        } catch (Exception e) {
            Toast.makeText(this, "Abra no navegador: youtube.com/@CanalExemplo", Toast.LENGTH_LONG).show();
        }
    }

    /** Se a cópia do app foi modificada, mostra o aviso e devolve true. */
    private boolean modified() {
        // A null problem means there is nothing to warn about; otherwise the dialog shows the text
        // that Integrity.message builds from it.
        String warning = Integrity.problem(this);
        if (warning == null) return false;

        CtrUi.dialog(root, "CÓPIA MODIFICADA", Integrity.message(warning),
                "ABRIR O CANAL", "red", this::openChannel, "FECHAR", null);

        return true;
    }

    private void startGame() {
        // The checks run in order: the integrity warning blocks everything; pending preparation
        // opens the import screen with a null tree; any other missing piece only refreshes the
        // badge instead of launching the game.
        if (modified()) return;
        if (Runtime.needsPreparation(this)) {
            importGame(null);   // sem pasta nova: só prepara o que já está no armazenamento interno
            return;
        }
        if (Runtime.missing(this) != null) { refresh(); return; }
        startActivity(new Intent(this, GameActivity.class));
    }

    private void openEditor() {
        // Editor dos controles de toque, por cima do menu.
        panel.setVisibility(View.GONE);
        FrameLayout editRoot = new FrameLayout(this);
        editRoot.setBackgroundColor(0x99000000);
        // A separate controller is built only for editing, and its selections reach the editor
        // through the listener set below.
        TouchController editController = new TouchController(this, null, null);
        editRoot.addView(editController, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The performance overlay is added only when its setting is on; otherwise the editor
        // receives null.
        PerfHud hud = settings.perfHud() ? new PerfHud(this) : null;
        if (hud != null) editRoot.addView(hud, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The close callback removes the layer and returns to the settings panel, the same way
        // Back does in onKeyDown.
        TouchEditor editor = new TouchEditor(this, editController, hud, () -> {
            root.removeView(editRoot);
            editorOpen = null;
            openSettings("CONTROLES");   // volta para as configurações, na aba certa
        });
        editController.setListener(new TouchController.Listener() {
            // Settings requests from the controller are ignored while editing; only control
            // selections are forwarded.
            @Override
            public void settings() {
            }

            @Override
            public void selected(String id) {
                editor.controlSelected(id);
            }
        });
        editController.setEditing(true);
        editRoot.addView(editor, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(editRoot, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        editorOpen = editRoot;
        // While editing, these views are hidden; openSettings shows the menu again, and
        // closeSettings restores the other three.
        for (View v : new View[]{menu, status, sound, channel})
            v.setVisibility(View.GONE);
    }

    private void openSettings(String tab) {
        // The menu is shown again because openEditor hides it.
        menu.setVisibility(View.VISIBLE);
        panel.show(tab);
        panel.setVisibility(View.VISIBLE);
        // The panel slides in from 80 dp to the right while fading in over 220 ms.
        panel.setTranslationX(dp(80));
        panel.setAlpha(0f);
        panel.animate().translationX(0).alpha(1f).setDuration(220).start();
        for (View v : new View[]{status, sound, channel}) v.setVisibility(View.GONE);
        // Focus is requested after the panel has been laid out, so a control inside it can take
        // focus.
        panel.post(() -> panel.requestFocus(View.FOCUS_DOWN));
    }

    private void closeSettings() {
        // The other views come back only in the end action, after the 180 ms slide-out, so they do
        // not appear under a panel that is still visible.
        panel.animate().translationX(dp(80)).alpha(0f).setDuration(180).withEndAction(() -> {
            panel.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            sound.setVisibility(View.VISIBLE);
            channel.setVisibility(View.VISIBLE);
            play.requestFocus();
        }).start();
    }

    /** Trailer em toda a tela: esconde o menu e reinicia o vídeo. */
    private void setTrailerMode(boolean on) {
        trailerMode = on;
        // Views fade to alpha 0 or back to 1 but stay VISIBLE and laid out, so the menu children
        // and the channel card are disabled below to keep the invisible buttons from acting.
        float a = on ? 0f : 1f;
        for (View v : new View[]{menu, shade, status, sound, channel})
            v.animate().alpha(a).setDuration(300).start();
        channel.setEnabled(!on);
        menu.setVisibility(View.VISIBLE);
        for (int i = 0; i < menu.getChildCount(); i++) menu.getChildAt(i).setEnabled(!on);
        // Entering trailer mode restarts the video from the beginning; leaving it keeps the video
        // looping as the menu background.
        if (player != null && on) { player.seekTo(0); player.start(); }
        applySound();
        if (!on) play.requestFocus();
    }

    private void refresh() {
        // When something is missing, the badge shows the first line of that message with a warning
        // sign, preceded by the edition if known, or followed by a hint to add the game if not.
        // When nothing is missing, it shows the edition, the settings summary and the unlock flag.
        String miss = Runtime.missing(this);
        String edition = Runtime.gameVersion(this);
        status.setText(miss != null
                // Quando falta o jogo, o aviso diz também como resolver.
                ? ((edition != null ? "JOGO " + edition.toUpperCase() + "\n" : "")
                + "⚠ " + miss.split("\n")[0] + (edition == null ? "\nTOQUE EM ADICIONAR JOGO" : ""))
                : "JOGO " + edition.toUpperCase() + "  ·  PRONTO\n" + settings.summary().toUpperCase()
                + (settings.unlockAll() ? "  ·  TUDO DESBLOQUEADO" : ""));
        // JOGAR looks active when nothing is missing or when only preparation is pending, since
        // startGame handles that case; otherwise it is dimmed to half alpha but stays clickable.
        play.setAlpha(miss == null || Runtime.needsPreparation(this) ? 1f : .5f); // ainda prepara: ok
    }

    private void startVideo() {
        // The player opens only when the TextureView has a surface. Destroying the surface
        // releases the player, and returning true lets the view release the SurfaceTexture.
        video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                openPlayer(st);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                fitVideo();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
    }

    private void openPlayer(SurfaceTexture st) {
        // Offset and length pick the trailer's bytes out of the packaged asset; the descriptor is
        // closed when this block exits.
        try (AssetFileDescriptor afd = getAssets().openFd("trailer.mp4")) {
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            videoSurface = new Surface(st);
            player.setSurface(videoSurface);
            player.setLooping(true);
            player.setOnVideoSizeChangedListener((mp, w, h) -> {
                videoW = w;
                videoH = h;
                fitVideo();
            });
            // Volume is applied before start so the first frames already follow the sound setting;
            // the key art fades only once playback has begun.
            player.setOnPreparedListener(mp -> {
                applySound();
                mp.start();
                keyArt.animate().alpha(0f).setDuration(600).start();   // o vídeo já está rodando
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.w("CTR", "trailer: " + e);
            video.setVisibility(View.GONE);
        }
    }

    /** Ajusta o vídeo para cobrir a tela inteira, centralizado (recortando o excesso). */
    private void fitVideo() {
        // Center-crop: scale by the larger ratio, then express that scale relative to the view's
        // own stretch. Example: a 1920×1080 video in a 2400×1000 view gives s = max(1.25, 0.926) =
        // 1.25, an x scale of 1 and a y scale of 1.35 about the center, cropping 175 px at the top
        // and at the bottom.
        int w = video.getWidth(), h = video.getHeight();
        // Returns early until both the video size and the view size are known; the size callbacks
        // call it again.
        if (videoW == 0 || w == 0)
            return;
        float s = Math.max(w / (float) videoW, h / (float) videoH);
        Matrix m = new Matrix();
        m.setScale(videoW * s / w, videoH * s / h, w / 2f, h / 2f);
        video.setTransform(m);
    }

    // Volume do vídeo: mudo com o som do menu desligado (fora do trailer), cheio no trailer,
    // mais baixo no menu.
    private void applySound() {
        boolean audible = settings.menuSound() || trailerMode;
        // The icon always follows the stored setting, even during the trailer, when audio plays
        // regardless of that setting.
        sound.setIcon(settings.menuSound() ? "sound_on" : "sound_off");
        if (player != null) {
            float v = !audible ? 0 : trailerMode ? 1f : .55f;
            // setVolume throws IllegalStateException when the player is in a state that refuses
            // it; the volume is then left unchanged.
            try {
                player.setVolume(v, v);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Both fields are set to null after release, so later null checks skip them and a second call
     * does nothing.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
    }

    private void hideBars() {
        // Immersive sticky mode hides the bars and shows them only briefly after a swipe; it is
        // reapplied on focus gain and on resume because the system can clear it.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        if (f) hideBars();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideBars();
        // Creates the game directory if it is absent; the result of mkdirs is ignored.
        Runtime.gameRoot(this).mkdirs();
        refresh();
        // Resumes the looping trailer; an IllegalStateException, for example before the player is
        // prepared, is ignored.
        if (player != null) try { player.start(); } catch (IllegalStateException ignored) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) try { player.pause(); } catch (IllegalStateException ignored) {}
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        // Voltar ou B: fecha o editor (voltando às configurações), o trailer ou as configurações.
        // No trailer, A ou START também o encerram.
        boolean back = code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_BUTTON_B;
        // Priority is editor, then trailer, then settings panel; any key left unhandled goes to
        // the default handling, where Back leaves the activity.
        if (back && editorOpen != null) {
            root.removeView(editorOpen);
            editorOpen = null;
            openSettings("CONTROLES");
            return true;
        }
        if (back && trailerMode) { setTrailerMode(false); return true; }
        if (back && panel.getVisibility() == View.VISIBLE) { closeSettings(); return true; }
        if (trailerMode && (code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_BUTTON_START)) {
            setTrailerMode(false);
            return true;
        }
        return super.onKeyDown(code, e);
    }

    /** Escurecimento à esquerda e embaixo, e a faixa quadriculada no rodapé. */
    private static final class Shade extends View {
        /**
         * One Paint draws both gradients, with its shader swapped between the two draws.
         */
        private final Paint scrim = new Paint();
        private final Paint stripe = new Paint(Paint.FILTER_BITMAP_FLAG);

        Shade(Context c) {
            super(c);
            // A faixa se repete na horizontal até a largura da tela.
            Bitmap strip = CtrUi.bitmap(c, "checker_strip");
            // REPEAT tiles the strip across the width; CLAMP in the vertical direction never
            // shows, because the band is drawn exactly one strip tall.
            stripe.setShader(new BitmapShader(strip, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas c) {
            // The left gradient goes from nearly opaque at x = 0, through alpha 0xA0 at 55% of its
            // length, to transparent at 62% of the width; on a 2400 px view the stops fall at 0,
            // 818 and 1488 px.
            int W = getWidth(), H = getHeight();
            // Escurece a esquerda, onde fica o menu.
            Shader gradient = new LinearGradient(0, 0, W * .62f, 0,
                    new int[]{0xEE061433, 0xA0061433, 0x00061433},
                    new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP);
            scrim.setShader(gradient);
            c.drawRect(0, 0, W, H, scrim);
            // Escurece o terço de baixo.
            scrim.setShader(new LinearGradient(0, H * .70f, 0, H,
                    0x00000000, 0x99000000, Shader.TileMode.CLAMP));
            // The second gradient darkens only the bottom 30%, from transparent at 70% of the
            // height to alpha 0x99 at the bottom edge.
            c.drawRect(0, H * .70f, W, H, scrim);
            // Faixa quadriculada no rodapé.
            float band = CtrUi.dp(getContext(), 10);
            // The strip is scaled so its height equals 10 dp and then moved to the bottom edge; a
            // 40 px strip with 10 dp = 30 px scales by 0.75 on both axes, which keeps its aspect
            // ratio.
            Matrix m = new Matrix();
            float ks = band / CtrUi.bitmap(getContext(), "checker_strip").getHeight();
            m.setScale(ks, ks);
            m.postTranslate(0, H - band);
            stripe.getShader().setLocalMatrix(m);
            // An alpha of 200 out of 255 draws the band at about 78% opacity.
            stripe.setAlpha(200);
            c.drawRect(0, H - band, W, H, stripe);
        }
    }
}
