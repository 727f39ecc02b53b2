/*
 * Opens the chat screen when its broadcast arrives. It copies the current user's fields and the
 * Chats module's name and codes into extras, then starts activityMasterChat.
 */
package com.quavebex.corp.orders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;

import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.chat.activityMasterChat;
import com.quavebex.corp.msc15.modulemenu.Section;

import app.records.ContactRecord;

public class bcrNotificacionChat extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        appPedidos.currentMethod = "bcrNotificacionChat.onReceive(Context context, Intent intent)";
        // This waits only when a debugger is already attached; otherwise there is no delay.
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }
        ContactRecord r = ((appPedidos) context.getApplicationContext()).getCurrentUser();
        Bundle extras = new Bundle();
        extras.putInt("iduser", r.getId());
        extras.putString("user", r.getName());
        extras.putString("pass", r.getPhone());
        extras.putString("nomc", r.getEmail());
        extras.putInt("idp", r.getPriority());
        extras.putInt("ide", r.getType());
        String moduleName = AppComponents.dialogs.getModuleName(context, Section.Chats);
        int idModule = Section.Chats.getCode();
        int idSubmodule = ScreenId.ModuloPadre.getCode();
        extras.putString("nombreModulo", moduleName);
        extras.putInt("idModulo", idModule);
        extras.putInt("subModulo", idSubmodule);
        Intent nextScreen = new Intent(context, activityMasterChat.class);
        nextScreen.putExtras(extras);
        // NEW_TASK is needed because a receiver's context is not an Activity. CLEAR_TOP together
        // with SINGLE_TOP reuses an existing activityMasterChat in the task and delivers the
        // intent to it, instead of stacking a second copy.
        nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(nextScreen);
    }
}
