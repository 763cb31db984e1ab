package com.mivorio.dev608382.app846836;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens: sets the screen's layout and its toolbar (the theme's action bar),
 * and hands the toolbar's colour to the screen once the screen has built its views.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parent screens (getParentClassNamesArray) is in this app,
     * which decides the toolbar's Up arrow. The app has one navigation template, "material".
     */
    public static class ParentChecker {
        public boolean isReachable(final Activity activity, final String template) {
            for (final String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                if (new Intent().setClassName(activity, className)
                        .resolveActivity(activity.getPackageManager()) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets the screen's own layout. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the screen's views exist, with the toolbar's background colour and a foreground
     * colour; -1 stands for a colour that is not given.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            final TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
            final int toolbarColor = colors.getColor(0, -1);
            colors.recycle();
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
    }

    /** The screens inflate their own menu first; true shows the menu. */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
            final boolean inflateBaseMenu) {
        return true;
    }
}
