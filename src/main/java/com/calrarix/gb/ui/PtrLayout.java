/*
 * A pull-to-refresh frame layout from the cube ptr library. Every constructor runs init, which
 * turns off setPullToRefresh so a refresh starts when the pull is released.
 */
package com.calrarix.gb.ui;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

public class PtrLayout extends PtrClassicFrameLayout {
    
    public PtrLayout(Context context) {
        super(context);
    
        init();
    }
    
    public PtrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }
    
    public PtrLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init();
    }
    
    private void init(){
        setPullToRefresh(false);
    }
}
