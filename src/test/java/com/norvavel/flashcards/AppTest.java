/*
 * Base class for Robolectric tests that start MainActivity and drive it through its views, menu
 * and dialogs. start builds and sets up the activity, then waits for its data loader to finish.
 * Every action helper idles the main looper afterwards, so posted work and dialog callbacks have
 * run before a test checks the screen. The deck helpers find the action bar's dropdown by
 * searching the window's view tree, and shownSide reads from whichever child of the view flipper
 * is showing.
 */
package com.norvavel.flashcards;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.norvavel.flashcards.ui.MainActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts MainActivity on a fresh install and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set by start, or by a subclass that builds the activity itself. Every helper reads this
     * field.
     */
    protected MainActivity activity;

    protected void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForLoader();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data loader runs on its own thread; MainActivity destroys it once it has finished. */
    protected void waitForLoader() {
        // Polls up to 500 times with a 10 ms sleep between checks, about five seconds in all,
        // idling the main looper each time so the loader's result can be delivered.
        for (int i = 0; i < 500; i++) {
            idle();
            if (activity.getLoaderManager().getLoader(MainActivity.DATA_LOADER_ID) == null) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the data loader did not finish");
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected static AlertDialog dialog() {
        // Only the most recent dialog is reachable, so the helpers always act on whichever dialog
        // opened last.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Confirms the latest dialog. */
    protected static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The text of the side now shown. */
    protected String shownText() {
        return ((TextView) shownSide(R.id.edit_text)).getText().toString();
    }

    protected View shownSide(int id) {
        return ((ViewAnimator) activity.findViewById(R.id.view_flipper))
                .getCurrentView().findViewById(id);
    }

    /** The deck dropdown: the spinner the action bar shows for its list navigation. */
    protected Spinner dropdown() {
        return findSpinner(activity.getWindow().getDecorView());
    }

    private static Spinner findSpinner(View view) {
        // isShown skips spinners that are hidden themselves or sit inside hidden parents. The
        // search is depth first and returns the first match, or null when none is shown.
        if (view instanceof Spinner && view.isShown()) {
            return (Spinner) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner spinner = findSpinner(((ViewGroup) view).getChildAt(i));
                if (spinner != null) {
                    return spinner;
                }
            }
        }
        return null;
    }

    /** The decks the dropdown lists, sorted. */
    protected List<String> decks() {
        List<String> names = new ArrayList<>();
        Spinner spinner = dropdown();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add((String) spinner.getItemAtPosition(i));
        }
        // Sorted so tests can compare against a fixed list whatever order the adapter uses.
        Collections.sort(names);
        return names;
    }

    protected String selectedDeck() {
        return (String) dropdown().getSelectedItem();
    }

    /** Chooses a deck from the dropdown. */
    protected void chooseDeck(String name) {
        Spinner spinner = dropdown();
        for (int i = 0; i < spinner.getCount(); i++) {
            // If a name occurs twice, the later position wins. An unknown name leaves the
            // selection as it was.
            if (name.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // The spinner reports the choice on its next layout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
