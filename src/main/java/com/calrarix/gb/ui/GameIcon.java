/*
 * Shows a game's icon and name using the ui_game_icon layout. Both constructors inflate the layout
 * first, so the views exist before anything is set. The XML constructor then applies the gameIcon
 * and gameName attributes. Afterwards, callers can set a drawable id, an image path loaded through
 * the App's ImageManager, or the name.
 */
package com.calrarix.gb.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.application.App;

public class GameIcon extends LinearLayout {

    protected ImageView imgIcon;
    protected TextView txtName;

    public GameIcon(Context context) {
        super(context);
        initView();
    }

    public GameIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GameIcon);
        // A missing icon gives id 0, and a missing name gives null text.
        int icon = a.getResourceId(R.styleable.GameIcon_gameIcon, 0);
        String name = a.getString(R.styleable.GameIcon_gameName);
        a.recycle();

        this.setIcon(icon);
        this.setText(name);
    }

    private void initView(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_game_icon, this);

        imgIcon = findViewById(R.id.imgIcon);
        txtName = findViewById(R.id.txtName);
    }

    /**
     * An id of 0, which a missing gameIcon attribute gives, leaves the image empty.
     */
    public void setIcon(int res){
        imgIcon.setImageResource(res);
    }

    public void setIcon(String path){
        // Loading the image from the path is left to ImageManager.showIcon.
        App.getInstance().getImageManager().showIcon(imgIcon, path);
    }

    public void setText(String name){
        txtName.setText(name);
    }
}
