/*
 * Tests pieces that work outside MainActivity's own flow: Retrofit calls whose token comes from an
 * annotation, row binding in GameAdapter3, and GameFragment2's home load and pull refresh. In the
 * first test, one registration map is given to both the OkHttp interceptor and the call adapter
 * factory, so the two share it. The fragment test adds GameFragment2 to a bare Activity and
 * follows a load, a failed pull, a successful refresh, and a refresh left pending while the screen
 * closes.
 */
package com.calrarix.gb;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calrarix.gb.adapter.GameAdapter3;
import com.calrarix.gb.annotation.Token;
import com.calrarix.gb.bean.Game;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.custom.adapter.CustomAnnotationCallAdapterFactory;
import com.calrarix.gb.custom.adapter.CustomAnnotationInterceptor;
import com.calrarix.gb.fragment.GameFragment2;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gamebox.server.GameBoxServer;

import in.srain.cube.views.ptr.PtrFrameLayout;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LaunchPublicCallsTest extends AppTestBase {

    public interface Api {
        @Token("user")
        @GET("/gb/getmy")
        Call<Map> mine();

        @GET("/gb/refreshmembercount")
        Call<Map> open();
    }

    @Test
    public void tokenMethodsCarryTheUsersToken() throws Exception {
        app.getGBManager().saveUser(new User(SEED_TOKEN));
        Map<Integer, String> registration = new HashMap<>();
        String base = "https://api.gamebox.example";
        // The custom factory is given the call adapter factories of a plain Retrofit on the same
        // base URL, alongside the shared registration map.
        Api api = new Retrofit.Builder().baseUrl(base)
                .client(new OkHttpClient.Builder().addInterceptor(new CustomAnnotationInterceptor(registration)).build())
                .addCallAdapterFactory(new CustomAnnotationCallAdapterFactory(new Retrofit.Builder().baseUrl(base).build().callAdapterFactories(), registration))
                .addConverterFactory(GsonConverterFactory.create()).build().create(Api.class);
        // Gson reads JSON numbers into a raw Map as Double, hence 10001.0. The annotated call
        // returns the seed user's uid, while the unannotated call gets errcode 46000.
        assertEquals(10001.0, api.mine().execute().body().get("uid"));
        assertEquals(46000.0, api.open().execute().body().get("errcode"));
    }

    @Test
    public void gameAdapter3DrawsRowsThroughAnnotations() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The Game is built from JSON that has only the two fields the row displays.
        Game game = new Gson().fromJson("{\"gamename\":\"坦克大战\",\"gameComment\":\"经典对战\"}", Game.class);
        View row = new GameAdapter3(activity, R.layout.list_item_game_2, List.of(game)).getView(0, null, new FrameLayout(activity));
        // The row shows the name, the comment and a fixed button label, in that order.
        assertEquals(List.of("坦克大战", "经典对战", "开始"), texts(row));
    }

    @Test
    public void gameFragment2LoadsHomeAndRefreshesByPull() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = screen.get();
        GameFragment2 fragment = new GameFragment2();
        // commitNow attaches the fragment synchronously, so getView is non-null on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getView().findViewById(R.id.listGame);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getHeaderViewsCount());
        // With one header view, the adapter count includes it: 11 means one header plus 10 game
        // rows.
        assertEquals(11, list.getAdapter().getCount());
        ListAdapter first = list.getAdapter();
        PtrFrameLayout ptr = fragment.getView().findViewById(R.id.ptrLayout);
        // A pull that fails must still end: the header closes at once here, with no animation to wait for.
        ptr.setDurationToCloseHeader(0);
        // Makes the next gethome answer fail at once (true), so the pull below ends without new
        // data.
        GameBoxServer.delayNext("/app/gethome", 0, true);
        ptr.autoRefresh(true, 0);
        assertTrue(ptr.isRefreshing());
        waitUntil(() -> !ptr.isRefreshing());
        // A failed pull keeps the existing adapter.
        assertSame(first, list.getAdapter());
        // Calling onRefreshBegin directly, with no failure queued, replaces the adapter.
        fragment.onRefreshBegin(ptr);
        waitUntil(() -> list.getAdapter() != first);

        // The screen closes while a refresh is asked for: its answer is dropped, and the slides stop.
        ViewPager slides = list.findViewById(R.id.viewPager);
        GameBoxServer.delayNext("/app/gethome", 300, false);
        fragment.onRefreshBegin(ptr);
        screen.pause().stop().destroy();
        // The current page is captured after destroy and compared again after 3 s of settling.
        int page = slides.getCurrentItem();
        settle(3000);
        assertEquals(page, slides.getCurrentItem());
    }
}
