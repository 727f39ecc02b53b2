package com.quavebex.corp.msc15.modulemenu;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final MenuBuilder.CheckInStatusTask holder;

    RetryClickListener(MenuBuilder.CheckInStatusTask tarea) {
        this.holder = tarea;
    }

    @Override
    public void onClick(View view) {
        // Stops the pending check shown in the panel, then hides the panel and checks again.
        holder.manager.finishRoute(holder.manager.currentCheck.getTipoCheck());
        holder.menuBuilder.checkInActive = false;
        holder.menuBuilder.toggleCheckInPanel();
        holder.menuBuilder.new CheckInStatusTask().execute(new Void[0]);
    }
}
