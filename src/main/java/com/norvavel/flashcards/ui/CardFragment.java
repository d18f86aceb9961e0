/*
 * Shows the text, image and sound of one side of the current card, and opens an editing dialog
 * when a part is tapped. onCreateView reads the side's data through a new CardHelper, keeps it in
 * fields for onClick, and fills the views. onActivityCreated then posts a call to the host's
 * actionCardOneSide for this side. The host must be a MainActivity, because the posted call casts
 * to it.
 */
package com.norvavel.flashcards.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvavel.flashcards.R;
import com.norvavel.flashcards.helper.CardHelper;
import com.norvavel.flashcards.ui.dialog.ImageDialogFragment;
import com.norvavel.flashcards.ui.dialog.SoundDialogFragment;
import com.norvavel.flashcards.ui.dialog.TextDialogFragment;
import com.norvavel.flashcards.util.PrefUtils;
import com.norvavel.flashcards.util.Utils;

import java.util.HashMap;

/**
 * One side of the current card. The side's text and sound URI are kept as the tags of edit_text
 * and edit_sound, where SoundHelper reads them; a tap on a part opens its dialog.
 */
public class CardFragment extends Fragment implements View.OnClickListener {

    private static final String BUNDLE_KEY_IS_FRONT = "is_front";
    /**
     * Passed to Utils.resizeImage as the size limit for the side's image.
     */
    private static final int IMAGE_SIZE_MAX = 500;

    private boolean mIsFront;
    private String mText;
    private String mImage;
    private String mSound;

    public static CardFragment newInstance(boolean isFront) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_FRONT, isFront);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only newInstance sets this argument; a fragment made any other way has no arguments
        // here.
        mIsFront = getArguments().getBoolean(BUNDLE_KEY_IS_FRONT);
        CardHelper cardHelper = new CardHelper(getActivity());
        HashMap<String, String> data = mIsFront ? cardHelper.getCardDataFront() : cardHelper.getCardDataBack();
        // Missing keys become empty strings, so the isEmpty test, the tags and the dialogs never
        // get null.
        mText = valueOf(data.get("text"));
        mImage = valueOf(data.get("image"));
        mSound = valueOf(data.get("sound"));

        View view = inflater.inflate(R.layout.fragment_card, container, false);

        TextView textView = (TextView) view.findViewById(R.id.edit_text);
        textView.setText(mText);
        textView.setTag(mText);
        textView.setTextSize(PrefUtils.getCardFontSize(getActivity()));
        // The saved alignment sets the horizontal placement, and CENTER_VERTICAL is added so the
        // text also sits in the middle vertically.
        textView.setGravity(PrefUtils.getCardTextAlign(getActivity()) | Gravity.CENTER_VERTICAL);
        textView.setOnClickListener(this);

        ImageView imageView = (ImageView) view.findViewById(R.id.edit_image);
        // An empty image path leaves the view as the layout made it.
        if (!mImage.isEmpty()) {
            imageView.setImageBitmap(Utils.resizeImage(getActivity(), mImage, IMAGE_SIZE_MAX));
        }
        imageView.setOnClickListener(this);

        View soundButton = view.findViewById(R.id.edit_sound);
        soundButton.setTag(mSound);
        soundButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The side now shown starts its sound and speech. Posted, since the side this one replaces
        // leaves the container only when the whole transaction has run.
        getView().post(new Runnable() {
            @Override
            public void run() {
                // The fragment may be removed before the post runs, for example by a quick second
                // rebuild. The call is then skipped, since getActivity could be null.
                if (isAdded()) {
                    ((MainActivity) getActivity()).actionCardOneSide(mIsFront);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each dialog gets the value that was shown when the view was made, plus the side, and is
        // shown under its own tag.
        switch (v.getId()) {
            case R.id.edit_text:
                TextDialogFragment.newInstance(mText, mIsFront).show(getFragmentManager(), "dialog_text");
                break;
            case R.id.edit_image:
                ImageDialogFragment.newInstance(mImage, mIsFront).show(getFragmentManager(), "dialog_image");
                break;
            case R.id.edit_sound:
                SoundDialogFragment.newInstance(mSound, mIsFront).show(getFragmentManager(), "dialog_sound");
                break;
            default:
                break;
        }
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }
}
