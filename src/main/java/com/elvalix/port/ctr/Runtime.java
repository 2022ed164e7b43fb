package com.elvalix.port.ctr;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Where things live + the checks that decide whether the game can run. */
final class Runtime {
    /** The game builds the port accepts: the US release (CUSA13795) and the
     *  European one (CUSA14876). */
    static final String TITLE_ID = "CUSA13795";
    static final String EU_TITLE_ID = "CUSA14876";
    /** The only update this port accepts: 1.21. Base or 1.00 alone will not boot. */
    static final String APP_VER = "01.21";

    /**
     * Internal app storage: the unpacked runtime lives here and the game under gameRoot, so
     * neither is visible to other apps.
     */
    static File base(Context c) { return new File(c.getFilesDir(), "ctr"); }
    static File gameRoot(Context c) { return new File(c.getFilesDir(), "game"); }

    /** The game folder under the app's external files directory, or null when that
     *  directory is not available. */
    static File sharedGameRoot(Context c) {
        File dir = c.getExternalFilesDir(null);
        return dir == null ? null : new File(dir, "game");
    }
    /**
     * The folder name is fixed; which region it holds is read from the param.sfo inside it.
     */
    static File gameDir(Context c) {
        return new File(gameRoot(c), "CUSA13795-1.21");
    }
    static File outDir(Context c) { return new File(gameRoot(c), "out"); }
    static File log(Context c) { return new File(gameRoot(c), "last_run.log"); }

    /** Null when the folder is ready to boot, otherwise the reason it is not
     *  (missing eboot, wrong region or version, not prepared yet). */
    static String missing(Context c) {
        // The checks run in this order, so each message can assume the earlier checks passed:
        // eboot present, then region and version, then preparation.
        if (!new File(gameDir(c), "eboot.bin").isFile())
            return "Jogo não encontrado em:\n" + gameDir(c)
                    + "\n\nCopie a pasta CUSA13795-1.21 (jogo base + update 1.21) para lá.";
        String bad = incompatible(paramSfo(gameDir(c)));
        if (bad != null) return "Versão incompatível: " + bad;
        if (needsPreparation(c))
            return "O jogo ainda não foi preparado: toque em JOGAR para preparar (uma vez só).";
        return null;
    }

    /** Whether a supported game is in place but one of the generated files in the
     *  out folder is still missing. */
    static boolean needsPreparation(Context c) {
        // An absent or unsupported game reports false here, so missing() shows that reason instead
        // of asking to prepare.
        if (!new File(gameDir(c), "eboot.bin").isFile() || incompatible(paramSfo(gameDir(c))) != null)
            return false;
        for (String f : new String[]{"boot-linked.bin", "import_names.txt",
                "content.bin", "patches.bin", "gcn_shaders.bin"})
            if (!new File(outDir(c), f).isFile()) return true;
        return false;
    }

    /** The folder's param.sfo, or an empty map when it is not there or not readable. */
    static Map<String, String> paramSfo(File gameDir) {
        File sfo = new File(gameDir, "sce_sys/param.sfo");
        try (RandomAccessFile f = new RandomAccessFile(sfo, "r")) {
            // At most 64 KiB is read. An entry past that point throws inside parseSfo, and only
            // the pairs before it are kept.
            byte[] b = new byte[(int) Math.min(f.length(), 65536)];
            f.readFully(b);
            return parseSfo(b);
        } catch (Exception e) { return new HashMap<>(); }
    }

    /** Whether the param.sfo values describe a region and version the port can run.
     *  Returns a human reason when it cannot, or null when it can. */
    static String incompatible(Map<String, String> sfo) {
        String title = sfo.get("TITLE_ID");
        String ver = sfo.get("APP_VER");
        if (title == null)
            return "não achei o param.sfo do jogo (sce_sys/param.sfo): a pasta não parece um jogo de PS4 descompactado.";
        // Falls back to the title id when the SFO has no TITLE entry.
        String name = sfo.containsKey("TITLE") ? sfo.get("TITLE") : title;
        if (!(title.equals(TITLE_ID) || title.equals(EU_TITLE_ID)))
            return "esta pasta é " + name + " (" + title + "). O port roda só o "
                    + "Crash Team Racing Nitro-Fueled dos EUA (CUSA13795) ou da Europa (CUSA14876).";
        // A missing APP_VER shows as "?". The leading zero is dropped for display, so "01.21"
        // reads as "1.21".
        if (!APP_VER.equals(ver))
            return "a versão é " + (ver != null ? ver.replaceFirst("^0", "") : "?")
                    + ", e o port precisa da 1.21: copie o update 1.21 por cima do jogo base "
                    + "(a versão 1.00 sozinha ou outros updates não rodam).";
        return null;
    }

