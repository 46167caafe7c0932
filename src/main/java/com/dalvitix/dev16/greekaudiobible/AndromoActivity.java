package com.dalvitix.dev16.greekaudiobible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * The base of every screen: lays out the screen's content with its toolbar and title, gives the
 * player controls the toolbar's colours, and offers the navigation list of all screens
 * (R.array.activity_000_classes) in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The options menu group of the navigation list; an item's id is Menu.FIRST + its index. */
    private static final int NAVIGATION_GROUP = 1000;

    /**
     * Shared by the screens of one kind.
     */
    public static class ActivityHelper {

        /**
         * @param theme the screen's own colour theme
         * @return true when the screen has no colour theme of its own ("none") and the app theme
         *         names a toolbar theme, whose colours the player controls then take
         */
        public boolean isEnabled(Activity activity, String theme) {
            return "none".equals(theme)
                && ThemeUtils.getAttributeResourceId(activity, R.attr.toolbar_theme) != 0;
        }
    }

    /** @return whether the player controls take the toolbar theme's colours (see ActivityHelper) */
    protected abstract boolean isActivityEnabled();

    /** @return the class names of all screens, in the navigation list's order */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    /** Sets the screen's content view; it holds the toolbar (R.id.toolbar). */
    protected abstract void setContentLayout();

    /**
     * Colours the screen's controls.
     *
     * @param backgroundColor the background for the controls, or -1 to leave it
     * @param primaryColor the colour of the controls and their text, or -1 for the toolbar theme's
     */
    protected abstract void applyColors(int backgroundColor, int primaryColor);

    /** @return the screen's kind, the category of its analytics events */
    protected String getActivityType() {
        return getClass().getSimpleName();
    }

    /** Loads new ads when the layout changes; the screens load their ad layout over this. */
    public void refreshAds() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        setTitle(getActivityTitle());

        Analytics.logEvent(getActivityType(), "View", getClass().getSimpleName());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen's controls exist only once its own onCreate has run.
        if (isActivityEnabled()) {
            Context toolbarContext = ThemeUtils.getThemedContext(this,
                ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme));

            applyColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), ThemeUtils.getTextColor(toolbarContext));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        refreshAds();
    }

    protected void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Adds the menu items every screen has, the navigation list of the screens, to a screen's
     * options menu.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        SubMenu navigation = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, R.string.navigation_title);

        for (int i = 0; i < classes.length; i++) {
            navigation.add(NAVIGATION_GROUP, Menu.FIRST + i, i, getScreenTitle(classes[i]));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            startActivity(new Intent().setClassName(this, getActivityClasses()[item.getItemId() - Menu.FIRST]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return the screen's title, R.string.NAME_activity_title for a screen class NAME, or NAME
     *         when there is none
     */
    private String getScreenTitle(String className) {
        String name = className.substring(className.lastIndexOf('.') + 1);
        int titleId = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());

        return titleId != 0 ? getString(titleId) : name;
    }
}
