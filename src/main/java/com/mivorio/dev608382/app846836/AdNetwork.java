package com.mivorio.dev608382.app846836;

/** The ad networks an ad helper can be for. */
public final class AdNetwork {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdNetwork() {
    }
}
