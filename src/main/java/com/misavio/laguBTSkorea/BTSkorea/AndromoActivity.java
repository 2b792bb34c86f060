/*
 * Gives every screen the same startup order and shared navigation. onCreate first calls the
 * subclass's setContentView() hook, then uses the layout's R.id.toolbar as the action bar, and
 * turns on the up arrow when isParentReachable() says so. Pressing up starts the first class named
 * by getParentClassNamesArray() with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen. Subclasses
 * override the protected hooks to change the toolbar, the parent and the analytics values. By
 * default the toolbar is on and the parent is unreachable.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, sets up its
 * toolbar and leads "up" to the parent screen that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Tells whether a screen's parent can be reached from it. */
    public static class ThemeChecker {
        /** True when the screen names a parent other than itself and the theme shows an up button. */
        public boolean isReachable(Activity activity, String theme) {
            // Only the "material" theme counts, and only screens built on this base class can name
            // a parent, so every other case is unreachable.
            if (!"material".equals(theme) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // A null or empty array gives false. So does a first entry equal to the screen's own
            // class name, which would lead back to the same screen.
            return parents != null && parents.length > 0 && !parents[0].equals(activity.getClass().getName());
        }
    }

    /** Lays out the screen, usually with setContentView(int). */
    protected abstract void setContentView();

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the screens this one returns to; the first is its parent. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Called with a toolbar background colour and a colour readable on it; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find the toolbar, so the hook runs
        // right after super.onCreate.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no R.id.toolbar, or the subclass turns the toolbar off, the screen
        // keeps whatever action bar the theme supplies, which may be null.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar bar = getSupportActionBar();
        // The up arrow is shown only when there is an action bar and the subclass declares its
        // parent reachable.
        if (bar != null && isParentReachable()) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Adds the options every screen shares to a menu the screen has filled. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidePreferences) {
        if (!hidePreferences) {
            menu.add(Menu.NONE, R.id.options_menu_preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        // The preferences item is added before the base call, so whether the menu is shown still
        // depends on the base call's result.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when the parent is reachable. Otherwise the home item falls
        // through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP reuses the parent if it is already on the back stack and drops the screens
            // above it. finish() then removes this screen even when the parent was not on the
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        if (item.getItemId() == R.id.options_menu_preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
