/*
 * Builds one of four deck-management dialogs (create, rename, export or delete), chosen by the tag
 * the fragment is shown with. Each variant inflates its own layout and fills an
 * AlertDialog.Builder. Its positive button then does the work through DeckHelper, PrefUtils and
 * the hosting activity. The three text-entry variants share the same focus-then-show-keyboard
 * setup. The delete variant collects checked positions in a list that its positive button later
 * walks. The host must be MainActivity, because the listeners cast the activity to that type.
 */
package com.norvavel.flashcards.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norvavel.flashcards.R;
import com.norvavel.flashcards.helper.DeckHelper;
import com.norvavel.flashcards.ui.MainActivity;
import com.norvavel.flashcards.util.PrefUtils;
import com.norvavel.flashcards.util.StringUtils;
import com.norvavel.flashcards.util.Utils;

import java.util.ArrayList;

public class DeckDialogFragment extends DialogFragment {
  private static final String TAG = DeckDialogFragment.class.getSimpleName();

  /**
   * Tag values given when the fragment is shown. onCreateDialog compares getTag() against each one
   * to pick the dialog to build.
   */
  public static final String TAG_CREATE = "dialog_create";
  public static final String TAG_RENAME = "dialog_rename";
  public static final String TAG_EXPORT = "dialog_export";
  public static final String TAG_DELETE = "dialog_delete";

  /**
   * File extensions indexed by position in the export type list: choice 0 maps to .xls and choice
   * 1 to .csv. This order must match the styles array built in the export branch.
   */
  public static final String[] EXTENSIONS = {".xls", ".csv"};

