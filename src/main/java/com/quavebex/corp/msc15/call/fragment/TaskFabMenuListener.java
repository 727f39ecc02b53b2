/*
 * Builds and handles the speed-dial menu for a CallFragment task. Three items are added hidden and
 * are shown only when the status in the owner's extras is Programada; the third is hidden again
 * when tipo is "task". The prepared menu is stored on the owner, and selections start the owner's
 * cancel or apply task or load phone numbers.
 */
package com.quavebex.corp.msc15.call.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;

import com.corp.msc.fabspeeddial.MenuListenerAdapter;
import com.google.android.material.internal.NavigationMenu;
import com.quavebex.corp.msc15.actions.ActivityStatus;

import corp.msc.pro.R;

class TaskFabMenuListener extends MenuListenerAdapter {
    final CallFragment owner;

    TaskFabMenuListener(CallFragment owner) {
        this.owner = owner;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onPrepareMenu(NavigationMenu menu) {
        ActivityStatus est = ActivityStatus.fromCode(owner.extras.getInt("est"));

        menu.add(0, 900, 1, "Realizar" ).setIcon( R.drawable.ic_check_white_24dp );
        menu.add(0, 1000, 1, "Cancelar" ).setIcon( R.drawable.ic_block_white_24dp );
        // The third item's title and icon come from the owner's activity; ids 900, 1000 and 1100
        // must match the cases in onMenuItemSelected.
        menu.add(0, 1100, 1, owner.activity.actionTitle ).setIcon( owner.activity.actionIcon );

        // All items start hidden. Only Programada shows them; every other status leaves the menu
        // empty.
        menu.findItem(900).setVisible(false);
        menu.findItem(1000).setVisible(false);
        menu.findItem(1100).setVisible(false);

        switch (est) {
            case Programada:
                menu.findItem(900).setVisible(true);
                menu.findItem(1000).setVisible(true);
                menu.findItem(1100).setVisible(true);
                break;
        }

        Bundle args = owner.extras;
        // A switch on a null String throws, hence the null check. For tipo "task" the contact
        // action stays hidden even when Programada.
        if( args!=null && args.getString("tipo")!=null ) {
            String tipo = owner.extras.getString("tipo");
            switch (tipo) {
                case "task":
                    menu.findItem(1100).setVisible(false);
                    break;
            }
        }
        // Storing the menu on the owner lets the fragment reach these items after preparation.
        owner.menu = menu;
        return true;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // Each handled id starts its action and returns true; any other id returns false.
        switch (item.getItemId()) {
            case 1000: // Cancel
                owner.new CancelTask().execute();
                break;
            case 900: // Realizar
                owner.new ApplyTask().execute();
                break;
            case 1100:
                owner.loadPhoneNumbers();
                break;
            default:
                return false;
        }
        return true;
    }
}
