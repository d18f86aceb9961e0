/*
 * Tests the dialogs opened from the shown side's text, image and sound views, including results
 * returned by other apps. tap clicks a dialog button and returns the activity-for-result request
 * it started. answer then delivers a RESULT_OK reply carrying a chosen intent, so each test plays
 * the other app's part. The camera tests also stand in for the media scanner by calling the image
 * dialog fragment's scan callback directly. Native graphics mode lets bitmaps be created,
 * compressed and decoded with real pixels.
 */
package com.norvavel.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvavel.flashcards.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The text, image and sound dialogs of the shown side. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest extends AppTest {

    /** Taps a part of the shown side, which opens its dialog. */
    private void open(int id) {
        shownSide(id).performClick();
        idle();
    }

    private EditText editValue() {
        return (EditText) dialog().findViewById(R.id.edit_value);
    }

    /** Taps a button of the open dialog that starts another app, and answers for that app. */
    private IntentForResult tap(int button) {
        dialog().findViewById(button).performClick();
        idle();
        // Null when the click started no activity for a result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(IntentForResult request, Intent result) {
        // receiveResult finds the request code from the recorded intent, so the test never handles
        // the code itself.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    private Bitmap shownImage() {
        // The cast fails the test if the image view holds any drawable other than a bitmap.
        return ((BitmapDrawable) ((ImageView) shownSide(R.id.edit_image)).getDrawable()).getBitmap();
    }

    private static void writePng(File file, int color) throws Exception {
        // A 40 by 30 image filled with one colour, so tests can check the loaded width and any
        // pixel's colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void textSaveCancelClearOnBothSides() {
        start();
        open(R.id.edit_text);
        TextView card = (TextView) shownSide(R.id.edit_text);
        // The dialog's field mirrors the card's text size and gravity. The float sizes are
        // compared with a 0.01 pixel tolerance.
        assertEquals(card.getTextSize(), editValue().getTextSize(), 0.01);
        assertEquals(card.getGravity(), editValue().getGravity());
        // The spaces around the text are trimmed on save, so "  cat " shows as cat.
        editValue().setText("  cat ");
        confirm();
        assertEquals("cat", shownText());
        click(R.id.button_flip);
        open(R.id.edit_text);
        editValue().setText("gato");
        confirm();
        assertEquals("gato", shownText());
        click(R.id.button_flip);
        assertEquals("cat", shownText());

        open(R.id.edit_text);
        assertEquals("cat", editValue().getText().toString());
        editValue().setText("dog");
        // Cancel keeps cat even though the field had been changed to dog.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cat", shownText());
        open(R.id.edit_text);
        // The neutral button clears only this side; flipping shows that the back still holds gato.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", shownText());
        click(R.id.button_flip);
        assertEquals("gato", shownText());
    }

    @Test
    public void pickedImageShowsAndRemoveClears() throws Exception {
        start();
        File file = new File(activity.getFilesDir(), "red.png");
        writePng(file, Color.RED);
        // Taken before any edit, so the image after removal can be compared with the default one.
        Bitmap placeholder = shownImage();
        open(R.id.edit_image);
        // Remove starts disabled while the side has no image.
        assertFalse(dialog().findViewById(R.id.button_delete).isEnabled());
        answer(tap(R.id.button_pick), new Intent().setData(Uri.fromFile(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // Width 40 and a red pixel show that the picked PNG itself is displayed.
        assertEquals(40, shownImage().getWidth());
        assertEquals(Color.RED, shownImage().getPixel(5, 5));

        open(R.id.edit_image);
        dialog().findViewById(R.id.button_delete).performClick();
        idle();
        // sameAs compares pixels, so after removal the side shows the default image again.
        assertTrue(shownImage().sameAs(placeholder));
    }

    @Test
    public void cameraPhotoIsSavedAfterTheMediaScan() throws Exception {
        start();
        click(R.id.button_flip);
        open(R.id.edit_image);
        IntentForResult request = tap(R.id.button_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The camera app is told to write to this file URI. The test writes a PNG there itself, as
        // the camera would.
        Uri photo = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo file is placed directly in Const.DIR_STORAGE.
        assertEquals(new File(Const.DIR_STORAGE), new File(photo.getPath()).getParentFile());
        writePng(new File(photo.getPath()), Color.BLUE);
        answer(request, null);
        // Returning from the camera hands the photo path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        // Robolectric's scanFile only records the path: answer as the media scanner would.
        ((OnScanCompletedListener) activity.getFragmentManager().findFragmentByTag("dialog_image"))
                .onScanCompleted(photo.getPath(), photo);
        idle();
        // A blue pixel confirms that the written photo became this side's image once the scan
        // reported back.
        assertEquals(Color.BLUE, shownImage().getPixel(5, 5));
    }

    @Test
    public void cameraPhotoIsSavedWhenTheAppWasRecreatedMeanwhile() throws Exception {
        // The controller is kept so the activity can be recreated while the camera request is
        // outstanding.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitForLoader();
        open(R.id.edit_image);
        IntentForResult request = tap(R.id.button_camera);
        Uri photo = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePng(new File(photo.getPath()), Color.BLUE);
        // Recreation falls between launching the camera and receiving its result, as when the
        // system rebuilds the activity in the meantime.
        controller.recreate();
        activity = controller.get();
        waitForLoader();
        // The image dialog fragment is restored under its tag. The result goes straight to it,
        // with the request code of the original launch.
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog_image");
        dialog.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        ((OnScanCompletedListener) dialog).onScanCompleted(photo.getPath(), photo);
        idle();
        assertEquals(Color.BLUE, shownImage().getPixel(5, 5));
    }

    @Test
    public void photoTheMediaScannerCouldNotIndexShowsANotice() {
        start();
        open(R.id.edit_image);
        // No file is written, and the scan reports a null URI, as when the path could not be
        // indexed.
        answer(tap(R.id.button_camera), null);
        ((OnScanCompletedListener) activity.getFragmentManager().findFragmentByTag("dialog_image"))
                .onScanCompleted("/sdcard/x.jpg", null);
        idle();
        // startsWith allows further text after the dialog_image_not_camera string in the notice.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.dialog_image_not_camera)));
    }

    @Test
    public void pickedSoundPlaysAndRemoveDisablesPlay() {
        start();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, "bell.mp3");
        // Inserting into the MediaStore gives a content URI that can be handed back as the picked
        // sound.
        Uri sound = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Registers the sound with ShadowMediaPlayer, 1000 ms long with no preparation delay, so a
        // player given this URI can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates, so the one started by Play can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        open(R.id.edit_sound);
        // Play is disabled while the side has no sound.
        assertFalse(dialog().findViewById(R.id.button_play).isEnabled());
        answer(tap(R.id.button_pick), new Intent().setData(sound)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The sound view's tag holds the picked URI as a string. Removing the sound sets the tag
        // to an empty string.
        assertEquals(sound.toString(), shownSide(R.id.edit_sound).getTag());

        open(R.id.edit_sound);
        dialog().findViewById(R.id.button_play).performClick();
        // The last player created is the one Play started.
        MediaPlayer played = players.get(players.size() - 1);
        assertTrue(played.isPlaying());
        assertEquals(DataSource.toDataSource(activity, sound), shadowOf(played).getDataSource());
        dialog().findViewById(R.id.button_delete).performClick();
        idle();
        assertEquals("", shownSide(R.id.edit_sound).getTag());
        open(R.id.edit_sound);
        assertFalse(dialog().findViewById(R.id.button_play).isEnabled());
    }
}
