/*
 * Defines the abstract base that the app's screens extend. Subclasses answer a set of abstract
 * hooks for layout, toolbar, parent screens, analytics labels and colours, and onCreate and the
 * menu and ad callbacks rely on those answers. NavigationHelper decides whether Up is offered by
 * trying to load each parent class name that a screen reports. Up therefore appears only when at
 * least one of those classes exists in the app.
 */
package com.SolsaLix.goodapp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate gives ConnectivityChecker the app's context, sets the
 * screen's content through its setContentView() hook, then sets up the action bar: shown when
 * the screen enables its toolbar, with Up only when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.setContext(this);
        setContentView();
        // Both branches below dereference actionBar, so every subclass must run under a theme that
        // provides a support action bar.
        final ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled()) {
            // isParentReachable usually goes through NavigationHelper.isReachable, so the Up arrow
            // is shown only when a listed parent class can be loaded.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        } else {
            actionBar.hide();
        }
    }

    /**
     * Only forwards to setTitle. Subclasses call it from their own onCreate, after this class has
     * set the content view and configured the action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by a screen once it has added its own items; there are no common items to add, and
     * true shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return true;
    }

    /** Called when an ad may load late; the screens load theirs again. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's content view; onCreate calls it before it returns. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The class names of the screens Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** A colour of -1 means none; a textColor of -1 means the toolbar theme's own. */
    protected abstract void onToolbarSwatchReady(int toolbarSwatch, int textColor);

    static class NavigationHelper {

        /**
         * Whether one of the activity's parent screens is in the app. The style name is the
         * screens' own; the answer does not depend on it.
         */
        boolean isReachable(AndromoActivity activity, String styleName) {
            // Names are tried in array order, and the first one that loads ends the search. An
            // empty array skips the loop and gives false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Class.forName also runs the class's static initialisation the first time it
                    // loads that class.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next one.
                }
            }
            return false;
        }
    }
}
