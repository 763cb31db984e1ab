package com.mivorio.dev608382.app846836;

/** Formats a time in milliseconds as m:ss, the way the screens show track times. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(final int milliseconds) {
        final int seconds = milliseconds / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
