/*
 * Runs as an IntentService that handles each queued intent on its worker thread. For each intent
 * it picks the API endpoints that match the application's server environment and passes them to
 * MscUtils.sendFilesInDir for the Geolocalizacion section.
 */
package com.quavebex.corp.msc15.location;

import timber.log.Timber;

import android.app.IntentService;
import android.content.Intent;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.MscUtils;

import app.network.CipherEndpoints;
import app.network.EndpointsFactory;

public class srvSendCoordenadas extends IntentService {

    public srvSendCoordenadas() {
        super("srvSendCoordenadas");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.i("onHandleIntent");
        appPedidos application = (appPedidos)getApplicationContext();
        CipherEndpoints cipherEndpoints = EndpointsFactory.forServer(application.getServerEnvironment());
        MscUtils.sendFilesInDir(getApplicationContext(), "", cipherEndpoints.apiEndpoint(), Section.Geolocalizacion, false);
    }
}
