/*
 * Lists game gift packs twenty at a time in a pull-to-refresh list, with an ad banner as its
 * header. The first view and each pull reload page 1, rebuild the adapter, then fetch the banner.
 * Reaching the last row appends the next page, until an empty page sets nomore, which only a pull
 * clears. mGifts, page and mAdapter are shared by these paths, and late replies check them before
 * touching the list. A row opens the gift's detail page. Its action button first picks or applies
 * for the gift by its type, then opens the same page, and a banner slide starts the game.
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
import com.calrarix.gb.activity.GameGiftShowActivity;
import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.adapter.GameGiftAdapter;
import com.calrarix.gb.bean.AdItem;
import com.calrarix.gb.bean.Data;
import com.calrarix.gb.bean.DataList;
import com.calrarix.gb.bean.GameGift;
import com.calrarix.gb.bean.Slide;
import com.calrarix.gb.controller.GameGiftController;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.ui.SlideList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class GameGiftFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
        GameGiftController.OnGameGiftListener,
        PullToRefreshBase.OnRefreshListener<ListView>,
        PullToRefreshBase.OnLastItemVisibleListener, SlideList.OnSlideClickListener {
    private PullToRefreshListView mListGift;
    private GameGiftAdapter mAdapter;
    /**
     * The adapter shows this list; next pages are appended to it in place, while a refresh swaps
     * in a new list object.
     */
    private List<GameGift> mGifts;
    private ListView mListView;
    /**
     * 1-based number of the last page shown; page 1's reply resets it to 1 and each next page
     * appended advances it.
     */
    private int page = 1;
    private SlideList slideList;
    /**
     * Set when a next-page request comes back empty; it stops further paging until a pull refresh
     * clears it.
     */
    private boolean nomore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_game_gift, container, false);

        mListGift = rootView.findViewById(R.id.listGift);
        mListGift.setOnRefreshListener(this);
        mListGift.setOnLastItemVisibleListener(this);
        mListGift.setOnItemClickListener(this);

        // 滚动时不加载图片
        mListGift.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        // The inner ListView is kept to add and remove the banner header.
        mListView = mListGift.getRefreshableView();

        loadData();

        return rootView;
    }

    private void loadData() {
        // Page 1 replaces both the list and the adapter, and the banner is fetched only after
        // that, so a pull reloads both.
        loadGiftPage(1, args -> {
            page = 1;
            // args[0] is the list that loadGiftPage took from the reply's getList().
            mGifts = (List<GameGift>) args[0];
            bindListView();

            mListGift.onRefreshComplete();

            // 广告
            loadAd(null);

        });
    }

    // 下一页内容
    private void loadNextPage() {
        // The page after the last one shown, for the list shown now. A reply for a list that a
        // refresh has replaced, or for a page that another reply has already appended, is dropped;
        // a failed request leaves page as it is, so the same page is asked for again.
        final int next = page + 1;
        final List<GameGift> gifts = mGifts;
        loadGiftPage(next, args -> {
            // For example, with page 2 shown, two scroll-ends both ask for page 3; the first reply
            // sets page to 3, and the second then finds 3 != 4 and is dropped. A null adapter
            // means no page 1 has been bound yet.
            if (mAdapter == null || gifts != mGifts || next != page + 1) {
                return;
            }

            java.util.List<GameGift> list = (java.util.List<GameGift>) args[0];
            if (list.size() > 0) {
                page = next;
                // This appends to the same list the adapter holds, so a change notice is enough to
                // show the new rows.
                mGifts.addAll(list);
                mAdapter.notifyDataSetChanged();
            } else {
                // 没有更多数据了
                nomore = true;
            }
        });
    }

    // 查询礼包
    private void loadGiftPage(int page, Callback callback) {
        // Each request asks for twenty gifts of type is_show; page is 1-based, as loadData and
        // loadNextPage pass it.
        String type = "is_show";
        int pagesize = 20;
        gbs.getGameGiftList(type, pagesize, page).enqueue(new GBCallback<DataList<GameGift>>() {
            @Override
            public void response(DataList<GameGift> data) {
                // Once the screen is gone there is nothing to show the page in.
                if (getActivity() == null) return;
                // The callback runs only from response, with the page's list as args[0].
                callback.call(data.getList());
            }
        });
    }

    // 把内容数据绑定到列表
    private void bindListView() {
        // The adapter is built over mGifts itself, which loadNextPage relies on when it appends to
        // that list.
        mAdapter = new GameGiftAdapter(getActivity(), R.layout.list_item_game_gift, mGifts);
        mAdapter.setOnGameGiftActionClickListener(this);
        mListGift.setAdapter(mAdapter);
    }

    // 广告数据
    private void loadAd(Callback callback) {
        gbs.getAd("ka").enqueue(new GBCallback<List<AdItem>>() {
            @Override
            public void response(List<AdItem> data) {
                if (getActivity() == null) return;
                // Only the first ad item's slides are used; an empty item list or slide list
                // leaves the current banner in place.
                if (data.size() != 0) {
                    AdItem item = data.get(0);
                    List<Slide> list = item.getAdJson();
                    if (list.size() != 0) {
                        // 显示
                        renderSlides(list);
                    }
                }

                if (callback != null) callback.call();
            }
        });
    }

    // 顶部大图
    private void renderSlides(List<Slide> items) {
        // The old banner is removed and a new one is built, so repeated ad loads show one header,
        // not a stack of them.
        if (slideList != null) {
            mListView.removeHeaderView(slideList);
        }

        slideList = new SlideList(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        slideList.setLayoutParams(params);
        slideList.setOnSlideClickListener(this);

        mListView.addHeaderView(slideList);

        slideList.setData(items);

    }


    // 下拉刷新
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Clearing nomore first lets paging resume once the list is reloaded from page 1.
        nomore = false;
        loadData();
    }

    // 上拉更多
    @Override
    public void onLastItemVisible() {
        if (nomore) return;

        loadNextPage();
    }

    // 点击礼包列表
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GameGift gift = (GameGift) parent.getAdapter().getItem(position);
        gotoGameGiftDetail(gift.getId());
    }

    // 资源操作按钮
    @Override
    public void onGameGiftActionClick(GameGift gift) {
        String type = gift.getType();
        int id = gift.getId();

        // ok sends gameGiftPick and tao sends gameGiftTao; both open the detail page once
        // answered, and any other type does nothing.
        if ("ok".equals(type)) {
            // 领取礼包
            gbs.gameGiftPick(id).enqueue(new GBCallback<Data>() {
                @Override
                public void response(Data data) {
                    if (getActivity() == null) return;
                    gotoGameGiftDetail(id);
                }
            });
        } else if ("tao".equals(type)) {
            // 提交淘号申请

            gbs.gameGiftTao(id).enqueue(new GBCallback<Data>() {
                @Override
                public void response(Data data) {
                    if (getActivity() == null) return;
                    gotoGameGiftDetail(id);
                }
            });
        }

    }

    // 点击闪动
    @Override
    public void onSlideClick(Slide slide) {
        playGame(slide.getGameid());
    }

    // 马上游戏
    private void playGame(String gameid) {
        Intent intent = new Intent(getActivity(), GamePlayActivity.class);
        intent.putExtra("gameid", gameid);
        startActivity(intent);
    }

    // 跳转礼包详情页
    private void gotoGameGiftDetail(int id) {
        Intent intent = new Intent(getActivity(), GameGiftShowActivity.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

}
