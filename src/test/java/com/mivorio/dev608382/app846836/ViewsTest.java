/*
 * Robolectric tests for the app's custom views and helpers. AspectRatioImageView is measured
 * against an ancestor cap, and ColumnGridLayoutManager's column count is checked in landscape and
 * again after the RecyclerView is re-attached. DetachingRecyclerView must drop its adapter when
 * removed, AnimationStarter must start an animation only on a view that is not GONE, and Glide
 * must pick up the decode format set in the manifest. Each test builds its own activity or views
 * and asserts on the results.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void aspectRatioImageViewFitsItsDrawableInsideTheAncestorCap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches the parentId attribute, so the view finds this FrameLayout as the
        // ancestor that caps its size.
        ancestor.setId(android.R.id.widget_frame);
        // With widthRatio and heightRatio of 0.5, these 600-pixel sides give the 300 cap.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 600));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "fromWidth|fromHeight")
                .addAttribute(R.attr.parentId, "@android:id/widget_frame")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        // A 2:1 drawable at a width of 300 needs a height of 150, which fits under the 300 cap.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        ancestor.addView(view);

        // the spec allows 1000x1000, the ancestor caps it at 300x300, the drawable's ratio gives 300x150
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        view.measure(spec, spec);

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-land-mdpi")
    public void columnGridLayoutManagerKeepsTheUprightColumnWidthInLandscape() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        // The qualifiers give 1600dp by 1080dp at mdpi, where one dp is one pixel, so the recycler
        // is 1600 pixels wide. The 2 is the column count for the upright width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler);
        // Attach and layout run through posted messages, so the looper is drained before the width
        // and span count are read.
        ShadowLooper.idleMainLooper();

        // upright width 1080 at 2 columns is 540 a column; 1600 / 3 = 533 is the closest
        assertEquals(1600, recycler.getWidth());
        assertEquals(3, manager.getSpanCount());

        // detached and attached again, as on a return from the back stack: 3 stays the count
        activity.setContentView(new View(activity));
        // The same manager instance is attached again, so a recomputed count would show up here.
        activity.setContentView(recycler);
        ShadowLooper.idleMainLooper();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three items give the recycler something to lay out before it is removed.
                return 3;
            }
        });
        root.addView(recycler);
        ShadowLooper.idleMainLooper();

        // removeView detaches the view at once, so the adapter is already gone without idling the
        // looper.
        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }

    @Test
    public void animationStarterStartsOnAVisibleViewAndSkipsAGoneOne() {
        View visible = new View(RuntimeEnvironment.getApplication());
        View gone = new View(RuntimeEnvironment.getApplication());
        gone.setVisibility(View.GONE);
        // Both starters share one animation instance. assertSame then shows that the visible view
        // got exactly this animation.
        Animation animation = new AlphaAnimation(0f, 1f);

        // run() is called directly, so the check needs no looper or handler.
        new AnimationStarter(visible, animation).run();
        new AnimationStarter(gone, animation).run();

        assertSame(animation, visible.getAnimation());
        assertNull(gone.getAnimation());
    }

    @Test
    public void glideAppliesGlideConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide 3.7 keeps the decode format package-private; its default is PREFER_RGB_565
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The method is package-private, so reflection must make it accessible before invoking it.
        decodeFormat.setAccessible(true);
        // ARGB_8888 differs from the library default, so a match shows that the manifest
        // configuration was applied.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
