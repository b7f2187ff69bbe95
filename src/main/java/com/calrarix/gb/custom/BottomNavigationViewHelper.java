/*
 * Turns off the shifting animation of a BottomNavigationView by setting the private mShiftingMode
 * flag of its menu view through reflection, then switching off shifting on each item.
 */
package com.calrarix.gb.custom;

import android.annotation.SuppressLint;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;

import java.lang.reflect.Field;

/**
 * 去除底部导航的闪动效果
 */
public class BottomNavigationViewHelper {
    @SuppressLint("RestrictedApi")
    public static void disableShiftMode(BottomNavigationView view) {
        // The first child must be a BottomNavigationMenuView; this cast sits outside the try, so a
        // mismatch throws to the caller.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShiftingMode(false);
                // Re-applies each item's checked state after its shifting mode has been changed.
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (Exception e) {
            // A missing field or a failed access is only printed.
            e.printStackTrace();
        }
    }
}
