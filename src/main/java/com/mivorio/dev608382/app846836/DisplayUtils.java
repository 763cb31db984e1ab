package com.mivorio.dev608382.app846836;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen-size helpers for the grid layouts.
 */
public final class DisplayUtils {
    /**
     * In landscape a grid is wider than the screen's upright width, so it adds columns to keep
     * their width; in portrait it keeps its base count.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width when held upright (its shorter side), in pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
