/*
 * Lists the user's power records in a pull-to-refresh list that loads page by page. loadData
 * fetches the current page and rebuilds the adapter. loadNextPage advances the page and appends to
 * the same list, and sets nomore when a page is empty. After that, scroll-triggered loads stop
 * until a refresh resets page and nomore. Both go through loadPage, which unwraps the server's
 * DataList and passes its items to the callback as args[0]. A row tap and the adapter's "open"
 * action both call showPower, which fetches one record and shows its details in an alert.
 */
package com.calrarix.gb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrarix.gb.R;
import com.calrarix.gb.adapter.PowerAdapter;
import com.calrarix.gb.annotation.ActionHandler;
import com.calrarix.gb.bean.DataList;
import com.calrarix.gb.bean.Power;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.ui.TitleBar;
import com.calrarix.gb.util.Fn;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class PowerActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

    private TitleBar titleBar;
    /**
     * Page number for getPowerList; it starts at 1 and goes back to 1 on refresh.
     */
    private int page = 1;
    /**
     * Set when a next-page request returns no items; while it is true, onLastItemVisible does
     * nothing.
     */
    private boolean nomore = false;
    private PullToRefreshListView listView;
    private List<Power> powers;
    private PowerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power);

        titleBar = findViewById(R.id.titleBar);
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        listView.setOnLastItemVisibleListener(this);
        // Image loading is paused during flings (third argument true) but not during ordinary
        // scrolling.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        loadData(null);
    }

    /**
     * 加载列表
     */
    private void loadData(Callback successCallback) {
        loadPage(args -> {
            //noinspection unchecked
            powers = (List<Power>) args[0];
            bindList();
            listView.onRefreshComplete();
            if (successCallback != null) {
                successCallback.call();
            }
        });
    }

    /**
     * 加载下一页
     */
    private void loadNextPage() {
        // Advanced before the request, so from page 1 this fetches page 2.
        page++;
        loadPage(args -> {
            // Drops results that arrive before the first list has been bound, because there is no
            // list to append to yet.
            if (adapter == null) {
                return;
            }
            //noinspection unchecked
            List<Power> newdata = (List<Power>) args[0];
            if (newdata.size() > 0) {
                // Appends into the list the adapter already holds, so notifying is enough and the
                // adapter is not rebuilt.
                powers.addAll(newdata);
                adapter.notifyDataSetChanged();
            } else {
                nomore = true;
            }
        });
    }

    /**
     * 获取列表
     */
    private void loadPage(Callback callback) {
        gbs.getPowerList(page).enqueue(new GBCallback<DataList<Power>>() {
            @Override
            public void response(DataList<Power> result) {
                // The server wraps the items in a DataList, and only its list is passed on as
                // args[0].
                callback.call(result.getList());
            }
        });
    }

    /**
     * 绑定列表
     */
    private void bindList() {
        adapter = new PowerAdapter(this, R.layout.list_item_power, powers);
        adapter.setActionHandler(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        page = 1;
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

    /**
     * 列表点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Both a row tap and the "open" action pass only the id, so the details always come from a
        // new getPowerInfo request rather than from the list item.
        showPower(((Power) adapterView.getAdapter().getItem(i)).getId());
    }

    /**
     * 按钮点击事件-打开
     */
    @ActionHandler("open")
    public void onOpen(Power power) {
        showPower(power.getId());
    }

    /**
     * 提示算力详情
     */
    private void showPower(int powerId) {
        gbs.getPowerInfo(powerId).enqueue(new GBCallback<Power>() {
            @Override
            public void response(Power power) {
                String info = "算力值：" + power.getPower()
                        + "\n状态：" + power.getStatusName()
                        + "\n来源：" + power.getTypeName();
                // Only types 6 and 7 add a game name line; every other type passes through the
                // switch with nothing added.
                switch (power.getType()) {
                    case 6:
                    case 7:
                        info += "\n游戏：" + power.getGamename();
                        break;
                }
                // The dates come last, after the optional game line, so the alert text reads
                // value, status, source, game (if any), then dates.
                info += "\n获得时间：" + Fn.formatDate(power.getCtime())
                        + "\n有效期至：" + Fn.formatDate(power.getEtime());
                ctrl.alert("算力资料", info);
            }
        });
    }
}
