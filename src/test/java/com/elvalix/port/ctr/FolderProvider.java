package com.elvalix.port.ctr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The phone's storage as the folder picker hands it over: document Uris over a folder the test
 * writes, with paths under it as document ids and children listed by name. A ContentProvider
 * that speaks the documents contract, since Robolectric's resolver asks a provider in the form
 * that DocumentsProvider refuses.
 */
public class FolderProvider extends ContentProvider {
    static final String AUTHORITY = "com.elvalix.port.ctr.test.documents";
    static File top;
    /** How often each document was opened for reading. */
    static final Map<String, Integer> opens = new ConcurrentHashMap<>();
    /** When set, opening a document of this name waits for release. */
    static String holdName;
    static CountDownLatch held, release;

    /** Serves dir and returns the tree Uri of the folder at path under it. */
    static Uri tree(File dir, String path) {
        top = dir;
        opens.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, path);
    }

    @Override public boolean onCreate() { return true; }

    /** The children of the document in a .../document/ID/children Uri. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String parent = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection);
        String[] names = new File(top, parent).list();
        Arrays.sort(names);
        for (String name : names) {
            File f = new File(top, parent + "/" + name);
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, parent + "/" + name)
                    .add(Document.COLUMN_DISPLAY_NAME, name)
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, f.isDirectory() ? null : f.length());
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String id = DocumentsContract.getDocumentId(uri);
        File f = new File(top, id);
        opens.merge(id, 1, Integer::sum);
        if (f.getName().equals(holdName)) {
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
