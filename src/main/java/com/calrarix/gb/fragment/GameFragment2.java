/*
 * Shows a pull-to-refresh list of games with a slide banner as the list's header, filled from the
 * server's game home data. loadData runs once when the view is made and again on each pull. Each
 * answer renders the slides and games, and on a pull the callback passed in releases the refresh
 * indicator from complete. Tapping a row shows the game's name as a tip, while a slide or a row's
 * open action starts GamePlayActivity with the game id.
 */
package com.calrarix.gb.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrarix.gb.R;
import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.adapter.GameAdapter2;
import com.calrarix.gb.annotation.ActionHandler;
import com.calrarix.gb.bean.Game;
import com.calrarix.gb.bean.GameHome;
import com.calrarix.gb.bean.Slide;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.ui.SlideList;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

public class GameFragment2 extends BaseFragment
        implements PtrHandler, SlideList.OnSlideClickListener, AdapterView.OnItemClickListener {
    private PtrFrameLayout ptrLayout;
    private ListView listGame;
    private SlideList slideList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_game_2, container, false);
        ptrLayout = rootView.findViewById(R.id.ptrLayout);
        listGame = rootView.findViewById(R.id.listGame);

        ptrLayout.setPtrHandler(this);

        listGame.setOnItemClickListener(this);

        // The first load passes no callback, because no pull indicator is running yet.
        loadData(null);

        return rootView;
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout ptrLayout) {
        // refreshComplete is reached once the request ends, whether it was answered or failed.
        loadData(args -> {
            this.ptrLayout.refreshComplete();
        });
    }

    // 载入数据
    private void loadData(Callback callback) {
        gbs.getGameHome("gb").enqueue(new GBCallback<GameHome>() {
            @Override
            public void response(GameHome data) {
                // Once the screen is gone there is nothing to show the answer in.
                if (getActivity() == null) return;
                // 广告
                List<Slide> slides = data.getSlides();
                // Slides and games are each rendered only when present, so a null part leaves that
                // part of the screen as it was.
                if( slides != null ) {
                    renderSlides(slides);
                }

                // 游戏列表
                List<Game> list = data.getGames();
                if( list != null ) {
                    renderGameList(list);
                }
            }

            @Override
            public void complete() {
                if( callback != null ) callback.call();
            }
        });
    }


    // 顶部大图
    private void renderSlides(List<Slide> items)
    {
        // The header is created and added only on the first load; later loads just replace its
        // data, so the list keeps a single banner.
        if( slideList == null ){
            slideList = new SlideList(getActivity());
            slideList.setData( items );
            // AbsListView params are used because the banner sits inside the ListView as a header
            // row.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            slideList.setLayoutParams(params);
            slideList.setOnSlideClickListener(this);

            listGame.addHeaderView( slideList);
        }else{
            slideList.setData( items );
        }


    }

    /**
     * A new adapter is built for every answer, so a refresh replaces the whole list rather than
     * appending to it.
     */
    protected void renderGameList(List<Game> list)
    {
        GameAdapter2 adapter = new GameAdapter2(getActivity(), R.layout.list_item_game_2, list);
        // Row actions are passed back to this fragment, where onOpen is marked as the handler for
        // open.
        adapter.setActionHandler(this);
        listGame.setAdapter(adapter);
    }


    // 显示游戏名称
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position counts the header row too; parent.getAdapter() is the adapter the ListView
        // wraps around its headers, so the index matches it.
        Game game = (Game) parent.getAdapter().getItem(position);

        ctrl.tip(game.getGamename());


    }

    // 开始游戏
    @ActionHandler("open")
    public void onOpen(Game game){

        openGame(game.getGameid());

    }

    // 点击闪动
    @Override
    public void onSlideClick(Slide slide) {

        openGame(slide.getGameid());
    }


    /**
     * Both the slide banner and a row's open action end here, passing the id as the gameid extra.
     */
    private void openGame(String gameid)
    {
        Intent intent = new Intent(getActivity(), GamePlayActivity.class);
        intent.putExtra("gameid", gameid);
        startActivity(intent);
    }
}
