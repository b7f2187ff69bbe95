/*
 * Checks what a fresh MainActivity launch shows with no stored token. The bottom navigation has
 * four items and the game pager has four titled pages. The title matches the first tab, and the
 * launch asks for a login.
 */
package com.calrarix.gb;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;

import com.calrarix.gb.activity.LoginActivity;
import com.calrarix.gb.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AppStartTest extends AppTestBase {

    @Test
    public void startShowsTabsAndAsksLoginWithoutToken() {
        MainActivity main = launchMain(new Intent()).get();
        // Lets work posted during setup run before the views are read.
        idle();

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals(4, navigation.getMenu().size());
        assertEquals("游戏", navigation.getMenu().getItem(0).getTitle());
        assertEquals("我", navigation.getMenu().getItem(3).getTitle());
        assertEquals("游戏", main.getTitle());

        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("推荐 新上架 礼包 资讯", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1)
                + " " + pager.getAdapter().getPageTitle(2) + " " + pager.getAdapter().getPageTitle(3));

        // No token was stored, so the first activity started from the launch is LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
