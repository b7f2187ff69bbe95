/*
 * Shows a rating from 0 to 10 as five star images, each star covering two points. The rating is
 * read from the starRateValue attribute at inflation, defaulting to 0, and can be changed later
 * through setRate.
 */
package com.calrarix.gb.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrarix.gb.R;

public class StarRate extends LinearLayout {

    public StarRate(Context context) {
        this(context, null);
    }

    public StarRate(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_star_rate, this);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StarRate);
        float rate = ta.getFloat(R.styleable.StarRate_starRateValue, 0);
        ta.recycle();
        this.setRate(rate);
    }

    public void setRate(float rate){
        // Out-of-range values are clamped, so -3 draws like 0 and 12 draws like 10.
        if(rate < 0){
            rate = 0;
        }
        if(rate > 10){
            rate = 10;
        }

        double r = rate;
        ImageView imgStar1 = findViewById(R.id.star1);
        ImageView imgStar2 = findViewById(R.id.star2);
        ImageView imgStar3 = findViewById(R.id.star3);
        ImageView imgStar4 = findViewById(R.id.star4);
        ImageView imgStar5 = findViewById(R.id.star5);
        // Star k shows star_01 above 2k−0.667, star_02 above 2k−1.334, and star_03 otherwise. For
        // example, rate 7 gives star_01 for the first three stars, star_02 for the fourth (7 lies
        // between 6.666 and 7.333) and star_03 for the fifth.
        imgStar1.setImageResource(r > 1.333 ? R.drawable.star_01 : (r > 0.666 ? R.drawable.star_02 : R.drawable.star_03));
        imgStar2.setImageResource(r > 3.333 ? R.drawable.star_01 : (r > 2.666 ? R.drawable.star_02 : R.drawable.star_03));
        imgStar3.setImageResource(r > 5.333 ? R.drawable.star_01 : (r > 4.666 ? R.drawable.star_02 : R.drawable.star_03));
        imgStar4.setImageResource(r > 7.333 ? R.drawable.star_01 : (r > 6.666 ? R.drawable.star_02 : R.drawable.star_03));
        imgStar5.setImageResource(r > 9.333 ? R.drawable.star_01 : (r > 8.666 ? R.drawable.star_02 : R.drawable.star_03));
    }
}
