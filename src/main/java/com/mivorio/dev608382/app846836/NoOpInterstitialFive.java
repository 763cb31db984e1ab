/*
 * Interstitial helper with no ad network: getAdNetwork gives AdNetwork.NONE, isSupported,
 * initializeInterstitial, isReady and showInterstitial return false, and destroy does nothing, so
 * no ad is loaded.
 */
package com.mivorio.dev608382.app846836;

import android.app.Activity;

public final class NoOpInterstitialFive extends InterstitialHelperBase {
    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdNetwork() {
        return AdNetwork.NONE;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final void destroy() {
    }

    @Override
    protected final boolean isReady() {
        return false;
    }
}
