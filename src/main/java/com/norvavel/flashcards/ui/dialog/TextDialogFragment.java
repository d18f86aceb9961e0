/*
 * Shows a dialog that edits the text on one side of a card and saves it through CardHelper.
 * newInstance puts the starting text and the side into the fragment arguments. onCreateDialog
 * reads them back, fills an EditText using the font size and alignment from PrefUtils, and picks
 * the column name text_front or text_back. The positive button writes the trimmed text to that
 * column, the neutral button writes an empty string, and the negative button only closes the
 * dialog. onResume stretches the dialog window to the full display each time the fragment resumes.
 */
package com.norvavel.flashcards.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norvavel.flashcards.R;
import com.norvavel.flashcards.helper.CardHelper;
import com.norvavel.flashcards.util.PrefUtils;

public class TextDialogFragment extends DialogFragment {

    private static final String TAG = TextDialogFragment.class.getSimpleName();

    private static final String BUNDLE_KEY_IS_FRONT = "is_front";
    private static final String BUNDLE_KEY_TAG = "tag";

    /**
     * The text is stored under the key "tag". It must not be null, because onCreateDialog calls
     * value.length() on it. Arguments are kept by the fragment when it is recreated, so the dialog
     * can be rebuilt from them.
     */
    public static TextDialogFragment newInstance(String value, boolean isFront) {
        TextDialogFragment fragment = new TextDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TAG, value);
        bundle.putBoolean(BUNDLE_KEY_IS_FRONT, isFront);
        fragment.setArguments(bundle);
        return fragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CardHelper cardHelper = new CardHelper(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_menu_edit);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.dialog_text, null);

        EditText editValue = (EditText) v.findViewById(R.id.edit_value);
        String value = getArguments().getString(BUNDLE_KEY_TAG);
        // These names match the text columns in CsvUtils.projection. The column is final so the
        // button listeners below can capture it.
        final String column = getArguments().getBoolean(BUNDLE_KEY_IS_FRONT) ?
                "text_front" : "text_back";
        editValue.setText(value);
        editValue.setTextSize(PrefUtils.getCardFontSize(getActivity()));
        final int align = PrefUtils.getCardTextAlign(getActivity());
        // The alignment preference supplies the horizontal gravity, and vertical centering is
        // OR-ed in. With the default Gravity.CENTER (17), 17 | 16 still gives 17.
        editValue.setGravity(align | Gravity.CENTER_VERTICAL);
        // Puts the cursor after the last character, so typing continues the existing text.
        editValue.setSelection(value.length());
        editValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Fires on both gaining and losing focus. Posting runs the request after the
                // current UI message. Any exception thrown there is printed and the keyboard
                // simply stays hidden.
                editValue.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editValue, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // When this moves focus to the field, it fires the listener above, which asks for the
        // keyboard as the dialog opens.
        editValue.requestFocus();
        builder.setView(v);

        // Add action buttons
        builder.setTitle(R.string.dialog_text_title);
        builder.setPositiveButton(R.string.dialog_text_button_positive,
                new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText editText = (EditText) v.findViewById(R.id.edit_value);
                        // Trimming drops the outer spaces, so "  hola " is saved as "hola". The v
                        // here is the same view passed to setView.
                        cardHelper.updateValues(column, editText.getText().toString().trim());
                        getDialog().dismiss();
                    }
                });
        builder.setNeutralButton(R.string.dialog_text_button_neutral, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                EditText editText = (EditText) v.findViewById(R.id.edit_value);
                // Clears the field on screen as well as the stored column.
                editText.setText("");
                cardHelper.updateValues(column, "");
                getDialog().dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_text_button_negative,
                new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().dismiss();
                    }
                });

        return builder.create();

    }

    @Override
    public void onResume() {
        super.onResume();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Sizes the window in pixels to the whole display, for example 1080 by 1920, on every
        // resume.
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateDialog, so this lookup searches the activity's own layout,
        // not the dialog's EditText.
        EditText editText = (EditText) activity.findViewById(R.id.edit_value);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

}
