/*
 * A TextView with a rounded outline, where the text and the outline share a colour chosen by
 * category number. setCategory maps 1 to 4 to their own colours and any other value to the plain
 * category colour. onDraw then strokes a 2px rounded rectangle over the text. initView sets up the
 * paint, 12dp text and 10px side padding. The XML constructor runs setCategory before initView,
 * which works because setCategory does not touch the paint.
 */
package com.calrarix.gb.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.util.Color;

public class InfoTag extends TextView {

    private int color = Color.get(R.color.category);

    private Paint paint;

    private RectF rect;

    public InfoTag(Context context, int category) {
        super(context);

        initView();

        setCategory(category);
    }

    public InfoTag(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoTag);
        // The category's default 0 maps to the plain category
        // colour.
        int category = a.getInteger(R.styleable.InfoTag_infoCategory, 0);
        a.recycle();

        setCategory(category);

        initView();
    }

    private void initView(){
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);

        setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        // This padding is in px, not dp.
        setPadding(10, 0, 10, 0);
    }

    public void setCategory(int category){
        int id;
        switch (category){
            case 1:
                id = R.color.category1;
                break;
            case 2:
                id = R.color.category2;
                break;
            case 3:
                id = R.color.category3;
                break;
            case 4:
                id = R.color.category4;
                break;
            default:
                id = R.color.category;
                break;
        }

        color = Color.get(id);
        setTextColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(color);

        // The rectangle is built on the first draw from the size measured at that moment, with a
        // 2px inset so the stroke stays inside, and is reused on later draws.
        if(rect == null){
            rect = new RectF(2, 2, getMeasuredWidth() - 2, getMeasuredHeight() - 2);
        }

        // Both corner radii are 10px.
        canvas.drawRoundRect(rect, 10, 10, paint);
    }
}
