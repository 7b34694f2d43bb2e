/*
 * Reads the context's current resources on each call, so after rotation widthPixels changes while
 * the smallest width stays the same.
 */
package com.wellator.hamod8;

import android.content.Context;

public class DisplayUtils {

    /**
     * A tablet is a screen whose smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
