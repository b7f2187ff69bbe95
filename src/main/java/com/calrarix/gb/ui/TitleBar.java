/*
 * Builds a title bar from an inflated layout with a title and three optional clickable areas:
 * back, action and nav, each holding a text and an icon. The constructor reads the TitleBar
 * attributes and applies them through the public setters. It then attaches click handlers that
 * call whichever listener is set at click time. Each setter changes only its own view, so code can
 * change the title, visibility, text or icon after inflation.
 */
package com.calrarix.gb.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrarix.gb.R;

public class TitleBar extends RelativeLayout {

    private OnBackClickListener listenerBack = null;
    private OnActionClickListener listenerAction = null;
    private OnNavClickListener listenerNav = null;

    private TextView txtTitle;
    private LinearLayout layoutBack;
    private TextView txtBack;
    private ImageView imgBack;
    private LinearLayout layoutAction;
    private TextView txtAction;
    private ImageView imgAction;
    private LinearLayout layoutNav;
    private TextView txtNav;
    private ImageView imgNav;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_title_bar, this);

        txtTitle = findViewById(R.id.txtTitle);

        layoutBack = findViewById(R.id.layoutBack);
        txtBack = findViewById(R.id.txtBack);
        imgBack = findViewById(R.id.imgBack);

        layoutAction = findViewById(R.id.layoutAction);
        txtAction = findViewById(R.id.txtAction);
        imgAction = findViewById(R.id.imgAction);

        layoutNav = findViewById(R.id.layoutNav);
        txtNav = findViewById(R.id.txtNav);
        imgNav = findViewById(R.id.imgNav);

        // The styled attributes are read before recycle. All show flags default to false, so each
        // area stays hidden unless the XML enables it. Absent text attributes come back null and
        // absent icons come back 0.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        //拿到标题
        String sTitle = ta.getString(R.styleable.TitleBar_tbTitle);

        //拿到后退
        boolean bBack = ta.getBoolean(R.styleable.TitleBar_tbShowBack, false);
        String sBack = ta.getString(R.styleable.TitleBar_tbBackText);
        int rBack = ta.getResourceId(R.styleable.TitleBar_tbBackIcon, 0);

        //拿到操作
        boolean bAction = ta.getBoolean(R.styleable.TitleBar_tbShowAction, false);
        String sAction = ta.getString(R.styleable.TitleBar_tbActionText);
        int rAction = ta.getResourceId(R.styleable.TitleBar_tbActionIcon, 0);

        //拿到切换
        boolean bNav = ta.getBoolean(R.styleable.TitleBar_tbShowNav, false);
        String sNav = ta.getString(R.styleable.TitleBar_tbNavText);
        int rNav = ta.getResourceId(R.styleable.TitleBar_tbNavIcon, 0);

        ta.recycle();

        //处理标题
        this.setTitle(sTitle);
        //处理后退
        this.setBackVisible(bBack);
        // Back text and icon are applied only when present, so the layout's own defaults stay
        // otherwise. The back click handler is attached only when the attribute enables the area.
        if(bBack){
            if(sBack != null)
                this.setBackText(sBack);
            if(rBack != 0)
                this.setBackIcon(rBack);
            // When a back listener is set, it takes over. Otherwise the back area finishes the
            // host when the context is an Activity, and does nothing for any other context.
            layoutBack.setOnClickListener(v->{
                if(listenerBack != null){
                    listenerBack.onBackClick();
                }
                else{
                    if(context instanceof Activity){
                        ((Activity) context).finish();
                    }
                }
            });
        }
        //处理操作
        this.setActionVisible(bAction);
        // Action text and icon are always applied: null text becomes empty and icon 0 clears the
        // image. The action click handler is attached whatever the visibility, and passes
        // layoutAction to the listener.
        this.setActionText(sAction);
        this.setActionIcon(rAction);
        layoutAction.setOnClickListener(v->{
            if(listenerAction != null){
                listenerAction.onActionClick(layoutAction);
            }
        });
        //处理切换
        this.setNavVisible(bNav);
        // The nav area follows the back pattern: it is configured and clickable only when enabled
        // by the attribute, and it has no default action without a listener.
        if(bNav){
            if(sNav != null)
                this.setNavText(sNav);
            if(rNav != 0)
                this.setNavIcon(rNav);
            layoutNav.setOnClickListener(v->{
                if(listenerNav != null){
                    listenerNav.onNavClick(layoutNav);
                }
            });
        }
    }

    public void setTitle(String title){
        txtTitle.setText(title);
    }

    public void setBackVisible(boolean visible){
        if(visible){
            layoutBack.setVisibility(View.VISIBLE);
        }
        else{
            // GONE, not INVISIBLE, so a hidden area takes no space and the title can use the room.
            layoutBack.setVisibility(View.GONE);
        }
    }

    public void setBackText(String text){
        txtBack.setText(text);
    }

    public void setBackIcon(int resId){
        // Resource id 0 clears the image instead of being looked up as a drawable.
        if(resId != 0){
            imgBack.setImageResource(resId);
        }
        else{
            imgBack.setImageBitmap(null);
        }
    }

    public void setOnBackClickListener(OnBackClickListener listener){
        listenerBack = listener;
    }

    public void setActionVisible(boolean visible){
        if(visible){
            layoutAction.setVisibility(View.VISIBLE);
        }
        else{
            layoutAction.setVisibility(View.GONE);
        }
    }

    public void setActionText(String text){
        // Null becomes an empty string, so the constructor can pass an absent attribute straight
        // through.
        if(text == null) text = "";
        txtAction.setText(text);
    }

    public void setActionIcon(int resId){
        if(resId != 0){
            imgAction.setImageResource(resId);
        }
        else{
            imgAction.setImageBitmap(null);
        }
    }

    public void setOnActionClickListener(OnActionClickListener listener){
        listenerAction = listener;
    }

    public void setNavVisible(boolean visible){
        if(visible){
            layoutNav.setVisibility(View.VISIBLE);
        }
        else{
            layoutNav.setVisibility(View.GONE);
        }
    }

    public void setNavText(String text){
        txtNav.setText(text);
    }

    public void setNavIcon(int resId){
        // Unlike the back and action setters, this passes resId on unchanged.
        imgNav.setImageResource(resId);
    }

    public void setOnNavClickListener(OnNavClickListener listener){
        listenerNav = listener;
    }

    public interface OnBackClickListener {
        void onBackClick();
    }

    public interface OnActionClickListener{
        void onActionClick(View view);
    }

    public interface OnNavClickListener{
        void onNavClick(View view);
    }
}
