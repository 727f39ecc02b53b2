package com.quavebex.corp.msc15.modulemenu;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final MenuBuilder.CheckInStatusTask holder;

    RetryClickListener(MenuBuilder.CheckInStatusTask tarea) {
        this.holder = tarea;
    }

    @Override
    public void onClick(View view) {
        holder.drawerLayout.update(holder.drawerLayout.state.current());
        holder.menuBuilder.checkInActive = false;
        holder.menuBuilder.toggleCheckInPanel();
        holder.menuBuilder.new CheckInStatusTask( null).execute(new Void[0]);
    }
}
