/*
 * Opens the chat section on the shared master page. It records its entry point in
 * `appPedidos.currentMethod`, hides the page's add button, shows `ContactsFragment` as the first
 * screen and then applies the app theme to the activity.
 */
package com.quavebex.corp.msc15.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.chat.fragment.ContactsFragment;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.master.frmMasterPage;

public class activityMasterChat extends frmMasterPage{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // `ChatFragment`'s tasks pass `currentMethod` to `errorReporter.writeLog`, so errors
        // logged later carry this label until another screen overwrites it.
        appPedidos.currentMethod = "activityMasterChat.onCreate";
        super.onCreate(savedInstanceState);
        // The page's "+" has no action here and would lie over the chat's send button.
        findViewById(corp.msc.pro.R.id.llAgregar).setVisibility(View.GONE);
        AppComponents.dialogs.replaceFragment(new ContactsFragment(), true, activityMasterChat.this);
        AppComponents.dialogs.applyTheme((Activity) activityMasterChat.this);
    }
}
