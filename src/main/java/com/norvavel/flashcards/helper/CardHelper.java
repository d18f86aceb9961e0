/*
 * Reads and edits the current flashcard through FlashcardsContentProvider. The current card is the
 * Nth enabled row in _id order, where N is an index kept through PrefUtils. getCardId turns that
 * index into a row id, and every per-card read, update and delete builds its URI from that id.
 * Navigation moves the index with wraparound over getCardsCount, and add and delete keep at least
 * one record.
 */
package com.norvavel.flashcards.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import com.norvavel.flashcards.provider.FlashcardsContentProvider;
import com.norvavel.flashcards.util.CsvUtils;
import com.norvavel.flashcards.util.PrefUtils;

import java.util.HashMap;

public class CardHelper {

    private static final String TAG = CardHelper.class.getSimpleName();
    private Activity mActivity;

    public CardHelper(Activity activity) {
        mActivity = activity;
    }

    public void setIndexZero() {
        Log.d(TAG, "SET INDEX 0");
        PrefUtils.setCardCurrentIndex(mActivity, 0);
    }

    public int getIndex() {
        return PrefUtils.getCardCurrentIndex(mActivity);
    }

    /**
     * Counts rows whose disabled column equals the empty string. The index walks over this same
     * filtered set, so the two queries must use the same filter.
     */
    public int getCardsCount() {
        Cursor c = mActivity.getContentResolver()
                .query(FlashcardsContentProvider.CONTENT_URI,
                        null,
                        "disabled = ''",
                        null,
                        null);
        int count = c.getCount();
        c.close();
        return count;

    }

    /**
     * Uses LIMIT offset, 1 on enabled rows sorted by _id, so index 2 picks the third enabled card.
     * When no row matches, it returns 0 and resets the index, so the next call starts from the
     * first card.
     */
    private int getCardId() {
        String[] projection = {"_id"};
        Cursor c = mActivity.getContentResolver()
                .query(FlashcardsContentProvider.CONTENT_URI,
                        projection,
                        "disabled = ''",
                        null,
                        "_id ASC LIMIT " + getIndex() + ", 1");

        int id = 0;

        if (c.moveToFirst()) {
            id = c.getInt(c.getColumnIndexOrThrow("_id"));
        } else {
            Log.d(TAG, "Could not get card data!!");
            Log.d(TAG, "COLUMN_ID    : " + getIndex());
            Log.d(TAG, "RECORD COUNT : " + getCardsCount());
            Log.d(TAG, "ADD RECORD");
            setIndexZero();
        }
        c.close();
        return id;
    }

    /**
     * Adding size before subtracting keeps the value non-negative: index 0 with 3 cards gives
     * (0+3-1)%3 = 2. Expects at least one enabled card, because a size of 0 makes % throw
     * ArithmeticException.
     */
    public void setIndexPrevious() {
        int size = getCardsCount();
        // 0-y-x
        // x-0-y
        // y-x-0
        int index = (getIndex() + size - 1) % size;
        PrefUtils.setCardCurrentIndex(mActivity, index);
    }

    /**
     * Index 2 of 3 cards gives (2+1)%3 = 0.
     */
    public void setIndexNext() {
        int index = (getIndex() + 1) % getCardsCount();
        PrefUtils.setCardCurrentIndex(mActivity, index);
    }

    /**
     * Before KitKat the flags are ignored. From KitKat on, they are masked to the read and write
     * grant bits, and a persistable permission is taken on any non-empty URI so the stored URI
     * stays readable later.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void updateValues(String column, String uri, int takeFlags) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            takeFlags = (takeFlags &
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

            if (!uri.isEmpty()) {
                mActivity.getContentResolver().takePersistableUriPermission(Uri.parse(uri), takeFlags);
            }
        }
        updateValues(column, uri);
    }

    public void updateValues(String column, String value) {

        ContentValues values = new ContentValues();
        values.put(column, value);
        // The identity is restored in finally, so an exception from update still leaves it as it
        // was.
        long token = Binder.clearCallingIdentity();
        try {
            mActivity.getContentResolver().update(
                    Uri.parse(FlashcardsContentProvider.CONTENT_URI + "/" + getCardId()),
                    values,
                    null,
                    null);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    public HashMap<String, String> getCardDataFront() {
        HashMap<String, String> data = new HashMap<>();
        String[] projection = {
                "text_front",
                "image_front",
                "sound_front"
        };

        Uri uri = Uri.parse(FlashcardsContentProvider.CONTENT_URI + "/" + getCardId());
        Cursor c = mActivity.getContentResolver().query(uri, projection, null, null, null);

        // With no matching row the map is returned empty, so callers must handle missing keys.
        if (c.moveToFirst()) {
            data.put("text", c.getString(c.getColumnIndexOrThrow("text_front")));
            data.put("image", c.getString(c.getColumnIndexOrThrow("image_front")));
            data.put("sound", c.getString(c.getColumnIndexOrThrow("sound_front")));
        }

        c.close();
        return data;
    }

    public HashMap<String, String> getCardDataBack() {
        HashMap<String, String> data = new HashMap<>();
        String[] projection = {
                "text_back",
                "image_back",
                "sound_back"
        };
        Uri uri = Uri.parse(FlashcardsContentProvider.CONTENT_URI + "/" + getCardId());
        Cursor c = mActivity.getContentResolver().query(uri, projection, null, null, null);

        if (c.moveToFirst()) {
            data.put("text", c.getString(c.getColumnIndexOrThrow("text_back")));
            data.put("image", c.getString(c.getColumnIndexOrThrow("image_back")));
            data.put("sound", c.getString(c.getColumnIndexOrThrow("sound_back")));
        }

        c.close();
        return data;
    }

    public void addCardData() {
        CsvUtils.addOneEmptyRecord(mActivity);
        // Points the index at the last enabled card, which shows the new record if it sorts last
        // by _id.
        PrefUtils.setCardCurrentIndex(mActivity, getCardsCount() - 1);
    }

    public void deleteCardData() {
        Uri uri = Uri.parse(FlashcardsContentProvider.CONTENT_URI + "/" + getCardId());
        mActivity.getContentResolver().delete(uri, null, null);
        // After a normal delete the index is left as is; if it now lies past the end, the next
        // getCardId falls back to 0. Deleting the only card adds a blank record instead of leaving
        // none.
        if (getCardsCount() < 1) {
            CsvUtils.addOneEmptyRecord(mActivity);
            setIndexZero();
        }
    }

    public void deleteCardsDataAll() {
        CsvUtils.deleteAllData(mActivity);
        if (getCardsCount() < 1) {
            CsvUtils.addOneEmptyRecord(mActivity);
        }
        setIndexZero();
    }
}
