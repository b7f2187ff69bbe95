/*
 * Shows an invitation poster and lets the user share it as an image to a WeChat friend or to the
 * timeline. onCreate wires the buttons and makes one ShareData, init loads the poster and puts its
 * image URL into that ShareData, and each share click sets the scene on the same object before
 * handing it to the ShareController.
 */
package com.calrarix.gb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Poster;
import com.calrarix.gb.bean.ShareData;
import com.calrarix.gb.controller.ShareController;
import com.calrarix.gb.interfaces.GBCallback;

/**
 * 邀请页面
 */
public class InviteActivity extends BaseActivity implements View.OnClickListener {

    private View btnBack;
    private ImageView imgPoster;
    private View layoutAction;
    private ImageView btnShareFriend;
    private ImageView btnShareTimeline;

    private ShareController shareCtrl;

    private Poster poster;
    /**
     * One instance lives for the whole screen; each share click overwrites its scene.
     */
    ShareData shareData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarVisible(false);
        setContentView(R.layout.activity_invite);

        btnBack = findViewById(R.id.btnBack);
        imgPoster = findViewById(R.id.imgPoster);
        layoutAction = findViewById(R.id.layoutAction);
        btnShareFriend = findViewById(R.id.btnShareFriend);
        btnShareTimeline = findViewById(R.id.btnShareTimeline);

        btnBack.setOnClickListener(this);
        btnShareFriend.setOnClickListener(this);
        btnShareTimeline.setOnClickListener(this);

        shareCtrl = new ShareController(this);
        shareData = new ShareData();

        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // The loading indicator shown here is hidden in complete(), after either the response or
        // the error handler.
        showLoading();
        gbs.getPoster().enqueue(new GBCallback<Poster>() {
            @Override
            public void response(Poster data) {
                poster = data;

                imm.showImage(imgPoster, poster.getImgurl());
                // Only the image URL is copied; the scene is set later at share time.
                shareData.setImgurl(data.getImgurl());

                // The share buttons are shown only once a poster has arrived.
                layoutAction.setVisibility(View.VISIBLE);
            }

            @Override
            public void error(int errno, String errmsg) {
                // On failure the error is shown and the screen closes once the alert is dismissed.
                ctrl.alert(errmsg, (res) -> finish());
            }

            @Override
            public void complete() {
                hideLoading();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                break;

            case R.id.btnShareFriend:
                // The scene is set before setShareData so the controller receives the current
                // choice.
                shareData.setScene("friend");
                shareCtrl.setShareData(shareData);
                shareCtrl.shareImage();
                break;

            case R.id.btnShareTimeline:
                shareData.setScene("timeline");
                shareCtrl.setShareData(shareData);
                shareCtrl.shareImage();
                break;
        }
    }
}
