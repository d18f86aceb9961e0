/*
 * Small string helpers: a timestamp in a caller's pattern, and removal of a leading byte order
 * mark, which a UTF-8 file can carry as its first character once decoded.
 */
package com.norvavel.flashcards.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtils {
    private static final String TAG = StringUtils.class.getSimpleName();

    private static final String UTF8_BOM = "\uFEFF";

    /**
     * The current date and time in the given SimpleDateFormat pattern, such as
     * "yyyy-MM-dd-HH-mm-ss". Locale.US keeps the digits ASCII, since the result names files.
     */
    public static String getDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * Drops one leading byte order mark (U+FEFF), if there is one.
     */
    public static String removeUTF8BOM(String s) {
        // A null passes through as null, and a second mark after the first is kept.
        if (s != null && s.startsWith(UTF8_BOM)) {
            return s.substring(1);
        }
        return s;
    }
}
