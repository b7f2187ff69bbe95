/*
 * Lists paged coin records fetched from the service. Pull-to-refresh reloads page one, and
 * reaching the last row loads the next page. page and nomore carry the paging state between these
 * paths, and coins holds the rows the adapter was built from. A row click or the adapter's open
 * action shows one record's details in an alert.
 */
package com.calrarix.gb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrarix.gb.R;
import com.calrarix.gb.adapter.CoinAdapter;
import com.calrarix.gb.annotation.ActionHandler;
import com.calrarix.gb.bean.Coin;
import com.calrarix.gb.bean.DataList;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.ui.TitleBar;
import com.calrarix.gb.util.Fn;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class CoinActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
  /**
   * 1-based page number sent to getCoinList; a refresh resets it to 1.
   */
  private int page=1;
  /**
   * Set when a next page comes back empty; it blocks further page loads until a refresh.
   */
  private boolean nomore=false;
  
  private TitleBar titleBar;
  private PullToRefreshListView listView;
  
  private CoinAdapter adapter;
  private List<Coin> coins;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_coin);
    
    titleBar=findViewById(R.id.titleBar);
    listView=findViewById(R.id.listView);
    
    listView.setOnItemClickListener(this);
    listView.setOnRefreshListener(this);
    listView.setOnLastItemVisibleListener(this);
    // Image loading pauses during flings but not during ordinary scrolling.
    listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
    
    loadData(null);
  }
  
  private void loadData(final com.calrarix.gb.interfaces.Callback callback) {
    loadPage(args->{
      // Each first-page load replaces the list and rebuilds the adapter.
      coins=(List<Coin>)args[0];
      // An empty first page leaves nothing to show, so an alert is raised, and closing it finishes
      // the activity.
      if (coins.size()==0) {
        ctrl.alert("最近暂无G币产出", arg->finish());
        return;
      }
      bindList();
      listView.onRefreshComplete();
      if (callback!=null) {
        callback.call();
      }
    });
  }
  
  private void loadNextPage() {
    // page is incremented before the request. For example, after page 2, an empty page 3 sets
    // nomore, and page stays 3 until a refresh sets it back to 1.
    page++;
    loadPage(args->{
      // The result is ignored if no adapter has been bound yet, for example when the first page
      // was empty.
      if (adapter==null) {
        return;
      }
      List<Coin> coins=(List<Coin>)args[0];
      if (coins.size()>0) {
        // Appends into the list handed to the adapter, then tells the adapter to redraw.
        this.coins.addAll(coins);
        adapter.notifyDataSetChanged();
      } else {
        nomore=true;
      }
    });
  }
  
  private void loadPage(final com.calrarix.gb.interfaces.Callback callback) {
    gbs.getCoinList(page).enqueue(new GBCallback<DataList<Coin>>() {
      @Override
      public void response(DataList<Coin> data) {
        // Only the list part of the response reaches the callback, as its first argument.
        callback.call(data.getList());
      }
    });
  }
  
  private void bindList() {
    adapter=new CoinAdapter(this, R.layout.list_item_coin, coins);
    adapter.setActionHandler(this);
    listView.setAdapter(adapter);
  }

  @Override
  public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    page=1;
    nomore=false;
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
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    Coin coin=(Coin)adapterView.getAdapter().getItem(position);
    showCoin(coin);
  }

  /**
   * The adapter's action named open is wired here through setActionHandler in bindList and does
   * the same as a row click.
   */
  @ActionHandler("open")
  public void onOpen(Coin coin) {
    showCoin(coin);
  }
  
  private void showCoin(Coin coin) {
    // One line per field: coin value, type name, then ctime and atime formatted as dates.
    String content="G币值："+coin.getCoin()+"\n获得方式："+coin.getTypeName()+"\n产出时间："+Fn.formatDate(coin.getCtime())+"\n收取时间："+Fn.formatDate(coin.getAtime());
    ctrl.alert("G币资料", content);
  }
  
}
