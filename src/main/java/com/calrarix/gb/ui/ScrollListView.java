/*
 * A ListView that measures itself to the full height of all its items, so it takes its whole
 * content height instead of scrolling inside itself.
 */
package com.calrarix.gb.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ScrollListView extends ListView {

    public ScrollListView(Context context) {
        super(context);
    }

    public ScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure with the largest possible height so every item is laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        // Shifting by 2 keeps the size within MeasureSpec's size bits, and AT_MOST lets the list
        // take only what its items need.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
