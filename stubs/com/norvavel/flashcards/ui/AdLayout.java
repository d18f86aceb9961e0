/*
 * Stand-in for the ad service's banner view, which is not rebuilt here: it shows a plain "ad"
 * placeholder and loads nothing.
 */
package com.norvavel.flashcards.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdLayout extends FrameLayout {

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void create(Activity activity) {
        TextView placeholder = new TextView(activity);
        placeholder.setText("ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.DKGRAY);
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public void destroy() {
        removeAllViews();
    }
}
