/*
 * Asks how a chosen file should be imported before the activity's loader runs. The import mode and
 * CSV format are written to PrefUtils the moment the user changes them. The positive button
 * therefore reads the mode back from preferences rather than from the views. For a new-deck
 * import, it first creates a deck named by StringUtils.getDate and passes that name to
 * MainActivity.startLoader alongside the file URI.
 */
package com.norvavel.flashcards.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.norvavel.flashcards.R;
import com.norvavel.flashcards.helper.DeckHelper;
import com.norvavel.flashcards.ui.MainActivity;
import com.norvavel.flashcards.util.FileUtils;
import com.norvavel.flashcards.util.PrefUtils;
import com.norvavel.flashcards.util.StringUtils;

public class ImportDialogFragment extends DialogFragment {
  private static final String TAG = ImportDialogFragment.class.getSimpleName();

  // Bundleキー
  private static final String BUNDLE_KEY_DATA = "data";
  private static final String BUNDLE_KEY_REQUEST = "request";

  // インポートタイプ
  public static final int IMPORT_TYPE_ADD       = 10;
  public static final int IMPORT_TYPE_OVERWRITE = 20;
  public static final int IMPORT_TYPE_NEW       = 30;

  /**
   * data is the file URI as a string. It is parsed for the Excel check and passed unparsed to the
   * loader.
   */
  public static ImportDialogFragment newInstance(int request, String data) {
    ImportDialogFragment importDialogFragment = new ImportDialogFragment();

    Bundle args = new Bundle();
    args.putInt(BUNDLE_KEY_REQUEST, request);
    args.putString(BUNDLE_KEY_DATA, data);
    importDialogFragment.setArguments(args);

    return importDialogFragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // CSVフォーマット
    String[] styles = { getString(R.string.dialog_import_type_default),
      getString(R.string.dialog_import_type_cram),
      getString(R.string.dialog_import_type_c_al),
      getString(R.string.dialog_import_type_t_al),
      getString(R.string.dialog_import_type_c_au),
      getString(R.string.dialog_import_type_t_au)};

    // ダイアログページ作成
    AlertDialog.Builder     builder = new AlertDialog.Builder(getActivity());

    View         view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_import_type, null);
    RadioGroup   radioGroup = (RadioGroup)view.findViewById(R.id.radio_group);

    // Resets the stored import type each time the dialog is built, so a mode left from an earlier
    // import does not carry over. It changes only when the user checks a radio button.
    PrefUtils.setImportType(getActivity(), IMPORT_TYPE_NEW);
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the three known buttons leaves the stored type unchanged.
        switch (checkedId) {
          case R.id.current_add:
            PrefUtils.setImportType(getActivity(), IMPORT_TYPE_ADD);
            break;
          case R.id.current_overwrite:
            PrefUtils.setImportType(getActivity(), IMPORT_TYPE_OVERWRITE);
            break;
          case R.id.new_import:
            PrefUtils.setImportType(getActivity(), IMPORT_TYPE_NEW);
            break;
        }
      }
    });

    builder.setTitle(R.string.dialog_import_title);
    builder.setIcon(android.R.drawable.ic_menu_upload);
    builder.setView(view);

    // インポートがExcelでなければCSVフォーマットダイアログ作成
    if (!FileUtils.isExcel(getActivity(), Uri.parse(getArguments().getString(BUNDLE_KEY_DATA)))) {
      // The CSV format list appears only for files that are not Excel. Its initial check is the
      // stored format index, and each tap saves the new index at once. Positions follow the order
      // of the styles array.
      builder.setSingleChoiceItems(styles, PrefUtils.getCsvFormatImport(getActivity()), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          PrefUtils.setCsvFormatImport(getActivity(), which);
        }
      });
    }

    builder.setPositiveButton(R.string.dialog_import_button_positive, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        Bundle bundle = new Bundle();

        // New-deck mode creates the deck before the loader starts and passes its name under
        // new_deck_name.
        if (PrefUtils.getImportType(activity) == IMPORT_TYPE_NEW) {
          String      newDeckName = StringUtils.getDate("yyyy-MM-dd-HH-mm-ss");
          DeckHelper  deckHelper = new DeckHelper(getActivity());

          deckHelper.createDeck(newDeckName);
          bundle.putString("new_deck_name", newDeckName);
        }
        // The URI string is passed in every mode.
        bundle.putString("uri", getArguments().getString(BUNDLE_KEY_DATA));
        ((MainActivity)activity).startLoader(bundle);
      }
    });

    builder.setNegativeButton(R.string.dialog_import_button_negative, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {}
    });

    return builder.create();
  } // onCreateDialog
}
