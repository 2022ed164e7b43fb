/*
 * Builds game folders on disk for the tests. sfo() writes a param.sfo byte image with three UTF-8
 * entries. folder() lays out a game folder around it, and ready() adds the prepared outputs under
 * Runtime.outDir so the home screen treats the game as ready.
 */
package com.elvalix.port.ctr;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Game folders as the tests need them: a param.sfo and the files a copied game holds. */
final class Games {
    private Games() {}

    /** A param.sfo with TITLE_ID, APP_VER and TITLE as UTF-8 entries. */
    static byte[] sfo(String titleId, String appVer) {
        String[][] entries = {{"TITLE_ID", titleId}, {"APP_VER", appVer}, {"TITLE", "Jogo de Teste"}};
        // The header is 20 bytes, followed by a 16-byte index row per entry, so the key table
        // starts at 20 + 3·16 = 68. Keys of 9, 8 and 6 bytes with their terminators give keysLen
        // 23, so data starts at 91.
        int keyOfs = 20 + entries.length * 16, keysLen = 0, dataLen = 0;
        for (String[] e : entries) {
            keysLen += e[0].length() + 1;
            dataLen += e[1].getBytes(StandardCharsets.UTF_8).length + 1;
        }
        // allocate zero-fills the buffer, which gives every key and value the zero terminator
        // counted in keysLen and dataLen.
        ByteBuffer b = ByteBuffer.allocate(keyOfs + keysLen + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x46535000).putInt(4, 0x101).putInt(8, keyOfs)
                .putInt(12, keyOfs + keysLen).putInt(16, entries.length);
        int key = 0, data = 0;
        for (int i = 0; i < entries.length; i++) {
            byte[] k = entries[i][0].getBytes(StandardCharsets.UTF_8);
            byte[] v = entries[i][1].getBytes(StandardCharsets.UTF_8);
            int off = 20 + i * 16;
            // Each index row holds the key's offset, the format word, the value length (used and
            // maximum) with its terminator, and the value's offset in the data table.
            b.putShort(off, (short) key).putShort(off + 2, (short) 0x0204)
                    .putInt(off + 4, v.length + 1).putInt(off + 8, v.length + 1).putInt(off + 12, data);
            // Absolute puts leave the position alone, so the buffer is moved explicitly before
            // each relative put of a key or value.
            b.position(keyOfs + key);
            b.put(k);
            b.position(keyOfs + keysLen + data);
            b.put(v);
            key += k.length + 1;
            data += v.length + 1;
        }
        // Returns the buffer's backing array, which is exactly the allocated size.
        return b.array();
    }

    /** A game folder: eboot.bin, sce_sys/param.sfo and a file in a subfolder. */
    static void folder(File dir, String titleId, String appVer) throws IOException {
        write(new File(dir, "eboot.bin"), new byte[3000]);
        write(new File(dir, "sce_sys/param.sfo"), sfo(titleId, appVer));
        write(new File(dir, "media/track.dat"), new byte[5000]);
    }

    /** The US game copied and prepared, ready for JOGAR. */
    static void ready(Context c) throws IOException {
        // The folder uses Runtime's own title id and version, so the app's checks against them
        // pass.
        folder(Runtime.gameDir(c), Runtime.TITLE_ID, Runtime.APP_VER);
        // A one-byte file is enough for each of these prepared outputs.
        for (String f : new String[]{"boot-linked.bin", "import_names.txt", "content.bin",
                "patches.bin", "gcn_shaders.bin"})
            write(new File(Runtime.outDir(c), f), new byte[1]);
    }

    static void write(File f, byte[] data) throws IOException {
        // Creates missing parent folders, such as sce_sys and media, and then overwrites any file
        // already there.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
