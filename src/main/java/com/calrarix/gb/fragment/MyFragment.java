/*
 * Shows the signed-in user's profile page: a pull-to-refresh scroll view with an avatar, an ID, a
 * masked phone number, balance tiles and a list of menu rows. Every refresh path goes through
 * init, which either loads from the server or resets the page to its logged-out placeholders.
 * Refresh paths include view creation, a pull, and the login, logout and verification events.
 * Loading is chained: the profile request runs first, and only its success starts the member
 * count, configurable rows and shop bulletin requests, each of which writes straight into the
 * views when it returns. Row clicks check login where needed and open a native activity or
 * GamePlayActivity with a web URL.
 */
package com.calrarix.gb.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.activity.CoinActivity;
import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.activity.InviteActivity;
import com.calrarix.gb.activity.LoginActivity;
import com.calrarix.gb.activity.PowerActivity;
import com.calrarix.gb.activity.SettingActivity;
import com.calrarix.gb.activity.VerifyActivity;
import com.calrarix.gb.annotation.EventHandler;
import com.calrarix.gb.bean.Data;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.ui.IconLabel;
import com.calrarix.gb.ui.InfoItem;
import com.calrarix.gb.util.Color;
import com.calrarix.gb.util.Fn;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for every row and as the pull-to-refresh listener, so onClick has
 * to dispatch on the view id.
 */
public class MyFragment extends BaseFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ScrollView>{

    private PullToRefreshScrollView ptrScrollView;
    private View layoutProfile;
    private ImageView imgHead;
    private TextView txtUid;
    private TextView txtName;

    private IconLabel itemCoin;
    private IconLabel itemPower;
    private IconLabel itemPoint;

    private IconLabel itemCode;
    private InfoItem itemShop;
    private InfoItem itemVerify;
    private InfoItem itemLink;
    private InfoItem itemPay;
    private InfoItem itemTrade;
    private InfoItem itemRule;
    private InfoItem itemFeedback;
    private InfoItem itemSetting;

    /**
     * Three server-configurable rows; items.get(i) and itemlines.get(i) pair a row with its
     * divider, and loadMyConfig shows or hides both together under the key "item" + i.
     */
    private List<InfoItem> items;
    private List<View> itemlines;

    /**
     * Holds the badge id from the latest shop config when it differs from the stored one; 0 means
     * there is nothing to save when the shop is opened.
     */
    private int shopBadgeId;

