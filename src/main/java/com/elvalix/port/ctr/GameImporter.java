/*
 * Copies a game folder picked through the Storage Access Framework into app storage, then runs a
 * shell script that prepares it. run lists the picked tree with DocumentsContract queries and
 * looks for the folder holding eboot.bin, either at the root or one level down. It reads that
 * folder's sce_sys/param.sfo to reject incompatible versions and to ask before copying the
 * European title, then checks free space. copyTree then streams each file through a ".part" file
 * and renames it, and prepare runs the script. Progress gets byte or step counts, an optional
 * yes/no question and a finished report. cancel only sets a volatile flag that the copy loops
 * poll, so another thread can call it.
 */
package com.elvalix.port.ctr;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Copies the game from a user-chosen folder to the game directory.
 * The picked folder can be the game folder itself, or one that contains it.
 * Names are matched case-insensitively.
 */
final class GameImporter {

    /**
     * Callbacks used by run and prepare. update takes a label plus done/total counts: bytes while
     * copying, script steps while preparing. run waits on confirm's boolean. finished carries null
     * for success or a message.
     */
    interface Progress {
        void update(String fileName, long bytes, long total);
        boolean confirm(String summary);
        void finished(String errorOrNull);
    }

    /**
     * One row from a child-documents query; size is 0 when the provider leaves that column null.
     */
    private static final class Doc {
        final String id, name, mime;
        final long size;

        Doc(String id, String name, String mime, long size) {
            this.id = id;
            this.name = name;
            this.mime = mime;
            this.size = size;
        }

        boolean dir() {
            return DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
        }
    }

    private final Context context;
    private final ContentResolver cr;
    private final Uri tree;
    /**
     * Volatile so a cancel() from another thread is seen by the copy loops without locking.
     */
    private volatile boolean cancelled;

    GameImporter(Context context, Uri treeUri) {
        this.context = context;
        cr = context.getContentResolver();
        tree = treeUri;
    }

    void cancel() { cancelled = true; }

