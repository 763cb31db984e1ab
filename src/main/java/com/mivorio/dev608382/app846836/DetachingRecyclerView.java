/*
 * A RecyclerView that, once taken out of its window, drops its adapter and hands its current views
 * to the recycler, so the adapter and the views it bound are no longer held by this view.
 */
package com.mivorio.dev608382.app846836;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The superclass detach runs first, while the old adapter is still set.
		super.onDetachedFromWindow();

		// Release the adapter and recycle the existing views when leaving the window
		swapAdapter(null, true);
	}
}
