/*
 * Stand-in for Google Mobile Ads' AdListener (play-services-ads, the legacy interstitial API),
 * which no registry here serves: only the callbacks AdMobInterstitial overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
