package com.norvavel.flashcards.helper;

import android.content.Context;
import android.util.Log;

import com.norvavel.flashcards.provider.FlashcardsDatabaseHelper;
import com.norvavel.flashcards.util.CsvUtils;
import com.norvavel.flashcards.util.FileUtils;
import com.norvavel.flashcards.util.PrefUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * There is only one live database file, always named after DECK_DEFAULT. Each deck is a saved copy
 * of it named "<deck>.db" in the files directory, and switching decks copies files in and out.
 */
public class DeckHelper {

    private static final String TAG = DeckHelper.class.getSimpleName();
    private static final String DECK_DEFAULT = "flashcards";
    private static final String DB_FILE_EXTENSION = ".db";

    private Context mContext;

    /**
     * Constructor
     *
     * @param context Context
     */
    public DeckHelper(Context context) {
        mContext = context;
    }

    /**
     * Create db files for default assets
     */
    public void init() {
        // This runs only when the files directory holds no .db copy at all, which happens on first
        // start.
        if (getDecks(null).length < 1) {

            // Make database instance to get db file
            FlashcardsDatabaseHelper dbHelper = FlashcardsDatabaseHelper.getInstance(mContext);
            // Opening the database forces the live file to exist, so saveDbToLocal has something
            // to copy.
            dbHelper.getReadableDatabase(); // for creating database file

            // Save db to /files/
            saveDbToLocal(PrefUtils.getPrefDeckName(mContext));

            // Extract zip files in assets to /files/
            try {
                String[] files = mContext.getAssets().list("");
                for (String filename : files) {
                    if (filename.endsWith(".zip")) {
                        // Any .db files inside the asset zips land next to the saved copies and
                        // show up as extra decks.
                        FileUtils.extractZipFiles(mContext, mContext.getFilesDir().toString(), filename);
                        Log.d(TAG, "zip file in assets to local : " + filename);
                    }
                }
            } catch (IOException e) {
                // A failure to list or extract assets is only logged. The current deck has already
                // been saved by then.
                e.printStackTrace();
            }
            Log.d(TAG, "SAMPLE DATABASES CREATED");
        }
    }

    /**
     * Create a new empty deck and select it
     */
    public void createDeck(String deckName) {
        // Save current database to /files/
        saveDbToLocal(PrefUtils.getPrefDeckName(mContext));
        // Delete all database records and create blank database
        CsvUtils.deleteAllData(mContext);
        // The live database is saved first so its edits survive the wipe. The blank deck keeps one
        // empty record because the card code expects at least one card.
        CsvUtils.addOneEmptyRecord(mContext);
        // Save db to /files/
        saveDbToLocal(deckName);
        PrefUtils.setPrefDeckName(mContext, deckName);
        Log.d(TAG, "createDeck() : " + deckName);
    }

    /**
     * Change current deck
     */
    public void changeDeck(String deckName) {
        // Save current database to /files/
        String currentName = PrefUtils.getPrefDeckName(mContext);
        // The current deck must be saved before the live file is overwritten, or its unsaved edits
        // are lost. If the target copy is missing, the live database is left as it is.
        saveDbToLocal(currentName);
        // Set database to SELECTED deck
        overrideDbFromLocal(deckName);
        PrefUtils.setPrefDeckName(mContext, deckName);
        Log.d(TAG, "changeDeck() : " + currentName + "->" + deckName);
    }

    /**
     * Rename SELECTED deck
     *
     * @param newName newName
     */
    public void renameDeckName(String newName) {
        // Only the saved copy is renamed. The live database file keeps the DECK_DEFAULT name.
        FileUtils.renameFile(
                mContext.getFilesDir(), getDbFileName(PrefUtils.getPrefDeckName(mContext)), getDbFileName(newName));
        PrefUtils.setPrefDeckName(mContext, newName);
    }

    /**
     * Delete a deck
     *
     * @param deckName deckName to delete
     */
    public boolean deleteDeck(String deckName) {
        File dir = mContext.getFilesDir();
        File file = new File(dir, getDbFileName(deckName));
        // Returns false if the file is absent or could not be removed. The live database and the
        // selected name in preferences are not touched.
        return file.delete();
    }

    /**
     * Get decks
     *
     * @param selected deck name to leave out, or null for all decks
     * @return deck name array
     */
    public String[] getDecks(String selected) {
        File directory = mContext.getFilesDir();
        File[] files = directory.listFiles();
        ArrayList<String> decks = new ArrayList<>();
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(DB_FILE_EXTENSION) &&
                    ((selected == null) || (!name.equals(getDbFileName(selected))))) {
                // Strips the extension: "spanish.db" becomes "spanish".
                decks.add(name.substring(0, name.lastIndexOf(DB_FILE_EXTENSION)));
            }
        }
        return decks.toArray(new String[0]);
    }

    /**
     * Save db file from internal to local
     *
     * @param deckName deckName
     */
    private void saveDbToLocal(String deckName) {
        // The source is always the live DECK_DEFAULT file, whatever deck is selected. The deck
        // name only names the copy.
        File liveDb = mContext.getDatabasePath(getDbFileName(DECK_DEFAULT));
        File filesDir = mContext.getFilesDir();
        File savedDb = new File(filesDir, getDbFileName(deckName));
        if (filesDir.canWrite()) {
            if (liveDb.exists()) {
                try (FileChannel src = new FileInputStream(liveDb).getChannel();
                     // Opening FileOutputStream truncates any earlier copy, so the whole file is
                     // replaced.
                     FileChannel dst = new FileOutputStream(savedDb).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                    Log.d(TAG, "DATABASE SAVED :");
                    Log.d(TAG, liveDb + "");
                    Log.d(TAG, "-> " + savedDb);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                Log.d(TAG, "NOT EXISTS : " + liveDb);
        } else
            Log.d(TAG, "COULD NOT WRITE : " + savedDb);
    }

    /**
     * Save db file from local to internal
     *
     * @param deckName deckName
     */
    private void overrideDbFromLocal(String deckName) {
        File savedDb = new File(mContext.getFilesDir(), getDbFileName(deckName));
        File liveDb = mContext.getDatabasePath(getDbFileName(DECK_DEFAULT));
        // File.canWrite is false for a missing file, so the live database must already exist.
        if (liveDb.canWrite()) {
            if (savedDb.exists()) {
                try (FileChannel src = new FileInputStream(savedDb).getChannel();
                     FileChannel dst = new FileOutputStream(liveDb).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                    Log.d(TAG, "DATABASE OVERRIDE :");
                    Log.d(TAG, savedDb + "");
                    Log.d(TAG, "-> " + liveDb);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                Log.d(TAG, "NOT EXISTS : " + savedDb);
        } else
            Log.d(TAG, "COULD NOT WRITE : " + liveDb);
    }

    private String getDbFileName(String deckName) {
        return deckName + DB_FILE_EXTENSION;
    }
}
