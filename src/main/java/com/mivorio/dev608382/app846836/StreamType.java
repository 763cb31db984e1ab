package com.mivorio.dev608382.app846836;

/**
 * How the screens take their audio. STREAM is the only kind the app has.
 */
public enum StreamType {
    STREAM
}
