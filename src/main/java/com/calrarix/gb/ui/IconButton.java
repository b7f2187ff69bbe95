/*
 * A button built from an icon and a label inside a wrapping layout, inflated from ui_icon_button.
 * The XML constructor reads the buttonIcon, buttonText and buttonShowBorder attributes, finds the
 * three views, and then applies the attributes. The one-argument constructor builds none of these
 * views.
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

public class IconButton extends LinearLayout {

    protected LinearLayout mWrap;
    protected ImageView mIcon;
    protected TextView mLabel;

    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_icon_button, this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconButton);
        int icon = a.getResourceId(R.styleable.IconButton_buttonIcon, 0);
        String text = a.getString(R.styleable.IconButton_buttonText);
        // The border shows unless the attribute is set to false.
        boolean border = a.getBoolean(R.styleable.IconButton_buttonShowBorder, true);
        a.recycle();

        mWrap = findViewById(R.id.layoutWrap);
        mIcon = findViewById(R.id.imgIcon);
        mLabel = findViewById(R.id.txtLabel);

        setIcon(icon);
        setText(text);
        setBorder(border);
    }

    public void setIcon(int resId){
        mIcon.setImageResource(resId);
    }

    public void setText(String text){
        mLabel.setText(text);
    }

    /**
     * Only false has an effect: the wrap shrinks to its content and loses its background. Passing
     * true later does not bring the border back.
     */
    public void setBorder(boolean border){
        if(!border){
            // The cast expects the wrap's params to be LinearLayout params, as given by the
            // inflated layout.
            LinearLayout.LayoutParams params = (LayoutParams) mWrap.getLayoutParams();
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;
            mWrap.setLayoutParams(params);
            mWrap.setBackgroundDrawable(null);
        }
    }
}
