/*
 * Robolectric tests of text-to-speech and sound playback on the sample deck. sampleDeck keeps the
 * activity controller so tests can later pause, stop and destroy the activity. It also records
 * every ShadowMediaPlayer created after setup in the players list, in creation order. Finally it
 * registers AudioProvider, so that URIs under test.audio get a MIME type. setSound gives a URI a
 * known 1 s duration and writes it into a column of the current card. Each test then delivers the
 * engine's onInit by hand, flips the card and checks the spoken text, the players and the progress
 * bars.
 */
package com.norvavel.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import com.norvavel.flashcards.animation.FloatingActionButton;
import com.norvavel.flashcards.helper.CardHelper;
import com.norvavel.flashcards.ui.MainActivity;
import com.norvavel.flashcards.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SoundTest extends AppTest {

    /**
     * This is the only authority served by AudioProvider, so this URI is typed audio/ogg. The
     * "untyped" authority used in soundNeedsATypedUriAndTheSideSetting has no provider and so no
     * type.
     */
    private static final String SOUND = "content://test.audio/meow.ogg";

    /** Types every URI of its authority as audio. */
    public static class AudioProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Robolectric's engine never says it is speaking; this one speaks until stopped. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTts extends ShadowTextToSpeech {
        /**
         * Reports speaking from the first speak() until stop() is called, so code that checks
         * isSpeaking before stopping takes its stop path.
         */
        @Implementation protected boolean isSpeaking() { return getLastSpokenText() != null && !isStopped(); }
    }

    private ActivityController<MainActivity> controller;
    /**
     * Filled in creation order by the listener set in sampleDeck, so get(0) is the first player
     * and the last element is the newest. Each test instance starts with an empty list.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void sampleDeck() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitForLoader();
        chooseDeck("sample");
        // Registered after setup(), so any player created while the activity was being set up is
        // not recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.setupContentProvider(AudioProvider.class, "test.audio");
    }

    private ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** Gives a side of the current card a sound the player knows (1 s). */
    private void setSound(String column, String uri) {
        // The info is keyed by a data source built from the same context and URI, so a player
        // given that URI gets a 1000 ms duration and no preparation delay. This lets the tests' 2
        // s idles outlast playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The column names a side of the current card, for example "sound_back". Idling applies
        // the change before the test flips the card.
        new CardHelper(activity).updateValues(column, uri);
        idle();
    }

    private FloatingActionButton playButton() {
        // The replay button is looked up among the direct children of the content root. A null
        // result means it has not been added yet.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FloatingActionButton) {
                return (FloatingActionButton) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void shownSideIsSpokenInItsLanguage() {
        PrefUtils.setSpeechBackLang(activity, "es");
        // The test delivers onInit itself, choosing success. The back's language is stored before
        // that call.
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The card after next has "dog" on the front, spoken in English, and "perro" on the back,
        // spoken in Spanish, so the language is switched for each side.
        click(R.id.button_next);
        assertEquals("dog", tts().getLastSpokenText());
        assertEquals(Locale.ENGLISH, tts().getCurrentLanguage());
        activity.findViewById(R.id.button_flip).performClick();
        assertEquals("perro", tts().getLastSpokenText());
        assertEquals(new Locale("es"), tts().getCurrentLanguage());
        View bar = activity.findViewById(R.id.view_actionbar_progress_tts);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Before this idle, the speech progress bar is visible while the utterance runs. Once the
        // utterance completes, the bar is hidden.
        idle(); // the utterance ends
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void nothingIsSpokenBeforeTtsIsUpNorForASideWithSpeechOff() {
        // After a failed init, nothing is spoken. A null last text means nothing has been spoken
        // at all.
        tts().getOnInitListener().onInit(TextToSpeech.ERROR);
        click(R.id.button_next);
        assertNull(tts().getLastSpokenText());
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // With back speech off, flipping to the back speaks nothing, while flipping to the front
        // still speaks "dog".
        PrefUtils.setSpeechBackEnabled(activity, false);
        click(R.id.button_flip);
        assertNull(tts().getLastSpokenText());
        click(R.id.button_flip);
        assertEquals("dog", tts().getLastSpokenText());
    }

    @Test
    public void soundPlaysAndTheRoundButtonReplaysIt() {
        setSound("sound_back", SOUND);
        // Only the back has a sound, so no player exists while the front is shown.
        assertTrue(players.isEmpty()); // the front is shown
        click(R.id.button_flip);
        assertEquals(Uri.parse(SOUND), players.get(0).getSourceUri());
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals(View.VISIBLE, shownSide(R.id.view_actionbar_progress_media).getVisibility());
        assertNull(playButton());

        // Advancing the clock 2 s passes the 1000 ms duration, so playback ends, the media bar
        // hides and the replay button is added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, shownSide(R.id.view_actionbar_progress_media).getVisibility());
        FloatingActionButton button = playButton();
        assertEquals(View.VISIBLE, button.getVisibility());

        // A replay releases the first player, leaving it in END, and creates a second player. The
        // button stays GONE until that playback also ends.
        button.performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // released
        assertTrue(players.get(1).isReallyPlaying());
        assertEquals(View.VISIBLE, shownSide(R.id.view_actionbar_progress_media).getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void soundNeedsATypedUriAndTheSideSetting() {
        // The front's URI has no type and the back's sound is turned off, so the first flip
        // creates no player.
        setSound("sound_front", "content://untyped/meow.ogg");
        PrefUtils.setPlaySoundBackEnabled(activity, false);
        setSound("sound_back", SOUND);
        click(R.id.button_flip);
        assertTrue(players.isEmpty());
        PrefUtils.setPlaySoundBackEnabled(activity, true);
        // These flips go back to the front and then to the back again. Since get(0) is the playing
        // back sound, the untyped front sound created no player on the way.
        click(R.id.button_flip);
        click(R.id.button_flip);
        assertTrue(players.get(0).isReallyPlaying());
    }

    @Test
    @Config(shadows = SpeakingTts.class)
    public void menuPauseAndCloseStopSoundAndSpeech() {
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        setSound("sound_back", SOUND);
        click(R.id.button_flip);
        // Preparing the menu again is expected to stop both the sound and the speech, as
        // assertStopped checks.
        activity.invalidateOptionsMenu(); // the menu is prepared again, as when it opens
        idle();
        assertStopped(shownSide(R.id.view_actionbar_progress_media));
        // Two flips return to the back, which starts its sound and "gato" again before the next
        // stop check.
        click(R.id.button_flip);
        click(R.id.button_flip);
        controller.pause();
        assertStopped(shownSide(R.id.view_actionbar_progress_media));
        click(R.id.button_flip);
        click(R.id.button_flip);
        // The bar is taken before destroy, so the check reads the view the activity had.
        View bar = shownSide(R.id.view_actionbar_progress_media);
        controller.stop().destroy();
        assertStopped(bar);
        assertTrue(tts().isShutdown());
    }

    /** The back's sound and speech, started by the last flip, have stopped. */
    private void assertStopped(View mediaBar) {
        // Both conditions share one assertion: "gato" must be the last text spoken, and the engine
        // must have been stopped after it.
        assertTrue(tts().getLastSpokenText().equals("gato") && tts().isStopped());
        // Only the newest player is checked, because earlier ones were released by previous stops.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        assertEquals(View.INVISIBLE, mediaBar.getVisibility());
    }
}
