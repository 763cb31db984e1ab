package com.mivorio.dev608382.app846836;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
