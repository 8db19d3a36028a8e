package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: sets the subclass's content, shows the action bar when the
 * subclass wants it and hands the theme's bar colours to the subclass once its content exists.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass's content is set before the action bar is looked up and configured.
        setContentView();

        ActionBar actionBar = getActionBar();
        // getActionBar returns null for a window without an action bar, and then neither show nor
        // hide runs.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // The Up button appears only when isParentReachable says there is a parent to go
                // to.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it colours exist. The bar colour is the
     * theme's colorPrimary and the foreground colour the text colour of its toolbar_theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This is 0 when the theme sets no toolbar_theme, and then -1 is passed as the foreground
        // colour.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeUtils.contrastColor(ThemeUtils.resolveTheme(this, toolbarTheme)) : -1);
    }

    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called by a subclass once it has inflated its own items. Returning true shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * This is final, so subclasses override onRetainCustomNonConfigurationInstance instead; by
     * default nothing is retained.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    static class ParentChecker {

        /**
         * True when the parent class list names an activity other than this one.
         */
        boolean isReachable(AndromoActivity activity, String theme) {
            String ownName = activity.getClass().getName();
            // The first entry naming another class returns true, so an empty list, or one naming
            // only this activity, gives false.
            for (String className : activity.getParentClassNamesArray()) {
                // Entries are relative to the package, so each is made a full class name before
                // the comparison.
                if (!ownName.equals(activity.getPackageName() + "." + className)) {
                    return true;
                }
            }
            return false;
        }
    }
}
