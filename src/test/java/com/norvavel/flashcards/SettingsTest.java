/*
 * Robolectric tests for the settings screen and the main menu's links. Before each test,
 * openSettings starts the app, follows the intent fired by the settings menu item, builds
 * SettingsActivity from that intent and keeps its PreferenceFragment. tap() uses that fragment's
 * list to click preferences by key. The tests then read the stored values back through PrefUtils
 * and check how the card and its text dialog show them.
 */
package com.norvavel.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavel.flashcards.ui.SettingsActivity;
import com.norvavel.flashcards.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

    /**
     * The preference fragment built in openSettings. tap() finds its list view, so every test
     * depends on openSettings having run first.
     */
    private PreferenceFragment settings;

    @Before
    public void openSettings() {
        start();
        menu(R.id.menu_settings);
        // getNextStartedActivity removes the intent from the shadow's queue, so the menu link test
        // later reads only the intents that come after this one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // and its list exists before tap() looks for it.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a preference in the settings list. */
    private void tap(String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        // Every row with a matching key is clicked, with the position passed as both position and
        // id. A key that matches no row clicks nothing, and the test's later assertions fail. A
        // row item that is not a Preference would throw a ClassCastException.
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // Runs the work queued by the click, such as opening a dialog or storing a value, so the
        // assertions that follow can see it.
        idle();
    }

    @Test
    public void speechSwitchIsStored() {
        // Speech for the front starts enabled, so a single tap is expected to turn it off.
        tap(PrefUtils.PREF_SPEECH_FRONT_ENABLED);
        assertFalse(PrefUtils.getSpeechFrontEnabled(activity));
    }

    @Test
    public void fontSizeAndAlignmentShowOnTheCardAndTheTextDialog() {
        tap(PrefUtils.PREF_CARD_FONT_SIZE);
        // The field is expected to show the stored size, which is 50 before anything has been
        // changed.
        EditText size = (EditText) dialog().findViewById(android.R.id.edit);
        assertEquals("50", size.getText().toString());
        size.setText("30");
        confirm();
        assertEquals(30, PrefUtils.getCardFontSize(activity));

        tap(PrefUtils.PREF_CARD_FONT_ALIGN);
        // The first entry of the alignment list is expected to store Gravity.LEFT.
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(Gravity.LEFT, PrefUtils.getCardTextAlign(activity));

        TextView card = (TextView) shownSide(R.id.edit_text);
        // Sizes are set in sp, so the expected pixel size is 30 × scaledDensity: 30.0 at a scale
        // of 1.0, or 60.0 at 2.0. The 0.01 delta allows for float rounding.
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(30 * sp, card.getTextSize(), 0.01);
        // The mask drops the vertical bits, so LEFT | CENTER_VERTICAL still compares equal to
        // LEFT.
        assertEquals(Gravity.LEFT, card.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        card.performClick();
        idle();
        assertEquals(30 * sp, ((TextView) dialog().findViewById(R.id.edit_value)).getTextSize(), 0.01);
    }

    @Test
    public void menuLinksOpenTheirAddresses() {
        // The settings intent was already taken off the queue, so the next started activity is the
        // one fired by this menu item.
        menu(R.id.menu_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("http://www.cram.com/search?query=toeic", search.getDataString());
        menu(R.id.menu_usage);
        Intent usage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, usage.getAction());
        assertEquals("http://android.flashcards.example/20140101/how-to-use-media-flashcards/", usage.getDataString());
    }
}
