/*
 * Click handler for the check-in panel: it clears the builder's checkInActive flag and then
 * toggles the panel through the task's builder.
 */
package com.quavebex.corp.msc15.modulemenu;

import android.view.View;

class ResetClickListener implements View.OnClickListener {
    final MenuBuilder.CheckInStatusTask holder;

    ResetClickListener(MenuBuilder.CheckInStatusTask tarea) {
        this.holder = tarea;
    }

    @Override
    public void onClick(View view) {
        holder.menuBuilder.checkInActive = false;
        holder.menuBuilder.toggleCheckInPanel();
    }
}
