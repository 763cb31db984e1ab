/*
 * Banner helper with no network behind it: it reports AdNetwork.NONE and no support, and
 * initializeBanner and showBanner return false, so no banner ever appears.
 */
package com.mivorio.dev608382.app846836;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerTwo extends BannerHelperBase {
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
