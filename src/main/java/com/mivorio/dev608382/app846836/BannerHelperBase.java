package com.mivorio.dev608382.app846836;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** A banner ad of one ad network, shown in a container of a screen. */
public abstract class BannerHelperBase {
    protected abstract int getAdNetwork();

    protected abstract boolean isSupported();

    protected abstract boolean initializeBanner(Activity activity, View view);

    public abstract boolean showBanner(Activity activity, ViewGroup container, int position);
}
