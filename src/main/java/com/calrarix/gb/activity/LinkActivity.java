/*
 * Lists the user's referral links page by page in a pull-to-refresh list. The "child" extra is 0
 * for the user's own first-level list, or the uid of a first-level friend whose links form the
 * second-level list; tapping a row on the first level opens another LinkActivity for that uid.
 * loadData replaces the list with page 1 and rebuilds the adapter, while loadNextPage appends
 * later pages into the same list object, and page, nomore and links are shared between the two.
 */
package com.calrarix.gb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrarix.gb.R;
import com.calrarix.gb.adapter.UserLinkAdapter;
import com.calrarix.gb.annotation.ActionHandler;
import com.calrarix.gb.bean.DataList;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.ui.TitleBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

/**
 * LinkActivity是游戏用户好友列表页。
 */
public class LinkActivity extends BaseActivity
        implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>,
        PullToRefreshBase.OnLastItemVisibleListener {

    private TitleBar titleBar;
    private PullToRefreshListView listView;
    private UserLinkAdapter adapter;
    private List<User> links;
    /**
     * Number of the last page appended to links; reset to 1 on every full reload.
     */
    private int page = 1;
    /**
     * Set once a page comes back empty, and cleared by pull-to-refresh, so scrolling to the end
     * stops requesting pages until then.
     */
    private boolean nomore = false;
    private int child;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 调用Activity基类的同名方法
        super.onCreate(savedInstanceState);

        // 设置Activity的布局
        setContentView(R.layout.activity_link);

        titleBar = findViewById(R.id.titleBar);
        listView = findViewById(R.id.listView);

        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        listView.setOnLastItemVisibleListener(this);

        // Image loading keeps running during a slow scroll and pauses only during a fling.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        child = getIntent().getIntExtra("child", 0);
        // Any non-zero child value, which is a friend's uid, gives the second-level title.
        titleBar.setTitle(child == 0 ? "一级好友" : "二级好友");

        loadData(null);
    }

    /**
     * 加载数据
     *
     * @param callback 加载数据完成后的回调函数
     */
    private void loadData(Callback callback) {
        // A fresh page 1 replaces links with a new list object, which is what makes loadNextPage
        // drop replies meant for the old list.
        loadPage(1, (res) -> {
            page = 1;
            links = (List<User>) res[0];

            if (links.size() == 0) {
                // An empty first page ends the screen after the alert instead of showing an empty
                // list.
                ctrl.alert("暂无好友", args -> finish());
            } else {
                bindList();
                listView.onRefreshComplete();

                if (callback != null) {
                    callback.call();
                }
            }
        });
    }

    /**
     * 加载下一页
     */
    private void loadNextPage() {
        // Asks for the page after the last one shown; a reply for a replaced list or an appended
        // page is dropped, and page moves on only when one is appended.
        final int next = page + 1;
        final List<User> shown = links;

        loadPage(next, (res) -> {
            // Example: with page 1 two requests for page 2 may be in flight; the first reply sets
            // page to 2, so the second finds next equal to page and is dropped rather than
            // appended twice.
            if (adapter == null || shown != links || next != page + 1) {
                return;
            }

            List<User> list = (List<User>) res[0];

            if (list.size() > 0) {
                page = next;
                links.addAll(list);
                adapter.notifyDataSetChanged();
            } else {
                nomore = true;
            }
        });
    }

    /**
     * 加载指定页的数据
     *
     * @param page     页码
     * @param callback 加载数据完成的回调函数
     */
    private void loadPage(int page, Callback callback) {
        gbs.getUserLinkList(child, page).enqueue(new GBCallback<DataList<User>>() {
            @Override
            public void response(DataList<User> data) {
                // Hands the list of the reply to the caller as the first callback argument.
                callback.call(data.getList());
            }
        });
    }

    /**
     * 绑定数据到列表
     */
    private void bindList() {
        // A new adapter wraps the current links list, so later addAll calls on that list show up
        // after notifyDataSetChanged.
        adapter = new UserLinkAdapter(this, R.layout.list_item_user_link, links);
        adapter.setChild(child);
        adapter.setActionHandler(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-to-refresh re-enables paging and reloads from page 1.
        nomore = false;
        loadData(null);
    }

    @Override
    public void onLastItemVisible() {
        if (nomore) {
            return;
        }

        loadNextPage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the first-level list opens a deeper list; taps on second-level rows do nothing.
        if (child != 0) {
            return;
        }

        // The item is read through the list view's own adapter, so the position is resolved
        // against it.
        User link = (User) parent.getAdapter().getItem(position);

        gotoUserLink(link.getUid());
    }

    /**
     * 查看好友的推广好友
     * @param link 好友
     */
    @ActionHandler("open")
    public void onOpen(User link) {
        // Invoked by the adapter's "open" action and opens the same view as a first-level row tap.
        gotoUserLink(link.getUid());
    }

    private void gotoUserLink(int linkid) {
        Intent intent = new Intent(this, LinkActivity.class);
        // The uid becomes the next screen's child value, which gives it the second-level title and
        // data.
        intent.putExtra("child", linkid);
        startActivity(intent);
    }
}
