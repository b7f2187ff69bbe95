// Stand-in for the ZBar QR scanner library, which no registry serves: there is no camera decoder,
// so this screen only says that scanning is unavailable and closes when tapped or on Back.
// GameFragment starts it with no extras and reads no result.
package com.zbar.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class QrScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText("二维码扫描不可用\n(QR scanning is not available)");
        message.setGravity(Gravity.CENTER);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setOnClickListener(v -> finish());
        setContentView(message);
        setResult(RESULT_CANCELED);
    }
}
