/*
 * Draws a filled circle button with an optional centred icon and places it over the activity.
 * Builder gathers colour, icon, gravity and margins, converting dp to pixels with the density read
 * when the builder is made. create copies the colour and icon straight into the new view's fields,
 * sizes the view 72 dp square and adds it to the FrameLayout behind android.R.id.content. onDraw
 * paints the circle from the view's current size and pressed state, and drawableStateChanged makes
 * a press repaint it.
 */
package com.norvavel.flashcards.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A round button of one colour with an icon in its middle. It floats over the activity's content
 * view and is made with {@link Builder}.
 */
public class FloatingActionButton extends View {

    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mButtonColor = Color.WHITE;
    private Drawable mDrawable;

    public FloatingActionButton(Context context) {
        super(context);
        mButtonPaint.setStyle(Paint.Style.FILL);
    }

    public void showFloatingActionButton() {
        setVisibility(View.VISIBLE);
    }

    public void hideFloatingActionButton() {
        // GONE, unlike INVISIBLE, also takes the button out of the layout.
        setVisibility(View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        // A pressed button is drawn a little darker.
        mButtonPaint.setColor(isPressed() ? darken(mButtonColor) : mButtonColor);
        // The radius is half the shorter side, so a 144 by 100 px view gets a 50 px circle that
        // fits its height.
        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), mButtonPaint);

        if (mDrawable != null) {
            // A drawable without its own size takes half of the button.
            int width = mDrawable.getIntrinsicWidth() > 0
                    ? mDrawable.getIntrinsicWidth() : getWidth() / 2;
            int height = mDrawable.getIntrinsicHeight() > 0
                    ? mDrawable.getIntrinsicHeight() : getHeight() / 2;
            // Example: a drawable with no intrinsic size on a 144 px button gets 72 by 72, and
            // left = (144 - 72) / 2 = 36, which puts it in the middle.
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            mDrawable.setBounds(left, top, left + width, top + height);
            mDrawable.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws when the pressed state changes.
        invalidate();
    }

    private static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Hue, saturation and alpha are kept and only the brightness drops by a fifth. White, with
        // value 1, becomes value 0.8, a grey of about 204 in each channel.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Makes a button and puts it on the activity's content view.
     */
    public static class Builder {

        /**
         * Width and height of the button, in dp.
         */
        private static final int BUTTON_SIZE_DP = 72;

        private final Activity mActivity;
        private final float mDensity;
        private Drawable mDrawable;
        private int mButtonColor = Color.WHITE;
        /**
         * By default the button sits in the bottom right corner of the content view.
         */
        private int mGravity = Gravity.BOTTOM | Gravity.RIGHT;
        private int mMarginLeft;
        private int mMarginTop;
        private int mMarginRight;
        private int mMarginBottom;

        public Builder(Activity activity) {
            mActivity = activity;
            mDensity = activity.getResources().getDisplayMetrics().density;
        }

        /**
         * @param drawable the icon drawn in the middle of the button
         */
        public Builder withDrawable(Drawable drawable) {
            mDrawable = drawable;
            return this;
        }

        /**
         * @param color the colour of the circle
         */
        public Builder withButtonColor(int color) {
            mButtonColor = color;
            return this;
        }

        /**
         * @param gravity the place in the content view, as {@link Gravity} flags
         */
        public Builder withGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /**
         * Sets the margins around the button, in dp.
         */
        public Builder withMargins(int left, int top, int right, int bottom) {
            mMarginLeft = toPx(left);
            mMarginTop = toPx(top);
            mMarginRight = toPx(right);
            mMarginBottom = toPx(bottom);
            return this;
        }

        /**
         * Makes the button, adds it to the activity's content view and returns it.
         */
        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(mActivity);
            button.mButtonColor = mButtonColor;
            button.mDrawable = mDrawable;

            // At a density of 2 this is 144 px. The margins were converted the same way when
            // withMargins was called.
            int size = toPx(BUTTON_SIZE_DP);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, mGravity);
            params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);

            // Each call to create adds another button to the content view.
            FrameLayout root = (FrameLayout) mActivity.findViewById(android.R.id.content);
            root.addView(button, params);
            return button;
        }

        private int toPx(int dp) {
            // Rounds to the nearest pixel: 72 dp at density 1.5 gives 108, and 5 dp at 1.5 gives
            // 7.5, which rounds to 8.
            return Math.round(dp * mDensity);
        }
    }
}
