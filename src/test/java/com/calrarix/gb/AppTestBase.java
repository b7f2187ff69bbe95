package com.calrarix.gb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrarix.gb.activity.MainActivity;
import com.calrarix.gb.application.App;
import com.calrarix.gb.controller.AuthController;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gamebox.server.GameBoxServer;

import static org.junit.Assert.fail;

/**
 * Runs the real App under Robolectric against the game box stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String SEED_TOKEN = "seedtoken10001";
    public static final String SEED_PHONE = "13800000000";

    protected App app;

    @Before
    public void startServer() {
        GameBoxServer.start(443);
        app = App.getInstance();
        // Each test has its own storage folders, so FileProvider's roots are read again.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        allowLoginScreen();
    }

    /** AuthController drops a login screen opened within 200 ms of the last one, on the real clock. */
    protected static void allowLoginScreen() {
        ReflectionHelpers.setStaticField(AuthController.class, "lastGotoLogin", 0L);
    }

    protected void storeToken(String token) {
        app.getSharedPreferences("gb.calrarix", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    protected ActivityController<MainActivity> launchMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Waits for the profile that the start asks for with a stored token, whose "login" event reloads
     * the open tabs; until it lands the user has only the token (uid 0). With no token there is none.
     */
    protected void awaitProfile() {
        waitUntil(() -> app.getGBManager().user == null || app.getGBManager().user.getUid() != 0);
    }

    /** Runs the main looper, its clock moving as real time does, until the condition holds, while the server answers on its threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("condition not met in time");
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper for this long of real time, for checks that something did not happen. */
    public static void settle(long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        waitUntil(() -> System.nanoTime() > end);
    }

    public static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Every text a view tree shows, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
