/*
 * Shows a full-screen launch image, taken from the "image" extra, with the status bar hidden.
 * After 3000 ms it closes with RESULT_CANCELED, or with RESULT_OK as soon as the image is tapped.
 */
package com.calrarix.gb.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.calrarix.gb.R;

public class StartupActivity extends BaseActivity {

    private ImageView imgLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarVisible(false);
        setContentView(R.layout.activity_startup);

        Handler delayHandler = new Handler();
        Runnable delayFinish = () -> finishResult(RESULT_CANCELED);

        delayHandler.postDelayed(delayFinish, 3000);
        imgLaunch = findViewById(R.id.imgLaunch);

        String uri = getIntent().getStringExtra("image");
        imm.showImage(imgLaunch, uri, R.drawable.blank_white);

        imgLaunch.setOnClickListener(v -> {
            // Removing the pending timeout stops a second finishResult from firing later and
            // overwriting the tap's RESULT_OK with RESULT_CANCELED.
            delayHandler.removeCallbacks(delayFinish);
            finishResult(RESULT_OK);
        });

    }

    private void finishResult(int result) {
        // The status bar comes back first; setting the result and finishing wait a further 50 ms.
        setStatusBarVisible(true);
        new Handler().postDelayed(() -> {
            setResult(result);
            finish();
        }, 50);
    }

}
