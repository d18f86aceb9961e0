/*
 * The main flashcard screen. It shows the current card in a view animator that flips between a
 * front container and a back container, handles the card buttons, and opens the deck dialogs from
 * the options menu. Files arrive either from a document picker started from the menu or from an
 * outside ACTION_VIEW intent, and both reach onActivityResult under REQUEST_CODE_IMPORT, which
 * shows an import dialog for the file's URI. A DataLoader under DATA_LOADER_ID does the loading,
 * and its progress reaches the bar through a preference listener that is registered in onCreate
 * and removed in onDestroy. Speech goes through mSoundHelper, which is stopped on pause, on later
 * menu refreshes and on destroy.
 */
package com.norvavel.flashcards.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech.Engine;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.norvavel.flashcards.R;
import com.norvavel.flashcards.animation.AnimationFactory;
import com.norvavel.flashcards.helper.SoundHelper;
import com.norvavel.flashcards.provider.DataLoader;
import com.norvavel.flashcards.ui.dialog.DeckDialogFragment;
import com.norvavel.flashcards.ui.dialog.ImportDialogFragment;
import com.norvavel.flashcards.util.AnalyticsUtils;
import com.norvavel.flashcards.util.CsvUtils;
import com.norvavel.flashcards.util.PrefUtils;
import com.norvavel.flashcards.util.Utils;

