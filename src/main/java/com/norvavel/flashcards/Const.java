/*
 * Builds the Flashcard folder path on external storage once.
 */
package com.norvavel.flashcards;

import android.os.Environment;

public class Const {
    public static final String DIR_STORAGE = Environment
            .getExternalStorageDirectory().getPath() + "/Flashcard/";
}
