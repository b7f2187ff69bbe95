/*
 * Shows the user's game list in a pull-to-refresh list that loads page by page. loadData fetches
 * the current page and rebuilds the adapter over the returned list. loadNextPage advances the page
 * and appends results to that same list, and it sets nomore once a page comes back empty. After
 * that, scroll-triggered loads stop until a pull-to-refresh resets page and nomore. Both go
 * through loadMyGamePage, which passes the server result to its callback as args[0]. Tapping a row
 * opens the game's detail view, while the adapter's "open" action plays it directly; both launch
 * GamePlayActivity.
 */
package com.calrarix.gb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrarix.gb.R;
import com.calrarix.gb.adapter.GameAdapter;
import com.calrarix.gb.annotation.ActionHandler;
import com.calrarix.gb.bean.Game;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class MyGameActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

    /**
     * Page number sent with each request; it starts at 1 and goes back to 1 on refresh.
     */
    private int page = 1;
    /**
     * Set when a next-page request returns no items; while it is true, onLastItemVisible does
     * nothing.
     */
    private boolean nomore = false;
    private PullToRefreshListView mListView;
    private List<Game> mGames;
    private GameAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_game);

        mListView = findViewById(R.id.listGame);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        mListView.setOnLastItemVisibleListener(this);
        // Image loading is paused during flings (third argument true) but keeps running during
        // ordinary scrolling.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        loadData(null);
    }

    /**
     * 加载游戏列表
     */
    private void loadData(Callback successCallback) {
        loadMyGamePage(args -> {
            //noinspection unchecked
            mGames = (List<Game>) args[0];
            bindList();
            mListView.onRefreshComplete();
            if (successCallback != null) {
                successCallback.call();
            }
        });
    }

    /**
     * 加载下一页
     */
    private void loadNextPage() {
        // The page is advanced before the request, so from page 1 this asks for page 2.
        page++;
        loadMyGamePage(args -> {
            // Drops results that arrive before the first list has been bound, because there is no
            // adapter or list to append to yet.
            if (mAdapter == null) {
                return;
            }
            //noinspection unchecked
            List<Game> newdata = (List<Game>) args[0];
            if (newdata.size() > 0) {
                // Appends into the list the adapter already holds, so notifying the adapter is
                // enough and it is not rebuilt.
                mGames.addAll(newdata);
                mAdapter.notifyDataSetChanged();
            } else {
                nomore = true;
            }
        });
    }

    /**
     * 加载游戏数据
     */
    private void loadMyGamePage(Callback callback) {
        gbs.getMyGameList(page).enqueue(new GBCallback<List<Game>>() {
            @Override
            public void response(List<Game> result) {
                callback.call(result);
            }
        });
    }

    /**
     * 绑定列表
     */
    protected void bindList() {
        // A fresh adapter is made on every full load, so the list shows only the newly fetched
        // first page.
        mAdapter = new GameAdapter(this, R.layout.list_item_game, mGames);
        mAdapter.setActionHandler(this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        page = 1;
        nomore = false;
        loadData(null);
    }

    /**
     * 上拉加载
     */
    @Override
    public void onLastItemVisible() {
        if (nomore) {
            return;
        }
        loadNextPage();
    }

    /**
     * 列表点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Game game = (Game) adapterView.getAdapter().getItem(i);
        gotoGame(game.getGameid());
    }

    /**
     * 按钮点击事件-游戏直玩按钮
     */
    @ActionHandler("open")
    public void onOpen(Game game) {
        playGame(game.getGameid());
    }

    /**
     * 跳转至游戏详情页
     */
    private void gotoGame(String gameid) {
        Intent intent = new Intent(this, GamePlayActivity.class);
        intent.putExtra("gameid", gameid);
        // The "intro" extra marks the detail view; direct play in playGame sends only the gameid.
        intent.putExtra("intro", true);
        startActivity(intent);
    }

    /**
     * 跳转至游戏直玩
     */
    private void playGame(String gameid) {
        Intent intent = new Intent(this, GamePlayActivity.class);
        intent.putExtra("gameid", gameid);
        startActivity(intent);
    }
}
