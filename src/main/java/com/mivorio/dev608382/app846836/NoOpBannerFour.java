/*
 * Banner helper with no ad network: it reports AdNetwork.NONE and no support, and both
 * initializeBanner and showBanner return false, so no banner is loaded or shown.
 */
package com.mivorio.dev608382.app846836;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerFour extends BannerHelperBase {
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
