/*
 * Sends the files in the ".datausage" directory to the API host of the app's current server
 * environment whenever the service handles an intent. The endpoints are resolved first;
 * MscUtils.sendFilesInDir then does the upload under the ConsumoDatos section, the same section
 * the ".useApp" sender uses.
 */
package com.quavebex.corp.msc15.services;

import android.app.IntentService;
import android.content.Intent;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.MscUtils;

import app.network.CipherEndpoints;
import app.network.EndpointsFactory;

import timber.log.Timber;

public class srvSendDataUsage extends IntentService {


    public srvSendDataUsage() {
        super(srvSendDataUsage.class.getSimpleName());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("onHandleIntent");
        appPedidos app = (appPedidos)getApplicationContext();
        // Resolved per intent, so a change of server environment applies to the next upload.
        CipherEndpoints endpoints = EndpointsFactory.forServer(app.getServerEnvironment());

        MscUtils.sendFilesInDir(getApplicationContext(), ".datausage", endpoints.apiHost(), Section.ConsumoDatos, true);

    }
}
