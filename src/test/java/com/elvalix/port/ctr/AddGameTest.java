package com.elvalix.port.ctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** ADICIONAR JOGO → ESCOLHER PASTA → the picked folder checked, copied and prepared. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AddGameTest {
    @Rule public TemporaryFolder phone = new TemporaryFolder();

    /** Picks the folder at path on the phone, as the user does through the folder picker. */
    private void pick(MainActivity a, String path) {
        Ui.tap(a, "ADICIONAR JOGO");
        Ui.tap(a, "ESCOLHER PASTA");
        ShadowActivity.IntentForResult picker;
        do picker = shadowOf(a).getNextStartedActivityForResult();
        while (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction()));
        Uri tree = FolderProvider.tree(phone.getRoot(), path);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
    }

    /** The closing dialog's title and text, once the run is over; OK closes it. */
    private static String result(MainActivity a) {
        Ui.until("the closing dialog", () -> Ui.find(a, "ADICIONANDO O JOGO") == null && Ui.find(a, "OK") != null);
        ViewGroup card = (ViewGroup) Ui.find(a, "OK").getParent().getParent();
        String shown = ((TextView) card.getChildAt(0)).getText() + "\n" + ((TextView) card.getChildAt(1)).getText();
        Ui.tap(a, "OK");
        return shown;
    }

    @Test
    public void usGameIsCopiedPreparedAndReady() throws Exception {
        Games.folder(new File(phone.getRoot(), "Jogos/CUSA13795-1.21"), Runtime.TITLE_ID, Runtime.APP_VER);
        MainActivity a = Ui.start();
        pick(a, "Jogos");
        String shown = result(a);
        assertTrue(shown, shown.startsWith("JOGO ADICIONADO\nPronto: CUSA13795 · EUA · v1.21."));
        assertEquals(5000, new File(Runtime.gameDir(a), "media/track.dat").length());
        assertEquals(null, Runtime.missing(a));
        String badge = Ui.badge(a).getText().toString();
        assertTrue(badge, badge.startsWith("JOGO CUSA13795 · EUA · V1.21  ·  PRONTO"));
    }

    @Test
    public void europeanEditionAsksFirstAndCancelCopiesNothing() throws Exception {
        Games.folder(new File(phone.getRoot(), "CUSA14876"), Runtime.EU_TITLE_ID, Runtime.APP_VER);
        MainActivity a = Ui.start();
        pick(a, "CUSA14876");
        Ui.until("the question", () -> Ui.find(a, "EDIÇÃO EUROPEIA") != null);
        Ui.tap(a, "CANCELAR");
        assertEquals("ADICIONAR O JOGO\nCópia cancelada. Nada foi copiado.", result(a));
        assertFalse(Runtime.gameDir(a).exists());

        pick(a, "CUSA14876");
        Ui.until("the question", () -> Ui.find(a, "EDIÇÃO EUROPEIA") != null);
        Ui.tap(a, "COPIAR MESMO ASSIM");
        String shown = result(a);
        assertTrue(shown, shown.startsWith("JOGO ADICIONADO\nPronto: CUSA14876 · EUROPA · v1.21."));
    }

    @Test
    public void foldersThatAreNotTheGameAreRefusedBeforeCopying() throws Exception {
        Games.write(new File(phone.getRoot(), "Fotos/praia.jpg"), new byte[10]);
        Games.folder(new File(phone.getRoot(), "Outro"), "CUSA00001", Runtime.APP_VER);
        Games.folder(new File(phone.getRoot(), "Antigo"), Runtime.TITLE_ID, "01.00");
        MainActivity a = Ui.start();
        pick(a, "Fotos");
        String shown = result(a);
        assertTrue(shown, shown.startsWith("ADICIONAR O JOGO\nNão achei o jogo nessa pasta."));
        pick(a, "Outro");
        shown = result(a);
        assertTrue(shown, shown.startsWith("ADICIONAR O JOGO\nVersão incompatível: esta pasta é Jogo de Teste (CUSA00001)."));
        pick(a, "Antigo");
        shown = result(a);
        assertTrue(shown, shown.startsWith("ADICIONAR O JOGO\nVersão incompatível: a versão é 1.00, e o port precisa da 1.21"));
        assertFalse(Runtime.gameDir(a).exists());
    }

    @Test
    public void cancelledCopyResumesAndAFailedPreparationSaysWhy() throws Exception {
        File game = new File(phone.getRoot(), "CUSA13795-1.21");
        Games.folder(game, Runtime.TITLE_ID, Runtime.APP_VER);
        Games.write(new File(game, "zz/big.dat"), new byte[3 << 20]);
        MainActivity a = Ui.start();
        FolderProvider.holdName = "big.dat";
        FolderProvider.held = new CountDownLatch(1);
        FolderProvider.release = new CountDownLatch(1);
        pick(a, "CUSA13795-1.21");
        Ui.until("the big file", () -> FolderProvider.held.getCount() == 0);
        Ui.tap(a, "CANCELAR");
        FolderProvider.release.countDown();
        assertEquals("ADICIONAR O JOGO\nCópia cancelada. Toque em ADICIONAR JOGO de novo para continuar de onde parou.",
                result(a));
        File copy = Runtime.gameDir(a);
        assertEquals(3000, new File(copy, "eboot.bin").length());
        assertFalse(new File(copy, "zz/big.dat").exists());
        assertFalse(new File(copy, "zz/big.dat.part").exists());

        // The preparation cannot make its out folder: a file stands in its place.
        FolderProvider.holdName = null;
        Games.write(Runtime.outDir(a), new byte[0]);
        pick(a, "CUSA13795-1.21");
        String shown = result(a);
        assertTrue(shown, shown.startsWith("ADICIONAR O JOGO\nA preparação do jogo falhou: não deu para criar "));
        assertTrue(shown, shown.contains("Registro: " + new File(Runtime.gameRoot(a), "prepare.log")));
        assertEquals(3 << 20, new File(copy, "zz/big.dat").length());
        assertEquals(null, FolderProvider.opens.get("CUSA13795-1.21/eboot.bin"));
        assertNotNull(FolderProvider.opens.get("CUSA13795-1.21/zz/big.dat"));
    }
}