  /**
   * Attaches an empty arguments Bundle. The tag given at show time alone decides which dialog
   * appears.
   */
  public static DeckDialogFragment newInstance() {
    DeckDialogFragment deckDialogFragment = new DeckDialogFragment();

    Bundle args = new Bundle();
    deckDialogFragment.setArguments(args);

    return deckDialogFragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Activity       activity = getActivity();
    // Created once per dialog build and captured by the anonymous listeners in every branch.
    final DeckHelper     deckHelper = new DeckHelper(activity);
    AlertDialog.Builder  builder = new AlertDialog.Builder(activity);

    /***********************************************************************
     /* ビュー作成【作成】 : Create Deck
     /**********************************************************************/
    if (getTag().equals(TAG_CREATE)) {
      // Create branch: it prefills a name built by StringUtils.getDate from a year-to-second
      // pattern, so the user can accept a default, and creates the deck on confirm.
      LayoutInflater   inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.dialog_create, null);
      final EditText   editText = (EditText)view.findViewById(R.id.edit_value);

      editText.setText(StringUtils.getDate("yyyy-MM-dd-HH-mm-ss"));
      // The keyboard request is posted rather than run inline, so it runs after the focus change
      // has finished. Any exception from the input method lookup is only printed, and the dialog
      // stays usable without a keyboard.
      editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
          editText.post(new Runnable() {
            @Override
            public void run() {
              try {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
              } catch(Exception e) {
                e.printStackTrace();
              }
            }
          });
        }
      });
      // Requesting focus fires the listener above, which is what brings up the soft keyboard when
      // the dialog opens.
      editText.requestFocus();

      // buildr : アイコン、レイアウト、タイトル、メッセージ、ボタン
      builder.setIcon(android.R.drawable.ic_menu_add);
      builder.setView(view);
      builder.setTitle(R.string.dialog_create_title);
      builder.setMessage(R.string.dialog_create_message);

      // ダイアログ作成
      builder.setPositiveButton(R.string.dialog_create_button_positive, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          // Only surrounding whitespace is trimmed before the name reaches DeckHelper. The text is
          // otherwise passed as is, including when it is empty.
          String deckName = editText.getText().toString().trim();
          // After the deck is created, the action bar dropdown in MainActivity is rebuilt so the
          // list reflects it.
          deckHelper.createDeck(deckName);
          ((MainActivity)activity).setActionbarDropdown();
        }
      });
      // The negative buttons in every branch have empty listeners. AlertDialog closes itself on
      // any button press, so cancel simply closes the dialog.
      builder.setNegativeButton(R.string.dialog_create_button_negative, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {}
      });
    }

    /***********************************************************************
     /* ビュー作成【名称変更】 : Rename Deck
     /**********************************************************************/
    if (getTag().equals(TAG_RENAME)) {
      // Rename branch: same layout pattern as create, but prefilled with the stored current deck
      // name. DeckHelper.renameDeckName receives only the new, trimmed name.
      LayoutInflater   inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.dialog_rename, null);
      final EditText   editText = (EditText)view.findViewById(R.id.edit_value);

      editText.setText(PrefUtils.getPrefDeckName(activity));
      editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
          editText.post(new Runnable() {
            @Override
            public void run() {
              try {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
              } catch(Exception e) {
                e.printStackTrace();
              }
            }
          });
        }
      });
      editText.requestFocus();

      // buildr : アイコン、レイアウト、タイトル、メッセージ、ボタン
      builder.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
      builder.setView(view);
      builder.setTitle(R.string.dialog_rename_deck_title);
      builder.setMessage(R.string.dialog_rename_deck_message);

      // ダイアログ作成
      builder.setPositiveButton(R.string.dialog_rename_deck_button_positive, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          String deckName = editText.getText().toString().trim();
          // The dropdown is rebuilt afterwards so it shows the changed name.
          deckHelper.renameDeckName(deckName);
          ((MainActivity)activity).setActionbarDropdown();
        }
      });
      builder.setNegativeButton(R.string.dialog_rename_deck_button_negative, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {}
      });
    }

    /***********************************************************************
     /* ビュー作成【エクスポート】: Export Deck
     /**********************************************************************/
    if (getTag().equals(TAG_EXPORT)) {
      // Export branch: the name field and an extension label are joined into the output file name.
      // The export itself is handed to the activity's loader rather than done here.
      LayoutInflater   inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.dialog_export, null);

      final EditText             editText = (EditText)view.findViewById(R.id.edit_value);
      final TextView             extension = (TextView)view.findViewById(R.id.extension);

      // Unlike the rename prefill, the stored name is trimmed here, so a name with outer spaces
      // shows without them.
      editText.setText(PrefUtils.getPrefDeckName(activity).trim());
      editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
          editText.post(new Runnable() {
            @Override
            public void run() {
              try {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
              } catch(Exception e) {
                e.printStackTrace();
              }
            }
          });
        }
      });
      editText.requestFocus();

      builder.setIcon(android.R.drawable.ic_menu_set_as);
      builder.setView(view);
      builder.setTitle(R.string.dialog_export_title);

      // タイプ
      String[] styles = {getString(R.string.dialog_export_type_excel), getString(R.string.dialog_export_type_csv)};
      // Index 0 is checked at first. Picking an item writes EXTENSIONS[which] into the label; for
      // example, which = 1 shows .csv.
      builder.setSingleChoiceItems(styles, 0, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          extension.setText(EXTENSIONS[which]);
        }
      });

      // ダイアログ作成
      builder.setPositiveButton(R.string.dialog_export_button_positive, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          // ダイアログのデータ取得
          String deckName = editText.getText().toString().trim();

          Bundle bundle = new Bundle();
          // The file name is the trimmed field plus the label text. For example, "words" with the
          // CSV item chosen gives "words.csv".
          bundle.putString("file_name", deckName + extension.getText());
          // The trimmed name is also stored as the current deck name before the loader starts.
          PrefUtils.setPrefDeckName(activity, deckName);
          ((MainActivity)activity).startLoader(bundle);
        }
      });
      builder.setNegativeButton(R.string.dialog_export_button_negative, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {}
      });
    }

    /***********************************************************************
     /* ビュー作成【削除】: Delete Deck
     /**********************************************************************/
    if (getTag().equals(TAG_DELETE)) {
      // Delete branch: a multi-choice list of names from DeckHelper.getDecks, called with the
      // stored current deck name. Nothing is deleted until the positive button is pressed.
      LayoutInflater          inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.dialog_delete_deck, null);

      builder.setIcon(android.R.drawable.ic_menu_delete);
      builder.setTitle(R.string.dialog_delete_deck_title);

      final String[] items = deckHelper.getDecks(PrefUtils.getPrefDeckName(activity));
      // Holds checked positions in the order they were checked. Each value is an index into items.
      final ArrayList<Integer> deleteItems = new ArrayList<Integer>();

      // A null checkedItems array means every entry starts unchecked, which keeps deleteItems,
      // starting empty, in step with the list.
      builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item, boolean isChecked) {
          if (isChecked) {
            deleteItems.add(item);
          } else {
            // indexOf boxes item and finds where that position sits in the list, and remove(int)
            // then drops that slot. For example, with [3, 1], unchecking 1 finds index 1 and
            // leaves [3]. Calling remove(item) directly would remove by index instead.
            deleteItems.remove(deleteItems.indexOf(item));
          }
        }
      });

      // レイアウト設定
      builder.setView(view);

      // 「ダイアログ削除」ボタン
      builder.setPositiveButton(R.string.dialog_delete_deck_button_positive, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          boolean deleted = false;

          // Each checked position is deleted by its name. deleted becomes true only if at least
          // one item was checked, so with nothing checked there is no toast and no dropdown
          // refresh.
          for(int item : deleteItems) {
            deckHelper.deleteDeck(items[item]);
            deleted = true;
          }
          if (deleted) {
            Utils.appearToast(activity, getString(R.string.message_delete));
            ((MainActivity)activity).setActionbarDropdown();
          }
        }
      });
      builder.setNegativeButton(R.string.dialog_delete_deck_button_negative, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {}
      });
    }
    // If the tag matches none of the constants, the builder has had nothing set, and an empty
    // dialog is returned.
    return builder.create();
  } // onCreateDialog
} // DeckDialogFragment
