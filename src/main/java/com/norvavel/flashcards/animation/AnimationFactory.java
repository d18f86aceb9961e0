/*
 * Builds a two-stage card flip for a ViewAnimator. flipTransition makes one FlipAnimation for the
 * child leaving and one for the child arriving, and delays the second by one half-turn. It hands
 * both to the ViewAnimator before calling showNext, which plays them. FlipAnimation maps the
 * interpolated time to a Y angle and turns that angle into a perspective matrix through a Camera,
 * pivoting on the view's centre.
 */
package com.norvavel.flashcards.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Builds the card animations. A flip turns the card about its vertical axis and shows the other
 * child of the ViewAnimator.
 */
public class AnimationFactory {

    /**
     * Time of one half of the flip, in milliseconds. The whole turn takes twice as long.
     */
    private static final long HALF_FLIP_DURATION = 250;

    /**
     * The way the card turns.
     */
    public enum FlipDirection {
        /**
         * The only direction. Its sign of 1 makes the leaving side turn to +90 and the arriving
         * side start at -90.
         */
        LEFT_RIGHT(1f);

        /**
         * Sign of the rotation about the Y axis.
         */
        private final float mSign;

        FlipDirection(float sign) {
            mSign = sign;
        }
    }

    private AnimationFactory() {
    }

    /**
     * Turns the card and shows the next child of the ViewAnimator. The displayed child changes at
     * once; only the drawing is animated. The current child turns from 0 to 90 degrees, then the
     * next one turns from -90 to 0 degrees.
     * @param viewAnimator the animator holding the front and the back container
     * @param dir the way the card turns
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
        Animation outAnimation = new FlipAnimation(0f, 90f * dir.mSign);
        outAnimation.setDuration(HALF_FLIP_DURATION);
        outAnimation.setInterpolator(new AccelerateInterpolator());

        Animation inAnimation = new FlipAnimation(-90f * dir.mSign, 0f);
        inAnimation.setDuration(HALF_FLIP_DURATION);
        // The next side starts turning when the current one stands edge-on.
        inAnimation.setStartOffset(HALF_FLIP_DURATION);
        inAnimation.setInterpolator(new DecelerateInterpolator());

        // Both animations must be set before showNext, which applies them to the leaving and
        // arriving children. With two children showNext wraps back to the first, so each call
        // toggles between front and back.
        viewAnimator.setOutAnimation(outAnimation);
        viewAnimator.setInAnimation(inAnimation);
        viewAnimator.showNext();
    }

    /**
     * Rotates a view about its vertical center line with a 3D perspective.
     */
    private static class FlipAnimation extends Animation {

        private final float mFromDegrees;
        private final float mToDegrees;
        private final Camera mCamera = new Camera();
        private float mCenterX;
        private float mCenterY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
            // Before the start offset runs out the view stays at the first angle.
            setFillBefore(true);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The centre is kept for applyTransformation, which turns the view about it. For the
            // camera distance below, a 720 px wide card gives 720 / 36 = 20 inches, and any card
            // under 288 px wide keeps the floor of 8.
            mCenterX = width / 2f;
            mCenterY = height / 2f;
            // The camera stays about two view widths away (72 px per inch), so a wide card does
            // not reach it when it stands edge-on.
            mCamera.setLocation(0f, 0f, -Math.max(8f, width / 36f));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The angle is linear in the interpolated time: the arriving half, -90 to 0, gives -45
            // degrees at interpolatedTime 0.5. The interpolators have already shaped the timing
            // before this point.
            float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();

            // save and restore keep each frame's rotation from adding onto the previous one in the
            // Camera this animation keeps.
            mCamera.save();
            mCamera.rotateY(degrees);
            mCamera.getMatrix(matrix);
            mCamera.restore();

            // The camera rotates about the origin, which is the view's top-left corner. Moving the
            // centre to the origin first and back afterwards makes the turn pivot on the vertical
            // centre line.
            matrix.preTranslate(-mCenterX, -mCenterY);
            matrix.postTranslate(mCenterX, mCenterY);
        }
    }
}