    /**
     * Lists only the direct children of documentId inside the picked tree, not grandchildren; a
     * null cursor gives an empty list.
     */
    private List<Doc> list(String documentId) {
        List<Doc> result = new ArrayList<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        String[] cols = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE
        };
        try (Cursor cursor = cr.query(children, cols, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                result.add(new Doc(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.isNull(3) ? 0 : cursor.getLong(3)));
            }
        }
        return result;
    }

    /**
     * Returns the first case-insensitive match in provider order, or null; if two names differ
     * only in case, the earlier row wins.
     */
    private static Doc find(List<Doc> items, String name) {
        for (Doc item : items) {
            if (item.name.equalsIgnoreCase(name)) return item;
        }
        return null;
    }

    /**
     * Recursive byte total; every folder costs one more query, so the whole source subtree is
     * walked before any copying starts.
     */
    private long size(Doc doc) {
        if (!doc.dir()) return doc.size;
        long total = 0;
        for (Doc child : list(doc.id)) total += size(child);
        return total;
    }

    /**
     * Blocks the calling thread with provider queries and file I/O; any exception thrown inside
     * ends with a "Falha ao copiar" message.
     */
    void run(final Progress progress) {
        try {
            String rootId = DocumentsContract.getTreeDocumentId(tree);
            List<Doc> rootItems = list(rootId);

            // Each pair is (source folder, where to copy it). The picked folder can be the
            // game folder itself (has eboot.bin) or one that contains it.
            final List<Doc> sources = new ArrayList<>();   // document to copy
            final List<File> targets = new ArrayList<>();  // app destination
            File gameDest = Runtime.gameRoot(context);
            // Synthetic Doc for the picked root so it can go through copyTree like any child
            // folder; its empty name is never used as a path.
            Doc rootDoc = new Doc(rootId, "", DocumentsContract.Document.MIME_TYPE_DIR, 0);

            // Only the root and its immediate subfolders are searched: with subfolders A (no
            // eboot.bin) and B (with it), A is listed, then B, and the loop stops at B.
            if (find(rootItems, "eboot.bin") != null) {
                sources.add(rootDoc);
                targets.add(Runtime.gameDir(context));
            } else {
                for (Doc item : rootItems) {
                    if (!item.dir()) continue;
                    if (find(list(item.id), "eboot.bin") != null) {
                        sources.add(item);
                        targets.add(Runtime.gameDir(context));
                        break;
                    }
                }
            }

            // A failed search is still accepted when an earlier import already left eboot.bin in
            // gameDir; sources is then empty, nothing is copied and only prepare runs again.
            if (!targets.contains(Runtime.gameDir(context))
                    && !new File(Runtime.gameDir(context), "eboot.bin").isFile()) {
                progress.finished("Não achei o jogo nessa pasta. Escolha a pasta do jogo"
                        + " (a que tem eboot.bin: o CUSA13795 com o update 1.21 por cima)"
                        + " ou a pasta onde ela está.");
                return;
            }

            // Compatibility check first, before copying
            if (targets.contains(Runtime.gameDir(context))) {
                Map<String, String> sfo = Runtime.parseSfo(readParamSfo(
                        sources.get(targets.indexOf(Runtime.gameDir(context)))));
                String summary = Runtime.incompatible(sfo);
                if (summary != null) {
                    progress.finished("Versão incompatível: " + summary
                            + " Nada foi copiado.");
                    return;
                }
                // The European edition is copied only once the user agrees.
                if (Runtime.EU_TITLE_ID.equals(sfo.get("TITLE_ID")) && !progress.confirm(
                        "Esta pasta é a edição europeia (CUSA14876). Os idiomas do app (IDIOMA DO JOGO)"
                                + " são os da edição dos EUA (CUSA13795). Copiar mesmo assim?")) {
                    progress.finished("Cópia cancelada. Nada foi copiado.");
                    return;
                }
            }

            long total = 0;
            for (Doc item : sources) total += size(item);
            // Free space is measured on the directory that contains the game root.
            long freeSpace = gameDest.getParentFile().getUsableSpace();
            // Needs 64 MiB of headroom beyond the total: a 40 GB copy with 40.05 GB free fails,
            // since 40e9 + 67,108,864 > 40.05e9. Files already copied count toward total, so a
            // resumed import needs room for the whole game again.
            if (total + 64L * 1024 * 1024 > freeSpace) {
                progress.finished(String.format(java.util.Locale.US,
                        "Falta espaço: a cópia tem %.1f GB e há %.1f GB livres.",
                        total / 1e9d, freeSpace / 1e9d));
                return;
            }

            // One-element array so the recursive copyTree calls share one running byte count.
            long[] copied = { 0 };
            for (int i = 0; i < sources.size() && !cancelled; i++) {
                copyTree(sources.get(i), targets.get(i), copied, total, progress);
            }
            // Completed files stay on disk and copyTree skips them by length, which is why running
            // the import again resumes.
            if (cancelled) {
                progress.finished("Cópia cancelada. Toque em ADICIONAR JOGO de novo para continuar de onde parou.");
                return;
            }

            // Leave the game ready to play
            String prepareError = prepare(context, progress);
            if (prepareError != null) {
                progress.finished(prepareError);
                return;
            }
            // Checked even after a successful prepare, so the final message can still report
            // whatever Runtime finds missing.
            String missingNow = Runtime.missing(context);
            progress.finished(missingNow == null ? null
                    : "Jogo copiado, mas: " + missingNow);
        } catch (Exception e) {
            progress.finished("Falha ao copiar: " + e.getMessage());
        }
    }

    /**
     * Runs prepare-ctr.sh on the copied game, logging its output to prepare.log.
     * Returns null on success, otherwise an error message.
     */
    static String prepare(Context context, Progress progress) {
        // Success needs both exit status 0 and a final output line of exactly DONE, so the last
        // line is kept.
        String lastLine = "";
        String error = null;
        try {
            Runtime.install(context);
            File baseDir = Runtime.base(context);
            File script = new File(baseDir, "prepare-ctr.sh");
            ProcessBuilder pb = new ProcessBuilder("/system/bin/sh", script.getPath());
            pb.environment().put("CTR_BASE", baseDir.getPath());
            pb.environment().put("CTR_GAME", Runtime.gameDir(context).getPath());
            pb.environment().put("CTR_OUT", Runtime.outDir(context).getPath());
            // stderr is merged into stdout so this single reader drains all output and error lines
            // also reach the log.
            pb.redirectErrorStream(true);
            pb.directory(baseDir);
            Process process = pb.start();
            // FileWriter truncates, so prepare.log holds only the latest run.
            File log = new File(Runtime.gameRoot(context), "prepare.log");
            try (java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream(), "UTF-8"));
                 java.io.FileWriter logOut = new java.io.FileWriter(log)) {
                String line;
                while ((line = out.readLine()) != null) {
                    logOut.write(line + "\n");
                    // "STEP 3/7 Title" becomes update("Preparando: Title", 2, 7), so the bar shows
                    // the steps finished before this one.
                    java.util.regex.Matcher step = Pattern.compile("^STEP (\\d+)/(\\d+) (.*)").matcher(line);
                    if (step.find()) {
                        progress.update("Preparando: " + step.group(3),
                                Long.parseLong(step.group(1)) - 1, Long.parseLong(step.group(2)));
                    }
                    // A later ERRO: line replaces an earlier one, so the message uses the last
                    // error reported.
                    if (line.startsWith("ERRO:")) error = line.substring("ERRO:".length()).trim();
                    lastLine = line;
                }
            }
            // Reached only after the output stream ends, so waitFor returns once the script has
            // exited.
            int status = process.waitFor();
            if (status == 0 && lastLine.equals("DONE")) return null;
            return "A preparação do jogo falhou"
                    + (error != null ? ": " + error : " (código " + status + ").")
                    + "\nRegistro: " + log;
        } catch (Exception e) {
            return "A preparação do jogo falhou: " + e.getMessage();
        }
    }

    /**
     * Stops reading once 64 KiB have been collected; because the size is checked after each read,
     * the result can run up to one 8 KiB buffer past that. A missing sce_sys or param.sfo, or any
     * exception, gives an empty array.
     */
    private byte[] readParamSfo(Doc gameDoc) {
        try {
            Doc sceSys = find(list(gameDoc.id), "sce_sys");
            Doc sfo = sceSys == null ? null : find(list(sceSys.id), "param.sfo");
            if (sfo == null) return new byte[0];
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, sfo.id);
            try (java.io.InputStream in = cr.openInputStream(uri)) {
                java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && all.size() < 65536) {
                    all.write(buffer, 0, n);
                }
                return all.toByteArray();
            }
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    /**
     * Mirrors a document folder into dest depth-first, adding written bytes to copied[0];
     * cancellation is checked before each entry and after each buffer.
     */
    private void copyTree(Doc dir, File dest, long[] copied, long total,
                          Progress progress) throws Exception {
        dest.mkdirs();
        for (Doc item : list(dir.id)) {
            if (cancelled) return;
            File target = new File(dest, item.name);
            if (item.dir()) {
                copyTree(item, target, copied, total, progress);
                continue;
            }
            // Resume compares length only, so an equal-length file counts as complete; its bytes
            // are still added so the progress count can reach total.
            if (target.isFile() && target.length() == item.size) {
                // Already copied (an interrupted import continues where it stopped)
                copied[0] += item.size;
                progress.update(item.name, copied[0], total);
                continue;
            }
            // Writing to .part and renaming means a file appears under its final name only once
            // fully written, so an interrupted write is copied again next time.
            File partial = new File(dest, item.name + ".part");
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, item.id);
            try (java.io.InputStream in = cr.openInputStream(uri);
                 java.io.OutputStream out = new java.io.FileOutputStream(partial)) {
                byte[] buffer = new byte[1024 * 1024];
                long lastUpdate = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    copied[0] += n;
                    long now = System.nanoTime();
                    // Limits progress callbacks to about one every 150 ms, since each 1 MiB buffer
                    // would otherwise trigger one.
                    if (now - lastUpdate > 150_000_000L) {
                        progress.update(item.name, copied[0], total);
                        lastUpdate = now;
                    }
                    if (cancelled) break;
                }
            }
            if (cancelled) {
                partial.delete();
                return;
            }
            // A failed rename aborts the import; run turns the exception into a "Falha ao copiar"
            // message.
            if (!partial.renameTo(target)) throw new java.io.IOException("não deu para gravar " + target);
            progress.update(item.name, copied[0], total);
        }
    }
}
