/*
 * Launches the real MainActivity on a 360x640 dp screen with native graphics, then waits until the
 * top-game list has rows. It runs the looper a while longer, prints every visible text and draws
 * the decor view into a PNG.
 */
package com.calrarix.gb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.calrarix.gb.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the real App and MainActivity against the stand-in server; prints what the
 * screen shows and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = launchMain(new Intent()).get();
        waitUntil(() -> {
            ListView list = main.findViewById(R.id.listTopGame);
            return list != null && list.getCount() > 0;
        });
        // Twenty passes of one looper run and a 50 ms sleep give about a second for work posted
        // after the first rows to finish. waitUntil(() -> true) returns at once after idling the
        // looper.
        for (int i = 0; i < 20; i++) {
            waitUntil(() -> true);
            Thread.sleep(50);
        }
        View screen = main.getWindow().getDecorView();
        System.out.println("Screen texts: " + texts(screen));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
