package com.quavebex.corp.msc15.login;

import app.network.EndpointsFactory;

import com.quavebex.corp.orders.appPedidos;

import logging.core.Logger;

/**
 * Settings of the proxy API the device activation talks to (RetrofitClient,
 * SessionHeaderInterceptor): timeouts in seconds, the base URL and the masked API key.
 */
public class SessionConfig {

    public static final SessionConfig instance = new SessionConfig();

    public static final Credentials credentials = new Credentials();

    public long getReadTimeOut() {
        return 60L;
    }

    public long getConnectTimeOut() {
        return 60L;
    }

    public long getWriteTimeOut() {
        return 60L;
    }

    /**
     * The API URL of the server the app works with (app/network), ending with '/' as Retrofit
     * requires. When that address can't be built (its key is not part of this copy) a loopback
     * address stands in, so the screen still opens and every request fails as unreachable.
     */
    public static String getBaseUrl() {
        String url;
        try {
            appPedidos app = appPedidos.instance;
            url = EndpointsFactory.forServer(app.getServerEnvironment()).buildApiUrl();
        } catch (Exception e) {
            Logger.log(e);
            url = "http://localhost/";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The API key is stored XOR-masked and unmasked by SessionHeaderInterceptor; the masked value is
     * not part of this copy.
     */
    public static class Credentials {
        public final String API_KEY = "";
    }
}
