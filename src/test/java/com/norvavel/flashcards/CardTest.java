/*
 * Checks card navigation, flipping, adding and deleting on the bundled sample deck, whose cards
 * are shown in the order cat, dog, bird. Each test begins on the first card's front after the
 * sample deck has been chosen.
 */
package com.norvavel.flashcards;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CardTest extends AppTest {

    @Before
    public void sampleDeck() {
        start();
        chooseDeck("sample");
        assertEquals("sample", selectedDeck());
        assertEquals("cat", shownText());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        // Three nexts come back to cat, and previous from the first card wraps to the last one,
        // bird.
        click(R.id.button_next);
        assertEquals("dog", shownText());
        click(R.id.button_next);
        click(R.id.button_next);
        assertEquals("cat", shownText());
        click(R.id.button_previous);
        assertEquals("bird", shownText());
    }

    @Test
    public void flipShowsTheOtherSide() {
        click(R.id.button_flip);
        assertEquals("gato", shownText());
        click(R.id.button_flip);
        assertEquals("cat", shownText());
    }

    @Test
    public void addThenDeleteCard() {
        // The new blank card sits just before cat, so next from it shows cat.
        click(R.id.add_card_button);
        assertEquals("", shownText());
        click(R.id.button_next);
        assertEquals("cat", shownText());
        click(R.id.button_previous);
        // Deleting the blank moves to the card before it, wrapping round to bird, and next from
        // there shows cat again.
        click(R.id.delete_card_button);
        confirm();
        assertEquals("bird", shownText());
        assertEquals(activity.getString(R.string.message_delete), ShadowToast.getTextOfLatestToast());
        click(R.id.button_next);
        assertEquals("cat", shownText());
    }

    @Test
    public void deleteAllLeavesOneBlankCard() {
        // Deleting everything still leaves one blank card, so next stays on that blank.
        menu(R.id.menu_delete_all);
        confirm();
        assertEquals("", shownText());
        assertEquals(activity.getString(R.string.message_delete_all), ShadowToast.getTextOfLatestToast());
        click(R.id.button_next);
        assertEquals("", shownText());
    }
}
