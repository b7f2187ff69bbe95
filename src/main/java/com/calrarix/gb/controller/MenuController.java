/*
 * Drives the main screen's bottom navigation. A selected item maps to a menu type: the visible
 * fragment is hidden, the title is set, and that type's fragment is shown, or created and added
 * with the type as its tag on first use. Fragments are cached by menu type in mFragments, and
 * mCurrent tracks the visible one. Construction needs a MainActivity context. It picks up
 * fragments the FragmentManager already holds by tag, so a recreated activity reuses them instead
 * of adding duplicates.
 */
package com.calrarix.gb.controller;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.view.MenuItem;

import com.calrarix.gb.R;
import com.calrarix.gb.activity.MainActivity;
import com.calrarix.gb.constant.MenuType;
import com.calrarix.gb.custom.BottomNavigationViewHelper;
import com.calrarix.gb.fragment.AppFragment;
import com.calrarix.gb.fragment.BaseFragment;
import com.calrarix.gb.fragment.GameFragment;
import com.calrarix.gb.fragment.HomeFragment;
import com.calrarix.gb.fragment.MyFragment;

import java.util.Hashtable;

public class MenuController extends BaseController implements BottomNavigationView.OnNavigationItemSelectedListener {

    private BottomNavigationView navigation;
    private FragmentManager fm;

    /**
     * Keyed by menu type. Filled by restoreFragments and by gotoFragment on first add.
     */
    private Hashtable<Integer, BaseFragment> mFragments = new Hashtable<Integer, BaseFragment>();
    private BaseFragment mCurrent = null;

    private MainActivity activity;

    public MenuController(Context context) {
        super(context);

        init();
    }

    private void init() {
        // The cast fails unless the controller is built with a MainActivity as its context.
        activity = (MainActivity) context;
        navigation = activity.findViewById(R.id.navigation);
        BottomNavigationViewHelper.disableShiftMode(navigation);
        navigation.setOnNavigationItemSelectedListener(this);
        fm = activity.getFragmentManager();

        // Runs before any item is selected, so the cache already holds the restored fragments.
        restoreFragments();
    }

    public void selectMenu(int idx) {
        // idx is the item's position in the menu, not its id.
        int id = navigation.getMenu().getItem(idx).getItemId();
        navigation.setSelectedItemId(id);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_game:
                gotoMenu(MenuType.GAME);
                return true;
            case R.id.navigation_app:
                gotoMenu(MenuType.APP);
                return true;
            case R.id.navigation_home:
                gotoMenu(MenuType.HOME);
                return true;
            case R.id.navigation_my:
                gotoMenu(MenuType.MY);
                return true;
        }
        // Unknown items return false, so the navigation view does not mark them selected.
        return false;
    }

    private void gotoMenu(int menu) {
        // 隐藏前一个
        if (mCurrent != null) {
            try {
                fm.beginTransaction().hide(mCurrent).commit();
            } catch (Exception e) { e.printStackTrace(); }
        }

        // menu indexes MenuType.names directly, so it must be a valid index there.
        String title = MenuType.names[menu];
        activity.setTitle(title);

        Class<?> fragCls = getClassByMenuType(menu);
        gotoFragment(menu, fragCls);
    }

    private Class<?> getClassByMenuType(int menu) {
        switch (menu) {
            case MenuType.GAME:
                return GameFragment.class;
            case MenuType.APP:
                return AppFragment.class;
            case MenuType.HOME:
                return HomeFragment.class;
            case MenuType.MY:
                return MyFragment.class;
            default:
                return null;
        }
    }

    private void gotoFragment(int menuType, Class<?> cls) {
        if (cls == null) {
            return;
        }

        // The fragment is tagged with the menu type as a string, which is what restoreFragments
        // looks up after recreation.
        BaseFragment frag = mFragments.get(menuType);

        if (frag == null) {
            try {
                frag = (BaseFragment) cls.newInstance();

                // 显示新Fragment
                fm.beginTransaction().add(R.id.fragmentContent, frag, String.valueOf(menuType)).commit();

                // 放入缓存HashTable，后续重复利用
                mFragments.put(menuType, frag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Only reused fragments get onActive. A newly created one is just added.
            fm.beginTransaction().show(frag).commit();

            frag.onActive();
        }

        // If creation failed, mCurrent becomes null and nothing is hidden on the next switch.
        mCurrent = frag;
    }

    /**
     * 防止被系统强杀掉后的重启
     */
    private void restoreFragments() {
        int[] menus = MenuType.menus;
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < menus.length; i++) {
            BaseFragment frag = (BaseFragment) fm.findFragmentByTag(String.valueOf(menus[i]));
            if (frag != null) {
                ft.hide(frag);

                mFragments.put(menus[i], frag);
            }
        }
        ft.commit();
    }

}
