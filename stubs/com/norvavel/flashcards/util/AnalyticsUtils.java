/*
 * Stand-in for the analytics service, which is not rebuilt here: an event is only logged.
 */
package com.norvavel.flashcards.util;

import android.app.Activity;
import android.util.Log;

public class AnalyticsUtils {
    private static final String TAG = AnalyticsUtils.class.getSimpleName();

    public static void sendEvent(Activity activity, String category, String action, String label) {
        Log.d(TAG, activity.getClass().getSimpleName() + " : " + category + " / " + action + " / " + label);
    }
}
