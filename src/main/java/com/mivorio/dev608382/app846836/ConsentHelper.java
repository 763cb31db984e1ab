package com.mivorio.dev608382.app846836;

/** The user's consent to personalized ads. The app asks for none, so it is never given. */
public final class ConsentHelper {
    private ConsentHelper() {
    }

    public static boolean hasPersonalizedConsent() {
        return false;
    }
}
