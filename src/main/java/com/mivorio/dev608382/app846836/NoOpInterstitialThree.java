/*
 * Interstitial helper with no network behind it: it reports AdNetwork.NONE, isSupported,
 * initializeInterstitial, isReady and showInterstitial all return false, and destroy has no state
 * to release.
 */
package com.mivorio.dev608382.app846836;

import android.app.Activity;

public final class NoOpInterstitialThree extends InterstitialHelperBase {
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
