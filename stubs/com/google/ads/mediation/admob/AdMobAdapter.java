/*
 * Stand-in for Google Mobile Ads' AdMobAdapter (play-services-ads), which no registry here
 * serves: AdMobInterstitial only names its class, as the key of its network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