    /**
     * Created lazily and reused, so repeated refreshes replace the text of one view instead of
     * building a new view each time.
     */
    private TextView txtShop;
    private TextView txtVerify;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);

        ptrScrollView = view.findViewById(R.id.ptrScrollView);
        layoutProfile = view.findViewById(R.id.layoutProfile);
        imgHead = view.findViewById(R.id.imgHead);
        txtUid = view.findViewById(R.id.txtUid);
        txtName = view.findViewById(R.id.txtName);
        itemCoin = view.findViewById(R.id.itemCoin);
        itemPower = view.findViewById(R.id.itemPower);
        itemPoint = view.findViewById(R.id.itemPoint);
        itemCode = view.findViewById(R.id.itemCode);
        itemShop = view.findViewById(R.id.itemShop);
        itemVerify = view.findViewById(R.id.itemVerify);
        itemLink = view.findViewById(R.id.itemLink);
        itemPay = view.findViewById(R.id.itemPay);
        itemTrade = view.findViewById(R.id.itemTrade);
        itemRule = view.findViewById(R.id.itemRule);
        itemFeedback = view.findViewById(R.id.itemFeedback);
        itemSetting = view.findViewById(R.id.itemSetting);

        items = new ArrayList<InfoItem>();
        items.add(view.findViewById(R.id.item0));
        items.add(view.findViewById(R.id.item1));
        items.add(view.findViewById(R.id.item2));

        itemlines = new ArrayList<View>();
        itemlines.add(view.findViewById(R.id.itemline0));
        itemlines.add(view.findViewById(R.id.itemline1));
        itemlines.add(view.findViewById(R.id.itemline2));

        ptrScrollView.setOnRefreshListener(this);
        layoutProfile.setOnClickListener(this);
        itemCoin.setOnClickListener(this);
        itemPower.setOnClickListener(this);
        itemPoint.setOnClickListener(this);
        itemCode.setOnClickListener(this);
        itemShop.setOnClickListener(this);
        itemVerify.setOnClickListener(this);
        itemLink.setOnClickListener(this);
        itemPay.setOnClickListener(this);
        itemTrade.setOnClickListener(this);
        itemRule.setOnClickListener(this);
        itemFeedback.setOnClickListener(this);
        itemSetting.setOnClickListener(this);

        // Fills the views at once from the current login state; the listeners above are set first
        // so that a pull can start a reload.
        init();

        return view;
    }

    /**
     * Login state changed elsewhere, so init runs again to load or clear the page.
     */
    @EventHandler({"login", "logout"})
    public void onLoginLogout(){
        init();
    }

    @EventHandler("verifySuccess")
    public void onVerifySuccess(){
        init();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        init();
    }

    /**
     * Single entry point for every refresh; it picks between the network load and the logged-out
     * reset.
     */
    private void init(){
        if(gbm.isLogin()){
            loadData();
        }
        else{
            clearData();
        }
    }

    /**
     * The follow-up requests start only inside loadMy's success callback, so they run after the
     * profile has been merged into gbm.user. The pull indicator is stopped there too; on failure,
     * clearData stops it instead.
     */
    private void loadData(){
        loadMy(obj -> {
            refreshMemberCount();
            loadMyConfig();
            loadShopConfig();

            ptrScrollView.onRefreshComplete();
        });
    }

    private void loadMy(final Callback callback){
        gbs.getMy().enqueue(new GBCallback<User>() {
            @Override
            public void response(User user) {
                // The user is merged into gbm.user before the activity check, so the cached state
                // updates even when this page is gone.
                gbm.user.extend(user);
                // Once the screen is gone there is nothing to show the profile in.
                if(getActivity() == null) return;

                imm.showHead(imgHead, user.getHeadimgurl());
                txtUid.setText("ID: " + user.getUid());
                txtName.setText(Fn.getPhoneMosaic(user.getPhone()));

                itemCoin.setValue(user.getCoinText());
                itemPower.setValue(user.getPowerText());
                itemPoint.setValue(user.getPointText());
                itemCode.setValue(user.getCode());

                refreshVerifyText();

                // Clears the previous member count text; refreshMemberCount, started from the
                // callback below, puts the new text back.
                itemLink.setContent(null);

                // Lets onRefreshCoin and any other listeners pick up the coin value just merged
                // into gbm.user.
                evm.emit("refreshCoin");

                if(callback != null){
                    callback.call();
                }
            }

            @Override
            public void error(int code, String msg) {
                // Any failure of the profile request drops the cached user and shows the
                // logged-out page, which also ends the pull refresh.
                gbm.clearUser();
                clearData();
            }
        });
    }

    /**
     * Reads the coin text from the cached gbm.user, so it shows whatever the last merge stored;
     * when logged out, the tile keeps its current text.
     */
    @EventHandler("refreshCoin")
    public void onRefreshCoin(){
        if(gbm.isLogin()){
            itemCoin.setValue(gbm.user.getCoinText());
        }
    }

    /**
     * Does nothing when logged out. Otherwise it shows a verified label in the success colour or
     * an unverified label in the highlight colour, and badges the row only while unverified.
     */
    private void refreshVerifyText(){
        if(!gbm.isLogin()){
            return;
        }

        if(txtVerify == null){
            txtVerify = new TextView(getActivity());
        }

        if(gbm.user.isVerify()){
            txtVerify.setText("已认证");
            txtVerify.setTextColor(Color.get(R.color.success));
        }
        else{
            txtVerify.setText("未认证");
            txtVerify.setTextColor(Color.get(R.color.highlight));
        }

        itemVerify.setContent(txtVerify);
        itemVerify.setBadge(!gbm.user.isVerify());
    }

    private void refreshMemberCount(){
        gbs.refreshMemberCount().enqueue(new GBCallback<User>() {
            @Override
            public void response(User user) {
                gbm.user.extendMemberCount(user);
                if(getActivity() == null) return;

                // Shows the three counts joined by commas; for example, counts 3, 7 and 12 give
                // "3, 7, 12".
                TextView textView = new TextView(getActivity());
                textView.setText(
                        user.getMemberCount_1() + ", " + user.getMemberCount_2() + ", " + user.getMemberCount());

                itemLink.setContent(textView);
            }
        });
    }

    /**
     * Builds the three optional rows from the server map; a row is hidden with its divider unless
     * its entry exists and its visible field converts to 1. For example, {"item0": {"visible": 1,
     * "text": "A"}} shows row 0 with text A and hides rows 1 and 2.
     */
    private void loadMyConfig(){
        gbs.getMyConfig().enqueue(new GBCallback<Map>() {
            @Override
            public void response(Map myConfig) {
                if(getActivity() == null) return;
                for(int i=0; i<3; i++){
                    final InfoItem item = items.get(i);
                    final View line = itemlines.get(i);
                    final String itemName = "item" + i;

                    if(!myConfig.containsKey(itemName) ||
                            Fn.toInt(((Map)myConfig.get(itemName)).get("visible")) != 1){
                        item.setVisibility(View.GONE);
                        line.setVisibility(View.GONE);

                        continue;
                    }

                    final Map itemConfig = (Map) myConfig.get(itemName);

                    item.setIcon((String) itemConfig.get("icon"));
                    item.setText((String) itemConfig.get("text"));

                    if(itemConfig.containsKey("content")){
                        Map contentConfig = (Map) itemConfig.get("content");

                        TextView textView = new TextView(getActivity());
                        textView.setText((String) contentConfig.get("text"));
                        // A colour string that parseColor rejects is printed and skipped, leaving
                        // the default text colour.
                        if(contentConfig.containsKey("color")){
                            try{
                                int color = android.graphics.Color.parseColor((String) contentConfig.get("color"));
                                textView.setTextColor(color);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        item.setContent(textView);
                    }

                    // The enter arrow shows only when the enter field converts to 1.
                    item.setEnterVisible(Fn.toInt(itemConfig.get("enter")) == 1);
                    item.setOnClickListener(v -> {
                        if(!ctrl.loginCheck()){
                            return;
                        }

                        Intent intent = new Intent(getActivity(), GamePlayActivity.class);

                        /*
                        支持直接写gameid跳游戏
                         */
                        if(itemConfig.containsKey("gameid")){
                            intent.putExtra("gameid", (String) itemConfig.get("gameid"));
                        }
                        else if(itemConfig.containsKey("url")){
                            // A url is used only when no gameid is set; a value that Fn.isURL
                            // rejects is treated as a path and prefixed with the secure game base
                            // URL.
                            String url = (String) itemConfig.get("url");
                            if(!Fn.isURL(url)){
                                url = gbm.getGameUrlSsl() + url;
                            }
                            // Appends a random r parameter with the right separator: "/a?x=1" gets
                            // "&r=0.37…" while "/a" gets "?r=0.37…", so every launch carries a
                            // different URL. With neither gameid nor url set, the activity starts
                            // with no extras.
                            intent.putExtra("url", url + (url.contains("?") ? "&" : "?") + "r=" + Math.random());
                        }

                        startActivity(intent);
                    });

                    // Made visible again explicitly because an earlier response may have hidden
                    // this row.
                    item.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the shop bulletin text when it is non-empty and decides the shop badge from badge_id.
     */
    private void loadShopConfig(){
        gbs.getShopConfig().enqueue(new GBCallback<Data>() {
            @Override
            public void response(Data data) {
                if(getActivity() == null) return;
                String bulletinText = data.getString("bulletin_text");
                String bulletinColor = data.getString("bulletin_color");
                int badgeId = data.getInt("badge_id");

                // An empty bulletin leaves whatever content the shop row already had.
                if(!Fn.isEmpty(bulletinText)){
                    if(txtShop == null){
                        txtShop = new TextView(getActivity());
                    }

                    txtShop.setText(bulletinText);

                    if(!Fn.isEmpty(bulletinColor)){
                        try{
                            int color = android.graphics.Color.parseColor(bulletinColor);
                            txtShop.setTextColor(color);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    itemShop.setContent(txtShop);
                }

                // The badge shows only for a non-zero id that differs from the one saved when the
                // shop was last opened. With 5 saved and 6 from the server, the row is badged and
                // 6 is kept pending; once gotoShop saves 6, later loads of 6 show no badge.
                if(badgeId != 0){
                    if(ctrl.getSP().getInt("shop_badge_id", 0) != badgeId){
                        shopBadgeId = badgeId;
                        itemShop.setBadge(true);
                    }
                }
            }
        });
    }

    /**
     * Resets every view to logged-out placeholders and ends any pull refresh in progress, so it
     * also serves as the error path of loadMy.
     */
    private void clearData(){
        imm.showHead(imgHead, gbm.getDefaultHeadimgurl());
        txtUid.setText("");
        txtName.setText("注册 / 登录 〉");

        itemCoin.setValue("--");
        itemPower.setValue("--");
        itemPoint.setValue("--");
        itemCode.setValue("--");

        itemShop.setContent(null);
        itemShop.clearBadge();
        itemVerify.setContent(null);
        itemVerify.clearBadge();
        itemLink.setContent(null);

        ptrScrollView.onRefreshComplete();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Tapping the profile opens login only when logged out; a tap while logged in does
            // nothing.
            case R.id.layoutProfile:
                if(!gbm.isLogin()){
                    gotoLogin();
                }

                break;
            case R.id.itemCoin:
                if(ctrl.loginCheck()){
                    gotoCoin();
                }
                break;
            case R.id.itemPower:
                if(ctrl.loginCheck()){
                    gotoPower();
                }
                break;
            case R.id.itemCode:
                if(ctrl.loginCheck()){
                    gotoInvite();
                }
                break;
            case R.id.itemShop:
                if(ctrl.loginCheck()){
                    gotoShop();
                }
                break;
            case R.id.itemVerify:
                if(ctrl.loginCheck()){
                    gotoVerify();
                }
                break;
            case R.id.itemLink:
                if(ctrl.loginCheck()){
                    gotoLink();
                }
                break;
            // The pay, trade, rule, feedback and setting rows open without a login check.
            case R.id.itemPay:
                gotoPay();
                break;
            case R.id.itemTrade:
                gotoTrade();
                break;
            case R.id.itemRule:
                gotoRule();
                break;
            case R.id.itemFeedback:
                gotoSales();
                break;
            case R.id.itemSetting:
                gotoSetting();
                break;
        }
    }

    private void gotoLogin(){
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    private void gotoCoin(){
        startActivity(new Intent(getActivity(), CoinActivity.class));
    }

    private void gotoPower(){
        startActivity(new Intent(getActivity(), PowerActivity.class));
    }

    private void gotoLink(){
        gotoWeb(gbm.getGameUrlSsl() + "/gb/friend.html?r=" + Math.random());
    }

    private void gotoInvite(){
        startActivity(new Intent(getActivity(), InviteActivity.class));
    }

    /**
     * Hides the badge and saves the pending id before opening the page, so the same id will not
     * badge the row again.
     */
    private void gotoShop(){
        itemShop.setBadge(false);

        if(shopBadgeId != 0){
            SharedPreferences.Editor editor = ctrl.getSP().edit();
            editor.putInt("shop_badge_id", shopBadgeId);
            // commit writes synchronously, so the saved id is in place before the shop page opens.
            editor.commit();
        }

        gotoWeb(gbm.getGameUrlSsl() + "/gb/shop.html?r=" + Math.random());
    }

    private void gotoVerify(){
        startActivity(new Intent(getActivity(), VerifyActivity.class));
    }

    private void gotoPay(){
        gotoWeb(gbm.getGameUrlSsl() + "/gb/pay.html?r=" + Math.random());
    }

    private void gotoTrade(){
        gotoWeb(gbm.getGameUrlSsl() + "/gb/transfer.html?r=" + Math.random());
    }

    private void gotoSales(){
        gotoWeb(gbm.getGameUrlSsl() + "/gb/main.html?r=" + Math.random());
    }

    private void gotoRule(){
        gotoWeb(gbm.getGameUrlSsl() + "/gb/rule.html?r=" + Math.random());
    }

    /**
     * Every web destination opens in GamePlayActivity with its address passed as the url extra,
     * the same key the configurable rows use.
     */
    private void gotoWeb(String url){
        Intent intent = new Intent(getActivity(), GamePlayActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void gotoSetting(){
        startActivity(new Intent(getActivity(), SettingActivity.class));
    }
}
