/*
 * Loads and shows one AdMob interstitial at a time through the InterstitialHelperBase hooks.
 * initializeInterstitial builds a fresh ad, attaches a listener and starts loading; isReady and
 * showInterstitial then act only on a loaded ad. Before showing, it asks AudioService to pause
 * playback and records audio state in static fields of InterstitialHelperBase. The listener's
 * close callback reads that state to request a resume, then clears it. A load failure or a close
 * drops the ad, so initializeInterstitial must run again before the next show.
 */
package com.mivorio.dev608382.app846836;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Null until initializeInterstitial runs, and reset to null on load failure, on close, and by
     * destroy and cleanup.
     */
    InterstitialAd interstitialAd;
    /**
     * Applied to each new InterstitialAd in initializeInterstitial.
     */
    private String adUnitId;

    /**
     * Builds a request that registers a fixed set of ten test devices. When ConsentHelper reports
     * no personalized consent, it attaches extras for AdMobAdapter with npa set to 1, the AdMob
     * flag for non-personalized ads.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        adRequestBuilder.addTestDevice("C3A07D917FB812C0D983BB0E8D5D9AF5");
        adRequestBuilder.addTestDevice("54ECB63777CA3A9837821C6F65597541");
        adRequestBuilder.addTestDevice("39AC1E0681DF6192A1296E1C7D59C841");
        adRequestBuilder.addTestDevice("EE6ADD045A3DB3B101625D6445959A80");
        adRequestBuilder.addTestDevice("62D023E4E59CB4BA182D1FE9D285D0E5");
        adRequestBuilder.addTestDevice("227AC149C3E11155016989EEA03C7765");
        adRequestBuilder.addTestDevice("40D0E80D3564CD8BAB1502DD480FCC84");
        adRequestBuilder.addTestDevice("E478379C828DDE4B9ED70FA2DF3EA108");
        adRequestBuilder.addTestDevice("C51A0605F37ACDBBE2B50644DF698F1B");
        if (!"".isEmpty()) {
            String[] adTestDeviceIds = "".split("\\s*,\\s*");
            ArrayList arrayList = new ArrayList(adTestDeviceIds.length);
            Collections.addAll(arrayList, adTestDeviceIds);
            for (int i = 0; i < arrayList.size(); i++) {
                adRequestBuilder.addTestDevice((String) arrayList.get(i));
            }
        }
        if (!ConsentHelper.hasPersonalizedConsent()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return adRequestBuilder.build();
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        // Stays false only when activity is null; otherwise it becomes true once loading has
        // started, or if the ad is already loaded.
        boolean requestSuccess = false;
        if (activity != null) {
            // Each call replaces any earlier ad with a new one, so a previously held ad is
            // discarded.
            this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
            this.interstitialAd.setAdUnitId(this.adUnitId);
            if (this.interstitialAd != null) {
                if (this.interstitialAd.isLoaded()) {
                    requestSuccess = true;
                } else {
                    AdRequest adRequest = buildAdRequest();
                    // The listener is attached before loadAd is called, so the load result reaches
                    // onAdFailedToLoad.
                    this.interstitialAd.setAdListener(new AdListener(
                    ) {
                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            // Dropping the ad makes isReady and showInterstitial return false
                            // until the next initializeInterstitial.
                            AdMobInterstitial.this.interstitialAd = null;
                            AdMobInterstitial.this.onInterstitialFailed();
                        }

                        @Override
                        public final void onAdClosed() {
                            // The ad is cleared first so isReady is already false when
                            // onInterstitialClosed runs.
                            AdMobInterstitial.this.interstitialAd = null;
                            // Resume audio that was paused while the interstitial was showing.
                            Context context = InterstitialHelperBase.audioContext;
                            // context is non-null here only when showInterstitial found
                            // AudioService, since it clears audioContext otherwise.
                            if (context != null && InterstitialHelperBase.audioServiceExists) {
                                InterstitialHelperBase.unregisterPauseReceiver();
                                // The paused item is sent back with PLAY_IF_PAUSED, then cleared
                                // so a later close does not resume it again.
                                if (InterstitialHelperBase.pausedAudioItem != null) {
                                    Intent intent = new Intent("com.mivorio.dev608382.app846836.audio.action.PLAY_IF_PAUSED",
                                            null, context, AudioService.class);
                                    intent.putExtra("com.mivorio.dev608382.app846836.extra.AUDIO_ITEM",
                                            InterstitialHelperBase.pausedAudioItem);
                                    context.startService(intent);
                                    InterstitialHelperBase.pausedAudioItem = null;
                                } else {
                                    // Nothing was recorded as paused, so only the listening flag
                                    // is reset.
                                    InterstitialHelperBase.listeningForPause = false;
                                }
                            }
                            // Cleared on every close, even when no resume was attempted.
                            InterstitialHelperBase.audioContext = null;
                            AdMobInterstitial.this.onInterstitialClosed();
                        }

                        @Override
                        public final void onAdOpened() {
                        }

                        @Override
                        public final void onAdLoaded() {
                        }
                    });
                    this.interstitialAd.loadAd(adRequest);
                    requestSuccess = true;
                }
            }
        }
        return requestSuccess;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        // Shows only a loaded ad; no audio state is touched when this returns false.
        if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
            return false;
        }
        InterstitialHelperBase.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
        InterstitialHelperBase.audioContext = activity;
        InterstitialHelperBase.registerPauseReceiver();
        InterstitialHelperBase.listeningForPause = true;
        // startService returns null when no service matches the intent, so audioServiceExists is
        // false when AudioService cannot be started.
        InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("com.mivorio.dev608382.app846836.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
        // Undoes the setup above so onAdClosed skips the resume step.
        if (!InterstitialHelperBase.audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            InterstitialHelperBase.audioContext = null;
            InterstitialHelperBase.listeningForPause = false;
            InterstitialHelperBase.unregisterPauseReceiver();
        }
        // The ad is shown whether or not audio could be paused.
        this.interstitialAd.show();
        return true;
    }

    @Override
    protected final int getAdNetwork() {
        return AdNetwork.ADMOB;
    }

    @Override
    protected final void destroy() {
        // destroy and cleanup both only drop the reference; neither calls into the ad.
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    @Override
    protected final boolean isSupported() {
        return true;
    }

    @Override
    protected final void cleanup() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    @Override
    protected final boolean isReady() {
        // True only for an ad that has finished loading and has not been cleared by a callback,
        // destroy or cleanup.
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    /**
     * adUnitId is the AdMob ad unit ID used for every request.
     */
    public AdMobInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
