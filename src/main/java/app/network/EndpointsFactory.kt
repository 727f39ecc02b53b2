package app.network

import android.preference.PreferenceManager
import com.quavebex.corp.msc15.actions.ServerEnvironment
import com.quavebex.corp.orders.appPedidos

class EndpointsFactory {

    companion object {
        /** SharedPreferences key of the server setting: the base URL of the server to work with. */
        const val SERVER_SETTING = "server_base_url"

        /** The server setting (default SharedPreferences), or null when it is not set. */
        @JvmStatic
        fun serverSetting(): String? {
            val app = appPedidos.instance ?: return null
            return PreferenceManager.getDefaultSharedPreferences(app).getString(SERVER_SETTING, null)
                ?.takeIf { it.isNotBlank() }
        }

        @JvmStatic
        fun forServer(server: ServerEnvironment): CipherEndpoints {
            return when (server) {
                ServerEnvironment.productionServer,
                ServerEnvironment.productionCorpServer -> ProductionEndpoints()

                ServerEnvironment.productionColServer -> ProductionColEndpoints()

                ServerEnvironment.rdServer -> RdEndpoints()

                ServerEnvironment.dinamicServer,
                ServerEnvironment.qaServer,
                ServerEnvironment.rdServerAlpha -> DevEndpoints()
            }
        }
    }
}
