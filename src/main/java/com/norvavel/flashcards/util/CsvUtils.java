/*
 * Moves flashcards between the content provider and files. It exports enabled cards to CSV or
 * .xls, and it parses CSV or Excel files into lists of ContentValues that importData then inserts.
 * Every path uses the column order of projection. The usual import order is checkData or
 * checkDataExcel first, then importData with its result. Progress is published through PrefUtils:
 * parsing fills 0 to 49, inserting fills 50 to 99, and exports use 0 to 99. Errors are printed,
 * not thrown.
 */
package com.norvavel.flashcards.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.norvavel.flashcards.Const;
import com.norvavel.flashcards.helper.UnicodeStreamReader;
import com.norvavel.flashcards.provider.FlashcardsContentProvider;
import com.norvavel.flashcards.ui.dialog.ImportDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.EmptyFileException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class CsvUtils {
    private static final String TAG = CsvUtils.class.getSimpleName();

    private static final int FORMAT_DEFAULT = 0;
    /**
     * Index of the tab-delimited format without quotes in checkData's format array. Only this
     * format gets its outer quote characters stripped.
     */
    private static final int FORMAT_CRAM_DEFAULT = 1;
    private static final String ENCODING_UTF_8 = "UTF-8";
    /**
     * InputStreamReader.getEncoding reports historical charset names, so UTF-8 may come back
     * spelled as "UTF8". getRealEncoding accepts both spellings.
     */
    private static final String ENCODING_UTF8 = "UTF8";

    /**
     * Sets the column order for every file. Exports write the columns in this order, CSV import
     * maps fields to these names by position, and Excel import maps cell index 0 to text_front
     * through index 7 to access. Reordering this array changes the file layout in both directions.
     */
    private static final String[] projection = new String[]{
            "text_front",
            "text_back",
            "image_front",
            "image_back",
            "sound_front",
            "sound_back",
            "disabled",
            "access"
    };


    /**
     * Writes the enabled cards (disabled = '') in _id order as .xls, one row per card, with no
     * header row. Errors are printed, not thrown; false tells the caller the file could not be written.
     */
    public static boolean exportExcel(Context context, String fileName) {
        Workbook wb = new HSSFWorkbook();
        wb.getCreationHelper();
        Sheet sheet1 = wb.createSheet("data sheet");
        String selection = "disabled = ''";
        String order = "_id ASC";
        Cursor c = context.getContentResolver().query(FlashcardsContentProvider.CONTENT_URI, projection, selection, null, order);
        // Used only inside the loop, which runs only when at least one row exists, so the division
        // below never divides by zero.
        int nbData = c.getCount();
        try {
            if (c.moveToFirst()) {
                int r = 0;
                do {
                    Row row = sheet1.createRow((short) r);
                    int columnIndex = 0;
                    for (String column : projection) {
                        Cell cell = row.createCell(columnIndex);
                        cell.setCellValue(c.getString(c.getColumnIndex(column)));
                        Log.d(TAG, "@@@@@@@@@@@" + c.getString(c.getColumnIndex(column)));
                        columnIndex++;
                    }
                    // With 4 cards this reports 0, 25, 50 and 75. The export pass never reports
                    // 100.
                    PrefUtils.setDataProgress(context, r * 100 / nbData);
                    PrefUtils.setTextProgress(context, c.getString(c.getColumnIndexOrThrow(projection[0])) + " " + c.getString(c.getColumnIndexOrThrow(projection[1])));

                    r++;
                } while (c.moveToNext());
            } else {
                Log.d("EXPORT :", "no rows!!");
            }

            // The file is written even when there are no rows, and then holds an empty sheet.
            FileOutputStream fileOut = new FileOutputStream(fileName);
            wb.write(fileOut);
            fileOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path through the try, including the early return false.
            c.close();
        }
        return true;

    }

    /**
     * Writes an RFC 4180 CSV file with one record per enabled card, in _id order. Any exception,
     * including a missing column, is printed and gives false.
     */
    public static boolean exportData(Context context, String fileName) {
        // RFC4180 already uses commas and CRLF line ends, and it quotes fields only when needed.
        CSVFormat csvfileformat = CSVFormat.RFC4180.withHeader().withDelimiter(',');

        // Query data to export
        String selection = "disabled = ''";
        String order = "_id ASC";
        Cursor c = context.getContentResolver().query(FlashcardsContentProvider.CONTENT_URI, projection, selection, null, order);
        int nbData = c.getCount();
        File file = new File(fileName);
        try {
            FileOutputStream f = new FileOutputStream(file);
            CSVPrinter csvwriter = new CSVPrinter(new PrintWriter(f), csvfileformat);
            // The header is written by hand from projection, so the file starts with
            // text_front,text_back,image_front and the rest of the column names.
            csvwriter.printRecord(projection);
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    // Create one line
                    List<String> line = new ArrayList<>();
                    for (String column : projection) {
                        line.add(c.getString(c.getColumnIndexOrThrow(column)));
                    }
                    csvwriter.printRecord(line);
                    // Update progress
                    PrefUtils.setDataProgress(context, i * 100 / nbData);
                    PrefUtils.setTextProgress(context, c.getString(c.getColumnIndexOrThrow(projection[0])) + " " + c.getString(c.getColumnIndexOrThrow(projection[1])));
                    i++;
                } while (c.moveToNext());
            } else {
                Log.d("EXPORT :", "no rows!!");
            }
            // Ends the output with one more record separator after the last card.
            csvwriter.println();
            csvwriter.close();
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            c.close();
        }
        return true;

    }

    /**
     * Only parses the file and inserts nothing. Each record becomes one ContentValues with every
     * projection column set. On an I/O error it returns whatever was built so far, which may be an
     * empty list. Because the header names are given in code and the first record is not skipped,
     * a header line in the file is parsed as a card like any other line.
     */
    public static List<ContentValues> checkData(Context context, Uri uri) {
        // Formats selectable for import
        CSVFormat[] csvfileformat = {
                // FORMAT DEFAULTS
                CSVFormat.DEFAULT.withHeader(projection).withAllowMissingColumnNames(true),
                // TAB-DELIMITERED
                CSVFormat.DEFAULT.withHeader(projection).withDelimiter('\t').withQuote(null).withAllowMissingColumnNames(true),
                // COMMA-DELIMITED
                CSVFormat.DEFAULT.withHeader(projection).withDelimiter(',').withQuote(null).withAllowMissingColumnNames(true),
                // TAB-DELIMITED
                CSVFormat.DEFAULT.withHeader(projection).withDelimiter('\t').withQuote(null).withAllowMissingColumnNames(true),
                // COMMA-DELIMITED with quotes
                CSVFormat.DEFAULT.withHeader(projection).withDelimiter(',').withQuote('"').withAllowMissingColumnNames(true),
                // TAB-DELIMITED with quotes
                CSVFormat.DEFAULT.withHeader(projection).withDelimiter('\t').withQuote('"').withAllowMissingColumnNames(true)
        };
        // Must be 0 to 5. Any other value makes the array lookup below throw, and that exception
        // is not caught here.
        int currentFormat = PrefUtils.getCsvFormatImport(context);
        // Choose format
        CSVFormat format = csvfileformat[currentFormat];

        List<ContentValues> lines = new ArrayList<>();
        // The stream is closed on any way out; the reader and parser over it hold nothing else.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            // Opens the uri separately to probe the encoding. The stream above is still unread.
            String detectedEncoding = getRealEncoding(context, uri);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, detectedEncoding);

            Log.d(TAG, "Delimiter|" + format.getDelimiter() + "|");
            Log.d(TAG, "QuoteMode|" + format.getQuoteMode() + "|");
            Log.d(TAG, "QuoteCharacter|" + format.getQuoteCharacter() + "|");
            Log.d(TAG, "EscapeCharacter|" + format.getEscapeCharacter() + "|");

            CSVParser parser = new CSVParser(inputStreamReader, format);
            Log.d(TAG, "getRecordNumber() : " + parser.getRecordNumber());
            Log.d(TAG, "getCurrentLineNumber() : " + parser.getCurrentLineNumber());

            List<CSVRecord> csvRecords = parser.getRecords();
            // Doubling the count keeps this pass at 0 to 49. For example, 4 records give 0, 12, 25
            // and 37, and importData adds 50 for its own pass.
            int nbData = csvRecords.size() * 2;
            int i = 0;

            for (CSVRecord record : csvRecords) {
                ContentValues values = new ContentValues();
                // The flag is reset for each record, so the BOM check applies to the text_front
                // field of every record.
                boolean firstLine = true;
                for (String column : projection) {
                    try {
                        // Turns the field into UTF-8 bytes, decodes them with the platform default
                        // charset, then trims whitespace and control characters from both ends.
                        String value = new String(record.get(column).getBytes(ENCODING_UTF_8)).trim();
                        if (firstLine) {
                            value = StringUtils.removeUTF8BOM(value);
                            firstLine = false;
                        }
                        // Format 1 does no quote handling, so surrounding quotes stay in each
                        // field. This drops the first and last character: "abc" becomes abc. An
                        // empty or one-character field has no such pair and stays as it is.
                        if (currentFormat == FORMAT_CRAM_DEFAULT && value.length() > 1) {
                            value = value.substring(1, value.length() - 1);
                        }
                        values.put(column, value);
                    } catch (IllegalArgumentException ex) {
                        values.put(column, "");
                    }
                }
                lines.add(values);
                PrefUtils.setDataProgress(context, i * 100 / nbData);
                // Never null, because the loop above puts a value for every column.
                PrefUtils.setTextProgress(context, values.get(projection[0]).toString());
                i++;
            }
            parser.close();
            inputStreamReader.close();
            inputStream.close();

        } catch (IOException | UncheckedIOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * WorkbookFactory accepts both .xls and .xlsx content. Only the first sheet is read. Every row
     * becomes a card, including a header row, and cells that are missing stay "". On any of the
     * caught errors, the rows read so far are returned.
     */
    public static List<ContentValues> checkDataExcel(Context context, Uri uri) {
        List<ContentValues> values = new ArrayList<>();

        //initialize the Workbook object
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             Workbook wb = WorkbookFactory.create(inputStream)) {
            Sheet sheet1 = wb.getSheetAt(0);
            // getLastRowNum() is zero-based, so add one to get the row count
            int nbData = (sheet1.getLastRowNum() + 1) * 2;
            // Formats each cell as its displayed text, so a numeric cell showing 3 gives "3" and
            // not "3.0".
            DataFormatter formatter = new DataFormatter();
            // Iterates only rows that exist in the sheet, so blank rows are skipped and getRowNum
            // may jump past them.
            for (Row row : sheet1) {
                ContentValues value = new ContentValues();
                for (String column : projection) {
                    value.put(column, "");
                }
                for (Cell cell : row) {
                    // Cells past the columns of projection have no card field and are left out.
                    if (cell.getColumnIndex() < projection.length) {
                        value.put(projection[cell.getColumnIndex()], formatter.formatCellValue(cell));
                    }
                }
                // Replaces any access value read from the file with the current time in whole
                // seconds.
                value.put("access", Long.toString(System.currentTimeMillis() / 1000));
                values.add(value);
                // With 10 rows, nbData is 20; row 9 gives 9 * 100 / 20 = 45, keeping this pass
                // in the 0 to 50 half.
                PrefUtils.setDataProgress(context, row.getRowNum() * 100 / nbData);
                PrefUtils.setTextProgress(context, value.get(projection[0]).toString());
            }


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        } catch (EmptyFileException e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Import types IMPORT_TYPE_OVERWRITE and IMPORT_TYPE_NEW delete all existing cards first. Any
     * other type, including the default IMPORT_TYPE_ADD, appends.
     */
    public static void importData(Context context, Uri uri, List<ContentValues> values) {
        // The preference is read twice. The types are compared by int value.
        if (PrefUtils.getImportType(context) == ImportDialogFragment.IMPORT_TYPE_NEW
                || PrefUtils.getImportType(context) == ImportDialogFragment.IMPORT_TYPE_OVERWRITE) {
            CsvUtils.deleteAllData(context);
        }

        // With 10 values, i = 9 gives 9 * 100 / 20 + 50 = 95. The insert pass therefore stays
        // between 50 and 99.
        int nbData = values.size() * 2;
        int i = 0;
        for (ContentValues value : values) {
            // ADD ACCESS for last update
            value.put("access", Long.toString(System.currentTimeMillis() / 1000));
            context.getContentResolver().insert(FlashcardsContentProvider.CONTENT_URI, value);
            PrefUtils.setDataProgress(context, (i * 100 / nbData) + 50);
            // This pass shows the back text, while the parse pass shows the front text.
            PrefUtils.setTextProgress(context, value.get(projection[1]).toString());
            i++;
        }
        // Reset to 0 after the last insert, so readers see 0 both before and after an import.
        PrefUtils.setDataProgress(context, 0);
    }

    public static void deleteAllData(Context context) {
        // Passes no selection and no arguments, so the delete covers every row the provider
        // matches for a null selection.
        context.getContentResolver().delete(FlashcardsContentProvider.CONTENT_URI, null, null);

    }

    public static void addOneEmptyRecord(Context context) {
        // No disabled value is put here. The exports select only rows where disabled = ''.
        Log.d(TAG, "ADD EMPTY RECORD");
        ContentValues value = new ContentValues();
        value.put("text_front", "");
        value.put("text_back", "");
        value.put("image_front", "");
        value.put("image_back", "");
        value.put("sound_front", "");
        value.put("sound_back", "");
        value.put("access", Long.toString(System.currentTimeMillis() / 1000));
        context.getContentResolver().insert(FlashcardsContentProvider.CONTENT_URI, value);
    }

    public static void createCsvEmpty(String deckName) {
        File file;
        try {
            // The deck name is appended directly to Const.DIR_STORAGE. createNewFile leaves an
            // existing file untouched and just returns false.
            file = new File(Const.DIR_STORAGE + deckName + ".csv");
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the charset name used to decode the import. It defaults to UTF-8, and that value is
     * kept when an exception occurs before any reassignment.
     */
    private static String getRealEncoding(Context context, Uri uri) {
        String ret = ENCODING_UTF_8;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            InputStreamReader inputStreamReaderForCheckEncoding = new InputStreamReader(inputStream);
            // A reader built without a charset uses the platform default, so this returns the
            // default charset's historical name, such as "UTF8", without looking at the file's
            // bytes.
            ret = inputStreamReaderForCheckEncoding.getEncoding();
            inputStreamReaderForCheckEncoding.close();
            inputStream.close();
            Log.d(TAG, "InputStreamReader detect : " + ret);

            inputStream = context.getContentResolver().openInputStream(uri);

            // The second probe runs only when the platform default is UTF-8. Otherwise the
            // default's name is returned as is.
            if (ret.equals(ENCODING_UTF_8) || ret.equals(ENCODING_UTF8)) {
                UnicodeStreamReader unicodeStreamReader = new UnicodeStreamReader(inputStream, ENCODING_UTF_8);
                // The result becomes whatever UnicodeStreamReader reports for the reopened stream.
                ret = unicodeStreamReader.getEncoding();
                Log.d(TAG, "UnicodeStreamReader detect : " + ret);
                unicodeStreamReader.close();
                inputStream.close();
            }
        } catch (Exception e) {
            // Any failure is printed, and ret keeps its last assigned value.
            e.printStackTrace();
        }
        Log.d(TAG, "Encoding|" + ret + "|");
        return ret;
    }

}
