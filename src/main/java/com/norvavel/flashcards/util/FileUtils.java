/*
 * Helpers for files on device storage: unpacking a zip asset into a folder entry by entry,
 * renaming a file within one folder, and telling whether a URI points to an Excel workbook.
 * isExcel tries three checks in turn: the resolver's MIME type, then the URI's last path segment,
 * then, for content URIs only, the display name returned by a query. A file handed over with a
 * generic type can therefore still be recognised by its name.
 */
package com.norvavel.flashcards.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for decks and imports.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    private static final String MIME_EXCEL = "application/vnd.ms-excel";
    private static final String MIME_EXCEL_OPENXML =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Unpacks a zip from assets into dir, keeping the entry names (paths inside the zip).
     *
     * @param context   Context
     * @param dir       target folder
     * @param assetName zip file name in assets
     * @throws IOException when the asset cannot be read or a file cannot be written
     */
    public static void extractZipFiles(Context context, String dir, String assetName) throws IOException {
        InputStream inputStream = context.getAssets().open(assetName);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        // One 8 KB buffer is reused for every entry. read on the ZipInputStream returns -1 at the
        // end of the current entry, so each output file gets only that entry's bytes.
        byte[] buffer = new byte[8192];
        try {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made before every file, since a zip may list a file without
                // an earlier directory entry for its folder.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    while ((n = zipInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Closed in finally so a failed write does not leave the output open; the
                    // IOException still propagates to the caller.
                    out.close();
                }
                Log.d(TAG, "EXTRACTED : " + file);
            }
        } finally {
            // Closing the zip stream also closes the asset stream it wraps.
            zipInputStream.close();
        }
    }

    /**
     * Renames dir/from to dir/to.
     *
     * @return true when the file was renamed
     */
    public static boolean renameFile(File dir, String from, String to) {
        // renameTo signals failure by returning false rather than throwing, for example when
        // dir/from does not exist.
        boolean renamed = new File(dir, from).renameTo(new File(dir, to));
        Log.d(TAG, "RENAME : " + from + "->" + to + " : " + renamed);
        return renamed;
    }

    /**
     * True for an .xls or .xlsx file, told by the resolver's MIME type, else by the name ending
     * (the URI's last path segment, or the display name of a content URI).
     */
    public static boolean isExcel(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        if (MIME_EXCEL.equals(type) || MIME_EXCEL_OPENXML.equals(type)) {
            return true;
        }
        if (isExcelName(uri.getLastPathSegment())) {
            return true;
        }
        // Only content URIs are queried for a display name; any other URI has already been judged
        // by its path.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor c = context.getContentResolver().query(
                    uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // Only the first row is checked. A cursor with no rows, or a null cursor,
                        // falls through to false.
                        return isExcelName(c.getString(0));
                    }
                } finally {
                    c.close();
                }
            }
        }
        return false;
    }

    private static boolean isExcelName(String name) {
        if (name == null) {
            return false;
        }
        // Lowercasing with Locale.US makes "DECK.XLS" match without locale-specific case rules.
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".xls") || lower.endsWith(".xlsx");
    }
}
