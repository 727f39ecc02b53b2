/*
 * Listener for one module row's toggle. On each check change it writes the module to the order
 * database with category 1 or 0. It then copies that value into the adapter's in-memory item, so a
 * later rebind of the row shows the same state.
 */
package com.quavebex.corp.msc15.developer.adapters;

import android.widget.CompoundButton;

import com.quavebex.corp.msc15.modulemenu.Module;

import logging.core.Logger;

class ServerToggleListener implements CompoundButton.OnCheckedChangeListener {

    final Module module;
    final DevConfigAdapter adapter;
    final int position;

    ServerToggleListener(DevConfigAdapter itemListAdapter, Module thisModule,
                         int thisPosition) {
        adapter = itemListAdapter;
        module = thisModule;
        position = thisPosition;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            // The database write comes first. If it throws, the in-memory category is left as it
            // was and the error is only logged.
            adapter.app.getOrderDatabase().saveModule(module.getModuleId(), module.getName(), module.getIcon(), isChecked ? 1 : 0);
            ((Module) adapter.items.get(position)).setCategory(isChecked ? 1 : 0);
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
