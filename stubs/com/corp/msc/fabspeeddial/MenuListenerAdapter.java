package com.corp.msc.fabspeeddial;

import android.view.MenuItem;

import com.google.android.material.internal.NavigationMenu;

/**
 * Stands in for the fab-speed-dial library's SimpleMenuListenerAdapter (io.github.yavski:fab-speed-dial,
 * here an AndroidX fork under com.corp.msc.fabspeeddial), which no package registry serves.
 * Callbacks of a {@link FabSpeedDial}: subclasses fill the menu before it opens, handle a tap on
 * an item and hear when the menu closes.
 */
public class MenuListenerAdapter {

    /** Called with an empty menu each time the dial opens; return false to keep it closed. */
    public boolean onPrepareMenu(NavigationMenu navigationMenu) {
        return true;
    }

    /** Called when a mini FAB is tapped; the dial has already closed. */
    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    public void onMenuClosed() {
    }
}