/**
 * The activity is its own click listener for the card buttons and its own callback for a loader
 * that returns a String. In onLoadFinished that String is treated as a message, and it is shown in
 * a dialog only when it is not empty.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<String>{

    //=== [CONST FIELDS] =========================================================================
    private static final String TAG = MainActivity.class.getSimpleName();

    //=== [REQUEST CODE] =========================================================================
    public static final int REQUEST_CODE_CHECK_TTS = 60;
    /**
     * This code is not used with startActivityForResult here. It is only passed to
     * ImportDialogFragment.newInstance together with the chosen URI.
     */
    public static final int REQUEST_CODE_DIALOG_IMPORT = 31;
    /**
     * This code serves the document picker and also outside ACTION_VIEW intents, which
     * receiveOuterIntent feeds to onActivityResult under it.
     */
    public static final int REQUEST_CODE_IMPORT = 20;
    /**
     * The same loader id is used by initLoader in onCreate, by restartLoader in startLoader and by
     * destroyLoader in onLoadFinished, so only one data load exists at a time.
     */
    public static final int DATA_LOADER_ID = 14;

    //=== [LINK] =================================================================================
    private static final String USAGE_URL
            = "http://android.flashcards.example/20140101/how-to-use-media-flashcards/";

    //=== [CONTEXT] ==============================================================================
    private Context mContext = null;

    //=== [SOUND HELPER] =========================================================================
    private SoundHelper mSoundHelper;

    //=== [UI] ===================================================================================
    private ViewAnimator mViewAnimator;
    /**
     * onPrepareOptionsMenu skips stopping sound on its first call and then sets this to false.
     * Nothing sets it back to true, so every later call stops playback.
     */
    private boolean isFirstCreate = true;

    //=== [CUSTOM ACTION BAR] ====================================================================
    private ProgressBar mProgressBarData;
    /**
     * This layout is shown when a loader is created with a non-null bundle and on each progress
     * preference change. onLoadFinished hides it again.
     */
    private View mProgressBarLayout;
    private TextView mProgressBarText;

    //=== [PROGRESS] =============================================================================
    private ProgressBar mProgressData;

    //=== [OVERRIDE METHODS] =================================================================

    //---------------------------------------------
    // LifeCycle of MainActivity
    //---------------------------------------------

    /**
     * ・インスタンス変数・ビュー等を初期化
     * ・コンテキストリソース取得
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // TTS(Text To Speech)
        mSoundHelper = new SoundHelper(this);

        // データ読み込みプログレスバー
        mProgressData = (ProgressBar) findViewById(R.id.progress_data);

        //--- [CUSTOM ACTION BAR] -------------------------------------------------
        mProgressBarLayout =findViewById(R.id.progress_data_layout);
        mProgressBarData = (ProgressBar)findViewById(R.id.progress_import);
        mProgressBarText = (TextView) findViewById(R.id.progress_import_text);

        // ViewAnimator
        mViewAnimator = (ViewAnimator) findViewById(R.id.view_flipper);

        //--- [ADMOB] ---------------------------------------------------
        mAdView = (AdLayout) findViewById(R.id.admob);
        mAdView.create(this);

        //--- [START UI INITIALIZE] -------------------------------------------------
        mContext = getApplicationContext();

        //--- [CHECK IS READY TO USE TTS] -------------------------------------------------
        Intent checkIntent = new Intent(Engine.ACTION_CHECK_TTS_DATA);
        // The result of the TTS data check comes back to onActivityResult under
        // REQUEST_CODE_CHECK_TTS.
        startActivityForResult(checkIntent, REQUEST_CODE_CHECK_TTS);

        //--- [PROGRESS OBSERVER] ---------------------------
        addDataObservers();
        //--- [SOURCE FILE LOADER] ---------------------------
        getLoaderManager().initLoader(DATA_LOADER_ID, null, this);

        AnalyticsUtils.sendEvent(this, "MainActivity#onCreate()", "-", "-");

        //--- [IF OUTER INTENT RECEIVED] ------------------------------------------
        // Once: a recreated activity restores its import dialog and does not open the file again.
        if (savedInstanceState == null) {
            receiveOuterIntent();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Stop playing sound, except on the first call
        if(!isFirstCreate){
            mSoundHelper.stopSound();
        }

        // The flag is cleared after the check, so the first call never stops sound and every later
        // call does.
        isFirstCreate = false;
        // Returning true keeps the options menu displayed.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Speech stops whenever the activity leaves the foreground, but the engine itself is only
        // shut down in onDestroy.
        mSoundHelper.stopSound();
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped before the TTS engine is shut down.
        mSoundHelper.stopSound();
        mSoundHelper.shutDownTTS();

        if(mAdView != null) mAdView.destroy();

        super.onDestroy();

        // The preference listener stays registered until this point, which comes after
        // super.onDestroy has run.
        removeDataObservers();
    }

    //---------------------------------------------
    // Handle User Interface Events
    //---------------------------------------------

    public void actionCardOneSide(boolean updatedIsFront) {
        // ログ
        Log.d(TAG, "現在表示されているカードと向き : " + mCardHelper.getIndex()
                + "-" + (mViewAnimator.getCurrentView().getId() == R.id.fragment_front_container ? "FRONT" : "BACK"));

        // Sound starts only when the requested side matches the side the animator shows now. For
        // example, after a flip to the back, updatedIsFront is false and the current view is not
        // the front container, so both sides of the test are false, they are equal, and the back
        // view is played. The flip button computes the argument with this same test, so the
        // condition always holds for that caller.
        if(updatedIsFront == (mViewAnimator.getCurrentView().getId() == R.id.fragment_front_container)){

            mSoundHelper.startSound(mViewAnimator.getCurrentView());

        }
    }

    //---------------------------------------------
    // Interface : View.OnClickListener
    //---------------------------------------------

    @Override
    public void onClick(View v) {
        // The cases are matched by view id, so only the buttons listed here do anything and any
        // other view falls through to default.
        switch (v.getId()) {
            case R.id.button_previous:
                /** 前のカードへ */
                //取得したカードセットのうち前のカードへ
                mCardHelper.setIndexPrevious();
                AnalyticsUtils.sendEvent(this, "previous", "-", "-");
                break;

            // The side is read after flipTransition returns, so it reflects whichever view the
            // animator shows at that point.
            case R.id.button_flip:
                /** カードをめくる アニメーション*/
                AnimationFactory.flipTransition(mViewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
                // 裏面から表面へ切り替わったか？
                actionCardOneSide(mViewAnimator.getCurrentView().getId() == R.id.fragment_front_container);
                AnalyticsUtils.sendEvent(this, "flip", "-", "-");
                break;

            case R.id.button_next:
                /** 次のカードへ */
                //取得したカードセットのうち次のカードへ
                mCardHelper.setIndexNext();
                AnalyticsUtils.sendEvent(this, "next", "-", "-");
                break;

            // Adding a card happens at once, while deleting goes through the confirmation dialog
            // in deleteCard.
            case R.id.add_card_button:
                mCardHelper.addCardData();
                break;

            case R.id.delete_card_button:
                deleteCard();
                break;
            default:
                break;
        }
    }

    //---------------------------------------------
    // Options menu
    //---------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_search:
                // This opens a fixed search page in whichever app handles ACTION_VIEW for that
                // URI.
                Intent weblink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cram.com/search?query=toeic"));
                startActivity(weblink);
                break;

            case R.id.menu_delete_deck:
                // The four deck actions create the same dialog fragment and differ only in the tag
                // passed to show.
                DeckDialogFragment.newInstance().show(getFragmentManager(), DeckDialogFragment.TAG_DELETE);
                break;
            case R.id.menu_rename_deck:
                DeckDialogFragment.newInstance().show(getFragmentManager(), DeckDialogFragment.TAG_RENAME);
                break;
            case R.id.menu_create_deck:
                DeckDialogFragment.newInstance().show(getFragmentManager(), DeckDialogFragment.TAG_CREATE);
                break;
            case R.id.menu_delete_all:
                deleteCardsAll();
                break;

            case R.id.menu_save_deck:
                DeckDialogFragment.newInstance().show(getFragmentManager(), DeckDialogFragment.TAG_EXPORT);
                break;
            case R.id.menu_import:
                // This calls the private no-argument overload further down, which starts the file
                // picker. It is not the framework's startActivityForResult.
                startActivityForResult();
                break;

            case R.id.menu_usage:
                Intent linkIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(USAGE_URL));
                startActivity(linkIntent);
                break;

            case R.id.menu_settings:
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settingsIntent);
                break;

            default:
                // Items not listed go to the superclass, and the handled items fall out of the
                // switch and return true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //---------------------------------------------
    // Delete card and deck
    //---------------------------------------------
    /**
     * Delete 1 card
     */
    public void deleteCard() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_delete_title);
        builder.setMessage(R.string.dialog_delete_message);
        builder.setPositiveButton(R.string.dialog_delete_button_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The index is moved back after the delete and before buildFragments rebuilds the
                // card views, so the rebuild uses the changed index.
                mCardHelper.deleteCardData();
                mCardHelper.setIndexPrevious();
                // 画面遷移
                buildFragments();
                Utils.appearToast(mContext, getString(R.string.message_delete));
                dialog.dismiss();
            }
        });
        // A null listener makes the negative button simply close the dialog.
        builder.setNegativeButton(R.string.dialog_delete_button_negative,null);
        builder.show();

    }

    /**
     * Delete all cards
     */
    public void deleteCardsAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_delete_all_title);
        builder.setMessage(R.string.dialog_delete_all_message);
        builder.setPositiveButton(R.string.dialog_delete_all_button_positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike deleteCard, this leaves the card index unchanged before the
                        // rebuild.
                        mCardHelper.deleteCardsDataAll();

                        // 画面遷移
                        buildFragments();
                        Utils.appearToast(mContext, getString(R.string.message_delete_all));
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.dialog_delete_all_button_negative,null);
        builder.show();
    }

    /**
     * Restarts the data loader with the given arguments
     * @param bundle
     */
    public void startLoader(Bundle bundle) {
        // restartLoader drops any loader already running under this id and builds a new one
        // through onCreateLoader with this bundle, so every call starts a fresh load.
        getLoaderManager().restartLoader(DATA_LOADER_ID, bundle, this);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle bundle) {

        // The loader stays null for any id other than DATA_LOADER_ID, and the callback then
        // returns null.
        Loader loader = null;
        mProgressBarText.setText(R.string.ad_loading);

        switch (id) {
            case DATA_LOADER_ID:

                // A DataLoader is created even when the bundle is null, as in the initLoader call
                // from onCreate. Only a non-null bundle shows the progress layout and resets the
                // card index to zero for the first screen.
                loader = new DataLoader(MainActivity.this.getApplicationContext(), bundle);

                // URL Không null
                if(bundle != null){
                    mProgressBarLayout.setVisibility(ProgressBar.VISIBLE);
                    // log
                    Log.d(TAG, "Loader Started : " + loader);
                    // 最初の画面表示のために
                    mCardHelper.setIndexZero();

                }

                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String message) {

        // data loader ID
        int id = loader.getId();

        // if DataLoader finished
        switch (id) {
            case DATA_LOADER_ID:

                // The layout is hidden after every finished load, whether or not it was shown.
                mProgressBarLayout.setVisibility(ProgressBar.GONE);
                // An import of disabled rows only leaves no card to show: one blank card stays,
                // as after deleting all cards.
                if (mCardHelper.getCardsCount() < 1) {
                    CsvUtils.addOneEmptyRecord(this);
                }

                // After the dropdown is set, the loader is destroyed. Its finished result is then
                // not delivered again, for example when the activity is recreated, and the next
                // load needs startLoader.
                setActionbarDropdown();
                // Loader終了
                getLoaderManager().destroyLoader(id);
                break;

            default:
                break;
        }

        //エラーのときダイアログで表示
        if (!message.isEmpty()) {

            // An empty message means there is nothing to report. Any other text is shown in a
            // cancelable notice whose OK button only closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_notice_title);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
        // This only logs, because the activity keeps no reference to the loader's data that would
        // need clearing.
        Log.d(TAG, "Loader Canceled : " + loader);
    }

    //---------------------------------------------
    // Importing Data Source
    //---------------------------------------------
    /**
     * Import Data Sourceのフィルリスト表示
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startActivityForResult() {
        Intent intent;

        // Ask action for request file source
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            String[] mimeTypes = new String[] {
                    "text/csv", "text/comma-separated-values",
                    "application/octet-stream",
                    "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            };
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
        }

        // The picked file comes back to onActivityResult under REQUEST_CODE_IMPORT.
        Intent chooser = Intent.createChooser(intent, getString(R.string.chooser_title));
        startActivityForResult(chooser, REQUEST_CODE_IMPORT);
    }

    //---------------------------------------------
    // Handle External calls
    //---------------------------------------------
    /**
     * ACTION_VIEWでこのアプリを起動しているとき
     * 例）他アプリで共有ファイルをクリックしたときなど
     * @param intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent stores the new intent, so receiveOuterIntent, which reads getIntent, sees it
        // and not the intent that first started the activity.
        setIntent(intent);
        // Imported
        receiveOuterIntent();
    }

    /**
     * ACTION_VIEWでこのアプリを起動させたときの処理
     */
    public void receiveOuterIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        Log.d(TAG, "RECEIVE OUTER INTENT");

        if (Intent.ACTION_VIEW.equals(action)) {
            // The VIEW intent is handed over as if the picker had returned it with RESULT_OK, so
            // its URI goes through the same permission step and import dialog.
            onActivityResult(REQUEST_CODE_IMPORT, RESULT_OK, intent);
        }

        if (Intent.ACTION_SEND.equals(action)) {
            // TODO: handle Shared Data
        }
    }

    /**
     * ファイル選択の結果でImportDialogを表示し、TTSデータ確認の結果を処理する
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent intent){

        Log.d(TAG, "REQUEST CODE : " + requestCode);
        Log.d(TAG, "RESULT CODE  : " + resultCode);

        switch (requestCode) {
            // File内容選択ファイラーを起動
            case REQUEST_CODE_IMPORT : {

                // check intent and Setting URI permission
                if (intent != null && intent.getData() != null
                        && intent.getData().toString().length() > 0) {

                    // This is reached only when the intent has a data URI whose string is not
                    // empty. Otherwise the case does nothing, and resultCode is not consulted.
                    Utils.addUriPermission(MainActivity.this, intent);

                    // Import the selected file
                    DialogFragment importDialog = ImportDialogFragment
                            .newInstance(REQUEST_CODE_DIALOG_IMPORT , intent.getData().toString());
                    // The dialog is shown without a tag and receives the URI as a string along
                    // with REQUEST_CODE_DIALOG_IMPORT.
                    importDialog.show(getFragmentManager(), null);
                }
                break;
            }
            //-----------------------------------------------------------------------------------
            //---------------------------------Check TTS Data------------------------------------
            //-----------------------------------------------------------------------------------
            case REQUEST_CODE_CHECK_TTS :
            {
                // Failed
                if (resultCode != Engine.CHECK_VOICE_DATA_PASS) {
                    //Show the activity to switch to the market
                    Intent installIntent = new Intent();
                    // Any result other than CHECK_VOICE_DATA_PASS, a cancelled check included,
                    // starts the system action for installing TTS voice data.
                    installIntent.setAction(Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }
                break;
            }
            default : {
                break;
            }
        }
    }

    protected void addDataObservers() {
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // SharedPreferences keeps only weak references to its listeners. The listener is held in a
        // final field so it stays reachable, and removeDataObservers can remove this same object
        // from the same default preferences.
        prefs.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    public void removeDataObservers() {
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    //=== Handle Observers ==============================================================
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

            // Background Task
            if (key.equals(PrefUtils.PREF_DATA_PROGRESS)) {
                // Only the data-progress key is handled. The value and the text are read back
                // through PrefUtils and not from sp, and each update also shows the progress
                // layout, which onLoadFinished hides again.
                int progress = PrefUtils.getDataProgress(
                        MainActivity.this.getApplicationContext());

                String message = PrefUtils.getTextProgress(
                        MainActivity.this.getApplicationContext());

                mProgressBarData.setProgress(progress);
                mProgressBarText.setText(message);

                // Progress 明示
                mProgressBarLayout.setVisibility(ProgressBar.VISIBLE);

            }
        }
    };

}
