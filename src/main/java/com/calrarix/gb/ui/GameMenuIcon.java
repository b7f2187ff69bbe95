/*
 * A menu entry that shows an icon and a text from the ui_game_menu_icon layout, filled from the
 * menuIconSrc and menuIconText attributes. Only the two-argument constructor inflates the layout
 * and finds imgIcon and txtText, so setIcon and setText rely on the view having been built from
 * XML.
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

public class GameMenuIcon extends LinearLayout {

    protected ImageView imgIcon;
    protected TextView txtText;

    public GameMenuIcon(Context context) {
        super(context);

    }

    public GameMenuIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_game_menu_icon, this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GameMenuIcon);
        // A missing menuIconSrc gives 0, which leaves the image empty.
        int icon = a.getResourceId(R.styleable.GameMenuIcon_menuIconSrc, 0);
        String text = a.getString(R.styleable.GameMenuIcon_menuIconText);
        a.recycle();

        // Each view is found just before its setter runs, because the setters write through these
        // fields.
        imgIcon = findViewById(R.id.imgIcon);
        setIcon(icon);

        txtText = findViewById(R.id.txtText);
        setText(text);
    }

    public GameMenuIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIcon(int resId){
        imgIcon.setImageResource(resId);
    }

    public void setText(String text){
        txtText.setText(text);
    }
}
