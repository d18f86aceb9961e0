/*
 * Tests creating, switching, renaming and deleting decks. Each test starts after a deck named
 * spanish has been created through the create-deck dialog, which proposes a timestamp as the
 * default name. A fresh install also has the decks default and sample.
 */
package com.norvavel.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class DeckTest extends AppTest {

    @Before
    public void createSpanish() {
        start();
        menu(R.id.menu_create_deck);
        EditText name = (EditText) dialog().findViewById(R.id.edit_value);
        // The proposed name is four digits, then five hyphen-separated two-digit fields.
        assertTrue(name.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
        name.setText("spanish");
        confirm();
    }

    @Test
    public void createdDeckIsSelectedWithOneBlankCard() {
        assertEquals(Arrays.asList("default", "sample", "spanish"), decks());
        assertEquals("spanish", selectedDeck());
        assertEquals("", shownText());
        click(R.id.button_next);
        assertEquals("", shownText());
    }

    @Test
    public void switchingDecksKeepsEachDecksCards() {
        // Tapping the shown text opens its edit dialog, and the typed text becomes the card's
        // front.
        shownSide(R.id.edit_text).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.edit_value)).setText("hola");
        confirm();
        assertEquals("hola", shownText());

        // Switching away and back shows hola again, so the new deck's card was kept rather than
        // replaced by a blank one.
        chooseDeck("sample");
        assertEquals("cat", shownText());
        chooseDeck("spanish");
        assertEquals("hola", shownText());
    }

    @Test
    public void renameCurrentDeck() {
        menu(R.id.menu_rename_deck);
        EditText name = (EditText) dialog().findViewById(R.id.edit_value);
        assertEquals("spanish", name.getText().toString());
        name.setText("espanol");
        confirm();
        assertEquals(Arrays.asList("default", "espanol", "sample"), decks());
        assertEquals("espanol", selectedDeck());
    }

    @Test
    public void deleteOtherDecks() {
        chooseDeck("default");
        menu(R.id.menu_delete_deck);
        ListView list = dialog().getListView();
        // The current deck is not offered.
        assertEquals(2, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            // Clicking each row checks both other decks, sample and spanish, before confirming,
            // which leaves only default.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        confirm();
        assertEquals(Arrays.asList("default"), decks());
        assertEquals(activity.getString(R.string.message_delete), ShadowToast.getTextOfLatestToast());
    }
}
