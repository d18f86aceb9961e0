/*
 * Exposes the cards table of the shared FlashcardsDatabaseHelper through a ContentResolver. A
 * UriMatcher sorts URIs into the whole table and one card. For a single card, query, update and
 * delete put an _id test in front of the caller's selection and the id in front of its arguments,
 * so one database call serves both forms. Each write notifies the URI it was given, and query sets
 * the query URI as the cursor's notification URI.
 */
package com.norvavel.flashcards.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Serves the cards of the live deck. CONTENT_URI is all cards, CONTENT_URI/<id> is one card.
 */
public class FlashcardsContentProvider extends ContentProvider {

    private static final String TAG = FlashcardsContentProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.norvavel.flashcards.provider";
    private static final String PATH_CARDS = "cards";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_CARDS);

    private static final String TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.norvavel.card";
    private static final String TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.norvavel.card";

    private static final int CARDS = 1;
    private static final int CARD_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, PATH_CARDS, CARDS);
        // # matches only digits, so CONTENT_URI/abc matches neither pattern.
        sUriMatcher.addURI(AUTHORITY, PATH_CARDS + "/#", CARD_ID);
    }

    private FlashcardsDatabaseHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // This is the instance from getInstance, the same one every caller of getInstance gets.
        mDbHelper = FlashcardsDatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * Selection, arguments and sort order are passed through; the sort order may end with a LIMIT
     * clause.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // isOneCard throws for a URI of neither form, so an unknown URI fails before the database
        // is opened.
        if (isOneCard(uri)) {
            selection = whereWithId(selection);
            selectionArgs = argsWithId(uri, selectionArgs);
        }
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.query(FlashcardsDatabaseHelper.TABLE_CARDS, projection, selection, selectionArgs,
                null, null, sortOrder);
        // A notifyChange on this URI, such as the write methods send, marks the cursor's content
        // as changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CARDS:
                return TYPE_DIR;
            case CARD_ID:
                return TYPE_ITEM;
            default:
                return null;
        }
    }

    /**
     * Inserts one card.
     *
     * @return CONTENT_URI/<new id>, or null when the row could not be inserted
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table URI takes inserts. The new row's id comes from the database, never from
        // the URI.
        if (sUriMatcher.match(uri) != CARDS) {
            throw new IllegalArgumentException("Unknown URI : " + uri);
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long id = db.insert(FlashcardsDatabaseHelper.TABLE_CARDS, null, values);
        if (id < 0) {
            Log.d(TAG, "INSERT FAILED : " + values);
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Built on CONTENT_URI: a new id of 12 gives CONTENT_URI/12.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * Deletes one card (id URI) or every card matching the selection (dir URI).
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isOneCard(uri)) {
            selection = whereWithId(selection);
            selectionArgs = argsWithId(uri, selectionArgs);
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = db.delete(FlashcardsDatabaseHelper.TABLE_CARDS, selection, selectionArgs);
        // Observers are told of the change even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Updates one card (id URI) or every card matching the selection (dir URI).
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (isOneCard(uri)) {
            selection = whereWithId(selection);
            selectionArgs = argsWithId(uri, selectionArgs);
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = db.update(FlashcardsDatabaseHelper.TABLE_CARDS, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * True for CONTENT_URI/<id>, false for CONTENT_URI; any other URI is refused.
     */
    private static boolean isOneCard(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CARDS:
                return false;
            case CARD_ID:
                return true;
            default:
                throw new IllegalArgumentException("Unknown URI : " + uri);
        }
    }

    /**
     * "_id = ?" first, then the caller's selection, if any.
     */
    private static String whereWithId(String selection) {
        if (TextUtils.isEmpty(selection)) {
            return "_id = ?";
        }
        // The parentheses keep the caller's clause together. With the selection "a = ? OR b = ?"
        // the result is "_id = ? AND (a = ? OR b = ?)", so the OR cannot widen the match beyond
        // the one card.
        return "_id = ? AND (" + selection + ")";
    }

    /**
     * The id from the URI first, then the caller's arguments, matching whereWithId.
     */
    private static String[] argsWithId(Uri uri, String[] selectionArgs) {
        // Example: CONTENT_URI/7 with arguments {"x"} gives {"7", "x"}, lining up with the
        // placeholders from whereWithId. The id is passed as an argument, never written into the
        // SQL.
        String id = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[]{id};
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }
}
