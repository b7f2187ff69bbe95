/*
 * A menu button that the user can drag around a FrameLayout and that still turns taps into clicks.
 * It is placed through FrameLayout margins, so its parent must be a FrameLayout. ACTION_DOWN
 * records the raw touch point. Each ACTION_MOVE shifts the button by the change since the last
 * event and clamps it to the MainController's width and height. ACTION_UP calls performClick only
 * for a nearly still touch. toggle swaps the icon to match the menu's state and records the close
 * time that ACTION_DOWN compares against.
 */
package com.calrarix.gb.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrarix.gb.R;
import com.calrarix.gb.application.App;
import com.calrarix.gb.controller.MainController;

public class DragableGameButton extends ImageView {

    private MainController ctrl;

    /**
     * This is the button's side length; setPosition converts it to px for both width and height.
     */
    private int size = 32;  // 按钮大小 单位dp
    private int resMenu = R.drawable.game_menu_on;  // 展开图标
    private int resMenuClose = R.drawable.game_menu_off;    // 关闭图标

    private long dismissTime;   // 最近菜单关闭时间

    private int lastX;
    private int lastY;
    private boolean ignoreClick;

    private int moveCount;

    public DragableGameButton(Context context) {
        super(context);
        init();
    }

    public DragableGameButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragableGameButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.ctrl = App.getInstance().getCtrl();

        setImageResource(resMenu);
    }

    public void setDefaultPos(){
        // The button goes 50dp from the right edge and 30dp from the top, so a 32dp button leaves
        // an 18dp gap on the right.
        setPosition(ctrl.getWidth() - ctrl.dp2px(50), ctrl.dp2px(30));
    }

    public void setPosition(int x, int y){
        // A fresh LayoutParams is made on each call, so the size and margins are set together and
        // any earlier params on the button are replaced.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ctrl.dp2px(size), ctrl.dp2px(size));
        lp.leftMargin = x;
        lp.topMargin = y;
        setLayoutParams(lp);
    }


    public void toggle(boolean isOpen){
        // When the menu is open the close icon shows, and when it is closed the menu icon shows.
        setImageResource(isOpen ? resMenuClose : resMenu);

        if(!isOpen){
            dismissTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                moveCount = 0;

                long now = System.currentTimeMillis();

                // a touch right after the menu closed must not reopen it
                ignoreClick = (now - dismissTime < 100);

                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                moveCount++;

                // Raw coordinates are screen-based, so the deltas stay correct while the view
                // moves under the finger.
                int dx = ((int) event.getRawX()) - lastX;
                int dy = ((int) event.getRawY()) - lastY;

                int left = getLeft() + dx;
                int top = getTop() + dy;

                if (left < 0) {
                    left = 0;
                }

                if (top < 0){
                    top = 0;
                }

                // For example, in a 1080px-wide area a 96px-wide button has left capped at 984.
                if (left + getWidth() > ctrl.getWidth()) {
                    left = ctrl.getWidth() - getWidth();
                }

                if (top + getHeight() > ctrl.getHeight()) {
                    top = ctrl.getHeight() - getHeight();
                }

                setPosition(left, top);

                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Up to 5 MOVE events still count as a tap; more than that counts as a drag.
                if(moveCount <= 5 && !ignoreClick){
                    performClick();
                }

                break;
        }

        // Consuming every event keeps the later MOVE and UP events coming to this view.
        return true;
    }
}
