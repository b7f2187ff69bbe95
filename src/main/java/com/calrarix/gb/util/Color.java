/*
 * Resolves color resources through the application context and formats them as six-digit lowercase
 * hex strings.
 */
package com.calrarix.gb.util;

import com.calrarix.gb.application.App;

public class Color {

    public static int get(int colorId){
        return App.getInstance().getApplicationContext().getResources().getColor(colorId);
    }

    public static String getString(int colorId){
        // The mask drops the alpha byte. For example, 0xFF3366CC gives "#3366cc".
        int color = get(colorId) & 0x00FFFFFF;
        return String.format("#%06x", color);
    }
}
