/*
 * Builds the activity's options menu by hand and acts on it the way a user would. It takes an
 * empty Menu from a PopupMenu that is never shown, then runs the activity's create and prepare
 * panel callbacks on it. pick then looks up one item and sends it through the activity's selection
 * callback.
 */
package com.lorsalor.gallerycast;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.PopupMenu;

/**
 * Opens the activity's options menu as the framework does (the activity's and its fragments'
 * menus, then their prepare hooks) and picks an item from it.
 */
final class Menus {
    private Menus() {
    }

    static Menu open(Activity activity) {
        // The PopupMenu only supplies an empty Menu tied to the activity's context; its anchor is
        // the decor view, and show is never called.
        final Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Prepare runs after create, so items that the prepare hooks hide or disable show their
        // final state.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Picks the item, which must be shown and enabled; returns whether it was handled. */
    static boolean pick(Activity activity, int id) {
        // findItem gives null for an id not in the menu, so the next line then throws a
        // NullPointerException rather than failing the assertion.
        final MenuItem item = open(activity).findItem(id);
        assertTrue("shown and enabled", item.isVisible() && item.isEnabled());
        return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }
}
