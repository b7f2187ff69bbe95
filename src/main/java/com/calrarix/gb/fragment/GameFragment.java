/*
 * Hosts the game section as a title bar over a tab strip and a four-page pager of game screens.
 * The title bar's back button opens the QR scanner and its action button opens search. Each page
 * change clears the new-games badge when needed and is announced on the event bus as
 * gameTabChanged. The changeGameTab and hasNewGame events let other screens move the pager and
 * raise that badge.
 */
package com.calrarix.gb.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStripX;
import com.calrarix.gb.R;
import com.calrarix.gb.activity.SearchGameActivity;
import com.calrarix.gb.adapter.FragmentPagerAdapter;
import com.calrarix.gb.annotation.EventHandler;
import com.calrarix.gb.constant.GameTab;
import com.calrarix.gb.ui.TitleBar;
import com.zbar.lib.QrScanActivity;

import java.util.ArrayList;
import java.util.List;

public class GameFragment extends BaseFragment implements TitleBar.OnBackClickListener, ViewPager.OnPageChangeListener, TitleBar.OnActionClickListener {
    private TitleBar titleBar;
    private ViewPager viewPager;
    private PagerSlidingTabStripX tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_game, container, false);
        titleBar = rootView.findViewById(R.id.titleBar);
        tabs = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewPager);


        // The back slot doubles as the scan button, so it is shown only when gbm.isShowScan()
        // returns true.
        titleBar.setBackVisible( gbm.isShowScan() );

        titleBar.setOnBackClickListener(this);
        titleBar.setOnActionClickListener(this);


        // The child fragment manager is used because the pages are nested inside this fragment.
        viewPager.setAdapter(new GamePagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(GameTab.HOME);

        tabs.setBadgeEnable(true); // 启用“未读”功能
        tabs.setViewPager(viewPager);

        return rootView;
    }


    @Override
    public void onBackClick() {
        // 跳转扫描页
        startActivity(new Intent(getActivity(), QrScanActivity.class));
    }

    @Override
    public void onActionClick(View v) {
        // 跳转搜索页
        startActivity(new Intent(getActivity(), SearchGameActivity.class));
    }

    /**
     * The index is in the same space as the GameTab constants the pager is driven with.
     */
    public int getCurrentTab() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only the New tab carries a badge; viewing it clears the badge, and hasNewGame sets it
        // again.
        if( position == GameTab.NEW ){
            tabs.clearBadge(position);
        }

        evm.emit("gameTabChanged", position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // 改变当前tab页
    @EventHandler("changeGameTab")
    public void onChangeFragment(int position) {
        // GameHomeFragment emits this with GameTab.NEW when its hot-games header is tapped.
        viewPager.setCurrentItem(position);
    }

    @EventHandler("hasNewGame")
    public void onHasNewGame(){
        tabs.showBadge(GameTab.NEW);
    }

    class GamePagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles pair with fragments by index, so both lists must keep the same order and length.
         */
        String[] titles = new String[]{"推荐", "新上架", "礼包", "资讯"};
        List<Fragment> fragments = new ArrayList<>();

        public GamePagerAdapter(FragmentManager fm) {
            super(fm);

            // The pages are created once with the adapter, so getItem returns the same instance
            // for a position each time.
            fragments.add(new GameHomeFragment());
            fragments.add(new GameListFragment());
            fragments.add(new GameGiftFragment());
            fragments.add(new GameInfoFragment());
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }





}
