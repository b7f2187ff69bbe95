/*
 * Shows a Coin's amount as text in the ui_coin_ball layout, which is inflated into this
 * LinearLayout. Every constructor runs init, so txtCoin is found before setData can be called.
 */
package com.calrarix.gb.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Coin;

public class CoinBall extends LinearLayout {

    private Coin coin;

    private TextView txtCoin;

    public CoinBall(Context context) {
        super(context);
        init(context);
    }

    public CoinBall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CoinBall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_coin_ball, this);
        txtCoin = findViewById(R.id.txtCoin);
    }

    /**
     * The coin is kept and its getCoin() value is written through String.valueOf, so coin must not
     * be null.
     */
    public void setData(Coin coin){
        this.coin = coin;
        txtCoin.setText(String.valueOf(coin.getCoin()));
    }
}
