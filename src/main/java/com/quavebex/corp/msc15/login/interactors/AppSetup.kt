/*
 * Wraps the application object to apply login-time settings. It stores the active line flag, IMEI
 * and selected server in the app's preference store, and passes the activation state and ambient
 * to the app. switchServer turns a numeric ambient id into a server environment, saves that
 * server's code, then asks the app to apply the selection.
 */
package com.quavebex.corp.msc15.login.interactors

import android.content.Context
import com.quavebex.common.exceptions.BusinessApiException
import com.quavebex.corp.msc15.actions.ServerEnvironment
import com.quavebex.corp.orders.appPedidos
import com.quavebex.corp.msc15.helpers.AppHelper
import com.quavebex.corp.msc15.login.model.Ambient
import com.quavebex.corp.orders.AppComponents
import corp.msc.pro.R

class AppSetup(private val context: Context) {

    fun runStartup() {
        AppHelper().clearAppData(app)
    }

    fun setActiveLine(activeLine: Boolean) {
        val app = context.applicationContext as appPedidos
        // The flag is saved as 1 or 0 in preferences and also pushed to the app object.
        app.preferenceStore.putInt("isActiveLine", if (activeLine) 1 else 0)
        app.setLineActive(activeLine)
    }

    fun updateActiveState(isActivated: Boolean) {
        app.setActivated(isActivated)
    }

    fun setAmbient(ambient: Int?) {
        // A null ambient reaches the app as 0.
        app.setAmbient(ambient ?: 0)
    }

    fun saveImei(imei: String?) {
        val imeiKey = context.getString(R.string.imei)
        app.preferenceStore.putString(imeiKey, imei)
    }

    fun switchServer(ambientId: Int?) {
        // Ids follow Ambient values: for example 2 gives COLOMBIA and the Colombian production
        // server, while 5 or null matches nothing and falls to the throwing branch.
        val server = when (Ambient.Lookup.fromValue(ambientId)) {
            Ambient.CENAM -> ServerEnvironment.productionServer
            Ambient.COLOMBIA -> ServerEnvironment.productionColServer
            Ambient.ALPHA -> ServerEnvironment.rdServerAlpha
            Ambient.QA -> ServerEnvironment.qaServer
            Ambient.RD -> ServerEnvironment.rdServer
            else -> null
        }
        if (server != null) {
            val pedidos = app
            val tmpKey = "MSC_SERVER_TEMP_$server"
            app.preferenceStore.putInt(tmpKey, 1)
            // The server id is saved where getServerEnvironment reads it, before the clients are
            // made anew for it.
            AppComponents.dialogs.updateDbValue(context, "MSC_SERVER_ID", server.code.toLong())
            pedidos.applyServerSelection()
        } else {
            throw BusinessApiException(context.getString(R.string.unknown_ambient_error), "Unknown ambientId = $ambientId", "N/A")
        }
    }

    /**
     * Read and cast again on every access, so it always reflects the current application context.
     */
    private val app get() = context.applicationContext as appPedidos
}
