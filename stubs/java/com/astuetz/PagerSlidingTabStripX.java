// Stand-in for the badge-capable tab strip the app used (PagerSlidingTabStripX), which no registry
// serves: it extends the served PagerSlidingTabStrip and draws a red "unread" dot at the top right
// of a tab's title while that tab's badge is shown.
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class PagerSlidingTabStripX extends PagerSlidingTabStrip {

    private static final int BADGE_COLOR = Color.parseColor("#F44336");

    private final Set<Integer> badges = new HashSet<>();
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean badgeEnable;
    private float badgeRadius;

    public PagerSlidingTabStripX(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStripX(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStripX(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        badgePaint.setStyle(Paint.Style.FILL);
        badgePaint.setColor(BADGE_COLOR);
        badgeRadius = 3.5f * getResources().getDisplayMetrics().density;
    }

    /** Turns badges on or off. While off, no badge is drawn, but shown badges are remembered. */
    public void setBadgeEnable(boolean enable) {
        if (badgeEnable != enable) {
            badgeEnable = enable;
            invalidate();
        }
    }

    /** Shows the badge on the tab at index. */
    public void showBadge(int index) {
        if (badges.add(index)) {
            invalidate();
        }
    }

    /** Hides the badge on the tab at index. */
    public void clearBadge(int index) {
        if (badges.remove(index)) {
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!badgeEnable || badges.isEmpty() || getChildCount() == 0
                || !(getChildAt(0) instanceof ViewGroup)) {
            return;
        }
        // The strip's only child is the LinearLayout holding one view per tab.
        ViewGroup tabsContainer = (ViewGroup) getChildAt(0);
        for (int index : badges) {
            if (index < 0 || index >= tabsContainer.getChildCount()) {
                continue;
            }
            View tab = tabsContainer.getChildAt(index);
            float left = tabsContainer.getLeft() + tab.getLeft();
            float top = tabsContainer.getTop() + tab.getTop();
            float cx;
            float cy;
            if (tab instanceof TextView && ((TextView) tab).getText() != null) {
                // Just past the top right corner of the centred title text.
                TextView text = (TextView) tab;
                float textWidth = text.getPaint().measureText(text.getText().toString());
                float textHeight = text.getPaint().getFontMetrics().descent
                        - text.getPaint().getFontMetrics().ascent;
                cx = left + (tab.getWidth() + textWidth) / 2f + badgeRadius;
                cy = top + (tab.getHeight() - textHeight) / 2f + badgeRadius;
            } else {
                cx = left + tab.getWidth() - tab.getPaddingRight() - badgeRadius;
                cy = top + tab.getPaddingTop() + badgeRadius;
            }
            cx = Math.min(cx, left + tab.getWidth() - badgeRadius);
            cy = Math.max(cy, top + badgeRadius);
            canvas.drawCircle(cx, cy, badgeRadius, badgePaint);
        }
    }
}
