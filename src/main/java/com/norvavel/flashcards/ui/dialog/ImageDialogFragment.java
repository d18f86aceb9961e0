/*
 * Lets the user set, replace or clear the image stored on one side of a card. The dialog offers a
 * camera capture, a picker and a delete button, and each ends in CardHelper.updateValues on the
 * column chosen from the isFront argument. A camera shot is written to a file named before launch,
 * and its URI is kept in a field across recreation. That file is then handed to the media scanner,
 * and the content URI the scan reports is what gets stored. A picked image's URI is stored
 * directly, together with its intent flags.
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
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.norvavel.flashcards.Const;
import com.norvavel.flashcards.R;
import com.norvavel.flashcards.helper.CardHelper;
import com.norvavel.flashcards.util.StringUtils;
import com.norvavel.flashcards.util.Utils;

import java.io.File;

public class ImageDialogFragment extends DialogFragment implements MediaScannerConnection.OnScanCompletedListener {
  private static final String TAG = ImageDialogFragment.class.getSimpleName();

  // リクエストコード
  private static final int REQUEST_CODE_CAMERA = 10;
  private static final int REQUEST_CODE_IMAGE = 20;

  // Bundleキー
  private static final String BUNDLE_KEY_IS_FRONT = "column";
  private static final String BUNDLE_KEY_TAG = "tag";
  private static final String BUNDLE_KEY_CAMERA = "camera";

  // カラム
  private String      mColumn;
  /**
   * File URI the camera is told to write to. It is set just before the camera launches and read
   * when the result comes back, which is why onSaveInstanceState saves it.
   */
  private Uri         mFileUriCamera = null;
  private CardHelper  mCardHelper;

  public static ImageDialogFragment newInstance(String tag, boolean isFront) {
    ImageDialogFragment imageDialogFragment = new ImageDialogFragment();

    Bundle args = new Bundle();
    args.putString(BUNDLE_KEY_TAG, tag);
    args.putBoolean(BUNDLE_KEY_IS_FRONT, isFront);
    imageDialogFragment.setArguments(args);

    return imageDialogFragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    mCardHelper = new CardHelper(getActivity());

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // ビュー作成
    LayoutInflater       inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.dialog_image, null);

    final ImageButton    buttonCamera = (ImageButton)view.findViewById(R.id.button_camera);
    final ImageButton    buttonPick = (ImageButton)view.findViewById(R.id.button_pick);
    final ImageButton    buttonDelete = (ImageButton)view.findViewById(R.id.button_delete);

    // isFront true selects the image_front column and false selects image_back. Every update from
    // this dialog goes to that column.
    mColumn = getArguments().getBoolean(BUNDLE_KEY_IS_FRONT) ? "image_front" : "image_back";
    final String value = getArguments().getString(BUNDLE_KEY_TAG);
    // The photo's file outlives this fragment while the camera is in front.
    if (savedInstanceState != null) {
      // Without this restore, a camera result arriving after recreation would have no file path to
      // scan.
      mFileUriCamera = savedInstanceState.getParcelable(BUNDLE_KEY_CAMERA);
    }

    // カメラボタン
    buttonCamera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivityForResult(REQUEST_CODE_CAMERA);
      }
    });

    // 画像選択ボタン
    buttonPick.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivityForResult(REQUEST_CODE_IMAGE);
      }
    });

    // 削除ボタン
    buttonDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // An empty string clears the column, and the dialog closes right after.
        mCardHelper.updateValues(mColumn, "");
        getDialog().dismiss();
      }
    });
    // The tag argument holds the current image value. An empty value disables delete, since there
    // is nothing to clear.
    buttonDelete.setEnabled(value.length() >= 1);

    // ダイアログ作成
    builder.setIcon(android.R.drawable.ic_menu_gallery);
    builder.setTitle(R.string.dialog_image_title);
    builder.setView(view);
    builder.setNegativeButton(R.string.dialog_image_button_negative, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {}
    });

    return builder.create();
  } // onCreateDialog

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written even when null, in which case the restore in onCreateDialog reads back null.
    outState.putParcelable(BUNDLE_KEY_CAMERA, mFileUriCamera);
  }

  /**
   * リクエストコード設定: 新しいアクティビティ開始
   *
   * @param type リクエストコード
   */
  private void startActivityForResult(int type) {
    // Builds the intent for the given request code and calls the framework's
    // startActivityForResult with that same code, so onActivityResult receives it back.
    switch (type) {
      case REQUEST_CODE_CAMERA:
        // ファイル名取得
        String           fileName = StringUtils.getDate("'IMG'_yyyyMMdd_HHmmss") + ".jpg";

        // mkdirs creates the storage directory if it is absent; its return value is not checked.
        new File(Const.DIR_STORAGE).mkdirs();
        mFileUriCamera = Uri.fromFile(new File(Const.DIR_STORAGE, fileName));

        // インテント作成
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT tells the camera app to write the full image to this file. That is why the
        // result handler reads the stored URI rather than the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUriCamera);
        startActivityForResult(intent, type);
        break;

      case REQUEST_CODE_IMAGE:
        // インテント作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          // From KitKat on, ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE lists documents that can
          // be opened as streams. Older releases fall back to ACTION_GET_CONTENT.
          intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
          intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("image/*");

        // 新しいアクティビティ開始
        startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_image_chooser_title)), type);
        break;
    }
  }

  /**
   * アクティビティ結果
   *
   * @param requestCode リクエストコード
   * @param resultCode  結果コード
   * @param data (画像選択のみ使用)
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult()");

    // Results that are not RESULT_OK are ignored, and the dialog stays open.
    if (resultCode == Activity.RESULT_OK) {
      // Camera results are not stored here: the file path goes to the media scanner, and storing
      // waits for onScanCompleted. Picker results are stored at once.
      switch (requestCode) {

        // リクエストコード : カメラ
        case REQUEST_CODE_CAMERA:
          // メディアスキャンファイル : onScanCompleted
          MediaScannerConnection.scanFile(getActivity(), new String[]{mFileUriCamera.getPath()}, new String[]{"image/*"}, this);
          break;

        // リクエストコード: 画像選択
        case REQUEST_CODE_IMAGE:
          // The picked URI is stored as a string together with the result intent's flags. An empty
          // string skips the update but still closes the dialog.
          String realUri = data.getData().toString();
          if (realUri.length() > 0) {
            mCardHelper.updateValues(mColumn, realUri, data.getFlags());
          }
          getDialog().dismiss();
          break;

        default:
          Log.d(TAG, "BAD REQUEST CODE : " + requestCode);
      }
    }
  } // activityResult

  /**
   * メディアスキャン完了
   *
   * @param path メディアパス
   * @param uri  メディアURI
   */
  @Override
  public void onScanCompleted(String path, Uri uri) {
    Log.d("MediaScannerConnection", "Scanned " + path + ":");
    Log.d("MediaScannerConnection", "-> uri=" + uri);

    // A null URI means the scan gave no media entry. In that case nothing is stored, and a toast
    // shows the path and URI instead.
    String realUri = uri != null ? uri.toString() : "";
    if (realUri.length() > 0) {
      mCardHelper.updateValues(mColumn, realUri);
    } else {
      Utils.appearToast(getActivity(), getString(R.string.dialog_image_not_camera) +
         "\npath : " + path + "\nurl  : " + uri + "\n");
    }
    // The dialog closes after either outcome.
    getDialog().dismiss();
  }
} // ImageDialogFragment
