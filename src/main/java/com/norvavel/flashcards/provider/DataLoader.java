/*
 * Runs one export or one import in the background and reports the result as a string. The bundle
 * decides the work. A file name sends the live deck to Const.DIR_STORAGE, as Excel when the name
 * ends in .xls and through exportData otherwise. A URI is read with checkData or checkDataExcel,
 * and the checked rows go to importData. When both keys are present, only the export runs.
 */
package com.norvavel.flashcards.provider;

import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.norvavel.flashcards.Const;
import com.norvavel.flashcards.R;
import com.norvavel.flashcards.util.CsvUtils;
import com.norvavel.flashcards.util.FileUtils;

import java.io.File;
import java.util.List;

/**
 * Exports or imports the live deck off the main thread. The result is "" when all went well,
 * else a message for the user.
 */
public class DataLoader extends AsyncTaskLoader<String> {

    private static final String TAG = DataLoader.class.getSimpleName();

    private static final String KEY_FILE_NAME = "file_name";
    private static final String KEY_URI = "uri";
    private static final String KEY_NEW_DECK_NAME = "new_deck_name";

    private static final String EXTENSION_EXCEL = ".xls";

    private Bundle mBundle;

    /**
     * @param context Context
     * @param bundle  "file_name" to export, "uri" to import, or null for no work
     */
    public DataLoader(Context context, Bundle bundle) {
        super(context);
        mBundle = bundle;
    }

    @Override
    protected void onStartLoading() {
        // Starts the work each time the loader is started; no earlier result is kept or handed
        // back.
        forceLoad();
    }

    @Override
    public String loadInBackground() {
        if (mBundle == null) {
            return "";
        }
        Context context = getContext();

        String fileName = mBundle.getString(KEY_FILE_NAME);
        if (fileName != null) {
            // The path is Const.DIR_STORAGE with the file name appended directly, so no separator
            // is added here.
            File dir = new File(Const.DIR_STORAGE);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Log.d(TAG, "EXPORT : " + Const.DIR_STORAGE + fileName);
            boolean exported;
            if (fileName.endsWith(EXTENSION_EXCEL)) {
                exported = CsvUtils.exportExcel(context, Const.DIR_STORAGE + fileName);
            } else {
                exported = CsvUtils.exportData(context, Const.DIR_STORAGE + fileName);
            }
            return exported ? "" : context.getString(R.string.message_export_error);
        }

        String uriString = mBundle.getString(KEY_URI);
        if (uriString != null) {
            Uri uri = Uri.parse(uriString);
            // The new deck name is only logged here; importData is given just the URI and the
            // rows.
            Log.d(TAG, "IMPORT : " + uri + " (new deck : " + mBundle.getString(KEY_NEW_DECK_NAME) + ")");
            List<ContentValues> values;
            if (FileUtils.isExcel(context, uri)) {
                values = CsvUtils.checkDataExcel(context, uri);
            } else {
                values = CsvUtils.checkData(context, uri);
            }
            // Nothing read: the deck is left as it is (an overwrite would leave it without cards).
            if (values.isEmpty()) {
                return context.getString(R.string.message_import_error);
            }
            CsvUtils.importData(context, uri, values);
        }
        // Reached after an import, or when the bundle holds neither key.
        return "";
    }
}
