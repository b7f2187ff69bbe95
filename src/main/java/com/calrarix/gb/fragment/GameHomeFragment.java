/*
 * Builds the game home screen inside a pull-to-refresh scroll view: a slide banner, a table of the
 * user's games and a hot-games list, all filled from one server call. Loading starts 100 ms after
 * the view is made, and again on each pull and on login or logout events. The response renders
 * each part and then runs the callback, which focuses the banner, while complete releases the pull
 * indicator. Taps lead to GamePlayActivity, either to play or to the intro, but only after
 * ctrl.loginCheck() passes. The hot-games header instead asks the game pager to switch tabs.
 */
package com.calrarix.gb.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.calrarix.gb.R;
import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.activity.MyGameActivity;
import com.calrarix.gb.adapter.GameAdapter;
import com.calrarix.gb.annotation.ActionHandler;
import com.calrarix.gb.annotation.EventHandler;
import com.calrarix.gb.bean.Game;
import com.calrarix.gb.bean.GameHome;
import com.calrarix.gb.bean.GameHomeMy;
import com.calrarix.gb.bean.Slide;
import com.calrarix.gb.constant.GameTab;
import com.calrarix.gb.constant.GameType;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.ui.GameIcon;
import com.calrarix.gb.ui.SlideList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.List;

/**
 * 首页
 */
