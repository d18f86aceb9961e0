/*
 * Tests the first launch. The default deck should be selected, card one should show empty text on
 * its front side, and both decks should be listed. A cancelled text-to-speech data check should
 * lead to the install screen.
 */
package com.norvavel.flashcards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.norvavel.flashcards.ui.MainActivity;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsCardOneAndTheDecks() {
        start();
        assertEquals("", shownText());
        assertEquals(R.id.fragment_front_container,
                ((android.widget.ViewAnimator) activity.findViewById(R.id.view_flipper)).getCurrentView().getId());
        assertEquals(Arrays.asList("default", "sample"), decks());
        assertEquals("default", selectedDeck());
    }

    @Test
    public void failedSpeechDataCheckOpensTheInstallScreen() {
        start();
        // The data check is started for a result. Its reply is delivered by the test itself, as a
        // cancel, which should make the activity start the install action.
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        activity.onActivityResult(MainActivity.REQUEST_CODE_CHECK_TTS, Activity.RESULT_CANCELED, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
