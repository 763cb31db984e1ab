/*
 * Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads, the legacy API), which no
 * registry here serves; the ad service is not rebuilt. Only the members AdMobInterstitial calls.
 * A load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread, unless a test has set
 * fillLoadsForTest, when it ends in onAdLoaded. show() opens a loaded ad (onAdOpened), and
 * closeForTest() stands for the user closing it (onAdClosed).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    /** Set only by a test's own call. */
    public static boolean fillLoadsForTest;

    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;
    private boolean showing;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fillLoadsForTest) {
                    loaded = true;
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        if (loaded) {
            loaded = false;
            showing = true;
            adListener.onAdOpened();
        }
    }

    public void closeForTest() {
        if (showing) {
            showing = false;
            adListener.onAdClosed();
        }
    }
}
