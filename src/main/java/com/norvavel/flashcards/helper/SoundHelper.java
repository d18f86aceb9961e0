/*
 * Plays the sound attached to one card side with MediaPlayer and reads its text aloud with
 * TextToSpeech, each only when that side's preference is on. startSound records the side's view,
 * then playResource and playSpeech each stop their earlier playback before starting. A progress
 * bar shows while each plays and is hidden on stop or completion. When a sound ends, a floating
 * play button appears so it can be replayed. Speech is tried only after a successful onInit, and
 * shutDownTTS releases the engine.
 */
package com.norvavel.flashcards.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.norvavel.flashcards.R;
import com.norvavel.flashcards.animation.FloatingActionButton;
import com.norvavel.flashcards.util.PrefUtils;

import java.util.HashMap;
import java.util.Locale;

public class SoundHelper implements MediaPlayer.OnCompletionListener,
        TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

    private static final String TAG = SoundHelper.class.getSimpleName();

    /**
     * Created on the first showPlayButton and reused afterwards, so its margins are computed only
     * once.
     */
    FloatingActionButton mFloatingActionButton;

    private Activity mActivity;
    private View mCurrentView;
    private ProgressBar mProgressBarMedia;
    private ProgressBar mProgressBarTts;
    private TextToSpeech mTextToSpeech;
    private MediaPlayer mMediaPlayer;
    /**
     * Set only by a successful onInit; until then playSpeech skips speaking.
     */
    private boolean mCanTts = false;
    /**
     * True when the current view is the front container; selects the preferences, language and
     * utterance id for that side.
     */
    private boolean mIsFront;

    /**
     * Bound to the Looper of the thread that constructs this helper; utterance callbacks are
     * posted here before touching the progress bar.
     */
    Handler mHandler = new Handler();

    public SoundHelper(Activity activity) {
        mActivity = activity;
        mTextToSpeech = new TextToSpeech(mActivity, this);
    }

    @Override
    public void onInit(int status) {
        Log.d(TAG, "TTS START INIT");
        if (status == TextToSpeech.SUCCESS) {
            // FRONT & BACK LANGUAGE CHECK
            for (
                    Locale locale : new Locale[]{
                    new Locale(PrefUtils.getSpeechFrontLang(mActivity)),
                    new Locale(PrefUtils.getSpeechBackLang(mActivity))}
                    ) {
                // The result is not used; mCanTts becomes true on any successful init, whether or
                // not these languages are available.
                mTextToSpeech.isLanguageAvailable(locale);
            }
            mCanTts = true;
        } else {
            Log.d(TAG, "TTS Error Init");
        }
    }

    /**
     * Must run before any play, because playResource and playSpeech read tags from views inside
     * this view. The media bar is looked up in the side's view, the speech bar in the activity.
     */
    public void startSound(View currentView) {
        mCurrentView = currentView;
        mIsFront = mCurrentView.getId() == R.id.fragment_front_container;
        mProgressBarMedia = (ProgressBar) currentView.findViewById(R.id.view_actionbar_progress_media);
        mProgressBarTts = (ProgressBar) mActivity.findViewById(R.id.view_actionbar_progress_tts);

        if (mFloatingActionButton != null) {
            hidePlayButton();
        }
        playResource();
        playSpeech();
    }

    private void showPlayButton() {

        int buttonColor = Color.GRAY;
        int drawableResId = android.R.drawable.ic_media_play;

        // Margins come from the view width at first creation, so later layout changes do not move
        // an existing button.
        if (mFloatingActionButton == null) {
            FloatingActionButton.Builder builder = new FloatingActionButton.Builder(mActivity)
                    .withDrawable(mActivity.getResources().getDrawable(drawableResId))
                    .withButtonColor(buttonColor)
                    .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                    .withMargins(0, 0, getFloatButtonX(mCurrentView), getFloatButtonY());
            mFloatingActionButton = builder.create();
        }
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playResource();
            }
        });
        mFloatingActionButton.showFloatingActionButton();
    }

    private void hidePlayButton() {
        if (mFloatingActionButton != null) {
            mFloatingActionButton.hideFloatingActionButton();
        }
    }

    public void stopSound() {
        stopResource();
        stopSpeech();
    }

    private void playResource() {

        stopResource();

        // STEP 1 : Get URI
        String contentUri = mCurrentView.findViewById(R.id.edit_sound).getTag().toString();

        // If the resolver reports no MIME type for the URI, the card counts as having no sound.
        if (isContentUri(mActivity, contentUri)) {

            // STEP 2 : Check Preference
            boolean isPrefOn;
            if (mIsFront) {
                isPrefOn = PrefUtils.getPlaySoundFrontEnabled(mActivity);
            } else {
                isPrefOn = PrefUtils.getPlaySoundBackEnabled(mActivity);
            }

            if (isPrefOn) {

                // STEP 3 : Create and Prepare MediaPlayer
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setOnCompletionListener(this);
                }
                try {
                    mMediaPlayer.setDataSource(mActivity, Uri.parse(contentUri));
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    mProgressBarMedia.setVisibility(View.VISIBLE);
                    Log.d(TAG, "MediaPlayer START : " + (mIsFront ? "FRONT" : "BACK"));
                    hidePlayButton();
                } catch (Exception e) {
                    stopResource();
                    e.printStackTrace();
                }
            }
        }
    }

    private void playSpeech() {

        stopSpeech();

        // STEP 1 : Get text
        String text = mCurrentView.findViewById(R.id.edit_text).getTag().toString();
        // Empty text skips speech and leaves the speech bar as stopSpeech left it.
        if (text.length() > 0) {

            // STEP 2 : Check Preference
            boolean isPrefOn;
            if (mIsFront) {
                isPrefOn = PrefUtils.getSpeechFrontEnabled(mActivity);
            } else {
                isPrefOn = PrefUtils.getSpeechBackEnabled(mActivity);
            }

            if (isPrefOn) {

                // STEP 3 : set language code
                String language = (mIsFront
                        ? PrefUtils.getSpeechFrontLang(mActivity)
                        : PrefUtils.getSpeechBackLang(mActivity));
                Locale locale = new Locale(language);

                // STEP 4 : Play TextToSpeech
                if (mCanTts) {
                    mTextToSpeech.setLanguage(locale);
                    mTextToSpeech.setOnUtteranceCompletedListener(this);
                    HashMap<String, String> param = new HashMap<>();
                    param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, speechId());
                    // QUEUE_FLUSH drops any utterance still queued, so only the latest side is
                    // spoken.
                    mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, param);
                    mProgressBarTts.setVisibility(View.VISIBLE);
                    Log.d(TAG, "TTS START : " + (mIsFront ? "FRONT" : "BACK"));
                }
            }
        }
    }

    /**
     * Tags an utterance with card index and side: index 4, front gives "4:true". The completion
     * callback compares against this to ignore utterances from an earlier card or side.
     */
    private String speechId() {
        return PrefUtils.getCardCurrentIndex(mActivity) + ":" + mIsFront;
    }

    private void stopResource() {
        if (mMediaPlayer != null) {
            // Only a playing player is stopped and has its bar hidden. Either way it is released
            // and the field is cleared, so the next play creates a new one.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                Log.d(TAG, "MediaPlayer stop");
                mProgressBarMedia.setVisibility(View.INVISIBLE);
            } else {
                mMediaPlayer.release();
                hidePlayButton();
            }
            mMediaPlayer = null;
        } else {
            hidePlayButton();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Fires when playback reaches its end, not after stopResource, so the replay button
        // appears only for finished sounds.
        mProgressBarMedia.setVisibility(View.INVISIBLE);
        Log.d(TAG, "MediaPlayer completed");
        showPlayButton();
    }

    private void stopSpeech() {
        // Stops only while speaking; otherwise the speech bar is left untouched.
        if (mTextToSpeech != null && mTextToSpeech.isSpeaking()) {
            mTextToSpeech.stop();
            mProgressBarTts.setVisibility(View.INVISIBLE);
            Log.d(TAG, "TTS STOP stopSpeech()");
        }
    }

    @Override
    public void onUtteranceCompleted(final String utteranceId) {
        // The engine may call back on another thread, so the view change is posted to mHandler. If
        // the user has since moved to another card or side, the ids differ and the bar stays as
        // the newer utterance set it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "TTS 現在 : " + speechId() + " この音 : " + utteranceId);
                if (utteranceId.equals(speechId())) {
                    mProgressBarTts.setVisibility(View.INVISIBLE);
                    Log.d(TAG, "TTS STOP onUtteranceCompleted()");
                }
            }
        });
    }

    /**
     * The engine is created only in the constructor, so speaking again after shutdown needs a new
     * SoundHelper.
     */
    public void shutDownTTS() {
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
        }
    }

    private static boolean isContentUri(Context context, String uri) {
        // Any non-null MIME type counts as a playable content URI.
        String result = context.getContentResolver().getType(Uri.parse(uri));
        return result != null;
    }

    private int getFloatButtonX(View view) {
        float dp = mActivity.getResources().getDisplayMetrics().density;
        // Converts the width to dp, takes a sixth and subtracts 38: 1080 px at density 3 gives
        // 1080/3/3/2 = 60, and 60 - 38 = 22.
        return (int) (view.getWidth() / dp / 3f / 2f) - 38;
    }

    private int getFloatButtonY() {
        Configuration config = mActivity.getResources().getConfiguration();
        // Any orientation other than portrait, including undefined, uses 100.
        return config.orientation == Configuration.ORIENTATION_PORTRAIT ? 120 : 100;
    }
}
