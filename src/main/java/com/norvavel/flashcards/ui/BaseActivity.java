/*
 * Hosts the card view and the deck list in the action bar, and keeps the card in step with its
 * data. onCreate sets up the preferences and the card and deck helpers. It then registers a
 * content observer on the cards and a listener on the default preferences; both lead into
 * postBuildFragments, which posts one rebuild to the main thread. setActionbarDropdown fills the
 * deck list, and picking another deck switches decks and rebuilds. onDestroy undoes both
 * registrations.
 */
package com.norvavel.flashcards.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ArrayAdapter;

import com.norvavel.flashcards.R;
import com.norvavel.flashcards.helper.CardHelper;
import com.norvavel.flashcards.helper.DeckHelper;
import com.norvavel.flashcards.provider.FlashcardsContentProvider;
import com.norvavel.flashcards.util.PrefUtils;

import java.util.Arrays;

/**
 * Shows the current card in the front and back containers and the decks in the action bar. The
 * card is rebuilt whenever the current index, the cards' data or the card's text settings change.
 */
public class BaseActivity extends Activity implements ActionBar.OnNavigationListener {

    protected CardHelper mCardHelper;
    protected AdLayout mAdView;

    private DeckHelper mDeckHelper;
    /**
     * Stays empty until setActionbarDropdown runs; onNavigationItemSelected indexes into it by
     * list position.
     */
    private String[] mDecks = new String[0];

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted rather than run at once, so several changes in a row rebuild the card once.
     */
    private final Runnable mRebuild = new Runnable() {
        @Override
        public void run() {
            buildFragments();
        }
    };

    /**
     * Follows the edits of one card (CONTENT_URI/<id>). Changes of the whole deck (import, delete
     * all) are followed by their callers, since the deck may have no card in between.
     */
    private final ContentObserver mCardsObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The observer is registered with descendants, so it hears both the table URI and
            // single-card URIs. A change to CONTENT_URI itself, as sent by insert and by
            // table-wide updates and deletes, is passed over.
            if (!FlashcardsContentProvider.CONTENT_URI.equals(uri)) {
                postBuildFragments();
            }
        }
    };

    // SharedPreferences holds its listeners weakly, so this one is kept in a field.
    private final SharedPreferences.OnSharedPreferenceChangeListener mCardPrefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            if (PrefUtils.PREF_CARD_CURRENT_INDEX.equals(key) || PrefUtils.PREF_CARD_FONT_SIZE.equals(key)
                    || PrefUtils.PREF_CARD_FONT_ALIGN.equals(key)) {
                postBuildFragments();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefUtils.init(this);
        mCardHelper = new CardHelper(this);
        mDeckHelper = new DeckHelper(this);
        mDeckHelper.init();

        getContentResolver().registerContentObserver(FlashcardsContentProvider.CONTENT_URI, true, mCardsObserver);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mCardPrefsListener);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending rebuild first keeps it from running after the activity is gone.
        mHandler.removeCallbacks(mRebuild);
        getContentResolver().unregisterContentObserver(mCardsObserver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mCardPrefsListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void postBuildFragments() {
        // Example: three preference changes in one main-thread turn post, cancel and post again,
        // which leaves a single rebuild.
        mHandler.removeCallbacks(mRebuild);
        mHandler.post(mRebuild);
    }

    /**
     * Shows the current card: one CardFragment for each side.
     */
    public void buildFragments() {
        // commitAllowingStateLoss lets a rebuild from the observer or the listener run after the
        // state has been saved, where commit would throw.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_front_container, CardFragment.newInstance(true))
                .replace(R.id.fragment_back_container, CardFragment.newInstance(false))
                .commitAllowingStateLoss();
    }

    /**
     * Lists the decks in the action bar, the current one selected, and shows its current card.
     */
    public void setActionbarDropdown() {
        ActionBar actionBar = getActionBar();
        String deckName = PrefUtils.getPrefDeckName(this);
        mDecks = mDeckHelper.getDecks(null);
        if (!Arrays.asList(mDecks).contains(deckName)) {
            // Renamed without a file of its own (export under another file name): the live cards
            // are saved under the new name, so the list holds it.
            mDeckHelper.changeDeck(deckName);
            mDecks = mDeckHelper.getDecks(null);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(actionBar.getThemedContext(),
                android.R.layout.simple_spinner_dropdown_item, mDecks);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, this);
        // indexOf gives -1 when the name is still missing, and max turns that into the first deck.
        actionBar.setSelectedNavigationItem(
                Math.max(0, Arrays.asList(mDecks).indexOf(deckName)));
        buildFragments();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        String deckName = mDecks[itemPosition];
        // Picking the deck already in use changes nothing, so setting the selection to the current
        // deck keeps its card index.
        if (!deckName.equals(PrefUtils.getPrefDeckName(this))) {
            mDeckHelper.changeDeck(deckName);
            mCardHelper.setIndexZero();
            buildFragments();
        }
        return true;
    }
}
