package com.quavebex.corp.orders

import android.app.Application

/**
 * The Application: creates the app's stores and services once and hands them to the screens,
 * services and receivers, and holds the process-wide state they share.
 */
class appPedidos : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        /** The running Application, set in onCreate. */
        @JvmField var instance: appPedidos? = null

        /** Breadcrumb: the screen or method the app is in, written to error reports. */
        @JvmField var currentMethod: String = ""

        /** The Base64 alphabet of app.codec.Base64Codec. */
        @JvmField val base64Chars: CharArray =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray()
    }
}
