/*
 * Sends the files in the ".useApp" directory to the API host of the app's current server
 * environment each time the service receives an intent. It resolves the endpoints, then hands the
 * upload to MscUtils.sendFilesInDir under the ConsumoDatos section.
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

public class srvSendAnalitics extends IntentService {


    public srvSendAnalitics() {
        super(srvSendAnalitics.class.getSimpleName());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.i("onHandleIntent");
        appPedidos app = (appPedidos)getApplicationContext();
        // Resolved per intent, so a change of server environment applies to the next upload.
        CipherEndpoints endpoints = EndpointsFactory.forServer(app.getServerEnvironment());

        MscUtils.sendFilesInDir(getApplicationContext(), ".useApp", endpoints.apiHost(), Section.ConsumoDatos, true);

    }
}
