/*
 * Fills and handles the monitoring screen's speed-dial menu. It adds four entries, hides the menu
 * after any choice or on close, and on "current location" asks for a sync for the contact whose id
 * toggleFab last stored in the fragment.
 */
package com.quavebex.corp.msc15.monitoreo.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.corp.msc.fabspeeddial.MenuListenerAdapter;
import com.google.android.material.internal.NavigationMenu;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.SyncType;

import corp.msc.pro.R;

class FabMenuListener extends MenuListenerAdapter {

    final MonitoreoFragment fragment;

    FabMenuListener(MonitoreoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onPrepareMenu(NavigationMenu menu) {

        // The ids 900 to 1200 must match the cases in onMenuItemSelected. All four entries share
        // order 1, so their insertion order sets the display order.
        menu.add(Menu.NONE, 900, 1, "Obtener ubicaci\u00f3n actual")
                .setIcon(R.drawable.ic_my_location_black_24dp);
        menu.add(Menu.NONE, 1000, 1, "Ver recorrido")
                .setIcon(R.drawable.ic_breadcrumb);
        menu.add(Menu.NONE, 1100, 1, "Anular")
                .setIcon(R.drawable.ic_block_white_24dp);
        menu.add(Menu.NONE, 1200, 1, "Compromisos")
                .setIcon(R.drawable.ic_description_white_24dp);
        return true;
    }

    @Override
    public void onMenuClosed() {
        // The menu is closed and the fab hidden, so toggleFab's next call sees GONE and can open
        // it again.
        fragment.fabMenu.closeMenu();
        fragment.fabMenu.setVisibility(View.GONE);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // Hides the fab and collapses the panel before handling the item, whichever item was
        // chosen.
        fragment.fabMenu.setVisibility(View.GONE);
        fragment.slidingPanel.collapsePanel();

        switch (item.getItemId()) {
            case 900:
                Bundle bundle = new Bundle();
                // supervisedId was set by the fragment's last toggleFab call that opened the menu.
                bundle.putInt("idsupervisado", fragment.supervisedId);
                AppComponents.dialogs.startServiceSync(fragment.context, SyncType.SendMonitoreoUsuario, bundle);
                return true;
            // These three ids are reported as handled but trigger no further action here.
            case 1000:
                return true;
            case 1100:
                return true;
            case 1200:
                return true;
            default:
                return false;
        }
    }
}
