/*
 * A row with an icon, a title, a slot for a content view supplied by the caller, an optional enter
 * arrow, and a badge that is either a number or an image. Both constructors run init, which
 * inflates ui_info_item and caches its views and the App's ImageManager. The XML constructor then
 * applies infoIcon, infoTitle and infoShowEnter. The two badge views are never shown together:
 * each setBadge shows one and hides the other, and clearBadge hides both.
 */
package com.calrarix.gb.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.application.App;
import com.calrarix.gb.manager.ImageManager;

public class InfoItem extends LinearLayout {

    protected ImageView imgIcon;
    protected TextView txtTitle;
    protected LinearLayout layoutContent;
    protected ImageView imgEnter;

    private ImageView imgBadge;
    private TextView txtBadge;

    private App app;
    private ImageManager imm;

    public InfoItem(Context context) {
        super(context);
        init();
    }

    public InfoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoItem);
        int icon = a.getResourceId(R.styleable.InfoItem_infoIcon, 0);
        String title = a.getString(R.styleable.InfoItem_infoTitle);
        // The enter arrow stays hidden unless infoShowEnter is true.
        boolean enterVisible = a.getBoolean(R.styleable.InfoItem_infoShowEnter, false);
        a.recycle();

        this.setIcon(icon);
        this.setText(title);
        this.setEnterVisible(enterVisible);
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_info_item, this);

        app = App.getInstance();
        imm = app.getImageManager();

        imgIcon = findViewById(R.id.imgIcon);
        txtTitle = findViewById(R.id.txtTitle);
        layoutContent = findViewById(R.id.layoutContent);

        txtBadge = findViewById(R.id.txtBadge);
        imgBadge = findViewById(R.id.imgBadge);

        imgEnter = findViewById(R.id.imgEnter);
    }

    public void setEnterVisible(boolean visible){
        imgEnter.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setIcon(int id){
        imgIcon.setImageResource(id);
    }

    public void setIcon(String path){
        // Path images go through ImageManager.showImage, with item_default passed along as well.
        imm.showImage(imgIcon, path, R.drawable.item_default);
    }

    public void setText(String text){
        txtTitle.setText(text);
    }

    public void setContent(View view){
        setContent(view, null);
    }

    public void setContent(View view, ViewGroup.LayoutParams vlp){
        // Old content is removed first, so the slot holds at most one view, and a null view just
        // empties it.
        layoutContent.removeAllViews();

        if(view == null) return;

        // With no params given, addView uses the container's default layout params.
        if(vlp == null) {
            layoutContent.addView(view);
        }else {
            layoutContent.addView(view, vlp);
        }
    }

    /**
     * Any int is shown as it is, including 0 or a negative number; clearBadge is what hides it.
     */
    public void setBadge(int badge){
        txtBadge.setText(String.valueOf(badge));

        txtBadge.setVisibility(VISIBLE);
        imgBadge.setVisibility(GONE);
    }

    public void setBadge(boolean badge){
        if(badge){
            imgBadge.setVisibility(VISIBLE);
            txtBadge.setVisibility(GONE);
        }else {
            clearBadge();
        }
    }

    public void clearBadge(){
        // Clearing the text as well as hiding both views leaves no old number behind.
        txtBadge.setText("");

        txtBadge.setVisibility(GONE);
        imgBadge.setVisibility(GONE);
    }
}
