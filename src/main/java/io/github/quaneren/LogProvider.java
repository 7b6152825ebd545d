/*
 * Exposes the two log files in Launcher.dataDir() as read-only content URIs. uriForFile builds a
 * URI from a file's name. fileFor maps a URI back to a file, but only for the exact names nx.log
 * and nx.log.prev and only if the file exists. query reports one row with the name and size,
 * openFile returns a read-only descriptor, and insert, update and delete throw.
 */
package io.github.quaneren;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app's log files (nx.log/nx.log.prev) read-only as content://
 * documents, so they can be handed to a viewer by URI.
 */
public class LogProvider extends ContentProvider {
    /**
     * The authority placed in every URI that uriForFile builds.
     */
    static final String AUTHORITY = "io.github.quaneren.public.logprovider";

    static Uri uriForFile(Context ctx, File f) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(f.getName()).build();
    }

    File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // An exact-name whitelist, so "../x" or "other.log" never reaches the File constructor.
        if (!"nx.log".equals(name) && !"nx.log.prev".equals(name)) {
            throw new FileNotFoundException("not a log file: " + name);
        }
        File f = new File(Launcher.dataDir(), name);
        if (!f.isFile()) {
            throw new FileNotFoundException("no such log file: " + f.getPath());
        }
        return f;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort) {
        try {
            File f = fileFor(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{f.getName(), f.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) { return "text/plain"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode except exactly "r", such as "rw" or "w", is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("read-only: " + mode);
        }
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
}
