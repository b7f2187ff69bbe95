/*
 * Shows the about screen, where the back button finishes the activity and a text view shows the
 * shared controller's version name after the Chinese label for "version".
 */
package com.calrarix.gb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calrarix.gb.R;

public class AboutActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    View btnBack = findViewById(R.id.btnBack);
    TextView txtVersion = findViewById(R.id.txtVersion);
    
    btnBack.setOnClickListener(v->finish());
    txtVersion.setText("版本："+ctrl.getVersionName());
  }
  
}