    /** Reads every key/value pair out of an SFO (param.sfo) blob. */
    static Map<String, String> parseSfo(byte[] b) {
        Map<String, String> out = new HashMap<>();
        // Any offset outside the buffer throws and is swallowed here, so a damaged SFO yields the
        // pairs read so far.
        try {
            ByteBuffer d = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            // A blob without the expected magic yields an empty map.
            if (d.getInt(0) != 0x46535000) return out;
            // The header holds the key table offset at 8, the data table offset at 12 and the
            // entry count at 16.
            int keyOfs = d.getInt(8), dataOfs = d.getInt(12), count = d.getInt(16);
            for (int i = 0; i < count; i++) {
                // Entries are 16 bytes each and start at byte 20, so entry 2 sits at 20 + 2*16 =
                // 52.
                int off = 20 + i * 16;
                int key = d.getShort(off) & 0xffff;
                int type = d.getShort(off + 2) & 0xffff;
                int used = d.getInt(off + 4);
                int data = d.getInt(off + 12);
                // Key names are NUL-terminated; the scan also stops at the end of the buffer.
                int ks = keyOfs + key, ke = ks;
                while (ke < b.length && b[ke] != 0) ke++;
                String name = new String(b, ks, ke - ks, StandardCharsets.UTF_8);
                String val;
                // Type 0x0404 entries hold a 32-bit little-endian integer rather than text.
                if (type == 0x0404)
                    val = Integer.toString(d.getInt(dataOfs + data));
                else
                    val = new String(b, dataOfs + data, Math.max(0, used - 1), StandardCharsets.UTF_8);
                out.put(name, val);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** "CUSA13795 · EUA · v1.21", for the screen, or null when no game is installed. */
    static String gameVersion(Context c) {
        Map<String, String> sfo = paramSfo(gameDir(c));
        String title = sfo.get("TITLE_ID"), ver = sfo.get("APP_VER");
        if (title == null) return null;
        String region = title.equals(TITLE_ID) ? "EUA"
                : title.equals(EU_TITLE_ID) ? "EUROPA" : "região desconhecida";
        return title + " · " + region + " · v" + (ver != null ? ver.replaceFirst("^0", "") : "?");
    }

    /** Unpacks the bundled runtime into files/ctr. Versioned: skipped when the stamp
     *  matches the shipped version and the probe binary is executable. */
    static synchronized void install(Context c) throws Exception {
        File ctr = base(c);
        String want = readAsset(c, "runtime.version").trim();
        File stamp = new File(ctr, ".runtime-version");
        // The stamp is written last, so a version match only counts after a complete unpack with
        // the probe binary executable.
        if (stamp.isFile() && read(stamp).trim().equals(want)
                && new File(ctr, "bionic/bin/bb-probe").canExecute())
            return;

        ctr.mkdirs();
        // tar needs a file path, so the asset is copied out to a temporary file first.
        File part = new File(c.getFilesDir(), "runtime.tar.part");
        try (InputStream in = c.getAssets().open("runtime.tar");
             OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        // Clear the previous bionic tree before unpacking the new one.
        deleteTree(new File(ctr, "bionic"));
        // stderr is merged into stdout so that a failure message ends up in err.
        Process p = new ProcessBuilder("/system/bin/tar", "-oxf", part.getAbsolutePath(),
                "-C", ctr.getAbsolutePath())
                .redirectErrorStream(true).start();
        String err;
        // Output is drained before waitFor so a full pipe cannot stall tar.
        try (InputStream tarOut = p.getInputStream()) { err = readAll(tarOut); }
        int rc = p.waitFor();
        // Throws before the stamp is written, so the next call unpacks again.
        if (rc != 0) throw new IllegalStateException("tar: " + err);
        part.delete();

        // Ensure the entry points are executable.
        for (File f : new File[]{new File(ctr, "bionic/bin/bb-probe"),
                new File(ctr, "bionic/bin/kgsl-chip-id"),
                new File(ctr, "run-ctr.sh"),
                new File(ctr, "prepare-ctr.sh"),
                new File(ctr, "python/bin/python3")})
            if (f.exists()) f.setExecutable(true, true);

        try (FileOutputStream out = new FileOutputStream(stamp)) {
            out.write(want.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String readAsset(Context c, String name) throws Exception {
        try (InputStream in = c.getAssets().open(name)) {
            return readAll(in);
        }
    }

    static String read(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) { return readAll(in); }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        return o.toString("UTF-8");
    }

    /**
     * Depth-first, because a directory deletes only when empty. A path that does not exist is
     * ignored silently.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
