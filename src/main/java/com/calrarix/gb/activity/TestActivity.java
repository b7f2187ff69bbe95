/*
 * Test screen whose back button closes it and whose two buttons each show a tip, "test1" or
 * "test2".
 */
package com.calrarix.gb.activity;

import android.os.Bundle;
import android.widget.Button;

import com.calrarix.gb.R;

public class TestActivity extends BaseActivity {

    private Button btnBack;
    private Button btnTest1;
    private Button btnTest2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        btnTest1 = findViewById(R.id.btnTest1);
        btnTest1.setOnClickListener(v -> ctrl.tip("test1"));

        btnTest2 = findViewById(R.id.btnTest2);
        btnTest2.setOnClickListener(v -> ctrl.tip("test2"));
    }
}
