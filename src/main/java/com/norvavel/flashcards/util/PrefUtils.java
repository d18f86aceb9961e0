/*
 * Stores app settings and progress state as static get and set pairs over the default
 * SharedPreferences. Each getter supplies its own fallback value when the key is missing. Each
 * setter writes with apply(), which updates the in-memory values at once and writes to disk later.
 * CsvUtils writes the two progress keys on every row it handles, and other screens read them. init
 * should run before the getters so that values from the XML defaults take the place of the in-code
 * fallbacks.
 */
package com.norvavel.flashcards.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;

import com.norvavel.flashcards.R;
import com.norvavel.flashcards.ui.dialog.ImportDialogFragment;

import java.util.Locale;

public class PrefUtils {
    private static final String TAG = PrefUtils.class.getSimpleName();

    public static final String PREF_DECK_NAME = "deck_name";
    public static final String PREF_CARD_CURRENT_INDEX = "current_index";
    public static final String PREF_CARD_FONT_SIZE = "card_font_size";
    /**
     * Stored as a string holding a Gravity integer, not as an int.
     */
    public static final String PREF_CARD_FONT_ALIGN = "horizontal_align";
    public static final String PREF_TEXT_PROGRESS = "text_progress";
    /**
     * Holds a percentage from 0 to 99 during CsvUtils passes, and importData resets it to 0 when
     * it finishes.
     */
    public static final String PREF_DATA_PROGRESS = "data_progress";
    /**
     * Index into CsvUtils.checkData's six formats, from 0 to 5. The value 1 also strips outer
     * quotes from each field.
     */
    public static final String PREF_CSV_FORMAT_IMPORT = "csv_format_import";
    /**
     * Defaults to IMPORT_TYPE_ADD. IMPORT_TYPE_OVERWRITE and IMPORT_TYPE_NEW make
     * CsvUtils.importData wipe existing cards first.
     */
    public static final String PREF_IMPORT_TYPE = "import_type";
    public static final String PREF_SPEECH_FRONT_ENABLED = "speech_front_card";
    public static final String PREF_SPEECH_FRONT_LANG = "speech_front_card_lang";
    public static final String PREF_SPEECH_BACK_ENABLED = "speech_back_card";
    public static final String PREF_SPEECH_BACK_LANG = "speech_back_card_lang";
    public static final String PREF_SOUND_PLAY_FRONT_ENABLE = "play_sound_front";
    public static final String PREF_SOUND_PLAY_BACK_ENABLE = "play_sound_back";

    public static void init(Context context) {
        // With readAgain false, the XML defaults are applied only if defaults have not been set
        // before, so values the user has already changed stay as they are.
        PreferenceManager.setDefaultValues(context, R.xml.pref_defaults, false);
    }

    public static void setImportType(Context context, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() makes the new value visible to the next getter at once, even before the disk
        // write finishes.
        sp.edit().putInt(PREF_IMPORT_TYPE, value).apply();
    }

    public static int getImportType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_IMPORT_TYPE, ImportDialogFragment.IMPORT_TYPE_ADD);
    }

    public static void setCsvFormatImport(Context context, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(PREF_CSV_FORMAT_IMPORT, value).apply();
    }

    public static int getCsvFormatImport(Context context) {
        // The fallback 0 selects CSVFormat.DEFAULT with quote handling.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_CSV_FORMAT_IMPORT, 0);
    }

    public static void setDataProgress(Context context, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Called once per row during import and export, so each row causes one apply().
        sp.edit().putInt(PREF_DATA_PROGRESS, value).apply();
    }

    public static int getDataProgress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_DATA_PROGRESS, 0);
    }

    public static void setTextProgress(Context context, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_TEXT_PROGRESS, value).apply();
    }

    public static String getTextProgress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TEXT_PROGRESS, "");
    }

    public static void setPrefDeckName(Context context, String value) {
        Log.d(TAG, "SET DECK NAME : " + value);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_DECK_NAME, value).apply();
    }

    public static String getPrefDeckName(Context context) {
        // The deck name falls back to "default" when none has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DECK_NAME, "default");
    }

    public static void setCardCurrentIndex(Context context, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(PREF_CARD_CURRENT_INDEX, value).apply();
    }

    public static int getCardCurrentIndex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_CARD_CURRENT_INDEX, 0);
    }

    public static void setPrefCardFontSize(Context context, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(PREF_CARD_FONT_SIZE, value).apply();
    }

    public static int getCardFontSize(Context context) {
        // The fallback 50 goes to EditText.setTextSize, which reads the number as scaled pixels.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_CARD_FONT_SIZE, 50);
    }

    public static void setPrefCardTextAlign(Context context, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes the int as text, so 3 becomes "3" and the getter's parseInt reads it back.
        sp.edit().putString(PREF_CARD_FONT_ALIGN, "" + value).apply();
    }

    public static int getCardTextAlign(Context context) {
        // The fallback is String.valueOf(Gravity.CENTER), which is "17" and parses to 17. A
        // non-numeric string stored under this key would make parseInt throw
        // NumberFormatException.
        return Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(PREF_CARD_FONT_ALIGN, String.valueOf(Gravity.CENTER))
        );
    }

    public static void setPlaySoundFrontEnabled(Context context, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_SOUND_PLAY_FRONT_ENABLE, value).apply();

    }

    public static void setPlaySoundBackEnabled(Context context, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_SOUND_PLAY_BACK_ENABLE, value).apply();
    }

    public static boolean getPlaySoundFrontEnabled(Context context) {
        // Sound playback for the front is on unless it has been set false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SOUND_PLAY_FRONT_ENABLE, true);
    }

    public static boolean getPlaySoundBackEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SOUND_PLAY_BACK_ENABLE, true);
    }

    public static void setSpeechFrontEnabled(Context context, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_SPEECH_FRONT_ENABLED, value).apply();
    }

    public static boolean getSpeechFrontEnabled(Context context) {
        // Speech for the front is on unless it has been set false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SPEECH_FRONT_ENABLED, true);
    }

    public static void setSpeechBackEnabled(Context context, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_SPEECH_BACK_ENABLED, value).apply();
    }

    public static boolean getSpeechBackEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SPEECH_BACK_ENABLED, true);
    }

    public static void setSpeechFrontLang(Context context, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_SPEECH_FRONT_LANG, value).apply();
    }

    public static String getSpeechFrontLang(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key and an empty value both count as unset. The first read then stores "en",
        // which is what Locale.ENGLISH.toString() gives.
        if ("".equals(sp.getString(PREF_SPEECH_FRONT_LANG, ""))) {
            setSpeechFrontLang(context, Locale.ENGLISH.toString());
        }
        // The value just written with apply() is already in memory, so this read returns "en"
        // rather than relying on the fallback.
        return sp.getString(PREF_SPEECH_FRONT_LANG, Locale.ENGLISH.toString());
    }

    public static void setSpeechBackLang(Context context, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_SPEECH_BACK_LANG, value).apply();
    }

    public static String getSpeechBackLang(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if ("".equals(sp.getString(PREF_SPEECH_BACK_LANG, ""))) {
            // Stores the device locale at the moment of the first read, for example "fr_FR". A
            // later change of device locale does not update it.
            setSpeechBackLang(context, Locale.getDefault().toString());
        }
        // The value stored above is already in memory, so the "" fallback is not returned after
        // that write.
        return sp.getString(PREF_SPEECH_BACK_LANG, "");
    }

}
