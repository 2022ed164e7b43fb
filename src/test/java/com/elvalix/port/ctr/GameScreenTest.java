package com.elvalix.port.ctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The parts of the game screen that run without starting it (it stands behind the integrity check). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameScreenTest {

    @Test
    public void inGamePanelGameTabRunsItsPillsAndLanguageIsAStartSetting() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Settings settings = new Settings(screen);
        List<String> calls = new ArrayList<>();
        SettingsPanel panel = new SettingsPanel(screen, settings, new SettingsPanel.Listener() {
            @Override public void changed() { calls.add("changed"); }
            @Override public void close() { calls.add("close"); }
            @Override public void editControls() { calls.add("editControls"); }
            @Override public void portMenu() { calls.add("portMenu"); }
            @Override public void restartGame() { calls.add("restartGame"); }
        }, true);
        screen.setContentView(panel);
        panel.show("JOGO");
        for (String pill : new String[]{"CONTINUAR", "EDITAR CONTROLES", "MENU DO PORT (L3+R3)", "APLICAR E REINICIAR"})
            Ui.tap(screen, pill);
        assertEquals(Arrays.asList("close", "editControls", "portMenu", "restartGame"), calls);

        String booted = settings.startSettings();
        Ui.tap(screen, "INGLÊS");
        assertEquals(1, settings.language());
        assertEquals("changed", calls.get(4));
        assertNotEquals(booted, settings.startSettings());
    }

    @Test
    public void iniKeepsTheRuntimeKeysAndWritesOursForTheScreen() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Games.write(new File(Runtime.base(c), "bbport.default.ini"),
                "# port\r\nrender_res=1080\nlog_level=2\n\n".getBytes(StandardCharsets.UTF_8));
        Settings settings = new Settings(c);
        settings.put("render_res", "720");
        File ini = new File(Runtime.base(c), "bbport.ini");

        settings.writeIni(c, 2400f / 1080);
        String wide = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
        assertTrue(wide, wide.startsWith("# port\nlog_level=2\nrender_res=720\ndisplay_res=720\nphone_widescreen=1\n"));
        assertTrue(wide, wide.contains("\nshow_fps=0\n"));

        settings.writeIni(c, 1920f / 1080);
        String narrow = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
        assertEquals(wide.replace("phone_widescreen=1", "phone_widescreen=0"), narrow);
    }
}
