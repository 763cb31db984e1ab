package com.mivorio.dev608382.app846836;

import android.app.Activity;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Creates and drives the ads of the app's network, AdMob: an interstitial that is loaded while a
 * screen is open and shown when the screen comes back. AdMob has no banner helper here, so the
 * screens' content ad containers stay empty.
 */
public final class AdHelper {
    /** The AdMob ad unit; the build leaves its template token in place. */
    static final String INTERSTITIAL_AD_UNIT_ID = "${mivorio.ads.interstitial.mivorio.admob.pool.id}";

    static InterstitialHelperBase interstitial;
    private static WeakReference<Activity> screen = new WeakReference<Activity>(null);

    private AdHelper() {
    }

    /** Loads an interstitial for the screen; container (which may be null) gets no banner. */
    public static void loadContentAd(final Activity activity, final ViewGroup container) {
        screen = new WeakReference<Activity>(activity);
        if (interstitial == null || !interstitial.isReady()) {
            interstitial = new AdMobInterstitial(INTERSTITIAL_AD_UNIT_ID);
            interstitial.initializeInterstitial(activity);
        }
    }

    /** A screen comes back: a loaded interstitial is shown, else another is loaded. */
    public static void onActivityRestart() {
        final Activity activity = screen.get();
        if (interstitial != null && activity != null
                && !interstitial.showInterstitial(activity)) {
            interstitial.initializeInterstitial(activity);
        }
    }
}
