// Stands in for the repackaged fab-speed-dial library (io.github.yavski.fabspeeddial
// SimpleMenuListenerAdapter; not served by any registry): a FabSpeedDial.MenuListener whose
// methods do nothing, for listeners that override only what they need.
package com.corp.msc.fabspeeddial;

import android.view.MenuItem;

import com.google.android.material.internal.NavigationMenu;

public class MenuListenerAdapter implements FabSpeedDial.MenuListener {

    /**
     * Returning true lets the menu open.
     */
    @Override
    public boolean onPrepareMenu(NavigationMenu navigationMenu) {
        return true;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    public void onMenuClosed() {
    }
}
