/*
 * Abstract base of the app's screens. onCreate calls the subclass's setContentView(), then finds
 * R.id.toolbar and shows Up only when isParentReachable() allows it. Pressing Up then just
 * finishes the screen. The nested ParentChecker decides reachability by loading the class names in
 * getParentClassNamesArray() from the app's package.
 */
package com.ixtelix.khadiii.androapp2020;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass sets its layout in setContentView(), the base then
 * makes the layout's toolbar the action bar and shows Up only when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the toolbar lookup, since findViewById searches the layout set
        // here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // When the layout has no toolbar, getSupportActionBar() below returns whatever the
            // theme supplies, possibly null.
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        // The action bar's title is also set directly whenever there is a bar.
        if (actionBar != null) actionBar.setTitle(resId);
    }

    /**
     * By default Up is hidden and the home item is not handled. Subclasses override this to enable
     * both.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Hook for subclasses. The default returns the caller's result unchanged.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        return result;
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, returning to whatever is below it on the back stack instead of
        // starting the parent.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ParentChecker {
        /** True when a listed class other than the activity's own is an activity of this app. */
        public boolean isReachable(AndromoActivity activity, String flavor) {
            String[] names = activity.getParentClassNamesArray();
            // A subclass may return null, which counts as "no parents".
            if (names == null) return false;
            for (String name : names) {
                try {
                    // Names are relative to the app's package: "Main" becomes "<package>.Main".
                    // Passing false loads the class without running its static initializers.
                    Class<?> parent = Class.forName(activity.getPackageName() + "." + name, false, activity.getClassLoader());
                    // The activity's own class is excluded, so a screen that lists itself does not
                    // count as a parent.
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) return true;
                } catch (ClassNotFoundException e) {
                    // Not a class of this app.
                }
            }
            return false;
        }
    }
}