public class GameHomeFragment extends BaseFragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        SlideList.OnSlideClickListener,
        PullToRefreshBase.OnRefreshListener<ScrollView>
{
    private PullToRefreshScrollView pullRefreshScrollView;
    private GameAdapter topGameAdapter;
    private SlideList slideList;

    private LinearLayout layoutMy;
    private LinearLayout layoutMyHeader;

    private TableLayout listMyGame;
    private LinearLayout layoutTopGameHeader;
    private ListView listTopGame;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_game_home, container, false);

        pullRefreshScrollView = rootView.findViewById(R.id.pullRefreshScrollView);
        pullRefreshScrollView.setOnRefreshListener(this);

        // The banner is part of the layout here, so renderSlides only swaps its data.
        slideList

                = rootView.findViewById(R.id.slideList);

        layoutMy = rootView.findViewById(R.id.layoutMy);
        layoutMyHeader = rootView.findViewById(R.id.layoutMyHeader);
        layoutMyHeader.setOnClickListener(this);
        listMyGame = rootView.findViewById(R.id.listMyGame);
        layoutTopGameHeader = rootView.findViewById(R.id.layoutTopGameHeader);
        layoutTopGameHeader.setOnClickListener(this);
        listTopGame = rootView.findViewById(R.id.listTopGame);
        listTopGame.setOnItemClickListener(this);

        // 延迟加载
        new Handler().postDelayed(() -> {
            loadData();
        }, 100);


        return rootView;
    }

    // 会员相关
    @EventHandler({"login", "logout"} )
    public void onLoginLogout(){
        loadData();
    }

    private void loadData() {
        loadHome(args -> {
            // Runs only when the home request reaches response. The pull-to-refresh indicator
            // stops in loadHome once the request ends, answered or not.
            Log.i(tag, "加载完成");
            slideList.requestFocus();
        });
    }


    // 首页数据
    private void loadHome(Callback callback) {

        gbs.getGameHome("gb").enqueue(new GBCallback<GameHome>() {
            @Override
            public void response(GameHome data) {
                // Once the screen is gone there is nothing to show the answer in.
                if (getActivity() == null) return;

                // 广告
                List<Slide> slides = data.getSlides();
                if( slides != null ) {
                    renderSlides(slides);
                }

                // 游戏列表
                List<Game> list = data.getGames();
                if( list != null ) {
                    renderGameList(list);
                }

                // 我的游戏
                GameHomeMy my = data.getMy();
                // Called even when my is null, so that renderMy can hide the section.
                renderMy(my);

                if( callback != null ) callback.call();
            }

            @Override
            public void complete() {
                pullRefreshScrollView.onRefreshComplete();
            }
        });

    }

    // 顶部大图
    private void renderSlides(List<Slide> items) {
        slideList.setData(items);
        slideList.setOnSlideClickListener(this);
    }

    // 显示我的游戏
    private void renderMy(GameHomeMy my) {
        // No data or an empty game list clears the old icons and hides the whole section, so a
        // reload with no games leaves nothing behind.
        if (my == null || my.getGames().size() == 0) {
            listMyGame.removeAllViews();
            layoutMy.setVisibility(View.GONE);
            return;
        }
        // With 4 columns by 1 row, at most the first four games are shown.
        renderGameTable(listMyGame, my.getGames(), 4, 1);
        layoutMy.setVisibility(View.VISIBLE);
    }


    // 以表格方式显示游戏列表
    private void renderGameTable(TableLayout table, List<Game> list, int n_cols, int n_rows) {
        table.removeAllViews(); // 清空

        GameIcon gameIcon;
        // Each cell gets an equal share of the screen width less 20 dp. For example, at 1080 px
        // wide where 20 dp is 60 px, each icon is (1080 - 60) / 4 = 255 px.
        int width = (ctrl.getWidth() - ctrl.dp2px(20)) / n_cols;
        TableRow.LayoutParams params = new TableRow.LayoutParams(width, TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow tableRow = new TableRow(getActivity());
        table.addView(tableRow);
        // The loop stops at n_cols * n_rows icons or at the end of the list, whichever comes
        // first. Each time i % n_cols == 0 it starts a new row with a 10 dp top gap.
        for (int i = 0; i < (n_cols * n_rows) && i < list.size(); i++) {
            if (i % n_cols == 0) {
                tableRow = new TableRow(getActivity());
                tableRow.setPadding(0, ctrl.dp2px(10), 0, 0);
                table.addView(tableRow);
            }
            Game game = list.get(i);

            gameIcon = new GameIcon(getActivity());
            gameIcon.setIcon(game.getGameicon());
            gameIcon.setText(game.getGamename());
            gameIcon.setGravity(Gravity.CENTER);

            tableRow.addView(gameIcon, params);

            // Each icon captures its own game, since game is a fresh local on every pass of the
            // loop.
            gameIcon.setOnClickListener(v -> {

                playGame(game.getGameid());

            });

        }
    }


    // 游戏排行表单
    private void renderGameList(List<Game> list) {
        topGameAdapter = new GameAdapter(getActivity(), R.layout.list_item_game, list);
        topGameAdapter.setType(GameType.HOT);
        // Row actions come back to this fragment, where onOpen handles open by starting play at
        // once.
        topGameAdapter.setActionHandler( this );
        listTopGame.setAdapter(topGameAdapter);

    }


    // 下拉刷新
    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        loadData();
    }


    // 顶部切换
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutMyHeader:
                startActivity(new Intent(getActivity(), MyGameActivity.class));
                break;
            case R.id.layoutTopGameHeader:
                // 切换到排行页面
                evm.emit("changeGameTab", GameTab.NEW);
                break;
        }
    }


    // 排行表单
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Game game = (Game) parent.getAdapter().getItem(position);

        // A row tap opens the intro, while the row's open action, the banner and the my-games
        // icons start play.
        gotoGame(game.getGameid());
    }

    // 开始游戏
    @ActionHandler("open")
    public void onOpen(Game game){

        playGame(game.getGameid());

    }

    // 点击闪动
    @Override
    public void onSlideClick(Slide slide) {

        playGame(slide.getGameid());
    }

    // 跳转游戏简介页
    private void gotoGame(String gameid) {
        // Nothing opens unless ctrl.loginCheck() passes.
        if( !ctrl.loginCheck() ) return;

        Intent intent = new Intent(getActivity(), GamePlayActivity.class);
        intent.putExtra("gameid", gameid);
        // The intro flag is the only difference from playGame.
        intent.putExtra("intro", true);
        startActivity(intent);
    }

    // 马上游戏
    private void playGame(String gameid){
        if( !ctrl.loginCheck() ) return;

        Intent intent = new Intent(getActivity(), GamePlayActivity.class);
        intent.putExtra("gameid", gameid);
        startActivity(intent);
    }

}
