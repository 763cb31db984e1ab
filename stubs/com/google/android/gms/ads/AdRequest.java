/*
 * Stand-in for Google Mobile Ads' AdRequest (play-services-ads), which no registry here serves:
 * only the members AdMobInterstitial calls. It keeps what the request asks for; no ad service reads it.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    final List<String> testDevices;
    final Bundle networkExtras;

    private AdRequest(Builder builder) {
        this.testDevices = builder.testDevices;
        this.networkExtras = builder.networkExtras;
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<String>();
        private final Bundle networkExtras = new Bundle();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.putBundle(adapterClass.getName(), extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
