/*
 * Lets the user play, replace or clear the sound stored on one side of a card. The isFront
 * argument picks the column. The tag argument is the current value: it is the URI that gets
 * played, and when it is empty, play and delete are disabled. Picking goes through a chooser and
 * stores the returned URI with its intent flags via CardHelper.updateValues. At most one
 * MediaPlayer is alive at a time, because playSound releases the previous one first and onPause
 * releases it as well.
 */
package com.norvavel.flashcards.ui.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.norvavel.flashcards.R;
import com.norvavel.flashcards.helper.CardHelper;
import com.norvavel.flashcards.util.Utils;

public class SoundDialogFragment extends DialogFragment {
    // Bundleキー
    private static final String BUNDLE_KEY_TAG = "tag";
    private static final String BUNDLE_KEY_IS_FRONT = "is_front";
    private static final String BUNDLE_KEY_ROW_ID = "row_id";

    // ファイルタイプ : サウンド選択
    private static final String FILE_TYPE = "audio/*";

    // カラム
    private String mColumn;
    /**
     * Null whenever no player is held. Only playSound creates it and only stopSound clears it.
     */
    private MediaPlayer mMediaPlayer = null;
    private CardHelper mCardHelper;

    public SoundDialogFragment() {
    }

    public static SoundDialogFragment newInstance(String tag, boolean isFront) {
        SoundDialogFragment soundDialogFragment = new SoundDialogFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TAG, tag);
        args.putBoolean(BUNDLE_KEY_IS_FRONT, isFront);
        soundDialogFragment.setArguments(args);

        return soundDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCardHelper = new CardHelper(getActivity());

        // ダイアログページ作成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // ファイルページ作成
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_sound, null);

        final ImageButton buttonPlay = (ImageButton) view.findViewById(R.id.button_play);
        final ImageButton buttonPick = (ImageButton) view.findViewById(R.id.button_pick);
        final ImageButton buttonDelete = (ImageButton) view.findViewById(R.id.button_delete);

        final String value = getArguments().getString(BUNDLE_KEY_TAG);
        // isFront true selects sound_front and false selects sound_back.
        mColumn = getArguments().getBoolean(BUNDLE_KEY_IS_FRONT) ? "sound_front" : "sound_back";

        // 再生ボタン
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(value);
            }
        });

        // 選択ボタン
        buttonPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult();
            }
        });

        // 削除ボタン
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 再生・削除ボタン非活性化
                buttonPlay.setEnabled(false);
                buttonDelete.setEnabled(false);

                // An empty string clears the column, and then the dialog closes.
                mCardHelper.updateValues(mColumn, "");
                getDialog().dismiss();
            }
        });

        // 再生・削除ボタン非活性化
        if (value.length() < 1) {
            // An empty current value means there is nothing to play or clear.
            buttonPlay.setEnabled(false);
            buttonDelete.setEnabled(false);
        }

        // 新しいレイアウトビュー作成
        builder.setIcon(android.R.drawable.ic_lock_silent_mode_off);
        builder.setView(view);

        // ダイアログ作成
        builder.setTitle(R.string.dialog_sound_title)
                .setNegativeButton(R.string.dialog_sound_button_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel
                    }
                });

        return builder.create();
    } // onCreateDialog

    /**
     * インテント設定
     */
    private void startActivityForResult() {
        // インテント作成
        Intent intent;

        // From KitKat on, the document picker is used with CATEGORY_OPENABLE, and earlier releases
        // use ACTION_GET_CONTENT. FILE_TYPE limits both to audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.setType(FILE_TYPE);

        // アクティビティ開始 : onActivityResult()
        startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_sound_chooser_title)), 0);
    }

    /**
     * アクティビティ結果設定
     *
     * @param requestCode リクエストコード
     * @param resultCode  結果コード
     * @param data        インテントデータ
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, since this fragment launches only one kind of request, with
        // code 0. Any OK result stores the URI string and the intent flags, then closes the
        // dialog.
        if (resultCode == Activity.RESULT_OK) {
            mCardHelper.updateValues(mColumn, data.getData().toString(), data.getFlags());
            getDialog().dismiss();
        }
    }

    /**
     * サウンド再生
     */
    private void playSound(String contentUri) {
        // Releases any earlier player first, so repeated taps never stack players.
        stopSound();

        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(getActivity(), Uri.parse(contentUri));
            // prepare() is synchronous and blocks until the source is ready. A failure in
            // setDataSource, prepare or start lands in the catch and shows a toast.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.appearToast(getActivity(), getString(R.string.dialog_sound_not_played));
        }
    }

    /**
     * サウンド停止
     */
    private void stopSound() {
        // Playback is stopped only if it is running, and then reset and release free the player.
        // Setting the field to null tells later calls there is nothing to free.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * 停止処理
     */
    @Override
    public final void onPause() {
        super.onPause();
        // Releases the player when the fragment pauses, so sound does not keep playing after the
        // dialog leaves the screen.
        stopSound();
    }
} // SoundDialogFragment
