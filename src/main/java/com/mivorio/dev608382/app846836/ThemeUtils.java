package com.mivorio.dev608382.app846836;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours of the app's theme and of the toolbar theme, for tinting the music controls. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, 0 when it is not set. */
    public static int getResourceIdFromAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getColorFromAttr(final Context context, final int attr) {
        final TypedArray colors = context.obtainStyledAttributes(new int[] {attr});
        final int color = colors.getColor(0, 0);
        colors.recycle();
        return color;
    }

    /** The window background colour of a theme (style) resource. */
    public static int getThemeBackgroundColor(final Context context, final int themeId) {
        final TypedArray colors = context.obtainStyledAttributes(themeId,
                new int[] {android.R.attr.colorBackground});
        final int color = colors.getColor(0, Color.BLACK);
        colors.recycle();
        return color;
    }

    /** Near-black on a light background, near-white (the controls' default) on a dark one. */
    public static int getForegroundColor(final int backgroundColor) {
        final int luminance = (299 * Color.red(backgroundColor) + 587 * Color.green(backgroundColor)
                + 114 * Color.blue(backgroundColor)) / 1000;
        return luminance > 128 ? 0xDE000000 : 0xDFFFFFFF;
    }

    /** The foreground colour halfway to the background: the tint of an inactive control. */
    public static int getSecondaryColor(final int backgroundColor, final int foregroundColor) {
        return Color.argb(Color.alpha(foregroundColor),
                (Color.red(foregroundColor) + Color.red(backgroundColor)) / 2,
                (Color.green(foregroundColor) + Color.green(backgroundColor)) / 2,
                (Color.blue(foregroundColor) + Color.blue(backgroundColor)) / 2);
    }
}
