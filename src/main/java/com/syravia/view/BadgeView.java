package com.syravia.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Round count badge bound into the top-right corner of a FrameLayout (the confirm button of the
 * photo chooser). Sizes are in dp, the text size in sp.
 */
public class BadgeView extends TextView {
    private FrameLayout.LayoutParams badgeParams;

    public BadgeView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setIncludeFontPadding(false);
        setSingleLine(true);
        setBadgeLayoutParams(20, 20);
        setBadgeBackgroundColor(Color.RED);
    }

    public BadgeView setBadgeLayoutParams(int widthDp, int heightDp) {
        float density = getResources().getDisplayMetrics().density;
        badgeParams = new FrameLayout.LayoutParams((int) (widthDp * density), (int) (heightDp * density),
                Gravity.TOP | Gravity.RIGHT);
        if (getParent() != null) {
            setLayoutParams(badgeParams);
        }
        return this;
    }

    public BadgeView setBadgeBackgroundColor(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        setBackground(circle);
        return this;
    }

    public BadgeView setTextSize(int sp) {
        super.setTextSize(sp);
        return this;
    }

    /**
     * Shows count, or overText once count is above max; a count of 0 or less hides the badge.
     */
    public BadgeView setBadgeText(int count, int max, String overText) {
        setText(count > max ? overText : String.valueOf(count));
        setVisibility(count > 0 ? VISIBLE : GONE);
        return this;
    }

    /**
     * Moves the badge into container (top right).
     */
    public void setBindView(FrameLayout container) {
        removebindView();
        container.addView(this, badgeParams);
    }

    public void removebindView() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
