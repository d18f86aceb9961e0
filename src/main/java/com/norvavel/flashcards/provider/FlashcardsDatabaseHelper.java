/*
 * Keeps one SQLiteOpenHelper for the cards database and sets up every connection it opens.
 * getInstance hands back a single helper for each application context. The constructor turns
 * write-ahead logging off, and onConfigure sets a zero page cache on each connection. On first
 * open, onCreate builds the cards table with one starter row.
 */
package com.norvavel.flashcards.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens the live deck database "flashcards.db". DeckHelper copies this file in and out while the
 * helper stays open, so the write-ahead log stays off and every commit lands in the one file.
 */
public class FlashcardsDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = FlashcardsDatabaseHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "flashcards.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_CARDS = "cards";

    private static FlashcardsDatabaseHelper sInstance;

    private final Context mContext;

    /**
     * Returns the shared helper, made on the application context. A new application context (a
     * new Robolectric test) gets a new helper, since the old one points at the old data folder.
     *
     * @param context Context
     * @return the helper
     */
    public static synchronized FlashcardsDatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity, so only a different application context object makes
        // a new helper.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new FlashcardsDatabaseHelper(appContext);
        }
        return sInstance;
    }

    private FlashcardsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        // Rollback journal, not WAL: committed data is always in the main file that DeckHelper
        // copies. This also turns off the compatibility WAL of newer platforms.
        setWriteAheadLoggingEnabled(false);
    }

    /**
     * With no page cache kept between statements, every read goes to the file, so a deck file
     * copied over the open database is always seen, even when its header counter happens to
     * match the old one.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs on every open, before onCreate or onUpgrade, so this setting holds for
        // each connection.
        db.execSQL("PRAGMA cache_size = 0");
    }

    /**
     * Creates the table and one blank card, since the card code expects at least one card.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "CREATE TABLE : " + TABLE_CARDS);
        // Every column except access defaults to the empty string. A row inserted with only access
        // set, as below, therefore has empty text, images and sounds.
        db.execSQL("CREATE TABLE " + TABLE_CARDS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "text_front TEXT DEFAULT '', "
                + "text_back TEXT DEFAULT '', "
                + "image_front TEXT DEFAULT '', "
                + "image_back TEXT DEFAULT '', "
                + "sound_front TEXT DEFAULT '', "
                + "sound_back TEXT DEFAULT '', "
                + "disabled TEXT DEFAULT '', "
                + "access TEXT)");

        ContentValues value = new ContentValues();
        // The time is stored in seconds, as text: 1234567 ms gives "1234".
        value.put("access", Long.toString(System.currentTimeMillis() / 1000));
        db.insert(TABLE_CARDS, null, value);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
        Log.d(TAG, "onUpgrade() : " + oldVersion + "->" + newVersion);
    }
}
