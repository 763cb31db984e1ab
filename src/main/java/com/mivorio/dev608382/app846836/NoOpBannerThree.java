/*
 * Banner helper that does nothing: getAdNetwork gives AdNetwork.NONE, isSupported is false, and
 * initializeBanner and showBanner return false without using their arguments.
 */
package com.mivorio.dev608382.app846836;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerThree extends BannerHelperBase {
    @Override
    protected final int getAdNetwork() {
        return AdNetwork.NONE;
    }

    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final boolean initializeBanner(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean showBanner(Activity activity, ViewGroup viewGroup, int position) {
        return false;
    }
}
