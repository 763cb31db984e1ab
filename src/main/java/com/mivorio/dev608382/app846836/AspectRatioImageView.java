/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio: the height follows the width, the
 * width follows the height, or the drawable is fitted inside both. Before that, a scaled size of a
 * chosen ancestor view can cap the space offered. The constructor reads the attributes into final
 * fields, and onMeasure reshapes the specs it passes to ImageView.onMeasure.
 */
package com.mivorio.dev608382.app846836;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Both ratios are fractions of the ancestor's size and default to 1. When both stay 1, the
	 * ancestor is ignored even if parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;
	private final boolean measureFromWidth;
	private final boolean measureFromHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFlags holds flag bits: 1 derives the height from the width, 2 the width from the height
		measureFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
		measureFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
		// View.NO_ID means no ancestor cap, so the ancestor search below is skipped.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		if (parentId != View.NO_ID) {
			if ((widthRatio != 1f) || (heightRatio != 1f)) {
				ViewParent parent = getParent();
				// Walks up the parents until it finds the View with the matching id. The walk
				// stops at the first parent that is not a View.
				while (parent != null) {
					if (parent instanceof View) {
						View v = (View) parent;
						if (v.getId() == parentId) {
							double w;
							double h;
							ViewGroup.LayoutParams lp = v.getLayoutParams();
							if (lp != null) {
								// A positive layout width is a fixed pixel size; MATCH_PARENT and
								// WRAP_CONTENT are negative, so the measured width is used
								// instead. Example: measured 1000, ratio 0.5 and padding 20 give a
								// cap of 480. That cap replaces a target of 700 but not a target
								// of 300.
								if (lp.width > 0) {
									w = lp.width;
								} else {
									w = v.getMeasuredWidth();
								}
								w *= widthRatio;
								w -= horizontalPadding;
								if (lp.height > 0) {
									h = lp.height;
								} else {
									h = v.getMeasuredHeight();
								}
								h *= heightRatio;
								h -= verticalPadding;
								if ((w > 0) && (targetWidth > w)) {
									targetWidth = w;
								}
								if ((h > 0) && (targetHeight > h)) {
									targetHeight = h;
								}
							}
							break;
						}
						parent = parent.getParent();
					} else {
						parent = null;
					}
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Fits the drawable inside the target box. Example: a 200x100 drawable in a 400x300
			// target gives scales 2 and 3, so the smaller one yields 400x200. Adding 0.5 before
			// the int cast rounds to the nearest pixel.
			if (measureFromWidth && measureFromHeight) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall through to the
				// default measurement at the end.
				if ((w > 0) && (h > 0)) {
					double s1 = targetWidth / w;
					double s2 = targetHeight / h;
					s1 = Math.min(Math.abs(s1), Math.abs(s2));
					w *= s1;
					w += 0.5;
					h *= s1;
					h += 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) h + verticalPadding, MeasureSpec.EXACTLY));
					return;
				}
			} else if (measureFromWidth) {
				double w = drawable.getIntrinsicWidth();
				if (w > 0) {
					double h = drawable.getIntrinsicHeight();
					// Example: a 200x100 drawable at a width of 300 gets a height of 150. The
					// width spec passes on unchanged, so an ancestor cap shows only in the height.
					h *= targetWidth;
					h /= w;
					h += 0.5;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) h + verticalPadding, MeasureSpec.EXACTLY));
					return;
				}
			} else if (measureFromHeight) {
				double h = drawable.getIntrinsicHeight();
				if (h > 0) {
					double w = drawable.getIntrinsicWidth();
					w *= targetHeight;
					w /= h;
					w += 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + horizontalPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
