/*
 * Shows one game gift, chosen by the id intent extra, together with its game's icon, name and
 * intro. A load fetches the gift detail, then the gift history, and only then ends the
 * pull-to-refresh; the detail response also starts a separate game info request. A
 * GameGiftController fills a view holder bound to this layout and reports action clicks back here,
 * where the matching service call is made and the whole page is reloaded. When the gift appears in
 * the history, its code is shown with a copy button. The play button opens the game screen.
 */
package com.calrarix.gb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Data;
import com.calrarix.gb.bean.Game;
import com.calrarix.gb.bean.GameGift;
import com.calrarix.gb.controller.GameGiftController;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.ui.TitleBar;
import com.calrarix.gb.util.Fn;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.List;

public class GameGiftShowActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ScrollView>, GameGiftController.OnGameGiftListener {
  private PullToRefreshScrollView pullRefreshScrollView;
  private TitleBar titleBar;
  
  private ImageView imgGameIcon;
  private TextView txtGameName, txtGameIntro;
  private Button btnPlay;
  
  private GameGiftController.ViewHolder holder;
  private GameGiftController giftCtrl;
  private TextView txtGiftIntro;
  
  private LinearLayout layoutHistory;
  private TextView txtCode;
  private Button btnCopy;
  
  private String gameid;
  /**
   * Gift id from the intent's id extra, or 0 when absent. It is used for every gift request and to
   * find the gift in the history.
   */
  private int mGiftId;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_game_gift_show);
    
    titleBar=findViewById(R.id.titleBar);
    
    pullRefreshScrollView=findViewById(R.id.pullRefreshScrollView);
    pullRefreshScrollView.setOnRefreshListener(this);
    
    imgGameIcon=findViewById(R.id.imgGameIcon);
    txtGameName=findViewById(R.id.txtGameName);
    txtGameIntro=findViewById(R.id.txtGameIntro);
    
    btnPlay=findViewById(R.id.btnPlay);
    btnPlay.setOnClickListener(this);
    
    layoutHistory=findViewById(R.id.layoutHistory);
    txtCode=findViewById(R.id.txtCode);
    btnCopy=findViewById(R.id.btnCopy);
    btnCopy.setOnClickListener(this);
    
    mGiftId=getIntent().getIntExtra("id", 0);
    
    // The controller is created before the holder because ViewHolder is an inner class that needs
    // a controller instance.
    giftCtrl=new GameGiftController(this);
    giftCtrl.setOnGameGiftActionClickListener(this);
    // The holder fields point at views in this activity's layout, so render writes straight into
    // them.
    holder=giftCtrl.new ViewHolder();
    holder.txtTitle=findViewById(R.id.txtGiftTitle);
    holder.progressBar=findViewById(R.id.progressBar);
    holder.txtStatus=findViewById(R.id.txtGiftStatus);
    holder.btnAction=findViewById(R.id.btnGiftAction);
    holder.txtAction=findViewById(R.id.txtGiftAction);
    holder.txtContent=findViewById(R.id.txtGiftContent);
    txtGiftIntro=findViewById(R.id.txtGiftIntro);
    
    loadGameGift();
  }
  
  private void loadGameGift() {
    // History is requested only after the detail response, so hiding the action button happens
    // after render has filled the holder.
    loadGameGiftDetail(args->{
      loadGameGiftHistory(args2->{
        pullRefreshScrollView.onRefreshComplete();
      });
    });
  }
  
  private void loadGameGiftDetail(final com.calrarix.gb.interfaces.Callback callback) {
    gbs.getGameGiftDetail(mGiftId).enqueue(new GBCallback<GameGift>() {
      @Override
      public void response(GameGift gift) {
        // gameid is first set here; loadGameInfo, called below, and playGame both read it.
        gameid=gift.getGameid();
        titleBar.setTitle(gift.getPackageName());
        // For example, a game URL base of B and a gameid of 12 give B/12/icon.png.
        String iconUrl=gbm.getGameUrl()+"/"+gameid+"/icon.png";
        imm.showIcon(imgGameIcon, iconUrl);
        txtGameName.setText(gift.getGamename());
        // Started without waiting, so the game intro may arrive before or after the refresh
        // completes.
        loadGameInfo();
        
        giftCtrl.render(holder, gift);
        // The intro text comes from the gift's package description, passed through the
        // controller's getIntro.
        txtGiftIntro.setText(giftCtrl.getIntro(gift.getPackageDesc().getIntro()));
        
        if (callback!=null) {
          callback.call();
        }
      }
    });
  }
  
  private void loadGameInfo() {
    gbs.getGameInfo(gameid).enqueue(new GBCallback<Game>() {
      @Override
      public void response(Game game) {
        txtGameIntro.setText(game.getGameComment());
      }
    });
  }
  
  private void loadGameGiftHistory(final com.calrarix.gb.interfaces.Callback callback) {
    gbs.getGameGiftHistory(mGiftId).enqueue(new GBCallback<List<GameGift>>() {
      @Override
      public void response(List<GameGift> list) {
        // if this gift was already taken, show its code instead of the action button
        for (int i=0; i<list.size(); i++) {
          GameGift gift=list.get(i);
          // Matches on id against mGiftId; the first match wins and the loop stops.
          if (gift.getId()==mGiftId) {
            holder.btnAction.setVisibility(View.INVISIBLE);
            // The code text goes through Fn.ifEmpty before display, and copyCode later reads this
            // same text.
            txtCode.setText(Fn.ifEmpty(gift.getContent()));
            layoutHistory.setVisibility(View.VISIBLE);
            break;
          }
        }
        // Runs whether or not a match was found, so the refresh ends once the history returns.
        if (callback!=null) {
          callback.call();
        }
      }
    });
  }

  @Override
  public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
    loadGameGift();
  }

  @Override
  public void onGameGiftActionClick(GameGift gift) {
    String type=gift.getType();
    int id=gift.getId();
    // Only the types ok and tao trigger a request; any other type does nothing.
    if ("ok".equals(type)) {
      gbs.gameGiftPick(id).enqueue(new GBCallback<Data>() {
        @Override
        public void response(Data data) {
          // Reloads the whole page so the gift state and history reflect the pick.
          loadGameGift();
        }
      });
    } else if ("tao".equals(type)) {
      gbs.gameGiftTao(id).enqueue(new GBCallback<Data>() {
        @Override
        public void response(Data data) {
          // Same full reload after the tao request.
          loadGameGift();
        }
      });
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnPlay:
        playGame();
        break;
      case R.id.btnCopy:
        copyCode();
        break;
    }
  }
  
  private void copyCode() {
    // Copies whatever the code view currently shows, then confirms with a tip that quotes it.
    String code=txtCode.getText().toString();
    ctrl.copy(code);
    ctrl.tip("已复制礼包码：\n"+code);
  }
  
  private void playGame() {
    Intent intent=new Intent(this, GamePlayActivity.class);
    // gameid stays null until the first detail response has arrived.
    intent.putExtra("gameid", gameid);
    startActivity(intent);
  }

}
