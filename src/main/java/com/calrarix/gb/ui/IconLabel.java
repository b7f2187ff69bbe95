/*
 * Shows an icon, a value text and a label text, inflated from ui_icon_label and filled from the
 * iconLabelIcon, iconLabelValue and iconLabelLabel attributes. The XML constructor finds each view
 * just before calling its setter, and the setters write straight to those views. The one-argument
 * constructor inflates nothing.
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

public class IconLabel extends LinearLayout {

    protected ImageView imgIcon;
    protected TextView txtValue;
    protected TextView txtLabel;

    public IconLabel(Context context) {
        super(context);
    }

    public IconLabel(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_icon_label, this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconLabel);
        // Missing strings give null text.
        int icon = a.getResourceId(R.styleable.IconLabel_iconLabelIcon, 0);
        String value = a.getString(R.styleable.IconLabel_iconLabelValue);
        String label = a.getString(R.styleable.IconLabel_iconLabelLabel);
        a.recycle();

        imgIcon = findViewById(R.id.imgIcon);
        setIcon(icon);

        txtValue = findViewById(R.id.txtValue);
        setValue(value);

        txtLabel = findViewById(R.id.txtLabel);
        setLabel(label);
    }

    public void setIcon(int resId){
        imgIcon.setImageResource(resId);
    }

    /**
     * The value is taken as a String, so the caller must format any number first.
     */
    public void setValue(String value){
        txtValue.setText(value);
    }

    public void setLabel(String label){
        txtLabel.setText(label);
    }
}
