/*
 * Shows the preference screen in a fragment that fills the activity's content view. The card font
 * size entry is loaded from PrefUtils and saved back through it as an int. A change is accepted
 * only when it parses as a whole number, and the summary then shows the new value.
 */
package com.norvavel.flashcards.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.norvavel.flashcards.R;
import com.norvavel.flashcards.util.PrefUtils;

/**
 * Shows R.xml.pref_defaults. The card font size is kept as an int, so it is stored through
 * PrefUtils rather than by its preference.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace rather than add, so the content view holds only one SettingsFragment.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_defaults);
            EditTextPreference fontSize = (EditTextPreference) findPreference(PrefUtils.PREF_CARD_FONT_SIZE);
            // The field text comes from PrefUtils rather than from the preference's own stored
            // string, so the dialog opens on the int actually in use.
            fontSize.setText(String.valueOf(PrefUtils.getCardFontSize(getActivity())));
            fontSize.setSummary(fontSize.getText());
            fontSize.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            try {
                // The entry is trimmed before parsing, so " 12" saves 12. "abc" or an empty entry
                // throws, and returning false makes the preference keep its old value and summary.
                PrefUtils.setPrefCardFontSize(getActivity(), Integer.parseInt(newValue.toString().trim()));
            } catch (NumberFormatException e) {
                return false;
            }
            // The summary changes only after the int has been saved.
            preference.setSummary(newValue.toString().trim());
            return true;
        }
    }
}
