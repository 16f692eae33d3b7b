/*
 * Gives station screens a shared lifecycle. onCreate calls the subclass's setContentView, installs
 * the toolbar when it is enabled, and turns on Up only when the first listed parent class loads.
 * It also schedules onDelayedAdLoad one second later on a handler that onDestroy clears.
 * onPostCreate reads the theme's colorPrimary and hands it to onToolbarSwatchReady. Pressing Up
 * reopens that same parent class and finishes this screen, so parentClass is the one rule that
 * both Up's visibility and its target share.
 */
package com.galravik.usaclassicrockradio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every station screen: it sets the station's content view, its toolbar and title, Up
 * navigation to the parent screen, and a delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Bound to the looper of the thread that constructs the activity. The same runnable instance
     * is posted and later removed, which is what lets onDestroy cancel it.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Up is offered when the first of the activity's parent classes exists.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * styleName plays no part; reachability depends only on whether parentClass finds a class.
         */
        public boolean isReachable(AndromoActivity activity, String styleName) {
            return parentClass(activity) != null;
        }
    }

    /**
     * Only the first name counts. A null or empty array, or a name that matches no class, gives
     * null, which hides Up and sends the home item on to the default handling.
     */
    private static Class<?> parentClass(AndromoActivity activity) {
        String[] parents = activity.getParentClassNamesArray();
        if (parents != null && parents.length > 0) {
            try {
                return Class.forName(parents[0]);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the activity's layout; called first thing in onCreate.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * The toolbar's colour (-1 for none) and its text colour (-1 for the theme's), once known.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before findViewById, because the toolbar lives in the layout this sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Without this call, getSupportActionBar below returns the theme's own action bar,
                // or null when the theme has none.
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The ad hook runs after one second; if the activity is destroyed first, onDestroy removes
        // it so it never runs.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The toolbar's colour is the theme's primary colour, known once the subclass has built its
     * views.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        // -1 is passed on when the theme defines no colorPrimary; the text colour is always -1,
        // meaning the theme's.
        int swatch = a.getColor(0, -1);
        // A TypedArray must be recycled once read, before the subclass callback runs.
        a.recycle();
        onToolbarSwatchReady(swatch, -1);
    }

    protected void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        } else {
            // With no action bar, the window title takes the text instead.
            setTitle(stringResId);
        }
    }

    /**
     * Finishes the subclass's options menu; the menu shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentClass(this);
            // A class that loads but is not an Activity cannot be started, so Up then falls
            // through to the superclass handling.
            if (parent != null && Activity.class.isAssignableFrom(parent)) {
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance in the task and
                // drops the screens above it, rather than stacking a new copy; finish then removes
                // this screen.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Removing the callback before super keeps onDelayedAdLoad from firing after destruction.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
