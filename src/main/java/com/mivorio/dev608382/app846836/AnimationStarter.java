/*
 * Runnable that starts a stored animation on a view when run; the view is held through a
 * WeakReference, so a queued starter does not keep it reachable.
 */
package com.mivorio.dev608382.app846836;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation animation;
    private final WeakReference<View> viewRef;

    @Override
    public final void run() {
        // get returns null once the view has been collected.
        View view = this.viewRef.get();
        Animation animation = this.animation;
        // Skips views already collected and views that are GONE.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }
}
