/*
 * Tests importing cards from CSV, tab-separated text and .xls files into a new or the current
 * deck, exporting a deck to .xls and .csv, and opening a file sent by another app. Test files are
 * written to the cache folder and passed as file URIs. importFile picks one through the import
 * menu, answers the import dialog, waits for the data loader and checks that the progress layout
 * is hidden. cards reads the whole deck back by flipping and stepping through it, so results
 * compare as CSV text.
 */
package com.norvavel.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavel.flashcards.ui.MainActivity;
import com.norvavel.flashcards.ui.dialog.ImportDialogFragment;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class ImportExportTest extends AppTest {

    /**
     * The sample deck's content, one front,back pair per line. The accented back checks that
     * characters outside ASCII survive each path.
     */
    private static final String CARDS = "cat,gato\ndog,perro\nbird,pájaro\n";

    private Uri write(String name, byte[] bytes) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Picks the file through menu_import and answers the import dialog (format -1: leave it). */
    private void importFile(Uri uri, int choice, int format) {
        menu(R.id.menu_import);
        IntentForResult chooser;
        // Recorded requests are taken until the one with REQUEST_CODE_IMPORT, and any earlier ones
        // are dropped. If none matches, the loop runs out and the test fails.
        do {
            chooser = shadowOf(activity).getNextStartedActivityForResult();
        } while (chooser.requestCode != MainActivity.REQUEST_CODE_IMPORT);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        answer(choice, format);
    }

    private void answer(int choice, int format) {
        // choice is a radio option id: new_import, current_add or current_overwrite.
        dialog().findViewById(choice).performClick();
        // format is a row of the dialog's list. -1 leaves the list as it is.
        if (format >= 0) {
            choose(format);
        }
        confirm();
        waitForLoader();
        // A hidden progress layout shows that the import has finished rather than still running.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_data_layout).getVisibility());
    }

    private static void choose(int item) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    /** The front and back of every card, from card 1 on (next wraps). */
    private String cards() {
        StringBuilder all = new StringBuilder();
        // Ends when next comes back to the first front text. The second flip restores the front
        // before moving on.
        String first = shownText();
        do {
            all.append(shownText()).append(',');
            click(R.id.button_flip);
            all.append(shownText()).append('\n');
            click(R.id.button_flip);
            click(R.id.button_next);
        } while (!shownText().equals(first));
        return all.toString();
    }

    private void assertNotice() {
        AlertDialog notice = dialog();
        assertEquals(activity.getString(R.string.dialog_notice_title), shadowOf(notice).getTitle());
        assertEquals(activity.getString(R.string.message_import_error),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void csvWithByteOrderMarkImportsAsNewDeck() throws IOException {
        start();
        // The leading byte order mark must not end up in the first card's front, which stays cat.
        importFile(write("bom.csv", utf8("\uFEFF" + CARDS)), R.id.new_import, -1);
        assertEquals(3, decks().size());
        // The import creates a third deck beside default and sample. It gets a timestamp name and
        // becomes the selected deck.
        assertTrue(selectedDeck().matches("\\d{4}(-\\d\\d){5}"));
        assertEquals("cat", shownText());
        // The progress text is left showing the last card's back, pájaro.
        assertEquals("pájaro", ((TextView) activity.findViewById(R.id.progress_import_text)).getText());
        assertEquals(CARDS, cards());
    }

    @Test
    public void tabDelimitedUtf16FileAddsToTheCurrentCards() throws IOException {
        start();
        chooseDeck("sample");
        // UTF-16 little-endian with a byte order mark and tab separators, imported with the
        // dialog's fourth list row chosen.
        byte[] text = "\uFEFFone\tuno\ntwo\tdos\n".getBytes(StandardCharsets.UTF_16LE);
        importFile(write("tab.txt", text), R.id.current_add, 3);
        // Add appends after the three sample cards, and the sample deck stays selected.
        assertEquals(CARDS + "one,uno\ntwo,dos\n", cards());
        assertEquals("sample", selectedDeck());
    }

    @Test
    public void overwriteReplacesTheCurrentCards() throws IOException {
        start();
        chooseDeck("sample");
        importFile(write("one.csv", utf8("one,uno\n")), R.id.current_overwrite, 0);
        assertEquals("one,uno\n", cards());
    }

    @Test
    public void quotedTabFileKeepsAnEmptyField() throws IOException {
        start();
        // The quotes around fields are removed, and the tab with nothing after it gives dog an
        // empty back.
        importFile(write("quoted.txt", utf8("\"cat\"\t\"gato\"\n\"dog\"\t\n")), R.id.current_overwrite, 1);
        assertEquals("cat,gato\ndog,\n", cards());
    }

    @Test
    public void importOfOnlyAHeaderLineLeavesOneBlankCard() throws IOException {
        start();
        importFile(write("header.csv", utf8(
                "text_front,text_back,image_front,image_back,sound_front,sound_back,disabled,access\n")),
                R.id.current_overwrite, 0);
        // A line that is only the column header yields no cards, so the deck is left with one
        // blank card, read back as an empty front and back.
        assertEquals(",\n", cards());
    }

    @Test
    public void exportWritesXlsAndCsvAndTheXlsImportsBack() throws IOException {
        start();
        chooseDeck("sample");
        menu(R.id.menu_save_deck);
        assertEquals("sample", ((EditText) dialog().findViewById(R.id.edit_value)).getText().toString());
        // The save dialog defaults to the deck's name and the .xls extension. Choosing list row 1
        // later switches it to .csv.
        assertEquals(".xls", ((TextView) dialog().findViewById(R.id.extension)).getText().toString());
        confirm();
        waitForLoader();
        File xls = new File(Const.DIR_STORAGE + "sample.xls");
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
            Sheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero-based, so 2 means three rows: one per card and no header row
            // in the .xls.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("bird", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("pájaro", sheet.getRow(2).getCell(1).getStringCellValue());
        }

        menu(R.id.menu_save_deck);
        choose(1);
        assertEquals(".csv", ((TextView) dialog().findViewById(R.id.extension)).getText().toString());
        confirm();
        waitForLoader();
        List<String> csv = Files.readAllLines(new File(Const.DIR_STORAGE + "sample.csv").toPath());
        // The CSV does carry the eight-column header, and dog's row starts with its front and
        // back.
        assertTrue(csv.toString(), csv.contains(
                "text_front,text_back,image_front,image_back,sound_front,sound_back,disabled,access"));
        assertTrue(csv.toString(), csv.stream().anyMatch(l -> l.startsWith("dog,perro,")));

        // The exported .xls, read back as a new deck, gives the same three cards.
        importFile(Uri.fromFile(xls), R.id.new_import, -1);
        assertEquals(3, decks().size());
        assertEquals(CARDS, cards());
    }

    @Test
    public void exportUnderAnotherFileNameKeepsTheCardsUnderThatName() {
        start();
        chooseDeck("sample");
        menu(R.id.menu_save_deck);
        ((EditText) dialog().findViewById(R.id.edit_value)).setText("animals");
        confirm();
        waitForLoader();
        assertTrue(new File(Const.DIR_STORAGE + "animals.xls").exists());
        // Saving under another name leaves the current deck selected under that name, and its
        // cards survive switching away and back.
        assertEquals("animals", selectedDeck());
        assertEquals("cat", shownText());
        chooseDeck("default");
        chooseDeck("animals");
        assertEquals(CARDS, cards());
    }

    @Test
    public void xlsWithNumericCellsImportsTheShownText() throws IOException {
        start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (HSSFWorkbook book = new HSSFWorkbook()) {
            Row row = book.createSheet().createRow(0);
            row.createCell(0).setCellValue("moon");
            // The numeric cell imports as its shown text, 1969 with no decimal part, and the cell
            // past the eighth column is ignored.
            row.createCell(1).setCellValue(1969);
            row.createCell(9).setCellValue("a note past the eight columns");
            book.write(bytes);
        }
        importFile(write("years.xls", bytes.toByteArray()), R.id.current_overwrite, -1);
        assertEquals("moon,1969\n", cards());
    }

    @Test
    public void fileOpenedByAnotherAppShowsTheImportDialog() throws IOException {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///x.xls"),
                "application/vnd.ms-excel");
        // The manifest routes an Excel VIEW intent to MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        Uri csv = write("view.csv", utf8(CARDS));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, csv)).setup();
        controller.recreate(); // e.g. turned: the dialog is restored, the file not opened again
        activity = controller.get();
        waitForLoader();
        // Exactly one ImportDialogFragment exists after recreation, not a restored one plus a new
        // one.
        assertEquals(1, activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ImportDialogFragment).count());
        AlertDialog first = dialog();
        answer(R.id.new_import, -1);
        assertEquals("cat", shownText());

        // A new VIEW intent to the running activity opens a fresh import dialog, which is checked
        // by identity against the first one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, write("one.csv", utf8("one,uno\n"))));
        idle();
        assertNotSame(first, dialog());
        answer(R.id.current_add, -1);
        assertEquals(CARDS + "one,uno\n", cards());
    }

    @Test
    public void emptyOrUnreadableFileShowsTheNotice() throws IOException {
        start();
        chooseDeck("sample");
        // Each broken file brings the notice: an empty CSV, an unclosed quote, text in an .xls and
        // an empty .xls. Afterwards the sample cards are still intact.
        importFile(write("empty.csv", new byte[0]), R.id.current_overwrite, -1);
        assertNotice();
        importFile(write("open.csv", utf8("\"cat,gato\n")), R.id.current_overwrite, 0);
        assertNotice();
        importFile(write("bad.xls", utf8("not a workbook")), R.id.current_overwrite, -1);
        assertNotice();
        importFile(write("empty.xls", new byte[0]), R.id.current_overwrite, -1);
        assertNotice();
        assertEquals(CARDS, cards());
    }
}
