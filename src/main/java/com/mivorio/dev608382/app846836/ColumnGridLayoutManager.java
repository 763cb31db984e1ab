package com.mivorio.dev608382.app846836;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid that, once attached, raises the column count so each column stays close to the width it
 * would have across the full screen at the base span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached view alive. Cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * No initializer: if the super constructor calls setSpanCount, an initializer would overwrite
     * the value stored then.
     */
    protected int spanCount;

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // One-shot: removes itself on the first layout pass, then applies the count. If the
            // width is still 0, the computation registers another listener. The computed count is
            // applied past setSpanCount below, so the base count stays as the caller set it.
            RecyclerView view = this.recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * defaultSpanCount must be at least 1, or the division below throws. Only counts from
     * defaultSpanCount to defaultSpanCount + 8 are tried, so the result is never below the base.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return defaultSpanCount;

        // Not laid out yet: recompute once the layout pass has a width
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (!DisplayUtils.useAdaptiveColumns(context)) {
            return defaultSpanCount;
        } else {
            int width = recyclerView.getWidth();
            int screenWidth = DisplayUtils.getScreenWidth(context);
            int bestSpanCount = defaultSpanCount;
            int lastSpanDiff = Integer.MAX_VALUE;
            int testSpanCount = defaultSpanCount;
            int desiredColumnWidth = screenWidth / defaultSpanCount;
            int bestSpanDiff = Integer.MAX_VALUE;

            // Pick the span count whose column width is closest to the desired one
            for (int i = 0; i < 9; i++) {
                // Column width shrinks as the count grows, so once the difference rises, later
                // counts are worse. With screen 1080 and base 2, the desired width is 540. At
                // width 1600: 2 gives 800 (off 260), 3 gives 533 (off 7), 4 gives 400 (off 140),
                // so 3 is returned.
                int spanDiff = Math.abs(width / testSpanCount - desiredColumnWidth);

                if (spanDiff < bestSpanDiff) {
                    bestSpanCount = testSpanCount;
                    bestSpanDiff = spanDiff;
                    testSpanCount++;
                } else {
                    if (spanDiff > lastSpanDiff)
                        return bestSpanCount;

                    testSpanCount++;
                }

                lastSpanDiff = spanDiff;
            }

            return bestSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // The base count is recomputed on each attach; the raised count is not kept as the base.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Keeps the field in step so a later attach starts from the count that the caller set.
        spanCount = count;
    }
}
