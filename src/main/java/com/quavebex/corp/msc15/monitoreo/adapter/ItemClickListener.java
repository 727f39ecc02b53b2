/*
 * Sends a click on a contact row to the fragment behind the adapter's weak reference, passing the
 * row's adapter position.
 */
package com.quavebex.corp.msc15.monitoreo.adapter;

import android.view.View;

import com.quavebex.corp.msc15.master.viewholders.ItemViewHolder;
import com.quavebex.corp.msc15.monitoreo.fragment.MonitoreoFragment;

class ItemClickListener implements View.OnClickListener {
    final ContactAdapter owner;
    final ItemViewHolder holder;

    ItemClickListener(ContactAdapter owner, ItemViewHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        ContactAdapter.FragmentCallback fragmentCallback = null;
        // Either the reference was never set or the fragment has been collected; in both cases the
        // click does nothing.
        if (owner.fragmentRef != null) {
            fragmentCallback = owner.fragmentRef.get();
        }
        if (fragmentCallback != null) {
            // This is the adapter position including the header, so toggleFab subtracts one to
            // find the contact.
            int currentClickedPosition = holder.monitorHolder.position;
            ((MonitoreoFragment) fragmentCallback).toggleFab(currentClickedPosition);
        }
    }
}
