package com.mivorio.dev608382.app846836;

import android.content.Context;

/** The app's name, for the share text when nothing is playing. */
public final class AppNameHelper {
    private AppNameHelper() {
    }

    /** The string resource of the app's label. */
    public static int getNameId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(final Context context, final int nameId) {
        return context.getString(nameId);
    }
}
