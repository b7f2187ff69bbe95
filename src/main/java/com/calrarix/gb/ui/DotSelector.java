/*
 * Draws a row of page-indicator dots, one per ViewPager page, with the current page in
 * selectedColor. XML attributes give the starting count, the radius in dp, the colours and the
 * position. The view stays GONE until setViewPager reads the adapter's count, resets to page 0,
 * shows itself and starts listening for page selection. Each selection stores the index and
 * invalidates, so onDraw repaints the dots. Both onMeasure and onDraw convert dp to px through the
 * MainController taken from the App singleton.
 */
package com.calrarix.gb.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.calrarix.gb.R;
import com.calrarix.gb.application.App;
import com.calrarix.gb.controller.MainController;
import com.calrarix.gb.util.Color;

public class DotSelector extends View {

    private int size;   // 总点数
    private int radius;   // 半径
    private int color;  // 默认点颜色
    private int selectedColor;  // 选中点颜色
    private int position;   // 选中位置

    private App app;
    private MainController ctrl;

    private Paint paint;

    public DotSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotSelector);
        size = a.getInt(R.styleable.DotSelector_dotSize, 1);
        // The radius comes from the dotSpec attribute, read as a plain int of dp, with a default
        // of 5.
        radius = a.getInt(R.styleable.DotSelector_dotSpec, 5);
        color = a.getColor(R.styleable.DotSelector_dotColor, Color.get(R.color.light_gray));
        selectedColor = a.getColor(R.styleable.DotSelector_dotSelectedColor, Color.get(R.color.gray));
        position = a.getInt(R.styleable.DotSelector_dotPosition, 0);
        a.recycle();

        this.app = App.getInstance();
        this.ctrl = app.getCtrl();

        paint = new Paint();

        // The view is hidden until a pager is attached, so the XML defaults never show on their
        // own.
        setVisibility(GONE);
    }

    public void setViewPager(ViewPager viewPager){
        // The count is read once, here, so the pager's adapter must be set before this call.
        size = viewPager.getAdapter().getCount();
        setPosition(0);

        setVisibility(VISIBLE);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setPosition(int position){
        this.position = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot gets a slot 4*radius dp wide, and the height is one diameter. For example, 3 dots
        // of radius 5 need 60dp by 10dp.
        int miniWidth = ctrl.dp2px(size * radius * 2 * 2);
        int miniHeight = ctrl.dp2px(radius * 2);

        // resolveSize keeps the wanted size unless the parent gives an EXACTLY spec or a smaller
        // AT_MOST limit.
        miniWidth = resolveSize(miniWidth , widthMeasureSpec);
        miniHeight = resolveSize(miniHeight, heightMeasureSpec);

        setMeasuredDimension(miniWidth, miniHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for(int i = 0; i < size; i++){
            // A position outside 0..size-1 leaves every dot in the default colour.
            paint.setColor(i == position ? selectedColor : color);
            // Dot i is centred at 2*radius + i*4*radius dp, leaving a radius of space on each side.
            // With radius 5 the centres fall at 10, 30 and 50 dp.
            canvas.drawCircle(ctrl.dp2px(radius * 2 + (i * radius * 2 * 2)), ctrl.dp2px(radius), ctrl.dp2px(radius), paint);
        }
    }
}
