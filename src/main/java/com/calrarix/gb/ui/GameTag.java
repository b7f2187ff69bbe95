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

/**
 * Text tag outlined by a rounded rectangle drawn in the same colour as its text.
 */
public class GameTag extends TextView {

    private int color = Color.get(R.color.game_tag);

    private Paint paint;

    private RectF rect;

    public GameTag(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GameTag);
        // tagColor overrides the colour; without it the game_tag default stays.
        color = a.getInteger(R.styleable.GameTag_tagColor, color);
        a.recycle();

        setTextColor(color);

        initView();
    }

    /**
     * Builds a tag from a name and a colour string. A null, empty or unparsable string keeps the
     * game_tag default.
     */
    public GameTag(Context context, String name, String color) {
        super(context);

        initView();

        setText(name);

        if(color != null && !color.isEmpty()){
            try {
                this.color = android.graphics.Color.parseColor(color);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        setTextColor(this.color);
    }

    private void initView(){
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);

        setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        setPadding(10, 0, 10, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(color);

        // The outline follows the measured size at each draw, so it still fits after the text or
        // layout changes. The 2px inset keeps the 2px stroke inside the view.
        if(rect == null){
            rect = new RectF();
        }
        rect.set(2, 2, getMeasuredWidth() - 2, getMeasuredHeight() - 2);

        canvas.drawRoundRect(rect, 10, 10, paint);
    }
}
