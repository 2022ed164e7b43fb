/*
 * Drives MainActivity under Robolectric in landscape the way a user does: it finds views by their
 * text, taps them, sends keys and reads back Settings, badges, started intents and the trailer's
 * player. Ui.start closes the integrity warning, so tests that need the warning build the activity
 * themselves or trigger it again with JOGAR. Games.ready, called before start, makes the badge
 * read ready. The trailer player is reached through the private field "player" only after the
 * video view has been handed a surface.
 */
package com.elvalix.port.ctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The home screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest {

    /** The trailer's player, once the host hands the video view its surface. */
    private static ShadowMediaPlayer video(MainActivity a) throws Exception {
        // Any media source reports a 2000 ms duration and no preparation delay, so the player can
        // prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        TextureView view = Ui.view(a.getWindow().getDecorView(), TextureView.class);
        // Robolectric never creates the surface, so the test calls the listener itself. The
        // activity creates its player only after this call.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
        Ui.idle();
        // Read through reflection, because the player is a private field with no accessor.
        Field player = MainActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        return shadowOf((MediaPlayer) player.get(a));
    }

    @Test
    public void opensFromTheLauncherWithMenuBadgeAndIntegrityWarning() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elvalix.port.ctr");
        // The launcher intent has to resolve to MainActivity, or the app cannot be opened from the
        // launcher.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Ui.idle();
        for (String label : new String[]{"JOGAR", "CONFIGURAÇÕES", "CONTROLES", "TRAILER",
                "ADICIONAR JOGO", "SAIR", "CÓPIA MODIFICADA", "ABRIR O CANAL"})
            assertNotNull(label, Ui.find(a, label));
        assertNotNull(Ui.text(a.getWindow().getDecorView(), t -> t.startsWith("PORT FEITO POR")));
        assertNotNull(Ui.text(a.getWindow().getDecorView(), t -> t.startsWith("INSCREVA-SE NO CANAL")));
        String status = Ui.badge(a).getText().toString();
        // With no game copied, the badge begins with the warning and ends by pointing to ADICIONAR
        // JOGO.
        assertTrue(status, status.startsWith("⚠ Jogo não encontrado"));
        assertTrue(status, status.endsWith("TOQUE EM ADICIONAR JOGO"));
        // Opening the screen asks for READ_EXTERNAL_STORAGE first.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void playAnswersWithTheIntegrityCheckAndStartsNothing() throws Exception {
        // Written before start, so the first status check already finds the game ready.
        Games.ready(RuntimeEnvironment.getApplication());
        MainActivity a = Ui.start();
        assertTrue(Ui.badge(a).getText().toString().contains("PRONTO"));
        // Ui.start closed the integrity warning, so tapping JOGAR has to bring it back.
        assertNull(Ui.find(a, "CÓPIA MODIFICADA"));
        Ui.tap(a, "JOGAR");
        assertNotNull(Ui.find(a, "CÓPIA MODIFICADA"));
        // Drains every started intent and requires each one to carry no component, so no activity
        // of this app was launched.
        for (Intent started; (started = shadowOf(a).getNextStartedActivity()) != null; )
            assertNull(started.getComponent());
        // Playing creates no runtime folder at all.
        assertFalse(Runtime.base(a).exists());
    }

    @Test
    public void settingsRowsSaveAndTheBadgeFollows() throws Exception {
        Games.ready(RuntimeEnvironment.getApplication());
        MainActivity a = Ui.start();
        Settings settings = new Settings(a);
        Ui.tap(a, "CONFIGURAÇÕES");
        // Settings open on the VÍDEO tab, and the badge hides while the panel shows.
        assertTrue(((CtrUi.Chip) Ui.find(a, "VÍDEO")).selected);
        assertNull(Ui.badge(a));

        Ui.tap(a, "720p");
        assertEquals("720", settings.renderRes());
        // The preset overrides the 720 picked just before it: 180p, 30 FPS, widescreen off and the
        // classic 16:9 aspect, and the chips show the new values.
        Ui.tap(a, "CELULAR FRACO");
        assertEquals(30, settings.fpsLimit());
        assertFalse(settings.widescreen());
        assertTrue(((CtrUi.Chip) Ui.find(a, "180p")).selected);
        assertTrue(((CtrUi.Chip) Ui.find(a, "CLÁSSICA 16:9")).selected);

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Closing is animated, so the looper runs for 500 ms before the panel counts as gone.
        Ui.idleFor(500);
        assertNull(Ui.find(a, "PERFIL RÁPIDO"));
        // Once the panel has closed, the badge sums up the saved video settings.
        assertTrue(Ui.badge(a).getText().toString().contains("180P · 16:9 · 30 FPS"));

        Ui.tap(a, "CONFIGURAÇÕES");
        Ui.tap(a, "SISTEMA");
        Ui.tap(a, "RESTAURAR PADRÕES");
        // Restoring defaults brings the resolution back to 480 and selects the LIGADO chip.
        assertEquals("480", settings.renderRes());
        assertTrue(((CtrUi.Chip) Ui.find(a, "LIGADO")).selected);
    }

    @Test
    public void controlsOpenOnTheirTabAndTheBackIconCloses() {
        MainActivity a = Ui.start();
        Ui.tap(a, "CONTROLES");
        assertTrue(((CtrUi.Chip) Ui.find(a, "CONTROLES")).selected);
        Ui.tap(a, "OCULTAR");
        assertFalse(new Settings(a).touchControls());
        // On this panel the topmost IconButton is the back icon. On the bare home screen it is the
        // sound button.
        Ui.view(a.getWindow().getDecorView(), CtrUi.IconButton.class).performClick();
        Ui.idleFor(500);
        assertNull(Ui.find(a, "EDITAR POSIÇÃO E TAMANHO"));
        assertNotNull(Ui.find(a, "JOGAR"));
    }

    @Test
    public void trailerTakesTheScreenUntilATouchBackAOrStart() throws Exception {
        MainActivity a = Ui.start();
        ShadowMediaPlayer video = video(a);
        assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());
        // The trailer plays at 0.55 volume behind the menu.
        assertEquals(.55f, video.getLeftVolume(), 0.001);
        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        Runnable[] enders = {root::performClick,
                () -> a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)),
                () -> a.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(0, KeyEvent.KEYCODE_BUTTON_A)),
                () -> a.onKeyDown(KeyEvent.KEYCODE_BUTTON_START, new KeyEvent(0, KeyEvent.KEYCODE_BUTTON_START))};
        // Every ender runs through the same full-screen cycle, so each one must also restore
        // volume, the button's state and the menu's alpha.
        for (Runnable end : enders) {
            // Found again on each pass while the menu shows, because Ui.find skips views that are
            // not shown.
            TextView play = Ui.find(a, "JOGAR");
            Ui.tap(a, "TRAILER");
            Ui.idleFor(400);
            // While the trailer is full screen, its volume rises to 1, JOGAR is disabled and the
            // menu fades to alpha 0.
            assertEquals(1f, video.getLeftVolume(), 0.001);
            assertFalse(play.isEnabled());
            assertEquals(0f, ((View) play.getParent()).getAlpha(), 0.001);
            end.run();
            Ui.idleFor(400);
            assertTrue(play.isEnabled());
            assertEquals(1f, ((View) play.getParent()).getAlpha(), 0.001);
            assertEquals(.55f, video.getLeftVolume(), 0.001);
        }
    }

    @Test
    public void soundButtonTogglesMenuSoundIconAndVideoVolume() throws Exception {
        MainActivity a = Ui.start();
        ShadowMediaPlayer video = video(a);
        CtrUi.IconButton sound = Ui.view(a.getWindow().getDecorView(), CtrUi.IconButton.class);
        sound.performClick();
        assertFalse(new Settings(a).menuSound());
        // assertSame needs CtrUi.bitmap to return the very bitmap the button shows, so it must
        // give the same instance for a name.
        assertSame(CtrUi.bitmap(a, "sound_off"), ((BitmapDrawable) sound.getDrawable()).getBitmap());
        // Muting the menu also silences the trailer, and unmuting returns it to 0.55.
        assertEquals(0f, video.getLeftVolume(), 0);
        sound.performClick();
        assertTrue(new Settings(a).menuSound());
        assertSame(CtrUi.bitmap(a, "sound_on"), ((BitmapDrawable) sound.getDrawable()).getBitmap());
        assertEquals(.55f, video.getLeftVolume(), 0.001);
    }

    @Test
    public void channelOpensTheSubscribeLinkOrSaysWhereToGo() {
        MainActivity a = Ui.start();
        View card = Ui.text(a.getWindow().getDecorView(), t -> t.startsWith("INSCREVA-SE"));
        card.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The first click starts an ACTION_VIEW intent on CHANNEL_SUBSCRIBE.
        assertEquals(Uri.parse(MainActivity.CHANNEL_SUBSCRIBE), view.getData());

        // From here on Robolectric throws when no activity can take an intent. The second click
        // must catch that and show the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        card.performClick();
        Ui.idle();
        assertEquals("Abra no navegador: youtube.com/@CanalExemplo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitFinishesTheApp() {
        MainActivity a = Ui.start();
        Ui.tap(a, "SAIR");
        // SAIR finishes the activity.
        assertTrue(a.isFinishing());
    }
}
