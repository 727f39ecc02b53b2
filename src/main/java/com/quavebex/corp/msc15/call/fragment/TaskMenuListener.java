/*
 * Builds the speed-dial menu of TaskFragment and turns its two actions into background runs of
 * ApplyTask or CancelTask. Which items show depends on the "est" value from the fragment's intent
 * extras.
 */
package com.quavebex.corp.msc15.call.fragment;

import android.annotation.SuppressLint;
import android.view.MenuItem;

import com.corp.msc.fabspeeddial.MenuListenerAdapter;
import com.google.android.material.internal.NavigationMenu;
import com.quavebex.corp.msc15.actions.ActivityStatus;

import corp.msc.pro.R;

class TaskMenuListener extends MenuListenerAdapter {
    final TaskFragment taskFragment;
    TaskMenuListener(TaskFragment fragment){
        this.taskFragment = fragment;
    }
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onPrepareMenu(NavigationMenu navigationMenu) {
        // Both items are added on every prepare and hidden. They are shown only when the status
        // code maps to ordinal 1.
        navigationMenu.add(0, 900, 1, "Realizar").setIcon(R.drawable.ic_check_white_24dp);
        navigationMenu.add(0, 1000, 1, "Cancelar").setIcon(R.drawable.ic_block_white_24dp);

        navigationMenu.findItem(900).setVisible(false);
        navigationMenu.findItem(1000).setVisible(false);
        if (ActivityStatus.fromCode(taskFragment.parametros.getInt("est")).ordinal() == 1) {
            navigationMenu.findItem(1000).setVisible(true);
            navigationMenu.findItem(900).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem fabMenuItem) {
        // Item 900 starts ApplyTask and 1000 starts CancelTask, both as inner instances of the
        // held fragment. Other ids return false and are left unhandled.
        switch (fabMenuItem.getItemId()) {
            case 900:
                taskFragment.new ApplyTask().execute(new Void[0]);
                return true;
            case 1000:
                taskFragment.new CancelTask().execute(new Void[0]);
                return true;
            default:
                return false;
        }
    }
}
